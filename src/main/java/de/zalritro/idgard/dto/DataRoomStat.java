package de.zalritro.idgard.dto;

import java.io.Serializable;

/**
 * Data room state of a file: option READONLY, WATERMARK or NONE; convert "SUCCESS" once a
 * viewer copy exists.
 */
public class DataRoomStat implements Serializable {

    private String option;
    private String convert;

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getConvert() {
        return convert;
    }

    public void setConvert(String convert) {
        this.convert = convert;
    }
}
