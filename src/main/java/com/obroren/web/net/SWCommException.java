package com.obroren.web.net;

import java.io.IOException;

/**
 * A failed communication with the switch.
 */
public class SWCommException extends IOException {
	public SWCommException(String message) {
		super(message);
	}
}
