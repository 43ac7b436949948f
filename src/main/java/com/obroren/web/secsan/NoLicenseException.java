package com.obroren.web.secsan;

/**
 * The switch answered without its Web license; the source is that Response.
 */
public class NoLicenseException extends SecureSANException {
  private final Object source;

  public NoLicenseException(String message, Object source) {
    super(message);
    this.source = source;
  }

  public Object getSource() {
    return source;
  }
}
