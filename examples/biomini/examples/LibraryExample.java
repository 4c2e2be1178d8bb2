/*
 * Runs the scanner library from start to finish against ShadowScanner and prints each call's
 * return code, adding the library's error text when a code is not 0. It finds and initialises one
 * scanner and sets a 5000 ms timeout. Two captures of two finger images then yield a quality, a
 * template with its feature count, and a score for the second print against the first. The last
 * capture is converted to WSQ and saved as a bitmap, which is copied under target. Last, it
 * streams with timeout 0, places the finger after five empty frames, and aborts once a frame
 * reports the finger.
 */
package biomini.examples;

import android.app.Activity;

import biomini.stubs.ShadowScanner;

import com.android.biomini.BioMiniAndroid;
import com.android.biomini.IBioMiniCallback;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: attaches the scanner stand-in, places a finger and calls the library in
 * turn, printing what each call returns, then streams until the finger is seen and aborts.
 *
 * <pre>mvn -q test -Dtest=LibraryExample -Dproduct=1031 -Dfinger=samples/finger-a.png \
 *     -Dsecond=samples/finger-a2.png</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
  @Test
  public void run() throws Exception {
    // The product number and both image paths come from system properties, so one run can use
    // another product or other samples through the -D options.
    int product = Integer.getInteger("product", 1031);
    File finger = new File(System.getProperty("finger", "samples/finger-a.png"));
    File second = new File(System.getProperty("second", "samples/finger-a2.png"));

    ShadowScanner.attach(product, true);
    // The library is built on a fully set-up Robolectric activity, which its constructor takes.
    BioMiniAndroid sdk = new BioMiniAndroid(Robolectric.buildActivity(Activity.class).setup().get());
    print(sdk, "UFA_FindDevice", sdk.UFA_FindDevice());
    print(sdk, "UFA_Init", sdk.UFA_Init());
    // This call returns a string rather than a code, so it is printed directly with surrounding
    // whitespace trimmed.
    System.out.println("UFA_GetSerialNumber: " + sdk.UFA_GetSerialNumber().trim());
    print(sdk, "UFA_SetParameter(timeout 5000)", sdk.UFA_SetParameter(sdk.UFA_PARAM_TIMEOUT, 5000));

    int width = sdk.getImageWidth();
    int height = sdk.getImageHeight();
    // The buffer holds one byte per pixel, sized from the dimensions the library reports for the
    // attached product; for example, 320 by 480 gives 153600 bytes.
    byte[] image = new byte[width * height];
    byte[] template = new byte[4096];
    // These one-element arrays are out-parameters. Later calls reuse size and value, so each
    // result is printed or copied before the next call overwrites it.
    int[] size = new int[1];
    int[] type = new int[1];
    int[] value = new int[1];

    ShadowScanner.placeFinger(finger);
    print(sdk, "UFA_CaptureSingle (" + finger + ", " + width + "x" + height + ")", sdk.UFA_CaptureSingle(image));
    print(sdk, "UFA_GetFPQuality", sdk.UFA_GetFPQuality(image, width, height, value, 500));
    System.out.println("  quality: " + value[0]);
    print(sdk, "UFA_ExtractTemplate", sdk.UFA_ExtractTemplate(template, size, type, template.length));
    System.out.println("  template: " + size[0] + " bytes");
    // The first template's length is kept because size[0] is overwritten by the second extraction
    // and again by the WSQ conversion.
    int templateSize = size[0];
    print(sdk, "UFA_GetFeatureNumber", sdk.UFA_GetFeatureNumber(template, templateSize, value));
    System.out.println("  features: " + value[0]);

    byte[] template2 = new byte[4096];
    ShadowScanner.placeFinger(second);
    print(sdk, "UFA_CaptureSingle (" + second + ")", sdk.UFA_CaptureSingle(image));
    print(sdk, "UFA_ExtractTemplate", sdk.UFA_ExtractTemplate(template2, size, type, template2.length));
    // The first template is compared with the second, each passed with its own length, and the
    // score is left in value[0].
    print(sdk, "UFA_Verify", sdk.UFA_Verify(template, templateSize, template2, size[0], value));
    System.out.println("  score: " + value[0]);

    // The WSQ output buffer is as large as the raw image, and the byte count written comes back in
    // size[0].
    byte[] wsq = new byte[image.length];
    print(sdk, "UFA_GetCaptureImageBufferToWSQBuffer", sdk.UFA_GetCaptureImageBufferToWSQBuffer(wsq, size, wsq.length, 0.75f));
    System.out.println("  WSQ: " + size[0] + " bytes");
    print(sdk, "UFA_SaveCaptureImageBufferToBMP", sdk.UFA_SaveCaptureImageBufferToBMP("capture", true));
    // The bitmap is read back from the public Pictures directory under the name given to the save
    // call plus .bmp. It is copied to a per-product file so runs for different products keep
    // separate copies.
    File bmp = new File(android.os.Environment.getExternalStoragePublicDirectory(
        android.os.Environment.DIRECTORY_PICTURES), "capture.bmp");
    File copy = new File("target/capture-" + product + ".bmp");
    Files.copy(bmp.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    System.out.println("  BMP: " + bmp.length() + " bytes, copied to " + copy);

    // Streaming: a callback per frame until aborted, the finger placed after some frames.
    ShadowScanner.liftFinger();
    // The counters are atomic because the callback increments them on the library's side while
    // this thread polls them in its sleep loops.
    AtomicInteger frames = new AtomicInteger();
    AtomicInteger fingerAt = new AtomicInteger();
    sdk.UFA_SetCallback(new IBioMiniCallback() {
      @Override
      public void onCaptureCallback(byte[] frame, int w, int h, int resolution, boolean isFingerOn) {
        int n = frames.incrementAndGet();
        // Only the first frame that reports a finger is printed and recorded; later frames are
        // only counted. The dark share counts pixels below 128; for example, 30720 of 153600 gives
        // 20%.
        if (isFingerOn && fingerAt.get() == 0) {
          System.out.println("  callback " + n + ": finger on, " + w + "x" + h + ", " + IntStream.range(0, w * h).filter(i -> (frame[i] & 0xFF) < 128).count() * 100 / (w * h) + "% dark");
          fingerAt.set(n);
        }
      }

      @Override
      public void onErrorOccurred(String msg) {
        System.out.println("  error: " + msg);
      }
    });
    // Timeout 0 is set before streaming starts, replacing the 5000 ms set earlier.
    print(sdk, "UFA_SetParameter(timeout 0, none)", sdk.UFA_SetParameter(sdk.UFA_PARAM_TIMEOUT, 0));
    print(sdk, "UFA_StartCapturing", sdk.UFA_StartCapturing());
    // Five frames are awaited before the finger is placed, so the first callbacks run with no
    // finger on the sensor.
    while (frames.get() < 5) {
      Thread.sleep(5);
    }
    System.out.println("  " + frames.get() + " callbacks without a finger; placing " + finger);
    ShadowScanner.placeFinger(finger);
    while (fingerAt.get() == 0) {
      Thread.sleep(5);
    }
    print(sdk, "UFA_AbortCapturing", sdk.UFA_AbortCapturing());
    // Abort returns before capture has stopped, so this loop waits until the library no longer
    // reports capturing before the frame count is taken.
    while (sdk.UFA_IsCapturing()) {
      Thread.sleep(5);
    }
    int seen = frames.get();
    // Any callbacks delivered during the next half second after the abort show up in the
    // difference printed below.
    Thread.sleep(500);
    System.out.println("  callbacks: " + seen + ", after the abort: " + (frames.get() - seen));
    print(sdk, "UFA_Uninit", sdk.UFA_Uninit());
  }

  /**
   * Prints the label and code, and looks up the library's text only when the code is not 0.
   */
  private static void print(BioMiniAndroid sdk, String call, int code) {
    System.out.println(call + ": " + code + (code != 0 ? " " + sdk.UFA_GetErrorString(code) : ""));
  }
}
