/*
 * Turns SDK integer result codes into readable messages through the static getErrorMessage, which
 * CaptureThread uses for its debug output, and holds big-endian helpers for packing and reading
 * 16- and 32-bit values in byte arrays. As a UsbPermissionCallback it only logs a denied device
 * through the BioMiniAndroid instance passed to the one-argument constructor.
 */
package com.android.biomini;

import android.hardware.usb.UsbDevice;

class DeviceErrorCodes implements UsbPermissionCallback {

	// Protocol constants; not referenced in this class
	private static int SETTING_01 = 0x0000;
	private static int SETTING_02 = 0x0001;
	private static int SETTING_03 = 0x0002;
	private static int SETTING_04 = 0x0003;
	private static int SETTING_05 = 0x0004;
	private static int SETTING_06 = 0x0005;
	private static int SETTING_07 = 0x0006;
	private static int SETTING_08 = 0x0080;

	/**
	 * Several values repeat across these groups (0x00, 0x01, 0x02 and others), so a raw value
	 * alone does not tell which constant it came from.
	 */
	private static int SETTING_09 = 0x00;
	private static int SETTING_10 = 0x01;
	private static int SETTING_11 = 0x02;
	private static int SETTING_12 = 0x03;
	private static int SETTING_13 = 0x05;
	private static int SETTING_14 = 0x06;
	private static int SETTING_15 = 0x10;
	private static int SETTING_16 = 0x11;
	private static int SETTING_17 = 0x12;
	private static int SETTING_18 = 0x20;
	private static int SETTING_19 = 0x21;
	private static int SETTING_20 = 0x00;
	private static int SETTING_21 = 0x01;
	private static int SETTING_22 = 0x02;
	private static int SETTING_23 = 0x03;
	private static int SETTING_24 = 0x04;
	private static int SETTING_25 = 0x05;
	private static int SETTING_26 = 0x06;
	private static int SETTING_27 = 0x07;
	private static int SETTING_28 = 0x08;
	private static int SETTING_29 = 0x09;
	private static int SETTING_30 = 0x0a;
	private static int SETTING_31 = 0x0b;
	private static int SETTING_32 = 0x10;
	private static int SETTING_33 = 0x11;
	private static int SETTING_34 = 0x12;
	private static int SETTING_35 = 0x13;
	private static int SETTING_36 = 0x14;
	private static int SETTING_37 = 0x15;
	private static int SETTING_38 = 0x16;
	private static int SETTING_39 = 0x17;
	private static int SETTING_40 = 0x00;
	private static int SETTING_41 = 0x10;
	private static int SETTING_42 = 0x20;

	private static int SETTING_43 = 0x00;
	private static int SETTING_44 = 0x01;
	private static int SETTING_45 = 0x02;
	private static int SETTING_46 = 0x03;
	private static int SETTING_47 = 0x04;
	private static int SETTING_48 = 0x05;
	private static int SETTING_49 = 0x06;
	private static int SETTING_50 = 0x07;
	private static int SETTING_51 = 0x08;
	private static int SETTING_52 = 0x09;
	private static int SETTING_53 = 0x0a;
	private static int SETTING_54 = 0x0b;
	private static int SETTING_55 = 0x0c;
	private static int SETTING_56 = 0x00;
	private static int SETTING_57 = 0x01;
	private static int SETTING_58 = 0x03;
	private static int SETTING_59 = 0x10;
	private static int SETTING_60 = 0x02;
	private static int SETTING_61 = 0x0102;
	private static int SETTING_62 = 0x0202;
	private static int SETTING_63 = 0x0302;
	private static int SETTING_64 = 0x0001;
	private static int SETTING_65 = 0x0101;
	private static int SETTING_66 = 0x0201;
	private static int SETTING_67 = 0x04;
	private static int SETTING_68 = 0x01;
	private static int SETTING_69 = 0x02;
	private static int SETTING_70 = 0x11;
	private static int SETTING_71 = 0x12;
	private static int SETTING_72 = 0x13;
	private static int SETTING_73 = 0x01;
	private static int SETTING_74 = 0x02;
	private static int SETTING_75 = 0x03;
	private static int SETTING_76 = 0x01;
	private static int SETTING_77 = 0x02;
	private static int SETTING_78 = 0x01;
	private static int SETTING_79 = 0x01;
	private static int SETTING_80 = 0x02;
	private static int SETTING_81 = 0x00;
	private static int SETTING_82 = 0x01;
	private static int SETTING_83 = 0x02;
	private static int SETTING_84 = 0x00;
	private static int SETTING_85 = 0x00;
	private static int SETTING_86 = 0x01;
	private static int SETTING_87 = 0x02;
	private static int SETTING_88 = 0x00;
	private static int SETTING_89 = 0x01;
	private static int SETTING_90 = 0x02;
	private static int SETTING_91 = 0x00;
	private static int SETTING_92 = 0x01;
	private static int SETTING_93 = 0x02;
	private static int SETTING_94 = 0x00;

	// SDK error codes
	private static int FAILED                   = -1;
	private static int UNKNOWN_ERROR            = -2;
	private static int INVALID_PARAMETER        = -3;
	private static int UNSUPPORTED_COMMAND      = -4;
	private static int NOT_AUTHORIZED           = -5;
	private static int INVALID_MODE             = -6;

	private static int INTERNAL_PROCESS_CORRUPTED = -20;
	private static int CAPTURING_PROCESS_FAILED = -21;
	private static int CAPTURING_START_FAILED   = -22;
	private static int CAPTURING_PROCESS_CORRUPTED = -23;
	
	/**
	 * CaptureThread tests two of these codes: -40 ends its capture loop and -45 triggers its
	 * second image request.
	 */
	private static int CAPTURE_TIMEOUT          = -40;
	private static int DEVICE_BUSY              = -41;
	private static int BUFFER_NOT_READY         = -42;
	private static int FAKE_FINGER              = -43;
	private static int NO_FINGER                = -44;
	private static int CAPTURE_NOT_RUNNING      = -45;
	
	private static int EXTRACTION_FAILED              = -60;
	private static int TEMPLATE_ENCRYPTION_FAILED     = -61;
	private static int TEMPLATE_DECRYPTION_FAILED     = -62;
	private static int VERIFICATION_FAILED            = -63;
	private static int FINGERS_NOT_IDENTICAL          = -64;
	private static int GET_QUALITY_FAILED             = -65;
	private static int BASE64_ENCODING_FAILED         = -66;
	private static int NO_ENROLLED_DATA               = -67;
	private static int ENCRYPTION_OPTION_NOT_SET      = -68;
	private static int TEMPLATE_TYPE_MISMATCH         = -69;
	private static int IMAGE_CONVERSION_FAILED        = -70;

	private static int DEVICE_MALFUNCTION             = -90;
	private static int PERIPHERALS_NOT_FOUND          = -91;
	private static int DEVICE_CONFIG_CORRUPTED        = -92;
	private static int PERIPHERAL_CONTROL_FAILED      = -93;
	private static int READ_INIT_PARAMS_FAILED        = -94;
	private static int WRITE_INIT_PARAMS_FAILED       = -95;
	
	private static int SET_CONFIG_FAILED        = -101;
	private static int GET_CONFIG_FAILED        = -102;
	
	/**
	 * Set only by the one-argument constructor; onPermissionDenied uses it to log.
	 */
	private BioMiniAndroid biominiAndroid;

	DeviceErrorCodes(BioMiniAndroid biomini) {
		this.biominiAndroid = biomini;
	}

	@Override
	public final void onPermissionDenied(UsbDevice device) {
		// getDeviceId is the number Android assigns to the attached USB device, so the log
		// identifies the device by that number, not by name.
		this.biominiAndroid.PDebugControlMsg("Permission denied on " + device.getDeviceId());
	}

	/**
	 * Leaves biominiAndroid null, so onPermissionDenied depends on an instance built with the
	 * other constructor.
	 */
	DeviceErrorCodes() {
	}

	/**
	 * High byte first: 0x1234 gives {0x12, 0x34}. The (byte) casts drop bits above 16, so 0x12345
	 * gives {0x23, 0x45}.
	 */
	private static byte[] toBytes16(int intVal) {
		byte[] buffer = new byte[2];
		buffer[0] = (byte) ((intVal) >> 8);
		buffer[1] = (byte) (intVal);
		return buffer;
	}

	/**
	 * High byte first: 0x01020304 gives {1, 2, 3, 4} and -1 gives four 0xFF bytes. Using >>> or >>
	 * on the top byte gives the same result once the cast keeps only the low 8 bits.
	 */
	private static byte[] toBytes32(int intVal) {
		byte[] buffer = new byte[4];
		buffer[0] = (byte) ((intVal) >>> 24);
		buffer[1] = (byte) ((intVal) >> 16);
		buffer[2] = (byte) ((intVal) >> 8);
		buffer[3] = (byte) (intVal);
		return buffer;
	}

	/**
	 * Stores two values already split by the caller, each cut to its low 8 bits, with no shifting,
	 * unlike writeShortAt.
	 */
	private static void writeBytePair(byte[] buffer, int offset, int valHi, int valLow) {
		buffer[offset]     = (byte) (valHi);
		buffer[offset + 1] = (byte) (valLow);
	}

	// Big-endian write of two bytes at offset and offset + 1.
	public static void writeShortAt(byte[] buffer, int offset, int intVal) {
		// offset + 1 must lie inside buffer, or an ArrayIndexOutOfBoundsException is thrown before
		// the second byte is written.
		buffer[offset] = (byte) ((intVal) >> 8);
		buffer[offset + 1] = (byte) (intVal);
	}

	/**
	 * Same byte order as toBytes32 but written in place; offset + 3 must be a valid index.
	 */
	private static void writeIntAt(byte[] buffer, int offset, int intVal) {
		buffer[offset] = (byte) (intVal >>> 24);
		buffer[offset + 1] = (byte) (intVal >> 16);
		buffer[offset + 2] = (byte) (intVal >> 8);
		buffer[offset + 3] = (byte) (intVal);
	}

	/**
	 * Reverses writeIntAt and toBytes32. Each byte is masked with 0xff because Java bytes are
	 * signed, and an unmasked 0xFF would widen to -1 and set every higher bit. {0x00, 0x00, 0x01,
	 * 0x02} gives 258, and {0xFF, 0xFF, 0xFF, 0xFE} gives -2 because the top byte lands in the
	 * sign bit.
	 */
	public static int readInt32(byte[] buffer, int offset) {
		return (((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
				| ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff));
	}

	/**
	 * Unsigned read with a result from 0 to 65535 that is never negative: {0xFF, 0xFE} gives
	 * 65534, while readInt32 can return negative values.
	 */
	private static int readInt16(byte[] buffer, int offset) {
		return (((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff));
	}

	/**
	 * 0 maps to "Successful", and any code without a case, including every positive value, falls
	 * through to "N/A". The cases use literals rather than the named constants above, so a new
	 * code needs both a constant and a case here.
	 */
	public static String getErrorMessage(int errCode) {
		switch (errCode) {
			case 0:
				return "Successful";
			case -1:
				return "Failed";
			case -2:
				return "Unknown error";
			case -3:
				return "Invalid parameter";
			case -4:
				return "Unsupported command";
			case -5:
				return "Not authorized";
			case -6:
				return "Invalid mode";
			// Messages for -20 through -23 append a possible cause in parentheses; CaptureThread
			// logs the whole string after its own prefix.
			case -20:
				return "Internal process is corrupted "
						+ "(Possible cause: abnormal sequence of commands used)";
			case -21:
				return "Capturing process failed "
						+ "(Possible cause: abnormal use of capturing parameters)";
			case -22:
				return "Capturing process cannot start "
						+ "(Possible cause: abnormal capture process termination)";
			case -23:
				return "Cpaturing process is corrupted "
						+ "(Possible cause: abnormal sequence of commands used)";
			case -40:
				return "Capture timeout";
			case -41:
				return "Device is busy capturing";
			case -42:
				return "(Capture) Buffer is not ready";
			case -43:
				return "Fake finger detected";
			case -44:
				return "No finger is detected";
			case -45:
				return "Capture is not running";
			case -60:
				return "Extraction failed (check the fingerprint image)";
			case -61:
				return "Template encryption failed";
			case -62:
				return "Template decryption failed";
			case -63:
				return "Verification failed";
			case -64:
				return "Two fingers are not identical";
			case -65:
				return "Cannot get quality";
			case -66:
				return "Base64 text-encoding failed";
			case -67:
				return "There is no enrolled data to access";
			case -68:
				return "Encryption failed (option is not set)";
			case -69:
				return "Cannot compare two templates "
						+ "(Template types are not identical)";
			case -70:
				return "Cannot convert image (encoding failed)";
			case -90:
				return "Device is malfunctioning";
			case -91:
				return "Cannot find peripherals to operate";
			case -92:
				return "Device configuration is corrupted";
			case -93:
				return "Cannot control peripherals as expected";
			case -94:
				return "Cannot read initial parameters";
			case -95:
				return "Cannot write initial parameters";
			case -101:
				return "Cannot set configuration value with the given";
			case -102:
				return "Cannot get configuration value specified";
		}

		// Unlisted codes such as -7 or -100 return this text; an unknown code never throws.
		return "N/A";
	}
}
