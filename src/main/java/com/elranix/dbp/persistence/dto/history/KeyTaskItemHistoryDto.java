/*
 * Holds one revision record of a task item's status, keyed by keyScheduleItemId and linked to a
 * task by keyTaskId. status and statusDescription are unchecked strings, and the timestamp is text
 * that setHistoryTimestampConverted derives from a Date.
 */
package com.elranix.dbp.persistence.dto.history;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

public class KeyTaskItemHistoryDto {
    /**
     * Primitive int ids read back as 0 when never set.
     */
    private int keyScheduleItemId;
    private int revisionNumber;
    private String historyAction;
    private String historyTimestamp;
    private int keyTaskId;
    private String status;
    private String statusDescription;
    /**
     * Plain int; 0 when unset.
     */
    private int lastChangedBy;

    /**
     * Each call replaces the stored timestamp with Joda's ISO 8601 rendering of the Date in the
     * JVM's default zone, shaped like yyyy-MM-ddTHH:mm:ss.SSS+hh:mm. A null Date stores the time
     * of the call.
     */
    public void setHistoryTimestampConverted(Date historyTimestamp) throws ParseException {

        DateTime historyTimestampUTC = new DateTime(historyTimestamp);
        String formattedHistoryTimestamp = historyTimestampUTC.toString();
        this.setHistoryTimestamp(formattedHistoryTimestamp);
    }

    public int getKeyScheduleItemId() {
        return keyScheduleItemId;
    }

    public void setKeyScheduleItemId(int keyScheduleItemId) {
        this.keyScheduleItemId = keyScheduleItemId;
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

    public int getKeyTaskId() {
        return keyTaskId;
    }

    public void setKeyTaskId(int keyTaskId) {
        this.keyTaskId = keyTaskId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Accepts any string, including null and empty.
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
