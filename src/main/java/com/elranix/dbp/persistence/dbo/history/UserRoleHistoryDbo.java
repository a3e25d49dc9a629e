/*
 * Maps one row of dbp_user_role_history to a JPA entity that records a revision of a user's role.
 * It is identified by the embedded UserRoleHistoryPKDbo, which pairs user_id with revision_number.
 * The remaining columns hold the action, a timestamp supplied by the database, the role id and the
 * user who made the change. equals and hashCode use only the embedded key, so the role id does not
 * take part in identity.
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
@Table(name = "dbp_user_role_history")
public class UserRoleHistoryDbo implements Serializable {

    private static final long serialVersionUID = 20170711L;

    @EmbeddedId
    protected UserRoleHistoryPKDbo userRoleHistoryPKDbo;

    @Column(name = "user_role_history_action")
    private String historyAction;

    /**
     * Neither insertable nor updatable, so the value always comes from the database. A value set
     * through the setter stays local to the object.
     */
    @Column(name = "user_role_history_timestamp", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date historyTimestamp;

    /**
     * The role is a required ordinary column rather than part of the key. The row is keyed by user
     * and revision, not by role.
     */
    @Basic(optional = false)
    @Column(name = "role_id")
    private int roleId;

    @Column(name = "last_changed_by")
    private int lastChangedBy;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public UserRoleHistoryPKDbo getUserRoleHistoryPKDbo() {
        return userRoleHistoryPKDbo;
    }

    public void setUserRoleHistoryPKDbo(UserRoleHistoryPKDbo userRoleHistoryPKDbo) {
        this.userRoleHistoryPKDbo = userRoleHistoryPKDbo;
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

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserRoleHistoryDbo that = (UserRoleHistoryDbo) o;

        // The embedded key must be set before comparing or hashing. A null key makes equals and
        // hashCode throw NullPointerException.
        return userRoleHistoryPKDbo.equals(that.userRoleHistoryPKDbo);
    }

    @Override
    public int hashCode() {
        return userRoleHistoryPKDbo.hashCode();
    }
}
