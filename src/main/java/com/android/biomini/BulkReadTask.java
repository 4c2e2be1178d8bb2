package com.android.biomini;

final class BulkReadTask implements Runnable {
    private CaptureThread2 frameListener;
    private BioMiniAndroid device;

    BulkReadTask(BioMiniAndroid device, CaptureThread2 captureThread) {
        this.device = device;
        this.frameListener = captureThread;
    }

    public final void run() {
        if(this.device.usbTransport == null) {
            return;
        }
        if(this.device.productId != 1030) {
            return;
        }
        int width = this.device.getFullWidth();
        int height = this.device.getFullHeight();
        int cropWidth = this.device.getCropWidth();
        int cropHeight = this.device.getCropHeight();
        int dataLen = width * height;
        byte[] rawData = new byte[dataLen];

        this.device.usbTransport.prepareBulkRead(dataLen);
        boolean useFrameRateCommand = this.device.useFrameRateCommand;
        while(this.device.captureRunning) {
            // Counted before the read, so setTemplateReady and setFrameCounter run on the
            // fifth pass before its frame is read.
            ++this.device.frameCounter;

            if(this.device.frameCounter == 5) {
                this.device.setTemplateReady(true);
                this.device.setFrameCounter(0);
            }

            int next = this.device.currentFrameIndex;
            // frames are kept in a ring of 12 buffers
            int frameIndex = (next + 1) % 12;
            this.device.usbTransport.startBulkRead(dataLen, 0);

            byte[] command = new byte[64];

            command[0] = 1;
            // Writing 1 to the mapped register requests a frame; the bulk read that follows fills
            // rawData with width * height bytes.
            this.device.usbTransport.controlWrite(this.device.mapRegister(198), command,1);
            this.device.usbTransport.readBulk(rawData, dataLen, 0, (byte) -1);

            int sourcePos = 8;
            int destPos = 0;

            // copy the crop area row by row, starting at byte 8 of the raw frame
            for (int i = 0; i < cropHeight; i++) {
                // Source rows advance by the full width and destination rows by the crop width, so
                // the crop is packed tightly. With width 320 the rows start at 8, 328, 648 and so
                // on.
                System.arraycopy(rawData, sourcePos, this.device.rawFrames[frameIndex], destPos, cropWidth);
                sourcePos += width;
                destPos += cropWidth;
            }

            // Copies the packed crop plus 64 extra bytes, so each ring buffer must hold at least
            // cropWidth * cropHeight + 64 bytes.
            System.arraycopy(this.device.rawFrames[frameIndex],0, this.device.scratchA,0, (cropWidth * cropHeight)+64);

            if(next == 11) this.device.setFrameBufferFull(true);
            this.device.currentFrameIndex = frameIndex;

            this.frameListener.wake();

            try {
                // Paces frames at frameIntervalMs + extraFrameDelayMs; an interrupt is only printed
                // and the loop carries on while captureRunning holds.
                Thread.sleep(this.device.frameIntervalMs + this.device.extraFrameDelayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        this.device.PDebugControlMsg("UsbPrevBulkLoopOC4 --> set bThreadFlag");
        this.device.setCaptureRunning(false);
        this.device.PDebugControlMsg("bulk thread end");
    }
}
