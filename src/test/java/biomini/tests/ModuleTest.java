/*
 * Tests the device module through its implementation object: plugging with and without a usable
 * context, which devices it lists, capture outcomes, freeing devices, and how the permission
 * manager waits. Each test starts with a fresh activity as NCore's context, and tearDown unplugs
 * the module and clears the context. Most captures go through capture, which runs on a second
 * thread while the main thread answers the USB permission request, and rethrows any failure as an
 * AssertionError. The scanner field holds the device attached by plug, so capture can grant
 * permission for that same device.
 */
package biomini.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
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
import com.pelnenor.devices.fscanners.suprema.biomini.UsbDevicePermissionManager;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1.FScannerPreview;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

import java.io.File;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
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
  private static final String PERMISSION_ACTION = "com.android.biomini.USB_PERMISSION";
  /**
   * tearDown unplugs this module after every test, whatever the test plugged.
   */
  private final NDMModuleV1Impl module = NDMSupremaBioMini.moduleOf().getImpl();
  private Activity activity;
  /**
   * This field is set by plug and by the permission test, and capture grants permission for this
   * device.
   */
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
    // With no context set, plug throws NullPointerException.
    assertThrows(NullPointerException.class, () -> module.plug(null));
  }

  @Test
  public void plugWithContextNotActivityIsRefused() {
    NCore.setContext(RuntimeEnvironment.getApplication());
    // An application context is refused with IllegalArgumentException, so plug accepts only an
    // activity.
    assertThrows(IllegalArgumentException.class, () -> module.plug(null));
  }

  @Test
  public void listsOnlySupportedProducts() {
    plug(true);
    // A 1056 of the same vendor is not listed, so the list holds only the scanner; removing the
    // scanner then leaves it empty.
    addOtherDevice(1056);
    assertEquals(1, module.updateDeviceList().size());
    shadowOf(usbManager()).removeUsbDevice(scanner);
    assertTrue(module.updateDeviceList().isEmpty());
  }

  @Test
  public void keepsKnownDevice() {
    plug(true);
    // Updating the list again keeps the same handle for the known device, and its id stays the
    // fixed string checked below.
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
    // The finger is placed on the third preview, so the earlier previews see none. The image must
    // be 320x480 with more than a fifth of its pixels dark, that is, above 30720.
    NBiometricStatus status = capture(new Pointer(1), 10000, images, (d, info, image, s, p) -> {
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
    // The scanner stays claimed after capture until freeDevice releases it.
    assertTrue(ShadowScanner.claimed());
    module.freeDevice(module.getDevices().get(0));
    assertFalse(ShadowScanner.claimed());
  }

  @Test
  public void cancelFromAnotherThreadGivesCanceled() throws Exception {
    plug(false);
    Pointer handle = module.getDevices().get(0).getHandle();
    Pointer param = new Pointer(2);
    // The latch counts previews. After three, the other thread cancels with the same param pointer
    // given to capture, which then ends as CANCELED with no image.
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
    assertEquals(NBiometricStatus.CANCELED, capture(param, 10000, images, (d, info, image, s, p) -> {
      previews.countDown();
      return s;
    }));
    assertNull(images[0]);
    // The bounded join followed by the isAlive check fails the test instead of hanging if the
    // canceller never ends.
    canceller.join(10000);
    assertFalse(canceller.isAlive());
  }

  @Test
  public void captureWithNoFingerEndsAtTheTimeout() throws Exception {
    plug(false);
    NImage[] images = new NImage[1];
    // No finger is ever placed, so the 300 ms timeout ends capture with TIMEOUT and no image.
    assertEquals(NBiometricStatus.TIMEOUT, capture(new Pointer(5), 300, images, (d, info, image, s, p) -> s));
    assertNull(images[0]);
  }

  @Test
  public void previewFailureReachesTheCaller() {
    plug(false);
    // An exception from the preview ends the capture; capture wraps it in an AssertionError whose
    // cause keeps the original message.
    AssertionError error = assertThrows(AssertionError.class, () -> capture(new Pointer(6), 10000,
        new NImage[1], (d, info, image, s, p) -> {
          throw new IllegalStateException("preview failed");
        }));
    assertEquals("preview failed", error.getCause().getMessage());
  }

  @Test
  public void freeingAnIdleDeviceWhileAnotherCapturesDoesNotFail() {
    // Permission is granted at attach, so this capture runs on the test thread without capture's
    // answering loop. freeError keeps any throwable from freeDevice so it can be checked after the
    // capture fails.
    plug(true);
    Pointer handle = module.getDevices().get(0).getHandle();
    addOtherDevice(1033);
    AtomicReference<Throwable> freeError = new AtomicReference<>();
    // Freeing shuts the shared API down, so the capture itself then fails.
    assertThrows(IllegalStateException.class, () -> module.captureFScanner(handle, new NObject(),
        NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], true, 10000,
        new NFAttributes[1], new NImage[1], 1, (d, i, im, s, p) -> {
          for (NDMDevice idle : module.updateDeviceList()) {
            if (!idle.getHandle().equals(handle)) {
              try {
                module.freeDevice(idle);
              } catch (Throwable t) {
                freeError.set(t);
              }
            }
          }
          return s;
        }, new Pointer(7)));
    assertNull(freeError.get());
  }

  @Test
  public void permissionWaitEndsOnAnAnswerBeforeItOrAnInterrupt() throws Exception {
    // The scanner is attached with false, so the permission request must wait for an answer.
    scanner = ShadowScanner.attach(1031, false);
    // A PendingIntent for the same action. blockedOn compares by identity, so the test relies on
    // the manager locking this very object.
    PendingIntent answer = PendingIntent.getBroadcast(activity, 0, new Intent(PERMISSION_ACTION), 0);
    AtomicBoolean interrupted = new AtomicBoolean();
    Thread early;
    synchronized (answer) {
      early = requestPermission(interrupted);
      // The requester has asked and waits for the lock held here: the answer comes first.
      while (early.isAlive() && !blockedOn(early, answer)) {
        Thread.sleep(5);
      }
      // The answer carries no extras; the requester is expected to end on it whether or not
      // permission was granted.
      activity.sendBroadcast(new Intent(PERMISSION_ACTION));
      ShadowLooper.idleMainLooper();
    }
    // Once the lock is released, the requester must return within 5 s on the answer that came
    // before it began waiting.
    early.join(5000);
    assertFalse("answer lost", early.isAlive());

    // The second request gets no answer and is interrupted once it is WAITING. It must end with
    // its interrupt flag still set.
    Thread waiting = requestPermission(interrupted);
    while (waiting.isAlive() && waiting.getState() != Thread.State.WAITING) {
      Thread.sleep(5);
    }
    waiting.interrupt();
    waiting.join(5000);
    assertTrue(interrupted.get());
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

  private void addOtherDevice(int product) {
    // A second device from the same vendor, on a bus path of its own, with the given product
    // number.
    UsbDevice other = new UsbDevice.Builder("/dev/bus/usb/001/003", ShadowScanner.VENDOR_ID, product,
        0, 0, 0, null, null, "1.0", new UsbConfiguration[0], null, false, false, false, false, false)
        .build(new IUsbSerialReader.Default());
    shadowOf(usbManager()).addOrUpdateUsbDevice(other, true);
  }

  /** Asks for the scanner's permission on a thread of its own; notes whether it ends interrupted. */
  private Thread requestPermission(AtomicBoolean interrupted) {
    Thread thread = new Thread(() -> {
      new UsbDevicePermissionManager(activity).requestPermision(ShadowScanner.VENDOR_ID, 1031);
      interrupted.set(Thread.currentThread().isInterrupted());
    });
    // The thread is a daemon, so a requester that never returns cannot keep the JVM from exiting.
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  private static boolean blockedOn(Thread thread, Object lock) {
    // getLockInfo names the monitor the thread is blocked on or waiting for, and the identity hash
    // codes tell whether it is this lock.
    LockInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId()).getLockInfo();
    return info != null && info.getIdentityHashCode() == System.identityHashCode(lock);
  }

  private UsbManager usbManager() {
    return activity.getSystemService(UsbManager.class);
  }

  /**
   * Captures on a thread of its own while this (main) thread answers the USB permission request:
   * once the capture waits, grants the permission and broadcasts the answer, again while it still
   * waits, then idles the main looper until the capture ends and the scanner makes no more frames.
   */
  private NBiometricStatus capture(Pointer param, int timeout, NImage[] images, FScannerPreview preview)
      throws Exception {
    // Capture always uses the first listed device; scanner must already have been set by plug.
    Pointer handle = module.getDevices().get(0).getHandle();
    AtomicReference<Object> result = new AtomicReference<>();
    // Any throwable is stored in result rather than escaping the thread, so the main thread can
    // rethrow it after the loops.
    Thread thread = new Thread(() -> {
      try {
        result.set(module.captureFScanner(handle, new NObject(), NFImpressionType.LIVE_SCAN_PLAIN,
            NFPosition.UNKNOWN, new NFPosition[0], true, timeout, new NFAttributes[1], images, 1,
            preview, param));
      } catch (Throwable t) {
        result.set(t);
      }
    });
    thread.start();
    // One 60 s deadline bounds both loops, so a stuck capture fails the assertion below instead of
    // hanging.
    long deadline = System.currentTimeMillis() + 60000;
    while (thread.isAlive() && thread.getState() != Thread.State.WAITING
        && System.currentTimeMillis() < deadline) {
      Thread.sleep(10);
    }
    // The permission is recorded once the capture waits. The broadcast is then sent again on every
    // pass in which the thread is still seen WAITING.
    shadowOf(usbManager()).addOrUpdateUsbDevice(scanner, true);
    while (thread.isAlive() && System.currentTimeMillis() < deadline) {
      if (thread.getState() == Thread.State.WAITING) {
        activity.getApplicationContext().sendBroadcast(new Intent(PERMISSION_ACTION)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
            .putExtra(UsbManager.EXTRA_DEVICE, scanner));
      }
      // Idling the main looper delivers pending broadcasts, and the 20 ms join paces the loop.
      ShadowLooper.idleMainLooper();
      thread.join(20);
    }
    assertFalse("capture still running", thread.isAlive());
    // The library's abort does not wait for its capture threads: let them stop before unplugging.
    Scanners.awaitIdle();
    // A stored throwable becomes the cause of an AssertionError, which
    // previewFailureReachesTheCaller reads back.
    if (result.get() instanceof Throwable) {
      throw new AssertionError("capture failed", (Throwable) result.get());
    }
    return (NBiometricStatus) result.get();
  }
}
