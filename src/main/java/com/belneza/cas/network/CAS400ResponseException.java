package com.belneza.cas.network;

/**
 * This is an exception indicating that CAS responded with an HTTP
 * reponse of "400".
 */
public class CAS400ResponseException extends InvalidCASCredentialsException {
	/**
	 * Create a CAS400ResponseException with a default error message
	 */
	public CAS400ResponseException() {
		super("HTTP error: 400 Bad Request");
	}

	/**
	 * Create a CAS400ResponseException with a custom error message
	 */
	public CAS400ResponseException(String message) {
		super(message);
	}
}
