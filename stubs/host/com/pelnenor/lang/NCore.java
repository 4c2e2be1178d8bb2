// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.lang;

import android.content.Context;

/**
 * Global settings of the host.
 */
public final class NCore {

	private static volatile Context context;

	private NCore() {
	}

	/**
	 * Sets the Android context that modules use.
	 */
	public static void setContext(Context value) {
		context = value;
	}

	/**
	 * Gets the Android context, or {@code null} if none was set.
	 */
	public static Context getContext() {
		return context;
	}
}
