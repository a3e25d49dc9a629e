/*
 * Unchecked exception that makes the response status 206 Partial Content when it escapes a Spring
 * MVC handler unhandled. Its four constructors pass the message and cause straight to
 * RuntimeException.
 */
package com.elranix.dbp.core.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.PARTIAL_CONTENT)
public class PartialContentNotFoundException extends RuntimeException {
	
	public PartialContentNotFoundException() {
		super();
	}
	
	public PartialContentNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public PartialContentNotFoundException(String message) {
		super(message);
	}
	
	public PartialContentNotFoundException(Throwable cause) {
		super(cause);
	}
}
