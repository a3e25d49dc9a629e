/*
 * Embeddable composite key for key history rows: a string key id plus an int revision number, both
 * non-optional. Unlike the other history keys, the id part is an object, so equals and hashCode
 * call keyId's own methods, and keyId must be non-null before either is used. The owning entity
 * relies on these two methods for its identity.
 */
package com.elranix.dbp.persistence.dbo.history;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;

@Embeddable
public class KeyHistoryPKDbo implements Serializable {

    private static final long serialVersionUID = 20170910L;
    @Basic(optional = false)
    @Column(name = "key_id")
    private String keyId;
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "revision_number")
    private int revisionNumber;

    /**
     * No-argument constructor that JPA uses to build the key before it populates keyId and
     * revisionNumber.
     */
    public KeyHistoryPKDbo() {}

    public KeyHistoryPKDbo(String keyId, final int revisionNumber) {
        this.keyId = keyId;
        this.revisionNumber = revisionNumber;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(final String keyId) {
        this.keyId = keyId;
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

        final KeyHistoryPKDbo that = (KeyHistoryPKDbo) o;

        // The cheap int comparison runs first, so the String comparison happens only when the
        // revisions already match.
        if (revisionNumber != that.revisionNumber) {
            return false;
        }
        return keyId.equals(that.keyId);
    }

    @Override
    public int hashCode() {
        // Starts from the String hash of the id. For example, id "A" has hash 65, and revision 1
        // then gives 31*65+1 = 2016.
        int result = keyId.hashCode();
        result = 31 * result + revisionNumber;
        return result;
    }

}
