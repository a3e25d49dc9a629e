/*
 * Holds one audited revision of a key schedule: the schedule's own fields as they stood, plus the
 * revision number, an action label and when the change was recorded. It keeps no tasks, keys or
 * user objects, only the requester and approver ids. Its date getters are getStart and getEnd
 * rather than getStartDate and getEndDate. The three Converted setters each wrap a Date in a Joda
 * DateTime in the JVM's default zone and store the toString text. As a result, a null Date stores
 * the current time.
 */
package com.elranix.dbp.persistence.dto.history;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * One revision row of a key schedule. Timestamps are held as ISO-8601 strings built by the
 * Converted setters. active and completed are boxed, so an unknown value stays null; the int
 * fields read 0 when unset, and an approverId of 0 means no approver.
 */
public class KeyScheduleHistoryDto {
    private int keyScheduleId;
    /**
     * Nothing here checks that the revision number is positive or unique.
     */
    private int revisionNumber;
    /**
     * Free text; nothing here restricts it to particular actions.
     */
    private String historyAction;
    private String historyTimestamp;
    private String name;
    private String description;
    private String start;
    private String end;
    private int requesterId;
    private int approverId;
    private Boolean active;
    private Boolean completed;
    private int lastChangedBy;

    /**
     * Joda treats a null Date as now, so a null argument stamps the current time. The text keeps
     * milliseconds and the default zone's offset, so it depends on the host's zone settings.
     */
    public void setHistoryTimestampConverted(Date historyTimestamp) throws ParseException {

        DateTime historyTimestampUTC = new DateTime(historyTimestamp);
        String formattedHistoryTimestamp = historyTimestampUTC.toString();
        this.setHistoryTimestamp(formattedHistoryTimestamp);
    }

    /**
     * Same conversion as the history timestamp, stored in start.
     */
    public void setStartDateConverted(Date start) throws ParseException {

        // Despite the variable name, the DateTime uses the JVM's default zone, so start carries
        // the host's offset.
        DateTime startUTC = new DateTime(start);
        String formattedStart = startUTC.toString();
        // Writes through setStart, so start is stored in the same format as historyTimestamp.
        this.setStart(formattedStart);
    }

    /**
     * Same conversion as the history timestamp, stored in end.
     */
    public void setEndDateConverted(Date end) throws ParseException {

        // A null end Date turns into the current time rather than an empty field.
        DateTime endUTC = new DateTime(end);
        String formattedEnd = endUTC.toString();
        this.setEnd(formattedEnd);
    }

    public int getKeyScheduleId() {
        return keyScheduleId;
    }

    public void setKeyScheduleId(int keyScheduleId) {
        this.keyScheduleId = keyScheduleId;
    }

    /**
     * Reads 0 until set, so 0 can mean no revision number was given.
     */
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

    public int getRequesterId() {
        return requesterId;
    }

    public void setRequesterId(int requesterId) {
        this.requesterId = requesterId;
    }

    public int getApproverId() {
        return approverId;
    }

    public void setApproverId(int approverId) {
        this.approverId = approverId;
    }

    /**
     * Returns null when the flag is unknown, so unboxing it into boolean needs a null check first.
     */
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }
}
