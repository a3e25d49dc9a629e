/*
 * Embeddable composite key made of a key schedule id and a revision number, both non-optional
 * ints, for history rows of key schedules. It can be created empty for JPA or with both values at
 * once, and the setters change either part. equals requires both parts to match, and hashCode
 * combines them with the usual multiplier of 31.
 */
package com.elranix.dbp.persistence.dbo.history;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;

@Embeddable
public class KeyScheduleHistoryPKDbo implements Serializable {

    private static final long serialVersionUID = 20170910L;
    @Basic(optional = false)
    @Column(name = "key_schedule_id")
    private int keyScheduleId;
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "revision_number")
    private int revisionNumber;

    /**
     * Required by JPA to instantiate the embeddable reflectively; both fields start at 0.
     */
    public KeyScheduleHistoryPKDbo() {}

    public KeyScheduleHistoryPKDbo(final int keyScheduleId, final int revisionNumber) {
        this.keyScheduleId = keyScheduleId;
        this.revisionNumber = revisionNumber;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public int getKeyScheduleId() {
        return keyScheduleId;
    }

    public void setKeyScheduleId(final int keyScheduleId) {
        this.keyScheduleId = keyScheduleId;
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

        final KeyScheduleHistoryPKDbo that = (KeyScheduleHistoryPKDbo) o;

        // Rejects keys of a different schedule first; same-schedule keys are then equal only at
        // the same revision.
        if (keyScheduleId != that.keyScheduleId) {
            return false;
        }
        return revisionNumber == that.revisionNumber;
    }

    @Override
    public int hashCode() {
        // For example, schedule 4 with revision 7 hashes to 31*4+7 = 131. Int overflow just wraps.
        int result = keyScheduleId;
        result = 31 * result + revisionNumber;
        return result;
    }

}
