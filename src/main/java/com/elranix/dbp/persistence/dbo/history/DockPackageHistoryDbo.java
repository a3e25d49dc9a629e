/*
 * Maps one row of dbp_dock_package_history, which records an action against a package id and a
 * dock schedule id for a given dock revision. The embedded DockPackageHistoryPKDbo (dock id plus
 * revision number) is the only identity, and equals and hashCode defer to it. Two rows with equal
 * keys therefore compare equal even when their package or action differ. No constructor is
 * declared, so JPA uses the implicit no-argument one.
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
@Table(name = "dbp_dock_package_history")
public class DockPackageHistoryDbo implements Serializable
{
    private static final long serialVersionUID = 20170814L;

    /**
     * Must be set before the entity is compared, hashed or persisted, since equals and hashCode
     * call through it.
     */
    @EmbeddedId
    protected DockPackageHistoryPKDbo dockPackageHistoryPKDbo;

    @Column(name = "dock_package_history_action")
    private String historyAction;

    /**
     * Never written by JPA on insert or update; the value comes from the database when the row is
     * read.
     */
    @Column(name = "dock_package_history_timestamp", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date historyTimestamp;

    /**
     * Marked non-optional, but as an int it cannot be null in memory; an unset value goes out as
     * 0.
     */
    @Basic(optional = false)
    @Column(name = "package_id")
    private int packageId;

    /**
     * Unlike packageId this column is not marked non-optional, yet as an int field it carries 0
     * rather than null when no schedule is set.
     */
    @Column(name = "dock_schedule_id")
    private int dockScheduleId;

    public static long getSerialVersionUID()
    {
        return serialVersionUID;
    }

    public DockPackageHistoryPKDbo getDockPackageHistoryPKDbo()
    {
        return dockPackageHistoryPKDbo;
    }

    public void setDockPackageHistoryPKDbo(DockPackageHistoryPKDbo dockPackageHistoryPKDbo)
    {
        this.dockPackageHistoryPKDbo = dockPackageHistoryPKDbo;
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

    public int getPackageId()
    {
        return packageId;
    }

    public void setPackageId(int packageId)
    {
        this.packageId = packageId;
    }

    public int getDockScheduleId()
    {
        return dockScheduleId;
    }

    public void setDockScheduleId(int dockScheduleId)
    {
        this.dockScheduleId = dockScheduleId;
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

        DockPackageHistoryDbo that = (DockPackageHistoryDbo) o;

        return dockPackageHistoryPKDbo.equals(that.dockPackageHistoryPKDbo);
    }

    @Override
    public int hashCode()
    {
        return dockPackageHistoryPKDbo.hashCode();
    }
}
