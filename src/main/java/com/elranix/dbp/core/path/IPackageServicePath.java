/*
 * Path strings for the package endpoints under /dbpservice/package, covering package records and
 * their files.
 */
package com.elranix.dbp.core.path;

public interface IPackageServicePath {
	//Package controller. 
	public static final String ROOT    = "/dbpservice/package";
	
	public static final String GET          = "/get";
	/**
	 * Appended directly to GET rather than after a slash, giving /get_date_changed.
	 */
	public static final String GET_DATE_CHANGED = GET + "_date_changed";
	public static final String UPLOAD       = "/upload";
	public static final String UPDATE       = "/update";
	public static final String DELETE       = "/delete";
	
	public static final String UPLOAD_FILE  = "/upload/file";
	public static final String GET_FILES    = "/files";
	public static final String DELETE_FILES = "/files/delete";
}
