/*
 * Maps one row of dbp_key_history to a JPA entity identified by the embedded KeyHistoryPKDbo,
 * which joins a string key id with a revision number. Alongside the history action and timestamp
 * it stores the key's serial number, box number, current and old version strings, and the last
 * changer, all reached through plain accessors. Equality and hashing are defined only by the
 * embedded key, so that key must be assigned before instances are compared or put into sets and
 * maps.
 */
package com.elranix.dbp.persistence.dbo.history;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "dbp_key_history")
public class KeyHistoryDbo implements Serializable {

    private static final long serialVersionUID = 20170910L;
    @EmbeddedId
    protected KeyHistoryPKDbo keyHistoryPKDbo;
    @Column(name = "key_history_action")
    private String historyAction;
    /**
     * JPA never writes this column on insert or update; the value comes from the database, and the
     * setter affects only this object.
     */
    @Column(name = "key_history_timestamp", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date historyTimestamp;
    /**
     * The serial number is a separate non-optional int column; the row's identity uses the string
     * key id in the embedded key instead.
     */
    @Basic(optional = false)
    @Column(name = "key_serial_number")
    private int serialNumber;
    @Column(name = "key_box_number")
    private String boxNumber;
    @Column(name = "key_version")
    private String version;
    /**
     * Stored independently of version; nothing in this class derives one from the other.
     */
    @Column(name = "key_version_old")
    private String versionOld;
    @Column(name = "last_changed_by")
    private int lastChangedBy;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public KeyHistoryPKDbo getKeyHistoryPKDbo() {
        return keyHistoryPKDbo;
    }

    public void setKeyHistoryPKDbo(final KeyHistoryPKDbo keyHistoryPKDbo) {
        this.keyHistoryPKDbo = keyHistoryPKDbo;
    }

    public String getHistoryAction() {
        return historyAction;
    }

    public void setHistoryAction(final String historyAction) {
        this.historyAction = historyAction;
    }

    public Date getHistoryTimestamp() {
        return historyTimestamp;
    }

    public void setHistoryTimestamp(final Date historyTimestamp) {
        this.historyTimestamp = historyTimestamp;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(final int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(final String boxNumber) {
        this.boxNumber = boxNumber;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public String getVersionOld() {
        return versionOld;
    }

    public void setVersionOld(final String versionOld) {
        this.versionOld = versionOld;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(final int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    /**
     * Compares only the embedded keys, which in turn compare a string key id and a revision; all
     * other columns are ignored.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final KeyHistoryDbo that = (KeyHistoryDbo) o;

        return keyHistoryPKDbo.equals(that.keyHistoryPKDbo);
    }

    /**
     * Delegates to KeyHistoryPKDbo.hashCode, so equal keys always give equal hashes.
     */
    @Override
    public int hashCode() {
        return keyHistoryPKDbo.hashCode();
    }
}
