/*
 * Helpers that attach a scanner of a given product id through ShadowScanner, build a
 * BioMiniAndroid on a Robolectric activity, and find and initialise the device. Frames collects
 * the library's callbacks for the test thread to read. await and awaitIdle poll, with a 60 second
 * limit, until a condition holds or until no new scanner frames appear.
 */
package biomini.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import biomini.stubs.ShadowScanner;

import com.android.biomini.BioMiniAndroid;
import com.android.biomini.IBioMiniCallback;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Opens the library on an attached scanner stand-in, and records capture callbacks. */
final class Scanners {
  static final File FINGER_A = new File("samples/finger-a.png");
  static final File FINGER_A2 = new File("samples/finger-a2.png");
  static final File FINGER_B = new File("samples/finger-b.png");

  static BioMiniAndroid create() {
    return new BioMiniAndroid(Robolectric.buildActivity(Activity.class).setup().get());
  }

  static BioMiniAndroid open(int product) {
    ShadowScanner.attach(product, true);
    BioMiniAndroid sdk = create();
    // FindDevice has to succeed before Init. Both return 0 on success, so a failure stops the test
    // here rather than at a later call.
    assertEquals(0, sdk.UFA_FindDevice());
    assertEquals(0, sdk.UFA_Init());
    return sdk;
  }

  /** Share of pixels darker than mid-gray, in percent. */
  static int darkPercent(byte[] image, int length) {
    int dark = 0;
    for (int i = 0; i < length; i++) {
      dark += (image[i] & 0xFF) < 128 ? 1 : 0;
    }
    // length must be positive. For example, 40000 dark pixels out of 153600 gives 4000000 / 153600
    // = 26.
    return dark * 100 / length;
  }

  static void await(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.nanoTime() + 60_000_000_000L;
    // The condition is checked before the deadline, so a condition that already holds returns
    // without sleeping. Otherwise it is polled again every 5 ms until the deadline fails the
    // assertion.
    while (!condition.getAsBoolean()) {
      assertTrue("waiting for " + what, System.nanoTime() < end);
      Thread.sleep(5);
    }
  }

  /** Waits until the scanner has made no frame for 300 ms, so the capture loops have ended. */
  static void awaitIdle() throws InterruptedException {
    // Each poll itself spans 300 ms, so this returns only after one whole 300 ms window with no
    // new frame.
    await("the capture loops to end", () -> {
      int before = ShadowScanner.frames();
      try {
        Thread.sleep(300);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      return ShadowScanner.frames() == before;
    });
  }

  static final class Frames implements IBioMiniCallback {
    /**
     * Thread-safe lists and volatile fields let the test thread see what the callback wrote.
     */
    final List<Boolean> fingerOn = new CopyOnWriteArrayList<>();
    final List<String> errors = new CopyOnWriteArrayList<>();
    volatile byte[] lastFinger;
    volatile int width;
    volatile int height;

    @Override
    public void onCaptureCallback(byte[] image, int width, int height, int resolution, boolean isFingerOn) {
      this.width = width;
      this.height = height;
      if (isFingerOn) {
        lastFinger = image.clone();
      }
      fingerOn.add(isFingerOn);
    }

    @Override
    public void onErrorOccurred(String msg) {
      errors.add(msg);
    }
  }

  private Scanners() {}
}
