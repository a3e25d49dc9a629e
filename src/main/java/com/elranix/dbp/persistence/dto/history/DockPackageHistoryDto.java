/*
 * Holds one revision record linking a dock, a package and a schedule by int ids, with the
 * timestamp kept as text. Date values enter through setHistoryTimestampConverted, which formats
 * them and hands the string to setHistoryTimestamp.
 */
package com.elranix.dbp.persistence.dto.history;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

public class DockPackageHistoryDto {
    private int dockId;
    private int revisionNumber;
    private String historyAction;
    private String historyTimestamp;
    /**
     * Primitive ids read back as 0 when never set, the same as a real id of 0.
     */
    private int packageId;
    private int dockScheduleId;

    /**
     * Joda formats the Date in the JVM's default time zone as ISO 8601 text with milliseconds and
     * offset, for example ending T09:05:00.000Z when that zone is UTC. A null Date becomes the
     * current instant.
     */
    public void setHistoryTimestampConverted(Date historyTimestamp) throws ParseException {

        DateTime historyTimestampUTC = new DateTime(historyTimestamp);
        String formattedHistoryTimestamp = historyTimestampUTC.toString();
        this.setHistoryTimestamp(formattedHistoryTimestamp);
    }

    public int getDockId() {
        return dockId;
    }

    public void setDockId(int dockId) {
        this.dockId = dockId;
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

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public int getDockScheduleId() {
        return dockScheduleId;
    }

    public void setDockScheduleId(int dockScheduleId) {
        this.dockScheduleId = dockScheduleId;
    }
}
