// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.lang;

/**
 * Turns result codes into exceptions.
 */
public final class NResult {

	private NResult() {
	}

	/**
	 * Returns normally if {@code result} is not negative. Otherwise throws the error last set on
	 * this thread through {@link NError#setLast(Throwable)} and clears it: an unchecked exception or
	 * error is thrown as is, a checked exception is wrapped in a {@link RuntimeException} whose cause
	 * it is. With no error set, throws an {@link ExternalException} carrying {@code result}.
	 */
	public static void check(int result) {
		if (result >= 0) {
			return;
		}
		Throwable error = NError.getLast();
		NError.clearLast();
		if (error == null) {
			throw new ExternalException(result, "Error " + result);
		}
		if (error instanceof RuntimeException) {
			throw (RuntimeException) error;
		}
		if (error instanceof Error) {
			throw (Error) error;
		}
		throw new RuntimeException(error.getMessage(), error);
	}
}
