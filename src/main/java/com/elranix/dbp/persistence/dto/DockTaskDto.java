/*
 * Carries one dock task and its item list, with the last-changed time kept as ISO-8601 text. The
 * constructor starts taskItems as an empty ArrayList so callers can add items at once.
 * setLastChangedDateConverted turns a Date into that text through Joda-Time and stores it via
 * setLastChangedOn.
 */
package com.elranix.dbp.persistence.dto;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class DockTaskDto {

    private int dockTaskId;
    private int dockScheduleId;
    private String type;
    private int packageId;
    private int certificateId;
    private String hostname;
    private String lastChangedOn;
    private int lastChangedBy;
    /**
     * Package-private rather than private, so classes in this package can reach it directly;
     * getTaskItems returns this same list, so changes made through it show up here, and
     * setTaskItems may replace it with null.
     */
    List<DockTaskItemDto> taskItems;

    public void setLastChangedDateConverted(Date date)
            throws ParseException {

        // Joda-Time's DateTime.toString prints ISO-8601 with year, month, day, time to
        // milliseconds and the offset of the JVM default zone.
        DateTime dateTime = new DateTime(date);
        String lastChangedOnText = dateTime.toString();

        setLastChangedOn(lastChangedOnText);
    }

    public int getDockTaskId() {
        return dockTaskId;
    }

    public void setDockTaskId(int dockTaskId) {
        this.dockTaskId = dockTaskId;
    }

    public int getDockScheduleId() {
        return dockScheduleId;
    }

    public void setDockScheduleId(int dockScheduleId) {
        this.dockScheduleId = dockScheduleId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public int getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(int certificateId) {
        this.certificateId = certificateId;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(String lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public DockTaskDto() {
        taskItems = new ArrayList<>();
    }

    public List<DockTaskItemDto> getTaskItems() {
        return taskItems;
    }

    public void setTaskItems(List<DockTaskItemDto> taskItems) {
        this.taskItems = taskItems;
    }
}
