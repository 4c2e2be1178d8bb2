/*
 * Handles the broadcast that answers a USB permission request. It unregisters itself on the first
 * broadcast and reports a refusal through the callback. When permission is granted for a device
 * with vendor 5841 and product 1030, 1031 or 1033, it stores the device on the owner and fires
 * onDeviceAttached.
 */
package com.android.biomini;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

final class UsbPermissionReceiver extends BroadcastReceiver {
  private BioMiniAndroid owner;
  private final UsbPermissionCallback callback;

  public UsbPermissionReceiver(BioMiniAndroid owner, UsbPermissionCallback callback) {
    this.owner = owner;
    this.callback = callback;
  }

  public final void onReceive(Context context, Intent intent) {
    this.owner.PDebugControlMsg("onReceive");
    if (this.owner.appContext != null) {
      // Unregistering happens before the action is checked, so only one broadcast is handled. If
      // appContext is null, nothing happens and the receiver stays registered.
      this.owner.appContext.unregisterReceiver(this);
      if (intent.getAction().equals("com.android.biomini.USB_PERMISSION")) {
        if (!intent.getBooleanExtra("permission", false)) {
          callback.onPermissionDenied(intent.getParcelableExtra("device"));
        } else {
          this.owner.PDebugControlMsg("Permission granted");
          UsbDevice device = intent.getParcelableExtra("device");
          if (device != null) {
            // Devices with other vendor or product IDs are ignored, and no callback is made for
            // them.
            if (device.getVendorId() == 5841) {
              if (device.getProductId() == 1031 || device.getProductId() == 1030 || device.getProductId() == 1033) {
                owner.PDebugControlMsg("startHandler_onReceive");
                owner.usbDevice = device;
                if (owner.deviceCallback != null) {
                  owner.deviceCallback.onDeviceAttached();
                }
              }
            }
          } else {
            this.owner.PDebugControlMsg("device not present!");
          }
        }
      }
    }
  }
}
