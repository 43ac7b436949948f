/*
 * Checks that SecureSANUtil.parseData keeps only the separator lines inside the named block,
 * trimmed, and throws for a page without the block, and that match ignores case and never matches
 * null.
 */
package com.obroren.web.secsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class SecureSANUtilTest {

  @Test
  public void parseDataReadsTheLinesOfTheBlock() {
    // REALM=outside and resource=after lie outside the markers and are skipped, as is the line
    // with no =; " certificate = QUJD==" splits at its first =, so trimming gives key certificate
    // and value QUJD== with its own = signs kept, one entry in all.
    Map m = SecureSANUtil.parseData("<html>\nREALM=outside\n--BEGIN SWITCHCERT\r\n"
        + " certificate = QUJD==\r\nno separator\n--END SWITCHCERT\nresource=after\n",
        "--BEGIN SWITCHCERT", "--END SWITCHCERT", "=");
    assertEquals(1, m.size());
    assertEquals("QUJD==", m.get("certificate"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void pageWithoutTheBlockIsAnError() {
    // The begin marker is not found, so indexOf yields -1 and parseData throws
    // IllegalArgumentException.
    SecureSANUtil.parseData("<html>switchType=10</html>", "--BEGIN SECINFO", "--END SECINFO", "=");
  }

  @Test
  public void matchIgnoresCaseAndNeverMatchesNull() {
    assertTrue(SecureSANUtil.match("ON", "on"));
    assertFalse(SecureSANUtil.match("ON", "OFF"));
    assertFalse(SecureSANUtil.match("yes", null));
  }
}
