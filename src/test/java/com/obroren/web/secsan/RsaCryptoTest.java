/*
 * Checks RsaCrypto against the JDK's RSA/ECB/PKCS1Padding cipher in both directions with a
 * 2048-bit key pair made once for the class. RsaCrypto's ciphertext must decrypt under the JDK and
 * the JDK's ciphertext under RsaCrypto, and a ciphertext with one changed byte must be refused
 * with SecureSANException.
 */
package com.obroren.web.secsan;

import static org.junit.Assert.assertArrayEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

/** RsaCrypto's PKCS #1 v1.5 RSA against the JDK's. */
public class RsaCryptoTest {
  private static final byte[] CLEAR = "admin:password:1234abcd".getBytes();
  private static KeyPair keys;

  @BeforeClass
  public static void makeKeys() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // A 2048-bit modulus gives 256-byte blocks; PKCS #1 v1.5 padding leaves room for 256 − 11 =
    // 245 bytes, far more than the 23 bytes of CLEAR.
    generator.initialize(2048);
    keys = generator.generateKeyPair();
  }

  private static Cipher jdkCipher(int mode) throws Exception {
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    // Encryption uses the public key and decryption the private key, matching how
    // RsaCrypto.encrypt and decrypt are called.
    cipher.init(mode, mode == Cipher.ENCRYPT_MODE ? keys.getPublic() : keys.getPrivate());
    return cipher;
  }

  @Test
  public void encryptedIsReadByTheJdk() throws Exception {
    byte[] encrypted = RsaCrypto.encrypt(CLEAR, keys.getPublic());
    assertArrayEquals(CLEAR, jdkCipher(Cipher.DECRYPT_MODE).doFinal(encrypted));
  }

  @Test
  public void decryptReadsWhatTheJdkEncrypted() throws Exception {
    byte[] encrypted = jdkCipher(Cipher.ENCRYPT_MODE).doFinal(CLEAR);
    assertArrayEquals(CLEAR, RsaCrypto.decrypt(encrypted, keys.getPrivate()));
  }

  @Test(expected = SecureSANException.class)
  public void changedCiphertextIsRefused() throws Exception {
    byte[] encrypted = jdkCipher(Cipher.ENCRYPT_MODE).doFinal(CLEAR);
    // Flipping bits in byte 100 of 256 makes the decrypted block almost surely lose its padding
    // layout, which RsaCrypto must report as SecureSANException.
    encrypted[100] ^= 0x55;
    RsaCrypto.decrypt(encrypted, keys.getPrivate());
  }
}
