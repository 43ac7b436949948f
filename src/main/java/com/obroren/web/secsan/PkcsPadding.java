/*
 * Wraps data in a PKCS #1 v1.5 type 2 block for RSA encryption and strips that wrapping after
 * decryption.
 */
package com.obroren.web.secsan;

import crypto.cipher.Padding;

import java.security.SecureRandom;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * PKCS #1 v1.5 encryption padding (block type 2).
 */
class PkcsPadding implements Padding {
  // 0x00, 0x02, at least 8 padding bytes, 0x00
  private static final int OVERHEAD = 11;
  private final SecureRandom random = new SecureRandom();

  public byte[] pad(byte[] in, int blockSize) throws IllegalBlockSizeException {
    // This leaves room for at least 8 filler bytes, so a 128-byte block takes at most 117 data
    // bytes.
    if (in.length > blockSize - OVERHEAD)
      throw new IllegalBlockSizeException("Data too long for the key: " + in.length);

    byte[] block = new byte[blockSize];
    block[1] = 2;
    // The filler is nonzero so that the first zero after index 1 marks the data's start; with
    // blockSize 128 and 20 bytes, the filler is at 2..106, the zero at 107 and the data at
    // 108..127.
    for (int i = 2; i < blockSize - in.length - 1; i++) {
      do {
        block[i] = (byte) random.nextInt(256);
      } while (block[i] == 0);
    }
    System.arraycopy(in, 0, block, blockSize - in.length, in.length);
    return block;
  }

  public byte[] unpad(byte[] block) throws BadPaddingException {
    int i = 2;
    while (i < block.length && block[i] != 0)
      i++;
    // A separator before index 10 means fewer than 8 filler bytes, and no separator at all is also
    // rejected.
    if (block.length < OVERHEAD || block[0] != 0 || block[1] != 2
        || i < OVERHEAD - 1 || i == block.length)
      throw new BadPaddingException("Invalid PKCS #1 block");

    byte[] out = new byte[block.length - i - 1];
    System.arraycopy(block, i + 1, out, 0, out.length);
    return out;
  }
}
