/*
 * Path strings for the certificate endpoints: ROOT is the base path and the other constants are
 * sub-paths starting with a slash, so joining them gives paths such as
 * /dbpservice/certificate/get.
 */
package com.elranix.dbp.core.path;

public interface ICertificateServicePath {
	//Certificate controller. 
	public static final String ROOT = "/dbpservice/certificate";
	
	public static final String TEST             = "/test";
	
	public static final String CSR_TEST         = "/csr_test";
	public static final String CERT_TEST        = "/cert_test";
	/**
	 * Built from CERT_TEST, so it is /cert_test/wait and moves if CERT_TEST changes.
	 */
	public static final String CERT_TEST_WAIT   = CERT_TEST + "/wait";
	
	public static final String GET              = "/get";
	public static final String GET2             = "/get2";
	public static final String UPDATE           = "/update";
	public static final String DELETE           = "/delete";
	
	public static final String GET_CSR          = "/get_csr";
	public static final String UPDATEMULTI      = "/updateMulti";
	
	public static final String INSTALL_NEW      = "/install_new_certificate";
}
