/*
 * Embeddable composite key for key schedule item history rows, combining a key schedule item id
 * with a revision number; both are non-optional ints. JPA can use the no-argument constructor with
 * the setters, or code can use the two-argument constructor. equals and hashCode both use exactly
 * these two values, and the owning entity's identity rests on them.
 */
package com.elranix.dbp.persistence.dbo.history;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;

@Embeddable
public class KeyScheduleItemHistoryPKDbo implements Serializable {

    private static final long serialVersionUID = 20170910L;
    @Basic(optional = false)
    @Column(name = "key_schedule_item_id")
    private int keyScheduleItemId;
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "revision_number")
    private int revisionNumber;

    /**
     * JPA needs this constructor to create the key before it fills in the fields; until then both
     * are 0.
     */
    public KeyScheduleItemHistoryPKDbo() {}

    public KeyScheduleItemHistoryPKDbo(final int keyScheduleItemId, final int revisionNumber) {
        this.keyScheduleItemId = keyScheduleItemId;
        this.revisionNumber = revisionNumber;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public int getKeyScheduleItemId() {
        return keyScheduleItemId;
    }

    public void setKeyScheduleItemId(final int keyScheduleItemId) {
        this.keyScheduleItemId = keyScheduleItemId;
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

        final KeyScheduleItemHistoryPKDbo that = (KeyScheduleItemHistoryPKDbo) o;

        // The item id is compared first; a key matches only when the item and the revision are
        // both the same.
        if (keyScheduleItemId != that.keyScheduleItemId) {
            return false;
        }
        return revisionNumber == that.revisionNumber;
    }

    @Override
    public int hashCode() {
        // For example, item 2 and revision 5 give 31*2+5 = 67. Large values overflow and wrap,
        // which does not break hashing.
        int result = keyScheduleItemId;
        result = 31 * result + revisionNumber;
        return result;
    }
}
