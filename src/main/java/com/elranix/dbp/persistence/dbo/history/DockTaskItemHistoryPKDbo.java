/*
 * Embeddable composite key for dock task item history rows: a schedule item id together with a
 * revision number, both non-optional ints. The two-argument constructor sets both values at once,
 * and the setters allow JPA-style population after the no-argument constructor. Equality requires
 * both values to match, and hashCode folds them into one int, which the owning entity reuses for
 * its own equality.
 */
package com.elranix.dbp.persistence.dbo.history;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;

@Embeddable
public class DockTaskItemHistoryPKDbo implements Serializable {

    private static final long serialVersionUID = 20170828L;
    @Basic(optional = false)
    @Column(name = "dock_schedule_item_id")
    private int dockScheduleItemId;
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "revision_number")
    private int revisionNumber;

    /**
     * JPA requires this no-argument constructor to instantiate the key reflectively; the fields
     * stay 0 until they are set.
     */
    public DockTaskItemHistoryPKDbo() {
    }

    public DockTaskItemHistoryPKDbo(final int dockScheduleItemId, final int revisionNumber) {
        this.dockScheduleItemId = dockScheduleItemId;
        this.revisionNumber = revisionNumber;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public int getDockScheduleItemId() {
        return dockScheduleItemId;
    }

    public void setDockScheduleItemId(final int dockScheduleItemId) {
        this.dockScheduleItemId = dockScheduleItemId;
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

        final DockTaskItemHistoryPKDbo that = (DockTaskItemHistoryPKDbo) o;

        // A differing schedule item id ends the comparison at once; only then is the revision
        // compared.
        if (dockScheduleItemId != that.dockScheduleItemId) {
            return false;
        }
        return revisionNumber == that.revisionNumber;
    }

    @Override
    public int hashCode() {
        // For example, item 10 and revision 3 give 31*10+3 = 313. Overflow for large ids wraps
        // silently, which is acceptable for hashing.
        int result = dockScheduleItemId;
        result = 31 * result + revisionNumber;
        return result;
    }
}
