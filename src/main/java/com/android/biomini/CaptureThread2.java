/*
 * Acts as the consumer side of capture. It waits on its own monitor until wake() is called or
 * three seconds pass, then processes the ring slot named by the owner's currentFrameIndex. Product
 * 1030 goes through the OC4 conversion path, while 1031 and 1033 go through compensation,
 * correlation and preprocessing, and both paths write the result to m_ImageLast. After each frame
 * it reports the image and the finger flag to captureCallback and checks the timeout. The loop
 * stops on abort, timeout, a wait with no wake, or captureRunning turning false, and then it
 * clears running and stops the capture threads.
 */
package com.android.biomini;

import java.util.Arrays;

final class CaptureThread2 implements Runnable {
  /**
   * The owner supplies the frame buffers, the device state and the image routines. The sdk field
   * is only passed through to IsFingerOnOC4.
   */
  private BioMiniAndroid owner;
  private boolean woken;
  private BioMiniAndroid sdk;

  CaptureThread2(BioMiniAndroid owner, BioMiniAndroid sdk) {
    this.owner = owner;
    this.woken = false;
    this.sdk = sdk;
  }

  /**
   * Sets woken before notify so the waiting thread can tell a real signal from the 3-second wait
   * timing out.
   */
  public final synchronized void wake() {
    this.woken = true;
    notify();
  }

  /**
   * Clears woken first; if no wake arrives within 3000 ms, woken stays false and run() leaves
   * its loop.
   */
  private synchronized void waitFrame() {
    try {
      this.woken = false;
      wait(3000L);
    } catch (InterruptedException ie) {
      // An interrupt is printed and swallowed. Unless wake() has already set woken, run() then
      // leaves its loop.
      ie.printStackTrace();
    }
  }

  @Override
  public final void run() {
    int width = this.owner.computeImageWidth();
    int height = this.owner.computeImageHeight();
    int cropWidth = this.owner.getCropWidth();
    int cropHeight = this.owner.getCropHeight();
    int fullWidth = this.owner.getFullWidth();
    int area = fullWidth * this.owner.getFullHeight();
    boolean isFinger = false;
    float threshold = 1.0F;
    float bias = 0.03F;
    // Product 1033 preprocesses finger frames with a threshold of 0.8 and a bias of 0.02 instead
    // of 1.0 and 0.03.
    if (this.owner.productId == 1033) {
      threshold = 0.8F;
      bias = 0.02F;
    }
    // Resetting this flag makes the first processed frame correlate against itself, because no
    // previous frame exists yet.
    this.owner.correlationReady = 0;

    while (this.owner.captureRunning) {
      // spin until the bulk loop has produced a first frame
      if (this.owner.currentFrameIndex < 0) continue;
      waitFrame();
      this.owner.PDebugTraceMsg("Got captured notice");
      // A false value means the three-second wait expired with no signal. Control then reaches the
      // break after this block and capture ends.
      if (this.woken) {
        if (this.owner.abortRequested) {
          break;
        }
        // The index is read once so that every step below works on the same ring slot.
        int frameIndex = this.owner.currentFrameIndex;
        // Products other than 1030, 1031 and 1033 skip processing, and isFinger keeps its value
        // from the last frame.
        if (this.owner.productId != 1031 && this.owner.productId != 1033) {
          if (this.owner.productId == 1030) {
            byte[] oc4Image = new byte[cropWidth * cropHeight + 64];
            int[] vecLogPt = new int[1];
            byte[] oc4Map = new byte[width * height];
            byte[] resultImage = new byte[width * height];
            Arrays.fill(oc4Image, (byte) 0);
            this.owner.ConvertImage2(this.owner.rawFrames[frameIndex], oc4Image, cropWidth, cropHeight);
            int count = 0;
            int zeroRun = 0;

            // Scans only the first quarter of the converted crop, tracking the longest run of
            // bytes equal to -2.
            for (int i = 0; i < cropWidth * cropHeight / 4; i++) {
              if (oc4Image[i] == -2) {
                count++;
                zeroRun = Math.max(zeroRun, count);
              } else {
                count = 0;
              }
            }

            // A broken frame sets extraFrameDelayMs to 15, which the OC4 bulk loop adds to its
            // sleep, slowing the frame rate until a good frame resets it to 0.
            if (zeroRun > 0) {
              this.owner.extraFrameDelayMs = 15;
              this.owner.PDebugControlMsg("Broken Frame");
              // Skipping ahead here also skips the callback and the timeout check for this frame.
              continue;
            }

            this.owner.PDebugControlMsg("Success Frame");
            this.owner.extraFrameDelayMs = 0;
            boolean isTouch = this.owner.IsOC4FingerTouch(this.owner.rawFrames[frameIndex], 1,
                this.owner.fingerTouchParamsA[this.owner.sensitivity], this.owner.fingerTouchParamsB[this.owner.sensitivity],
                cropWidth * cropHeight + 64);
            this.owner.PDebugControlMsg("IsOC4FingerTouch : " + isTouch);
            Arrays.fill(oc4Map, (byte) -36);
            this.owner.CompOC4(oc4Image, oc4Map, width, height);
            boolean fingerOn = this.owner.IsFingerOnOC4(this.sdk, oc4Map, width, height, isTouch, vecLogPt, this.owner.fingerOnParams[this.owner.sensitivity]);
            this.owner.PDebugControlMsg("IsFingerOnOC4 : " + fingerOn);
            this.owner.OC4PostProcessing(oc4Map, this.owner.rawFrames[frameIndex], resultImage);
            // Copies width*height bytes, so m_ImageLast must hold at least that many.
            System.arraycopy(resultImage, 0, this.owner.m_ImageLast, 0, width * height);
            isFinger = fingerOn;
          }
        } else {
          // The byte at area+8 is the finger tag that UsbBulkLoop writes as 1 or 0.
          isFinger = this.owner.rawFrames[frameIndex][area + 8] == 1;
          this.owner.Comp(this.owner.rawFrames[frameIndex], this.owner.compFrameA);
          this.owner.Comp(this.owner.compBuffers[frameIndex], this.owner.compFrameB);
          this.owner.PDebugTraceMsg("Compensation done");
          int corr;
          // The branch decides the correlation inputs. The first frame compares against itself,
          // and later frames compare against previousCompFrame.
          if (this.owner.correlationReady == 0) {
            corr = this.owner.CheckCorrelation(this.owner.compFrameA, this.owner.compFrameA, 60);
            this.owner.correlationReady = 1;
          } else {
            corr = this.owner.CheckCorrelation(this.owner.previousCompFrame, this.owner.compFrameA, 60);
          }
          this.owner.PDebugControlMsg("CheckCorrelation done... (" + corr + ")");
          // This crop-sized copy becomes the reference for the next frame's correlation.
          this.owner.previousCompFrame = Arrays.copyOf(this.owner.compFrameA, cropWidth * cropHeight);
          // There are three preprocessing cases. A finger with corr 0 uses compFrameB as the
          // second input, and a finger with any other corr uses compFrameA twice. With no finger,
          // the threshold, contrast and bias are zeroed and the flag is set to 0.
          if (isFinger && corr == 0) {
            this.owner.GetPreprocessedImage(this.owner.preprocessedFrame, this.owner.compFrameA, this.owner.compFrameB,
                this.owner.m_ImageLast, threshold, 0.4F, bias, 1, 0, cropWidth / 2, 64);
          }
          else if (isFinger) {
            this.owner.GetPreprocessedImage(this.owner.preprocessedFrame, this.owner.compFrameA, this.owner.compFrameA,
                this.owner.m_ImageLast, threshold, 0.4F, bias, 1, 0, cropWidth / 2, 64);
          }
          else {
            this.owner.GetPreprocessedImage(this.owner.preprocessedFrame, this.owner.compFrameA, this.owner.compFrameA,
                this.owner.m_ImageLast, 0.0F, 0.0F, 0.0F, 0, 0, cropWidth / 2, 64);
          }
          this.owner.PDebugTraceMsg("Preprocessing done");
        }
        this.owner.captured = isFinger;
        if (this.owner.getProductId() == 1033) {
          if (this.owner.scanningMode == 1) {
            // The buffer size 97920 is 340 rows of 288 bytes. The rows are taken from an image
            // with a 315-byte stride, starting at row 14 and column 13, so the first row is read
            // from offset 315*14+13 = 4423.
            byte[] imgAdjust = new byte[97920];
            int colStart = (int) Math.ceil(13.0);

            for (int idx = 0; idx < 340; idx++) {
              System.arraycopy(this.owner.m_ImageLast, 315 * (idx + 14) + colStart, imgAdjust, idx * 288, 288);
            }
            // Only the first 97920 bytes of m_ImageLast are overwritten, and the bytes after them
            // are left unchanged.
            System.arraycopy(imgAdjust, 0, this.owner.m_ImageLast, 0, imgAdjust.length);
          }
        }

        if (this.owner.captureCallback != null) {
          this.owner.captureCallback.onCaptureCallback(this.owner.m_ImageLast, width, height, 500, this.owner.captured);
        }

        // A timeoutMs of 0 disables the timeout. Elapsed time is counted from captureStartTime and
        // is checked only after a frame has been delivered.
        if (this.owner.timeoutMs != 0L && System.currentTimeMillis() - this.owner.captureStartTime > this.owner.timeoutMs) {
          if (this.owner.captureCallback != null) {
            this.owner.captureCallback.onErrorOccurred("Capture Timeout");
          }
          this.owner.PDebugControlMsg("m_TimeOut = " + this.owner.timeoutMs + ", m_Start = " + this.owner.captureStartTime);
          break;
        }
        continue;
      }
      break;
    }
    // Every exit from the loop reaches this cleanup.
    this.owner.setCaptureRunning(false);
    this.owner.PDebugControlMsg("Capturing thread end");
    this.owner.stopCaptureThreads();
  }
}
