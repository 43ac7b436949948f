/*
 * Stand-in for the asymmetric cipher of the outside crypto library that
 * RsaCrypto was written against (crypto.cipher), which no registry serves.
 * One block: mode 1 pads then runs the engine, mode 2 runs the engine then
 * removes the padding.
 */
package crypto.cipher;

import engine.crypto.rsa.core.impl.RsaEngine;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.RSAKey;

public class AsymmetricCipher {
	private static final int ENCRYPT_MODE = 1;

	private final RsaEngine engine;
	private final Padding padding;
	private final String algorithm;
	private int mode;
	private Key key;

	public AsymmetricCipher(RsaEngine engine, Padding padding, String algorithm) {
		this.engine = engine;
		this.padding = padding;
		this.algorithm = algorithm;
	}

	public void init(int mode, Key key) throws InvalidKeyException {
		if (!(key instanceof RSAKey) || !algorithm.equals(key.getAlgorithm()))
			throw new InvalidKeyException("Not an " + algorithm + " key");
		this.mode = mode;
		this.key = key;
	}

	public byte[] doFinal(byte[] in) throws GeneralSecurityException {
		int blockSize = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
		if (mode == ENCRYPT_MODE)
			return engine.process(padding.pad(in, blockSize), key);
		return padding.unpad(engine.process(in, key));
	}
}
