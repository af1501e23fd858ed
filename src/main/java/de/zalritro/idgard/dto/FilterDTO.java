/*
 * Two bounds in milliseconds with getters and setters; both start at 0, and nothing here checks
 * that startDate lies before endDate.
 */
package de.zalritro.idgard.dto;

/**
 * Journal date filter in ms; 0 means unfiltered.
 */
public class FilterDTO {

    private long startDate;
    private long endDate;

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }
}
