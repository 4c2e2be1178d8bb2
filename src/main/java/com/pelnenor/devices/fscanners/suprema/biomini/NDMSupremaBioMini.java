package com.pelnenor.devices.fscanners.suprema.biomini;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.android.biomini.BioMiniAndroid;
import com.android.biomini.IBioMiniCallback;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.ExternalException;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

/**
 * Title: NDMSupremaBioMini.java
 * Usage: This class implements a device module for Suprema BioMini fingerprint scanners.
 */
public class NDMSupremaBioMini extends NDMModuleV1Impl {

	private static final String TAG = "NDMSupremaBioMini";
	private static final boolean DEBUG = false;

	private static final String MODULE_NAME = "NdmSupremaBioMini";
	private static final String MODULE_COPYRIGHT_YEARS = "2014-2017";
	private static final int COMPONENT_VERSION_MAJOR = 9;
	private static final int COMPONENT_VERSION_MINOR = 0;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;

	// Suprema vendor and product id
	private static final int SUPREMA_VENDOR_ID = 0x16D1;
	private static final int PRODUCT_ID = 0x0406;
	private static final int PRODUCT_ID_SLIM = 0x0407;
	private static final int PRODUCT_ID_PLUS = 0x0409;

	// Default DPI
	private static final int SUPREMA_BIOMINI_DEFAULT_DPI = 500;
	private static final String DEVICE_MODEL = "Suprema BioMini";

	private static final String PLUGIN_NAME = "SupremaBioMini";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";

	private static final String NDM_SUPREMA_BIO_MINI_MAKE = "SupremaBioMini";
	// ===========================================================
	// Singleton
	// ===========================================================
	private static NDMSupremaBioMini instance;

	public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMSupremaBioMini();
		}
		return instance.getModule();
	}

	private UsbDevicePermissionManager supremaUsbHost;

	private BioMiniAndroid mScannerApi;
	private volatile boolean mIsCapturing;
	private List<NDMDevice> devices = null;
	private boolean apiInitialized = false;

	private NDMSupremaBioMini() {
	}

	private final class NDMSupremaBioMiniDevice extends NDMDevice {

		private Pointer pCaptureParam;
		private volatile NBiometricStatus status = NBiometricStatus.NONE;
		private volatile boolean cancelCapturing;
		private Object captureEvent;

		private int vendorId;
		private int productId;
		private int deviceId;

		NDMSupremaBioMiniDevice(UsbDevice device) {
			captureEvent = new Object();
			// Initialize fields
			this.productId = device.getProductId();
			this.vendorId = device.getVendorId();
			this.deviceId = device.getDeviceId();
		}

	}

	/**
	 * Turns a scanner API return code into an exception raised through NError/NResult. Zero means
	 * success and returns normally; any other code, including unlisted ones, raises an error
	 * carrying the API's own message text.
	 */
	private void check(int rv) {
		Throwable throwable = null;
		String UFA_GetErrorString = mScannerApi.UFA_GetErrorString(rv);
		switch (rv) {
			case 0:
				break;
			case -102:
				throwable = new IllegalStateException(UFA_GetErrorString);
				break;
			case -111:
				throwable = new UnsupportedOperationException(UFA_GetErrorString);
				break;
			case -112:
				throwable = new IllegalArgumentException(UFA_GetErrorString);
				break;
			case -201:
				throwable = new IllegalStateException(UFA_GetErrorString);
				break;
			case -202:
				throwable = new IllegalStateException(UFA_GetErrorString);
				break;
			case -205:
				throwable = new IOException(UFA_GetErrorString);
				break;
			case -206:
				throwable = new Exception(UFA_GetErrorString);
				break;
			case -211:
				throwable = new IllegalStateException(UFA_GetErrorString);
				break;
			case -212:
				throwable = new TimeoutException(UFA_GetErrorString);
				break;
			case -213:
				throwable = new IllegalArgumentException(UFA_GetErrorString);
				break;
			case -1:
				throwable = new ExternalException(rv, UFA_GetErrorString);
				break;
			case -302:
				new Exception(UFA_GetErrorString);
				// falls through
			default:
				throwable = new ExternalException(rv, UFA_GetErrorString);
				break;
		}

		if (throwable != null) {
			NResult.check(NError.setLast(throwable));
		}
	}

	/**
	 * Only the capture started with the same pParam can be cancelled; a call with any other
	 * parameter, or while nothing is capturing, does nothing.
	 */
	private void cancel(NDMSupremaBioMiniDevice device, Pointer pParam) {

		if (this.mIsCapturing && Objects.equals(pParam, device.pCaptureParam)) {
			device.cancelCapturing = true;

			// Waiting for this lock blocks until captureFScanner leaves its synchronized block,
			// which happens only after its loop has seen the flag. Clearing the flag before that
			// would let the loop miss the cancel.
			synchronized (device.captureEvent) {
				/*
				 * The capture loop sees the flag and stops; once it releases the lock the flag is reset.
				 */
				device.cancelCapturing = false;
			}
		}
	}

	/**
	 * Runs at most once until apiInitialized is cleared by unplugInternal or free. The device must
	 * be found before UFA_Init, and parameters are set only after init. A failing check throws,
	 * leaving apiInitialized false so the next capture retries the whole sequence.
	 */
	private void initializeApi() {
		if (!apiInitialized) {
			check(mScannerApi.UFA_FindDevice());
			check(mScannerApi.UFA_Init());

			check(mScannerApi.UFA_SetParameter(201, 0));
			check(mScannerApi.UFA_SetParameter(203, 7));
			check(mScannerApi.UFA_SetParameter(302, 4));
			check(mScannerApi.UFA_SetParameter(301, 1));

			apiInitialized = true;
		}
	}

	@Override
	protected void plugInternal(String directory) {
		// The scanner API is built on the Activity, so the context must be set and must be an
		// Activity before any device work starts.
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (Build.VERSION.SDK_INT < 15) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 15");
		}
		if (!(NCore.getContext() instanceof Activity)) {
			throw new IllegalArgumentException("NDMSupremaBioMini requres activity instance. Use NCore.setContext() to set activity for plugin");
		}

		// Both helpers capture the current context. Changing it with NCore.setContext() after
		// plugging does not affect them.
		supremaUsbHost = new UsbDevicePermissionManager(NCore.getContext());
		mScannerApi = new BioMiniAndroid((Activity) NCore.getContext());

		updateDeviceList();
	}

	/**
	 * Unplugs module interface and frees the scanner API.
	 */
	@Override
	protected void unplugInternal() {
		// Uninit is called only if init succeeded; mScannerApi is dropped afterwards, so no
		// capture may follow without plugging again.
		if (apiInitialized) {
			check(mScannerApi.UFA_Uninit());
			apiInitialized = false;
		}

		if (mScannerApi != null) {
			mScannerApi = null;
		}
	}

	/**
	 * Frees resources allocated by the device.
	 *
	 * @param value Device used internally by the module.
	 */
	@Override
	protected void free(NDMDevice value) {
		if (value == null) {
			throw new NullPointerException("device");
		}

		NDMSupremaBioMiniDevice device = (NDMSupremaBioMiniDevice) value;
		cancel(device, device.pCaptureParam);

		// Freeing any device shuts the shared API down, and the next capture reinitializes it.
		if (apiInitialized) {
			check(mScannerApi.UFA_Uninit());
			apiInitialized = false;
		}
	}

	/**
	 * Gets name of the plugin module.
	 */
	@Override
	protected String getModuleName() {
		return MODULE_NAME;
	}

	/**
	 * Gets information about copyright years.
	 */
	@Override
	protected String getModuleCopyrightYears() {
		return MODULE_COPYRIGHT_YEARS;
	}

	/**
	 * Gets major component version of the plugin module.
	 */
	@Override
	protected int getComponentVersionMajor() {
		return COMPONENT_VERSION_MAJOR;
	}

	/**
	 * Gets minor component version of the plugin module.
	 */
	@Override
	protected int getComponentVersionMinor() {
		return COMPONENT_VERSION_MINOR;
	}

	/**
	 * Gets build version of the plugin module.
	 */
	@Override
	protected int getModuleVersionBuild() {
		return MODULE_VERSION_BUILD;
	}

	/**
	 * Gets revision version of the plugin module.
	 */
	@Override
	protected int getModuleVersionRevision() {
		return MODULE_VERSION_REVISION;
	}

	/**
	 * Gets component category of the plugin module.
	 */
	@Override
	protected String getPluginComponentCategory() {
		return PLUGIN_COMPONENT_CATEGORY;
	}

	/**
	 * Gets name of the plugin.
	 */
	@Override
	protected String getPluginName() {
		return PLUGIN_NAME;
	}

	/**
	 * Gets types of devices which this module supports.
	 */
	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	/**
	 * Gets updated list of devices supported by the module.
	 */
	@Override
	protected List<NDMDevice> updateDeviceListInternal() {
		// The same list object is reused and refilled on every call.
		if (devices == null) {
			devices = new ArrayList<NDMDevice>();
		}

		devices.clear();

		UsbManager mUsbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);

		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		while (deviceIterator.hasNext()) {
			UsbDevice usbDevice = deviceIterator.next();
			// Only the three Suprema product ids accepted by isSupremaDevice are listed. Other USB
			// devices are skipped.
			if (!isSupremaDevice(usbDevice.getVendorId(), usbDevice.getProductId()))
				continue;

			boolean found = false;
			// An already known device with the same USB deviceId is kept rather than rebuilt, so
			// its handle and any capture state stay the same across refreshes. Only attached
			// devices are re-added, so devices that were unplugged drop out of the list.
			for (NDMDevice entry : getDevices()) {
				if (!(entry instanceof NDMSupremaBioMiniDevice))
					continue;
				if (((NDMSupremaBioMiniDevice) entry).deviceId == usbDevice.getDeviceId()) {
					found = true;
				}
				if (found) {
					devices.add(entry);
					break;
				}
			}
			if (found)
				continue;

			devices.add(new NDMSupremaBioMiniDevice(usbDevice));
		}

		return devices;
	}

	// ===========================================================
	// interface member methods
	// ===========================================================

	/**
	 * Gets types of devices depending on device handle.
	 *
	 * @param pDevice handle of the device used internally by the module.
	 */
	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	/**
	 * Cancels device operation.
	 *
	 * @param pDevice Handle of the device used internally by the module.
	 * @param pParam Parameter passed from the parent device.
	 */
	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		NDMSupremaBioMiniDevice device = (NDMSupremaBioMiniDevice) NDMDevice.fromHandle(pDevice, NDMSupremaBioMiniDevice.class);
		cancel(device, pParam);
	}

	/**
	 * Gets device model of the plugin.
	 */
	@Override
	public String getDeviceModel(Pointer pDevice) {
		return DEVICE_MODEL;
	}

	/**
	 * Gets device unique id depending on the device handle.
	 *
	 * @param pDevice Handle of the device used internally by the module.
	 */
	@Override
	public String getDeviceId(Pointer pDevice) {
		NDMSupremaBioMiniDevice device = (NDMSupremaBioMiniDevice) NDMDevice.fromHandle(pDevice, NDMSupremaBioMiniDevice.class);
		// Uses the Android USB deviceId, for example "SupremaBioMini #1002". This id is unique
		// only while the device stays attached.
		return String.format("%s #%d", NDM_SUPREMA_BIO_MINI_MAKE, device.deviceId);
	}

	/**
	 * Gets device display name.
	 *
	 * @param pDevice Handle of the device used internally by the module.
	 */
	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		return NDM_SUPREMA_BIO_MINI_MAKE;
	}

	/**
	 * Gets device make.
	 *
	 * @param pDevice Handle of the device used internally by the module.
	 */
	@Override
	public String getDeviceMake(Pointer pDevice) {
		return NDM_SUPREMA_BIO_MINI_MAKE;
	}

	/**
	 * Gets biometrical devices biometric type.
	 */
	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	/**
	 * Gets fingerprint device supported impression types (FScannerImpressionType).
	 */
	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDevice) {
		return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN };
	}

	/**
	 * Captures fingerprint image from an attached device.
	 */
	@Override
	public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position, NFPosition[] arMissingPositions,
			boolean automatic, int timeoutMilliseconds, NFAttributes[] objects, NImage[] images, int imagesLength, NDMInterfaceV1.FScannerPreview preview, Pointer pParam) {
		NDMSupremaBioMiniDevice device = (NDMSupremaBioMiniDevice) NDMDevice.fromHandle(pDevice, NDMSupremaBioMiniDevice.class);
		boolean capturingStarted = false;
		NBiometricStatus status = NBiometricStatus.NONE;
		device.status = status;

		int imgWidth = 0, imgHeight = 0;

		captureInfo.setProperty("Fingers.CheckDetectObjectsCleared", false);

		// Blocks this thread until the user answers the permission dialog, if permission is not
		// already granted. It must come before initializeApi, because the API needs USB access.
		supremaUsbHost.requestPermision(device.vendorId, device.productId);

		initializeApi();

		// Image init
		imgWidth = mScannerApi.getImageWidth();
		imgHeight = mScannerApi.getImageHeight();
		byte[] data = new byte[153600];// buffer image
		// The buffer starts white, so the first preview shows a blank frame before the scanner
		// delivers any data.
		Arrays.fill(data, (byte) 0xFF);

		NBuffer imageBuffer = new NBuffer(data);
		// The image wraps imageBuffer directly, with a stride equal to the width. Later copies
		// into the buffer change the image seen by the preview and returned to the caller.
		NImage image = NImage.getWrapper(NPixelFormat.GRAYSCALE_8U, imgWidth, imgHeight, imgWidth, imageBuffer);

		image.setHorzResolution(SUPREMA_BIOMINI_DEFAULT_DPI);
		image.setVertResolution(SUPREMA_BIOMINI_DEFAULT_DPI);

		// Capture
		if (!automatic)
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");

		// Only one capture may run at a time across all devices of this module, because
		// mIsCapturing is shared, so it is checked and set under the module's lock.
		synchronized (this) {
			if (this.mIsCapturing) {
				throw new IllegalStateException("Scanner is already capturing");
			}
			this.mIsCapturing = true;
		}

		synchronized (device.captureEvent) {
			try {

				final NDMSupremaBioMiniDevice mDevice = device;
				device.pCaptureParam = pParam;

				status = preview.preview(device, captureInfo, image, status, pParam);

				final NDMInterfaceV1.FScannerPreview mPreview = preview;
				final NBuffer mImageBuffer = imageBuffer;
				final NImage mImage = image;
				final byte[] bytes = data;

				IBioMiniCallback mBioMiniCallbackHandler = new IBioMiniCallback() {
					@Override
					public void onErrorOccurred(String msg) {
						// called when the scanner reports an error
						Log.e(TAG, msg);
					}

					@Override
					public void onCaptureCallback(byte[] img, final int width, final int height, final int resolution, final boolean isFingerOn) {
						// called for each frame delivered during capturing
						try {
							// Only the first width*height bytes of the frame are used, one
							// grayscale byte per pixel.
							final byte[] rawMono8bppImage = new byte[width * height];
							for (int i = 0; i < width * height; i++) {
								rawMono8bppImage[i] = img[i];
							}
							// Once the status is OK or CANCELED, later frames are ignored, so the
							// returned image keeps the frame that ended the capture.
							if (mDevice == null || mDevice.status == NBiometricStatus.OK || mDevice.status == NBiometricStatus.CANCELED) {
								return;
							}
							mImageBuffer.copyFrom(ByteBuffer.wrap(rawMono8bppImage), 0);

							mImage.setVertResolution(resolution);
							mImage.setHorzResolution(resolution);

							if (isFingerOn) {
								mDevice.status = NBiometricStatus.OK;
							} else {
								mDevice.status = NBiometricStatus.OBJECT_NOT_FOUND;
							}

							// The preview may replace the status, for example to end the capture
							// early. The polling loop below reads whatever it returns.
							mDevice.status = mPreview.preview(mDevice, captureInfo, mImage, mDevice.status, pParam);
						} catch (Throwable th) {
							Log.e(TAG, th.getMessage(), th);
						}
					}
				};

				check(mScannerApi.UFA_SetCallback(mBioMiniCallbackHandler));
				// Sends the blank buffer through the callback once, with no finger present, so the
				// preview shows OBJECT_NOT_FOUND before streaming starts.
				mBioMiniCallbackHandler.onCaptureCallback(bytes, imgWidth, imgHeight, SUPREMA_BIOMINI_DEFAULT_DPI, false);

				check(mScannerApi.UFA_StartCapturing());
				capturingStarted = true;

				// Polls every 10 ms until the status is final, or TIMEOUT once timeoutMilliseconds
				// have passed (a negative timeout never ends it). A cancel request overrides whatever
				// status the callback set. An interrupt is logged and polling continues.
				long deadline = System.currentTimeMillis() + timeoutMilliseconds;
				while (true) {
					status = device.cancelCapturing ? NBiometricStatus.CANCELED : device.status;
					if (!status.isFinal() && timeoutMilliseconds >= 0 && System.currentTimeMillis() >= deadline) {
						status = NBiometricStatus.TIMEOUT;
					}

					if (status.isFinal()){
						break;
					}

					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						Log.e(TAG, e.toString(), e);
					}
				}
			} catch (Throwable th) {
				Log.e(TAG, th.getMessage(), th);
				throw th;
			} finally {
				try {
					if (capturingStarted) {
						// Capturing is aborted whenever it was started, even after success, so no
						// further frames reach the callback.
						check(mScannerApi.UFA_AbortCapturing());
						capturingStarted = false;
					}
					if (status != NBiometricStatus.OK) {
						images[0] = null;
					} else {
						// The image is given an extra reference only when it is handed to the
						// caller on OK.
						NObject.ref(image.getHandle());
						images[0] = image;
					}
				} catch (Throwable th) {
					Log.e(TAG, th.toString(), th);
				}
				// Cleared in finally, even when the abort fails, so a failed or cancelled capture
				// does not block the next one.
				this.mIsCapturing = false;
			}
		}
		return status;
	}

	/**
	 * Checks whether the USB device can be used for fingerprint capturing (is supported).
	 *
	 * @param idVendor Vendor ID of the USB device.
	 * @param idProduct Product ID of the USB device.
	 * @return {@code True} if the USB device can be used for fingerprint capturing, otherwise {@code false}.
	 */
	private static boolean isSupremaDevice(int idVendor, int idProduct) {
		if (idVendor == SUPREMA_VENDOR_ID && idProduct == PRODUCT_ID) {
			return true;
		} else if (idVendor == SUPREMA_VENDOR_ID && idProduct == PRODUCT_ID_SLIM) {
			return true;
		} else if (idVendor == SUPREMA_VENDOR_ID && idProduct == PRODUCT_ID_PLUS) {
			return true;
		} else {
			return false;
		}
	}

}
