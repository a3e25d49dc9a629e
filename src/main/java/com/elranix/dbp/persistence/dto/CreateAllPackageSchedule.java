package com.elranix.dbp.persistence.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request to schedule a package on every dock lacking it. startDate and endDate are
 * "yyyy-MM-dd HH:mm:ss" text. activeSinceDays is boxed, so an absent value stays null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateAllPackageSchedule {
    private String name;
    private String description;
    private String startDate;
    private String endDate;
    private Integer activeSinceDays;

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

    public Integer getActiveSinceDays() {
        return activeSinceDays;
    }

    public void setActiveSinceDays(Integer activeSinceDays) {
        this.activeSinceDays = activeSinceDays;
    }
}
