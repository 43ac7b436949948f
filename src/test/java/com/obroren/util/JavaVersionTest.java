/*
 * Runs JavaVersion.main with the -v flag while System.out is redirected into a byte buffer, then
 * checks that exactly five lines were printed, the first giving the creation date and the last the
 * build system.
 */
package com.obroren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class JavaVersionTest {

	@Test
	public void verbosePrintsFiveLines() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// The finally block puts the console stream back even if main throws, so a failure here
		// cannot swallow the output of later tests.
		try {
			JavaVersion.main(new String[] {"-v"});
		} finally {
			System.setOut(out);
		}
		// String.split drops the trailing empty string left after the last line separator, so five
		// printed lines give an array of length five.
		String[] lines = printed.toString().split(System.lineSeparator());
		assertEquals(5, lines.length);
		assertTrue(lines[0].startsWith("Creation Date: "));
		assertTrue(lines[4].startsWith("BuildSystem:   "));
	}
}
