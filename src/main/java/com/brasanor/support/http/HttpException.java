package com.brasanor.support.http;

/**
 * The request could not be sent or the server answered with an error status.
 */
public class HttpException extends Exception {
	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
