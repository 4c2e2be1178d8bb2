/*
 * Checks that DeviceErrorCodes and BioMiniErrors give the same message for every code from -120 to
 * 5, with a few fixed messages pinned. It also checks that writeShortAt writes big-endian at the
 * given offset.
 */
package com.android.biomini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The scanner's result codes in words, in both tables that hold them, and its packet fields. */
public class ErrorMessagesTest {
  @Test
  public void bothTablesNameEachCodeAlike() {
    assertEquals("Capture is not running", DeviceErrorCodes.getErrorMessage(-45));
    assertEquals("Successful", DeviceErrorCodes.getErrorMessage(0));
    assertEquals("N/A", DeviceErrorCodes.getErrorMessage(3));
    for (int code = -120; code <= 5; code++) {
      assertEquals("code " + code, DeviceErrorCodes.getErrorMessage(code), BioMiniErrors.getErrorMessage(code));
    }
  }

  @Test
  public void shortGoesBigEndianAtTheOffset() {
    byte[] buffer = new byte[3];
    DeviceErrorCodes.writeShortAt(buffer, 1, 0x1234);
    // The high byte goes first, at index 1, and index 0 is left untouched.
    assertArrayEquals(new byte[] {0, 0x12, 0x34}, buffer);
  }
}
