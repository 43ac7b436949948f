/*
 * Stand-in for the RSA engine of the outside crypto library that RsaCrypto
 * was written against (engine.crypto.rsa), which no registry serves.
 * Raw RSA on one block, handed on to the JDK.
 */
package engine.crypto.rsa.core.impl;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PublicKey;
import javax.crypto.Cipher;

public class RsaEngine {
	/** Raw RSA on one block: the public key encrypts, the private key decrypts. */
	public byte[] process(byte[] block, Key key) throws GeneralSecurityException {
		Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
		rsa.init(key instanceof PublicKey ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
		return rsa.doFinal(block);
	}
}
