// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.devices.impl;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Base of a device module. The host drives it through {@link #plug(String)},
 * {@link #updateDeviceList()}, {@link #freeDevice(NDMDevice)}, {@link #unplug()} and the public
 * device methods; devices are passed by handle ({@link NObject#getHandle()}).
 */
public abstract class NDMModuleV1Impl {

	private NModule module;
	private volatile List<NDMDevice> devices = Collections.emptyList();

	// ===========================================================
	// Host entry points
	// ===========================================================

	/**
	 * Gets the module object for this implementation, made on the first call.
	 */
	public synchronized NModule getModule() {
		if (module == null) {
			module = new NModule(getModuleName(), this);
		}
		return module;
	}

	/**
	 * Plugs the module in.
	 *
	 * @param directory where the host keeps the module; may be {@code null}.
	 */
	public void plug(String directory) {
		plugInternal(directory);
	}

	public void unplug() {
		unplugInternal();
	}

	/**
	 * Frees a device. It stays in the device list until the next update.
	 */
	public void freeDevice(NDMDevice device) {
		free(device);
	}

	/**
	 * Asks the module for its devices and keeps a copy of the result as the current list, so that
	 * changes the module makes to its own list later do not show in {@link #getDevices()}.
	 *
	 * @return the new current list (read-only).
	 */
	public synchronized List<NDMDevice> updateDeviceList() {
		List<NDMDevice> result = updateDeviceListInternal();
		devices = result == null ? Collections.<NDMDevice>emptyList() : Collections.unmodifiableList(new ArrayList<NDMDevice>(result));
		return devices;
	}

	/**
	 * Gets the current device list (read-only): empty before the first update, never {@code null}.
	 * While an update runs, this is still the list from before it.
	 */
	public List<NDMDevice> getDevices() {
		return devices;
	}

	// ===========================================================
	// Module lifecycle and information
	// ===========================================================

	protected abstract void plugInternal(String directory);

	protected abstract void unplugInternal();

	protected abstract void free(NDMDevice device);

	protected abstract String getModuleName();

	protected abstract String getModuleCopyrightYears();

	protected abstract int getComponentVersionMajor();

	protected abstract int getComponentVersionMinor();

	protected abstract int getModuleVersionBuild();

	protected abstract int getModuleVersionRevision();

	protected abstract String getPluginComponentCategory();

	protected abstract String getPluginName();

	public abstract EnumSet<NDeviceType> getSupportedDeviceTypes();

	/**
	 * Lists the devices attached now. Called by {@link #updateDeviceList()}.
	 */
	protected abstract List<NDMDevice> updateDeviceListInternal();

	// ===========================================================
	// Device methods, by device handle
	// ===========================================================

	public abstract EnumSet<NDeviceType> getDeviceType(Pointer pDevice);

	/**
	 * Cancels the operation started with {@code pParam}.
	 */
	public abstract void cancelBiometricDevice(Pointer pDevice, Pointer pParam);

	public abstract String getDeviceModel(Pointer pDevice);

	public abstract String getDeviceId(Pointer pDevice);

	public abstract String getDeviceDisplayName(Pointer pDevice);

	public abstract String getDeviceMake(Pointer pDevice);

	public abstract EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice);

	public abstract NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDevice);

	/**
	 * Captures a fingerprint. Frames go to {@code preview}; on success the image is stored in
	 * {@code images[0]}.
	 *
	 * @param pParam identifies this capture, for {@link #cancelBiometricDevice(Pointer, Pointer)}.
	 * @return the final status of the capture.
	 */
	public abstract NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position, NFPosition[] arMissingPositions,
			boolean automatic, int timeoutMilliseconds, NFAttributes[] objects, NImage[] images, int imagesLength, NDMInterfaceV1.FScannerPreview preview, Pointer pParam);
}
