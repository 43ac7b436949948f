/*
 * Encrypts and decrypts byte arrays with RSA through one shared RsaCipher, which pairs an RSA
 * engine with PKCS padding. Any failure is logged and rethrown as SecureSANException with the same
 * message.
 */
package com.obroren.web.secsan;

import com.obroren.web.net.Debug;

import crypto.cipher.AsymmetricCipher;

import java.security.Key;

public class RsaCrypto {

	private static AsymmetricCipher cipher =null;

	/**
	 * Builds the cipher on the first call and reuses it after that; each encrypt or decrypt call
	 * re-initialises it with its own mode and key.
	 */
	private static AsymmetricCipher getCipher() throws Exception {
		if(cipher ==null){
			cipher = new RsaCipher();
		}
		return cipher;
	}

	public static final byte[] encrypt(byte[] in, Key pubKey) throws SecureSANException {
		final AsymmetricCipher cipher;
		try {
			cipher = getCipher();
			// mode 1: encrypt
			cipher.init(1, pubKey);

			return cipher.doFinal(in);
		} catch (Exception e) {
			Debug.printTrace(e);
			throw new SecureSANException(e.getMessage());
		}

	}

	public static final byte[] decrypt(byte[] in, Key privateKey) throws SecureSANException {
		final AsymmetricCipher cipher;
		try {
			cipher = getCipher();
			// mode 2: decrypt
			cipher.init(2, privateKey);
			return cipher.doFinal(in);
		} catch (Exception e) {
			Debug.printTrace(e);
			throw new SecureSANException(e.getMessage());
		}
	}
}
