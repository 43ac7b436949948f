/*
 * Exercises Request and Response against an in-process com.sun.net.httpserver server on a free
 * loopback port: GET and POST with custom headers, an asynchronous send handed to a
 * ResponseReceiver, retries against a port that refuses connections, a read time-out and a 403
 * answer. The server and its base URL are static, created once before all tests and stopped after
 * them.
 */
package com.obroren.web.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Plain requests against a small HTTP server. */
public class RequestTest {
	private static HttpServer server;
	private static URL base;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the operating system pick a free port; the port actually bound is read back
		// from getAddress when base is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Without an executor the handlers run on the server's single dispatching thread, so the
		// three-second /slow handler would hold up every other request meanwhile.
		server.setExecutor(Executors.newCachedThreadPool());
		// answers the method, the X-User header and the posted data
		server.createContext("/echo", exchange -> {
			ByteArrayOutputStream posted = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(posted);
			byte[] page = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-User")
					+ " " + posted).getBytes();
			// getAndPostWithHeaders expects Response to expose this header in getParams and to
			// report the license as lost because its value is Lost.
			exchange.getResponseHeaders().add("Weblicense", "Lost");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		// The three-second sleep is far longer than the 500 ms time-outs used in
		// slowServerTimesOut; a length of -1 in sendResponseHeaders means no body follows.
		server.createContext("/slow", exchange -> {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.createContext("/forbidden", exchange -> {
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		server.start();
		base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * A fresh Hashtable per call is passed as a request's headers; the echo handler sends back its
	 * X-User value.
	 */
	private static Hashtable user() {
		Hashtable headers = new Hashtable();
		headers.put("X-User", "admin");
		return headers;
	}

	@Test
	public void getAndPostWithHeaders() {
		Response get = new Request("echo", user()).send(base);
		assertEquals(200, get.getStatus());
		// A GET carries no body, so the echoed page ends with the space that follows the user
		// name.
		assertEquals("GET admin ", get.getData());
		assertEquals("Lost", get.getParams().get("Weblicense"));
		assertTrue(get.isWebLicenseLost());

		// Giving data as the third argument turns the request into a POST, as the echoed method
		// shows.
		Response post = new Request("echo", user(), "a=1&b=2").send(base);
		assertEquals("POST admin a=1&b=2", post.getData());
	}

	@Test
	public void asyncSendHandsTheResponseToTheReceiver() throws Exception {
		BlockingQueue<Response> received = new LinkedBlockingQueue<>();
		// received::add serves as the ResponseReceiver; poll waits up to 30 seconds so a callback
		// that never comes fails the test rather than hanging it.
		new Request("echo", user()).send(base, received::add);
		assertEquals("GET admin ", received.poll(30, TimeUnit.SECONDS).getData());
	}

	@Test
	public void refusedConnectionIsRetriedThenFatal() throws Exception {
		// Binding port 0 and closing the socket leaves a port number that nothing listens on, so
		// connections to it are refused.
		ServerSocket closed = new ServerSocket(0);
		URL nowhere = new URL("http://127.0.0.1:" + closed.getLocalPort() + "/");
		closed.close();

		long start = System.currentTimeMillis();
		// Read as a 300 ms interval and three tries, which is why the elapsed time must reach 2 ×
		// 300 = 600 ms before FATAL_COMM_ERROR comes back.
		Response response = new Request("echo", null).sendWithRetry(nowhere, 300, 3);
		assertEquals(Response.FATAL_COMM_ERROR, response.getStatus());
		assertTrue(System.currentTimeMillis() - start >= 600);  // two waits between three tries
		// A refused connection brings no Weblicense header, so the license must not be reported
		// lost.
		assertFalse(response.isWebLicenseLost());
	}

	@Test
	public void slowServerTimesOut() throws Exception {
		// The 500 ms time-out ends the request long before /slow answers after three seconds, and
		// the failure is carried as an SWCommException.
		Response response = new Request("slow", null).send(base, 500);
		assertEquals(Response.HTTP_TIMEOUT_ERROR, response.getStatus());
		assertTrue(response.getException() instanceof SWCommException);

		// an async send hands the time-out to its receiver once
		BlockingQueue<Response> received = new LinkedBlockingQueue<>();
		new Request("slow", null).send(base, received::add, 500);
		assertEquals(Response.HTTP_TIMEOUT_ERROR, received.poll(30, TimeUnit.SECONDS).getStatus());
		// Waiting one more second before checking the queue is empty catches a late second
		// callback for the same request.
		Thread.sleep(1000);
		assertTrue(received.isEmpty());
	}

	@Test
	public void forbiddenIsASecurityError() {
		// A 403 status is expected to map to FATAL_SECURITY_ERROR.
		assertEquals(Response.FATAL_SECURITY_ERROR, new Request("forbidden", null).send(base).getStatus());
	}
}
