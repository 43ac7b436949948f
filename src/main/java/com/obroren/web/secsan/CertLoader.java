/*
 * Turns the certificate block of a switch page into an X.509 certificate object, and gives a
 * one-line summary of such a certificate.
 */
package com.obroren.web.secsan;

import com.obroren.web.net.Debug;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Loads the switch's X.509 certificate from its SwitchCert page.
 */
public class CertLoader implements SecureSANConstants {

  public Certificate loadCertificate(String data) throws SecureSANException {
    try {
      Map m = SecureSANUtil.parseData(data, SWITCHCERT_BEGIN, SWITCHCERT_END, EQUAL_1);
      // The CERTIFICATE value is turned into bytes and Base64-decoded to the DER form that the
      // X.509 factory reads.
      byte[] der = Base64.stringToBytes((String) m.get(CERTIFICATE));
      der = Base64.decodeBlock(der, 0, der.length);
      return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    } catch (Exception e) {
      Debug.printTrace(e);
      throw new SecureSANException("Invalid switch certificate.");
    }
  }

  /**
   * The cast accepts only X.509 certificates, such as those loadCertificate returns.
   */
  public String describe(Certificate certificate) {
    return certificate.getType() + " certificate: subject="
        + ((X509Certificate) certificate).getSubjectX500Principal()
        + "; key=" + certificate.getPublicKey().getAlgorithm();
  }
}
