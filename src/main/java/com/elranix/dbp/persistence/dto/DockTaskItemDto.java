/*
 * Carries one item of a dock task: its ids, a status with its description, and who changed it last
 * and when. setLastChangedDateConverted renders a Date through Joda-Time's DateTime.toString into
 * ISO-8601 text in the JVM default zone and stores it through setLastChangedOn, so both setters
 * end in the same string field.
 */
package com.elranix.dbp.persistence.dto;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

public class DockTaskItemDto {

    private int dockScheduleItemId;
    /**
     * Holds the owning task's id; nothing here checks that it matches a DockTaskDto, and an unset
     * value reads as 0.
     */
    private int dockTaskId;
    private String status;
    private String statusDescription;
    private String lastChangedOn;
    private int lastChangedBy;

    public void setLastChangedDateConverted(Date date)
            throws ParseException {

        DateTime dateTime = new DateTime(date);
        String lastChangedOnText = dateTime.toString();

        setLastChangedOn(lastChangedOnText);
    }

    public int getDockScheduleItemId() {
        return dockScheduleItemId;
    }

    public void setDockScheduleItemId(int dockScheduleItemId) {
        this.dockScheduleItemId = dockScheduleItemId;
    }

    public int getDockTaskId() {
        return dockTaskId;
    }

    public void setDockTaskId(int dockTaskId) {
        this.dockTaskId = dockTaskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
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
}
