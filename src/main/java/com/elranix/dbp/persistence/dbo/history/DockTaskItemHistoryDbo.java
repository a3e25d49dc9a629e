/*
 * Maps one row of dbp_dock_task_item_history to a JPA entity keyed by the embedded
 * DockTaskItemHistoryPKDbo, which combines a schedule item id with a revision number. The
 * remaining columns record the history action and timestamp, the owning dock task id, the item's
 * status and status description, and the last changer. The getters and setters only read and write
 * fields. equals and hashCode delegate to the embedded key, which therefore has to be non-null
 * before comparison or hashing.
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
@Table(name = "dbp_dock_task_item_history")
public class DockTaskItemHistoryDbo implements Serializable {

    private static final long serialVersionUID = 20170828L;
    @EmbeddedId
    protected DockTaskItemHistoryPKDbo dockTaskItemHistoryPKDbo;
    @Column(name = "dock_task_item_history_action")
    private String historyAction;
    /**
     * This column is excluded from JPA-generated INSERT and UPDATE statements, so the database
     * supplies the value, and calling the setter does not persist anything.
     */
    @Column(name = "dock_task_item_history_timestamp", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date historyTimestamp;
    /**
     * This dock task id is an ordinary column, not part of the identity; the key uses
     * dock_schedule_item_id instead.
     */
    @Basic(optional = false)
    @Column(name = "dock_task_id")
    private int dockTaskId;
    @Basic(optional = false)
    @Column(name = "dock_task_item_status")
    private String status;
    @Column(name = "dock_task_item_status_description")
    private String statusDescription;
    /**
     * Not marked non-optional, unlike status and dockTaskId; the primitive int is 0 when never
     * assigned.
     */
    @Column(name = "last_changed_by")
    private int lastChangedBy;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public DockTaskItemHistoryPKDbo getDockTaskItemHistoryPKDbo() {
        return dockTaskItemHistoryPKDbo;
    }

    public void setDockTaskItemHistoryPKDbo(final DockTaskItemHistoryPKDbo dockTaskItemHistoryPKDbo) {
        this.dockTaskItemHistoryPKDbo = dockTaskItemHistoryPKDbo;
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

    public int getDockTaskId() {
        return dockTaskId;
    }

    public void setDockTaskId(final int dockTaskId) {
        this.dockTaskId = dockTaskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(final String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(final int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    /**
     * Two history rows are equal exactly when their embedded keys are equal; status, description
     * and timestamp play no part. The exact class check makes subclass instances unequal to this
     * class.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final DockTaskItemHistoryDbo that = (DockTaskItemHistoryDbo) o;

        return dockTaskItemHistoryPKDbo.equals(that.dockTaskItemHistoryPKDbo);
    }

    /**
     * Uses the key's hash so that it stays consistent with equals. For example, item 10 at
     * revision 3 gives 313.
     */
    @Override
    public int hashCode() {
        return dockTaskItemHistoryPKDbo.hashCode();
    }
}
