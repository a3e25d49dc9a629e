/*
 * Maps one row of the dbp_dock_task_history table to a JPA entity whose identity is the embedded
 * DockTaskHistoryPKDbo, which pairs a dock task id with a revision number. The other fields copy a
 * dock task's columns (schedule, type, package, certificate, hostname, last changer) alongside a
 * history action and a timestamp, and plain accessors read and write them. Equality and hashing go
 * only through the embedded key, so the key must be set before an instance is compared or placed
 * in a hash-based collection.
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
@Table(name = "dbp_dock_task_history")
public class DockTaskHistoryDbo implements Serializable {

    /**
     * Changing this value stops instances serialized under the old value from deserializing into
     * this class.
     */
    private static final long serialVersionUID = 20170824L;
    @EmbeddedId
    protected DockTaskHistoryPKDbo dockTaskHistoryPKDbo;
    @Column(name = "dock_task_history_action")
    private String historyAction;
    /**
     * JPA leaves this column out of INSERT and UPDATE statements, so the stored value is whatever
     * the database puts there, and setHistoryTimestamp changes only the in-memory copy.
     */
    @Column(name = "dock_task_history_timestamp", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date historyTimestamp;
    @Basic(optional = false)
    @Column(name = "dock_schedule_id")
    private int dockScheduleId;
    @Basic(optional = false)
    @Column(name = "dock_task_type")
    private String type;
    /**
     * Unlike dockScheduleId and type, packageId, certificateId and lastChangedBy are not marked
     * non-optional; as primitive ints they hold 0 when never set.
     */
    @Column(name = "package_id")
    private int packageId;
    @Column(name = "certificate_id")
    private int certificateId;
    @Column(name = "hostname")
    private String hostname;
    @Column(name = "last_changed_by")
    private int lastChangedBy;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public DockTaskHistoryPKDbo getDockTaskHistoryPKDbo() {
        return dockTaskHistoryPKDbo;
    }

    public void setDockTaskHistoryPKDbo(final DockTaskHistoryPKDbo dockTaskHistoryPKDbo) {
        this.dockTaskHistoryPKDbo = dockTaskHistoryPKDbo;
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

    public void setHistoryTimestamp(Date historyTimestamp) {
        this.historyTimestamp = historyTimestamp;
    }

    public int getDockScheduleId() {
        return dockScheduleId;
    }

    public void setDockScheduleId(final int dockScheduleId) {
        this.dockScheduleId = dockScheduleId;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(final int packageId) {
        this.packageId = packageId;
    }

    public int getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(final int certificateId) {
        this.certificateId = certificateId;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(final String hostname) {
        this.hostname = hostname;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(final int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    /**
     * Identity is the embedded key alone, so rows that differ only in action, timestamp or copied
     * columns compare equal. getClass() rather than instanceof keeps a subclass instance from
     * equalling a base-class instance.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final DockTaskHistoryDbo that = (DockTaskHistoryDbo) o;

        return dockTaskHistoryPKDbo.equals(that.dockTaskHistoryPKDbo);
    }

    /**
     * Matches equals because both use only the key. For example, key (task 5, revision 2) hashes
     * to 157 through DockTaskHistoryPKDbo.hashCode.
     */
    @Override
    public int hashCode() {
        return dockTaskHistoryPKDbo.hashCode();
    }
}
