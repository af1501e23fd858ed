package de.zalritro.idgard.dto;

/**
 * One rendered page of the document viewer.
 */
public class DocDTO {

    private String status;
    private String base64Data;

    public String getStatus() {
        return status;
    }

    public String getBase64Data() {
        return base64Data;
    }
}
