/*
 * Holds one revision record of a schedule item, linking it to a key by a String id and to a
 * schedule and lastChangedBy by int ids. The timestamp is stored as text, set either directly or
 * from a Date through setHistoryTimestampConverted.
 */
package com.elranix.dbp.persistence.dto.history;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

public class KeyScheduleItemHistoryDto {
    private int keyScheduleItemId;
    private int revisionNumber;
    private String historyAction;
    private String historyTimestamp;
    /**
     * A String, unlike the other ids here, so it defaults to null rather than 0.
     */
    private String keyId;
    private int keyScheduleId;
    private int lastChangedBy;

    /**
     * Joda renders the Date in the JVM's default zone, so the same instant ends in Z under UTC but
     * in +02:00 under a zone two hours ahead. A null Date yields the current time.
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

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public int getKeyScheduleId() {
        return keyScheduleId;
    }

    public void setKeyScheduleId(int keyScheduleId) {
        this.keyScheduleId = keyScheduleId;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }
}
