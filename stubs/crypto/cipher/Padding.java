/*
 * Stand-in for the padding type of the outside crypto library that
 * RsaCrypto was written against (crypto.cipher), which no registry serves.
 */
package crypto.cipher;

import java.security.GeneralSecurityException;

public interface Padding {
	/** Pads in to one block of blockSize bytes. */
	byte[] pad(byte[] in, int blockSize) throws GeneralSecurityException;

	/** Checks and removes the padding of one block. */
	byte[] unpad(byte[] block) throws GeneralSecurityException;
}
