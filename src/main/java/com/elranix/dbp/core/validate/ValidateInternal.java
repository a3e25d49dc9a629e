/*
 * Each isNullOrEmpty answers true for a null reference or a value of length or size zero; each
 * isNotNullOrEmpty is its exact negation.
 */
package com.elranix.dbp.core.validate;

import java.util.Collection;

/**
 * Null and emptiness checks shared by the controllers, handlers and validators.
 */
public class ValidateInternal {

	/**
	 * A string of only spaces has a length above zero, so it counts as not empty.
	 */
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNullOrEmpty(Collection<?> value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNullOrEmpty(byte[] value) {
		return value == null || value.length == 0;
	}

	public static boolean isNotNullOrEmpty(String value) {
		return !isNullOrEmpty(value);
	}

	public static boolean isNotNullOrEmpty(Collection<?> value) {
		return !isNullOrEmpty(value);
	}

	public static boolean isNotNullOrEmpty(byte[] value) {
		return !isNullOrEmpty(value);
	}
}
