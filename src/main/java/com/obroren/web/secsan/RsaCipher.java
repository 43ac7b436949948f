package com.obroren.web.secsan;

import crypto.cipher.AsymmetricCipher;
import engine.crypto.rsa.core.impl.RsaEngine;

/**
 * Asymmetric cipher based on the RSA algorithm.
 */
class RsaCipher extends AsymmetricCipher{

	private static final String ALGORITHM = "RSA";

	/**
	 * Pairs the RSA engine with PKCS padding under the name "RSA".
	 */
	public RsaCipher() {
		super(new RsaEngine(),new PkcsPadding(),ALGORITHM);
	}

}
