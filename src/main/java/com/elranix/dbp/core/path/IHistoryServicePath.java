/*
 * Path strings for history lookups under /dbpservice/history, one for each tracked record type:
 * users, roles, packages, docks, keys, and their schedules and tasks.
 */
package com.elranix.dbp.core.path;

public interface IHistoryServicePath {
	
	public static final String ROOT                        = "/dbpservice/history";
	
	/**
	 * Every entry follows /<record>/get, with underscores joining compound names, so the dock
	 * schedule item history path is /dock_schedule_item/get.
	 */
	public static final String GET_USER_HISTORY            = "/user/get";	
	public static final String GET_USER_ROLE_HISTORY       = "/user_role/get";	
	
	public static final String GET_PACKAGE_HISTORY         = "/package/get";
	public static final String GET_DOCK_HISTORY            = "/dock/get";	
	public static final String GET_DOCK_PACKAGE_HISTORY    = "/dock_package/get";	
	
	public static final String GET_DOCK_SCHEDULE_HISTORY   = "/dock_schedule/get";	
	public static final String GET_DOCK_SCHEDULE_ITEM_HISTORY = "/dock_schedule_item/get";
	
	public static final String GET_DOCK_TASK_HISTORY       = "/dock_task/get";	
	public static final String GET_DOCK_TASK_ITEM_HISTORY  = "/dock_task_item/get";	
	
	/**
	 * Key history paths mirror the dock ones with key in place of dock, and there is no key
	 * package entry.
	 */
	public static final String GET_KEY_HISTORY                  = "/key/get";	
	public static final String GET_KEY_SCHEDULE_HISTORY         = "/key_schedule/get";	
	public static final String GET_KEY_SCHEDULE_ITEM_HISTORY    = "/key_schedule_item/get";	
	
	public static final String GET_KEY_TASK_HISTORY             = "/key_task/get";	
	public static final String GET_KEY_TASK_ITEM_HISTORY        = "/key_task_item/get";	
		
}
