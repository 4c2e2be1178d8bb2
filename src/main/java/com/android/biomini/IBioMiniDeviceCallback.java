package com.android.biomini;

/**
 * Told when USB permission for a supported scanner has been granted and the device is set; the
 * caller implements it and hands it to UFA_SetDeviceCallback.
 */
public interface IBioMiniDeviceCallback {
  /**
   * Called only for vendor 5841 and products 1030, 1031 or 1033.
   */
  void onDeviceAttached();
}
