/*
 * Checks Debug.printBuffer's hex dump. With Debug.debug on, each row of up to 16 bytes shows an
 * eight-digit hex offset, the bytes in upper-case hex and their characters in brackets, with
 * non-printable bytes as dots and a short last row padded to full width. With the flag off nothing
 * is printed.
 */
package com.obroren.web.net;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class DebugTest {
	private final PrintStream out = System.out;

	/**
	 * System.out and Debug.debug are both global, so they are reset after every test to keep one
	 * test's setting out of the next.
	 */
	@After
	public void restore() {
		System.setOut(out);
		Debug.debug = false;
	}

	private static String printBuffer(boolean debug) {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		Debug.debug = debug;
		Debug.printBuffer("ABCDEFGHIJKLMNOP\nQR\u00ff".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		return printed.toString();
	}

	@Test
	public void printBufferShowsOffsetHexAndCharacters() {
		String nl = System.lineSeparator();
		assertEquals("; 00000000: 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F 50 [ABCDEFGHIJKLMNOP]" + nl
				+ "; 00000010: 0A 51 52 FF " + "   ".repeat(12) + "[.QR.            ]" + nl, printBuffer(true));
		assertEquals("", printBuffer(false));
	}
}
