// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.lang;

/**
 * Keeps the last error of the calling thread, to be raised by {@link NResult#check(int)}.
 */
public final class NError {

	/** Result code returned by {@link #setLast(Throwable)}: an error is set. */
	public static final int ERROR_SET = -1;

	private static final ThreadLocal<Throwable> LAST = new ThreadLocal<Throwable>();

	private NError() {
	}

	/**
	 * Stores the error for the calling thread.
	 *
	 * @return {@link #ERROR_SET}, to be passed to {@link NResult#check(int)}.
	 */
	public static int setLast(Throwable error) {
		LAST.set(error);
		return ERROR_SET;
	}

	/**
	 * Gets the last error of the calling thread, or {@code null} if there is none.
	 */
	public static Throwable getLast() {
		return LAST.get();
	}

	static void clearLast() {
		LAST.remove();
	}
}
