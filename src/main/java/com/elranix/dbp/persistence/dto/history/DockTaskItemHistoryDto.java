/*
 * Holds one revision record of a task item's status, keyed by dockScheduleItemId and tied to a
 * task through dockTaskId. status and statusDescription are free strings with no checking here.
 * The timestamp is kept as text that setHistoryTimestampConverted derives from a Date.
 */
package com.elranix.dbp.persistence.dto.history;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

public class DockTaskItemHistoryDto {
    private int dockScheduleItemId;
    private int revisionNumber;
    private String historyAction;
    private String historyTimestamp;
    private int dockTaskId;
    private String status;
    private String statusDescription;
    /**
     * Stored as a plain int; 0 when never set.
     */
    private int lastChangedBy;

    /**
     * Wraps the Date in a Joda DateTime in the JVM's default zone and stores its ISO 8601 text,
     * for instance ending in +01:00 when that zone is one hour ahead of UTC. A null Date stores
     * the current time.
     */
    public void setHistoryTimestampConverted(Date historyTimestamp) throws ParseException {

        DateTime historyTimestampUTC = new DateTime(historyTimestamp);
        String formattedHistoryTimestamp = historyTimestampUTC.toString();
        this.setHistoryTimestamp(formattedHistoryTimestamp);
    }

    public int getDockScheduleItemId() {
        return dockScheduleItemId;
    }

    public void setDockScheduleItemId(int dockScheduleItemId) {
        this.dockScheduleItemId = dockScheduleItemId;
    }

    public int getRevisionNumber() {
        return revisionNumber;
    }

    public void setRevisionNumber(int revisionNumber) {
        this.revisionNumber = revisionNumber;
    }

    public String getHistoryAction() {
        return historyAction;
    }

    public void setHistoryAction(String historyAction) {
        this.historyAction = historyAction;
    }

    public String getHistoryTimestamp() {
        return historyTimestamp;
    }

    public void setHistoryTimestamp(String historyTimestamp) {
        this.historyTimestamp = historyTimestamp;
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

    /**
     * Stored as given; null and empty strings are both accepted.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }
}
