package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Role row. Roles are seeded in the database, not created here, so the id is not generated. The
 * name is used as the granted authority exactly as stored.
 */
@Entity
@Table(name = "dbp_role")
public class RoleDbo implements Serializable {

	private static final long serialVersionUID = 20170711L;
	/* Properties //////////////////////////////////////////////////////////// */
	@Id
	@Basic(optional = false)
	@Column(name = "role_id")
	protected int roleId;

	@Basic(optional = false)
	@Column(name = "role_name")
	private String name;

	@Column(name = "role_description")
	private String description;

	/* Accessors ///////////////////////////////////////////////////////////// */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/* Overrides ///////////////////////////////////////////////////////////// */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RoleDbo that = (RoleDbo) o;

		return roleId == that.roleId;
	}

	@Override
	public int hashCode() {
		return roleId;
	}

}
