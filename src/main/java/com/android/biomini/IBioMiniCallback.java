package com.android.biomini;

/**
 * Receives the frames and errors of a capture; the caller implements it and hands it to
 * UFA_SetCallback.
 */
public interface IBioMiniCallback {
  /**
   * Called per frame with one byte per pixel; isFingerOn marks an accepted finger frame.
   */
  void onCaptureCallback(byte[] image, int width, int height, int resolution, boolean isFingerOn);

  void onErrorOccurred(String msg);
}
