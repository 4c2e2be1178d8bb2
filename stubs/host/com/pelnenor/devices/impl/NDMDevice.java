// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.devices.impl;

import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the devices a module reports. Each device is registered under its handle when it is
 * made, and stays registered for the life of the process.
 */
public class NDMDevice extends NObject {

	private static final Map<Pointer, NDMDevice> DEVICES = new ConcurrentHashMap<Pointer, NDMDevice>();

	protected NDMDevice() {
		DEVICES.put(getHandle(), this);
	}

	/**
	 * Gets the device with the given handle.
	 *
	 * @return the device, or {@code null} if no device has that handle.
	 * @throws ClassCastException if the device is not a {@code cls}.
	 */
	public static <T extends NDMDevice> T fromHandle(Pointer handle, Class<T> cls) {
		if (handle == null) {
			return null;
		}
		return cls.cast(DEVICES.get(handle));
	}
}
