/*
 * Holds one revision record of a task: its id, schedule, type string, package and lastChangedBy.
 * Timestamps arrive as Dates through setHistoryTimestampConverted and are kept as ISO 8601 text,
 * so the object holds no Date.
 */
package com.elranix.dbp.persistence.dto.history;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

public class KeyTaskHistoryDto {
    private int keyTaskId;
    private int revisionNumber;
    private String historyAction;
    private String historyTimestamp;
    private int keyScheduleId;
    /**
     * Free text, stored unchecked; null when never set.
     */
    private String type;
    /**
     * Primitive, so 0 when no package id was set.
     */
    private int packageId;
    private int lastChangedBy;

    /**
     * Builds a Joda DateTime in the default time zone and stores its toString(), whose text
     * includes milliseconds and the zone offset. Joda reads a null Date as the current instant.
     * Callers must handle the declared ParseException.
     */
    public void setHistoryTimestampConverted(Date historyTimestamp) throws ParseException {

        DateTime historyTimestampUTC = new DateTime(historyTimestamp);
        String formattedHistoryTimestamp = historyTimestampUTC.toString();
        this.setHistoryTimestamp(formattedHistoryTimestamp);
    }

    public int getKeyTaskId() {
        return keyTaskId;
    }

    public void setKeyTaskId(int keyTaskId) {
        this.keyTaskId = keyTaskId;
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

    public int getKeyScheduleId() {
        return keyScheduleId;
    }

    public void setKeyScheduleId(int keyScheduleId) {
        this.keyScheduleId = keyScheduleId;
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

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }
}
