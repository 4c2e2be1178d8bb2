// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.devices;

public enum NDeviceType {
	FINGER_SCANNER
}
