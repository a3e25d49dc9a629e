package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Link row between a user and a role, identified by the embedded (user_id, role_id) pair. No
 * constructor sets the id, so it is null until setUserRolePKDbo is called, and equals and hashCode
 * throw NullPointerException before that.
 */
@Entity
@Table(name = "dbp_user_role")
public class UserRoleDbo implements Serializable {

	private static final long serialVersionUID = 20170711L;
	/* Properties //////////////////////////////////////////////////////////// */
	@EmbeddedId
	protected UserRolePKDbo userRolePKDbo;

	/**
	 * Both join columns are read-only because they share columns with the embedded id; the stored
	 * ids come only from userRolePKDbo. Both load eagerly (the default), since the role name is read
	 * at login outside any transaction.
	 */
	@JoinColumn(name = "user_id", referencedColumnName = "user_id", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	private UserDbo userDbo;

	@JoinColumn(name = "role_id", referencedColumnName = "role_id", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	private RoleDbo roleDbo;

	@Column(name = "last_changed_by")
	private int lastChangedBy;

	@Column(name = "last_changed_on", insertable = false, updatable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;

	/* Accessors ///////////////////////////////////////////////////////////// */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public UserRolePKDbo getUserRolePKDbo() {
		return userRolePKDbo;
	}

	public void setUserRolePKDbo(UserRolePKDbo userRolePKDbo) {
		this.userRolePKDbo = userRolePKDbo;
	}

	public UserDbo getUserDbo() {
		return userDbo;
	}

	public void setUserDbo(UserDbo userDbo) {
		this.userDbo = userDbo;
	}

	public RoleDbo getRoleDbo() {
		return roleDbo;
	}

	public void setRoleDbo(RoleDbo roleDbo) {
		this.roleDbo = roleDbo;
	}

	public int getLastChangedBy() {
		return lastChangedBy;
	}

	public void setLastChangedBy(int lastChangedBy) {
		this.lastChangedBy = lastChangedBy;
	}

	public Date getLastChangedOn() {
		return lastChangedOn;
	}

	public void setLastChangedOn(Date lastChangedOn) {
		this.lastChangedOn = lastChangedOn;
	}

	/* Overrides ///////////////////////////////////////////////////////////// */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UserRoleDbo that = (UserRoleDbo) o;

		return userRolePKDbo.equals(that.userRolePKDbo);
	}

	@Override
	public int hashCode() {
		return userRolePKDbo.hashCode();
	}

}
