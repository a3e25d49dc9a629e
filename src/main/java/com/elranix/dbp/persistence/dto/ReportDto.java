package com.elranix.dbp.persistence.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A report request. type is Activity, Dock, Key, DockSchedule or KeySchedule; format is Pdf,
 * Xlsx, Csv or Html; both dates are "yyyy-MM-dd HH:mm:ss" text. Jackson skips JSON properties
 * that have no matching field here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportDto {

    private String type;
    private String format;
    private String startDate;
    private String endDate;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
