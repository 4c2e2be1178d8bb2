package biomini.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import biomini.stubs.ShadowScanner;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.fscanners.suprema.biomini.NDMSupremaBioMini;
import com.pelnenor.devices.impl.NDMInterfaceV1.FScannerPreview;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
  private final NDMModuleV1Impl module = NDMSupremaBioMini.moduleOf().getImpl();
  private Activity activity;
  private UsbDevice scanner;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    NCore.setContext(activity);
  }

  @After
  public void tearDown() {
    module.unplug();
    NCore.setContext(null);
  }

  @Test
  public void plugWithoutContextIsRefused() {
    NCore.setContext(null);
    assertThrows(NullPointerException.class, () -> module.plug(null));
  }

  @Test
  public void plugWithContextNotActivityIsRefused() {
    NCore.setContext(RuntimeEnvironment.getApplication());
    assertThrows(IllegalArgumentException.class, () -> module.plug(null));
  }

  @Test
  public void listsOnlySupportedProducts() {
    plug(true);
    UsbDevice other = new UsbDevice.Builder("/dev/bus/usb/001/003", ShadowScanner.VENDOR_ID, 1056,
        0, 0, 0, null, null, "1.0", new UsbConfiguration[0], null, false, false, false, false, false)
        .build(new IUsbSerialReader.Default());
    shadowOf(usbManager()).addOrUpdateUsbDevice(other, true);
    assertEquals(1, module.updateDeviceList().size());
    shadowOf(usbManager()).removeUsbDevice(scanner);
    assertTrue(module.updateDeviceList().isEmpty());
  }

  @Test
  public void keepsKnownDevice() {
    plug(true);
    Pointer handle = module.getDevices().get(0).getHandle();
    assertEquals(1, module.updateDeviceList().size());
    assertEquals(handle, module.getDevices().get(0).getHandle());
    assertEquals("SupremaBioMini #1002", module.getDeviceId(handle));
  }

  @Test
  public void captureReturnsFingerImage() throws Exception {
    plug(false);
    AtomicInteger previews = new AtomicInteger();
    NImage[] images = new NImage[1];
    NBiometricStatus status = capture(new Pointer(1), images, (d, info, image, s, p) -> {
      if (previews.incrementAndGet() == 3) {
        try {
          ShadowScanner.placeFinger(new File("samples/finger-a.png"));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
      return s;
    });
    assertEquals(NBiometricStatus.OK, status);
    NImage image = images[0];
    assertEquals(320, image.getWidth());
    assertEquals(480, image.getHeight());
    int dark = 0;
    for (byte pixel : image.toArray()) {
      dark += (pixel & 0xFF) < 128 ? 1 : 0;
    }
    assertTrue("ridges in " + dark + " dark pixels", dark > 320 * 480 / 5);
    assertTrue(ShadowScanner.claimed());
    module.freeDevice(module.getDevices().get(0));
    assertFalse(ShadowScanner.claimed());
  }

  @Test
  public void cancelFromAnotherThreadGivesCanceled() throws Exception {
    plug(false);
    Pointer handle = module.getDevices().get(0).getHandle();
    Pointer param = new Pointer(2);
    CountDownLatch previews = new CountDownLatch(3);
    Thread canceller = new Thread(() -> {
      try {
        previews.await();
        module.cancelBiometricDevice(handle, param);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    canceller.start();
    NImage[] images = new NImage[1];
    assertEquals(NBiometricStatus.CANCELED, capture(param, images, (d, info, image, s, p) -> {
      previews.countDown();
      return s;
    }));
    assertNull(images[0]);
    canceller.join(10000);
    assertFalse(canceller.isAlive());
  }

  @Test
  public void nonAutomaticCaptureIsRefused() {
    plug(true);
    Pointer handle = module.getDevices().get(0).getHandle();
    assertThrows(UnsupportedOperationException.class, () -> module.captureFScanner(handle,
        new NObject(), NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0],
        false, 10000, new NFAttributes[1], new NImage[1], 1, (d, i, im, s, p) -> s, new Pointer(3)));
  }

  private void plug(boolean permission) {
    scanner = ShadowScanner.attach(1031, permission);
    module.plug(null);
  }

  private UsbManager usbManager() {
    return activity.getSystemService(UsbManager.class);
  }

  /**
   * Captures on a thread of its own while this (main) thread answers the USB permission request:
   * once the capture waits, grants the permission and broadcasts the answer, again while it still
   * waits, then idles the main looper until the capture ends and the scanner makes no more frames.
   */
  private NBiometricStatus capture(Pointer param, NImage[] images, FScannerPreview preview)
      throws Exception {
    Pointer handle = module.getDevices().get(0).getHandle();
    AtomicReference<Object> result = new AtomicReference<>();
    Thread thread = new Thread(() -> {
      try {
        result.set(module.captureFScanner(handle, new NObject(), NFImpressionType.LIVE_SCAN_PLAIN,
            NFPosition.UNKNOWN, new NFPosition[0], true, 10000, new NFAttributes[1], images, 1,
            preview, param));
      } catch (Throwable t) {
        result.set(t);
      }
    });
    thread.start();
    long deadline = System.currentTimeMillis() + 60000;
    while (thread.isAlive() && thread.getState() != Thread.State.WAITING
        && System.currentTimeMillis() < deadline) {
      Thread.sleep(10);
    }
    shadowOf(usbManager()).addOrUpdateUsbDevice(scanner, true);
    while (thread.isAlive() && System.currentTimeMillis() < deadline) {
      if (thread.getState() == Thread.State.WAITING) {
        activity.getApplicationContext().sendBroadcast(new Intent("com.android.biomini.USB_PERMISSION")
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
            .putExtra(UsbManager.EXTRA_DEVICE, scanner));
      }
      ShadowLooper.idleMainLooper();
      thread.join(20);
    }
    assertFalse("capture still running", thread.isAlive());
    // The library's abort does not wait for its capture threads: let them stop before unplugging.
    Scanners.awaitIdle();
    if (result.get() instanceof Throwable) {
      throw new AssertionError("capture failed", (Throwable) result.get());
    }
    return (NBiometricStatus) result.get();
  }
}
