package com.elranix.dbp.core.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * When thrown out of a request handler, Spring answers with 406. It is unchecked, so methods need
 * not declare it.
 */
@ResponseStatus(value = HttpStatus.NOT_ACCEPTABLE)
public class NotAcceptableException extends RuntimeException {
	
	public NotAcceptableException() {
		super();
	}
	
	public NotAcceptableException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public NotAcceptableException(String message) {
		super(message);
	}
	
	public NotAcceptableException(Throwable cause) {
		super(cause);
	}
}
