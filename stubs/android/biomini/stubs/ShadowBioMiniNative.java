/*
 * Stand-in for the scanner vendor's native library libBioMiniAndroid, which can't be had here: a
 * Robolectric shadow of BioMiniAndroid for each of its native methods that is called. The image
 * steps compute from the frames they get (crop, background compensation, block contrast for finger
 * presence, frame correlation, preprocessing, OC4 conversion); Extract, Verify and GetFeatureNumber
 * hand on to SourceAFIS on the captured image at 500 dpi; the BMP is a real 8-bit grayscale BMP.
 * No served package encodes WSQ, so the WSQ calls are a plain stand-in: they deflate the image
 * behind a "WSQ stand-in" header and are not WSQ.
 */
package biomini.stubs;

import android.hardware.usb.UsbDevice;

import com.android.biomini.BioMiniAndroid;
import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.fingerprintio.iso19794p2v2011.Iso19794p2v2011Template;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(BioMiniAndroid.class)
public class ShadowBioMiniNative {
  private static final int BLOCK = 16;

  @RealObject private BioMiniAndroid real;
  private int templateType = 2001;
  private int originX;
  private int originY;

  @Implementation
  protected int init(UsbDevice dev) {
    return dev != null ? 0 : -1;
  }

  @Implementation
  protected int uninit() {
    return 0;
  }

  @Implementation
  protected int SetParameter(int param, int value) {
    return 0;
  }

  @Implementation
  protected int SetTemplateType(int type) {
    if (type < 2001 || type > 2003) {
      return -411;
    }
    templateType = type;
    return 0;
  }

  @Implementation
  protected int setESA(int xStart, int yStart, int delayX, int delayY, int addX, int addY) {
    originX = xStart + delayX + addX;
    originY = yStart + delayY + addY;
    return 0;
  }

  @Implementation
  protected int SetOC4IsFingerParams(boolean enable) {
    return 0;
  }

  /** Crops the finger window from a full 1031/1033 frame; the 1031 sensor lies sideways. */
  @Implementation
  protected int Comp(byte[] src, byte[] dst) {
    boolean sideways = real.getProductId() == 1031;
    int fullWidth = geometry("getFullWidth");
    int cropWidth = cropWidth();
    int cropHeight = cropHeight();
    for (int y = 0; y < cropHeight; y++) {
      for (int x = 0; x < cropWidth; x++) {
        int sensor = sideways ? (originY + x) * fullWidth + originX + y : (originY + y) * fullWidth + originX + x;
        dst[y * cropWidth + x] = src[sensor];
      }
    }
    return 0;
  }

  /** 1 when at least a tenth of the blocks span threshold gray levels or more, else 0. */
  @Implementation
  protected int DetectFingerprintArea(byte[] src, byte[] dst, int blockWidth, int blockHeight,
      int width, int height, int threshold) {
    int[] counts = contrastBlocks(src, width, height, blockWidth, blockHeight, threshold);
    return counts[0] * 10 >= counts[1] ? 1 : 0;
  }

  /** The background of a frame with a finger already on it: the brightest level of each block. */
  @Implementation
  protected int BKCompensateSelf2D(byte[] src, byte[] dst, byte[] work) {
    int width = geometry("getFullWidth");
    int height = src.length / width;
    for (int by = 0; by < height; by += BLOCK) {
      for (int bx = 0; bx < width; bx += BLOCK) {
        int max = 0;
        for (int y = by; y < Math.min(by + BLOCK, height); y++) {
          for (int x = bx; x < Math.min(bx + BLOCK, width); x++) {
            max = Math.max(max, src[y * width + x] & 0xFF);
          }
        }
        for (int y = by; y < Math.min(by + BLOCK, height); y++) {
          Arrays.fill(dst, y * width + bx, y * width + Math.min(bx + BLOCK, width), (byte) max);
        }
      }
    }
    return 0;
  }

  /** 0 when the frames correlate at threshold percent or more, else 1. */
  @Implementation
  protected int CheckCorrelation(byte[] previous, byte[] current, int threshold) {
    int n = Math.min(cropWidth() * cropHeight(), Math.min(previous.length, current.length));
    double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
    int count = 0;
    for (int i = 0; i < n; i += 3) {
      int a = previous[i] & 0xFF;
      int b = current[i] & 0xFF;
      sa += a;
      sb += b;
      saa += a * a;
      sbb += b * b;
      sab += a * b;
      count++;
    }
    double varA = saa - sa * sa / count;
    double varB = sbb - sb * sb / count;
    if (varA < 1e-6 || varB < 1e-6) {
      return varA < 1e-6 && varB < 1e-6 ? 0 : 1;
    }
    double r = (sab - sa * sb / count) / Math.sqrt(varA * varB);
    return r * 100 >= threshold ? 0 : 1;
  }

  /**
   * Subtracts the finger frame from the background, scaled by gain, blends in the reference frame
   * by ratio, stretches the contrast clipping that fraction at each end, and cuts the image size
   * around the given center column.
   */
  @Implementation
  protected int GetPreprocessedImage(byte[] background, byte[] image, byte[] reference,
      byte[] output, float gain, float ratio, float clip, int mode, int option, int center,
      int margin) {
    int cropWidth = cropWidth();
    int cropHeight = cropHeight();
    int outWidth = real.getProductId() == 1033 ? 315 : 320;
    int outHeight = real.getProductId() == 1033 ? 354 : 480;
    int x0 = Math.max(0, Math.min(cropWidth - outWidth, center - outWidth / 2));
    int y0 = (cropHeight - outHeight) / 2;
    int[] values = new int[outWidth * outHeight];
    for (int y = 0; y < outHeight; y++) {
      for (int x = 0; x < outWidth; x++) {
        int p = (y0 + y) * cropWidth + x0 + x;
        double mix = (image[p] & 0xFF) * (1 - ratio) + (reference[p] & 0xFF) * ratio;
        int bg = Math.max(1, background[p] & 0xFF);
        double darkness = Math.max(0, bg - mix) / bg;
        values[y * outWidth + x] = clamp((int) Math.round(255 - gain * 255 * darkness));
      }
    }
    stretch(values, clip, output);
    return 0;
  }

  /** The exposure that brings the frame's mean gray to 128, from the exposure now in use. */
  @Implementation
  protected int GetOptimalExposureValue(byte[] imageA, byte[] imageB, byte[] imageC,
      int exposure, int gain, int previousGain, int width, int height, int fingerFrames,
      int tolerance) {
    long sum = 0;
    int n = Math.min(imageA.length, width * height);
    for (int i = 0; i < n; i += 16) {
      sum += imageA[i] & 0xFF;
    }
    int mean = (int) Math.max(1, sum / Math.max(1, (n + 15) / 16));
    return Math.max(25, Math.min(999, gain * 128 / mean));
  }

  /** Copies the OC4 frame, marking bytes the bulk read did not deliver (still 0xFF) as -2. */
  @Implementation
  protected int ConvertImage2(byte[] src, byte[] dst, int width, int height) {
    for (int i = 0; i < width * height; i++) {
      dst[i] = src[i] == -1 ? -2 : src[i];
    }
    return 0;
  }

  /**
   * Touched when the pixels darker than thresholdA make up at least a (8 * thresholdB)th of the
   * frame.
   */
  @Implementation
  protected boolean IsOC4FingerTouch(byte[] image, int mode, int thresholdA, int thresholdB,
      int size) {
    int n = Math.min(size, image.length);
    int dark = 0;
    for (int i = 0; i < n; i++) {
      if ((image[i] & 0xFF) < thresholdA) {
        dark++;
      }
    }
    return (long) dark * 8 * thresholdB >= size;
  }

  /** Cuts the finger window from the 640x480 OC4 image and scales the bare level to white. */
  @Implementation
  protected int CompOC4(byte[] src, byte[] dst, int width, int height) {
    int x0 = (640 - width) / 2;
    int y0 = (480 - height) / 2;
    int bright = 1;
    for (int i = 0; i < 640 * 480; i += 7) {
      if (src[i] != -2) {
        bright = Math.max(bright, src[i] & 0xFF);
      }
    }
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        byte v = src[(y0 + y) * 640 + x0 + x];
        dst[y * width + x] = v == -2 ? v : (byte) clamp((v & 0xFF) * 255 / bright);
      }
    }
    return 0;
  }

  /** On when touched and at least a quarter of the blocks span threshold gray levels or more. */
  @Implementation
  protected boolean IsFingerOnOC4(BioMiniAndroid sdk, byte[] image, int width, int height,
      boolean touched, int[] result, int threshold) {
    int[] counts = contrastBlocks(image, width, height, BLOCK, BLOCK, threshold);
    result[0] = touched ? counts[0] : 0;
    return touched && counts[0] * 4 >= counts[1];
  }

  @Implementation
  protected int OC4PostProcessing(byte[] image, byte[] raw, byte[] output) {
    int[] values = new int[output.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = image[i] & 0xFF;
    }
    stretch(values, 0.01f, output);
    return 0;
  }

  @Implementation
  protected int Extract(byte[] template, int[] templateSize, int templateMaxSize, int[] s) {
    int width = real.getImageWidth();
    int height = real.getImageHeight();
    byte[] image = Arrays.copyOf(lastImage(), width * height);
    FingerprintTemplate extracted = new FingerprintTemplate(
        new FingerprintImage(width, height, image, new FingerprintImageOptions().dpi(500)));
    byte[] encoded = encode(extracted);
    if (minutiae(extracted) == 0) {
      return -302;
    }
    if (encoded.length > templateMaxSize) {
      return -112;
    }
    System.arraycopy(encoded, 0, template, 0, encoded.length);
    templateSize[0] = encoded.length;
    s[0] = 0;
    return 0;
  }

  /** The SourceAFIS similarity score of the two templates, rounded. */
  @Implementation
  protected int Verify(byte[] template1, int t1size, byte[] template2, int t2size, int[] s) {
    try {
      FingerprintTemplate probe = decode(Arrays.copyOf(template1, t1size));
      FingerprintTemplate candidate = decode(Arrays.copyOf(template2, t2size));
      s[0] = (int) Math.round(new FingerprintMatcher(probe).match(candidate));
      return 0;
    } catch (RuntimeException e) {
      return -1;
    }
  }

  @Implementation
  protected int GetFeatureNumber(byte[] template, int templateSize, int[] featureNumber) {
    try {
      featureNumber[0] = minutiae(decode(Arrays.copyOf(template, templateSize)));
      return 0;
    } catch (RuntimeException e) {
      return -1;
    }
  }

  /** Quality 0..100: the share of blocks whose gray levels span 64 or more. */
  @Implementation
  protected int GetFPQuality(byte[] image, int width, int height, int[] quality, int resolution) {
    int[] counts = contrastBlocks(image, width, height, BLOCK, BLOCK, 64);
    quality[0] = counts[1] == 0 ? 0 : counts[0] * 100 / counts[1];
    return 0;
  }

  @Implementation
  protected int GetBMPFileSize(int w, int h) {
    return 1078 + ((w + 3) & ~3) * h;
  }

  /** The captured image as an 8-bit grayscale BMP at 500 dpi. */
  @Implementation
  protected int SaveCaptureImageBufferToBMPBuffer(int width, int height, byte[] bmp, int[] size) {
    int stride = (width + 3) & ~3;
    int fileSize = GetBMPFileSize(width, height);
    Arrays.fill(bmp, 0, fileSize, (byte) 0);
    bmp[0] = 'B';
    bmp[1] = 'M';
    putLe(bmp, 2, fileSize);
    putLe(bmp, 10, 1078);
    putLe(bmp, 14, 40);
    putLe(bmp, 18, width);
    putLe(bmp, 22, height);
    putLe(bmp, 26, 1 | 8 << 16);
    putLe(bmp, 34, stride * height);
    putLe(bmp, 38, 19685);
    putLe(bmp, 42, 19685);
    putLe(bmp, 46, 256);
    putLe(bmp, 50, 256);
    for (int i = 0; i < 256; i++) {
      putLe(bmp, 54 + i * 4, i * 0x010101);
    }
    byte[] image = lastImage();
    for (int y = 0; y < height; y++) {
      System.arraycopy(image, y * width, bmp, 1078 + (height - 1 - y) * stride, width);
    }
    size[0] = fileSize;
    return 0;
  }

  @Implementation
  protected int SaveCaptureImageBufferToWSQBuffer(int width, int height, byte[] wsqBuffer,
      int[] wsqSize, int maxSize, float bitrate) {
    return SaveCaptureImageBufferToWSQBufferVarEx(width, height, wsqBuffer, wsqSize, maxSize, bitrate, 500, 500, 0);
  }

  @Implementation
  protected int SaveCaptureImageBufferToWSQBufferVar(int width, int height, byte[] wsqBuffer,
      int[] wsqSize, int maxSize, float bitrate, int ppi, int dpi) {
    return SaveCaptureImageBufferToWSQBufferVarEx(width, height, wsqBuffer, wsqSize, maxSize, bitrate, ppi, dpi, 0);
  }

  /** Not WSQ: the image, turned by rotation degrees, deflated behind a small header. */
  @Implementation
  protected int SaveCaptureImageBufferToWSQBufferVarEx(int width, int height, byte[] wsqBuffer,
      int[] wsqSize, int maxSize, float bitrate, int ppi, int dpi, int rotation) {
    byte[] image = Arrays.copyOf(lastImage(), width * height);
    if (rotation == 180) {
      for (int i = 0, j = image.length - 1; i < j; i++, j--) {
        byte t = image[i];
        image[i] = image[j];
        image[j] = t;
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] header = new byte[24];
    System.arraycopy("WSQ stand-in".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 12);
    putLe(header, 12, width);
    putLe(header, 16, height);
    putLe(header, 20, ppi);
    out.write(header, 0, header.length);
    try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
      deflater.write(image);
    } catch (java.io.IOException e) {
      return -1;
    }
    byte[] encoded = out.toByteArray();
    if (encoded.length > maxSize) {
      return -1;
    }
    System.arraycopy(encoded, 0, wsqBuffer, 0, encoded.length);
    wsqSize[0] = encoded.length;
    return 0;
  }

  private byte[] lastImage() {
    return ReflectionHelpers.getField(real, "m_ImageLast");
  }

  private int cropWidth() {
    return geometry("getCropWidth");
  }

  private int cropHeight() {
    return geometry("getCropHeight");
  }

  /** One of the library's own sizes for the product, e.g. getFullWidth. */
  private int geometry(String getter) {
    return ReflectionHelpers.callInstanceMethod(real, getter);
  }

  private byte[] encode(FingerprintTemplate template) {
    switch (templateType) {
      case 2002:
        return FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2011, template);
      case 2003:
        return FingerprintCompatibility.exportTemplates(TemplateFormat.ANSI_378_2009, template);
      default:
        return template.toByteArray();
    }
  }

  private FingerprintTemplate decode(byte[] encoded) {
    return templateType == 2001 ? new FingerprintTemplate(encoded) : FingerprintCompatibility.importTemplate(encoded);
  }

  private static int minutiae(FingerprintTemplate template) {
    byte[] iso = FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2011, template);
    return new Iso19794p2v2011Template(iso).fingerprints.get(0).minutiae.size();
  }

  /** {blocks spanning threshold gray levels or more, all whole blocks}. */
  private static int[] contrastBlocks(byte[] image, int width, int height, int blockWidth,
      int blockHeight, int threshold) {
    int found = 0;
    int total = 0;
    for (int by = 0; by + blockHeight <= height; by += blockHeight) {
      for (int bx = 0; bx + blockWidth <= width; bx += blockWidth) {
        int min = 255;
        int max = 0;
        for (int y = by; y < by + blockHeight; y++) {
          for (int x = bx; x < bx + blockWidth; x++) {
            int v = image[y * width + x] & 0xFF;
            min = Math.min(min, v);
            max = Math.max(max, v);
          }
        }
        if (max - min >= threshold) {
          found++;
        }
        total++;
      }
    }
    return new int[] {found, total};
  }

  /** Stretches values to 0..255, clipping the given fraction of pixels at each end. */
  private static void stretch(int[] values, float clip, byte[] output) {
    int[] histogram = new int[256];
    for (int v : values) {
      histogram[v]++;
    }
    int cut = (int) (values.length * clip);
    int low = 0;
    for (int seen = histogram[0]; seen <= cut && low < 255; seen += histogram[++low]) { }
    int high = 255;
    for (int seen = histogram[255]; seen <= cut && high > 0; seen += histogram[--high]) { }
    for (int i = 0; i < values.length; i++) {
      output[i] = (byte) (high > low ? clamp((values[i] - low) * 255 / (high - low)) : values[i]);
    }
  }

  private static int clamp(int v) {
    return Math.max(0, Math.min(255, v));
  }

  private static void putLe(byte[] data, int at, int value) {
    data[at] = (byte) value;
    data[at + 1] = (byte) (value >> 8);
    data[at + 2] = (byte) (value >> 16);
    data[at + 3] = (byte) (value >> 24);
  }
}
