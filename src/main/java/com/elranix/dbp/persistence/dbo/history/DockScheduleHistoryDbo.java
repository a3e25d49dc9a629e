/*
 * Holds one saved copy of a dock schedule as a JPA entity, so earlier states of a schedule can be
 * read back by key. It has no relations: requester, approver and last changer are plain user ids,
 * not joined entities, and nothing cascades. Every field is read and written through its getter
 * and setter, except historyTimestamp, which the database fills. Equality and hashing come from
 * the embedded key alone.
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

/**
 * One revision of a dock schedule row in dbp_dock_schedule_history, keyed by dock schedule id and
 * revision number. Name, start, end, requester, active and completed are declared non-optional;
 * the other columns may be null.
 */
@Entity
@Table(name = "dbp_dock_schedule_history")
public class DockScheduleHistoryDbo implements Serializable {

    private static final long serialVersionUID = 20170824L;

    /**
     * Nothing generates this key, so it must be assigned through setDockScheduleHistoryPKDbo
     * before the row is persisted.
     */
    @EmbeddedId
    protected DockScheduleHistoryPKDbo dockScheduleHistoryPKDbo;

    /**
     * Free text with no enum behind it; the column may be null.
     */
    @Column(name = "dock_schedule_history_action")
    private String historyAction;

    /**
     * JPA never writes this column, so the database supplies the time and a value set through the
     * setter is never stored.
     */
    @Column(name = "dock_schedule_history_timestamp", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date historyTimestamp;

    @Basic(optional = false)
    @Column(name = "dock_schedule_name")
    private String name;

    @Column(name = "dock_schedule_description")
    private String description;

    /**
     * Start and end keep both date and time; this class does not check that end falls after start.
     */
    @Basic(optional = false)
    @Column(name = "dock_schedule_start")
    @Temporal(TemporalType.TIMESTAMP)
    private Date start;

    @Basic(optional = false)
    @Column(name = "dock_schedule_end")
    @Temporal(TemporalType.TIMESTAMP)
    private Date end;

    /**
     * A plain user id rather than a join, so loading a revision neither fetches nor checks the
     * user row.
     */
    @Basic(optional = false)
    @Column(name = "requester_id")
    private int requesterId;

    /**
     * Primitive int: 0 means the revision had no approver.
     */
    @Column(name = "approver_id")
    private int approverId;

    /**
     * Boxed though declared non-optional, so the field can still hold null in memory, and unboxing
     * it then throws NullPointerException; the same holds for completed.
     */
    @Basic(optional = false)
    @Column(name = "dock_schedule_active")
    private Boolean active;

    @Basic(optional = false)
    @Column(name = "dock_schedule_completed")
    private Boolean completed;

    /**
     * Primitive int, so 0 when unset. No last-changed-on column is mapped; historyTimestamp is the
     * only time kept on a revision.
     */
    @Column(name = "last_changed_by")
    private int lastChangedBy;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public DockScheduleHistoryPKDbo getDockScheduleHistoryPKDbo() {
        return dockScheduleHistoryPKDbo;
    }

    /**
     * hashCode is derived from this key, so replacing it while the row sits in a HashSet or serves
     * as a HashMap key leaves it unreachable there.
     */
    public void setDockScheduleHistoryPKDbo(DockScheduleHistoryPKDbo dockScheduleHistoryPKDbo) {
        this.dockScheduleHistoryPKDbo = dockScheduleHistoryPKDbo;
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

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public int getRequesterId() {
        return requesterId;
    }

    public void setRequesterId(int requesterId) {
        this.requesterId = requesterId;
    }

    public int getApproverId() {
        return approverId;
    }

    public void setApproverId(int approverId) {
        this.approverId = approverId;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    @Override
    public boolean equals(Object o) {
        // Identity comes from the embedded key only, so rows with the same schedule and revision
        // are equal whatever their other columns hold. A null key makes equals and hashCode throw
        // NullPointerException.
        if (this == o) return true;
        // Exact class check, so a subclass instance such as a runtime proxy is never equal to a
        // plain one with the same key.
        if (o == null || getClass() != o.getClass()) return false;

        DockScheduleHistoryDbo that = (DockScheduleHistoryDbo) o;

        return dockScheduleHistoryPKDbo.equals(that.dockScheduleHistoryPKDbo);
    }

    @Override
    public int hashCode() {
        // Delegates to the key, so two rows that are equal by key always hash alike, as hashed
        // collections require.
        return dockScheduleHistoryPKDbo.hashCode();
    }
}
