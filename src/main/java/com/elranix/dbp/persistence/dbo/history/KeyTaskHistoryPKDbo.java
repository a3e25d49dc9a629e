/*
 * Composite primary key embedded in KeyTaskHistoryDbo, made of key_task_id and revision_number.
 * Value equality over both ints lets JPA and hash-based collections treat two instances with the
 * same pair as the same history row.
 */
package com.elranix.dbp.persistence.dbo.history;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;

@Embeddable
public class KeyTaskHistoryPKDbo implements Serializable {

    private static final long serialVersionUID = 20170910L;

    @Basic(optional = false)
    @Column(name = "key_task_id")
    private int keyTaskId;

    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "revision_number")
    private int revisionNumber;

    /**
     * JPA needs this no-argument constructor to build the key when it loads a row. The key then
     * holds 0 for both parts until they are set.
     */
    public KeyTaskHistoryPKDbo() {
    }

    public KeyTaskHistoryPKDbo(int keyTaskId, int revisionNumber) {
        this.keyTaskId = keyTaskId;
        this.revisionNumber = revisionNumber;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public int getKeyTaskId() {
        return keyTaskId;
    }

    public void setKeyTaskId(int keyTaskId) {
        this.keyTaskId = keyTaskId;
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

        KeyTaskHistoryPKDbo that = (KeyTaskHistoryPKDbo) o;

        if (keyTaskId != that.keyTaskId) return false;
        return revisionNumber == that.revisionNumber;
    }

    @Override
    public int hashCode() {
        // Combines both parts with the usual multiplier of 31. For example, key task id 7 and
        // revision 3 give 31*7+3 = 220. Int arithmetic wraps on large ids, which changes only how
        // hashes spread and never affects equality.
        int result = keyTaskId;
        result = 31 * result + revisionNumber;
        return result;
    }
}
