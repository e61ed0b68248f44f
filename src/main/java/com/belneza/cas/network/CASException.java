package com.belneza.cas.network;

/**
 * General error retrieving data from CAS/SessionManager.
 */
public class CASException extends RuntimeException {

	/**
	 * Error code, or 0 if undefined.
	 */
	private long errorCode = 0;

	/**
	 * Response code, or 0 if undefined.
	 */
	private long responseCode = 0;

	private Throwable cause = null;

	/**
	 * Convenience constructor taking a message
	 */
	public CASException(String message) {
		super(message);
	}

	/**
	 * Convenience constructor taking a message and a cause
	 */
	public CASException(String message, Throwable cause) {
		super(message);

		this.cause = cause;
	}

	/**
	 * Convenience constructor that uses the given cause exception.
	 */
	public CASException(Throwable cause) {
		super(cause.getMessage() != null ? cause.getMessage() : cause.toString());

		this.cause = cause;
	}

	/**
	 * Gets the cause of this CASException
	 */
	@Override
	public Throwable getCause() {
		return this.cause;
	}

	/**
	 * Get the error code. See
	 * {@link com.belneza.cas.network.CASException#errorCode errorCode}
	 */
	public long getErrorCode() {
		return this.errorCode;
	}

	public void setErrorCode(long code) {
		this.errorCode = code;
	}

	/**
	 * Get the response code. See
	 * {@link com.belneza.cas.network.CASException#responseCode responseCode}
	 */
	public long getResponseCode() {
		return this.responseCode;
	}

	public void setResponseCode(long code) {
		this.responseCode = code;
	}

	/**
	 * String representation
	 */
	@Override
	public String toString() {
		String result = super.toString();

		if (this.cause != null) {
			result += ", Cause: " + this.cause.toString();
		}

		if (this.errorCode != 0) {
			result += ", errorCode: " + this.errorCode;
		}

		if (this.responseCode != 0) {
			result += ", responseCode: " + this.responseCode;
		}

		return result;
	}
}
