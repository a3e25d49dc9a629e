/*
 * Composite primary key embedded in KeyTaskItemHistoryDbo, made of key_schedule_item_id and
 * revision_number. equals and hashCode both use exactly these two ints, so the pair identifies a
 * single history row.
 */
package com.elranix.dbp.persistence.dbo.history;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;

@Embeddable
public class KeyTaskItemHistoryPKDbo implements Serializable {

    private static final long serialVersionUID = 20170910L;

    /**
     * The first part of the key is the schedule item id. The owning entity keeps key_task_id as a
     * separate column outside the key.
     */
    @Basic(optional = false)
    @Column(name = "key_schedule_item_id")
    private int keyScheduleItemId;

    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "revision_number")
    private int revisionNumber;

    /**
     * JPA needs this no-argument constructor to build the key while loading rows. Both parts start
     * at 0.
     */
    public KeyTaskItemHistoryPKDbo() {
    }

    public KeyTaskItemHistoryPKDbo(int keyScheduleItemId, int revisionNumber) {
        this.keyScheduleItemId = keyScheduleItemId;
        this.revisionNumber = revisionNumber;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public int getKeyScheduleItemId() {
        return keyScheduleItemId;
    }

    public void setKeyScheduleItemId(int keyScheduleItemId) {
        this.keyScheduleItemId = keyScheduleItemId;
    }

    public int getRevisionNumber() {
        return revisionNumber;
    }

    public void setRevisionNumber(int revisionNumber) {
        this.revisionNumber = revisionNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        KeyTaskItemHistoryPKDbo that = (KeyTaskItemHistoryPKDbo) o;

        if (keyScheduleItemId != that.keyScheduleItemId) return false;
        return revisionNumber == that.revisionNumber;
    }

    @Override
    public int hashCode() {
        // Example of the hash: schedule item id 12 and revision 1 give 31*12+1 = 373. Overflow
        // wraps silently and affects only the hash value.
        int result = keyScheduleItemId;
        result = 31 * result + revisionNumber;
        return result;
    }
}
