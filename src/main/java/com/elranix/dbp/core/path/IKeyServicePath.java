/*
 * Path strings for the key endpoints under /dbpservice/key, laid out like the dock paths. Key
 * lookups and refresh come first, then a /schedule/ group for creating, updating, managing and
 * deleting schedules and their tasks and keys.
 */
package com.elranix.dbp.core.path;

public interface IKeyServicePath {
	//Key controller.
	public static final String  ROOT                         = "/dbpservice/key";
	
	/**
	 * Several segments here, such as /get and /schedule/create, equal those in IDockServicePath;
	 * only ROOT keeps the two apart.
	 */
	public static final String GET                           = "/get";
	public static final String GET_DATE_CHANGED              = "/get_date_changed";
	public static final String GET_KEY_SCHEDULE              = "/get_schedule";
	public static final String GET_DOCK                      = "/get_dock";
	public static final String REFRESH_KEYS                  = "/refresh_keys";
	    
	public static final String GET_SCHEDULE                  = "/schedule/get";
	public static final String GET_SCHEDULE_DATE_CHANGED     = "/schedule/get_date_changed";
	public static final String GET_SCHEDULE_DATE_SCHEDULED   = "/schedule/get_date_scheduled";
	public static final String GET_SCHEDULE_KEY              = "/schedule/get_key";
	public static final String GET_SCHEDULE_TASK_DETAILS     = "/schedule/get_task_details";
	public static final String CREATE_SCHEDULE               = "/schedule/create";
	public static final String CREATE_SCHEDULE_TASKS         = "/schedule/create_tasks";
	public static final String CREATE_SCHEDULE_KEYS          = "/schedule/create_keys";
	    
	public static final String UPDATE_SCHEDULE               = "/schedule/update";
	public static final String MANAGE_SCHEDULE      	      = "/schedule/manage";
	public static final String DELETE_SCHEDULE 		          = "/schedule/delete";
	    
	public static final String DELETE_SCHEDULE_TASKS         = "/schedule/delete_tasks";
	public static final String DELETE_SCHEDULE_KEYS          = "/schedule/delete_keys";
	
	/**
	 * The only upload path, /schedule/upload, and it has no counterpart among the dock schedule
	 * paths.
	 */
	public static final String UPLOAD_SCHEDULE_KEYS          = "/schedule/upload";
}
