/*
 * Holds one audited revision of a package: its name, version, type, description, url and flags as
 * they stood, plus the revision number, an action label and when the change was recorded. Only the
 * history timestamp has a Converted setter. It wraps the Date in a Joda DateTime in the JVM's
 * default zone, so a null Date stores the current time and the text carries milliseconds and the
 * host's offset. All other fields are set as given, with no checks.
 */
package com.elranix.dbp.persistence.dto.history;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * One revision row of a package's history. The timestamp is held as an ISO-8601 string built by
 * the Converted setter.
 */
public class PackageHistoryDto {
    private int packageId;
    private int revisionNumber;
    /**
     * Free text; nothing here restricts it to a set of actions.
     */
    private String historyAction;
    private String historyTimestamp;
    private String name;
    /**
     * version and type are plain text; nothing here parses, compares or orders them.
     */
    private String version;
    private String type;
    private String description;
    private String url;
    /**
     * Boxed, so an empty column stays null. The int fields read 0 when unset.
     */
    private Boolean installable;
    /**
     * Boxed like installable, so an unknown activeVersion also stays null.
     */
    private Boolean activeVersion;
    private int lastChangedBy;

    /**
     * Stores the DateTime's toString text rather than the Date, so getHistoryTimestamp returns
     * ISO-8601 text whose offset depends on the host's zone.
     */
    public void setHistoryTimestampConverted(Date historyTimestamp) throws ParseException {

        DateTime historyTimestampUTC = new DateTime(historyTimestamp);
        String formattedHistoryTimestamp = historyTimestampUTC.toString();
        this.setHistoryTimestamp(formattedHistoryTimestamp);
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * A null here means unknown; unboxing it to boolean without a check throws
     * NullPointerException.
     */
    public Boolean getInstallable() {
        return installable;
    }

    public void setInstallable(Boolean installable) {
        this.installable = installable;
    }

    public Boolean getActiveVersion() {
        return activeVersion;
    }

    public void setActiveVersion(Boolean activeVersion) {
        this.activeVersion = activeVersion;
    }

    /**
     * Reads 0 when unset, and nothing here tells a real user id 0 apart from no value.
     */
    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }
}
