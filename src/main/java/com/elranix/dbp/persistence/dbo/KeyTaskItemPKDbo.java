/*
 * Composite key of a key task item, made of a schedule item id and a task id, embedded into the
 * owning entity's table. Value equality over both ints backs the entity's own equals and hashCode.
 */
package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class KeyTaskItemPKDbo implements Serializable
{
    private static final long serialVersionUID = 20170910L;

    @Basic(optional = false)
    @Column(name = "key_schedule_item_id")
    private int keyScheduleItemId;

    @Basic(optional = false)
    @Column(name = "key_task_id")
    private int keyTaskId;

    public KeyTaskItemPKDbo()
    {

    }

    /**
     * Builds a key for a known pairing. The no-argument constructor is kept for JPA, which
     * instantiates embeddables through it, and leaves both ids at 0.
     */
    public KeyTaskItemPKDbo(int keyScheduleItemId, int keyTaskId)
    {
        this.keyScheduleItemId = keyScheduleItemId;
        this.keyTaskId = keyTaskId;
    }

    public static long getSerialVersionUID()
    {
        return serialVersionUID;
    }

    public int getKeyScheduleItemId()
    {
        return keyScheduleItemId;
    }

    public void setKeyScheduleItemId(int keyScheduleItemId)
    {
        this.keyScheduleItemId = keyScheduleItemId;
    }

    public int getKeyTaskId()
    {
        return keyTaskId;
    }

    public void setKeyTaskId(int keyTaskId)
    {
        this.keyTaskId = keyTaskId;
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

        KeyTaskItemPKDbo that = (KeyTaskItemPKDbo) o;

        if (keyScheduleItemId != that.keyScheduleItemId)
        {
            return false;
        }

        return keyTaskId == that.keyTaskId;
    }

    @Override
    public int hashCode()
    {
        int result = keyScheduleItemId;
        // Combines both ids with multiplier 31, so order matters: (3, 7) gives 31*3+7 = 100, while
        // (7, 3) gives 220. Large ids wrap around int without error.
        result = 31 * result + keyTaskId;
        return result;
    }
}
