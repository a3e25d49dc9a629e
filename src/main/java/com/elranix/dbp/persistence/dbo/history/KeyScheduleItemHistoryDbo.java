/*
 * Maps one row of dbp_key_schedule_item_history to a JPA entity identified by the embedded
 * KeyScheduleItemHistoryPKDbo, which pairs a schedule item id with a revision number. Each row
 * records the history action and timestamp, the key id and key schedule id the item linked, and
 * the last changer. Accessors only get and set fields. equals and hashCode use the embedded key
 * alone, so the key needs to be populated before comparison or hashing.
 */
package com.elranix.dbp.persistence.dbo.history;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "dbp_key_schedule_item_history")
public class KeyScheduleItemHistoryDbo implements Serializable {

    private static final long serialVersionUID = 20170910L;
    @EmbeddedId
    protected KeyScheduleItemHistoryPKDbo keyScheduleItemHistoryPKDbo;
    @Column(name = "key_schedule_item_history_action")
    private String historyAction;
    /**
     * Excluded from JPA inserts and updates; the database provides the stored value, and setting
     * it here is not persisted.
     */
    @Column(name = "key_schedule_item_history_timestamp", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date historyTimestamp;
    /**
     * A String id, unlike the int schedule id below; both are non-optional columns but not part of
     * the row's identity.
     */
    @Basic(optional = false)
    @Column(name = "key_id")
    private String keyId;
    @Basic(optional = false)
    @Column(name = "key_schedule_id")
    private int keyScheduleId;
    /**
     * Not flagged non-optional; as a primitive it reads 0 if never set.
     */
    @Column(name = "last_changed_by")
    private int lastChangedBy;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public KeyScheduleItemHistoryPKDbo getKeyScheduleItemHistoryPKDbo() {
        return keyScheduleItemHistoryPKDbo;
    }

    public void setKeyScheduleItemHistoryPKDbo(final KeyScheduleItemHistoryPKDbo keyScheduleItemHistoryPKDbo) {
        this.keyScheduleItemHistoryPKDbo = keyScheduleItemHistoryPKDbo;
    }

    public String getHistoryAction() {
        return historyAction;
    }

    public void setHistoryAction(final String historyAction) {
        this.historyAction = historyAction;
    }

    public Date getHistoryTimestamp() {
        return historyTimestamp;
    }

    public void setHistoryTimestamp(final Date historyTimestamp) {
        this.historyTimestamp = historyTimestamp;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(final String keyId) {
        this.keyId = keyId;
    }

    public int getKeyScheduleId() {
        return keyScheduleId;
    }

    public void setKeyScheduleId(final int keyScheduleId) {
        this.keyScheduleId = keyScheduleId;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(final int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    /**
     * Equality depends only on the embedded key; two rows recording different key ids under the
     * same item and revision are still equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final KeyScheduleItemHistoryDbo that = (KeyScheduleItemHistoryDbo) o;

        return keyScheduleItemHistoryPKDbo.equals(that.keyScheduleItemHistoryPKDbo);
    }

    /**
     * Mirrors equals by hashing only the key. For example, item 2 at revision 5 hashes to 67.
     */
    @Override
    public int hashCode() {
        return keyScheduleItemHistoryPKDbo.hashCode();
    }
}
