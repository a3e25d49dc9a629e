/*
 * Maps one revision of a user row to a JPA entity, exposing each column through a plain getter and
 * setter pair. The embedded key alone decides identity, so the key must be set before the object
 * is compared, hashed or persisted.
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

/**
 * One revision of a user row in dbp_user_history, keyed by user id and revision number. The
 * password hash, salt and iteration count are not part of the history.
 */
@Entity
@Table(name = "dbp_user_history")
public class UserHistoryDbo implements Serializable {

    /**
     * Changing this value makes previously serialised instances fail to deserialise with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 20170712L;

    /**
     * Its fields supply the primary key columns, and equals and hashCode dereference it.
     */
    @EmbeddedId
    protected UserHistoryPKDbo userHistoryPKDbo;

    @Column(name = "user_history_action")
    private String historyAction;

    /**
     * The database supplies this value and the mapping never inserts or updates it, so the setter
     * affects only the in-memory object.
     */
    @Column(name = "user_history_timestamp", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date historyTimestamp;

    /**
     * Username and email are declared non-optional; the remaining name, number and status columns
     * may be null.
     */
    @Basic(optional = false)
    @Column(name = "user_username")
    private String username;

    @Basic(optional = false)
    @Column(name = "user_email")
    private String email;

    @Column(name = "user_fullname")
    private String fullname;

    @Column(name = "user_lastname")
    private String lastname;

    @Column(name = "user_number")
    private String number;

    /**
     * A null value is kept as null rather than read as false, unlike the primitive int columns
     * below.
     */
    @Column(name = "user_suspended")
    private Boolean suspended;

    /**
     * Primitive int, so an unset validator is written as 0, and 0 cannot be told apart from an
     * explicit zero.
     */
    @Column(name = "user_validator_a")
    private int validatorA;

    @Column(name = "user_validator_b")
    private int validatorB;

    /**
     * Primitive int: if never set, 0 is written.
     */
    @Column(name = "last_changed_by")
    private int lastChangedBy;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public UserHistoryPKDbo getUserHistoryPKDbo() {
        return userHistoryPKDbo;
    }

    public void setUserHistoryPKDbo(UserHistoryPKDbo userHistoryPKDbo) {
        this.userHistoryPKDbo = userHistoryPKDbo;
    }

    public String getHistoryAction() {
        return historyAction;
    }

    public void setHistoryAction(String historyAction) {
        this.historyAction = historyAction;
    }

    public Date getHistoryTimestamp() {
        return historyTimestamp;
    }

    public void setHistoryTimestamp(Date historyTimestamp) {
        this.historyTimestamp = historyTimestamp;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Boolean getSuspended() {
        return suspended;
    }

    public void setSuspended(Boolean suspended) {
        this.suspended = suspended;
    }

    public int getValidatorA() {
        return validatorA;
    }

    public void setValidatorA(int validatorA) {
        this.validatorA = validatorA;
    }

    public int getValidatorB() {
        return validatorB;
    }

    public void setValidatorB(int validatorB) {
        this.validatorB = validatorB;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    @Override
    public boolean equals(Object o) {
        // Identity comes from the embedded key only. A null key makes equals and hashCode throw
        // NullPointerException.
        if (this == o) return true;
        // Comparing getClass instead of using instanceof means only objects of exactly this class
        // can be equal, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        UserHistoryDbo that = (UserHistoryDbo) o;

        return userHistoryPKDbo.equals(that.userHistoryPKDbo);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since both use only the key; changing the key while the object sits
        // in a hash-based set or map leaves it stored under its old hash.
        return userHistoryPKDbo.hashCode();
    }
}
