/*
 * Composite key for a dock package history row: a dock id plus a revision number. It has the same
 * shape as DockHistoryPKDbo, but the exact-class check in equals means keys of the two histories
 * never compare equal to each other.
 */
package com.elranix.dbp.persistence.dbo.history;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;

@Embeddable
public class DockPackageHistoryPKDbo implements Serializable
{
    private static final long serialVersionUID = 20170814L;

    @Basic(optional = false)
    @Column(name = "dock_id")
    private int dockId;

    /**
     * Annotated for identity generation; the two-argument constructor can still set it explicitly.
     */
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "revision_number")
    private int revisionNumber;

    public DockPackageHistoryPKDbo()
    {

    }

    public DockPackageHistoryPKDbo(int dockId, int revisionNumber)
    {
        this.dockId = dockId;
        this.revisionNumber = revisionNumber;
    }

    public static long getSerialVersionUID()
    {
        return serialVersionUID;
    }

    public int getDockId()
    {
        return dockId;
    }

    public void setDockId(int dockId)
    {
        this.dockId = dockId;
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

        DockPackageHistoryPKDbo that = (DockPackageHistoryPKDbo) o;

        // The dock id is compared first, and the revision decides only when the dock ids match.
        if (dockId != that.dockId)
        {
            return false;
        }

        return revisionNumber == that.revisionNumber;
    }

    @Override
    public int hashCode()
    {
        int result;
        result = dockId;
        // Dock 4, revision 1 gives 31*4+1 = 125, and the multiplier keeps the swapped pair (1, 4),
        // which gives 35, apart.
        result = 31 * result + revisionNumber;
        return result;
    }
}
