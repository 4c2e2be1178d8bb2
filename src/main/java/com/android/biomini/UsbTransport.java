package com.android.biomini;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

/**
 * The USB link to the scanner: vendor control transfers on the register number, register and
 * parameter-memory access, bulk frame reads and, for products 1056/1057, command packets on the
 * bulk endpoints.
 */
final class UsbTransport {
  private static final int TIMEOUT_MS = 3000;
  private static final int CHUNK_SIZE = 16384;
  private static final int PACKET_SIZE = 64;
  private static final int REQUEST_WRITE_REGISTER = 214;
  private static final int REQUEST_READ_REGISTERS = 215;
  private static final int REQUEST_READ_MEMORY = 223;

  private final BioMiniAndroid owner;
  private final UsbDeviceConnection connection;
  private final UsbEndpoint inEndpoint;
  private final UsbEndpoint outEndpoint;
  private final UsbInterface usbInterface;
  private int bufferSize;
  /**
   * Shared by every sendCommand; getResponse returns this same array, so its contents change with
   * the next command.
   */
  private final byte[] response = new byte[PACKET_SIZE];

  UsbTransport(BioMiniAndroid owner, UsbDeviceConnection connection, UsbEndpoint inEndpoint,
      UsbEndpoint outEndpoint, int bufferSize) {
    this.owner = owner;
    this.connection = connection;
    this.inEndpoint = inEndpoint;
    this.outEndpoint = outEndpoint;
    // owner.usbDevice must already be set; close releases interface 0 taken from it.
    this.usbInterface = owner.usbDevice.getInterface(0);
    this.bufferSize = bufferSize;
  }

  /** Sends len bytes to the register; a shorter array is padded with zeros. */
  boolean controlWrite(int register, byte[] data, int len) {
    // Null data sends len zero bytes. A longer array is passed as it is, and only its first len
    // bytes go out.
    byte[] buffer = data == null ? new byte[len] : data.length < len ? Arrays.copyOf(data, len) : data;
    int sent = connection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
        register, 0, 0, buffer, len, TIMEOUT_MS);
    return sent == len;
  }

  /** Reads len bytes from the register into data. */
  boolean controlRead(int register, byte[] data, int len) {
    int read = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR,
        register, 0, 0, data, len, TIMEOUT_MS);
    if (read != len) {
      owner.PDebugControlMsg("controlRead(" + register + ") got " + read);
    }
    return read == len;
  }

  boolean writeRegister(int address, int value) {
    // Address and value keep only their low 8 bits, e.g. 0x1A5 becomes 0xA5; any non-negative
    // result counts as success.
    return connection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
        REQUEST_WRITE_REGISTER, address & 0xFF, value & 0xFF, null, 0, TIMEOUT_MS) >= 0;
  }

  /** Reads count sensor registers from start on into out[0..count). */
  boolean readRegisters(int start, int count, byte[] out) {
    return connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR,
        REQUEST_READ_REGISTERS, start, 0, out, count, TIMEOUT_MS) == count;
  }

  /** Reads count bytes of the parameter memory from address on into out[0..count). */
  boolean readMemory(int address, int count, byte[] out) {
    return connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR,
        REQUEST_READ_MEMORY, address, 0, out, count, TIMEOUT_MS) == count;
  }

  /** Sets the largest bulk read that may follow. */
  void prepareBulkRead(int size) {
    bufferSize = size;
  }

  /** Readies a bulk read of len bytes; false when it would not fit the buffer size. */
  boolean startBulkRead(int len, int mode) {
    // Only the length is checked, against the last prepareBulkRead size.
    return len > 0 && len <= bufferSize;
  }

  /**
   * Fills dst with the fill byte, then reads len bytes from the IN endpoint in chunks. In mode 1 a
   * short chunk is followed by further reads; in mode 0 it ends the read. True only when all came.
   */
  boolean readBulk(byte[] dst, int len, int mode, byte fill) {
    Arrays.fill(dst, 0, len, fill);
    int done = 0;
    while (done < len) {
      int chunk = Math.min(CHUNK_SIZE, len - done);
      int read = connection.bulkTransfer(inEndpoint, dst, done, chunk, TIMEOUT_MS);
      // A zero or negative result stops the read in either mode.
      if (read <= 0) {
        break;
      }
      done += read;
      if (read < chunk && mode == 0) {
        break;
      }
    }
    return done == len;
  }

  /**
   * Sends a command packet (category, command, parameter at bytes 3-4) on the OUT endpoint and
   * reads the reply, whose bytes 2-5 hold the result code.
   */
  int sendCommand(int category, int command, int param) {
    byte[] packet = new byte[PACKET_SIZE];
    packet[0] = (byte) category;
    packet[1] = (byte) command;
    DeviceErrorCodes.writeShortAt(packet, 3, param);
    if (connection.bulkTransfer(outEndpoint, packet, PACKET_SIZE, TIMEOUT_MS) != PACKET_SIZE) {
      return -1;
    }
    Arrays.fill(response, (byte) 0);
    // Cleared first, so no bytes of the previous reply remain after this call.
    if (connection.bulkTransfer(inEndpoint, response, PACKET_SIZE, TIMEOUT_MS) != PACKET_SIZE) {
      return -1;
    }
    return DeviceErrorCodes.readInt32(response, 2);
  }

  /** The reply to the last command; its data starts at byte 6. */
  byte[] getResponse() {
    return response;
  }

  /** Reads the image announced by the last reply (its size at bytes 6-9) into out. */
  boolean readImage(byte[] out) {
    int size = DeviceErrorCodes.readInt32(response, 6);
    // The announced size must be 1..out.length, or nothing is read.
    if (size <= 0 || size > out.length) {
      return false;
    }
    return readBulk(out, size, 1, (byte) -1);
  }

  void close() {
    // The interface is released before the connection is closed.
    connection.releaseInterface(usbInterface);
    connection.close();
  }
}
