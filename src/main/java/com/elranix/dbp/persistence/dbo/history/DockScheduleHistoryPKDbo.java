/*
 * Composite key for dock schedule history rows, pairing a dock schedule id with a revision number.
 * Equality and hashing cover both ints. The exact-class check in equals keeps this key from
 * matching the other history keys even when the numbers agree.
 */
package com.elranix.dbp.persistence.dbo.history;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;

@Embeddable
public class DockScheduleHistoryPKDbo implements Serializable
{
    private static final long serialVersionUID = 20170824L;

    @Basic(optional = false)
    @Column(name = "dock_schedule_id")
    private int dockScheduleId;

    /**
     * Marked as identity-generated; a default-constructed key holds 0 here until a value is set.
     */
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "revision_number")
    private int revisionNumber;

    public DockScheduleHistoryPKDbo()
    {

    }

    /**
     * Sets both parts at once, for code that already knows the schedule id and revision to
     * address.
     */
    public DockScheduleHistoryPKDbo(int dockScheduleId, int revisionNumber)
    {
        this.dockScheduleId = dockScheduleId;
        this.revisionNumber = revisionNumber;
    }

    public static long getSerialVersionUID()
    {
        return serialVersionUID;
    }

    public int getDockScheduleId()
    {
        return dockScheduleId;
    }

    public void setDockScheduleId(int dockScheduleId)
    {
        this.dockScheduleId = dockScheduleId;
    }

    public int getRevisionNumber()
    {
        return revisionNumber;
    }

    public void setRevisionNumber(int revisionNumber)
    {
        this.revisionNumber = revisionNumber;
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

        DockScheduleHistoryPKDbo that = (DockScheduleHistoryPKDbo) o;

        // The schedule id is compared first, and the revision decides only when the schedule ids
        // match.
        if (dockScheduleId != that.dockScheduleId)
        {
            return false;
        }

        return revisionNumber == that.revisionNumber;
    }

    @Override
    public int hashCode()
    {
        int result;
        result = dockScheduleId;
        // Schedule 10, revision 3 gives 31*10+3 = 313; very large ids wrap around int without
        // error.
        result = 31 * result + revisionNumber;
        return result;
    }
}
