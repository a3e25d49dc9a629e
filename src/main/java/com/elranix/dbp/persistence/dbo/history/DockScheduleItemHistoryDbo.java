/*
 * Maps one row of dbp_dock_schedule_item_history, which records an action, the dock id and dock
 * schedule id of a schedule item at a given revision, and who made the change. The embedded
 * DockScheduleItemHistoryPKDbo (schedule item id plus revision) identifies the row, and equals and
 * hashCode depend only on it. The dock and schedule ids are plain int columns here, not
 * associations, so loading a row brings no related objects with it.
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
@Table(name = "dbp_dock_schedule_item_history")
public class DockScheduleItemHistoryDbo implements Serializable
{
    private static final long serialVersionUID = 20170828L;

    /**
     * Must be set before comparing, hashing or persisting, since equals and hashCode call through
     * it.
     */
    @EmbeddedId
    protected DockScheduleItemHistoryPKDbo dockScheduleItemHistoryPKDbo;

    @Column(name = "dock_schedule_item_history_action")
    private String historyAction;

    /**
     * Excluded from JPA inserts and updates, so only the database supplies this timestamp.
     */
    @Column(name = "dock_schedule_item_history_timestamp", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date historyTimestamp;

    @Basic(optional = false)
    @Column(name = "dock_id")
    private int dockId;

    @Basic(optional = false)
    @Column(name = "dock_schedule_id")
    private int dockScheduleId;

    /**
     * Stored as a plain int, so an unset value goes to the database as 0.
     */
    @Column(name = "last_changed_by")
    private int lastChangedBy;

    public static long getSerialVersionUID()
    {
        return serialVersionUID;
    }

    public DockScheduleItemHistoryPKDbo getDockScheduleItemHistoryPKDbo()
    {
        return dockScheduleItemHistoryPKDbo;
    }

    public void setDockScheduleItemHistoryPKDbo(DockScheduleItemHistoryPKDbo dockScheduleItemHistoryPKDbo)
    {
        this.dockScheduleItemHistoryPKDbo = dockScheduleItemHistoryPKDbo;
    }

    public String getHistoryAction()
    {
        return historyAction;
    }

    public void setHistoryAction(String historyAction)
    {
        this.historyAction = historyAction;
    }

    public Date getHistoryTimestamp()
    {
        return historyTimestamp;
    }

    public void setHistoryTimestamp(Date historyTimestamp)
    {
        this.historyTimestamp = historyTimestamp;
    }

    public int getDockId()
    {
        return dockId;
    }

    public void setDockId(int dockId)
    {
        this.dockId = dockId;
    }

    public int getDockScheduleId()
    {
        return dockScheduleId;
    }

    public void setDockScheduleId(int dockScheduleId)
    {
        this.dockScheduleId = dockScheduleId;
    }

    public int getLastChangedBy()
    {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy)
    {
        this.lastChangedBy = lastChangedBy;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        DockScheduleItemHistoryDbo that = (DockScheduleItemHistoryDbo) o;

        // Because only the key is compared, two new rows for the same schedule item whose revision
        // is still 0 compare equal.
        return dockScheduleItemHistoryPKDbo.equals(that.dockScheduleItemHistoryPKDbo);
    }

    @Override
    public int hashCode()
    {
        return dockScheduleItemHistoryPKDbo.hashCode();
    }
}
