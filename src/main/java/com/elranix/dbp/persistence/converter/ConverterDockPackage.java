/*
 * Builds dock-package link records whose composite key holds a dock id and a package id; the key
 * is the only thing set on the record.
 */
package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.persistence.dbo.DockPackageDbo;
import com.elranix.dbp.persistence.dbo.DockPackagePKDbo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConverterDockPackage {
	protected final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Both ids go into a new DockPackagePKDbo that is attached as the record's key.
	 */
	public DockPackageDbo toDBOInstance(int dockId, int packageId) {
		DockPackageDbo dockPackageDbo = new DockPackageDbo();
		DockPackagePKDbo dockPackagePKDbo = new DockPackagePKDbo();
		dockPackagePKDbo.setDockId(dockId);
		dockPackagePKDbo.setPackageId(packageId);
		dockPackageDbo.setDockPackagePKDbo(dockPackagePKDbo);
		
		return dockPackageDbo;
	}
}
