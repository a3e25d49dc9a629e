/*
 * Composite key for dock schedule item history rows: a dock schedule item id plus a revision
 * number, embedded in the owning entity's table. Both values drive equals and hashCode, and the
 * exact-class test means it never equals another history key type that holds the same numbers.
 */
package com.elranix.dbp.persistence.dbo.history;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;

@Embeddable
public class DockScheduleItemHistoryPKDbo implements Serializable
{
    private static final long serialVersionUID = 20170828L;

    @Basic(optional = false)
    @Column(name = "dock_schedule_item_id")
    private int dockScheduleItemId;

    /**
     * Annotated for identity generation; a default-constructed key reads 0 here until a value
     * arrives.
     */
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "revision_number")
    private int revisionNumber;

    public DockScheduleItemHistoryPKDbo()
    {

    }

    /**
     * Sets both parts at once, whereas the no-argument constructor leaves both at 0.
     */
    public DockScheduleItemHistoryPKDbo(int dockScheduleItemId, int revisionNumber)
    {
        this.dockScheduleItemId = dockScheduleItemId;
        this.revisionNumber = revisionNumber;
    }

    public static long getSerialVersionUID()
    {
        return serialVersionUID;
    }

    public int getDockScheduleItemId()
    {
        return dockScheduleItemId;
    }

    public void setDockScheduleItemId(int dockScheduleItemId)
    {
        this.dockScheduleItemId = dockScheduleItemId;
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

        DockScheduleItemHistoryPKDbo that = (DockScheduleItemHistoryPKDbo) o;

        // The item id is checked first, so the revision is compared only for keys of the same
        // schedule item.
        if (dockScheduleItemId != that.dockScheduleItemId)
        {
            return false;
        }

        return revisionNumber == that.revisionNumber;
    }

    @Override
    public int hashCode()
    {
        int result;
        result = dockScheduleItemId;
        // Item 8, revision 2 gives 31*8+2 = 250; very large ids wrap around int without error.
        result = 31 * result + revisionNumber;
        return result;
    }
}
