/*
 * Maps a dbp_dock_schedule_item row that attaches one schedule to one dock under its own generated
 * id. The dock_id and dock_schedule_id columns are written from the plain int fields. The dockDbo
 * and dockScheduleDbo references read those same columns back as entities. Task items hang off
 * each schedule item and follow it through every persistence operation by cascade. Equality and
 * hashing use only the generated id.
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
@Table(name = "dbp_dock_schedule_item")
public class DockScheduleItemDbo implements Serializable {

	private static final long serialVersionUID = 20170828L;
	/* Properties //////////////////////////////////////////////////////////// */
	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "dock_schedule_item_id")
	protected int dockScheduleItemId;

	@Basic(optional = false)
	@Column(name = "dock_id")
	private int dockId;

	@Basic(optional = false)
	@Column(name = "dock_schedule_id")
	private int dockScheduleId;

	/**
	 * Not written by JPA. The loaded value reflects the database, and setting it changes only the
	 * object.
	 */
	@Column(name = "last_changed_on", insertable = false, updatable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;

	@Column(name = "last_changed_by")
	private int lastChangedBy;

	/**
	 * Read-only mapping over dock_id. Setting a different DockDbo here without updating dockId
	 * leaves the row pointing at the old dock, and the two fields disagree until the entity is
	 * reloaded.
	 */
	@JoinColumn(name = "dock_id", referencedColumnName = "dock_id", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	private DockDbo dockDbo;

	/**
	 * Read-only view of dock_schedule_id, so it must be kept in step with dockScheduleId.
	 */
	@JoinColumn(name = "dock_schedule_id", referencedColumnName = "dock_schedule_id", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	private DockScheduleDbo dockScheduleDbo;

	/**
	 * Cascade ALL means persisting, merging or removing this item does the same to every task item
	 * in the collection. The items own the link through their dockScheduleItemDbo field, so only
	 * items that point back here belong in it.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "dockScheduleItemDbo", fetch = FetchType.LAZY)
	private Collection<DockTaskItemDbo> dockTaskItemDbos;

	/* Accessors ///////////////////////////////////////////////////////////// */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public int getDockScheduleItemId() {
		return dockScheduleItemId;
	}

	public void setDockScheduleItemId(int dockScheduleItemId) {
		this.dockScheduleItemId = dockScheduleItemId;
	}

	public int getDockId() {
		return dockId;
	}

	public void setDockId(int dockId) {
		this.dockId = dockId;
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

	public int getLastChangedBy() {
		return lastChangedBy;
	}

	public void setLastChangedBy(int lastChangedBy) {
		this.lastChangedBy = lastChangedBy;
	}

	public DockDbo getDockDbo() {
		return dockDbo;
	}

	public void setDockDbo(DockDbo dockDbo) {
		this.dockDbo = dockDbo;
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

		DockScheduleItemDbo that = (DockScheduleItemDbo) o;

		// Items with the same generated id are equal whatever their other fields hold. Unsaved
		// items all share id 0.
		if (dockScheduleItemId == that.dockScheduleItemId) return true;

		return false;
	}

	@Override
	public int hashCode() {
		return dockScheduleItemId;
	}

}
