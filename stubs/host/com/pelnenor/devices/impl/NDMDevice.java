// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.devices.impl;

import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

/**
 * Base of the devices a module reports; like every host object, each is found by its handle for
 * the life of the process.
 */
public class NDMDevice extends NObject {

	protected NDMDevice() {
	}

	/**
	 * Gets the device with the given handle.
	 *
	 * @return the device, or {@code null} if no object has that handle.
	 * @throws ClassCastException if the object is not a {@code cls}.
	 */
	public static <T extends NDMDevice> T fromHandle(Pointer handle, Class<T> cls) {
		if (handle == null) {
			return null;
		}
		return cls.cast(get(handle));
	}
}
