/*
 * Maps one row of the dbp_key_task_item table, which links a key schedule item to a key task and
 * records a status for that pairing. The row's identity is the embedded KeyTaskItemPKDbo. Its two
 * ids are also the join columns for the two many-to-one associations, so those associations are
 * read-only and the key alone decides which row is written. equals and hashCode both delegate to
 * that key, so two instances are the same item when their id pairs match, whatever their status.
 */
package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "dbp_key_task_item")
public class KeyTaskItemDbo implements Serializable
{
    private static final long serialVersionUID = 20170910L;

    @EmbeddedId
    protected KeyTaskItemPKDbo keyTaskItemPKDbo;

    @Basic(optional = false)
    @Column(name = "key_task_item_status")
    private String status;

    @Column(name = "key_task_item_status_description")
    private String statusDescription;

    /**
     * Left out of INSERT statements, so on creation the value comes from the database, but it can
     * still be written on update.
     */
    @Column(name = "last_changed_on", insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    @Column(name = "last_changed_by")
    private int lastChangedBy;

    /**
     * Shares key_schedule_item_id with the embedded key but is neither inserted nor updated
     * through this mapping. Calling setKeyScheduleItemDbo alone never changes which schedule item
     * the row points at; to do that, set the id on the key.
     */
    @JoinColumn(name = "key_schedule_item_id", referencedColumnName = "key_schedule_item_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private KeyScheduleItemDbo keyScheduleItemDbo;

    /**
     * Same read-only arrangement as the schedule item link, here for key_task_id.
     */
    @JoinColumn(name = "key_task_id", referencedColumnName = "key_task_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private KeyTaskDbo keyTaskDbo;

    public KeyTaskItemDbo()
    {

    }

    public static long getSerialVersionUID()
    {
        return serialVersionUID;
    }

    public KeyTaskItemPKDbo getKeyTaskItemPKDbo()
    {
        return keyTaskItemPKDbo;
    }

    public void setKeyTaskItemPKDbo(KeyTaskItemPKDbo keyTaskItemPKDbo)
    {
        this.keyTaskItemPKDbo = keyTaskItemPKDbo;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getStatusDescription()
    {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription)
    {
        this.statusDescription = statusDescription;
    }

    public Date getLastChangedOn()
    {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn)
    {
        this.lastChangedOn = lastChangedOn;
    }

    public int getLastChangedBy()
    {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangeBy)
    {
        this.lastChangedBy = lastChangeBy;
    }

    public KeyScheduleItemDbo getKeyScheduleItemDbo()
    {
        return keyScheduleItemDbo;
    }

    public void setKeyScheduleItemDbo(KeyScheduleItemDbo keyScheduleItemDbo)
    {
        this.keyScheduleItemDbo = keyScheduleItemDbo;
    }

    public KeyTaskDbo getKeyTaskDbo()
    {
        return keyTaskDbo;
    }

    public void setKeyTaskDbo(KeyTaskDbo keyTaskDbo)
    {
        this.keyTaskDbo = keyTaskDbo;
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

        KeyTaskItemDbo that = (KeyTaskItemDbo) o;

        return keyTaskItemPKDbo.equals(that.keyTaskItemPKDbo);
    }

    @Override
    public int hashCode()
    {
        return keyTaskItemPKDbo.hashCode();
    }
}
