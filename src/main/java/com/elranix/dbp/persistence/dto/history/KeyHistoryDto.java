/*
 * Holds one revision record of a key, identified by its String keyId. It carries the serial and
 * box numbers, two version strings and lastChangedBy. The timestamp is text, which
 * setHistoryTimestampConverted produces from a Date before storing it.
 */
package com.elranix.dbp.persistence.dto.history;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

public class KeyHistoryDto {
    private String keyId;
    private int revisionNumber;
    private String historyAction;
    private String historyTimestamp;
    /**
     * Primitive int, so an unset serial number reads as 0.
     */
    private int serialNumber;
    private String boxNumber;
    /**
     * version and versionOld are independent strings; setting either one leaves the other
     * unchanged.
     */
    private String version;
    private String versionOld;
    private int lastChangedBy;

    /**
     * The Date is wrapped in a Joda DateTime using the default time zone and stored via
     * setHistoryTimestamp as ISO 8601 with milliseconds and offset. Joda treats a null Date as
     * now.
     */
    public void setHistoryTimestampConverted(Date historyTimestamp) throws ParseException {

        DateTime historyTimestampUTC = new DateTime(historyTimestamp);
        String formattedHistoryTimestamp = historyTimestampUTC.toString();
        this.setHistoryTimestamp(formattedHistoryTimestamp);
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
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

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(String boxNumber) {
        this.boxNumber = boxNumber;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionOld() {
        return versionOld;
    }

    public void setVersionOld(String versionOld) {
        this.versionOld = versionOld;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }
}
