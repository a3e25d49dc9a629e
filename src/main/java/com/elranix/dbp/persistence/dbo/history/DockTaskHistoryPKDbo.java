/*
 * Embeddable composite key for the dock task history entity: a dock task id plus a revision
 * number, so one task can have many history rows. Both fields are non-optional ints. equals and
 * hashCode compare and combine exactly these two values, and the owning entity's equality and
 * hashing depend on that.
 */
package com.elranix.dbp.persistence.dbo.history;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;

@Embeddable
public class DockTaskHistoryPKDbo implements Serializable {

    private static final long serialVersionUID = 20170824L;
    @Basic(optional = false)
    @Column(name = "dock_task_id")
    private int dockTaskId;
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "revision_number")
    private int revisionNumber;

    /**
     * JPA needs this no-argument constructor to create the embeddable before it fills in the
     * fields from a result row.
     */
    public DockTaskHistoryPKDbo() {}

    public DockTaskHistoryPKDbo(final int dockTaskId, final int revisionNumber) {
        this.dockTaskId = dockTaskId;
        this.revisionNumber = revisionNumber;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public int getDockTaskId() {
        return dockTaskId;
    }

    public void setDockTaskId(final int dockTaskId) {
        this.dockTaskId = dockTaskId;
    }

    public int getRevisionNumber() {
        return revisionNumber;
    }

    public void setRevisionNumber(final int revisionNumber) {
        this.revisionNumber = revisionNumber;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final DockTaskHistoryPKDbo that = (DockTaskHistoryPKDbo) o;

        // Both parts must match. The task id is checked first, so keys of different tasks are
        // rejected before the revision is compared.
        if (dockTaskId != that.dockTaskId) {
            return false;
        }
        return revisionNumber == that.revisionNumber;
    }

    @Override
    public int hashCode() {
        // Combines the two ints with a multiplier of 31. Task 5 with revision 2 gives 31*5+2 =
        // 157. Large ids wrap around in int arithmetic without throwing, and that is harmless for
        // a hash.
        int result = dockTaskId;
        result = 31 * result + revisionNumber;
        return result;
    }
}
