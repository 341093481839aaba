package com.brasanor.support.http;

/**
 * The server's answer is not the JSON the caller asked for.
 */
public class ResponseException extends Exception {
	public ResponseException(String message, Throwable cause) {
		super(message, cause);
	}
}
