/*
 * Runs as the producer loop for products 1031 and 1033. Each pass reads two frames through a
 * control read and a bulk read into compBuffers and rawFrames, using the next slot of a 12-slot
 * ring. It also adjusts gainRaw, reprograms the capture region and runs finger detection. It then
 * tags byte area+8 of both frames, publishes currentFrameIndex and calls notifier.signalCapture().
 * The loop ends when captureRunning is false or a control read or region update fails. It also
 * ends after a tagged finger in capture mode 1 or 3.
 */
package com.android.biomini;

import android.os.SystemClock;

final class UsbBulkLoop implements Runnable {
  private BioMiniAndroid owner;
  private BioMiniAndroid notifier;

  UsbBulkLoop(BioMiniAndroid owner, BioMiniAndroid notifier) {
    this.owner = owner;
    this.notifier = notifier;
  }

  @Override
  public final void run() {
    if (this.owner.usbTransport == null) {
      return;
    }
    if (this.owner.productId != 1031) {
      if (this.owner.productId != 1033) {
        return;
      }
    }
    int fullWidth = this.owner.getFullWidth();
    int fullHeight = this.owner.getFullHeight();
    int area = fullWidth * fullHeight;
    // Both tables are indexed by sensitivity, so sensitivity must be between 0 and 7.
    int[] tolerances = new int[]{4, 3, 3, 2, 2, 2, 1, 1};
    int[] thresholds = new int[]{200, 180, 160, 140, 120, 100, 80, 60};
    boolean isFinger = false;
    int fingerFrames = 0;
    // This value starts at exposureRaw. After that it always holds the gainRaw value that was just
    // replaced.
    int exposure_expected = this.owner.exposureRaw;
    this.owner.usbTransport.prepareBulkRead(area);
    byte[] coeffBuffer = new byte[64];

    while (this.owner.captureRunning) {
      boolean usbReady = this.owner.usbTransport.startBulkRead(area, 1);
      if (!usbReady) {
        this.owner.PDebugControlMsg("mUsbHandler initRead error");
      }

      // A failed control read ends the loop. A failed bulk start or bulk read is only logged.
      boolean statusRead = this.owner.usbTransport.controlRead(226, coeffBuffer, 6);
      if (!statusRead) {
        break;
      }

      int previousIndex = this.owner.currentFrameIndex;
      // The ring holds 12 slots, so index 11 wraps to 0, and -1 gives slot 0.
      int currentIndex = (previousIndex + 1) % 12;
      boolean frameReady = this.owner.usbTransport.readBulk(this.owner.compBuffers[currentIndex], area, 1, (byte) -1);
      if (!frameReady) {
        this.owner.PDebugControlMsg("mUsbHandler read error");
      }

      // Copies area+9 bytes so that the tag byte at area+8 comes along, which means scratchB and
      // every buffer need at least that length.
      System.arraycopy(this.owner.compBuffers[currentIndex], 0, this.owner.scratchB, 0, area + 9);

      // Reads signed little-endian 16-bit values from bytes 2–3 and 4–5. The high byte
      // sign-extends and the low byte is masked. For example, bytes {0x34, 0x12} give 0x1234.
      int blockSigVal1 = coeffBuffer[3] << 8 | coeffBuffer[2] & 255;
      int blockSigVal2 = coeffBuffer[5] << 8 | coeffBuffer[4] & 255;
      this.owner.blockSumsA[this.owner.frameCounter] = blockSigVal1;
      this.owner.blockSumsB[this.owner.frameCounter] = blockSigVal2;
      // The counter wraps from 5 to 0 and sets templateReady at that point, so blockSumsA and
      // blockSumsB need five entries.
      this.owner.frameCounter++;
      if (this.owner.frameCounter == 5) {
        this.owner.setTemplateReady(true);
        this.owner.setFrameCounter(0);
      }

      // Java precedence reads this as (previousIndex <= 0 && !templateReady) || fingerFrames <= 1.
      // Gain is recomputed only after two consecutive finger frames, and only once warm-up has
      // passed.
      if (previousIndex <= 0 && !this.owner.templateReady || fingerFrames <= 1) {
        this.owner.compBuffers[currentIndex][area + 8] = 0;
        this.owner.rawFrames[currentIndex][area + 8] = 0;
      } else {
        int optimalExposure = this.owner.GetOptimalExposureValue(this.owner.compBuffers[currentIndex],
            this.owner.rawFrames[previousIndex], this.owner.compBuffers[previousIndex], this.owner.exposureRaw,
            this.owner.gainRaw, exposure_expected, fullWidth, fullHeight,
            fingerFrames, tolerances[this.owner.sensitivity]);
        exposure_expected = this.owner.gainRaw;
        this.owner.gainRaw = optimalExposure;
      }

      boolean regionSet;
      // The computed gain is kept only when the finger has persisted beyond the tolerance.
      // Otherwise the gain alternates between about 20% of exposureRaw (at least 25) and about
      // 180% (at most 999). For example, an exposureRaw of 100 gives 25 and then 180.
      if (fingerFrames > tolerances[this.owner.sensitivity]) {
        this.owner.PDebugControlMsg("Optimal!!!!!!!!!! [" + this.owner.gainRaw + "]");
      } else if (previousIndex % 2 == 0) {
        exposure_expected = this.owner.gainRaw;
        this.owner.gainRaw = Math.max(25, (this.owner.exposureRaw * 20 + 50) / 100);
        this.owner.PDebugControlMsg("Max!!!!!!!!!! [" + this.owner.gainRaw + "]");
      } else {
        exposure_expected = this.owner.gainRaw;
        this.owner.gainRaw = Math.min(999, (this.owner.exposureRaw * 180 + 50) / 100);
        this.owner.PDebugControlMsg("Min!!!!!!!!!! [" + this.owner.gainRaw + "]");
      }

      regionSet = this.owner.setCaptureRegion(this.owner.exposureRaw, this.owner.exposureExtra,
          this.owner.gainRaw, this.owner.gainExtra, this.owner.offsetRawA, this.owner.offsetExtraA,
          this.owner.offsetRawB, this.owner.offsetExtraB, this.owner.scaleRaw, this.owner.scaleExtra);
      this.owner.PDebugControlMsg("m_NHEH: " + this.owner.exposureRaw + " m_AEH: " + this.owner.gainRaw);
      if (!regionSet) {
        break;
      }

      usbReady = this.owner.usbTransport.startBulkRead(area, 1);
      if (!usbReady) {
        this.owner.PDebugControlMsg("mUsbHandler initRead error");
      }

      usbReady = this.owner.usbTransport.controlRead(225, coeffBuffer, 6);
      if (!usbReady) {
        break;
      }

      usbReady = this.owner.usbTransport.readBulk(this.owner.rawFrames[currentIndex], area, 1, (byte) -1);
      if (!usbReady) {
        this.owner.PDebugControlMsg("mUsbHandler read error");
      }

      // Detection runs only from the third slot onward or once templateReady is set. Otherwise
      // isFinger keeps its previous value.
      if (previousIndex >= 2 || this.owner.templateReady) {
        int sum1 = this.owner.DetectFingerprintArea(this.owner.rawFrames[currentIndex], this.owner.rawFrames[currentIndex],
            32, 64, fullWidth, fullHeight, thresholds[this.owner.sensitivity]);
        int sum2 = this.owner.DetectFingerprintArea(this.owner.compBuffers[currentIndex], this.owner.compBuffers[currentIndex],
            32, 64, fullWidth, fullHeight, thresholds[this.owner.sensitivity]);
        isFinger = sum1 > 0 && sum2 > 0;
      }

      if (isFinger) {
        fingerFrames++;
      } else {
        fingerFrames = 0;
      }

      this.owner.PDebugControlMsg("nFingerCount(" + fingerFrames + "), bFingerOn(" + isFinger + ") @" + currentIndex + ")");
      // The frame is tagged only after more than tolerance+2 consecutive finger frames. For
      // example, sensitivity 0 needs 7.
      if (fingerFrames > tolerances[this.owner.sensitivity] + 2) {
        this.owner.rawFrames[currentIndex][area + 8] = 1;
        this.owner.compBuffers[currentIndex][area + 8] = 1;
        this.owner.currentFrameIndex = currentIndex;
        this.owner.PDebugControlMsg("Tagging finger (1) @" + currentIndex);
        // Modes 1 and 3 stop streaming after a tagged frame, and mode 2 and other modes keep
        // reading. In mode 1, zeros are written to the register returned by mapRegister(194)
        // first.
        if (this.owner.captureMode == 1) {
          this.owner.usbTransport.controlWrite(this.owner.mapRegister(194), new byte[]{0, 0, 0, 0}, 1);
          this.owner.PDebugControlMsg("Capture successful at mode 1");
          SystemClock.sleep(this.owner.getRemainingWait());
          this.notifier.signalCapture();
          break;
        }

        if (this.owner.captureMode == 2) {
          this.owner.PDebugControlMsg("Capture successful at mode 2");
        } else if (this.owner.captureMode == 3) {
          this.owner.calibrationCaptured = this.owner.captureCalibrationFrames();
          this.owner.PDebugControlMsg("Capture successful at mode 3");
          SystemClock.sleep(this.owner.getRemainingWait());
          this.notifier.signalCapture();
          break;
        } else {
          this.owner.PDebugControlMsg("Capture successful at mode x");
        }
      } else {
        this.owner.PDebugControlMsg("Tagging finger (0) @" + currentIndex);
        this.owner.rawFrames[currentIndex][area + 8] = 0;
        this.owner.compBuffers[currentIndex][area + 8] = 0;
        this.owner.currentFrameIndex = currentIndex;
      }

      // Passing slot 11 means the ring has wrapped, so every slot has been written at least once.
      if (previousIndex == 11) {
        this.owner.setFrameBufferFull(true);
      }

      // The index is published before the signal, because the consumer reads the slot named by
      // currentFrameIndex.
      this.owner.currentFrameIndex = currentIndex;
      this.owner.PDebugControlMsg(" -- Notifying... -- ");
      this.notifier.signalCapture();
    }

    this.owner.PDebugControlMsg(" -- UsbBulkLoop finished... -- ");
    // Clearing this flag also ends the loop in CaptureThread2.
    this.owner.setCaptureRunning(false);
  }
}
