/*
 * Holds one revision record pairing an int userId with an int roleId, plus an action string and
 * lastChangedBy. The timestamp is text that setHistoryTimestampConverted derives from a Date.
 */
package com.elranix.dbp.persistence.dto.history;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

public class UserRoleHistoryDto {
    private int userId;
    private int revisionNumber;
    private String historyAction;
    private String historyTimestamp;
    /**
     * Primitive, so an unset id reads as 0.
     */
    private int roleId;
    private int lastChangedBy;

    /**
     * Formats the Date through a Joda DateTime in the default time zone as ISO 8601 with
     * milliseconds and offset, then stores it via setHistoryTimestamp. A null Date becomes the
     * current instant.
     */
    public void setHistoryTimestampConverted(Date historyTimestamp) throws ParseException {

        DateTime historyTimestampUTC = new DateTime(historyTimestamp);
        String formattedHistoryTimestamp = historyTimestampUTC.toString();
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

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }
}
