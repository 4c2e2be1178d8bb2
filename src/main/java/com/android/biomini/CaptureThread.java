/*
 * Repeatedly pulls image data from the device into the shared m_ImageLast buffer over usbTransport
 * and hands each frame to captureCallback. It loops until captureRunning clears, abortRequested is
 * set or a -40 timeout arrives, then clears captureRunning and calls stopCaptureThreads.
 */
package com.android.biomini;

final class CaptureThread implements Runnable {

	private BioMiniAndroid biominiAndroid;

	CaptureThread(BioMiniAndroid biomini) {
		this.biominiAndroid = biomini;
	}

	@Override
	public final void run() {
		// Computed once before the loop, so every callback in one run reports the same width and
		// height.
		int imgWidth = this.biominiAndroid.computeImageWidth();
		int imgHeight = this.biominiAndroid.computeImageHeight();
		this.biominiAndroid.correlationReady = 0;

		while ((this.biominiAndroid.captureRunning)
				&& (!this.biominiAndroid.abortRequested)) {
			this.biominiAndroid.captured = false;
			int errCode;
			// errCode holds the last step's result for the -45 and -40 checks below; a failed
			// image read after a successful command is recorded as -1.
			if ((errCode = this.biominiAndroid.usbTransport.sendCommand(1, 6, 19)) == 0) {
				if (this.biominiAndroid.usbTransport
						.readImage(this.biominiAndroid.m_ImageLast)) {
					this.biominiAndroid.correlationReady = 1;
				} else {
					errCode = -1;
				}
			} else {
				this.biominiAndroid.PDebugControlMsg("Receiving preview data error : "
								+ DeviceErrorCodes.getErrorMessage(errCode));
			}

			// A -45 reply triggers a second request for the captured image; captured becomes true
			// when the command and the image read both succeed.
			if (errCode == -45) {
				if (((errCode = this.biominiAndroid.usbTransport.sendCommand(1, 6, 17)) == 0)
						&& ((this.biominiAndroid.usbTransport
								.readImage(this.biominiAndroid.m_ImageLast)))) {
					this.biominiAndroid.captured = true;
				} else {
					this.biominiAndroid.PDebugControlMsg("Receiving captured image data error : "
									+ DeviceErrorCodes.getErrorMessage(errCode));
				}
			}

			// Either sendCommand call can return -40; it notifies the callback and leaves the loop
			// without delivering a frame.
			if (errCode == -40) {
				if (this.biominiAndroid.captureCallback != null) {
					this.biominiAndroid.captureCallback
							.onErrorOccurred("Capture Timeout");
				}
				break;
			}

			// Reached on every other result, including failures, so the callback can receive
			// m_ImageLast with captured false.
			if (this.biominiAndroid.captureCallback != null) {
				this.biominiAndroid.captureCallback.onCaptureCallback(
						this.biominiAndroid.m_ImageLast, imgWidth,
						imgHeight, 500, this.biominiAndroid.captured);
			}
		}

		this.biominiAndroid.setCaptureRunning(false);
		this.biominiAndroid.PDebugControlMsg("Capturing thread end");
		this.biominiAndroid.stopCaptureThreads();
	}
}
