/*
 * Maps a dbp_dock_task row: a typed task that belongs to a schedule and can carry a package id, a
 * certificate id and a hostname. The dock_schedule_id column is written from the dockScheduleId
 * int, and dockScheduleDbo is a read-only entity view of it. Task items are linked back through
 * their dockTaskDbo field and follow this task through every persistence operation by cascade.
 * Equality and hashing rely only on the generated dockTaskId.
 */
package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "dbp_dock_task")
public class DockTaskDbo implements Serializable {

	private static final long serialVersionUID = 20170824L;
	/* Properties //////////////////////////////////////////////////////////// */
	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "dock_task_id")
	protected int dockTaskId;

	@Basic(optional = false)
	@Column(name = "dock_schedule_id")
	private int dockScheduleId;

	@Basic(optional = false)
	@Column(name = "dock_task_type")
	private String type;

	/**
	 * Primitive, so a task saved without a package gets 0 rather than NULL. certificateId below
	 * behaves the same way.
	 */
	@Column(name = "package_id")
	private int packageId;

	@Column(name = "certificate_id")
	private int certificateId;

	@Column(name = "hostname")
	private String hostname;

	/**
	 * Read-only for JPA. It reflects the database value when loaded, and the setter does not
	 * persist.
	 */
	@Column(name = "last_changed_on", insertable = false, updatable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;

	@Column(name = "last_changed_by")
	private int lastChangedBy;

	/**
	 * Read-only join over dock_schedule_id. Assigning another schedule here without changing
	 * dockScheduleId leaves the stored link unchanged.
	 */
	@JoinColumn(name = "dock_schedule_id", referencedColumnName = "dock_schedule_id", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	private DockScheduleDbo dockScheduleDbo;

	/**
	 * Cascade ALL propagates persist, merge, refresh, detach and remove to each task item, so
	 * removing a task removes its items through the provider. A task item is also mapped from
	 * DockScheduleItemDbo with cascade ALL, so removing either parent removes the items both
	 * reach.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "dockTaskDbo", fetch = FetchType.LAZY)
	private Collection<DockTaskItemDbo> dockTaskItemDbos;

	/* Accessors ///////////////////////////////////////////////////////////// */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public int getDockTaskId() {
		return dockTaskId;
	}

	public void setDockTaskId(int dockTaskId) {
		this.dockTaskId = dockTaskId;
	}

	public int getDockScheduleId() {
		return dockScheduleId;
	}

	public void setDockScheduleId(int dockScheduleId) {
		this.dockScheduleId = dockScheduleId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPackageId() {
		return packageId;
	}

	public void setPackageId(int packageId) {
		this.packageId = packageId;
	}

	public int getCertificateId() {
		return certificateId;
	}

	public void setCertificateId(int certificateId) {
		this.certificateId = certificateId;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public Date getLastChangedOn() {
		return lastChangedOn;
	}

	public void setLastChangedOn(Date lastChangedOn) {
		this.lastChangedOn = lastChangedOn;
	}

	public int getLastChangedBy() {
		return lastChangedBy;
	}

	public void setLastChangedBy(int lastChangedBy) {
		this.lastChangedBy = lastChangedBy;
	}

	public DockScheduleDbo getDockScheduleDbo() {
		return dockScheduleDbo;
	}

	public void setDockScheduleDbo(DockScheduleDbo dockScheduleDbo) {
		this.dockScheduleDbo = dockScheduleDbo;
	}

	public Collection<DockTaskItemDbo> getDockTaskItemDbos() {
		return dockTaskItemDbos;
	}

	public void setDockTaskItemDbos(Collection<DockTaskItemDbo> dockTaskItemDbos) {
		this.dockTaskItemDbos = dockTaskItemDbos;
	}

	/* Overrides ///////////////////////////////////////////////////////////// */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DockTaskDbo that = (DockTaskDbo) o;

		// Tasks are equal exactly when their generated ids match, so two unsaved tasks, both with
		// id 0, compare equal.
		if (dockTaskId == that.dockTaskId) return true;

		return false;
	}

	@Override
	public int hashCode() {
		// The id serves as the hash, matching equals.
		return dockTaskId;
	}

}
