/*
 * Shared string constants for actions, pending and busy states, success and failure, report
 * formats and logging tags. Interface fields are implicitly public, static and final, so each is a
 * compile-time constant inlined where it is used.
 */
package com.elranix.dbp.core.utils;

/**
 * 
 * IGeneralConstants contains shared constant values
 *
 */
public interface IGeneralConstants {
	
	//Action performed

	final static String CREATED = "Created";
	final static String UPDATED = "Updated";
	final static String DELETED = "Deleted";
	final static String REPLACED = "Replaced";
	final static String ADDED = "Added";
	final static String SUSPEND = "Suspend";
	final static String ACTIVATE = "Activate";
	/**
	 * These values, and GEN_CSR and GET_CERTIFICATE below, are lowercase with underscores, unlike
	 * the capitalized words above, and comparisons with equals are case-sensitive.
	 */
	final static String PKGLIST = "pkglist";
	final static String INTERFACES = "interfaces";
	/**
	 * The value is install_manual, which differs from the constant's name.
	 */
	final static String INSTALL = "install_manual";
	final static String UPGRADE = "Upgrade";
	final static String CERTIFICATE = "Certificate";
	final static String HOSTNAME = "Hostname";
	
	final static String PENDING = "Pending";
	final static String BUSY = "Busy";
	
	// UI Activity Status Codes
	final static String SUCCESSFUL = "Successful";
	final static String FAILED = "Failed";
	
	// Report Categories
	final static String PDF = "Pdf";
	final static String XLSX = "Xlsx";
	final static String CSV = "Csv";
	final static String HTML = "Html";
	
	
	// Logging tags for individual categories
	final static String ACTIVITY = "Activity";
	final static String DOCK = "Dock";
	final static String KEY = "Key";
	final static String DOCKSCHEDDULE = "DockSchedule";
	final static String KEYSCHEDDULE = "KeySchedule";
	
	final static String GEN_CSR =  "gen_csr";
	final static String GET_CERTIFICATE = "get_cert_info";
	


}
