/*
 * Maps the dbp_dock_key table, which links one dock to one key through a composite id held in
 * DockKeyPKDbo. The dock_id and key_id columns are written only through that embedded id. The
 * dockDbo and keyDbo references are read-only views of the same columns, loaded by the provider.
 * Equality and hashing delegate to the composite id.
 */
package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "dbp_dock_key")
public class DockKeyDbo implements Serializable {

	private static final long serialVersionUID = 20170911L;
	/* Properties //////////////////////////////////////////////////////////// */
	@EmbeddedId
	protected DockKeyPKDbo dockKeyPKDbo;

	/**
	 * Not insertable or updatable because dock_id is already written through dockKeyPKDbo. Setting
	 * this field alone does not change the stored dock; the id must change as well.
	 */
	@JoinColumn(name = "dock_id", referencedColumnName = "dock_id", insertable = false, updatable = false)
	@OneToOne(optional = false)
	private DockDbo dockDbo;

	/**
	 * The same arrangement applies to key_id: the embedded id writes it, and this reference is
	 * only loaded.
	 */
	@JoinColumn(name = "key_id", referencedColumnName = "key_id", insertable = false, updatable = false)
	@OneToOne(optional = false)
	private KeyDbo keyDbo;

	@Column(name = "last_changed_by")
	private int lastChangedBy;

	/**
	 * Read-only for JPA. The stored value comes from the database, and setLastChangedOn affects
	 * only this instance.
	 */
	@Column(name = "last_changed_on", insertable = false, updatable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;

	/* Constructors ////////////////////////////////////////////////////////// */
	public DockKeyDbo() {
	}

	/**
	 * This is the constructor that sets the id. The no-argument one leaves it null, and equals or
	 * hashCode then throw NullPointerException until setDockKeyPKDbo is called.
	 */
	public DockKeyDbo(DockKeyPKDbo dockKeyPKDbo) {
		this.dockKeyPKDbo = dockKeyPKDbo;
	}

	/* Accessors ///////////////////////////////////////////////////////////// */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public DockKeyPKDbo getDockKeyPKDbo() {
		return dockKeyPKDbo;
	}

	public void setDockKeyPKDbo(DockKeyPKDbo dockKeyPKDbo) {
		this.dockKeyPKDbo = dockKeyPKDbo;
	}

	public DockDbo getDockDbo() {
		return dockDbo;
	}

	public void setDockDbo(DockDbo dockDbo) {
		this.dockDbo = dockDbo;
	}

	public KeyDbo getKeyDbo() {
		return keyDbo;
	}

	public void setKeyDbo(KeyDbo keyDbo) {
		this.keyDbo = keyDbo;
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

		DockKeyDbo that = (DockKeyDbo) o;

		// Two rows are equal exactly when their dock_id and key_id pairs match, as
		// DockKeyPKDbo.equals decides.
		return dockKeyPKDbo.equals(that.dockKeyPKDbo);
	}

	@Override
	public int hashCode() {
		return dockKeyPKDbo.hashCode();
	}

}
