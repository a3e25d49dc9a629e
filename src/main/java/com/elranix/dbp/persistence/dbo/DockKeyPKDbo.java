/*
 * Embeddable composite key of dock_id and key_id that serves as DockKeyDbo's identifier. Its
 * equals and hashCode therefore decide entity identity for that class.
 */
package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class DockKeyPKDbo implements Serializable {

	private static final long serialVersionUID = 20170911L;
	/* Properties //////////////////////////////////////////////////////////// */
	@Basic(optional = false)
	@Column(name = "dock_id")
	private int dockId;

	@Basic(optional = false)
	@Column(name = "key_id")
	private String keyId;

	/* Constructors ////////////////////////////////////////////////////////// */
	public DockKeyPKDbo() {
	}

	public DockKeyPKDbo(int dockId, String keyId) {
		this.dockId = dockId;
		this.keyId = keyId;
	}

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

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	/* Overrides ///////////////////////////////////////////////////////////// */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DockKeyPKDbo that = (DockKeyPKDbo) o;

		// The ids are compared first, then keyId by value. A null keyId on this side throws
		// NullPointerException.
		if (dockId != that.dockId) return false;
		return keyId.equals(that.keyId);
	}

	@Override
	public int hashCode() {
		int result = dockId;
		// For dockId 3 and a keyId hash of 10 the result is 31*3+10 = 103, with silent wrap-around
		// on int overflow. A null keyId throws here too.
		result = 31 * result + keyId.hashCode();
		return result;
	}

}
