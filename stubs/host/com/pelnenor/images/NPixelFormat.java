// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.images;

public enum NPixelFormat {
	/** One unsigned byte per pixel. */
	GRAYSCALE_8U
}
