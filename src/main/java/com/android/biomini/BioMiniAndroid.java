/*
 * Drives a USB fingerprint sensor on Android. It finds a device with vendor id 5841 and one of
 * several product ids, opens it, and wraps the connection in a UsbTransport. It then reads
 * per-device calibration values and captures frames, handing them to native image, template and
 * export routines from the library loaded at class initialisation. The usual call order is: pick
 * usbDevice with UFA_FindDevice or UFA_SetDevice, then UFA_Init, then UFA_CaptureSingle or
 * UFA_StartCapturing, then the template, verify and export methods gated on captured, and finally
 * UFA_Uninit. Nearly every step branches on productId: 1030, 1031 and 1033 use register and bulk
 * transfers, while 1056 and 1057 use UsbTransport.sendCommand. During a single capture the caller
 * blocks in waitForSignal until signalCapture wakes it. It then reads currentFrameIndex and the
 * matching slots of rawFrames and compBuffers.
 */
package com.android.biomini;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Only signalCapture and waitForSignal are synchronized. Fields such as captureRunning,
 * currentFrameIndex and the frame buffers are shared without locks with the task objects that
 * receive this instance in the capture methods.
 */
public class BioMiniAndroid {
    public static final String TAG = "BioMini SDK";

    /**
     * Flag A gates PDebugControlMsg and flag B gates PDebugTraceMsg. Both are compile-time false,
     * so those calls log nothing.
     */
    private static final boolean DEBUG_FLAG_A = false;
    private static final boolean DEBUG_FLAG_B = false;
    private static final boolean DEBUG_FLAG_C = false;

    /**
     * These are request codes handed to UsbTransport. Several names share one value (194, 201,
     * 232, 233), and mapRegister translates some of them per product before use.
     */
    private static final int REG_194_A = 194;
    private static final int REG_195 = 195;
    private static final int REG_198 = 198;
    private static final int REG_199 = 199;
    private static final int REG_201_A = 201;
    private static final int REG_209 = 209;
    private static final int REG_216 = 216;
    private static final int REG_217 = 217;
    private static final int REG_225 = 225;
    private static final int REG_226 = 226;

    private static final int REG_214 = 214;
    private static final int REG_215 = 215;
    private static final int REG_222 = 222;
    private static final int REG_223 = 223;

    private static final int REG_201_B = 201;

    private static final int REG_192 = 192;

    private static final int REG_227 = 227;
    private static final int REG_228 = 228;
    private static final int REG_232_A = 232;
    private static final int REG_233_A = 233;

    private static final int REG_232_B = 232;
    private static final int REG_233_B = 233;

    private static final int REG_236 = 236;
    private static final int REG_238 = 238;

    private static final int REG_194_B = 194;
    private static final int REG_174 = 174;

    /**
     * The frame sizes below follow from these. The full frame is 896 x 432 = 387072 =
     * FULL_FRAME_SIZE, the crop is 352 x 496 = 174592 = CROP_FRAME_SIZE, and the returned image is
     * 320 x 480.
     */
    private static final int FULL_WIDTH_1031 = 896;
    private static final int FULL_HEIGHT_1031 = 432;
    private static final int CROP_WIDTH_1031 = 352;
    private static final int CROP_HEIGHT_1031 = 496;
    private static final int IMAGE_WIDTH_1031 = 320;
    private static final int IMAGE_HEIGHT_1031 = 480;

    /**
     * The suffixes don't always match the product that uses them. Product 1033 uses full 640 x 480
     * (the height is a literal in getFullHeight), crop 315 x 354 and image 288 x 340. Product 1030
     * uses full 656 x 480, crop 640 x 480 and image 288 x 320 (the height is a literal in
     * computeImageHeight).
     */
    private static final int FULL_WIDTH_1033 = 640;
    private static final int FULL_HEIGHT_1030 = 480;
    private static final int CROP_WIDTH_1033 = 315;
    private static final int CROP_HEIGHT_1033 = 354;
    private static final int CROP_WIDTH_1033_ALT = 315;
    private static final int CROP_HEIGHT_1033_ALT = 354;
    private static final int IMAGE_WIDTH_1030 = 288;
    private static final int IMAGE_HEIGHT_1033 = 340;
    private static final int CROP_WIDTH_1030 = 640;
    private static final int FULL_WIDTH_1030 = 656;
    private static final int CROP_HEIGHT_1030 = 480;
    private static final int IMAGE_WIDTH_1033 = 288;
    private static final int IMAGE_WIDTH_DEFAULT = 320;

    private static final int SETTLE_MS_80 = 80;
    private static final int SETTLE_MS_60 = 60;
    private static final int RETRY_COUNT_12 = 12;
    /**
     * This is the upper bound, in milliseconds, that getRemainingWait can return.
     */
    private static final int WAIT_LIMIT_MS_130 = 130;

    /**
     * These are uptime stamps in milliseconds. signalCapture sets lastSignalTime and a completed
     * waitForSignal sets lastWaitTime. getRemainingWait compares the two.
     */
    long lastSignalTime = 0L;
    long lastWaitTime = 0L;
    int oc4ReadMode = 0;

    private static final int FLAG_OFF_A = 0;
    private static final int FLAG_ON_A = 1;
    private static final int FLAG_ON_B = 1;
    private static final int FLAG_OFF_B = 0;
    private int unusedState;

    /**
     * The three tables are indexed by sensitivity in the 1030 capture loop. The first two feed
     * IsOC4FingerTouch and the third feeds IsFingerOnOC4. UFA_SetParameter clamps sensitivity to
     * 0..7, which keeps the index inside the eight entries. For example, sensitivity 7 selects
     * 110, 7 and 60.
     */
    int[] fingerTouchParamsA = {40, 50, 60, 70, 80, 90, 100, 110};
    int[] fingerTouchParamsB = {1, 1, 2, 2, 2, 2, 3, 7};
    int[] fingerOnParams = {200, 180, 160, 140, 120, 100, 80, 60};

    /**
     * This is the capture timeout in milliseconds, measured from captureStartTime. The capture
     * loops skip the timeout check when it is 0, and UFA_Init sets it to 10000.
     */
    long timeoutMs;
    long captureStartTime;
    private int securityLevel;
    private int detectFake;
    private int autoRotate;
    private int fastMode;
    private int templateType;
    /**
     * Sensitivity also indexes the threshold table in startFrameCapture, where a higher value
     * selects a lower threshold (7 selects 60).
     */
    int sensitivity = 7;
    /**
     * This is only consulted for product 1030, where UFA_SetCaptureFrame writes 199 to register 72
     * when it is set.
     */
    boolean useFrameRateCommand = true;
    /**
     * For product 1033, value 0 gives a 315 x 354 image. Value 1 gives 288 x 340, and the capture
     * loop then cuts the frame down to that size.
     */
    int scanningMode = 1;
    /**
     * setCaptureRegion loads these from the exposure, gain and two offset values. Each
     * UFA_SetCaptureFrame call then rescales them in place.
     */
    private int roiLeft;
    private int roiTop;
    private int roiRight;
    private int roiBottom;

    /**
     * These are the frame values accepted by UFA_SetCaptureFrame, and UFA_Init applies
     * FRAME_RATE_MID.
     */
    public final int FRAME_RATE_LOW = 0;
    public final int FRAME_RATE_MID = 1;
    public final int FRAME_RATE_HIGH = 2;
    public final int FRAME_RATE_ELOW = 3;
    public final int FRAME_RATE_SHIGH = 4;
    public final int FRAME_RATE_SLOW = 5;

    private static String usbPermissionAction = "com.android.biomini.USB_PERMISSION";

    /**
     * This is null when the instance is built from a UsbManager alone.
     */
    final Context appContext;
    UsbManager usbManager;
    UsbDevice usbDevice;
    UsbTransport usbTransport;
    /**
     * signalCapture sets this to true and waitForSignal clears it before waiting. After the wait
     * returns, true means a signal arrived and false means the 1000 ms bound ran out. The capture
     * loops use it to tell a new frame from a stall.
     */
    private boolean notified = false;

    /**
     * Public methods return these codes: 0 is success and negative values are errors.
     */
    public final int UFA_OK = 0;
    public final int UFA_ERROR = -1;
    public final int UFA_ERR_LICENSE_NOT_MATCH = -102;
    public final int UFA_ERR_NOT_SUPPORTED = -111;
    public final int UFA_ERR_INVALID_PARAMETERS = -112;
    public final int UFA_ERR_ALREADY_INITIALIZED = -201;
    public final int UFA_ERR_NOT_INITIALIZED = -202;
    public final int UFA_ERR_NO_DEVICE = -205;
    public final int UFA_ERR_PERMISSION_DENIED = -206;
    public final int UFA_ERR_CAPTURE_RUNNING = -211;
    public final int UFA_ERR_CAPTURE_FAILED = -212;
    public final int UFA_ERR_NOT_CAPTURED = -213;
    public final int UFA_ERR_EXTRACTION_FAILED = -302;
    public final int UFA_ERR_TEMPLATE_TYPE = -411;

    /**
     * These are parameter ids for UFA_SetParameter and UFA_GetParameter. The fast-mode,
     * security-level and auto-rotate ids are also passed unchanged to the native SetParameter.
     */
    public final int UFA_PARAM_TIMEOUT = 201;
    public final int UFA_PARAM_SENSITIVITY = 203;
    public final int UFA_PARAM_SCANNING_MODE = 220;
    public final int UFA_PARAM_FAST_MODE = 301;
    public final int UFA_PARAM_SECURITY_LEVEL = 302;
    public final int UFA_PARAM_DETECT_FAKE = 312;
    public final int UFA_PARAM_AUTO_ROTATE = 321;

    public final int UFA_TEMPLATE_TYPE_SUPREMA = 2001;
    public final int UFA_TEMPLATE_TYPE_ISO19794_2 = 2002;
    public final int UFA_TEMPLATE_TYPE_ANSI378 = 2003;

    /**
     * This is positive, unlike the other error codes, and is returned only by
     * UFA_SaveCaptureImageBufferToBMP when the file exists and overwriting is off.
     */
    public final int UFA_ERR_FILE_EXIST_ALREADY = 4001;

    /**
     * UFA_SetParameter accepts scanning mode values from 0 up to, but not including,
     * PLUS2_SCANNING_MODE_END.
     */
    public static final int PLUS2_SCANNING_MODE_UNKKNOWN = -1;
    public static final int PLUS2_SCANNING_MODE_FULL = 0;
    public static final int PLUS2_SCANNING_MODE_CROP = 1;
    public static final int PLUS2_SCANNING_MODE_END = 2;

    /**
     * Frame slots are 387081 bytes, which is FULL_FRAME_SIZE plus 9. The capture loop reads a
     * finger flag at offset fullFrameSize + 8. For 1031 that is 387080, the last byte of a slot.
     */
    private static final int FULL_FRAME_SIZE = 387072;
    private static final int CROP_FRAME_SIZE = 174592;
    /**
     * There are twelve slots, selected by currentFrameIndex. rawFrames holds raw frames and
     * compBuffers a second image per slot; both pass through Comp in UFA_CaptureSingle.
     */
    final byte[][] compBuffers = new byte[12][387081];
    final byte[][] rawFrames = new byte[12][387081];
    /**
     * This holds one full frame read in startFrameCapture, which runs DetectFingerprintArea and
     * compensation over it before Comp writes preprocessedFrame.
     */
    private final byte[] rawScan = new byte[387072];
    final byte[] compFrameA = new byte[174592];
    final byte[] compFrameB = new byte[174592];
    final byte[] preprocessedFrame = new byte[174592];
    /**
     * This is not final because UFA_CaptureSingle replaces it each frame with a copy of compFrameA
     * of cropWidth * cropHeight bytes.
     */
    byte[] previousCompFrame = new byte[174592];
    /**
     * This holds the most recent output image. It is sized to the 1031 crop, which holds every
     * image size here: 320 x 480 = 153600, 288 x 340 and 288 x 320. It is copied to callers and
     * preview callbacks.
     */
    final byte[] m_ImageLast = new byte[174592];
    /**
     * captureCalibrationFrames fills these four full frames in the order A, B, C, D.
     */
    final byte[] calFrameD = new byte[387072];
    final byte[] calFrameC = new byte[387072];
    final byte[] calFrameB = new byte[387072];
    final byte[] calFrameA = new byte[387072];
    byte[] scratchA = new byte[387081];
    byte[] scratchB = new byte[387081];
    /**
     * This is the work buffer that BKCompensateSelf2D uses in startFrameCapture.
     */
    private byte[] bkCompBuffer = new byte[387072];
    int[] blockSumsA = new int[12];
    int[] blockSumsB = new int[12];
    private int sensorParamA;
    private int sensorParamB;
    private int sensorParamC;
    private int sensorParamD;
    /**
     * While this is false, UFA_AbortCapturing returns UFA_OK without doing anything. The abort
     * path sets it back to true.
     */
    private boolean abortAllowed = true;
    /**
     * This receives preview frames and the "Capture Timeout" error from UFA_CaptureSingle. It can
     * only be replaced while initialized and not capturing.
     */
    IBioMiniCallback captureCallback;
    IBioMiniDeviceCallback deviceCallback = null;
    private boolean initialized = false;
    /**
     * This blocks a nested UFA_Uninit while one is running. UFA_SetDevice and the failure path of
     * UFA_Init both call UFA_Uninit.
     */
    boolean uninitInProgress = false;
    private boolean deviceFound = false;
    /**
     * This is set by startFrameCapture or by the command-protocol start, and cleared only in
     * stopCaptureThreads. While it is set, parameters and callbacks can't be changed.
     */
    private boolean capturing = false;
    /**
     * A value of 0 means no device. The size getters return -1 for it.
     */
    int productId = 0;
    int extraFrameDelayMs = 0;
    /**
     * Product 1030 abort polls every 100 ms, so 20 waits bound it at about 2 seconds.
     */
    int maxAbortWaits = 20;

    private Runnable captureTask;
    private Runnable captureLoopTask;
    private CaptureThread2 imageTask;
    private Thread captureThread;
    private Thread imageThread;
    /**
     * This is the loop condition of UFA_CaptureSingle. Both loops clear it when they exit.
     */
    boolean captureRunning;
    boolean abortRequested = false;
    /**
     * Every capture entry resets this to false. In startFrameCapture a frame with no detected
     * finger area sets it, so compensation is not repeated on that scan.
     */
    private boolean skipCompensation = false;
    /**
     * This is true only after a successful capture. Template extraction and WSQ and BMP export
     * refuse to run without it, and UFA_ClearCaptureImageBuffer resets it.
     */
    boolean captured = false;
    /**
     * This is set to 1 for single capture without fake detection, 3 for single capture with it,
     * and 2 for continuous capture.
     */
    int captureMode;
    /**
     * At 0, the first frame of a single capture is correlated with itself. After that, each frame
     * is compared with the previous one.
     */
    int correlationReady;
    int integrationTimeA;
    int integrationTimeB;
    int sensorWidthRaw;
    int sensorWidthExtra;
    int exposureRaw;
    int exposureExtra;
    int gainRaw;
    int gainExtra;
    int offsetRawA;
    int offsetExtraA;
    int offsetRawB;
    int offsetExtraB;
    int scaleRaw;
    int scaleExtra;
    /**
     * For product 1030 this becomes 1 when registers 0 and 1 read back 17 and 5. It selects the
     * integration-time formula in startFrameCapture.
     */
    int oc4RevisionFlag;
    /**
     * These offsets are loaded by loadSensorParams and passed to the native setESA during UFA_Init
     * for 1031 and 1033.
     */
    private int offsetXBase;
    private int offsetYBase;
    private int compOffsetX;
    private int compOffsetY;
    private int tuneOffsetX;
    private int tuneOffsetY;
    /**
     * This is -1 until the first frame of a capture, and the single-capture loop polls until it is
     * non-negative. Because it is volatile, a write from another thread is seen here.
     */
    volatile int currentFrameIndex;
    int frameCounter;
    boolean templateReady;
    private boolean frameBufferFull;
    boolean calibrationCaptured;
    int frameIntervalMs;

    UsbPermissionReceiver eventDispatcher = new UsbPermissionReceiver(this, new DeviceErrorCodes(this));

    static {
        // This loads the native library when the class is initialised. If it can't be loaded,
        // UnsatisfiedLinkError is thrown and no instance can be created.
        System.loadLibrary("BioMiniAndroid");
    }

    /**
     * This keeps the application context rather than the activity and takes the USB service from
     * it.
     */
    public BioMiniAndroid(Activity activity) {
        appContext = activity.getApplicationContext();
        usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
    }

    /**
     * This constructor lets a caller supply the UsbManager directly, and appContext stays null.
     */
    public BioMiniAndroid(UsbManager usbManager) {
        appContext = null;
        this.usbManager = usbManager;
    }

    private static void onUsbAttachedNoop() {}
    private static void onUsbDetachedNoop() {}

    /**
     * This method scans the attached devices and stops at the first match. A match records
     * productId and sets deviceFound. Without permission the device goes to
     * UsbPermissionRequester.onPermissionDenied and usbDevice is left unchanged. With permission
     * it becomes usbDevice. scanDevices follows the same steps with a caller-supplied callback.
     */
    private void findAndRequestDevice()
    {
        UsbPermissionCallback callback = new UsbPermissionRequester(this);
        if (usbManager != null){
            HashMap deviceList = usbManager.getDeviceList();
            Iterator iterator = deviceList.values().iterator();
            do {
                if(!iterator.hasNext())
                    break;
                UsbDevice device = (UsbDevice) (iterator.next());
                // Because && binds tighter than ||, this rejects a device whose vendor differs or
                // whose product is none of the five. The empty branch moves on to the next device.
                if(device.getVendorId() != 5841 || device.getProductId() != 1031 && device.getProductId() != 1030 && device.getProductId() != 1033 && device.getProductId() != 1056 && device.getProductId() != 1057){
                }else{
                    productId = device.getProductId();
                    deviceFound = true;
                    if(!usbManager.hasPermission(device)){
                        callback.onPermissionDenied(device);
                    } else{
                        skipCompensation = false;
                        usbDevice = device;
                    }
                    return;
                }
            } while(true);
        }
    }

    public int getProductId(){
        return productId;
    }

    /**
     * This returns true only for vendor 5841 with product 1030, 1031 or 1033. Products 1056 and
     * 1057 give false here, even though the scan loops accept them.
     */
    public static boolean isSupported(int vid, int pid)
    {
        boolean retval = false;
        if(vid == 5841){
            if(pid == 1031)
                retval = true;
            else if(pid == 1030)
                retval = true;
            else if(pid == 1033)
                retval = true;
            else if(pid == 1056)
                retval = false;
            else if(pid == 1057)
                retval = false;
            else
                retval = false;
        }
        return retval;
    }

    public int getImageWidth()
    {
        return computeImageWidth();
    }

    public int getImageHeight()
    {
        return computeImageHeight();
    }

    /**
     * For example, 1033 in mode 1 gives 288 and in mode 0 gives 315. Any other mode breaks out to
     * 320, which is also the result for 1056 and 1057. Product 0 gives -1.
     */
    final int computeImageWidth()
    {
        switch(getProductId()){
        default:
            return -1;

        case 1031:
            return IMAGE_WIDTH_1031;

        case 1033:
            if(scanningMode == 0)
                return CROP_WIDTH_1033;
            if(scanningMode == 1)
                return IMAGE_WIDTH_1033;
            break;

        case 1030:
            return IMAGE_WIDTH_1030;

        case 1056:
        case 1057:
            break;
        }
        return IMAGE_WIDTH_DEFAULT;
    }

    /**
     * This mirrors computeImageWidth. Product 1033 gives 354 or 340 by mode, product 1030 gives
     * 320, and the break cases (1056, 1057 and other 1033 modes) give 480.
     */
    final int computeImageHeight()
    {
        switch(getProductId()){
        default:
            return -1;

        case 1031:
            return IMAGE_HEIGHT_1031;

        case 1033:
            if(scanningMode == 0)
                return CROP_HEIGHT_1033;
            if(scanningMode == 1)
                return IMAGE_HEIGHT_1033;
            break;

        case 1030:
            return 320;

        case 1056:
        case 1057:
            break;
        }
        return IMAGE_HEIGHT_1031;
    }

    /**
     * The full, crop and size getters return -1 for any product but 1030, 1031 and 1033, including
     * 1056, 1057 and 0.
     */
    final int getFullWidth()
    {
       switch(getProductId()){

        default:
            return -1;

        case 1031:
            return FULL_WIDTH_1031;

        case 1033:
            return FULL_WIDTH_1033;

        case 1030:
            return FULL_WIDTH_1030;
       }
    }

    final int getFullHeight()
    {
        switch(getProductId()){

        default:
            return -1;

        case 1031:
            return FULL_HEIGHT_1031;

        case 1033:
            return 480;

        case 1030:
            return FULL_HEIGHT_1030;
        }
    }

    final int getCropWidth()
    {
        switch(getProductId()){

        default:
            return -1;

        case 1031:
            return CROP_WIDTH_1031;

        case 1033:
            return CROP_WIDTH_1033;

        case 1030:
            return CROP_WIDTH_1030;
        }
    }

    final int getCropHeight()
    {
        switch(getProductId()){

        default:
            return -1;

        case 1031:
            return CROP_HEIGHT_1031;

        case 1033:
            return CROP_HEIGHT_1033;

        case 1030:
            return CROP_HEIGHT_1030;
        }
    }

    /**
     * This has the same steps as findAndRequestDevice, except that permission requests go to the
     * callback passed in.
     */
    private void scanDevices(UsbPermissionCallback callback)
    {
        if (usbManager != null){
            HashMap deviceList = usbManager.getDeviceList();
            Iterator iterator = deviceList.values().iterator();
            do {
                if(!iterator.hasNext())
                    break;
                UsbDevice device = (UsbDevice) (iterator.next());
                if(device.getVendorId() != 5841 || device.getProductId() != 1031 && device.getProductId() != 1030 && device.getProductId() != 1033 && device.getProductId() != 1056 && device.getProductId() != 1057){
                }else{
                    productId = device.getProductId();
                    deviceFound = true;
                    if(!usbManager.hasPermission(device)){
                        callback.onPermissionDenied(device);
                    } else{
                        skipCompensation = false;
                        usbDevice = device;
                    }
                    return;
                }
            } while(true);
        }
    }

    /**
     * notified is set before notify, while the monitor is held. A waiter that wakes then sees
     * true, and the timestamp is taken afterwards.
     */
    final synchronized void signalCapture()
    {
        notified = true;
        notify();
        lastSignalTime = SystemClock.uptimeMillis();
    }

    /**
     * wait releases the monitor for up to 1000 ms. If interrupted, it returns without updating
     * lastWaitTime.
     */
    private synchronized void waitForSignal()
    {
        try{
            notified = false;
            wait(1000L);
        }
        catch(InterruptedException e){
            e.printStackTrace();
            return;
        }
        lastWaitTime = SystemClock.uptimeMillis();
    }

    /**
     * This returns 130 minus the time from the last signal to the end of the last wait, clamped to
     * 0..130. For example, a signal at 1000 and a wait end at 1050 give 80. A wait that ended 20
     * ms before the signal gives 150, capped at 130. A gap over 130 gives 0.
     */
    long getRemainingWait() {
        return Math.min(WAIT_LIMIT_MS_130, Math.max(0L, WAIT_LIMIT_MS_130 - (lastWaitTime - lastSignalTime)));
    }

    final void PDebugControlMsg(String msg) {
        if(DEBUG_FLAG_A)
            Log.d(TAG, msg);
    }

    final void PDebugTraceMsg(String msg) {
        if(DEBUG_FLAG_B)
            Log.v(TAG, msg);
    }

    final void setCaptureRunning(boolean running) {
        captureRunning = running;
    }

    final void setTemplateReady(boolean ready) {
        templateReady = ready;
    }

    final void setFrameCounter(int count) {
        frameCounter = count;
    }

    final void setFrameBufferFull(boolean full) {
        frameBufferFull = full;
    }

    /**
     * This reads per-device values into fields through UsbTransport and always returns 1. Product
     * 1030 only reads status registers and the revision. Products 1031 and 1033 read exposure,
     * gain, scale, offset and position values between writes of 1 and 0 to REG_201_A. Other
     * products do nothing.
     */
    private int loadSensorParams(int pid)
    {
        byte[] cmd = new byte[64];
        byte[] resp = new byte[64];
        // For 1030, the REG_209 byte is written back to REG_225 only when the read succeeded.
        // Otherwise null is passed.
        if(pid != 1031 && pid != 1033) {
            if (pid == 1030) {
                byte[] data2 = new byte[64];
                byte[] data3 = null;
                byte[] data4 = null;
                usbTransport.controlRead(REG_199, data2, 2);
                data3 = new byte[4];
                if (usbTransport.controlRead(REG_209, data3, 1))
                    data4 = data3;
                usbTransport.controlWrite(REG_225, data4, 1);
                byte[] resp2 = new byte[64];
                usbTransport.readRegisters(0, 2, resp2);
                if (resp2[0] == 17 && resp2[1] == 5)
                    oc4RevisionFlag = 1;

            }
        }else {
            // Writing 1 here and 0 at the end brackets the register reads for 1031 and 1033.
            cmd[0] = FLAG_ON_A;
            usbTransport.controlWrite(REG_201_A, cmd, 1);
            // The next read reuses resp, so the fields below are parsed from the 32-byte block at
            // 48, not from this read.
            usbTransport.readRegisters(4, 4, resp);
            usbTransport.readRegisters(48, 32, resp);
            // Each value is a big-endian 16-bit pair followed by a one-byte extra. For example,
            // bytes 0x01 and 0x4A give 330.
            sensorWidthRaw = resp[4] << 8 | resp[5] & 255;
            sensorWidthExtra = resp[6];
            gainRaw = resp[8] << 8 | resp[9] & 255;
            gainExtra = resp[10];
            scaleRaw = resp[12] << 8 | resp[13] & 255;
            scaleExtra = resp[14];
            offsetRawA = resp[16] << 8 | resp[17] & 255;
            offsetExtraA = resp[18];
            offsetRawB = resp[20] << 8 | resp[21] & 255;
            offsetExtraB = resp[22];
            exposureRaw = resp[24] << 8 | resp[25] & 255;
            exposureExtra = resp[26];
            // Product 1033 treats a 0xFF 0xFF pair (read as -1, -1) as an unset value and
            // substitutes a default. The defaults are 140 for width and gain and 330 for exposure.
            // Scale is fixed at 1023, and both offsets at 1024 with extra 32.
            if (pid == 1033) {
                if (resp[4] == -1 && resp[5] == -1) {
                    sensorWidthRaw = 140;
                    sensorWidthExtra = 0;
                } else {
                    sensorWidthRaw = resp[4] << 8 | resp[5];
                    sensorWidthExtra = resp[6];
                }
                if (resp[8] == -1 && resp[9] == -1) {
                    gainRaw = 140;
                    gainExtra = 0;
                } else {
                    gainRaw = resp[8] << 8 | resp[9];
                    gainExtra = resp[10];
                }
                scaleRaw = 1023;
                scaleExtra = 0;
                offsetRawA = 1024;
                offsetExtraA = 32;
                offsetRawB = 1024;
                offsetExtraB = 32;
                if (resp[24] == -1 && resp[25] == -1) {
                    exposureRaw = 330;
                    exposureExtra = 0;
                } else {
                    exposureRaw = resp[24] << 8 | resp[25];
                    exposureExtra = resp[26];
                }
            }
            usbTransport.readRegisters(80, 32, resp);
            sensorParamA = resp[4] << 8 | resp[5] & 255;
            sensorParamB = resp[6] << 8 | resp[7] & 255;
            sensorParamC = resp[8] << 8 | resp[9] << 8 | resp[10] << 8 | resp[11] & 255;
            sensorParamD = resp[12] << 8 | resp[13] << 8 | resp[14] << 8 | resp[15] & 255;
            // These come from the block at 80, bytes 16 to 19, and feed setESA.
            offsetXBase = resp[16] << 8 | resp[17] & 255;
            offsetYBase = resp[18] << 8 | resp[19] & 255;
            compOffsetY = FLAG_OFF_A;
            compOffsetX = FLAG_OFF_A;
            tuneOffsetY = FLAG_OFF_A;
            tuneOffsetX = FLAG_OFF_A;
            // For 1033, four memory bytes at 112 adjust compOffsetX and compOffsetY only when the
            // first two are not 0xFF.
            if (pid == 1033) {
                usbTransport.readMemory(112, 4, resp);
                if (resp[FLAG_OFF_A] != -1 && resp[FLAG_ON_A] != -1)
                    if (resp[2] == -1 && resp[3] == -1) {
                        // When bytes 2 and 3 are both 0xFF, fixed adjustments are used. For
                        // example, 0x90 and 0x70 give X = 144 - 128 + 10 = 26 and Y = 112 - 128 +
                        // 20 = 4.
                        compOffsetX = (resp[FLAG_OFF_A] & 255) - 128 + 10;
                        compOffsetY = (resp[FLAG_ON_A] & 255) - 128 + 20;
                    } else {
                        // Otherwise bytes 2 and 3 are added as signed values, with a further 20
                        // added on X only.
                        compOffsetX = (resp[FLAG_OFF_A] & 255) - 128 + resp[2] + 20;
                        compOffsetY = (resp[FLAG_ON_A] & 255) - 128 + resp[3];
                    }

                usbTransport.readMemory(160, 4, resp);
                if (resp[FLAG_OFF_A] != -1 && resp[FLAG_ON_A] != -1) {
                    // The first byte is taken as unsigned and the second added as signed. For
                    // example, 10 and -2 give 8.
                    tuneOffsetX = (resp[FLAG_OFF_A] & 255) + resp[FLAG_ON_A];
                    tuneOffsetY = (resp[2] & 255) + resp[3];
                }
            }
            cmd[FLAG_OFF_A] = FLAG_OFF_A;
            usbTransport.controlWrite(REG_201_A, cmd, 1);
        }
        return 1;
    }

    /**
     * This uses the same scan as findAndRequestDevice but stops with break so the result can be
     * computed. The result comes from deviceFound, which is cleared before either return. A match
     * without permission still returns 0 while usbDevice stays as it was.
     */
    public int UFA_FindDevice()
    {
        UsbPermissionCallback callback = new UsbPermissionRequester(this);
        if (usbManager != null){
            HashMap deviceList = usbManager.getDeviceList();
            Iterator iterator = deviceList.values().iterator();
            do {
                if(!iterator.hasNext())
                    break;
                UsbDevice device = (UsbDevice) (iterator.next());
                if(device.getVendorId() != 5841 || device.getProductId() != 1031 && device.getProductId() != 1030 && device.getProductId() != 1033 && device.getProductId() != 1056 && device.getProductId() != 1057){
                }else{
                    productId = device.getProductId();
                    deviceFound = true;
                    if(!usbManager.hasPermission(device)){
                        callback.onPermissionDenied(device);
                    } else{
                        skipCompensation = false;
                        usbDevice = device;
                    }
                    break;
                }
            } while(true);
        }

        if(!deviceFound) {
            deviceFound = false;
            return -205;
        } else {
            deviceFound = false;
            return 0;
        }
    }

    /**
     * Passing the current device returns at once. Otherwise UFA_Uninit runs after the assignment
     * and clears usbDevice if the SDK was initialized, so the success path assigns it again.
     * Passing null clears productId and returns UFA_OK.
     */
    public int UFA_SetDevice(UsbDevice device)
    {
        if(usbDevice == device)
            return UFA_OK;
        else{
            usbDevice = device;
            skipCompensation = false;
            UFA_Uninit();
            if(device == null) {
                deviceFound = false;
                productId = 0;
                return UFA_OK;
            }
            if(device.getVendorId() != 5841 || device.getProductId() != 1031 && device.getProductId() != 1030 && device.getProductId() != 1033 && device.getProductId() != 1056 && device.getProductId() != 1057){
                return UFA_ERR_NO_DEVICE;
            }else{
                if(!usbManager.hasPermission(device)){
                    deviceFound = false;
                    return UFA_ERR_PERMISSION_DENIED;
                } else{
                    productId = device.getProductId();
                    usbDevice = device;
                    deviceFound = true;
                    return UFA_OK;
                }
            }
        }
    }

    /**
     * The steps run in order: open the device, claim interface 0, and pick endpoints. Then native
     * init runs, the transport is created, sensor values are loaded and applied, parameters are
     * reset to defaults, and initialized is set. Parameters set in an earlier session are
     * overwritten here.
     */
    public int UFA_Init()
    {
        if(initialized)
            return UFA_ERR_ALREADY_INITIALIZED;
        if(usbDevice == null)
            return -205;
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        UsbEndpoint inEndpoint = null;
        UsbEndpoint outEndpoint = null;
        boolean hasInterrupt = false;
        if(connection == null) {
            UFA_Uninit();
            return UFA_ERR_PERMISSION_DENIED;
        }
        // Passing true asks Android to detach a kernel driver from the interface if needed.
        if(!connection.claimInterface(usbDevice.getInterface(FLAG_OFF_A), true))
            return UFA_ERROR;
        if(usbDevice.getInterfaceCount() <= 0)
            return UFA_ERROR;
        UsbInterface usbInterface = usbDevice.getInterface(FLAG_OFF_A);
        // Type 2 is bulk and type 3 is interrupt in UsbConstants, and direction 128 is USB_DIR_IN.
        // A later endpoint of the same direction replaces an earlier one.
        for(int i = FLAG_OFF_A; i < usbInterface.getEndpointCount(); i++)
            if(usbInterface.getEndpoint(i).getType() == 2) {
                if(usbInterface.getEndpoint(i).getDirection() == 128)
                    inEndpoint = usbInterface.getEndpoint(i);
                else
                    outEndpoint = usbInterface.getEndpoint(i);
            } else
            if(usbInterface.getEndpoint(i).getType() == 3) {
                hasInterrupt = true;
                if(usbInterface.getEndpoint(i).getDirection() == 128)
                    inEndpoint = usbInterface.getEndpoint(i);
                else
                    outEndpoint = usbInterface.getEndpoint(i);
            }
        int irt = init(usbDevice);
        // Setup continues if native init returned 0 or if an interrupt endpoint exists. Otherwise
        // init's own code is returned.
        if(irt == UFA_OK || hasInterrupt) {
            usbTransport = new UsbTransport(this, connection, inEndpoint, outEndpoint, FULL_FRAME_SIZE);
            // This must follow transport creation, because it reads through usbTransport. setESA
            // then consumes the offsets it filled.
            loadSensorParams(productId);
            if(productId == 1031 || productId == 1033)
                setESA(offsetXBase, offsetYBase, compOffsetX, compOffsetY, tuneOffsetX, tuneOffsetY);
            timeoutMs = 10000L;
            sensitivity = 7;
            securityLevel = 4;
            fastMode = 1;
            detectFake = 0;
            templateType = UFA_TEMPLATE_TYPE_SUPREMA;
            initialized = true;
            // initialized is already true here. For 1031 and 1033 this writes the mid frame-rate
            // registers and rescales the ROI fields.
            UFA_SetCaptureFrame(FRAME_RATE_MID);
            // The serial string is discarded. Only the device request is issued.
            UFA_GetSerialNumber();
            return UFA_OK;
        } else
            return irt;
    }

    /**
     * The order matters here. Capture is aborted before native uninit and before the transport is
     * closed, so the capture threads are interrupted while USB is still open. Native uninit is
     * skipped for 1056 and 1057.
     */
    public int UFA_Uninit()
    {
        if(!initialized)
            return UFA_ERR_NOT_INITIALIZED;
        if(uninitInProgress)
            return UFA_ERROR;
        uninitInProgress = true;
        // UFA_AbortCapturing returns at once when no capture is running.
        if(!abortRequested)
            UFA_AbortCapturing();
        initialized = false;
        if(productId != 1056 && productId != 1057)
            uninit();
        usbDevice = null;
        productId = 0;
        usbTransport.close();
        usbTransport = null;
        uninitInProgress = false;
        return UFA_OK;
    }

    /**
     * A callback can't be swapped mid-capture, so the loops see one fixed callback for a whole
     * capture.
     */
    public int UFA_SetCallback(IBioMiniCallback callback)
    {
        if(!initialized)
            return UFA_ERR_NOT_INITIALIZED;
        if(capturing)
            return UFA_ERR_CAPTURE_RUNNING;
        else{
            captureCallback = callback;
            return UFA_OK;
        }
    }

    /**
     * Unlike UFA_SetCallback, this doesn't require initialization.
     */
    public int UFA_SetDeviceCallback(IBioMiniDeviceCallback ccallback)
    {
        if(capturing)
            return UFA_ERR_CAPTURE_RUNNING;
        else{
            deviceCallback = ccallback;
            return UFA_OK;
        }
    }

    /**
     * Any value is stored and forwarded to the native SetTemplateType without a range check.
     */
    public int UFA_SetTemplateType(int type)
    {
        if(!initialized)
            return UFA_ERR_NOT_INITIALIZED;
        templateType = type;
        SetTemplateType(type);
        return UFA_OK;
    }

    /**
     * The result is written to type[0], so the array needs at least one element. The same holds
     * for UFA_GetParameter.
     */
    public int UFA_GetTemplateType(int[] type)
    {
        if(!initialized)
            return UFA_ERR_NOT_INITIALIZED;
        type[FLAG_OFF_A] = templateType;
        return UFA_OK;
    }

    /**
     * Values are clamped rather than rejected for timeout, sensitivity, fast mode, security level
     * and fake detection. Out-of-range scanning mode or auto-rotate values are rejected. Unknown
     * ids return UFA_ERROR.
     */
    public int UFA_SetParameter(int paramType, int value)
    {
        if(!initialized)
            return UFA_ERR_NOT_INITIALIZED;
        if(capturing)
            return UFA_ERR_CAPTURE_RUNNING;
        switch(paramType){
        case UFA_PARAM_TIMEOUT:
            // A negative timeout becomes 0, which turns the capture timeout off.
            if(value < 0)
                value = 0;
            timeoutMs = value;
            return UFA_OK;

        case UFA_PARAM_SENSITIVITY:
            // For example, 9 becomes 7 and -3 becomes 0, which keeps the sensitivity-indexed
            // tables in bounds.
            if(value < 0)
                value = 0;
            if(value > 7)
                value = 7;
            sensitivity = value;
            return UFA_OK;

        case UFA_PARAM_SCANNING_MODE:
            if(value < 0 || value >= 2){
                return UFA_ERR_INVALID_PARAMETERS;
            } else{
                scanningMode = value;
                return UFA_OK;
            }

        case UFA_PARAM_FAST_MODE:
            // Any positive value becomes 1 before it is stored and sent to the native layer.
            if(value <= 0)
                value = 0;
            else
                value = 1;
            fastMode = value;
            return SetParameter(paramType, value);

        case UFA_PARAM_SECURITY_LEVEL:
            // For example, 0 or a negative value becomes 1 and 10 becomes 7. The native result is
            // returned as is.
            if(value <= 0)
                value = 1;
            if(value > 7)
                value = 7;
            securityLevel = value;
            return SetParameter(paramType, value);

        case UFA_PARAM_DETECT_FAKE:
            if(value < 0)
                value = 0;
            if(value > 5)
                value = 5;
            detectFake = value;
            return UFA_OK;

        case UFA_PARAM_AUTO_ROTATE:
            if(value != 0 && value != 1){
                return UFA_ERR_INVALID_PARAMETERS;
            } else{
                autoRotate = value;
                // Any non-zero native result collapses to -1.
                int retval = SetParameter(UFA_PARAM_AUTO_ROTATE, autoRotate);
                if(retval != UFA_OK)
                    return -1;
                else
                    return UFA_OK;

            }
            default:
                break;
        }
        return UFA_ERROR;
    }

    public int UFA_GetParameter(int paramType, int[] value)
    {
        if(!initialized)
            return UFA_ERR_NOT_INITIALIZED;
        switch(paramType){
        case UFA_PARAM_TIMEOUT:
            // The long timeout is narrowed to int for the caller.
            value[FLAG_OFF_A] = (int) timeoutMs;
            return UFA_OK;

        case UFA_PARAM_SENSITIVITY:
            value[FLAG_OFF_A] = sensitivity;
            return UFA_OK;

        case UFA_PARAM_SCANNING_MODE:
            value[FLAG_OFF_A] = scanningMode;
            return UFA_OK;

        case UFA_PARAM_FAST_MODE:
            value[FLAG_OFF_A] = fastMode;
            return UFA_OK;

        case UFA_PARAM_SECURITY_LEVEL:
            value[FLAG_OFF_A] = securityLevel;
            return UFA_OK;

        case UFA_PARAM_DETECT_FAKE:
            value[FLAG_OFF_A] = detectFake;
            return UFA_OK;

        case UFA_PARAM_AUTO_ROTATE:
            value[FLAG_OFF_A] = autoRotate;
            return UFA_OK;
        }
        return UFA_ERROR;
    }

    /**
     * This doesn't check initialized and needs usbTransport. It reads 32 bytes and decodes them
     * with the platform default charset, so trailing zero bytes stay in the string as NUL
     * characters.
     */
    public String UFA_GetSerialNumber()
    {
        String serial = "";
        if(productId != 1056 && productId != 1057) {
            byte tmpData[] = new byte[34];
            // mapRegister turns 201 into 219 for 1031 and 1033, keeps 201 for 1030, and gives 0
            // for other products.
            usbTransport.controlRead(mapRegister(REG_201_B), tmpData, 32);
            serial = new String(tmpData, 0, 32);
        } else {
            // For 1056 and 1057 the serial is bytes 6 to 37 of the command response. An empty
            // string is returned if the command fails.
            int rt = usbTransport.sendCommand(3, 6, 0);
            if(rt == UFA_OK) {
                byte tmpData[] = usbTransport.getResponse();
                serial = new String(tmpData, 6, 32);
            }
        }
        return serial;
    }

    /**
     * Only products 1031 and 1033 act on frame. Each branch writes rate registers and rescales the
     * four ROI fields in place, so repeated calls compound. For example, roiLeft 300 after two MID
     * calls goes 300, 200, 133. This always returns 1, not UFA_OK.
     */
    public int UFA_SetCaptureFrame(int frame)
    {
        // The 1031 scale factors are LOW 1/2, ELOW 2/5, MID 2/3 and HIGH 8/10. The shifts are
        // doublings before the integer division.
        if(productId == 1031) {
            if(frame == 0) {
                roiLeft /= 2;
                roiTop /= 2;
                roiRight /= 2;
                roiBottom /= 2;
                usbTransport.writeRegister(4, 12);
                usbTransport.writeRegister(5, 14);
            } else if(frame == 3) {
                roiLeft = (roiLeft << 1) / 5;
                roiTop = (roiTop << 1) / 5;
                roiRight = (roiRight << 1) / 5;
                roiBottom = (roiBottom << 1) / 5;
                usbTransport.writeRegister(4, 14);
                usbTransport.writeRegister(5, 188);
            } else if(frame == 1) {
                roiLeft = (roiLeft << 1) / 3;
                roiTop = (roiTop << 1) / 3;
                roiRight = (roiRight << 1) / 3;
                roiBottom = (roiBottom << 1) / 3;
                usbTransport.writeRegister(4, 8);
                usbTransport.writeRegister(5, 253);
            } else if(frame == 2) {
                roiLeft = (roiLeft << 3) / 10;
                roiTop = (roiTop << 3) / 10;
                roiRight = (roiRight << 3) / 10;
                roiBottom = (roiBottom << 3) / 10;
                usbTransport.writeRegister(4, 7);
                usbTransport.writeRegister(5, 71);
            }
        } else
        if(productId == 1030) {
            // Product 1030 ignores frame and writes only one fixed register value.
            if(useFrameRateCommand)
                usbTransport.writeRegister(72, 199);
        } else
        if(productId == 1033) {
            // The 1033 scale factors are ELOW and SLOW 0.72, LOW 0.5, MID 2/3 and HIGH 4/5. SHIGH
            // leaves the ROI unchanged.
            if(frame == 3) {
                usbTransport.writeRegister(32, 48);
                usbTransport.writeRegister(33, 255);
                usbTransport.writeRegister(34, 117);
                roiLeft = (int)((double)roiLeft * 0.71999999999999997D);
                roiTop = (int)((double)roiTop * 0.71999999999999997D);
                roiRight = (int)((double)roiRight * 0.71999999999999997D);
                roiBottom = (int)((double)roiBottom * 0.71999999999999997D);
            } else if(frame == 0) {
                usbTransport.writeRegister(32, 48);
                usbTransport.writeRegister(33, 221);
                usbTransport.writeRegister(34, 5);
                roiLeft = (int)((double)roiLeft * 0.5D);
                roiTop = (int)((double)roiTop * 0.5D);
                roiRight = (int)((double)roiRight * 0.5D);
                roiBottom = (int)((double)roiBottom * 0.5D);
            } else if(frame == 1) {
                usbTransport.writeRegister(32, 32);
                usbTransport.writeRegister(33, 31);
                usbTransport.writeRegister(34, 5);
                roiLeft = (roiLeft << 1) / 3;
                roiTop = (roiTop << 1) / 3;
                roiRight = (roiRight << 1) / 3;
                roiBottom = (roiBottom << 1) / 3;
            } else if(frame == 2) {
                usbTransport.writeRegister(32, 16);
                usbTransport.writeRegister(33, 56);
                usbTransport.writeRegister(34, 5);
                roiLeft = (roiLeft << 2) / 5;
                roiTop = (roiTop << 2) / 5;
                roiRight = (roiRight << 2) / 5;
                roiBottom = (roiBottom << 2) / 5;
            } else
            if(frame == 4) {
                usbTransport.writeRegister(32, 0);
                usbTransport.writeRegister(33, 104);
                usbTransport.writeRegister(34, 5);
            } else if(frame == 5) {
                usbTransport.writeRegister(32, 48);
                usbTransport.writeRegister(33, 255);
                usbTransport.writeRegister(34, 240);
                roiLeft = (int)((double)roiLeft * 0.71999999999999997D);
                roiTop = (int)((double)roiTop * 0.71999999999999997D);
                roiRight = (int)((double)roiRight * 0.71999999999999997D);
                roiBottom = (int)((double)roiBottom * 0.71999999999999997D);
            }
        }
        return 1;
    }

    /**
     * This records the ROI from the four 16-bit values. It then packs five value-plus-extra groups
     * into a 15-byte control write to 192, in order: exposure, gain, offset A, offset B, scale.
     */
    final boolean setCaptureRegion(int expRaw, int expExtra, int gainA_Raw, int gainA_Extra, int offRawA, int offExtraA, int offRawB, int offExtraB, int setScaleRaw, int setScaleExtra)
    {
        byte[] cmd = new byte[64];
        roiLeft = expRaw;
        roiTop = gainA_Raw;
        roiRight = offRawA;
        roiBottom = offRawB;
        // Each group is big-endian high byte, low byte, then extra. For example, exposure 330 with
        // extra 0 gives 0x01, 0x4A, 0x00.
        cmd[FLAG_OFF_A] = (byte)(expRaw >> 8);
        cmd[FLAG_ON_A] = (byte)expRaw;
        cmd[2] = (byte)expExtra;
        cmd[3] = (byte)(gainA_Raw >> 8);
        cmd[4] = (byte)gainA_Raw;
        cmd[5] = (byte)gainA_Extra;
        cmd[6] = (byte)(offRawA >> 8);
        cmd[7] = (byte)offRawA;
        cmd[8] = (byte)offExtraA;
        cmd[9] = (byte)(offRawB >> 8);
        cmd[10] = (byte)offRawB;
        cmd[11] = (byte)offExtraB;
        cmd[9] = (byte)(offRawB >> 8);
        cmd[10] = (byte)offRawB;
        cmd[11] = (byte)offExtraB;
        cmd[12] = (byte)(setScaleRaw >> 8);
        cmd[13] = (byte)setScaleRaw;
        cmd[14] = (byte)setScaleExtra;
        // The result is the transport's success flag. startFrameCapture aborts when it is false.
        return usbTransport.controlWrite(192, cmd, 15);
    }

    /**
     * The casts select register bytes 0xDB and 0xDC, and B goes to both. Only the last write's
     * result is returned.
     */
    final boolean SetOC4IntegrationTime(int setIntegrationA, int setIntegrationB)
    {
        writeRegister((byte)4, (byte)setIntegrationA);
        writeRegister((byte)-37, (byte)setIntegrationB);
        return writeRegister((byte)-36, (byte)setIntegrationB);
    }

    private boolean writeRegister(byte addr, byte data)
    {
        return usbTransport.writeRegister(addr, data);
    }

    /**
     * This returns the two-byte REG_199 status in a 64-byte buffer, or null if the read fails.
     * readFingerSensorInfo does the same for REG_209.
     */
    private byte[] readStatusBlock()
    {
        byte[] buf = new byte[64];
        if(usbTransport.controlRead(REG_199, buf, 2))
            return buf;
        return null;
    }

    private byte[] readFingerSensorInfo()
    {
        byte[] buf = new byte[4];
        if(usbTransport.controlRead(REG_209, buf, 1))
            return buf;
        return null;
    }

    /**
     * This rejects a start above 255, more than 8 registers, or a range past 256 before reading
     * into a 256-byte buffer.
     */
    private byte[] readRegisterBlock(int startReg, int count)
    {
        byte[] buf = new byte[256];
        if(startReg > 0xff || count > 8 || startReg + count > 256)
            return null;
        usbTransport.readRegisters(startReg, count, buf);
        return buf;
    }

    private static int alwaysOne()
    {
        return FLAG_ON_A;
    }

    public boolean UFA_IsCapturing()
    {
        return capturing;
    }

    /**
     * This fills only the current image area (width x height) with 0xFF. Clearing captured makes
     * extraction and export return UFA_ERR_NOT_CAPTURED until the next capture.
     */
    public int UFA_ClearCaptureImageBuffer()
    {
        if(!initialized)
            return UFA_ERR_NOT_INITIALIZED;
        Arrays.fill(m_ImageLast, FLAG_OFF_A, computeImageWidth() * computeImageHeight(), (byte)-1);
        captured = false;
        return UFA_OK;
    }

    /**
     * The checks come in this order: abortAllowed, then capturing (which returns UFA_ERROR before
     * initialization is checked), then initialization. capturing is cleared by stopCaptureThreads,
     * not here.
     */
    public int UFA_AbortCapturing()
    {
        if(!abortAllowed) {
            return UFA_OK;
        }
        if(!UFA_IsCapturing())
            return UFA_ERROR;
        if(!initialized)
            return UFA_ERR_NOT_INITIALIZED;
        // For 1031 and 1033 the else branch sleeps a fixed second before the thread is
        // interrupted.
        if(productId != 1031 && productId != 1033) {
            if(productId == 1030) {
                // Product 1030 polls until the capture ends or 20 polls of 100 ms pass.
                int waits = 0;
                do {
                    if(!UFA_IsCapturing() || waits >= maxAbortWaits)
                        break;
                    SystemClock.sleep(100L);
                    waits++;
                } while(true);
            } else if(productId == 1056 || productId == 1057) {
                // Products 1056 and 1057 send a stop command instead of waiting.
                usbTransport.sendCommand(1, 1, 16);
            }
        } else
            SystemClock.sleep(1000L);
        // Only the loop thread is interrupted. The image thread reference is cleared in
        // stopCaptureThreads.
        if(captureThread != null) {
            captureThread.interrupt();
            captureThread = null;
        }
        abortRequested = true;
        abortAllowed = true;
        return UFA_OK;
    }

    /**
     * This arms the sensor and returns 1 on success or 0 on failure. It sets capturing first, so
     * callers call stopCaptureThreads on failure to clear it. Product 1030 returns right after the
     * start write. Products 1031 and 1033 also read one full scan and build preprocessedFrame.
     * Other products get 0.
     */
    private int startFrameCapture()
    {
        capturing = true;
        abortRequested = false;
        captured = false;
        boolean success = false;
        int width = getFullWidth();
        int fullHeight = getFullHeight();
        correlationReady = 0;
        if(productId != 1031 && productId != 1033) {
            if(productId == 1030) {
                SetOC4IsFingerParams(true);
                // The revision-1 formula is sensorWidthRaw - 35, clamped to 184..216. For example,
                // 240 gives 205, 300 gives 216 and 100 gives 184.
                if(oc4RevisionFlag == 1)
                    integrationTimeA = Math.max(184, Math.min(216, sensorWidthRaw - 235 + 200));
                else
                    integrationTimeA = 80;
                integrationTimeB = 60;
                success = SetOC4IntegrationTime(integrationTimeA, integrationTimeB);
                // The start write goes through mapRegister, which keeps 194 for 1030.
                if(success)
                    success = usbTransport.controlWrite(mapRegister(REG_194_A), new byte[0], 1);
                captureStartTime = System.currentTimeMillis();
                if(success)
                    return 1;
                else
                    return 0;
            }
        } else {
            // The exposure, gain, offsets and scale loaded in loadSensorParams are written here,
            // which also resets the ROI.
            success = setCaptureRegion(exposureRaw, exposureExtra, gainRaw, gainExtra, offsetRawA, offsetExtraA, offsetRawB, offsetExtraB, scaleRaw, scaleExtra);
        }
        if(!success)
            return 0;
        // There is a 70 ms pause between the region write and the start request. captureStartTime
        // is taken after it.
        SystemClock.sleep(70L);
        captureStartTime = System.currentTimeMillis();
        success = usbTransport.controlWrite(mapRegister(REG_194_A), new byte[0], 1);
        if(!success) {
            // On a failed start both buffers are set to 0xFF, so no stale frame data remains.
            Arrays.fill(rawScan, (byte)-1);
            Arrays.fill(preprocessedFrame, (byte)-1);
            return 0;
        }
        // Resetting the frame index to -1 makes the capture loops wait for the first new frame.
        currentFrameIndex = -1;
        templateReady = false;
        frameCounter = 0;
        int threshA[] = {200, 180, 160, 140, 120, 100, 80, 60};
        // A full frame is width x height bytes, for example 896 x 432 = 387072 on 1031.
        usbTransport.startBulkRead(width * fullHeight, 1);
        byte[] status = new byte[64];
        success = usbTransport.controlRead(225, status, 6);
        if(!success) {
            return 0;
        } else {
            usbTransport.readBulk(rawScan, width * fullHeight, 1, (byte)-1);
            // Blocks of 32 x 64 are checked against the sensitivity threshold. For example,
            // sensitivity 7 uses 60 and 0 uses 200.
            int diff = DetectFingerprintArea(rawScan, rawScan, 32, 64, width, fullHeight, threshA[sensitivity]);
            // With a detected area, background compensation runs on a copy, so src and dst differ,
            // and Comp then produces preprocessedFrame.
            if(diff == 1) {
                if(!skipCompensation) {
                    BKCompensateSelf2D(Arrays.copyOf(rawScan, width * fullHeight), rawScan, bkCompBuffer);
                    Comp(rawScan, preprocessedFrame);
                }
            } else
            if(!skipCompensation) {
                // Without a detected area only Comp runs, and the flag is set.
                skipCompensation = true;
                Comp(rawScan, preprocessedFrame);
            }
            return 1;
        }
    }

    /**
     * This starts continuous capture and returns without waiting for frames. Frames come from task
     * threads built from this instance.
     */
    public int UFA_StartCapturing(){
        if(UFA_IsCapturing())
            return UFA_ERR_CAPTURE_RUNNING;
        if(!initialized)
            return UFA_ERR_NOT_INITIALIZED;
        // This repeats the UFA_IsCapturing test after the initialization check.
        if(capturing)
            return UFA_ERR_CAPTURE_RUNNING;
        skipCompensation = false;
        // The register-based products share one setup. The loop task depends on the product, and
        // the loop thread starts before the image thread.
        if(productId != 1056 && productId != 1057) {
            int bResult = startFrameCapture();
            if(bResult == 0) {
                stopCaptureThreads();
                return UFA_ERR_CAPTURE_FAILED;
            }
            captureMode = 2;
            captureRunning = true;
            imageTask = new CaptureThread2(this, this);
            imageThread = new Thread(imageTask);
            if(productId == 1031 || productId == 1033) {
                captureLoopTask = new FingerCaptureTask(this, imageTask);
            } else if(productId == 1030) {
                captureLoopTask = new BulkReadTask(this, imageTask);
            }
            captureThread = new Thread(captureLoopTask);
            captureThread.start();
            imageThread.start();
            return UFA_OK;
        }
        // For 1056 and 1057 a start command is sent, and only on success are the flags set and
        // CaptureThread started.
        int rt = usbTransport.sendCommand(1, 1, 3);
        if(rt == UFA_OK) {
            captureRunning = true;
            capturing = true;
            abortRequested = false;
            captureLoopTask = new CaptureThread(this);
            captureThread = new Thread(captureLoopTask);
            captureThread.start();
        }
        if(rt != UFA_OK)
            return UFA_ERR_CAPTURE_FAILED;
        else
            return UFA_OK;
    }

    /**
     * This blocks until a finger image is captured, the timeout passes, or frames stop arriving.
     * outputImage must hold imageWidth x imageHeight bytes, and it is pre-filled with 0xFF, so a
     * failure leaves it that way.
     */
    public int UFA_CaptureSingle(byte[] outputImage)
    {
        int bResult = 0;
        int rt;
        if(usbTransport == null)
            return UFA_ERR_NOT_INITIALIZED;
        // This runs before the initialized check, so an uninitialized call with a live transport
        // still overwrites the caller's buffer.
        Arrays.fill(outputImage, (byte)-1);
        int fullWidth = getFullWidth();
        int fullHeight = getFullHeight();
        int cropWidth = getCropWidth();
        int cropHeight = getCropHeight();
        int imageWidth = computeImageWidth();
        int imageHeight = computeImageHeight();
        int fullFrameSize = fullWidth * fullHeight;
        if(!initialized)
            return UFA_ERR_NOT_INITIALIZED;
        if(capturing)
            return UFA_ERR_CAPTURE_RUNNING;
        skipCompensation = false;
        // Products 1056 and 1057 capture through commands and UsbTransport.readImage. captured
        // reflects only this call.
        if(productId == 1056 || productId == 1057) {
            rt = usbTransport.sendCommand(1, 1, 1);
            if(rt == UFA_OK) {
                rt = usbTransport.sendCommand(1, 6, 17);
                if(rt == UFA_OK && !usbTransport.readImage(m_ImageLast))
                    rt = UFA_ERROR;
            }
            captured = rt == UFA_OK;
            if(rt != UFA_OK)
                return UFA_ERR_CAPTURE_FAILED;
            System.arraycopy(m_ImageLast, 0, outputImage, 0, imageWidth * imageHeight);
            return UFA_OK;
        }
        // From here on only register-based products run, and the sensor is armed before the loop
        // thread starts.
        bResult = startFrameCapture();
        if(bResult == 0) {
            stopCaptureThreads();
            return UFA_ERR_CAPTURE_FAILED;
        }
        // Any positive fake-detection level selects mode 3.
        if (detectFake <= 0)
            captureMode = 1;
        else
            captureMode = 3;
        captureRunning = true;
        // Products 1031 and 1033 use UsbBulkLoop for frames, and each signalled frame is
        // compensated, correlated and preprocessed here.
        if(productId == 1031 || productId == 1033) {
            captureTask = new UsbBulkLoop(this, this);
            captureThread = new Thread(captureTask);
            captureThread.start();

            // These become the gain and clip arguments of GetPreprocessedImage. Product 1033 uses
            // 0.8 and 0.02.
            float smoothAlpha = 1.0F;
            float clipThresh = 0.03F;
            if(productId == 1033) {
                smoothAlpha = 0.8F;
                clipThresh = 0.02F;
            }
            boolean isAlive = captureRunning;
            do {
                if(!isAlive)
                    break;
                // This spins without sleeping until the frame thread publishes a first index.
                if(currentFrameIndex < 0)
                    continue;

                // captureRunning and the frame index are read once after the wait, so the whole
                // iteration uses one slot even if the producer moves on.
                waitForSignal();
                isAlive = captureRunning;
                int frameIdx = currentFrameIndex;
                // The flag byte sits after the frame data. Value 1 ends the capture with success.
                // Other non-zero values are still processed, and the preview goes out.
                byte isFinger = rawFrames[frameIdx][fullFrameSize + 8];
                // A timed-out wait with a zero flag ends the loop with captured still false.
                if(notified || isFinger != 0) {
                    Comp(rawFrames[frameIdx], compFrameA);
                    Comp(compBuffers[frameIdx], compFrameB);
                    // The correlation threshold is 60. Result 0 selects the compBuffers image as
                    // the reference below, and any other result reuses compFrameA.
                    if(correlationReady == 0) {
                        rt = CheckCorrelation(compFrameA, compFrameA, 60);
                        correlationReady = 1;
                    } else {
                        rt = CheckCorrelation(previousCompFrame, compFrameA, 60);
                    }

                    // For 1031 this copies the whole 174592-byte crop. For 1033 it copies 315 x
                    // 354 bytes.
                    previousCompFrame = Arrays.copyOf(compFrameA, cropWidth * cropHeight);

                    // Preprocessing writes m_ImageLast only when the flag is 1. The centre
                    // argument is half the crop width, for example 176 on 1031.
                    if(isFinger == 1 && rt == 0) {
                        GetPreprocessedImage(preprocessedFrame, compFrameA, compFrameB, m_ImageLast, smoothAlpha, 0.4F, clipThresh, 1, 0, cropWidth / 2, 64);
                    } else
                    if(isFinger == 1) {
                        GetPreprocessedImage(preprocessedFrame, compFrameA, compFrameA, m_ImageLast, smoothAlpha, 0.4F, clipThresh, 1, 0, cropWidth / 2, 64);
                    }
                    // Crop the 315-wide frame to 288x340 in crop scanning mode
                    if(getProductId() == 1033 && scanningMode == 1) {
                        // 97920 = 288 x 340. Row i copies 288 bytes from row i + 14 starting at
                        // column 13 of the 315-wide image, keeping rows 14 to 353 and columns 13
                        // to 300.
                        byte result[] = new byte[97920];
                        int colStart = (int)Math.ceil(13.0);
                        for(int i = 0; i < 340; i++)
                            System.arraycopy(m_ImageLast, 315 * (i + 14) + colStart, result, i * 288, 288);

                        System.arraycopy(result, 0, m_ImageLast, 0, 97920);
                    }
                    // This breaks before the preview callback, so the final captured image is
                    // returned but not previewed.
                    if(isFinger == 1) {
                        captured = true;
                        break;
                    }

                    // The callback runs on the capturing thread and receives the shared
                    // m_ImageLast buffer.
                    if(captureCallback != null)
                        captureCallback.onCaptureCallback(m_ImageLast, imageWidth, imageHeight, 500, captured);
                    // Elapsed time is measured from captureStartTime in startFrameCapture. The
                    // timeout is reported through onErrorOccurred, and captured stays false.
                    if(timeoutMs != 0L && System.currentTimeMillis() - captureStartTime > timeoutMs){
                        if(captureCallback != null)
                            captureCallback.onErrorOccurred("Capture Timeout");
                        break;
                    }
                    continue;
                } else{
                    break;
                }
            } while(true);
            // This is cleared on every exit path of the 1031/1033 loop.
            captureRunning = false;
        } else if(productId == 1030) {
            // Product 1030 uses UsbBulkLoopOC4. Each signalled frame is converted, tested for
            // touch, compensated and tested for a finger before it completes.
            captureTask = new UsbBulkLoopOC4(this, this);
            captureThread = new Thread(captureTask);
            captureThread.start();
            do {
                if(!captureRunning)
                    break;
                if(currentFrameIndex < 0)
                    continue;
                waitForSignal();
                int frameIdx = currentFrameIndex;
                // A wait that ended without a signal stops the loop.
                if(notified){
                } else
                    break;
                // The crop plus 64 bytes is 640 x 480 + 64 = 307264 on 1030.
                int sizeImage = cropWidth * cropHeight + 64;
                byte imageBuffer[] = new byte[sizeImage];
                Arrays.fill(imageBuffer, (byte)0);
                // The intermediate buffer is zero-filled, so any bytes ConvertImage2 leaves
                // unwritten are 0.
                ConvertImage2(rawFrames[frameIdx], imageBuffer, cropWidth, cropHeight);
                // Both touch thresholds come from the sensitivity tables, and the size argument
                // matches the intermediate buffer length.
                boolean fingerTouch = IsOC4FingerTouch(rawFrames[frameIdx], 1, fingerTouchParamsA[sensitivity], fingerTouchParamsB[sensitivity], cropWidth * cropHeight + 64);
                int fingerIsOn[] = new int[1];
                byte captureOutputImage[] = new byte[imageWidth * imageHeight];
                // The output image starts with every byte set to (byte)-36 before CompOC4 fills
                // it.
                Arrays.fill(captureOutputImage, (byte)-36);
                CompOC4(imageBuffer, captureOutputImage, imageWidth, imageHeight);
                // The touch result from IsOC4FingerTouch is passed in, and
                // fingerOnParams[sensitivity] is the threshold.
                boolean fingerOn = IsFingerOnOC4(this, captureOutputImage, imageWidth, imageHeight, fingerTouch, fingerIsOn, fingerOnParams[sensitivity]);
                // Only the else branch issues the preview callback. The timeout check below runs
                // on every frame without a finger.
                if(fingerOn) {
                    byte outputT[] = new byte[imageWidth * imageHeight];
                    OC4PostProcessing(captureOutputImage, rawFrames[frameIdx], outputT);
                    System.arraycopy(captureOutputImage, 0, m_ImageLast, 0, imageWidth * imageHeight);
                    byte StatusOn[] = new byte[64];
                    StatusOn[0] = 1;
                    // A value of 1 is written to the mapped start register before captured is set
                    // and the loop ends.
                    usbTransport.controlWrite(mapRegister(REG_194_A), StatusOn, 1);
                    captured = true;
                    break;
                } else
                if(captureCallback != null)
                    captureCallback.onCaptureCallback(m_ImageLast, imageWidth, imageHeight, 500, captured);
                // This is the same timeout rule as the 1031/1033 loop.
                if(timeoutMs != 0L && System.currentTimeMillis() - captureStartTime > timeoutMs){
                    if(captureCallback != null)
                        captureCallback.onErrorOccurred("Capture Timeout");
                    break;
                }
            } while(true);
            captureRunning = false;
        }
        // stopCaptureThreads runs whether or not capture succeeded. It sends the stop write and
        // clears capturing before the result is checked.
        stopCaptureThreads();
        if(captured){
        } else
            return UFA_ERR_CAPTURE_FAILED;
        System.arraycopy(m_ImageLast, 0, outputImage, 0, imageWidth * imageHeight);
        return UFA_OK;
    }

    /**
     * This drops the task and thread references and interrupts the loop thread. It sends the stop
     * request for 1030, 1031 and 1033, then clears capturing, which the 1030 abort poll waits on.
     */
    final void stopCaptureThreads()
    {
        imageTask = null;
        imageThread = null;
        // captureThread is already null after interrupt, and the later assignment only repeats
        // that.
        if(captureThread != null) {
            captureThread.interrupt();
            captureThread = null;
        }
        captureTask = null;
        captureLoopTask = null;
        captureThread = null;
        // Product 1030 also turns off the native finger parameters that startFrameCapture turned
        // on.
        if(productId == 1031 || productId == 1033)
            usbTransport.controlWrite(REG_194_A, new byte[0], 1);
        if(productId == 1030) {
            SetOC4IsFingerParams(false);
            usbTransport.controlWrite(REG_194_A, new byte[0], 1);
        }
        // Clearing this lets parameters and callbacks be changed again and lets a new capture
        // start.
        capturing = false;
    }

    /**
     * This runs only on 1031. It writes the region with sensorWidthRaw in both the exposure and
     * gain slots, then repeats a step four times: control request, full bulk read into a
     * calibration frame, acknowledging write. The request and acknowledge pairs are 227/228,
     * 232/233 twice, and 236/238. It returns false at the first failed region write or control
     * read.
     */
    boolean captureCalibrationFrames()
    {
        byte[] cmd = null;
        if(productId != 1031)
            return false;
        cmd = new byte[64];
        // The bulk transfer is prepared for one full 387072-byte frame before the region write.
        usbTransport.prepareBulkRead(FULL_FRAME_SIZE);
        if(!setCaptureRegion(sensorWidthRaw, sensorWidthExtra, sensorWidthRaw, sensorWidthExtra, offsetRawA, offsetExtraA, offsetRawB, offsetExtraB, scaleRaw, scaleExtra))
            return false;
        Arrays.fill(cmd, 0, 64, (byte)0);
        if(!usbTransport.controlRead(REG_227, cmd, 6))
            return false;
        usbTransport.startBulkRead(FULL_FRAME_SIZE, 1);
        usbTransport.readBulk(calFrameA, FULL_FRAME_SIZE, 1, (byte)-1);
        usbTransport.controlWrite(REG_228, new byte[0], 1);
        Arrays.fill(cmd, 0, 64, (byte)0);
        if(!usbTransport.controlRead(REG_232_B, cmd, 6))
            return false;
        usbTransport.startBulkRead(FULL_FRAME_SIZE, 1);
        usbTransport.readBulk(calFrameB, FULL_FRAME_SIZE, 1, (byte)-1);
        usbTransport.controlWrite(REG_233_A, new byte[0], 1);
        Arrays.fill(cmd, 0, 64, (byte)0);
        if(!usbTransport.controlRead(REG_232_B, cmd, 6))
            return false;
        usbTransport.startBulkRead(FULL_FRAME_SIZE, 1);
        usbTransport.readBulk(calFrameC, FULL_FRAME_SIZE, 1, (byte)-1);
        usbTransport.controlWrite(REG_233_A, new byte[0], 1);
        Arrays.fill(cmd, 0, 64, (byte)0);
        if(!usbTransport.controlRead(REG_236, cmd, 6))
            return false;
        usbTransport.startBulkRead(FULL_FRAME_SIZE, 1);
        usbTransport.readBulk(calFrameD, FULL_FRAME_SIZE, 1, (byte)-1);
        usbTransport.controlWrite(REG_238, new byte[0], 1);
        return true;
    }


    /**
     * maxsize must be at least 256. The native Extract writes into a temporary buffer, and only on
     * UFA_OK are tmpTemplateSize[0] bytes copied out, so template must hold that many. The outputs
     * are untouched on failure.
     */
    public int UFA_ExtractTemplate(byte template[], int templateSize[], int biometricType[], int maxsize)
    {
        if(!initialized)
            return UFA_ERR_NOT_INITIALIZED;
        if(!captured)
            return UFA_ERR_NOT_CAPTURED;
        if(maxsize < 256) {
            return UFA_ERR_INVALID_PARAMETERS;
        } else {
            byte tmpTemplate[] = new byte[maxsize];
            int tmpTemplateSize[] = new int[4];
            int tmpBiometricType[] = new int[4];
            int rcode = Extract(tmpTemplate, tmpTemplateSize, maxsize, tmpBiometricType);
            if(rcode == UFA_OK) {
                System.arraycopy(tmpTemplate, FLAG_OFF_A, template, FLAG_OFF_A, tmpTemplateSize[FLAG_OFF_A]);
                templateSize[FLAG_OFF_A] = tmpTemplateSize[FLAG_OFF_A];
                biometricType[FLAG_OFF_A] = tmpBiometricType[FLAG_OFF_A];
            }
            return rcode;
        }
    }

    /**
     * score[0] is written even when Verify fails, and the native code is returned as is.
     */
    public int UFA_Verify(byte template1[], int tsize1, byte template2[], int tsize2, int score[])
    {
        if(!initialized)
            return UFA_ERR_NOT_INITIALIZED;
        else {
            int scoreT[] = new int[4];
            int rt = Verify(template1, tsize1, template2, tsize2, scoreT);
            score[FLAG_OFF_A] = scoreT[FLAG_OFF_A];
            return rt;
        }
    }

    /**
     * compressionRatio is passed as the native bitrate. wsqData must hold the reported size, which
     * the temporary buffer caps at maxSize.
     */
    public int UFA_GetCaptureImageBufferToWSQBuffer(byte[] wsqData, int wsqSize[], int maxSize, float compressionRatio)
    {
        if(!initialized)
            return UFA_ERR_NOT_INITIALIZED;
        if(!captured) {
            return UFA_ERR_NOT_CAPTURED;
        } else {
            byte[] tmpWsqData = new byte[maxSize];
            int tmpWsqSize[] = new int[4];
            int rt = SaveCaptureImageBufferToWSQBuffer(computeImageWidth(), computeImageHeight(), tmpWsqData, tmpWsqSize, maxSize, compressionRatio);
            if(rt == 0) {
                System.arraycopy(tmpWsqData, FLAG_OFF_A, wsqData, FLAG_OFF_A, tmpWsqSize[FLAG_OFF_A]);
                wsqSize[FLAG_OFF_A] = tmpWsqSize[FLAG_OFF_A];
            }
            return rt;
        }
    }

    /**
     * scanningResolution and reserved are passed as the native ppi and dpi arguments, and
     * everything else matches the plain WSQ export.
     */
    public int UFA_GetCaptureImageBufferToWSQBufferVar(byte[] wsqData, int wsqSize[], int maxSize, float compressionRatio, int scanningResolution, int reserved)
    {
        if(!initialized)
            return UFA_ERR_NOT_INITIALIZED;
        if(!captured) {
            return UFA_ERR_NOT_CAPTURED;
        } else {
            byte[] tmpWsqData = new byte[maxSize];
            int tmpWsqSize[] = new int[4];
            int rt = SaveCaptureImageBufferToWSQBufferVar(computeImageWidth(), computeImageHeight(), tmpWsqData, tmpWsqSize, maxSize, compressionRatio, scanningResolution, reserved);
            if(rt == 0) {
                System.arraycopy(tmpWsqData, FLAG_OFF_A, wsqData, FLAG_OFF_A, tmpWsqSize[FLAG_OFF_A]);
                wsqSize[FLAG_OFF_A] = tmpWsqSize[FLAG_OFF_A];
            }
            return rt;
        }
    }

    /**
     * invertBinary is passed as the native rotation argument. Only 0 and 180 are accepted, and any
     * other value gives UFA_ERR_INVALID_PARAMETERS.
     */
    public int UFA_GetCaptureImageBufferToWSQBufferVarEx(byte[] wsqData, int[] wsqSize, int maxSize, float compressionRatio, int scanningResolution, int reserved, int invertBinary)
    {
        if (!initialized) {
            return UFA_ERR_NOT_INITIALIZED;
        } else if (!captured) {
            return UFA_ERR_NOT_CAPTURED;
        } else if (invertBinary != 0 && invertBinary != 180) {
            return UFA_ERR_INVALID_PARAMETERS;
        } else {
            byte[] tmpWsqData = new byte[maxSize];
            int[] tmpWsqSize = new int[4];
            int rt = SaveCaptureImageBufferToWSQBufferVarEx(computeImageWidth(), computeImageHeight(), tmpWsqData, tmpWsqSize, maxSize, compressionRatio, scanningResolution, reserved, invertBinary);
            if (rt == UFA_OK) {
                System.arraycopy(tmpWsqData, FLAG_OFF_A, wsqData, FLAG_OFF_A, tmpWsqSize[FLAG_OFF_A]);
                wsqSize[FLAG_OFF_A] = tmpWsqSize[FLAG_OFF_A];
            }
            return rt;
        }
    }

    /**
     * This returns null when not initialized, when nothing is captured, or when the native export
     * fails.
     */
    public byte[] UFA_GetCaptureImageBufferToBMPBuffer()
    {
        if(!initialized){
            return null;
        }
        if(!captured) {
            return null;
        } else {
            // The buffer length comes from the native GetBMPFileSize for the current image size.
            byte bmpfile[] = new byte[GetBMPFileSize(computeImageWidth(), computeImageHeight())];
            int imageSize[] = new int[4];
            int rt = SaveCaptureImageBufferToBMPBuffer(computeImageWidth(), computeImageHeight(), bmpfile, imageSize);
            if(rt == 0)
                return bmpfile;
            else
                return null;
        }
    }

    public String UFA_GetVersionString()
    {
        return "BioMini Android SDK v1.3.000";
    }

    /**
     * Codes without a case, such as UFA_ERR_FILE_EXIST_ALREADY or UFA_ERR_NO_DEVICE, fall to
     * default and return "Code Error".
     */
    public String UFA_GetErrorString(int errorCode)
    {
        String retval = "Code Error";
        switch(errorCode){
        default:
            break;

        case 0:
            return "";

        case -1:
            return "ERROR";

        case -201:
            return "SDK is already initialized";

        case -202:
            return "SDK is not initialized";

        case -302:
            return "Extraction failed";

        case -213:
            return "There is no properly captured image";

        case -212:
            return "Capture failed";

        case -206:
            return "The USB permission is canceled. After re-plug the device and try Uninit > Find device > Init";

        case -205:
            return "No device. connecting a device, try Find Device first";

        case -102:
            return "License Error";

        case -111:
            return "Not supported operation";

        case -112:
            return "Invalid Parameter";

        case -411:
            return "Template type error";

        case -211:
            return "Capture is running";
        }
        return retval;
    }

    /**
     * Any product other than 1030, 1031 and 1033, and any unlisted register, maps to 0.
     */
    final int mapRegister(int register){
        int retval = 0;
        if(productId != 1031 && productId != 1033){
            if(productId == 1030){
                switch(register){
                    case REG_194_A:
                        retval = REG_194_A;
                    return retval;

                    case REG_201_A:
                        retval = REG_201_A;
                    return retval;

                    case REG_195:
                        return REG_195;

                    case REG_198:
                        return REG_198;
                }
                return retval;
            }
        } else{
            // For 1031 and 1033, 194 and 225 stay as they are, 201 becomes 219, and 195 becomes
            // 209.
            switch(register){
                case REG_194_A:
                    retval = REG_194_A;
                return retval;

                case REG_201_B:
                    retval = 219;
                return retval;

                case REG_225:
                    retval = REG_225;
                return retval;

                case REG_195:
                    retval = REG_209;
                return retval;

                // This case uses break instead of return and reaches the same final return with
                // 226.
                case REG_226:
                    retval = 226;
                break;
            }
        }
        return retval;
    }

    /**
     * The file is fileName plus ".bmp" in the public Pictures directory. When no BMP buffer is
     * available, nothing is written and the method falls through to UFA_OK.
     */
    public int UFA_SaveCaptureImageBufferToBMP(String fileName, boolean allowOverwrite)
    {
        byte[] bmpData = UFA_GetCaptureImageBufferToBMPBuffer();
        if(bmpData != null) {
            // mkdir creates only the last directory level, and failing to create it returns
            // UFA_ERROR.
            File FDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
            if (!FDir.exists() && !FDir.mkdir()){
                return UFA_ERROR;
            } else {
                String FPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + fileName + ".bmp";
                File FSave = new File(FPath);
                // An existing file is deleted and recreated only when allowOverwrite is set. An
                // IOException there is printed, and the write is still attempted.
                if(FSave.exists())
                    if(!allowOverwrite){
                        return UFA_ERR_FILE_EXIST_ALREADY;
                    } else {
                        try {
                            // If either the delete or the recreate reports failure, UFA_ERROR is
                            // returned.
                            if(!FSave.delete() || !FSave.createNewFile())
                                return UFA_ERROR;
                        }
                        catch(IOException e){
                            e.printStackTrace();
                        }
                    }
                else {
                    try {
                        if(!FSave.createNewFile())
                            return UFA_ERROR;
                    }
                    catch(IOException e1) {
                        e1.printStackTrace();
                        return UFA_ERROR;
                    }
                }
                try {
                    OutputStream FOut = new FileOutputStream(FSave);
                    FOut.write(bmpData);
                    FOut.flush();
                    FOut.close();
                }
                catch(FileNotFoundException e2) {
                    e2.printStackTrace();
                    return UFA_ERROR;
                }
                catch(Exception e3) {
                    return UFA_ERROR;
                }
            }
        }
        return UFA_OK;
    }


    /**
     * This and UFA_GetFPQuality pass straight to native code without checking initialization or
     * capture state.
     */
    public int UFA_GetFeatureNumber(byte encodedTemplate[], int templateSize, int FeatureNumber[]){
        return GetFeatureNumber(encodedTemplate, templateSize, FeatureNumber);
    }

    public int UFA_GetFPQuality(byte ImgBuf[], int inWidth, int inHeight, int getQuality[], int resolution){
        return GetFPQuality(ImgBuf, inWidth, inHeight, getQuality, resolution);
    }

    // Native (JNI) methods
    private native int init(UsbDevice dev);
    /**
     * Native teardown, skipped by UFA_Uninit for 1056 and 1057.
     */
    private native int uninit();
    private native int SetParameter(int param, int value);
    private native int SetTemplateType(int template_type);
    private native int Extract(byte template[], int templateSize[], int templateMaxSize, int s[]);
    private native int Verify(byte template1[], int t1size, byte template2[], int t2size,int s[]);
    private native int SaveCaptureImageBufferToWSQBuffer(int image_width, int image_height, byte wsqBuffer[], int wsqSize[], int max_wsq_buffer_size, float bitrate);
    private native int SaveCaptureImageBufferToWSQBufferVar(int image_width, int image_height, byte wsqBuffer[], int wsqSize[], int max_wsq_buffer_size, float bitrate, int ppi, int dpi);
    private native int SaveCaptureImageBufferToWSQBufferVarEx(int image_width, int image_height, byte wsqBuffer[], int wsqSize[], int max_wsq_buffer_size, float bitrate, int ppi, int dpi, int rotation);
    private native int SaveCaptureImageBufferToBMPBuffer(int ImageWidth, int ImageHeight, byte bmpFIle[], int FileSize[]);
    private native int GetBMPFileSize(int w, int h);
    private native int setESA(int Xstart, int Ystart, int delayX, int delayY, int addX, int addY);
    final native int GetOptimalExposureValue(byte imageA[], byte imageB[], byte imageC[], int width, int height, int startX, int startY, int endX, int endY, int target);
    final native int DetectFingerprintArea(byte src[], byte dst[], int blockWidth, int blockHeight, int width, int height, int threshold);
    /**
     * In the capture paths, Comp reads a full raw frame and writes a crop-sized frame such as
     * compFrameA or preprocessedFrame.
     */
    final native int Comp(byte src[], byte dst[]);
    final native int CheckCorrelation(byte previous[], byte current[], int threshold);
    private native int CheckCorrelationRAW(byte previous[], byte current[], int threshold);
    final native int GetPreprocessedImage(byte background[], byte image[], byte reference[], byte output[], float gain, float ratio, float clip, int mode, int option, int center, int margin);
    private native int BKCompensateSelf2D(byte src[], byte dst[], byte work[]);
    private native int CheckCorrelationOP(int result[], byte previous[], byte current[]);
    final native int CompOC4(byte src[], byte dst[], int width, int height);
    final native int ConvertImage2(byte src[], byte dst[], int width, int height);
    final native boolean IsOC4FingerTouch(byte image[], int mode, int thresholdA, int thresholdB, int size);
    private native int IsFingerOn(byte image[], int result[], double values[]);
    private native int HQSHPFiltering(byte src[], byte dst[], int width, int height);
    private native int OC4BrightnessCompensation(byte image[], int value);
    private native int SetOC4IsFingerParams(boolean enable);
    /**
     * This receives this instance along with the compensated image, the touch result and a
     * threshold from fingerOnParams.
     */
    final native boolean IsFingerOnOC4(BioMiniAndroid sdk, byte image[], int width, int height, boolean touched, int result[], int threshold);
    final native int OC4PostProcessing(byte image[], byte raw[], byte output[]);
    private native int GetFeatureNumber(byte template[], int templateSize, int featureNumber[]);
    private native int GetFPQuality(byte image[], int width, int height, int quality[], int resolution);
}
