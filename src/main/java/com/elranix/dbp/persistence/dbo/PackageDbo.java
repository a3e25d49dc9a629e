/*
 * Maps one row of dbp_package as a JPA entity. It holds a database-generated id, the required name
 * and version, optional descriptive columns and flags, the distro enum, two audit columns and the
 * inverse, lazily loaded collection of dock links. JPA reads and writes the fields through the
 * accessors, except that the id is assigned by the database on insert and lastChangedOn is only
 * ever read. Equality and hashing rest on the id alone.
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
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Package row. Its links to docks are written through the packageDbo field of DockPackageDbo.
 */
@Entity
@Table(name = "dbp_package")
public class PackageDbo implements Serializable {

	private static final long serialVersionUID = 20170814L;
	/* Properties //////////////////////////////////////////////////////////// */
	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "package_id")
	protected int packageId;

	/**
	 * Required, like version; this mapping declares no unique constraint on either column.
	 */
	@Basic(optional = false)
	@Column(name = "package_name")
	private String name;

	@Basic(optional = false)
	@Column(name = "package_version")
	private String version;

	@Column(name = "package_type")
	private String type;

	@Column(name = "package_description")
	private String description;

	@Column(name = "package_url")
	private String url;

	/**
	 * installable and activeVersion are boxed, so a row with no value loads as null; unboxing
	 * either to boolean then throws NullPointerException, so callers must check for null first.
	 */
	@Column(name = "package_installable")
	private Boolean installable;

	@Column(name = "package_active_version")
	private Boolean activeVersion;

	/**
	 * Stored as the constant's name. Null when no distro was given, which matches no dock.
	 */
	@Column(name = "package_distro")
	@Enumerated(EnumType.STRING)
	private ISharedEnums.eDistro distro;

	/**
	 * Primitive int, so 0 when no user was set; unlike lastChangedOn it is written on every insert
	 * and update.
	 */
	@Column(name = "last_changed_by")
	private int lastChangedBy;

	/**
	 * Read-only to JPA, so it holds whatever the database had when the row was loaded; after a
	 * persist or merge the in-memory value is unchanged until the row is read again.
	 */
	@Column(name = "last_changed_on", insertable = false, updatable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;

	/**
	 * No cascade is declared, so persisting or deleting a package never touches its dock links.
	 * The links are fetched on first access, which needs the persistence context that loaded this
	 * package to still be open.
	 */
	@OneToMany(mappedBy = "packageDbo", fetch = FetchType.LAZY)
	private Collection<DockPackageDbo> dockPackageDbos;

	/* Accessors ///////////////////////////////////////////////////////////// */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public int getPackageId() {
		return packageId;
	}

	public void setPackageId(int packageId) {
		this.packageId = packageId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Boolean getInstallable() {
		return installable;
	}

	public void setInstallable(Boolean installable) {
		this.installable = installable;
	}

	public Boolean getActiveVersion() {
		return activeVersion;
	}

	public void setActiveVersion(Boolean activeVersion) {
		this.activeVersion = activeVersion;
	}

	public ISharedEnums.eDistro getDistro() {
		return distro;
	}

	public void setDistro(ISharedEnums.eDistro distro) {
		this.distro = distro;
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

	/* Overrides ///////////////////////////////////////////////////////////// */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Exact class comparison: an instance of any subclass, such as a runtime proxy made for
		// lazy loading, never equals a plain PackageDbo even with the same id.
		if (o == null || getClass() != o.getClass()) return false;

		PackageDbo that = (PackageDbo) o;

		// Identity is packageId alone. Unsaved packages all hold 0 and compare equal, and the
		// hash changes once the id is assigned.
		if (packageId == that.packageId) return true;

		return false;
	}

	@Override
	public int hashCode() {
		// The id itself is the hash, matching equals: id 42 hashes to 42, and every unsaved
		// package hashes to 0.
		return packageId;
	}

}
