/*
 * Lets UsbPermissionReceiver report a USB device whose permission request was refused.
 */
package com.android.biomini;

import android.hardware.usb.UsbDevice;

interface UsbPermissionCallback {
  void onPermissionDenied(UsbDevice device);
}
