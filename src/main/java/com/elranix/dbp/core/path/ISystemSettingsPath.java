/*
 * Path strings for reading and updating system settings under /dbpservice/system.
 */
package com.elranix.dbp.core.path;

public interface ISystemSettingsPath {
	//System Settings controller. 
	public static final String ROOT           = "/dbpservice/system";
	
	public static final String GET          = "/get";
	public static final String UPDATE       = "/update";
}
