/*
 * Path strings for the dock endpoints under ROOT: plain dock operations, package refreshes, and a
 * schedule group whose sub-paths all start with /schedule/. Some segments carry a {packageId}
 * template variable, which a handler must bind by that exact name.
 */
package com.elranix.dbp.core.path;

public interface IDockServicePath {
	//Dock controller.
	public static final String ROOT                  = "/dbpservice/dock";
	
	public static final String GET                   = "/get";
	public static final String GET_DATE_CHANGED      = "/get_date_changed";
	public static final String GET_DATE_ONLINE       = "/get_date_online";
	public static final String GET_PACKAGE           = "/get_package";
	/**
	 * Not the same as GET_SCHEDULE below: this one is /get_schedule, while that one is
	 * /schedule/get.
	 */
	public static final String GET_DOCK_SCHEDULE     = "/get_schedule";
	public static final String UPDATE                = "/update";
	public static final String DELETE                = "/delete";
	public static final String REFRESH_PACKAGE       = "/refresh_package";
	/**
	 * Derived from REFRESH_PACKAGE, giving /refresh_package/all, and the next constant gives
	 * /refresh_package/for/{packageId}.
	 */
	public static final String REFRESH_ALL_DOCK_PACKAGE = REFRESH_PACKAGE  + "/all"; 
	public static final String REFRESH_BY_PACKAGE       = REFRESH_PACKAGE  + "/for/{packageId}";
	public static final String REFRESH_IP               = "/refresh_ip";
	
	/**
	 * Schedule paths put /schedule/ before the action, the reverse of the action-first pattern
	 * used above.
	 */
	public static final String GET_SCHEDULE                = "/schedule/get";
	public static final String GET_SCHEDULE_DATE_CHANGED   = "/schedule/get_date_changed";
	public static final String GET_SCHEDULE_DATE_SCHEDULED = "/schedule/get_date_scheduled";
	public static final String GET_SCHEDULE_DOCK           = "/schedule/get_dock";
	public static final String GET_SCHEDULE_TASK_DETAILS   = "/schedule/get_task_details";
	public static final String CREATE_SCHEDULE             = "/schedule/create";
	public static final String CREATE_SCHEDULE_TASKS       = "/schedule/create_tasks";
	public static final String CREATE_SCHEDULE_DOCKS       = "/schedule/create_docks";
	/**
	 * The only schedule path that carries a variable; a request such as /schedule/by/package/42
	 * binds packageId to 42.
	 */
	public static final String CREATE_SCHEDULE_BY_PACKAGE  = "/schedule/by/package/{packageId}";
	
	public static final String UPDATE_SCHEDULE       = "/schedule/update";
	public static final String MANAGE_SCHEDULE       = "/schedule/manage";
	public static final String DELETE_SCHEDULE       = "/schedule/delete";
	
	public static final String DELETE_SCHEDULE_TASKS = "/schedule/delete_tasks";
	public static final String DELETE_SCHEDULE_DOCKS = "/schedule/delete_docks";
}
