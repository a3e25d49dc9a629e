/*
 * Holds one dock revision record as plain properties, with both timestamps kept as ISO 8601
 * strings rather than Date objects. The two Converted setters are the way in for Date values: each
 * wraps the Date in a Joda DateTime and passes its toString() output to the matching plain setter,
 * so a later get returns the formatted text, not the Date.
 */
package com.elranix.dbp.persistence.dto.history;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

public class DockHistoryDto {
    private int dockId;
    private int revisionNumber;
    private String historyAction;
    private String historyTimestamp;
    private String mac;
    private String name;
    private String description;
    private String lastOnline;
    private String lastIp;
    /**
     * A Boolean wrapper, so status can stay null when never set, unlike the int fields, which
     * default to 0.
     */
    private Boolean status;
    private int lastChangedBy;

    /**
     * The DateTime is built in the JVM's default time zone, so the stored text is local time with
     * its offset, such as a value ending T14:30:00.000+02:00. Joda reads a null Date as the
     * current instant. The throws clause makes callers catch or declare the checked
     * ParseException.
     */
    public void setHistoryTimestampConverted(Date historyTimestamp) throws ParseException {

        DateTime historyTimestampUTC = new DateTime(historyTimestamp);
        String formattedHistoryTimestamp = historyTimestampUTC.toString();
        this.setHistoryTimestamp(formattedHistoryTimestamp);
    }

    /**
     * Same conversion as setHistoryTimestampConverted, applied to lastOnline, with the same
     * default-zone and null behaviour.
     */
    public void setLastOnlineDateConverted(Date lastOnline) throws ParseException {

        DateTime lastOnlineUTC = new DateTime(lastOnline);
        String formattedLastOnline = lastOnlineUTC.toString();
        this.setLastOnline(formattedLastOnline);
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

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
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

    public String getLastOnline() {
        return lastOnline;
    }

    public void setLastOnline(String lastOnline) {
        this.lastOnline = lastOnline;
    }

    public String getLastIp() {
        return lastIp;
    }

    public void setLastIp(String lastIp) {
        this.lastIp = lastIp;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean  status) {
        this.status = status;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }
}
