/*
 * Responds to a denied USB permission by asking Android again. It builds a broadcast PendingIntent
 * for the "com.android.biomini.USB_PERMISSION" action, registers BioMiniAndroid's eventDispatcher
 * for that action, and then calls requestPermission, whose answer arrives as that broadcast.
 */
package com.android.biomini;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;

public class UsbPermissionRequester implements UsbPermissionCallback {

	// Library Identification
	private static boolean debugMode = false;
	private static String PACKAGE_NAME = "com.android.biomini";
	private static String BUILD_TYPE = "release";
	private static String buildSuffix = "";
	private static int VERSION_CODE = 1;
	private static String VERSION_NAME = "1.3";

	private BioMiniAndroid biominiAndroid;

	UsbPermissionRequester(BioMiniAndroid biomini) {
		this.biominiAndroid = biomini;
	}

	@Override
	public final void onPermissionDenied(UsbDevice device) {
		// Without a context or UsbManager there is nothing to request through, so the call returns
		// quietly.
		if ((this.biominiAndroid.appContext == null)
				|| (this.biominiAndroid.usbManager == null))
			return;
		Intent permissionRequest = new Intent(
				"com.android.biomini.USB_PERMISSION");

		PendingIntent permissionIntent = PendingIntent
				.getBroadcast(this.biominiAndroid.appContext, 0, permissionRequest, 0);

		// The receiver is registered before requestPermission so that the answer broadcast has a
		// listener when it arrives.
		this.biominiAndroid.appContext.registerReceiver(
				this.biominiAndroid.eventDispatcher, new IntentFilter(
						"com.android.biomini.USB_PERMISSION"));

		this.biominiAndroid.usbManager.requestPermission(device, permissionIntent);
	}

	public UsbPermissionRequester() {
	}
}
