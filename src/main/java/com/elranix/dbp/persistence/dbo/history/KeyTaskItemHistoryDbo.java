/*
 * Maps one row of dbp_key_task_item_history to a JPA entity. The row is identified by the embedded
 * KeyTaskItemHistoryPKDbo, which pairs key_schedule_item_id with revision_number. Each row records
 * an action, a timestamp supplied by the database, the owning key task id, the item status with an
 * optional description, and the user who made the change. equals and hashCode depend only on the
 * embedded key, so rows with identical contents but different revisions stay distinct.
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
@Table(name = "dbp_key_task_item_history")
public class KeyTaskItemHistoryDbo implements Serializable {

    private static final long serialVersionUID = 20170910L;

    @EmbeddedId
    protected KeyTaskItemHistoryPKDbo keyTaskItemHistoryPKDbo;

    @Column(name = "key_task_item_history_action")
    private String historyAction;

    /**
     * JPA never inserts or updates this column, so it reflects whatever the database stored. A
     * value set through the setter is not written back.
     */
    @Column(name = "key_task_item_history_timestamp", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date historyTimestamp;

    /**
     * The key task id is a required ordinary column here, not part of the identity. The embedded
     * key uses the schedule item id instead.
     */
    @Basic(optional = false)
    @Column(name = "key_task_id")
    private int keyTaskId;

    @Basic(optional = false)
    @Column(name = "key_task_item_status")
    private String status;

    /**
     * Unlike status, this column is not marked as required, so the String may be null.
     */
    @Column(name = "key_task_item_status_description")
    private String statusDescription;

    @Column(name = "last_changed_by")
    private int lastChangedBy;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public KeyTaskItemHistoryPKDbo getKeyTaskItemHistoryPKDbo() {
        return keyTaskItemHistoryPKDbo;
    }

    public void setKeyTaskItemHistoryPKDbo(KeyTaskItemHistoryPKDbo keyTaskItemHistoryPKDbo) {
        this.keyTaskItemHistoryPKDbo = keyTaskItemHistoryPKDbo;
    }

    public String getHistoryAction() {
        return historyAction;
    }

    public void setHistoryAction(String historyAction) {
        this.historyAction = historyAction;
    }

    public Date getHistoryTimestamp() {
        return historyTimestamp;
    }

    public void setHistoryTimestamp(Date historyTimestamp) {
        this.historyTimestamp = historyTimestamp;
    }

    public int getKeyTaskId() {
        return keyTaskId;
    }

    public void setKeyTaskId(int keyTaskId) {
        this.keyTaskId = keyTaskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        KeyTaskItemHistoryDbo that = (KeyTaskItemHistoryDbo) o;

        // The comparison relies only on the embedded key, which must be non-null. A null key makes
        // equals and hashCode throw NullPointerException.
        return keyTaskItemHistoryPKDbo.equals(that.keyTaskItemHistoryPKDbo);
    }

    @Override
    public int hashCode() {
        return keyTaskItemHistoryPKDbo.hashCode();
    }
}
