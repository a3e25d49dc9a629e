/*
 * Holds one revision record of a task: its id, schedule, type, package, certificate, hostname and
 * lastChangedBy. Ids are primitive ints, so a field never set reads back as 0 rather than null,
 * while type and hostname stay null. setHistoryTimestampConverted is the route from a Date to the
 * stored timestamp text.
 */
package com.elranix.dbp.persistence.dto.history;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

public class DockTaskHistoryDto {
    private int dockTaskId;
    private int revisionNumber;
    private String historyAction;
    private String historyTimestamp;
    private int dockScheduleId;
    private String type;
    private int packageId;
    /**
     * Reads 0 when never set, which cannot be told apart from an id of 0.
     */
    private int certificateId;
    private String hostname;
    private int lastChangedBy;

    /**
     * Each call overwrites any earlier timestamp. Joda renders the Date in the default zone as
     * yyyy-MM-ddTHH:mm:ss.SSS plus offset, and a null Date yields the time of the call.
     * ParseException is declared, so callers must catch or declare it.
     */
    public void setHistoryTimestampConverted(Date historyTimestamp) throws ParseException {

        DateTime historyTimestampUTC = new DateTime(historyTimestamp);
        String formattedHistoryTimestamp = historyTimestampUTC.toString();
        this.setHistoryTimestamp(formattedHistoryTimestamp);
    }

    public int getDockTaskId() {
        return dockTaskId;
    }

    public void setDockTaskId(int dockTaskId) {
        this.dockTaskId = dockTaskId;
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

    public int getDockScheduleId() {
        return dockScheduleId;
    }

    public void setDockScheduleId(int dockScheduleId) {
        this.dockScheduleId = dockScheduleId;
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

    public int getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(int certificateId) {
        this.certificateId = certificateId;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }
}
