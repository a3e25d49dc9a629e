/*
 * Path strings for the test controller under /dbpservice/test: publishing, dock package lists and
 * installs, key installs, and report creation.
 */
package com.elranix.dbp.core.path;

public interface ITestServicePath {
	//Test controller.
	public static final String ROOT          	  = "/dbpservice/test";
	
	public static final String PUBLISH = "/publish";

	
	public static final String DOCKS_PKGLIST = "/docks/pkglist";
	public static final String DOCKS_INSTALL = "/docks/install";
	public static final String KEYS_INSTALL  = "/keys/install";
	public static final String DOCKS_INSTALL_MANY  = "/docks/install_many";

	public static final String REPORT_CREATE = "/report/create";
}
