/*
 * Streaming tests for BioMiniAndroid. They start continuous capture with a callback, wait past
 * twelve bare frames, place a finger and wait for a finger-on frame of the expected size. Then
 * they abort and check that the callbacks and scanner frames stop without errors. The helper is
 * run for several product ids.
 */
package biomini.tests;

import static biomini.tests.Scanners.FINGER_A;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biomini.stubs.ShadowScanner;

import com.android.biomini.BioMiniAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Streaming capture: a callback per frame, the finger placed mid-stream, until aborted. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
  @Test
  public void pairedFrameLoopsStreamPastTheRingAndSeeTheFinger() throws Exception {
    stream(1031, 320, 480);
    stream(1033, 288, 340);
  }

  @Test
  public void oc4LoopsStreamAndSeeTheFinger() throws Exception {
    stream(1030, 288, 320);
  }

  @Test
  public void commandScannerStreamsPreviewsThenTheCapturedImage() throws Exception {
    stream(1056, 320, 480);
  }

  private static void stream(int product, int width, int height) throws Exception {
    BioMiniAndroid sdk = Scanners.open(product);
    Scanners.Frames frames = new Scanners.Frames();
    assertEquals(0, sdk.UFA_SetCallback(frames));
    // With timeout 0, the test expects streaming to go on, with no error, until it is aborted.
    assertEquals(0, sdk.UFA_SetParameter(sdk.UFA_PARAM_TIMEOUT, 0));
    assertEquals(0, sdk.UFA_StartCapturing());
    assertTrue(sdk.UFA_IsCapturing());
    // Starting a second time while capturing returns -211.
    assertEquals(-211, sdk.UFA_StartCapturing());

    // Past twelve frames the ring wraps and the frame count restarts.
    Scanners.await("bare frames", () -> frames.fingerOn.size() >= 14);
    assertFalse(frames.fingerOn.contains(true));
    ShadowScanner.placeFinger(FINGER_A);
    Scanners.await("the finger", () -> frames.lastFinger != null);
    assertEquals(width, frames.width);
    assertEquals(height, frames.height);
    // The reported width times height is used as the length, so only the delivered image's pixels
    // are counted.
    assertTrue(Scanners.darkPercent(frames.lastFinger, width * height) > 20);
    assertTrue(sdk.UFA_IsCapturing());

    assertEquals(0, sdk.UFA_AbortCapturing());
    Scanners.await("the end of capturing", () -> !sdk.UFA_IsCapturing());
    int scannerFrames = ShadowScanner.frames();
    Scanners.awaitIdle();
    int callbacks = frames.fingerOn.size();
    Thread.sleep(300);
    // Once idle, no further callback may arrive during a further 300 ms.
    assertEquals(callbacks, frames.fingerOn.size());
    // Fewer than 50 scanner frames may follow the moment capturing was reported as ended.
    assertTrue(ShadowScanner.frames() - scannerFrames < 50);
    assertTrue(frames.errors.isEmpty());
    assertEquals(0, sdk.UFA_Uninit());
  }
}
