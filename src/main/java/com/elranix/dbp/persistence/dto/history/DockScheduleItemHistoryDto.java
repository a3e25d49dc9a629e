/*
 * Holds one revision record for a schedule item, linking it by int ids to a dock, a schedule and
 * the int lastChangedBy. The timestamp is stored as a string, filled either directly or from a
 * Date via setHistoryTimestampConverted.
 */
package com.elranix.dbp.persistence.dto.history;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

public class DockScheduleItemHistoryDto {
    private int dockScheduleItemId;
    private int revisionNumber;
    private String historyAction;
    private String historyTimestamp;
    private int dockId;
    private int dockScheduleId;
    private int lastChangedBy;

    /**
     * Wraps the Date in a Joda DateTime in the default time zone and stores its ISO 8601
     * toString(). The same Date therefore stores different text on JVMs set to different zones,
     * such as Z under UTC and +02:00 two hours ahead. A null Date yields the time of the call.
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

    public int getDockId() {
        return dockId;
    }

    public void setDockId(int dockId) {
        this.dockId = dockId;
    }

    public int getDockScheduleId() {
        return dockScheduleId;
    }

    public void setDockScheduleId(int dockScheduleId) {
        this.dockScheduleId = dockScheduleId;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }
}
