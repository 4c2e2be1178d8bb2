/*
 * Runs as the producer loop for product 1030. Each pass sets the integration times, triggers a
 * capture with a control write and bulk-reads a full frame. It then crops each row into the next
 * slot of the 12-slot ring, mirrors that slot into scratchA, publishes the index, signals and
 * sleeps. The loop ends when captureRunning turns false or the trigger write fails.
 */
package com.android.biomini;

import android.os.SystemClock;

import java.util.Arrays;

final class UsbBulkLoopOC4 implements Runnable {
  private BioMiniAndroid owner;
  private BioMiniAndroid notifier;

  UsbBulkLoopOC4(BioMiniAndroid owner, BioMiniAndroid notifier) {
    this.owner = owner;
    this.notifier = notifier;
  }

  @Override
  public final void run() {
    if (this.owner.usbTransport == null) {
      return;
    }

    if (this.owner.productId != 1030) {
      return;
    }

    int fullWidth = this.owner.getFullWidth();
    int fullHeight = this.owner.getFullHeight();
    int cropWidth = this.owner.getCropWidth();
    int cropHeight = this.owner.getCropHeight();
    int area = fullWidth * fullHeight;
    byte[] rawFrame = new byte[fullWidth * fullHeight];

    // Zeroes the tail of the frame past the last whole 16384-byte block. For example, an area of
    // 100000 clears bytes 98304 to 99999.
    Arrays.fill(rawFrame, area - area % 16384, area, (byte) 0);
    int indexOffset = 0;
    if (this.owner.useFrameRateCommand) {
      indexOffset = 1;
    }

    while (this.owner.captureRunning) {
      int previousIndex = this.owner.currentFrameIndex;
      int currentIndex = (previousIndex + 1) % 12;
      if (this.owner.oc4RevisionFlag == 1) {
        // Clamps sensorWidthRaw-35 to the range 184–216. For example, 235 gives 200 and 300 gives
        // 216.
        this.owner.integrationTimeA = Math.max(184, Math.min(216, this.owner.sensorWidthRaw - 235 + 200));
      } else {
        this.owner.integrationTimeA = 80;
      }
      this.owner.integrationTimeB = 60;
      this.owner.SetOC4IntegrationTime(this.owner.integrationTimeA, this.owner.integrationTimeB);
      this.owner.usbTransport.startBulkRead(area, 0);
      byte[] command = new byte[64];
      command[0] = 1;
      boolean captureCmdSent = this.owner.usbTransport.controlWrite(this.owner.mapRegister(198), command, 1);
      if (!captureCmdSent) break;

      this.owner.usbTransport.readBulk(rawFrame, area, this.owner.oc4ReadMode, (byte) -1);
      // Row data starts 7 bytes into the raw frame, or 8 bytes when useFrameRateCommand is set.
      int sourcePos = indexOffset + 1 + 6;
      int destPos = 0;

      // Copies cropWidth bytes from each of the fullHeight rows, advancing the source by the full
      // row stride and packing the rows back to back in the slot.
      for (int row = 0; row < fullHeight; row++) {
        System.arraycopy(rawFrame, sourcePos, this.owner.rawFrames[currentIndex], destPos, cropWidth);
        sourcePos += fullWidth;
        destPos += cropWidth;
      }

      // Copies cropWidth*cropHeight+64 bytes, so scratchA and each slot must be at least that
      // long.
      System.arraycopy(this.owner.rawFrames[currentIndex], 0, this.owner.scratchA, 0, cropWidth * cropHeight + 64);
      if (previousIndex == 11) {
        this.owner.setFrameBufferFull(true);
      }

      this.owner.currentFrameIndex = currentIndex;
      this.notifier.signalCapture();
      // Adds extraFrameDelayMs, 15 after a broken frame, to slow the next read.
      SystemClock.sleep(this.owner.frameIntervalMs + this.owner.extraFrameDelayMs);
    }

    this.owner.setCaptureRunning(false);
    this.owner.PDebugControlMsg(" -- UsbBulkLoopOC4 finished... -- ");
  }
}
