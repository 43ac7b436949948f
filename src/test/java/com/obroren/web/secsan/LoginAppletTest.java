/*
 * Runs LoginApplet inside an AppletHost through LoginDialogs against one SwitchStandIn with
 * security off, acting as a user on the login dialog. Each page the applet opens goes into the
 * opened queue instead of a browser. Tests check the Authorization parameter added to the page
 * URL, how the original URL is cleaned, the retry after a wrong password, cancel, an empty URL and
 * a license lost during login. The switch is shared, so every change a test makes is undone after
 * it.
 */
package com.obroren.web.secsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obroren.web.net.Debug;
import com.obroren.web.net.Request;

import java.awt.Frame;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.SwitchStandIn;

/** LoginApplet in the host stand-in, against the switch stand-in with security off. */
public class LoginAppletTest {
  private static SwitchStandIn sw;
  private static URL switchUrl;
  /**
   * An instance field, so each test gets a fresh queue because JUnit makes a new instance for
   * every test method.
   */
  private final BlockingQueue<URL> opened = new LinkedBlockingQueue<>();

  @BeforeClass
  public static void startSwitch() throws Exception {
    sw = new SwitchStandIn(0, Map.of("admin", "password"), false);
    sw.setWebLicense(true);
    switchUrl = sw.getUrl();
  }

  @AfterClass
  public static void stopSwitch() throws Exception {
    sw.close();
  }

  @After
  public void closeApplet() throws Exception {
    // Debug.debug, the switch's license and the login held by SecureSANManager are shared by all
    // tests, and dialogs left open after a cancel would be found by the next await, so all are
    // reset and every frame disposed.
    Debug.debug = false;
    sw.setWebLicense(true);
    LoginDialogs.logout("Custom_Basic");
    for (Frame frame : Frame.getFrames())
      frame.dispose();
  }

  /**
   * A null from poll means nothing was opened within 30 seconds; it becomes an assertion failure
   * here instead of a NullPointerException later.
   */
  private URL opened() throws InterruptedException {
    URL url = opened.poll(30, TimeUnit.SECONDS);
    if (url == null)
      throw new AssertionError("no page opened");
    return url;
  }

  /**
   * The page body is the switch's answer once it accepts the credentials carried in the URL.
   */
  private static void assertAccepted(URL url) {
    assertEquals("page main.html\n", new Request(url.toString(), null).send(switchUrl).getData());
  }

  /**
   * The applet's first JTextArea holds the status message the tests read.
   */
  private static String text(LoginApplet applet) {
    return LoginDialogs.all(applet, JTextArea.class).get(0).getText();
  }

  @Test
  public void loginOpensThePageWithTheAuthorization() throws Exception {
    LoginDialogs.launch(switchUrl, "main.html?x=1", opened);
    LoginDialog dialog = LoginDialogs.await();
    assertEquals("Please Login", dialog.getTitle());
    assertTrue(LoginDialogs.labels(dialog).contains(SwitchStandIn.REALM));
    assertTrue(LoginDialogs.labels(dialog).contains(SwitchStandIn.RESOURCE));
    assertFalse(LoginDialogs.hasIcon(dialog));
    LoginDialogs.confirm(dialog, "admin", "password");

    URL url = opened();
    // With security off the credentials are Custom_Basic, appended to the original query after an
    // ampersand.
    assertTrue(url.toString(), url.toString().startsWith(switchUrl + "main.html?x=1&Authorization=Custom_Basic+"));
    assertAccepted(url);
  }

  @Test
  public void wrongPasswordShowsTheDialogAgainWithTheError() throws Exception {
    LoginDialogs.launch(switchUrl, "main.html?x=1", opened);
    LoginDialogs.confirm(LoginDialogs.await(), "admin", "wrong");
    // After the failed login a new dialog shows, and await finds it, now carrying the error label.
    LoginDialog dialog = LoginDialogs.await();
    assertTrue(LoginDialogs.labels(dialog).contains("Error : Authentication failed."));

    LoginDialogs.confirm(dialog, "admin", "password");
    assertAccepted(opened());
  }

  @Test
  public void cancelLeavesAuthorizationRequired() throws Exception {
    LoginApplet applet = LoginDialogs.launch(switchUrl, "main.html", opened);
    LoginDialogs.cancel(LoginDialogs.await());
    // Cancel takes effect asynchronously, so the status text is polled until it changes.
    LoginDialogs.waitFor(() -> "Authorization Required !!".equals(text(applet)));
    assertTrue(opened.isEmpty());
  }

  @Test
  public void emptyUrlIsInvalid() throws Exception {
    LoginApplet applet = LoginDialogs.launch(switchUrl, "", opened);
    // No dialog is awaited: the status message is expected as soon as launch returns.
    assertEquals("The URL is invalid, retry please", text(applet));
  }

  @Test
  public void debugAndOldAuthorizationAreRemovedFromTheUrl() throws Exception {
    LoginDialogs.launch(switchUrl, "main.html?debug&Authorization=Custom_Basic+old&x=1", opened);
    LoginDialogs.confirm(LoginDialogs.await(), "admin", "password");

    String url = opened().toString();
    // The debug flag and the old Authorization are removed, leaving ?&x=1, and the new
    // Authorization is appended after it.
    assertTrue(url, url.startsWith(switchUrl + "main.html?&x=1&Authorization=Custom_Basic+"));
    assertFalse(url, url.contains("debug") || url.contains("old"));
  }

  @Test
  public void licenseLostDuringLoginOpensTheLicenseCheck() throws Exception {
    LoginDialogs.launch(switchUrl, "main.html?x=1", opened);
    LoginDialog dialog = LoginDialogs.await();
    // The license is switched off only after the dialog shows, so the loss surfaces during the
    // login itself.
    sw.setWebLicense(false);
    LoginDialogs.confirm(dialog, "admin", "password");

    // The original URL is percent-encoded as the originalURL parameter of weblicchk.html: ?
    // becomes %3F and = becomes %3D.
    assertEquals(new URL(switchUrl, "weblicchk.html?originalURL=main.html%3Fx%3D1"), opened());
  }
}
