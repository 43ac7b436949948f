/*
 * Runs LoginApplet through LoginDialogs against a SwitchStandIn with security on and answers its
 * login dialog with admin/password. The dialog must be titled Secure Login, show an icon and name
 * the realm. The page opened must append a Custom_RSA Authorization parameter to the original
 * query, and the switch must serve that URL.
 */
package com.obroren.web.secsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obroren.web.net.Request;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.SwitchStandIn;

/** LoginApplet in the host stand-in, against the switch stand-in with security on. */
public class LoginAppletRsaTest {

  @Test
  public void secureLoginOpensThePageWithRsaCredentials() throws Exception {
    SwitchStandIn sw = new SwitchStandIn(0, Map.of("admin", "password"), true);
    sw.setWebLicense(true);
    URL switchUrl = sw.getUrl();
    BlockingQueue<URL> opened = new LinkedBlockingQueue<>();

    LoginDialogs.launch(switchUrl, "main.html?x=1", opened);
    LoginDialog dialog = LoginDialogs.await();
    assertEquals("Secure Login", dialog.getTitle());
    assertTrue(LoginDialogs.hasIcon(dialog));
    assertTrue(LoginDialogs.labels(dialog).contains(SwitchStandIn.REALM));
    LoginDialogs.confirm(dialog, "admin", "password");

    String url = opened.poll(30, TimeUnit.SECONDS).toString();
    // switchUrl's string ends with a slash, so appending the page name gives the full expected
    // URL, with the credentials joined to the original query by an ampersand.
    assertTrue(url, url.startsWith(switchUrl + "main.html?x=1&Authorization=Custom_RSA+"));
    // Sending the opened URL straight to the switch checks that the credentials it carries are
    // accepted, which the page body shows.
    assertEquals("page main.html\n", new Request(url, null).send(switchUrl).getData());
    sw.close();
  }
}
