/*
 * Composite key pairing a user id with a role id, used as the embedded id of UserRoleDbo, so each
 * user can hold each role at most once; equality and hash use only these two ints.
 */
package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite id of UserRoleDbo. Both parts are primitives, so equality and hash never meet null.
 */
@Embeddable
public class UserRolePKDbo implements Serializable {

	private static final long serialVersionUID = 20170711L;
	/* Properties //////////////////////////////////////////////////////////// */
	@Basic(optional = false)
	@Column(name = "user_id")
	private int userId;

	@Basic(optional = false)
	@Column(name = "role_id")
	private int roleId;

	/* Constructors ////////////////////////////////////////////////////////// */
	public UserRolePKDbo() {
	}

	/**
	 * Argument order is user first, then role; swapping them builds a different key.
	 */
	public UserRolePKDbo(int userId, int roleId) {
		this.userId = userId;
		this.roleId = roleId;
	}

	/* Accessors ///////////////////////////////////////////////////////////// */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	/* Overrides ///////////////////////////////////////////////////////////// */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UserRolePKDbo that = (UserRolePKDbo) o;

		// Both ids must match, so keys that share a user but differ in role are different keys.
		if (userId != that.userId) return false;
		return roleId == that.roleId;
	}

	@Override
	public int hashCode() {
		int result = userId;
		// For user 2 and role 5 the hash is 31*2+5 = 67; user 1 with role 36 also gives 67, and
		// equals still tells them apart.
		result = 31 * result + roleId;
		return result;
	}

}
