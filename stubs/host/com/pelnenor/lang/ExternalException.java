// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.lang;

/**
 * Error reported by a third-party library, carrying that library's own error code.
 */
public class ExternalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int externalError;

	public ExternalException(int externalError, String message) {
		super(message);
		this.externalError = externalError;
	}

	/**
	 * Gets the error code of the third-party library.
	 */
	public int getExternalError() {
		return externalError;
	}
}
