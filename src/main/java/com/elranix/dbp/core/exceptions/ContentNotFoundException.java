package com.elranix.dbp.core.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * When thrown out of a request handler, Spring answers with 404. It is unchecked, so methods need
 * not declare it.
 */
@ResponseStatus(value = HttpStatus.NOT_FOUND)
public class ContentNotFoundException extends RuntimeException {
	
	public ContentNotFoundException() {
		super();
	}
	
	public ContentNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ContentNotFoundException(String message) {
		super(message);
	}
	
	public ContentNotFoundException(Throwable cause) {
		super(cause);
	}
}
