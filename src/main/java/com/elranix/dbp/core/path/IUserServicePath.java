/*
 * Path strings for the user endpoints under /dbpservice/user: user and role lookups, create,
 * update, manage and delete, plus an /activity/ group.
 */
package com.elranix.dbp.core.path;

public interface IUserServicePath {
	//User controller. 
	public static final String ROOT    = "/dbpservice/user";
	
	public static final String GET          = "/get";
	public static final String GET_ROLE     = "/get_role";
	public static final String GET_DATE_CHANGED = "/get_date_changed";
	public static final String CREATE       = "/create";
	public static final String UPDATE       = "/update";
	public static final String MANAGE       = "/manage";
	public static final String DELETE       = "/delete";
	
	/**
	 * Activity paths nest under /activity/, for example /dbpservice/user/activity/get.
	 */
	public static final String GET_ACTIVITY = "/activity/get";
	public static final String GET_ACTIVITY_DATE_CHANGED = "/activity/get_date_changed";
}
