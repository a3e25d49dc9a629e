/*
 * Maps the dbp_dock_package table, which records that a package is assigned to a dock, along with
 * a schedule id. Its identity is the DockPackagePKDbo pair of dock_id and package_id, so the table
 * holds at most one row per dock and package. The dockDbo and packageDbo references are read-only
 * views over those same columns. This side owns the link that DockDbo.dockPackageDbos maps.
 */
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

@Entity
@Table(name = "dbp_dock_package")
public class DockPackageDbo implements Serializable {

	private static final long serialVersionUID = 20170814L;
	/* Properties //////////////////////////////////////////////////////////// */
	@EmbeddedId
	protected DockPackagePKDbo dockPackagePKDbo;

	/**
	 * Not insertable or updatable, since dock_id is written through the embedded id. To move the
	 * row to another dock, change dockPackagePKDbo.
	 */
	@JoinColumn(name = "dock_id", referencedColumnName = "dock_id", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	private DockDbo dockDbo;

	/**
	 * The same applies to package_id: the embedded id writes it, and this reference is only
	 * loaded.
	 */
	@JoinColumn(name = "package_id", referencedColumnName = "package_id", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	private PackageDbo packageDbo;

	/**
	 * Primitive, so an unset schedule id is written as 0.
	 */
	@Column(name = "dock_schedule_id")
	private int dockScheduleId;

	/**
	 * Never written by JPA; it reflects the database value at load time.
	 */
	@Column(name = "last_changed_on", insertable = false, updatable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;

	/* Accessors ///////////////////////////////////////////////////////////// */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public DockPackagePKDbo getDockPackagePKDbo() {
		return dockPackagePKDbo;
	}

	public void setDockPackagePKDbo(DockPackagePKDbo dockPackagePKDbo) {
		this.dockPackagePKDbo = dockPackagePKDbo;
	}

	public DockDbo getDockDbo() {
		return dockDbo;
	}

	public void setDockDbo(DockDbo dockDbo) {
		this.dockDbo = dockDbo;
	}

	public PackageDbo getPackageDbo() {
		return packageDbo;
	}

	public void setPackageDbo(PackageDbo packageDbo) {
		this.packageDbo = packageDbo;
	}

	public int getDockScheduleId() {
		return dockScheduleId;
	}

	public void setDockScheduleId(int dockScheduleId) {
		this.dockScheduleId = dockScheduleId;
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

		DockPackageDbo that = (DockPackageDbo) o;

		// Delegates to the composite id. An instance whose dockPackagePKDbo was never set throws
		// NullPointerException here and in hashCode.
		return dockPackagePKDbo.equals(that.dockPackagePKDbo);
	}

	@Override
	public int hashCode() {
		return dockPackagePKDbo.hashCode();
	}

}
