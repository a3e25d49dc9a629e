/*
 * Composite key for a dock history row: the dock id plus a revision number, embedded into the
 * entity's table. Both fields take part in equals and hashCode, so different revisions of the same
 * dock stay distinct.
 */
package com.elranix.dbp.persistence.dbo.history;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;

@Embeddable
public class DockHistoryPKDbo implements Serializable
{
    private static final long serialVersionUID = 20170814L;

    @Basic(optional = false)
    @Column(name = "dock_id")
    private int dockId;

    /**
     * Annotated as an identity-generated column. A key built with the no-argument constructor
     * holds 0 here until a value is set or assigned.
     */
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "revision_number")
    private int revisionNumber;

    public DockHistoryPKDbo()
    {

    }

    public DockHistoryPKDbo(int dockId, int revisionNumber)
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

        DockHistoryPKDbo that = (DockHistoryPKDbo) o;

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
        // Dock 2, revision 5 gives 31*2+5 = 67, while dock 5, revision 2 gives 157, so swapped
        // pairs hash differently.
        result = 31 * result + revisionNumber;
        return result;
    }
}
