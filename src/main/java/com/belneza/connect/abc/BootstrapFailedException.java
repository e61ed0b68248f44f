/*
 * Unchecked exception with the four standard constructors (none, message, cause, or both), each
 * passing its arguments straight to RuntimeException.
 */
package com.belneza.connect.abc;

public class BootstrapFailedException extends RuntimeException {
	private static final long serialVersionUID = 5479553126690342828L;
	
	public BootstrapFailedException() {
	}
	
	public BootstrapFailedException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public BootstrapFailedException(String message) {
		super(message);
	}
	
	public BootstrapFailedException(Throwable cause) {
		super(cause);
	}
	
					
}
