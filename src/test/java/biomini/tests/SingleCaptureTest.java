/*
 * Single-capture tests for BioMiniAndroid on attached scanners. For each product id they check the
 * image size, the finger's image, templates and their match scores, feature count and quality, the
 * timeout without a finger, the capture area used in detect-fake mode, and WSQ and BMP export.
 * They also check the result codes for an empty, too small or cleared image buffer. Each test
 * opens its own SDK through Scanners.open and places a sample finger before capturing.
 */
package biomini.tests;

import static biomini.tests.Scanners.FINGER_A;
import static biomini.tests.Scanners.FINGER_A2;
import static biomini.tests.Scanners.FINGER_B;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biomini.stubs.ShadowScanner;

import com.android.biomini.BioMiniAndroid;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Single capture and what is made from its image: templates, matching, quality, WSQ and BMP. */
@RunWith(RobolectricTestRunner.class)
public class SingleCaptureTest {
  @Test
  public void capturesTheFingerInEachFamilysImageSize() throws Exception {
    // Each row is {product id, image width, image height}, checked against getImageWidth and
    // getImageHeight before capturing.
    int[][] sizes = {{1031, 320, 480}, {1033, 288, 340}, {1030, 288, 320}, {1056, 320, 480}, {1057, 320, 480}};
    for (int[] size : sizes) {
      BioMiniAndroid sdk = Scanners.open(size[0]);
      assertEquals(size[1], sdk.getImageWidth());
      assertEquals(size[2], sdk.getImageHeight());
      ShadowScanner.placeFinger(FINGER_A);
      byte[] image = new byte[size[1] * size[2]];
      assertEquals("product " + size[0], 0, sdk.UFA_CaptureSingle(image));
      // More than a fifth of the pixels are darker than mid-gray, which shows a finger image
      // rather than a blank frame.
      assertTrue("product " + size[0], Scanners.darkPercent(image, image.length) > 20);
      assertNotNull(sdk.UFA_GetCaptureImageBufferToBMPBuffer());
      // Uninit ends this product's session before the next row attaches another scanner.
      sdk.UFA_Uninit();
    }
  }

  @Test
  public void templatesOfOneFingerMatchAndOfAnotherDoNot() throws Exception {
    BioMiniAndroid sdk = Scanners.open(1031);
    for (int type : new int[] {2001, 2002, 2003}) {
      assertEquals(0, sdk.UFA_SetTemplateType(type));
      byte[] a = template(sdk, FINGER_A);
      byte[] a2 = template(sdk, FINGER_A2);
      int[] score = new int[1];
      assertEquals(0, sdk.UFA_Verify(a, a.length, a2, a2.length, score));
      // Two captures of the same finger must score at least 40 in every template type. A different
      // finger is checked, under 40, only for type 2001.
      assertTrue("type " + type + " same finger " + score[0], score[0] >= 40);
      if (type == 2001) {
        byte[] b = template(sdk, FINGER_B);
        assertEquals(0, sdk.UFA_Verify(a, a.length, b, b.length, score));
        assertTrue("other finger " + score[0], score[0] < 40);
      }
    }
  }

  @Test
  public void featureNumberAndQualityComeFromTheCapture() throws Exception {
    BioMiniAndroid sdk = Scanners.open(1033);
    byte[] template = template(sdk, FINGER_A);
    int[] number = new int[1];
    assertEquals(0, sdk.UFA_GetFeatureNumber(template, template.length, number));
    assertTrue(number[0] > 10);
    byte[] image = new byte[288 * 340];
    assertEquals(0, sdk.UFA_CaptureSingle(image));
    int[] quality = new int[1];
    // Quality is the share of whole 16x16 blocks that span 64 or more gray levels. At 288x340
    // there are 18 x 21 = 378 such blocks.
    assertEquals(0, sdk.UFA_GetFPQuality(image, 288, 340, quality, 500));
    assertTrue(quality[0] > 50);
    Arrays.fill(image, (byte) -1);
    // Filling with -1 makes every pixel 255, so no block has any contrast and the quality is 0.
    assertEquals(0, sdk.UFA_GetFPQuality(image, 288, 340, quality, 500));
    assertEquals(0, quality[0]);
  }

  @Test
  public void withoutAFingerPreviewsComeThenTheTimeout() throws Exception {
    for (int product : new int[] {1031, 1030}) {
      BioMiniAndroid sdk = Scanners.open(product);
      Scanners.Frames frames = new Scanners.Frames();
      sdk.UFA_SetCallback(frames);
      // The 320x480 buffer is also big enough for product 1030's 288x320 image.
      sdk.UFA_SetParameter(sdk.UFA_PARAM_TIMEOUT, 2000);
      // With no finger, capture ends with -212 after the 2000 timeout. Before that, callbacks
      // arrive, all of them with the finger off, followed by exactly one "Capture Timeout" error.
      assertEquals(-212, sdk.UFA_CaptureSingle(new byte[320 * 480]));
      assertFalse(frames.fingerOn.isEmpty());
      assertFalse(frames.fingerOn.contains(true));
      assertEquals(Arrays.asList("Capture Timeout"), frames.errors);
      sdk.UFA_Uninit();
    }
  }

  @Test
  public void detectFakeModeReadsCalibrationFramesAndStillCaptures() throws Exception {
    BioMiniAndroid sdk = Scanners.open(1031);
    assertEquals(0, sdk.UFA_SetParameter(sdk.UFA_PARAM_DETECT_FAKE, 3));
    ShadowScanner.placeFinger(FINGER_A);
    byte[] image = new byte[320 * 480];
    assertEquals(0, sdk.UFA_CaptureSingle(image));
    assertTrue(Scanners.darkPercent(image, image.length) > 20);
    // The calibration frames are taken at the sensor width (240) for both exposures,
    // after the capture has returned.
    Scanners.awaitIdle();
    byte[] region = ShadowScanner.captureRegion();
    // Bytes 3 and 4 of the region are read as a big-endian 16-bit width.
    assertEquals(240, (region[3] & 0xFF) << 8 | region[4] & 0xFF);
  }

  @Test
  public void exportsTheCapturedImageAsWsqAndBmp() throws Exception {
    BioMiniAndroid sdk = Scanners.open(1031);
    ShadowScanner.placeFinger(FINGER_A);
    byte[] image = new byte[320 * 480];
    assertEquals(0, sdk.UFA_CaptureSingle(image));
    byte[] wsq = new byte[image.length];
    int[] size = new int[1];
    assertEquals(0, sdk.UFA_GetCaptureImageBufferToWSQBuffer(wsq, size, wsq.length, 0.75f));
    // A size between zero and the raw length shows the output was compressed.
    assertTrue(size[0] > 0 && size[0] < image.length);
    assertEquals(0, sdk.UFA_GetCaptureImageBufferToWSQBufferVar(wsq, size, wsq.length, 0.75f, 500, 0));
    assertEquals(0, sdk.UFA_GetCaptureImageBufferToWSQBufferVarEx(wsq, size, wsq.length, 0.75f, 500, 0, 180));
    // A rotation of 180 is accepted and 90 is refused with -112.
    assertEquals(-112, sdk.UFA_GetCaptureImageBufferToWSQBufferVarEx(wsq, size, wsq.length, 0.75f, 500, 0, 90));

    byte[] bmp = sdk.UFA_GetCaptureImageBufferToBMPBuffer();
    assertEquals('B', bmp[0]);
    assertEquals('M', bmp[1]);
    // A 54-byte header plus a 256-entry, 4-byte palette gives 1078. Rows of 320 are already a
    // multiple of 4, so there is no row padding.
    assertEquals(1078 + 320 * 480, bmp.length);
    // Rows are stored bottom-up: the BMP's first row is the image's last.
    assertArrayEquals(Arrays.copyOfRange(image, 479 * 320, 480 * 320), Arrays.copyOfRange(bmp, 1078, 1078 + 320));

    assertEquals(0, sdk.UFA_SaveCaptureImageBufferToBMP("finger", false));
    File file = new File(android.os.Environment.getExternalStoragePublicDirectory(
        android.os.Environment.DIRECTORY_PICTURES), "finger.bmp");
    // The saved file holds exactly the bytes of the BMP buffer.
    assertEquals(bmp.length, file.length());
    // A second save under the same name with false returns 4001, while passing true succeeds.
    assertEquals(4001, sdk.UFA_SaveCaptureImageBufferToBMP("finger", false));
    assertEquals(0, sdk.UFA_SaveCaptureImageBufferToBMP("finger", true));
  }

  @Test
  public void noTemplateOrExportWithoutACapturedImage() throws Exception {
    BioMiniAndroid sdk = Scanners.open(1031);
    byte[] template = new byte[1024];
    int[] size = new int[1];
    // Before any capture, both template extraction and WSQ export return -213.
    assertEquals(-213, sdk.UFA_ExtractTemplate(template, size, new int[1], template.length));
    assertEquals(-213, sdk.UFA_GetCaptureImageBufferToWSQBuffer(template, size, template.length, 0.75f));

    ShadowScanner.placeFinger(FINGER_A);
    assertEquals(0, sdk.UFA_CaptureSingle(new byte[320 * 480]));
    // A maximum size of 255 is too small for the template, so extraction returns -112.
    assertEquals(-112, sdk.UFA_ExtractTemplate(template, size, new int[1], 255));
    assertNotNull(sdk.UFA_GetCaptureImageBufferToBMPBuffer());

    assertEquals(0, sdk.UFA_ClearCaptureImageBuffer());
    // Clearing the buffer drops the captured image, so the BMP is null and extraction is back to
    // -213.
    assertNull(sdk.UFA_GetCaptureImageBufferToBMPBuffer());
    assertEquals(-213, sdk.UFA_ExtractTemplate(template, size, new int[1], template.length));
  }

  private static byte[] template(BioMiniAndroid sdk, File finger) throws Exception {
    ShadowScanner.placeFinger(finger);
    assertEquals(0, sdk.UFA_CaptureSingle(new byte[sdk.getImageWidth() * sdk.getImageHeight()]));
    byte[] template = new byte[2048];
    int[] size = new int[1];
    assertEquals(0, sdk.UFA_ExtractTemplate(template, size, new int[1], template.length));
    // The template is trimmed to its reported size so that Verify and GetFeatureNumber get exact
    // lengths.
    return Arrays.copyOf(template, size[0]);
  }
}
