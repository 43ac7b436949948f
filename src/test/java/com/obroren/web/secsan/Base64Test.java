/*
 * Checks the package's own Base64 against java.util.Base64 for encoding, round trips through
 * stringToBytes and decodeBlock, and a string round trip, and checks that decoding refuses
 * truncated input.
 */
package com.obroren.web.secsan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64Test {

  @Test
  public void roundTripsAgreeWithTheJdk() {
    // 0, 1 and 2 bytes after the last full group of three, high bits set
    for (int length = 6; length <= 8; length++) {
      byte[] data = new byte[length];
      for (int i = 0; i < length; i++)
        data[i] = (byte) (0xF3 - 37 * i);
      String encoded = Base64.encodeBytes(data);
      assertEquals(java.util.Base64.getEncoder().encodeToString(data), encoded);
      byte[] bytes = Base64.stringToBytes(encoded);
      assertArrayEquals(data, Base64.decodeBlock(bytes, 0, bytes.length));
    }
    assertEquals("admin:password", Base64.decodeString(Base64.encodeString("admin:password")));
  }

  @Test(expected = IllegalArgumentException.class)
  public void truncatedInputIsRefused() {
    // Six characters is not a multiple of four, so decoding is expected to throw
    // IllegalArgumentException.
    Base64.decodeString("YWRtaW");
  }
}
