/*
 * Sends SecureRequest with a SecureSANLogin to a SwitchStandIn with security off. A challenge from
 * the switch brings up the login dialog; answering it sends the request again, while cancel ends
 * in status -3. Synchronous sends run on an executor thread so the test thread can work the
 * dialog, and asynchronous sends report through a ResponseReceiver. The SecureSANManager singleton
 * is bound to the switch once and its login cleared after each test, so each test is challenged
 * afresh.
 */
package com.obroren.web.secsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obroren.web.net.Response;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.SwitchStandIn;

/** SecureRequest with a SecureSANLogin against the switch stand-in. */
public class SecureRequestTest {
  private static SwitchStandIn sw;
  private static URL switchUrl;

  @BeforeClass
  public static void startSwitch() throws Exception {
    sw = new SwitchStandIn(0, Map.of("admin", "password"), false);
    sw.setWebLicense(true);
    switchUrl = sw.getUrl();
    // Binds the manager to this switch's URL before any request is made.
    SecureSANManager.bindPeerName(switchUrl.toString());
  }

  @AfterClass
  public static void stopSwitch() throws Exception {
    sw.close();
  }

  @After
  public void logout() throws Exception {
    // Clears the stored login so the next test meets the challenge again.
    LoginDialogs.logout("Custom_Basic");
  }

  @Test
  public void challengeIsAnsweredByLoginAndTheRequestGoesAgain() throws Exception {
    SecureRequest request = new SecureRequest("zoning.html", null, new SecureSANLogin(null));
    // send blocks until the dialog is answered, so it runs on another thread and the Future
    // collects its Response.
    Future<Response> sent = Executors.newSingleThreadExecutor().submit(() -> request.send(switchUrl));
    LoginDialogs.confirm(LoginDialogs.await(), "admin", "password");

    Response response = sent.get(30, TimeUnit.SECONDS);
    assertEquals("page zoning.html\n", response.getData());
    SecureSANManager smgr = SecureSANManager.getInstance();
    // After the resend, the request's Authorization header holds the auth type followed by the
    // token the manager stored.
    assertEquals("Custom_Basic " + smgr.getAuthenToken(), request.getHeader("Authorization"));
  }

  @Test
  public void asyncSendHandsThePageToTheReceiver() throws Exception {
    BlockingQueue<Response> received = new LinkedBlockingQueue<>();
    new SecureRequest("zoning.html", null, new SecureSANLogin(null)).send(switchUrl, received::add);
    LoginDialogs.confirm(LoginDialogs.await(), "admin", "password");

    assertEquals("page zoning.html\n", received.poll(30, TimeUnit.SECONDS).getData());
  }

  @Test
  public void cancelGivesUserNotAuthenticated() throws Exception {
    SecureRequest request = new SecureRequest("zoning.html", null, new SecureSANLogin(null));
    Future<Response> sent = Executors.newSingleThreadExecutor().submit(() -> request.send(switchUrl));
    LoginDialogs.cancel(LoginDialogs.await());

    Response response = sent.get(30, TimeUnit.SECONDS);
    // A cancelled login yields status -3 carrying a SecureSANException whose message is User not
    // authenticated.
    assertEquals(-3, response.getStatus());
    assertTrue(response.getException() instanceof SecureSANException);
    assertEquals("User not authenticated", response.getException().getMessage());
  }

  @Test
  public void asyncRetryKeepsItsIntervalAndTimeout() throws Exception {
    BlockingQueue<Response> received = new LinkedBlockingQueue<>();
    // a switch that takes the connection and never answers
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      URL url = new URL("http://127.0.0.1:" + silent.getLocalPort() + "/");
      new SecureRequest("zoning.html", null, new SecureSANLogin(null))
          .sendWithRetryIntervalAsync(url, received::add, 100, 1, 500);
      assertEquals(Response.HTTP_TIMEOUT_ERROR, received.poll(10, TimeUnit.SECONDS).getStatus());
    }

    // Binding and closing the socket leaves a port that refuses connections, so every try fails
    // and the receiver gets FATAL_COMM_ERROR.
    ServerSocket closed = new ServerSocket(0);
    URL nowhere = new URL("http://127.0.0.1:" + closed.getLocalPort() + "/");
    closed.close();
    new SecureRequest("zoning.html", null, new SecureSANLogin(null))
        .sendWithRetryAsync(nowhere, received::add, 100);
    assertEquals(Response.FATAL_COMM_ERROR, received.poll(10, TimeUnit.SECONDS).getStatus());
  }
}
