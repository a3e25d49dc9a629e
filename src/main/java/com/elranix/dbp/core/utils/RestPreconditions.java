/*
 * Guard helpers for REST handlers. Each check logs an error and throws a domain exception when its
 * argument is null, zero or empty, and otherwise returns the argument unchanged so the call can
 * sit inline in an expression.
 */
package com.elranix.dbp.core.utils;

import com.elranix.dbp.core.exceptions.ContentNotFoundException;
import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.exceptions.PartialContentNotFoundException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.multipart.MultipartFile;

public class RestPreconditions {

	protected static final Log logger = LogFactory.getLog(RestPreconditions.class);

	public static <T> T checkContentFound(final T resource) {
		if (resource == null) {

			logger.error("No Content found");
			throw new ContentNotFoundException("No Content found");
		}
		return resource;
	}

	/**
	 * Same null test as checkContentFound, but reports a missing value inside a found resource
	 * through PartialContentNotFoundException.
	 */
	public static <T> T checkInnerContentFound(final T resource) {
		if (resource == null) {

			logger.error("No Content value found");
			throw new PartialContentNotFoundException("No Content value found");
		}
		return resource;
	}

	/**
	 * Only zero is rejected; negative values pass through.
	 */
	public static int checkIntEmpty(final int resource) {
		if (resource == 0) {

			logger.error("Int resource empty");
			throw new NotAcceptableException("Int Resource Value empty");
		}
		return resource;
	}

	/**
	 * A null string throws NullPointerException from isEmpty rather than NotAcceptableException;
	 * the same holds for the file and list checks below.
	 */
	public static String checkStringEmpty(final String resource) {
		if (resource.isEmpty()) {

			logger.error("String resource empty");
			throw new NotAcceptableException("String Resource Value empty");
		}
		return resource;
	}

	public static MultipartFile checkFileEmpty(final MultipartFile resource) {
		if (resource.isEmpty()) {

			logger.error("File resource empty");
			throw new NotAcceptableException("File Resource Value empty");
		}
		return resource;
	}

	public static List checkListEmpty(final List resource) {
		if (resource.isEmpty()) {

			logger.error("List resource empty");
			throw new NotAcceptableException("List Value empty");
		}
		return resource;
	}

}
