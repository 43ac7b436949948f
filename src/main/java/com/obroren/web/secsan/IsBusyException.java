package com.obroren.web.secsan;

/**
 * A login or verification is already running.
 */
public class IsBusyException extends SecureSANException {
  public IsBusyException(String message) {
    super(message);
  }
}
