// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.biometrics;

public enum NFImpressionType {
	LIVE_SCAN_PLAIN
}
