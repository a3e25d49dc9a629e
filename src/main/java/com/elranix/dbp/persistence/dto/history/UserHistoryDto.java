/*
 * Holds one user revision row: the user's id, a revision number, the action and its timestamp, and
 * the user fields as they stood at that revision. The timestamp is ISO-8601 text, set either
 * directly or from a Date through setHistoryTimestampConverted, and the later call replaces the
 * earlier one. suspended is boxed so an unknown state stays null, while the int fields read 0 when
 * unset.
 */
package com.elranix.dbp.persistence.dto.history;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * One revision row of a user. No password data is kept in the history.
 */
public class UserHistoryDto {
    private int userId;
    /**
     * A plain int with no check here, so the ordering and uniqueness of revisions rest on whoever
     * sets it.
     */
    private int revisionNumber;
    /**
     * Free text; this class accepts any value, including null.
     */
    private String historyAction;
    private String historyTimestamp;
    private String username;
    private String email;
    private String fullname;
    private String lastname;
    private String number;
    private Boolean suspended;
    private int validatorA;
    private int validatorB;
    private int lastChangedBy;

    /**
     * Formats in the JVM default zone, for example epoch 0 under UTC as
     * "1970-01-01T00:00:00.000Z". A null Date stores the current time.
     */
    public void setHistoryTimestampConverted(Date historyTimestamp) throws ParseException {

        // Although named UTC, this variable holds the instant in the JVM default zone, so the
        // printed offset follows that zone.
        DateTime historyTimestampUTC = new DateTime(historyTimestamp);
        // Prints yyyy-MM-dd'T'HH:mm:ss.SSS followed by the offset, so the text sorts by time only
        // when all rows share one offset.
        String formattedHistoryTimestamp = historyTimestampUTC.toString();
        // Going through setHistoryTimestamp keeps a single path into the field, whether text or a
        // Date was given.
        this.setHistoryTimestamp(formattedHistoryTimestamp);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Boolean getSuspended() {
        return suspended;
    }

    public void setSuspended(Boolean suspended) {
        this.suspended = suspended;
    }

    public int getValidatorA() {
        return validatorA;
    }

    public void setValidatorA(int validatorA) {
        this.validatorA = validatorA;
    }

    public int getValidatorB() {
        return validatorB;
    }

    public void setValidatorB(int validatorB) {
        this.validatorB = validatorB;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }
}
