package com.pelnenor.devices.fscanners.suprema.biomini;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Title: UsbDevicePermissionManager.java
 * Usage: Requests user permission to a USB device.
 */
public class UsbDevicePermissionManager {
	// ===========================================================
	// Constants
	// ===========================================================
	private static final String TAG = "UsbDeviceDataExchangeImpl";
	private static final String ACTION_USB_PERMISSION = "com.android.biomini.USB_PERMISSION";
	// ===========================================================
	// Fields
	// ===========================================================
	private PendingIntent mPermissionIntent = null;
	private Context context = null;
	private boolean permissionAnswered;

	// ===========================================================
	// Constructors
	// ===========================================================
	public UsbDevicePermissionManager(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Wakes the thread waiting in requestPermision when the permission answer arrives, whether the
	 * user granted or denied access.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (mPermissionIntent) {
					permissionAnswered = true;
					mPermissionIntent.notifyAll();
				}
			}
		}
	};

	/**
	 * Blocks the calling thread until the user answers, once for each attached device that matches
	 * and lacks permission. It must therefore not run on the thread that delivers the broadcast,
	 * or the wait would never end. An interrupt ends the wait and is kept for the caller.
	 */
	public void requestPermision(int vendorId, int productId) {
		UsbManager mUsbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

		// The pending intent is rebuilt on every call and also serves as the lock and monitor
		// shared with mUsbReceiver.
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		// The receiver is registered for the length of this call only and is unregistered before
		// returning.
		context.registerReceiver(mUsbReceiver, filter);

		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice dev = deviceIterator.next();
			if ((dev.getVendorId() == vendorId) && (dev.getProductId() == productId)) {
				boolean hasPermission = mUsbManager.hasPermission(dev);
				if (hasPermission == false) {
					permissionAnswered = false;
					mUsbManager.requestPermission(dev, mPermissionIntent);
					synchronized (mPermissionIntent) {
						try {
							while (!permissionAnswered) {
								mPermissionIntent.wait();
							}
						} catch (InterruptedException e) {
							Log.i(TAG, e.toString(), e);
							Thread.currentThread().interrupt();
						}
					}
				}
			}
		}
		context.unregisterReceiver(mUsbReceiver);
	}
}
