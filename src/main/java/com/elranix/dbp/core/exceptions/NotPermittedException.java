package com.elranix.dbp.core.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * When thrown out of a request handler, Spring answers with 403. It is unchecked, so methods need
 * not declare it.
 */
@ResponseStatus(value = HttpStatus.FORBIDDEN)
public class NotPermittedException extends RuntimeException {
	
	public NotPermittedException() {
		super();
	}
	
	public NotPermittedException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public NotPermittedException(String message) {
		super(message);
	}
	
	public NotPermittedException(Throwable cause) {
		super(cause);
	}
}
