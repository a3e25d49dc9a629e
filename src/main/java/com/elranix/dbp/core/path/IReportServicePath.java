/*
 * Report creation path, which gives /dbpservice/report/create when joined to ROOT.
 */
package com.elranix.dbp.core.path;

public interface IReportServicePath {
	//Report controller.
	public static final String ROOT    = "/dbpservice/report";
	
	public static final String REPORT_CREATE = "/create";

}
