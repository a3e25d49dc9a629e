package com.elranix.dbp.persistence.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The form fields of a key schedule CSV upload. start and end are "yyyy-MM-dd HH:mm:ss" text.
 * packageId is boxed and stays null when the field is missing or not a number, so validation can
 * report it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyUploadSchedule {
    private String name;
    private String description;
    private String start;
    private String end;
    private Integer packageId;
    private boolean singleSchedule;

    /**
     * Builds the schedule from the raw form parts. single is true only for "true" in any case;
     * anything else, or no value, gives false.
     */
    public static KeyUploadSchedule create(String name, String description, String start, String end,
            String packageId, String single) {
        KeyUploadSchedule schedule = new KeyUploadSchedule();
        schedule.setName(name);
        schedule.setDescription(description);
        schedule.setStart(start);
        schedule.setEnd(end);
        try {
            schedule.setPackageId(packageId == null ? null : Integer.valueOf(packageId.trim()));
        } catch (NumberFormatException e) {
            schedule.setPackageId(null);
        }
        schedule.setSingleSchedule(Boolean.parseBoolean(single == null ? null : single.trim()));
        return schedule;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public Integer getPackageId() {
        return packageId;
    }

    public void setPackageId(Integer packageId) {
        this.packageId = packageId;
    }

    public boolean getSingleSchedule() {
        return singleSchedule;
    }

    public void setSingleSchedule(boolean singleSchedule) {
        this.singleSchedule = singleSchedule;
    }
}
