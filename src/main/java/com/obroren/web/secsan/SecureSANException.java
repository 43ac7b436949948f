/*
 * Checked exception carrying only a message, for secure login failures.
 */
package com.obroren.web.secsan;

public class SecureSANException extends Exception {
	public SecureSANException(String message) {
		super(message);
	}
}
