/*
 * Holds the integer constants for the device, including a set of negative error codes, big-endian
 * byte packing and unpacking helpers, and getErrorMessage, which turns a status code into readable
 * text. The helpers only move bytes in and out of caller-supplied arrays. They keep no state.
 */
package com.android.biomini;

final class BioMiniErrors {
  /**
   * SLOT_0 doubles as the success status, because getErrorMessage maps 0 to "Successful".
   */
  private static final int SLOT_0 = 0x0000;
  private static final int SLOT_1 = 0x0001;
  private static final int SLOT_2 = 0x0002;
  private static final int SLOT_3 = 0x0003;
  private static final int SLOT_4 = 0x0004;
  private static final int SLOT_5 = 0x0005;
  private static final int SLOT_6 = 0x0006;
  private static final int FLAG_128 = 0x0080;

  private static final int MODE_0 = 0x0000;
  private static final int MODE_1 = 0x0001;
  private static final int MODE_2 = 0x0002;
  private static final int MODE_3 = 0x0003;
  private static final int MODE_5 = 0x0005;
  private static final int MODE_6 = 0x0006;
  private static final int MODE_16 = 0x0010;
  private static final int MODE_17 = 0x0011;
  private static final int MODE_18 = 0x0012;
  private static final int MODE_32 = 0x0020;
  private static final int MODE_33 = 0x0021;

  private static final int OPT_0 = 0x0000;
  private static final int OPT_1 = 0x0001;
  private static final int OPT_2 = 0x0002;
  private static final int OPT_3 = 0x0003;
  private static final int OPT_4 = 0x0004;
  private static final int OPT_5 = 0x0005;
  private static final int OPT_6 = 0x0006;
  private static final int OPT_7 = 0x0007;
  private static final int OPT_8 = 0x0008;
  private static final int OPT_9 = 0x0009;
  private static final int OPT_10 = 0x000a;
  private static final int OPT_11 = 0x000b;
  private static final int OPT_16 = 0x0010;
  private static final int OPT_17 = 0x0011;
  private static final int OPT_18 = 0x0012;
  private static final int OPT_19 = 0x0013;
  private static final int OPT_20 = 0x0014;
  private static final int OPT_21 = 0x0015;
  private static final int OPT_22 = 0x0016;
  private static final int OPT_23 = 0x0017;

  private static final int PARAM_0 = 0x0000;
  private static final int PARAM_16 = 0x0010;
  private static final int PARAM_32 = 0x0020;

  private static final int STEP_0 = 0x0000;
  private static final int STEP_1 = 0x0001;
  private static final int STEP_2 = 0x0002;
  private static final int STEP_3 = 0x0003;
  private static final int STEP_4 = 0x0004;
  private static final int STEP_5 = 0x0005;
  private static final int STEP_6 = 0x0006;
  private static final int STEP_7 = 0x0007;
  private static final int STEP_8 = 0x0008;
  private static final int STEP_9 = 0x0009;
  private static final int STEP_10 = 0x000a;
  private static final int STEP_11 = 0x000b;
  private static final int STEP_12 = 0x000c;

  private static final int CFG_0 = 0x0000;
  private static final int CFG_1 = 0x0001;
  private static final int CFG_3 = 0x0003;
  private static final int CFG_16 = 0x0010;
  private static final int CFG_2 = 0x0002;
  private static final int CFG_258 = 0x0102;
  private static final int CFG_514 = 0x0202;
  private static final int CFG_770 = 0x0302;
  private static final int CFG_1_ALT = 0x0001;
  private static final int CFG_257 = 0x0101;
  private static final int CFG_513 = 0x0201;
  private static final int CFG_4 = 0x0004;
  private static final int CFG_1_B = 0x0001;
  private static final int CFG_2_B = 0x0002;
  private static final int CFG_17 = 0x0011;
  private static final int CFG_18 = 0x0012;
  private static final int CFG_19 = 0x0013;
  private static final int CFG_1_C = 0x0001;
  private static final int CFG_2_C = 0x0002;
  private static final int CFG_3_C = 0x0003;
  private static final int CFG_1_D = 0x0001;
  private static final int CFG_2_D = 0x0002;
  private static final int CFG_1_E = 0x0001;
  private static final int CFG_1_F = 0x0001;
  private static final int CFG_2_F = 0x0002;

  private static final int SEL_0 = 0x0000;
  private static final int SEL_1 = 0x0001;
  private static final int SEL_2 = 0x0002;
  private static final int SEL_0_B = 0x0000;
  private static final int SEL_0_C = 0x0000;
  private static final int SEL_1_B = 0x0001;
  private static final int SEL_2_B = 0x0002;
  private static final int SEL_0_D = 0x0000;
  private static final int SEL_1_D = 0x0001;
  private static final int SEL_2_D = 0x0002;
  private static final int SEL_0_E = 0x0000;
  private static final int SEL_1_E = 0x0001;
  private static final int SEL_2_E = 0x0002;
  private static final int SEL_0_F = 0x0000;

  /**
   * Error codes are negative and grouped in bands: -1 to -6 general, -20 to -23 internal and
   * capture process, -40 to -45 capture state, -60 to -70 extraction and templates, -90 to -95
   * device and peripherals, and -101 and -102 configuration. Every ERR_ constant here has its own
   * case in getErrorMessage.
   */
  private static final int ERR_FAILED = -1;
  private static final int ERR_UNKNOWN = -2;
  private static final int ERR_INVALID_PARAM = -3;
  private static final int ERR_UNSUPPORTED_CMD = -4;
  private static final int ERR_NOT_AUTHORIZED = -5;
  private static final int ERR_INVALID_MODE = -6;

  private static final int ERR_INTERNAL_CORRUPT = -20;
  private static final int ERR_CAPTURE_PARAMS = -21;
  private static final int ERR_CAPTURE_START = -22;
  private static final int ERR_CAPTURE_CORRUPT = -23;

  private static final int ERR_CAPTURE_TIMEOUT = -40;
  private static final int ERR_DEVICE_BUSY = -41;
  private static final int ERR_BUFFER_NOT_READY = -42;
  private static final int ERR_FAKE_FINGER = -43;
  private static final int ERR_NO_FINGER = -44;
  private static final int ERR_NOT_CAPTURING = -45;

  private static final int ERR_EXTRACT_FAILED = -60;
  private static final int ERR_TEMPLATE_ENCRYPT = -61;
  private static final int ERR_TEMPLATE_DECRYPT = -62;
  private static final int ERR_VERIFY_FAILED = -63;
  private static final int ERR_NOT_IDENTICAL = -64;
  private static final int ERR_GET_QUALITY = -65;
  private static final int ERR_BASE64 = -66;
  private static final int ERR_NO_ENROLLED = -67;
  private static final int ERR_ENCRYPT_UNSET = -68;
  private static final int ERR_TYPE_MISMATCH = -69;
  private static final int ERR_IMAGE_CONVERT = -70;

  private static final int ERR_DEVICE_MALFUNCTION = -90;
  private static final int ERR_NO_PERIPHERAL = -91;
  private static final int ERR_CONFIG_CORRUPT = -92;
  private static final int ERR_PERIPHERAL_CONTROL = -93;
  private static final int ERR_READ_PARAMS = -94;
  private static final int ERR_WRITE_PARAMS = -95;

  private static final int ERR_SET_CONFIG = -101;
  private static final int ERR_GET_CONFIG = -102;

  /**
   * Packs the low 16 bits big-endian and drops higher bits. For example, 0x1234 gives {0x12,
   * 0x34}, and 0x12345 gives {0x23, 0x45}.
   */
  private static byte[] shortToBytes(int v) {
    byte[] b = new byte[2];
    b[0] = (byte) (v >> 8);
    b[1] = (byte) (v);
    return b;
  }

  /**
   * Big-endian four-byte form, for example 0x01020304 gives {1, 2, 3, 4}. Each byte cast keeps
   * only the low eight bits, so using >>> on the top byte and >> on the others gives the same
   * bytes.
   */
  private static byte[] intToBytes(int v) {
    byte[] b = new byte[4];
    b[0] = (byte) (v >>> 24);
    b[1] = (byte) (v >> 16);
    b[2] = (byte) (v >> 8);
    b[3] = (byte) (v);
    return b;
  }

  /**
   * Stores only the low eight bits of each argument, high first. The offset+1 index must fit in
   * packet, or an ArrayIndexOutOfBoundsException is thrown.
   */
  private static void putWordPair(byte[] packet, int offset, int high, int low) {
    packet[offset] = (byte) high;
    packet[offset + 1] = (byte) low;
  }

  public static void putShortAt(byte[] packet, int offset, int value) {
    packet[3] = (byte) (value >> 8);
    packet[4] = (byte) value;
  }

  /**
   * Writes the same big-endian layout as intToBytes, but in place. The packet must have room up to
   * offset+3.
   */
  private static void putIntBytes(byte[] packet, int offset, int value) {
    packet[offset] = (byte) (value >>> 24);
    packet[offset + 1] = (byte) (value >> 16);
    packet[offset + 2] = (byte) (value >> 8);
    packet[offset + 3] = (byte) value;
  }

  /**
   * Each byte is masked with 0xff so that negative Java bytes do not sign-extend into the higher
   * bits. This makes it the inverse of putIntBytes. For example, {0xFF, 0, 0, 1} reads as
   * 0xFF000001, which is -16777215 as an int.
   */
  public static int readInt(byte[] data, int offset) {
    int b1 = data[offset] & 0xff;
    int b2 = data[offset + 1] & 0xff;
    int b3 = data[offset + 2] & 0xff;
    int b4 = data[offset + 3] & 0xff;
    return b1 << 24 | b2 << 16 | b3 << 8 | b4;
  }

  /**
   * The result is always in the range 0 to 65535 and never negative. For example, {0xFF, 0xFE}
   * gives 65534.
   */
  private static int readShort(byte[] data, int offset) {
    int hi = data[offset] & 0xff;
    int lo = data[offset + 1] & 0xff;
    return hi << 8 | lo;
  }

  /**
   * Any code without a case returns "N/A". That includes every positive value, because 0 is the
   * only non-negative code with a case.
   */
  public static String getErrorMessage(int error) {
    switch (error) {
      case ERR_FAILED: return "Failed";
      case ERR_UNKNOWN: return "Unknown error";
      case ERR_INVALID_PARAM: return "Invalid parameter";
      case ERR_SET_CONFIG: return "Cannot set configuration value with the given";
      case ERR_GET_CONFIG: return "Cannot get configuration value specified";
      case ERR_UNSUPPORTED_CMD: return "Unsupported command";
      case ERR_NOT_AUTHORIZED: return "Not authorized";
      case ERR_INVALID_MODE: return "Invalid mode";
      case SLOT_0: return "Successful";
      case ERR_CAPTURE_TIMEOUT: return "Capture timeout";
      case ERR_DEVICE_BUSY: return "Device is busy capturing";
      case ERR_BUFFER_NOT_READY: return "(Capture) Buffer is not ready";
      case ERR_FAKE_FINGER: return "Fake finger detected";
      case ERR_NO_FINGER: return "No finger is detected";
      case ERR_NOT_CAPTURING: return "Capture is not running";
      case ERR_INTERNAL_CORRUPT: return "Internal process is corrupted (Possible cause: abnormal sequence of commands used)";
      case ERR_CAPTURE_PARAMS: return "Capturing process failed (Possible cause: abnormal use of capturing parameters)";
      case ERR_CAPTURE_START: return "Capturing process cannot start (Possible cause: abnormal capture process termination)";
      case ERR_CAPTURE_CORRUPT: return "Cpaturing process is corrupted (Possible cause: abnormal sequence of commands used)";
      case ERR_NO_PERIPHERAL: return "Cannot find peripherals to operate";
      case ERR_PERIPHERAL_CONTROL: return "Cannot control peripherals as expected";
      case ERR_CONFIG_CORRUPT: return "Device configuration is corrupted";
      case ERR_WRITE_PARAMS: return "Cannot write initial parameters";
      case ERR_READ_PARAMS: return "Cannot read initial parameters";
      case ERR_DEVICE_MALFUNCTION: return "Device is malfunctioning";
      case ERR_EXTRACT_FAILED: return "Extraction failed (check the fingerprint image)";
      case ERR_TEMPLATE_ENCRYPT: return "Template encryption failed";
      case ERR_TEMPLATE_DECRYPT: return "Template decryption failed";
      case ERR_VERIFY_FAILED: return "Verification failed";
      case ERR_NOT_IDENTICAL: return "Two fingers are not identical";
      case ERR_GET_QUALITY: return "Cannot get quality";
      case ERR_BASE64: return "Base64 text-encoding failed";
      case ERR_NO_ENROLLED: return "There is no enrolled data to access";
      case ERR_ENCRYPT_UNSET: return "Encryption failed (option is not set)";
      case ERR_TYPE_MISMATCH: return "Cannot compare two templates (Template types are not identical)";
      case ERR_IMAGE_CONVERT: return "Cannot convert image (encoding failed)";
      default: return "N/A";
    }
  }
}
