/*
 * Runs the capture loop for products 1031 and 1033. Each pass fills the next slot of a 12-buffer
 * ring: frame A goes into compBuffers, gainRaw is adjusted and written through setCaptureRegion,
 * and frame N goes into rawFrames. Passes where DetectFingerprintArea finds a finger in both
 * frames are counted, and byte imageSize+8 of both buffers flags the slot. After each pass
 * currentFrameIndex is published and the CaptureThread2 is woken. The loop ends when
 * captureRunning clears, a USB step fails, or captureMode 1 reaches a finger;
 * setCaptureRunning(false) runs last.
 */
package com.android.biomini;

import android.os.SystemClock;

final class FingerCaptureTask implements Runnable {
    private CaptureThread2 frameListener;
    private BioMiniAndroid device;

    FingerCaptureTask(BioMiniAndroid device, CaptureThread2 captureThread) {
        this.device = device;
        this.frameListener = captureThread;
    }

    public final void run() {
        if(this.device.usbTransport == null) {
            return;
        }

        if((this.device.productId != 1031) && (this.device.productId != 1033)) {
            return;
        }

        int width = this.device.getFullWidth();
        int height = this.device.getFullHeight();
        int imageSize = width * height;
        this.device.usbTransport.prepareBulkRead(imageSize);

        // indexed by sensitivity
        int[] CS_FINGER_THRESHOLD = {4, 3, 3, 2, 2, 2, 1, 1};
        // Minimum score passed to DetectFingerprintArea for the presence check, indexed by sensitivity like the
        // finger thresholds; a higher sensitivity index means a lower bar.
        int CS_MIN_SCORE[] = {200, 180, 160, 140, 120, 100, 80, 60};
        byte[] fbuf = new byte[64];
        // Starts true so fingerCnt stays 0 until detection first runs; when detection is skipped,
        // the last result is reused.
        boolean fingerError = true;
        int fingerCnt = 0;
        // previous AEH value handed to GetOptimalExposureValue
        int NHEH = this.device.exposureRaw;
        while(this.device.captureRunning) {
            boolean init = this.device.usbTransport.startBulkRead(imageSize, 1);
            if(!init) this.device.PDebugControlMsg("mUsbHandler initRead error!!!");
            this.device.PDebugTraceMsg("controlRx(CMD_READ_FRAME_A)");
            // Reads the 6-byte status of the frame A read; bytes 2-5 become the two blockSums values
            // stored below.
            boolean controlRx = this.device.usbTransport.controlRead(this.device.mapRegister(226), fbuf, 6);
            if(!controlRx) break;

            int next = this.device.currentFrameIndex;
            // frames are kept in a ring of 12 buffers
            int frameIndex = (next + 1) % 12;
            boolean bitmapRead = this.device.usbTransport.readBulk(this.device.compBuffers[frameIndex], imageSize, 1, (byte) -1);
            this.device.PDebugTraceMsg("read(CMD_READ_FRAME_A) done");
            if(!bitmapRead) this.device.PDebugControlMsg("mUsbHandler read error!!!");
            System.arraycopy(this.device.compBuffers[frameIndex],0, this.device.scratchB,0, imageSize + 9);
            // Bytes 2-3 and 4-5 are read low byte first; only the low byte is masked, so the high
            // byte keeps its sign (bytes 0x10, 0x01 give 272).
            this.device.blockSumsA[this.device.frameCounter] = (fbuf[3] << 8) | (fbuf[2] & 0xFF);
            this.device.blockSumsB[this.device.frameCounter] = (fbuf[5] << 8) | (fbuf[4] & 0xFF);
            // frameCounter indexes the blockSums arrays and is reset at 5, so the index stays
            // within 0-4.
            this.device.frameCounter++;
            if(this.device.frameCounter == 5) {
                this.device.setTemplateReady(true);
                this.device.setFrameCounter(0);
            }

            // There is no usable earlier slot or steady finger yet, so exposure estimation is
            // skipped and both flag bytes are cleared.
            if ( (next <= 0 && !this.device.templateReady) || fingerCnt <= 1 ) {
                this.device.compBuffers[frameIndex][imageSize+8] = 0;
                this.device.rawFrames[frameIndex][imageSize+8] = 0;
            } else {
                // Uses the previous slot's raw and comp buffers, which is why it needs next to
                // hold a filled frame.
                int optimalAEH = this.device.GetOptimalExposureValue(
                        this.device.compBuffers[frameIndex],
                        this.device.rawFrames[next],
                        this.device.compBuffers[next],
                        this.device.exposureRaw,
                        this.device.gainRaw,
                        NHEH,
                        width,
                        height,
                        fingerCnt,
                        CS_FINGER_THRESHOLD[this.device.sensitivity]);

                // NHEH keeps the gain in force before this update and feeds the next estimate.
                NHEH = this.device.gainRaw;
                this.device.gainRaw = optimalAEH;
            }

            // While no finger is steady, gainRaw alternates by slot parity between 20% and 180% of
            // exposureRaw, clamped to 25-999: exposureRaw 100 gives max(25, 2050/100=20) = 25 on
            // even slots and 18050/100 = 180 on odd ones.
            if ( fingerCnt <= CS_FINGER_THRESHOLD[this.device.sensitivity] )
            {
                if ( (next % 2) == 0 ) {
                    NHEH = this.device.gainRaw;
                    this.device.gainRaw = Math.max(25, (this.device.exposureRaw * 20 + 50) / 100);
                }
                else {
                    NHEH = this.device.gainRaw;
                    this.device.gainRaw = Math.min(999, (this.device.exposureRaw * 180 + 50) / 100);
                }
            }

            // The new gain is written before frame N is requested, so it applies to that frame.
            boolean setCapRegSuccess = this.device.setCaptureRegion(this.device.exposureRaw, this.device.exposureExtra, this.device.gainRaw, this.device.gainExtra,
                    this.device.offsetRawA, this.device.offsetExtraA, this.device.offsetRawB, this.device.offsetExtraB,
                    this.device.scaleRaw, this.device.scaleExtra);

            this.device.PDebugControlMsg("m_NHEH: " + this.device.exposureRaw + " m_AEH: " + this.device.gainRaw);
            // Any failed register write or control read ends the loop and falls through to
            // setCaptureRunning(false).
            if(!setCapRegSuccess) break;

            init = this.device.usbTransport.startBulkRead(imageSize, 1);
            if(!init) this.device.PDebugControlMsg("mUsbHandler initRead error!!!");
            this.device.PDebugTraceMsg("controlRx(CMD_READ_FRAME_N)");
            controlRx = this.device.usbTransport.controlRead(this.device.mapRegister(225), fbuf, 6);
            if(!controlRx) break;

            bitmapRead = this.device.usbTransport.readBulk(this.device.rawFrames[frameIndex], imageSize, 1, (byte) -1);
            this.device.PDebugTraceMsg("read(CMD_READ_FRAME_N) done");
            if(!bitmapRead) this.device.PDebugControlMsg("mUsbHandler read error!!!");
            System.arraycopy(this.device.rawFrames[frameIndex],0, this.device.scratchA,0, imageSize + 9);

            // Detection needs at least two earlier slots in this ring pass, or a completed
            // template cycle.
            if(next >= 2 || this.device.templateReady) {
                int oparOutVal = this.device.DetectFingerprintArea(this.device.rawFrames[frameIndex], this.device.rawFrames[frameIndex], 32, 64, width, height, CS_MIN_SCORE[this.device.sensitivity]);
                int comparOutVal = this.device.DetectFingerprintArea(this.device.compBuffers[frameIndex], this.device.compBuffers[frameIndex], 32, 64, width, height, CS_MIN_SCORE[this.device.sensitivity]);
                // The finger counts only when both the N frame and the A frame score above zero.
                fingerError = !((oparOutVal > 0) && (comparOutVal > 0));
            }

            if(fingerError) fingerCnt = 0;
            else fingerCnt++;

            this.device.PDebugControlMsg("nFingerCount("+fingerCnt+")");

            // With sensitivity 0 the threshold is 4, so a finger must be seen on 7 passes in a
            // row.
            if ( fingerCnt > ( CS_FINGER_THRESHOLD[this.device.sensitivity] + 2 ) )
            {
                this.device.rawFrames[frameIndex][imageSize+8] = 1;
                this.device.compBuffers[frameIndex][imageSize+8] = 1;

                if (this.device.captureMode == 1)
                {
                    // Mode 1 writes four zero bytes to 194 and publishes the slot. It waits
                    // getRemainingWait before waking the listener, then leaves the loop without
                    // the ring-full check.
                    this.device.usbTransport.controlWrite(194, new byte[]{0, 0, 0, 0}, 1);
                    this.device.currentFrameIndex = frameIndex;
                    this.device.PDebugControlMsg("Capture successful at mode 1");
                    SystemClock.sleep(this.device.getRemainingWait());
                    this.frameListener.wake();
                    break;
                } else if (this.device.captureMode == 2)
                {
                }
            }
            else {
                // Clears a flag that a frame an earlier ring pass left in this slot could still
                // hold.
                this.device.rawFrames[frameIndex][imageSize+8] = 0;
                this.device.compBuffers[frameIndex][imageSize+8] = 0;
            }

            // Slot 11 was the previous one, so this pass wraps the ring and every buffer has been
            // written.
            if ( next == 11 )
                this.device.setFrameBufferFull(true);

            this.device.currentFrameIndex = frameIndex;

            this.device.PDebugControlMsg(" -- Notifying... -- ");
            this.frameListener.wake();
        }

        // Reached both by a break and by captureRunning clearing, so the device always ends marked
        // as not capturing.
        this.device.setCaptureRunning(false);
    }
}
