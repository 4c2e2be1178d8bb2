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
        this.device.usbTransport.setBufferSize(imageSize);

        // indexed by sensitivity
        int[] CS_FINGER_THRESHOLD = {4, 3, 3, 2, 2, 2, 1, 1};
        // Minimum score passed to operator for the presence check, indexed by sensitivity like the
        // finger thresholds; a higher sensitivity index means a lower bar.
        int CS_MIN_SCORE[] = {200, 180, 160, 140, 120, 100, 80, 60};
        byte[] fbuf = new byte[64];
        boolean fingerError = true;
        int fingerCnt = 0;
        // previous AEH value handed to GetOptimalExposureValue
        int NHEH = this.device.m_NHEH;
        while(this.device.captureRunning) {
            boolean init = this.device.usbTransport.initRead(imageSize, 1);
            if(!init) this.device.PDebugControlMsg("mUsbHandler initRead error!!!");
            this.device.PDebugTraceMsg("controlRx(CMD_READ_FRAME_A)");
            // Reads the 6-byte status of the frame A read; bytes 2-5 become the two Wopt values
            // stored below.
            boolean controlRx = this.device.usbTransport.controlRx(this.device.mapRegister(226), fbuf, 6);
            if(!controlRx) break;

            int next = this.device.nCurCompareIndex;
            // frames are kept in a ring of 12 buffers
            int frameIndex = (next + 1) % 12;
            boolean bitmapRead = this.device.usbTransport.read(this.device.tpCompBMP[frameIndex], imageSize, 1, (byte) -1);
            this.device.PDebugTraceMsg("read(CMD_READ_FRAME_A) done");
            if(!bitmapRead) this.device.PDebugControlMsg("mUsbHandler read error!!!");
            System.arraycopy(this.device.tpCompBMP[frameIndex],0, this.device.gbCompImageBuffer,0, imageSize + 9);
            // Little-endian 16-bit value from bytes 2 and 3; the high byte keeps its sign, so
            // values from 0x8000 up come out negative.
            this.device.Wopt[this.device.frameCounter] = (fbuf[3] << 8) | (fbuf[2] & 0xFF);
            this.device.Wopt2[this.device.frameCounter] = (fbuf[5] << 8) | (fbuf[4] & 0xFF);
            this.device.frameCounter++;
            // Fires only once per run, when exactly five frames have been counted since
            // frameCounter was last reset.
            if(this.device.frameCounter == 5) {
                this.device.procFingerExistence(true);
                this.device.startContCapture(0);
            }

            // Until a previous frame and at least two consecutive finger frames exist, exposure is
            // not tuned and the frame is marked as not holding a finger.
            if ( (next <= 0 && !this.device.SV_ReadyTemplate) || fingerCnt <= 1 ) {
                this.device.tpCompBMP[frameIndex][imageSize+8] = 0;
                this.device.tpRawBMP[frameIndex][imageSize+8] = 0;
            } else {
                int optimalAEH = this.device.GetOptimalExposureValue(
                        this.device.tpCompBMP[frameIndex],
                        this.device.tpRawBMP[next],
                        this.device.tpCompBMP[next],
                        this.device.m_NHEH,
                        this.device.m_AEH,
                        NHEH,
                        width,
                        height,
                        fingerCnt,
                        CS_FINGER_THRESHOLD[this.device.sensitivity]);

                // The AEH value in use before this update becomes the previous value handed to the
                // next GetOptimalExposureValue call.
                NHEH = this.device.m_AEH;
                this.device.m_AEH = optimalAEH;
            }

            // While the finger count is still at or under the threshold, AEH alternates by ring
            // position: 20% of NHEH on even indices, 180% on odd ones, rounded and clamped to
            // 25..999. With m_NHEH = 300 this gives 60 and 540.
            if ( fingerCnt <= CS_FINGER_THRESHOLD[this.device.sensitivity] )
            {
                if ( (next % 2) == 0 ) {
                    NHEH = this.device.m_AEH;
                    this.device.m_AEH = Math.max(25, (this.device.m_NHEH * 20 + 50) / 100);
                }
                else {
                    NHEH = this.device.m_AEH;
                    this.device.m_AEH = Math.min(999, (this.device.m_NHEH * 180 + 50) / 100);
                }
            }

            // New exposure registers must be written before frame N is requested so that the next
            // frame pair uses them.
            boolean setCapRegSuccess = this.device.SetCapReg(this.device.m_NHEH, this.device.m_NHEL, this.device.m_AEH, this.device.m_AEL,
                    this.device.m_CapReg5, this.device.m_CapReg6, this.device.m_CapReg7, this.device.m_CapReg8,
                    this.device.m_CapReg9, this.device.m_CapReg10);

            this.device.PDebugControlMsg("m_NHEH: " + this.device.m_NHEH + " m_AEH: " + this.device.m_AEH);
            // Any failed register write or control read ends the loop and falls through to
            // startThreadCount(false).
            if(!setCapRegSuccess) break;

            init = this.device.usbTransport.initRead(imageSize, 1);
            if(!init) this.device.PDebugControlMsg("mUsbHandler initRead error!!!");
            this.device.PDebugTraceMsg("controlRx(CMD_READ_FRAME_N)");
            controlRx = this.device.usbTransport.controlRx(this.device.mapRegister(225), fbuf, 6);
            if(!controlRx) break;

            bitmapRead = this.device.usbTransport.read(this.device.tpRawBMP[frameIndex], imageSize, 1, (byte) -1);
            this.device.PDebugTraceMsg("read(CMD_READ_FRAME_N) done");
            if(!bitmapRead) this.device.PDebugControlMsg("mUsbHandler read error!!!");
            System.arraycopy(this.device.tpRawBMP[frameIndex],0, this.device.gbRawImageBuffer,0, imageSize + 9);

            // The finger check runs only from ring index 2 on, or once a template is ready; before
            // that fingerError keeps its last value, true at start.
            if(next >= 2 || this.device.SV_ReadyTemplate) {
                int oparOutVal = this.device.operator(this.device.tpRawBMP[frameIndex], this.device.tpRawBMP[frameIndex], 32, 64, width, height, CS_MIN_SCORE[this.device.sensitivity]);
                int comparOutVal = this.device.operator(this.device.tpCompBMP[frameIndex], this.device.tpCompBMP[frameIndex], 32, 64, width, height, CS_MIN_SCORE[this.device.sensitivity]);
                fingerError = !((oparOutVal > 0) && (comparOutVal > 0));
            }

            if(fingerError) fingerCnt = 0;
            else fingerCnt++;

            this.device.PDebugControlMsg("nFingerCount("+fingerCnt+")");

            // A capture counts only after threshold + 2 consecutive finger frames, e.g. 6 at
            // sensitivity 0 and 3 at sensitivity 7.
            if ( fingerCnt > ( CS_FINGER_THRESHOLD[this.device.sensitivity] + 2 ) )
            {
                // Byte imageSize + 8 of each frame buffer is the per-frame finger flag, 1 for an
                // accepted frame and 0 otherwise.
                this.device.tpRawBMP[frameIndex][imageSize+8] = 1;
                this.device.tpCompBMP[frameIndex][imageSize+8] = 1;

                if (this.device.captureMode == 1)
                {
                    this.device.usbTransport.controlTx(194, new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0}, 1);
                    // In mode 1 the index is published before waking the listener so that it reads
                    // the accepted frame, then the loop stops.
                    this.device.nCurCompareIndex = frameIndex;
                    this.device.PDebugControlMsg("Capture successful at mode 1");
                    SystemClock.sleep(this.device.getPostCaptureDelay());
                    this.frameListener.wake();
                    break;
                } else if (this.device.captureMode == 2)
                {
                }
            }
            else {
                this.device.tpRawBMP[frameIndex][imageSize+8] = 0;
                this.device.tpCompBMP[frameIndex][imageSize+8] = 0;
            }

            // After index 11 the ring has wrapped, so every buffer now holds a frame.
            if ( next == 11 )
                this.device.setFrameBufferFull(true);

            // The index is published before wake so that the listener sees the frame just written.
            this.device.nCurCompareIndex = frameIndex;

            this.device.PDebugControlMsg(" -- Notifying... -- ");
            this.frameListener.wake();
        }

        this.device.startThreadCount(false);
    }
}
