/*
 * Maps one row of dbp_dock_history, a snapshot of a dock's fields (MAC, name, description, last
 * online time, last IP and status) tagged with an action string and a timestamp. Rows are keyed by
 * a dock id plus a revision number held in the embedded DockHistoryPKDbo, so one dock can have
 * many history rows. equals and hashCode delegate entirely to that key, so snapshot contents never
 * affect identity. No constructor is declared, so the implicit no-argument one serves JPA.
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
@Table(name = "dbp_dock_history")
public class DockHistoryDbo implements Serializable
{
    private static final long serialVersionUID = 20170814L;

    /**
     * Must be populated before equals, hashCode or persisting, because both methods call through
     * it.
     */
    @EmbeddedId
    protected DockHistoryPKDbo dockHistoryPKDbo;

    @Column(name = "dock_history_action")
    private String historyAction;

    /**
     * Excluded from inserts and updates, so the timestamp is read from the database;
     * setHistoryTimestamp only changes the loaded object.
     */
    @Column(name = "dock_history_timestamp", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date historyTimestamp;

    @Basic(optional = false)
    @Column(name = "dock_mac")
    private String mac;

    @Column(name = "dock_name")
    private String name;

    @Column(name = "dock_description")
    private String description;

    @Column(name = "dock_last_online")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastOnline;

    @Column(name = "dock_last_ip")
    private String lastIp;

    /**
     * A Boolean object rather than a boolean, so an unset status is null in memory, while
     * optional=false tells JPA the column is not meant to hold null.
     */
    @Basic(optional = false)
    @Column(name = "dock_status")
    private Boolean status;

    /**
     * A plain int, so an unset value is stored as 0 rather than null.
     */
    @Column(name = "last_changed_by")
    private int lastChangedBy;

    public static long getSerialVersionUID()
    {
        return serialVersionUID;
    }

    public DockHistoryPKDbo getDockHistoryPKDbo()
    {
        return dockHistoryPKDbo;
    }

    public void setDockHistoryPKDbo(DockHistoryPKDbo dockHistoryPKDbo)
    {
        this.dockHistoryPKDbo = dockHistoryPKDbo;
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

    public String getMac()
    {
        return mac;
    }

    public void setMac(String mac)
    {
        this.mac = mac;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Date getLastOnline()
    {
        return lastOnline;
    }

    public void setLastOnline(Date lastOnline)
    {
        this.lastOnline = lastOnline;
    }

    public String getLastIp()
    {
        return lastIp;
    }

    public void setLastIp(String lastIp)
    {
        this.lastIp = lastIp;
    }

    public Boolean getStatus()
    {
        return status;
    }

    public void setStatus(Boolean status)
    {
        this.status = status;
    }

    public int getLastChangedBy()
    {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangeBy)
    {
        this.lastChangedBy = lastChangeBy;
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

        DockHistoryDbo that = (DockHistoryDbo) o;

        return dockHistoryPKDbo.equals(that.dockHistoryPKDbo);
    }

    @Override
    public int hashCode()
    {
        return dockHistoryPKDbo.hashCode();
    }
}
