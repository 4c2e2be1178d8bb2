/*
 * Checks through the library alone how a scanner is found and given USB permission, how it is
 * assigned, opened and closed, and how parameters and per-product information behave. Each test
 * gets its instance from Scanners.create, which sets no device, or Scanners.open, which returns
 * one already initialised. The device is prepared with ShadowScanner.attach, passing false where
 * the permission flow itself is checked. Permission answers go out as broadcasts that answer
 * delivers by idling the main looper. Registers and capture regions written by the library are
 * read back through ShadowScanner.
 */
package biomini.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import biomini.stubs.ShadowScanner;

import com.android.biomini.BioMiniAndroid;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Finding the scanner and USB permission, assigning it, opening it, parameters and information. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {
  /**
   * This is the action of the permission answer; the tests check that the library's receiver for
   * it exists only while a request is pending.
   */
  private static final String ACTION = "com.android.biomini.USB_PERMISSION";
  private final Application app = RuntimeEnvironment.getApplication();
  private final UsbManager usbManager = app.getSystemService(UsbManager.class);

  @Test
  public void findDeviceAsksPermissionAndAttachesTheScannerOnGrant() {
    BioMiniAndroid sdk = Scanners.create();
    // With no scanner attached, finding fails with -205.
    assertEquals(-205, sdk.UFA_FindDevice());

    UsbDevice device = ShadowScanner.attach(1031, false);
    AtomicInteger attached = new AtomicInteger();
    // The device callback has a single method, so incrementAndGet counts how often the library
    // reports an attached device.
    sdk.UFA_SetDeviceCallback(attached::incrementAndGet);
    assertEquals(0, sdk.UFA_FindDevice());
    // Finding succeeds once a supported scanner is present, but until permission arrives a
    // receiver is registered and Init still gives -205.
    assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ACTION)));
    assertEquals(-205, sdk.UFA_Init());

    // The grant is recorded in the USB manager and then broadcast. After it, exactly one attach
    // callback has run, the receiver is gone and Init succeeds.
    shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    answer(device, true);
    assertEquals(1, attached.get());
    assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ACTION)));
    assertEquals(0, sdk.UFA_Init());
    assertEquals(ShadowScanner.SERIAL, sdk.UFA_GetSerialNumber().trim());
  }

  @Test
  public void aDenialLeavesTheScannerUnset() {
    // Here the scanner is attached before the instance is created. A denial still removes the
    // receiver, makes no callback and leaves Init at -205.
    UsbDevice device = ShadowScanner.attach(1033, false);
    BioMiniAndroid sdk = Scanners.create();
    AtomicInteger attached = new AtomicInteger();
    sdk.UFA_SetDeviceCallback(attached::incrementAndGet);
    assertEquals(0, sdk.UFA_FindDevice());
    answer(device, false);
    assertEquals(0, attached.get());
    assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ACTION)));
    assertEquals(-205, sdk.UFA_Init());
  }

  @Test
  public void setDeviceChecksVendorProductAndPermission() {
    BioMiniAndroid sdk = Scanners.create();
    // Product 2000 is not accepted (-205), and a supported product without permission gives -206.
    // A fresh instance takes the -206 case so sdk stays unset for the grant case.
    assertEquals(-205, sdk.UFA_SetDevice(ShadowScanner.attach(2000, true)));
    assertEquals(-206, Scanners.create().UFA_SetDevice(ShadowScanner.attach(1030, false)));
    assertEquals(0, sdk.UFA_SetDevice(ShadowScanner.attach(1030, true)));
    assertEquals(0, sdk.UFA_Init());
    assertEquals(288, sdk.getImageWidth());
    // Setting null clears the device: the width reverts to -1 and Init fails as if no scanner had
    // been set.
    assertEquals(0, sdk.UFA_SetDevice(null));
    assertEquals(-1, sdk.getImageWidth());
    assertEquals(-205, sdk.UFA_Init());
  }

  @Test
  public void initAndUninitFollowTheirOrder() throws Exception {
    assertEquals(-205, Scanners.create().UFA_Init());
    // Scanners.open leaves the interface claimed and the instance initialised, so a second Init
    // gives -201. Uninit releases the claim.
    BioMiniAndroid sdk = Scanners.open(1030);
    assertTrue(ShadowScanner.claimed());
    assertEquals(-201, sdk.UFA_Init());
    assertEquals(0, sdk.UFA_Uninit());
    assertFalse(ShadowScanner.claimed());
    // After Uninit, a second Uninit and SetParameter both give -202, so parameters need an
    // initialised instance.
    assertEquals(-202, sdk.UFA_Uninit());
    assertEquals(-202, sdk.UFA_SetParameter(sdk.UFA_PARAM_TIMEOUT, 1));
  }

  @Test
  public void sensorParametersComeFromTheScannerOrItsDefaults() throws Exception {
    // Exposure written with each capture region: 1031 holds 300; the 1033 memory holds 0xFFFF,
    // so its default 330 is used.
    int[][] exposures = {{1031, 300}, {1033, 330}};
    // Each product is opened, captured once and uninitialised, so the next iteration starts from a
    // released scanner.
    for (int[] exposure : exposures) {
      BioMiniAndroid sdk = Scanners.open(exposure[0]);
      ShadowScanner.placeFinger(Scanners.FINGER_A);
      // A 320 by 480 buffer is large enough for either product's image, for example 288 by 340 =
      // 97920 bytes for 1033.
      assertEquals(0, sdk.UFA_CaptureSingle(new byte[320 * 480]));
      byte[] region = ShadowScanner.captureRegion();
      // The region's first two bytes hold the exposure high byte first; for example, 0x01 0x2C
      // gives 300. Bytes 12-13 hold 1023 for both products.
      assertEquals(exposure[1], (region[0] & 0xFF) << 8 | region[1] & 0xFF);
      assertEquals(1023, (region[12] & 0xFF) << 8 | region[13] & 0xFF);
      sdk.UFA_Uninit();
    }
  }

  @Test
  public void parametersAreClampedOrRefused() throws Exception {
    BioMiniAndroid sdk = Scanners.open(1031);
    // Each row is set and then read back. Out-of-range values are clamped, for example sensitivity
    // 9 to 7 and security level 0 to 1. Scanning mode and auto-rotate refuse 2 with -112 and keep
    // the value they had.
    int[][] cases = {
        // parameter, value set, result, value read
        {sdk.UFA_PARAM_TIMEOUT, -5, 0, 0},
        {sdk.UFA_PARAM_SENSITIVITY, 9, 0, 7},
        {sdk.UFA_PARAM_SENSITIVITY, -1, 0, 0},
        {sdk.UFA_PARAM_SCANNING_MODE, 2, -112, 1},
        {sdk.UFA_PARAM_SCANNING_MODE, 0, 0, 0},
        {sdk.UFA_PARAM_FAST_MODE, 5, 0, 1},
        {sdk.UFA_PARAM_SECURITY_LEVEL, 0, 0, 1},
        {sdk.UFA_PARAM_SECURITY_LEVEL, 8, 0, 7},
        {sdk.UFA_PARAM_DETECT_FAKE, 9, 0, 5},
        {sdk.UFA_PARAM_AUTO_ROTATE, 2, -112, 0},
        {sdk.UFA_PARAM_AUTO_ROTATE, 1, 0, 1},
    };
    int[] value = new int[1];
    for (int[] c : cases) {
      assertEquals("parameter " + c[0] + " = " + c[1], c[2], sdk.UFA_SetParameter(c[0], c[1]));
      assertEquals(0, sdk.UFA_GetParameter(c[0], value));
      assertEquals("parameter " + c[0] + " = " + c[1], c[3], value[0]);
    }
    // An unknown parameter id gives -1 for both set and get.
    assertEquals(-1, sdk.UFA_SetParameter(999, 1));
    assertEquals(-1, sdk.UFA_GetParameter(999, value));
    assertEquals(0, sdk.UFA_SetTemplateType(sdk.UFA_TEMPLATE_TYPE_ANSI378));
    assertEquals(0, sdk.UFA_GetTemplateType(value));
    // After UFA_TEMPLATE_TYPE_ANSI378 is set, the type reads back as 2003.
    assertEquals(2003, value[0]);

    // With timeout 0 the capture keeps running, and SetParameter is refused with -211 while it
    // does. The abort stops the capture before the test ends.
    sdk.UFA_SetParameter(sdk.UFA_PARAM_TIMEOUT, 0);
    assertEquals(0, sdk.UFA_StartCapturing());
    assertEquals(-211, sdk.UFA_SetParameter(sdk.UFA_PARAM_SENSITIVITY, 3));
    assertEquals(0, sdk.UFA_AbortCapturing());
  }

  @Test
  public void captureFrameWritesEachProductsRegisters() {
    BioMiniAndroid sdk = Scanners.open(1031);
    // Opening 1031 writes 8 and 253 to registers 4 and 5, and the low frame rate rewrites them as
    // 12 and 14. 1033 uses registers 32-34 instead, and opening 1030 sets register 72 to 199.
    assertEquals(8, ShadowScanner.register(4));
    assertEquals(253, ShadowScanner.register(5));
    sdk.UFA_SetCaptureFrame(sdk.FRAME_RATE_LOW);
    assertEquals(12, ShadowScanner.register(4));
    assertEquals(14, ShadowScanner.register(5));

    sdk = Scanners.open(1033);
    assertEquals(32, ShadowScanner.register(32));
    sdk.UFA_SetCaptureFrame(sdk.FRAME_RATE_ELOW);
    assertEquals(48, ShadowScanner.register(32));
    assertEquals(255, ShadowScanner.register(33));
    assertEquals(117, ShadowScanner.register(34));

    Scanners.open(1030);
    assertEquals(199, ShadowScanner.register(72));
  }

  @Test
  public void informationPerProductAndMode() throws Exception {
    BioMiniAndroid sdk = Scanners.open(1033);
    assertEquals("BioMini Android SDK v1.3.000", sdk.UFA_GetVersionString());
    assertEquals("Capture failed", sdk.UFA_GetErrorString(-212));
    assertEquals("Code Error", sdk.UFA_GetErrorString(7));
    // isSupported checks vendor and product together: 1033 passes with vendor 5841, 1056 does not,
    // and vendor 1234 fails even with 1031.
    assertTrue(BioMiniAndroid.isSupported(5841, 1033));
    assertFalse(BioMiniAndroid.isSupported(5841, 1056));
    assertFalse(BioMiniAndroid.isSupported(1234, 1031));
    assertEquals(288, sdk.getImageWidth());
    assertEquals(340, sdk.getImageHeight());
    // The full scanning mode enlarges the 1033 image from 288x340 to 315x354, and capture fills
    // the larger buffer. More than 20% dark pixels shows that a finger was imaged.
    sdk.UFA_SetParameter(sdk.UFA_PARAM_SCANNING_MODE, BioMiniAndroid.PLUS2_SCANNING_MODE_FULL);
    assertEquals(315, sdk.getImageWidth());
    assertEquals(354, sdk.getImageHeight());
    ShadowScanner.placeFinger(Scanners.FINGER_A);
    byte[] image = new byte[315 * 354];
    assertEquals(0, sdk.UFA_CaptureSingle(image));
    assertTrue(Scanners.darkPercent(image, image.length) > 20);
  }

  /** The system's answer to a permission request, delivered on the main looper. */
  private void answer(UsbDevice device, boolean granted) {
    // The intent carries the grant flag and the device, as a system answer does. Idling the main
    // looper delivers it to the library's receiver before answer returns.
    app.sendBroadcast(new Intent(ACTION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
        .putExtra(UsbManager.EXTRA_DEVICE, device));
    ShadowLooper.idleMainLooper();
  }
}
