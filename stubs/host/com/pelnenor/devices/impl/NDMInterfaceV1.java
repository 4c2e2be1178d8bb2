// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.devices.impl;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

/**
 * Callbacks the host gives to module calls.
 */
public final class NDMInterfaceV1 {

	private NDMInterfaceV1() {
	}

	/**
	 * Receives each frame of a fingerprint capture.
	 */
	public interface FScannerPreview {
		/**
		 * @param status the status the module sees for this frame.
		 * @param pParam the parameter the host passed to the capture.
		 * @return the status the capture should go on with; a final status ends it.
		 */
		NBiometricStatus preview(NDMDevice device, NObject captureInfo, NImage image, NBiometricStatus status, Pointer pParam);
	}
}
