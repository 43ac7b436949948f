/*
 * Drives AuthSession through reading a switch's SecInfo page, verifying a user with Custom_Basic
 * and Custom_RSA, answering challenge responses and meeting a switch without its Web license. Two
 * SwitchStandIn switches with user admin and password password are shared by the class, one with
 * security off and one with it on. Small HttpServer instances serve a fixed SecInfo page where a
 * test needs particular values or a count of reads. Sessions are built by create followed by
 * updateContext, the order session() keeps.
 */
package com.obroren.web.secsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obroren.web.net.Request;
import com.obroren.web.net.Response;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.SwitchStandIn;

/** The session with the switch: AuthSession against the switch stand-in. */
public class AuthSessionTest {
  private static SwitchStandIn basicSwitch;
  private static SwitchStandIn rsaSwitch;

  @BeforeClass
  public static void startSwitches() throws Exception {
    // Port 0 picks a free port; the third argument turns security on, which
    // contextComesFromSecInfo shows as Custom_RSA with security enabled.
    basicSwitch = new SwitchStandIn(0, Map.of("admin", "password"), false);
    rsaSwitch = new SwitchStandIn(0, Map.of("admin", "password"), true);
    // The license is switched on for both, since a switch without it makes sendRequest throw
    // NoLicenseException, as missingLicenseEndsInNoLicenseException shows.
    basicSwitch.setWebLicense(true);
    rsaSwitch.setWebLicense(true);
  }

  @AfterClass
  public static void stopSwitches() throws Exception {
    basicSwitch.close();
    rsaSwitch.close();
  }

  /**
   * updateContext reads the switch's SecInfo page; the realm, resource, auth type and retry mode
   * getters give the switch's values only after it has run.
   */
  private static AuthSession session(URL url) throws Exception {
    AuthSession session = AuthSession.create(url);
    session.updateContext();
    return session;
  }

  private static URL url(HttpServer server) throws Exception {
    return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  // A switch whose SecInfo page gives switchType and counts its reads
  private static HttpServer secInfoServer(int switchType, AtomicInteger reads) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/SecInfo.html", exchange -> {
      reads.incrementAndGet();
      // One SECINFO block of key=value lines between begin and end markers, the layout
      // SecureSANUtil.parseData reads.
      byte[] page = ("--BEGIN SECINFO\nswitchType=" + switchType + "\nSECURITY=OFF\nprimaryFCS=no\n"
          + "REALM=R1\nresource=sw\nRANDOM=1\n--END SECINFO\n").getBytes();
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    server.start();
    return server;
  }

  /**
   * Builds a challenge as AuthSession.checkChallenge sees it: a Response with no request, status
   * 200, an empty body and these header params, where LastPass names a token and AuthError carries
   * the switch's error code.
   */
  private static Response challenge(String lastPass, String authError) {
    Hashtable params = new Hashtable();
    params.put("WWW-Authenticate", "Custom_Basic realm=R1");
    params.put("AuthError", authError);
    params.put("LastPass", lastPass);
    return new Response(null, 200, params, "", null);
  }

  @Test
  public void contextComesFromSecInfo() throws Exception {
    AuthSession basic = session(basicSwitch.getUrl());
    assertFalse(basic.isSecurityEnabled());
    assertEquals("Custom_Basic", basic.getAuthTypeName());
    assertEquals(SwitchStandIn.REALM, basic.getRealm());
    assertEquals(SwitchStandIn.RESOURCE, basic.getResource());
    // basicSwitch reports primary FCS and retry mode 1; the server below, with switchType 3 and
    // primaryFCS=no, gives retry mode 0 and no primary FCS.
    assertTrue(basic.isPrimaryFcs());
    assertEquals(1, basic.getRetryMode());

    AuthSession rsa = session(rsaSwitch.getUrl());
    assertTrue(rsa.isSecurityEnabled());
    assertEquals("Custom_RSA", rsa.getAuthTypeName());

    HttpServer other = secInfoServer(3, new AtomicInteger());
    AuthSession plain = session(url(other));
    assertEquals(0, plain.getRetryMode());
    assertFalse(plain.isPrimaryFcs());
    other.stop(0);
  }

  /**
   * Verifies admin/password, then proves the stored token works: formatCredentials builds the
   * header value from getAuthString, it is sent under getAuthHeaderName, and main.html must come
   * back as the switch's page body.
   */
  private static void assertVerified(SwitchStandIn sw, String authType) throws Exception {
    AuthSession session = session(sw.getUrl());
    session.verifyAuthentication(new String[] {"admin", "password"});
    assertTrue(session.isAuthenticated());
    assertEquals(0, session.getErrorCode());

    String header = session.formatCredentials(session.getAuthString());
    assertTrue(header, header.startsWith(authType + " "));
    Hashtable headers = new Hashtable();
    headers.put(session.getAuthHeaderName(), header);
    assertEquals("page main.html\n", session.sendRequest(new Request("main.html", headers)).getData());
  }

  @Test
  public void verifyWithCustomBasic() throws Exception {
    assertVerified(basicSwitch, "Custom_Basic");
  }

  @Test
  public void verifyWithCustomRsa() throws Exception {
    assertVerified(rsaSwitch, "Custom_RSA");
  }

  @Test
  public void wrongPasswordIsNotAuthenticated() throws Exception {
    AuthSession session = session(rsaSwitch.getUrl());
    session.verifyAuthentication(new String[] {"admin", "wrong"});
    assertFalse(session.isAuthenticated());
    // A failed verification stores no auth string and sets the error code to ERR_INVALID_PWD.
    assertNull(session.getAuthString());
    assertEquals(SecureSANConstants.ERR_INVALID_PWD, session.getErrorCode());
  }

  @Test
  public void challengeClearsTheStoredTokenAndRereadsSecInfoOnSessionErrors() throws Exception {
    AtomicInteger reads = new AtomicInteger();
    HttpServer server = secInfoServer(10, reads);
    AuthSession session = session(url(server));
    // Stores "token" as the current authentication, so the challenges below can name it in
    // LastPass or not.
    session.setAuthentication("token");

    // another token, an error that needs no new context
    assertTrue(session.checkChallenge(challenge("other", "-8")));
    // A LastPass naming another token with error -8 leaves the session authenticated and causes no
    // new SecInfo read, so the count stays at the one read done by session().
    assertTrue(session.isAuthenticated());
    assertEquals(1, reads.get());

    // A LastPass equal to the stored token with error -9 clears it, sets
    // ERR_INVALID_SESSION_RANDOM and rereads SecInfo, raising the count to 2.
    assertTrue(session.checkChallenge(challenge("token", "-9")));
    assertFalse(session.isAuthenticated());
    assertEquals(SecureSANConstants.ERR_INVALID_SESSION_RANDOM, session.getErrorCode());
    assertEquals(2, reads.get());

    // no WWW-Authenticate: not a challenge
    assertFalse(session.checkChallenge(new Response(null, 200, new Hashtable(), "", null)));
    server.stop(0);
  }

  @Test
  public void missingLicenseEndsInNoLicenseException() throws Exception {
    // setWebLicense is never called on this switch, and the test expects its answer to show the
    // license lost.
    SwitchStandIn unlicensed = new SwitchStandIn(0, Map.of(), false);
    try {
      // No updateContext here: the first request alone must raise NoLicenseException, whose source
      // is the Response that lost the license.
      AuthSession.create(unlicensed.getUrl())
          .sendRequest(new Request("SecInfo.html", null));
      fail("no NoLicenseException");
    } catch (NoLicenseException e) {
      assertTrue(((Response) e.getSource()).isWebLicenseLost());
    } finally {
      unlicensed.close();
    }
  }

  /**
   * CertLoader must report a page without the switch certificate block as SecureSANException, not
   * pass on the IllegalArgumentException that SecureSANUtil.parseData throws for a missing block.
   */
  @Test(expected = SecureSANException.class)
  public void certLoaderNeedsTheSwitchCertBlock() throws Exception {
    new CertLoader().loadCertificate("<html>no certificate</html>");
  }
}
