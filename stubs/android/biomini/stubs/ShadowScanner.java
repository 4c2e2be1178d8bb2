/*
 * Stand-in for the USB fingerprint scanner (a device, which can't be had here): a Robolectric
 * shadow of UsbDeviceConnection that answers the transfers UsbTransport sends as a scanner of the
 * attached product would. It holds the sensor registers and parameter memory, the serial number,
 * and makes frames: a bright, even field for the bare sensor, or the finger placed from a
 * grayscale image file. Each frame takes FRAME_MS through SystemClock.sleep.
 */
package biomini.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(UsbDeviceConnection.class)
public class ShadowScanner {
  public static final int VENDOR_ID = 5841;
  public static final String SERIAL = "BM-STANDIN-000001";
  static final int FRAME_MS = 100;
  static final int BARE = 230;
  /** Frames a finger must lie on a 1056/1057 scanner before it takes the image. */
  static final int FRAMES_TO_TAKE = 3;
  static final int TIMEOUT_MS = 10000;

  private static int product;
  private static final byte[] registers = new byte[256];
  private static final byte[] memory = new byte[256];
  private static final byte[] captureRegion = new byte[15];
  private static volatile BufferedImage finger;
  private static final Map<Integer, byte[]> resampled = new HashMap<>();
  private static byte[] pending = new byte[0];
  private static int pendingPos;
  private static byte[] reply;
  private static boolean streaming;
  private static int fingerFrames;
  private static byte[] taken;
  private static int frames;
  private static boolean claimed;

  private boolean closed;

  /** Attaches a scanner of the product, with or without USB permission, and returns it. */
  public static synchronized UsbDevice attach(int productId, boolean permission) {
    reset();
    product = productId;
    if (product == 1031 || product == 1033) {
      boolean programmed = product == 1031;
      put16(registers, 52, programmed ? 240 : 0xFFFF);
      put16(registers, 56, programmed ? 120 : 0xFFFF);
      put16(registers, 60, 1023);
      put16(registers, 64, 1024);
      registers[66] = 32;
      put16(registers, 68, 1024);
      registers[70] = 32;
      put16(registers, 72, programmed ? 300 : 0xFFFF);
      put16(registers, 84, 480);
      put16(registers, 86, 640);
      put16(registers, 96, (fullWidth() - windowWidth()) / 2);
      put16(registers, 98, (fullHeight() - windowHeight()) / 2);
      Arrays.fill(memory, 112, 116, (byte) -1);
      Arrays.fill(memory, 160, 164, (byte) -1);
    } else if (product == 1030) {
      registers[0] = 17;
      registers[1] = 5;
    }
    UsbInterface usbInterface = new UsbInterface(0, 0, "scanner", 255, 0, 0);
    usbInterface.setEndpoints(new UsbEndpoint[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
    configuration.setInterfaces(new UsbInterface[] {usbInterface});
    UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, productId, 0, 0, 0,
        "Scanner stand-in", "Fingerprint scanner " + productId, "1.0",
        new UsbConfiguration[] {configuration}, SERIAL, false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return SERIAL;
          }
        });
    UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
    return device;
  }

  /** Places a finger on the sensor from a grayscale image file (PNG or BMP, any size). */
  public static void placeFinger(File image) throws IOException {
    BufferedImage read = ImageIO.read(image);
    if (read == null) {
      throw new IOException("Not an image: " + image);
    }
    synchronized (ShadowScanner.class) {
      resampled.clear();
      finger = read;
    }
  }

  public static synchronized void liftFinger() {
    finger = null;
  }

  public static synchronized int register(int address) {
    return registers[address & 0xFF] & 0xFF;
  }

  /** The exposure and offset bytes last written with the capture-region request (192). */
  public static synchronized byte[] captureRegion() {
    return captureRegion.clone();
  }

  /** Whether a connection holds the scanner's interface. */
  public static synchronized boolean claimed() {
    return claimed;
  }

  /** How many frames the sensor has made since it was attached. */
  public static synchronized int frames() {
    return frames;
  }

  @Resetter
  public static synchronized void reset() {
    product = 0;
    Arrays.fill(registers, (byte) 0);
    Arrays.fill(memory, (byte) 0);
    Arrays.fill(captureRegion, (byte) 0);
    finger = null;
    resampled.clear();
    pending = new byte[0];
    pendingPos = 0;
    reply = null;
    streaming = false;
    fingerFrames = 0;
    taken = null;
    frames = 0;
    claimed = false;
  }

  /**
   * The interface and force arguments are ignored here, and claiming succeeds on any open
   * connection; on Android, claiming can also fail, for example when the interface is already held
   * by another connection and force is false.
   */
  @Implementation
  protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
    synchronized (ShadowScanner.class) {
      claimed = !closed;
    }
    return !closed;
  }

  @Implementation
  protected boolean releaseInterface(UsbInterface usbInterface) {
    synchronized (ShadowScanner.class) {
      claimed = false;
    }
    return !closed;
  }

  /**
   * Closing only marks this connection, so claimed() stays true until releaseInterface or reset;
   * on Android, closing a connection also releases the interfaces it holds.
   */
  @Implementation
  protected void close() {
    closed = true;
  }

  /**
   * The timeout is ignored in this stub, which answers at once. On Android, a control transfer
   * that gets no answer gives up after the timeout and returns a negative value.
   */
  @Implementation
  protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
      int length, int timeout) {
    if (closed) {
      return -1;
    }
    synchronized (ShadowScanner.class) {
      if ((requestType & UsbConstants.USB_DIR_IN) == 0) {
        return controlOut(request, value, index, buffer, length);
      }
      return controlIn(request, value, buffer, length);
    }
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    return bulkTransfer(endpoint, buffer, 0, length, timeout);
  }

  /**
   * The timeout is ignored here too. An IN read with no reply or image bytes left returns -1 at
   * once, where Android would wait up to the timeout. An OUT write returns only after the command
   * is handled, so it can block while frames pass: with a finger present from the start, about
   * FRAMES_TO_TAKE * FRAME_MS = 300 ms for a capture, and up to TIMEOUT_MS with no finger.
   */
  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
      int timeout) {
    if (closed) {
      return -1;
    }
    byte[] packet = null;
    synchronized (ShadowScanner.class) {
      if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
        packet = Arrays.copyOfRange(buffer, offset, offset + length);
      } else if (reply != null) {
        int n = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, offset, n);
        reply = null;
        return n;
      } else {
        int n = Math.min(length, pending.length - pendingPos);
        if (n <= 0) {
          return -1;
        }
        System.arraycopy(pending, pendingPos, buffer, offset, n);
        pendingPos += n;
        return n;
      }
    }
    // Commands may wait for frames, so they run outside the lock.
    command(packet);
    return length;
  }

  private static int controlOut(int request, int value, int index, byte[] buffer, int length) {
    switch (request) {
      case 214:
        registers[value & 0xFF] = (byte) index;
        return 0;
      case 192:
        System.arraycopy(buffer, 0, captureRegion, 0, Math.min(length, captureRegion.length));
        return length;
      case 198:
        if (product != 1030) {
          return -1;
        }
        queue(oc4Frame());
        return length;
      case 194:
      case 201:
      case 225:
      case 228:
      case 233:
      case 238:
        registers[request] = length > 0 ? buffer[0] : 0;
        return length;
      default:
        return -1;
    }
  }

  private static int controlIn(int request, int value, byte[] buffer, int length) {
    int serialRegister = product == 1030 ? 201 : 219;
    if (request == 215 || request == 223) {
      byte[] source = request == 215 ? registers : memory;
      System.arraycopy(source, value, buffer, 0, length);
      return length;
    }
    if (request == serialRegister) {
      Arrays.fill(buffer, 0, length, (byte) 0);
      byte[] serial = SERIAL.getBytes();
      System.arraycopy(serial, 0, buffer, 0, Math.min(serial.length, length));
      return length;
    }
    if (product == 1030 && (request == 199 || request == 209)) {
      Arrays.fill(buffer, 0, length, (byte) 0);
      buffer[0] = (byte) (request == 199 ? 0x30 : 0x01);
      return length;
    }
    if ((product == 1031 || product == 1033)
        && (request == 225 || request == 226 || request == 227 || request == 232 || request == 236)) {
      byte[] frame = pairedFrame();
      queue(frame);
      // Status: done flag, then the frame's mean and its spread as little-endian 16-bit values.
      long sum = 0;
      int min = 255;
      int max = 0;
      for (int i = 0; i < frame.length; i += 64) {
        int v = frame[i] & 0xFF;
        sum += v;
        min = Math.min(min, v);
        max = Math.max(max, v);
      }
      int mean = (int) (sum / ((frame.length + 63) / 64));
      byte[] status = {1, 0, (byte) mean, (byte) (mean >> 8), (byte) (max - min), (byte) ((max - min) >> 8)};
      System.arraycopy(status, 0, buffer, 0, Math.min(length, status.length));
      return length;
    }
    return -1;
  }

  /** Handles a 1056/1057 command packet and leaves its reply, and any image, to be read. */
  private static void command(byte[] packet) {
    int category = packet[0];
    int command = packet[1];
    int param = (packet[3] & 0xFF) << 8 | packet[4] & 0xFF;
    byte[] data = null;
    byte[] info = null;
    int result;
    if (product != 1056 && product != 1057) {
      result = -4;
    } else if (category == 3 && command == 6) {
      info = Arrays.copyOf(SERIAL.getBytes(), 32);
      result = 0;
    } else if (category == 1 && command == 1 && param == 1) {
      taken = null;
      result = takeFinger(TIMEOUT_MS / FRAME_MS) ? 0 : -40;
    } else if (category == 1 && command == 1 && param == 3) {
      streaming = true;
      fingerFrames = 0;
      taken = null;
      result = 0;
    } else if (category == 1 && command == 1 && param == 16) {
      streaming = false;
      result = 0;
    } else if (category == 1 && command == 6 && param == 19) {
      if (streaming && !takeFinger(1)) {
        data = processedView();
        result = 0;
      } else {
        streaming = false;
        result = -45;
      }
    } else if (category == 1 && command == 6 && param == 17) {
      data = taken;
      result = taken != null ? 0 : -42;
    } else {
      result = -4;
    }
    synchronized (ShadowScanner.class) {
      byte[] answer = new byte[64];
      answer[0] = (byte) category;
      answer[1] = (byte) command;
      putInt(answer, 2, result);
      if (info != null) {
        System.arraycopy(info, 0, answer, 6, info.length);
      } else if (data != null) {
        putInt(answer, 6, data.length);
        queue(data);
      }
      reply = answer;
    }
  }

  /** Lets up to maxFrames frames pass; true once a finger has lain on the sensor long enough. */
  private static boolean takeFinger(int maxFrames) {
    for (int i = 0; i < maxFrames; i++) {
      frameTime();
      fingerFrames = finger == null ? 0 : fingerFrames + 1;
      if (fingerFrames >= FRAMES_TO_TAKE) {
        taken = processedView();
        return true;
      }
    }
    return false;
  }

  private static void frameTime() {
    SystemClock.sleep(FRAME_MS);
    synchronized (ShadowScanner.class) {
      frames++;
    }
  }

  private static void queue(byte[] data) {
    pending = data;
    pendingPos = 0;
  }

  private static int fullWidth() {
    return product == 1031 ? 896 : product == 1033 ? 640 : 656;
  }

  private static int fullHeight() {
    return product == 1031 ? 432 : 480;
  }

  /** The sensor area under the finger, in the sensor's own rows and columns. */
  private static int windowWidth() {
    return product == 1031 ? 496 : product == 1033 ? 315 : 288;
  }

  private static int windowHeight() {
    return product == 1031 ? 352 : product == 1033 ? 354 : 320;
  }

  /** A 1031/1033 frame: the full sensor, the finger in the window (1031 lies sideways). */
  private static byte[] pairedFrame() {
    frameTime();
    int width = fullWidth();
    int height = fullHeight();
    byte[] frame = bareField(width * height);
    BufferedImage image = finger;
    if (image != null) {
      int x0 = (width - windowWidth()) / 2;
      int y0 = (height - windowHeight()) / 2;
      boolean sideways = product == 1031;
      int fingerWidth = sideways ? windowHeight() : windowWidth();
      int fingerHeight = sideways ? windowWidth() : windowHeight();
      byte[] pixels = resample(image, fingerWidth, fingerHeight);
      for (int y = 0; y < fingerHeight; y++) {
        for (int x = 0; x < fingerWidth; x++) {
          int sensor = sideways ? (y0 + x) * width + x0 + y : (y0 + y) * width + x0 + x;
          frame[sensor] = darken(frame[sensor], pixels[y * fingerWidth + x]);
        }
      }
    }
    return frame;
  }

  /** A 1030 frame: an 8-byte header, then rows of 656 bytes holding 640 pixels. */
  private static byte[] oc4Frame() {
    frameTime();
    byte[] frame = new byte[656 * 480];
    byte[] field = bareField(640 * 480);
    BufferedImage image = finger;
    if (image != null) {
      byte[] pixels = resample(image, 288, 320);
      for (int y = 0; y < 320; y++) {
        for (int x = 0; x < 288; x++) {
          int sensor = (80 + y) * 640 + 176 + x;
          field[sensor] = darken(field[sensor], pixels[y * 288 + x]);
        }
      }
    }
    frame[0] = 'O';
    frame[1] = 'C';
    frame[2] = '4';
    for (int row = 0; row < 480; row++) {
      System.arraycopy(field, row * 640, frame, 8 + row * 656, Math.min(640, frame.length - 8 - row * 656));
    }
    return frame;
  }

  /** What a 1056/1057 scanner shows after its own processing: 320x480, white without a finger. */
  private static byte[] processedView() {
    BufferedImage image = finger;
    if (image == null) {
      byte[] white = new byte[320 * 480];
      Arrays.fill(white, (byte) -1);
      return white;
    }
    return resample(image, 320, 480);
  }

  private static byte[] bareField(int size) {
    byte[] field = new byte[size];
    for (int i = 0; i < size; i++) {
      field[i] = (byte) (BARE - 2 + (i * 7 + i / 13) % 5);
    }
    return field;
  }

  private static byte darken(byte sensor, byte gray) {
    return (byte) ((sensor & 0xFF) * (gray & 0xFF) / 255);
  }

  /** The finger's gray levels resampled (bilinear) to width x height. */
  private static synchronized byte[] resample(BufferedImage image, int width, int height) {
    byte[] cached = resampled.get(width * 10000 + height);
    if (cached == null) {
      cached = bilinear(image, width, height);
      if (image == finger) {
        resampled.put(width * 10000 + height, cached);
      }
    }
    return cached;
  }

  private static byte[] bilinear(BufferedImage image, int width, int height) {
    int sourceWidth = image.getWidth();
    int sourceHeight = image.getHeight();
    int[] gray = new int[sourceWidth * sourceHeight];
    for (int y = 0; y < sourceHeight; y++) {
      for (int x = 0; x < sourceWidth; x++) {
        int rgb = image.getRGB(x, y);
        gray[y * sourceWidth + x] = ((rgb >> 16 & 0xFF) * 30 + (rgb >> 8 & 0xFF) * 59 + (rgb & 0xFF) * 11) / 100;
      }
    }
    byte[] out = new byte[width * height];
    for (int y = 0; y < height; y++) {
      double sy = Math.max(0, (y + 0.5) * sourceHeight / height - 0.5);
      int y1 = Math.min((int) sy, sourceHeight - 1);
      int y2 = Math.min(y1 + 1, sourceHeight - 1);
      double fy = sy - y1;
      for (int x = 0; x < width; x++) {
        double sx = Math.max(0, (x + 0.5) * sourceWidth / width - 0.5);
        int x1 = Math.min((int) sx, sourceWidth - 1);
        int x2 = Math.min(x1 + 1, sourceWidth - 1);
        double fx = sx - x1;
        double top = gray[y1 * sourceWidth + x1] * (1 - fx) + gray[y1 * sourceWidth + x2] * fx;
        double bottom = gray[y2 * sourceWidth + x1] * (1 - fx) + gray[y2 * sourceWidth + x2] * fx;
        out[y * width + x] = (byte) Math.round(top * (1 - fy) + bottom * fy);
      }
    }
    return out;
  }

  /** Android's id of a USB device from its name, /dev/bus/usb/BBB/DDD: bus * 1000 + device. */
  @Implements(UsbDevice.class)
  public static class ShadowDeviceId {
    @Implementation
    protected static int native_get_device_id(String name) {
      String[] parts = name.split("/");
      return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }
  }

  private static void put16(byte[] data, int at, int value) {
    data[at] = (byte) (value >> 8);
    data[at + 1] = (byte) value;
  }

  private static void putInt(byte[] data, int at, int value) {
    put16(data, at, value >> 16);
    put16(data, at + 2, value);
  }
}
