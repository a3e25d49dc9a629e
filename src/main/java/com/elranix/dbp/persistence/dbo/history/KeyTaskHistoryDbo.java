/*
 * Maps one row of the dbp_key_task_history table to a JPA entity, with one row per revision of a
 * key task. The row is identified by the embedded KeyTaskHistoryPKDbo, which pairs the key task id
 * with a revision number. The other columns hold the history action, a timestamp filled in by the
 * database, the key schedule, the task type, the package and the user who made the change. equals
 * and hashCode use only the embedded key, so two instances with the same task id and revision are
 * equal whatever their other fields hold.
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
@Table(name = "dbp_key_task_history")
public class KeyTaskHistoryDbo implements Serializable {

    private static final long serialVersionUID = 20170910L;

    @EmbeddedId
    protected KeyTaskHistoryPKDbo keyTaskHistoryPKDbo;

    @Column(name = "key_task_history_action")
    private String historyAction;

    /**
     * Because the column is neither insertable nor updatable, JPA never writes it and its value
     * comes only from the database. Calling setHistoryTimestamp changes just the in-memory copy,
     * and that change is never persisted.
     */
    @Column(name = "key_task_history_timestamp", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date historyTimestamp;

    @Basic(optional = false)
    @Column(name = "key_schedule_id")
    private int keyScheduleId;

    @Basic(optional = false)
    @Column(name = "key_task_type")
    private String type;

    /**
     * This is a primitive int with no optional flag, so an entity whose package was never set
     * writes 0 rather than NULL.
     */
    @Column(name = "package_id")
    private int packageId;

    @Column(name = "last_changed_by")
    private int lastChangedBy;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public KeyTaskHistoryPKDbo getKeyTaskHistoryPKDbo() {
        return keyTaskHistoryPKDbo;
    }

    public void setKeyTaskHistoryPKDbo(KeyTaskHistoryPKDbo keyTaskHistoryPKDbo) {
        this.keyTaskHistoryPKDbo = keyTaskHistoryPKDbo;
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

    public int getKeyScheduleId() {
        return keyScheduleId;
    }

    public void setKeyScheduleId(int keyScheduleId) {
        this.keyScheduleId = keyScheduleId;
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

        KeyTaskHistoryDbo that = (KeyTaskHistoryDbo) o;

        // Equality is delegated to the embedded key. The key must be set first, because a null key
        // makes equals and hashCode throw NullPointerException.
        return keyTaskHistoryPKDbo.equals(that.keyTaskHistoryPKDbo);
    }

    @Override
    public int hashCode() {
        return keyTaskHistoryPKDbo.hashCode();
    }
}
