/*
 * Logout path string, which gives /dbpservice/logout when joined to ROOT.
 */
package com.elranix.dbp.core.path;

public interface ILogoutServicePath {

	//Logout controller. 
	public static final String ROOT       = "/dbpservice";

	public static final String LOGOUT     = "/logout";
}
