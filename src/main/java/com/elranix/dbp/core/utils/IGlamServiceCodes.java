/*
 * Service result code strings for the key server; GlamServiceResult takes SFC_OK from here as its
 * initial code.
 */
package com.elranix.dbp.core.utils;

public class IGlamServiceCodes {
	
	/**
	 * Package-private, so only classes in com.elranix.dbp.core.utils can read these codes. Each value
	 * equals its own name.
	 */
	static final String SFC_OK = "SFC_OK";
	/**
	 * As static final String literals these are compile-time constants copied into the classes
	 * that use them, so changing a value requires recompiling those classes.
	 */
	static final String SFC_OK_DUPLICATES = "SFC_OK_DUPLICATES";
	static final String SFC_ERR_GENERAL = "SFC_ERR_GENERAL";
	static final String SFC_ERR_DB_INIT = "SFC_ERR_DB_INIT";
	static final String SFC_ERR_DB_CON = "SFC_ERR_DB_CON";
	static final String SFC_ERR_VALIDATION = "SFC_ERR_VALIDATION";
	static final String SFC_ERR_REQ_FIELDS = "SFC_ERR_REQ_FIELDS";
	static final String SFC_ERR_NULL_INSTANCE = "SFC_ERR_NULL_INSTANCE";
	static final String SFC_INVALID_ARGUMENTS = "SFC_INVALID_ARGUMENTS";
	static final String SFC_DUPLICATE = "SFC_DUPLICATE";
	static final String SFC_NOT_OWNER = "SFC_NOT_OWNER";
	static final String SFC_INVALID_REQUEST = "SFC_INVALID_REQUEST";
	static final String SFC_ERR_AUTH = "SFC_ERR_AUTH";
	static final String SFC_ERR_UNK_EVENT = "SFC_ERR_UNK_EVENT";
	
	static final String REASON_NOT_OWNER = "REASON_NOT_OWNER";

}
