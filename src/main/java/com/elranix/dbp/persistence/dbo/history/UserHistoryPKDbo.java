/*
 * Composite primary key of user_id and revision_number for user history rows, embeddable in an
 * entity. equals and hashCode use exactly these two ints, so two instances with the same user and
 * revision identify the same row.
 */
package com.elranix.dbp.persistence.dbo.history;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;

@Embeddable
public class UserHistoryPKDbo implements Serializable {

    private static final long serialVersionUID = 20170712L;

    @Basic(optional = false)
    @Column(name = "user_id")
    private int userId;

    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "revision_number")
    private int revisionNumber;

    /**
     * JPA needs this no-argument constructor to build the key when loading. Both ints start at 0.
     */
    public UserHistoryPKDbo() {
    }

    public UserHistoryPKDbo(int userId, int revisionNumber) {
        this.userId = userId;
        this.revisionNumber = revisionNumber;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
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

        UserHistoryPKDbo that = (UserHistoryPKDbo) o;

        if (userId != that.userId) return false;
        return revisionNumber == that.revisionNumber;
    }

    @Override
    public int hashCode() {
        // Example of the hash: user id 5 and revision 2 give 31*5+2 = 157. Large ids wrap around
        // without error, which changes only how hashes spread.
        int result = userId;
        result = 31 * result + revisionNumber;
        return result;
    }
}
