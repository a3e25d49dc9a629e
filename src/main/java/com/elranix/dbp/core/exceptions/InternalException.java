package com.elranix.dbp.core.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * When thrown out of a request handler, Spring answers with 500. It is unchecked, so methods need
 * not declare it.
 */
@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
public class InternalException extends RuntimeException {
	
	public InternalException() {
		super();
	}
	
	public InternalException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public InternalException(String message) {
		super(message);
	}
	
	public InternalException(Throwable cause) {
		super(cause);
	}
}
