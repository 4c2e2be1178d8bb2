// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.biometrics;

/**
 * Status of a biometric operation. A final status ends a capture.
 */
public enum NBiometricStatus {
	NONE(false),
	OK(true),
	CANCELED(true),
	TIMEOUT(true),
	OBJECT_NOT_FOUND(false);

	private final boolean isFinal;

	NBiometricStatus(boolean isFinal) {
		this.isFinal = isFinal;
	}

	/**
	 * Whether the operation is over when it has this status.
	 */
	public boolean isFinal() {
		return isFinal;
	}
}
