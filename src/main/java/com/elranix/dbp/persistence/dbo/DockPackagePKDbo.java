/*
 * Embeddable composite key pairing dock_id with package_id, used as DockPackageDbo's identifier.
 * Both parts are primitive ints, so comparison never meets null.
 */
package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class DockPackagePKDbo implements Serializable {

	private static final long serialVersionUID = 20170814L;
	/* Properties //////////////////////////////////////////////////////////// */
	@Basic(optional = false)
	@Column(name = "dock_id")
	private int dockId;

	@Basic(optional = false)
	@Column(name = "package_id")
	private int packageId;

	/* Constructors ////////////////////////////////////////////////////////// */
	public DockPackagePKDbo() {
	}

	public DockPackagePKDbo(int dockId, int packageId) {
		this.dockId = dockId;
		this.packageId = packageId;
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

	public int getPackageId() {
		return packageId;
	}

	public void setPackageId(int packageId) {
		this.packageId = packageId;
	}

	/* Overrides ///////////////////////////////////////////////////////////// */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DockPackagePKDbo that = (DockPackagePKDbo) o;

		// Both parts must match: dockId is checked first, then packageId decides.
		if (dockId != that.dockId) return false;
		if (packageId == that.packageId) return true;

		return false;
	}

	@Override
	public int hashCode() {
		int result = dockId;
		// For dockId 2 and packageId 5 this gives 31*2+5 = 67. The pair 1 and 36 also gives 67,
		// which is allowed because equals still tells them apart.
		result = 31 * result + packageId;
		return result;
	}

}
