/*
 * Maps one row of the dbp_dock table to a JPA entity holding a dock's MAC, name, description,
 * last-seen address and time, status and distro. The dock is the inverse side of its package,
 * schedule-item and key links. Those entities own the dock_id foreign keys, and the provider fills
 * the lazily loaded fields here from them. Equality and hashing come from the generated dockId
 * alone, so other fields can change without moving an instance in a hash-based collection.
 */
package com.elranix.dbp.persistence.dbo;

import com.elranix.dbp.persistence.dto.ISharedEnums;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "dbp_dock")
public class DockDbo implements Serializable {

	private static final long serialVersionUID = 20170814L;
	/* Properties //////////////////////////////////////////////////////////// */
	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "dock_id")
	protected int dockId;

	@Basic(optional = false)
	@Column(name = "dock_mac")
	private String mac;

	@Column(name = "dock_name")
	private String name;

	@Column(name = "dock_description")
	private String description;

	@Column(name = "dock_last_online")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastOnline;

	@Column(name = "dock_last_ip")
	private String lastIp;

	/**
	 * Boxed, so it can be null in memory even though the mapping declares the column non-optional.
	 */
	@Basic(optional = false)
	@Column(name = "dock_status")
	private Boolean status;

	/**
	 * Primitive, so an unset value is written as 0 rather than NULL.
	 */
	@Column(name = "last_changed_by")
	private int lastChangedBy;

	/**
	 * JPA never writes this column because it is neither insertable nor updatable. It holds
	 * whatever the database row contained when loaded, and setLastChangedOn changes only the
	 * in-memory copy.
	 */
	@Column(name = "last_changed_on", insertable = false, updatable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;

	/**
	 * Stored as the enum constant's name, so existing rows keep their meaning if constants are
	 * reordered but not if one is renamed.
	 */
	@Column(name = "dock_distro")
	@Enumerated(EnumType.STRING)
	private ISharedEnums.eDistro distro;


	/**
	 * Inverse side, mapped by DockPackageDbo.dockDbo. Adding to or removing from this collection
	 * alone changes no row, and it is loaded only on first access.
	 */
	@OneToMany(mappedBy = "dockDbo", fetch = FetchType.LAZY)
	private Collection<DockPackageDbo> dockPackageDbos;

	/**
	 * Also inverse, mapped by DockScheduleItemDbo.dockDbo, so the schedule items' dock_id column
	 * decides membership.
	 */
	@OneToMany(mappedBy = "dockDbo", fetch = FetchType.LAZY)
	private Collection<DockScheduleItemDbo> dockScheduleItemDbos;

	/**
	 * One-to-one inverse of DockKeyDbo.dockDbo; the key row owns the link.
	 */
	@OneToOne(mappedBy = "dockDbo", fetch = FetchType.LAZY)
	private DockKeyDbo dockKeyDbo;

	/* Accessors ///////////////////////////////////////////////////////////// */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public int getDockId() {
		return dockId;
	}

	public void setDockId(int dockId) {
		this.dockId = dockId;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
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

	public Date getLastOnline() {
		return lastOnline;
	}

	public void setLastOnline(Date lastOnline) {
		this.lastOnline = lastOnline;
	}

	public String getLastIp() {
		return lastIp;
	}

	public void setLastIp(String lastIp) {
		this.lastIp = lastIp;
	}

	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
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

	public Collection<DockPackageDbo> getDockPackageDbos() {
		return dockPackageDbos;
	}

	public void setDockPackageDbos(Collection<DockPackageDbo> dockPackageDbos) {
		this.dockPackageDbos = dockPackageDbos;
	}

	public Collection<DockScheduleItemDbo> getDockScheduleItemDbos() {
		return dockScheduleItemDbos;
	}

	public void setDockScheduleItemDbos(Collection<DockScheduleItemDbo> dockScheduleItemDbos) {
		this.dockScheduleItemDbos = dockScheduleItemDbos;
	}

	public DockKeyDbo getDockKeyDbo() {
		return dockKeyDbo;
	}

	public void setDockKeyDbo(DockKeyDbo dockKeyDbo) {
		this.dockKeyDbo = dockKeyDbo;
	}

	public ISharedEnums.eDistro getDistro() {
		return distro;
	}

	public void setDistro(ISharedEnums.eDistro distro) {
		this.distro = distro;
	}

	/* Overrides ///////////////////////////////////////////////////////////// */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DockDbo dockDbo = (DockDbo) o;

		// Only dockId is compared. Two instances with id 7 and different names are equal, and so
		// are two unsaved instances that both still have id 0.
		if (dockId == dockDbo.dockId) return true;

		return false;
	}

	@Override
	public int hashCode() {
		// Returns the id itself, which keeps hashCode consistent with equals because equals
		// compares nothing else.
		return dockId;
	}

}
