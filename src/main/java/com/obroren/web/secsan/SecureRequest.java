/*
 * Wraps a Request so that every send goes through ssend, which adds the current authorization
 * header and sends. While the manager reports a challenge, ssend has the SecureSANLogin
 * authenticate and then sends again. The public send variants differ only in which Request method
 * their RequestAction calls. Synchronous variants return the final Response, and the
 * ResponseReceiver variants run the same ssend on a SendThread. Failures reach callers as a
 * Response, never as a thrown checked exception.
 */
package com.obroren.web.secsan;

import com.obroren.web.net.Debug;
import com.obroren.web.net.Request;
import com.obroren.web.net.Response;
import com.obroren.web.net.ResponseReceiver;

import java.net.URL;
import java.util.Hashtable;

/**
 * Used for handling secure password exchanges within an HTTP request/response
 * operation. If the user is already authenticated, the authorization header
 * is added to the request. If the switch answers with a challenge, then
 * authentication is made using the credentials provided by a SecureSANLogin
 * that is passed to the SecureRequest's constructor. If valid credentials are
 * provided, the request/response operation goes forward by retransmitting
 * the request.
 */
public class SecureRequest {
  /**
   * Every send and retransmission goes through this one Request, so headers added by ssend are
   * added to it.
   */
  private Request request;
  /**
   * getInstance throws IllegalArgumentException when no peer is bound, so
   * SecureSANManager.bindPeerName must be called before either constructor.
   */
  private SecureSANManager smgr;
  /**
   * Used only when a challenge arrives and the manager is not yet authenticated.
   */
  private SecureSANLogin ssLogin;

  public SecureRequest(
      String file, Hashtable headers, String data, SecureSANLogin login) {
    smgr = SecureSANManager.getInstance();
    request = new Request(file, headers, data);
    ssLogin = login;
  }

  public SecureRequest(String file, Hashtable headers, SecureSANLogin login) {
    smgr = SecureSANManager.getInstance();
    request = new Request(file, headers);
    ssLogin = login;
  }

  public void addHeader(Object key, Object value) {
    request.addHeader(key, value);
  }

  public Object removeHeader(Object key) {
    return request.removeHeader(key);
  }

  public Object getHeader(Object key) {
    return request.getHeader(key);
  }

  public Response sendWithTimeout(final URL target, final int timeout) {
    return ssend(new RequestAction() {
      public Response call() {
        return request.send(target, timeout);
      }
    });
  }

  public Response send(final URL target) {
    return ssend(new RequestAction() {
      public Response call() {
        return request.send(target);
      }
    });
  }

  public Response sendWithRetry(final URL target) {
    return ssend(new RequestAction() {
      public Response call() {
        return request.sendWithRetry(target);
      }
    });
  }

  public Response sendWithRetry(
      final URL target, final int timeInterval, final int maxRetry) {
    return ssend(new RequestAction() {
      public Response call() {
        return request.sendWithRetry(target, timeInterval, maxRetry);
      }
    });
  }

  public Response sendWithRetryIntervalTimeout(
      final URL target, final int timeInterval, final int maxRetry, final int timeout) {
    return ssend(new RequestAction() {
      public Response call() {
        return request.sendWithRetry(target, timeInterval, maxRetry, timeout);
      }
    });
  }

  public Response sendWithRetryTimeout(final URL target, final int timeout) {
    return ssend(new RequestAction() {
      public Response call() {
        return request.sendWithRetry(target, timeout);
      }
    });
  }

  /**
   * Returns at once; the receiver is called later from the SendThread, not on the caller's thread.
   */
  public void send(final URL target, ResponseReceiver receiver) {
    SendThread thread = new SendThread(this, receiver, new RequestAction() {
      public Response call() {
        return request.send(target);
      }
    });
    thread.start();
  }

  public void sendWithRetryAsync(
      final URL target, ResponseReceiver receiver, final int timeInterval) {
    SendThread thread = new SendThread(this, receiver, new RequestAction() {
      public Response call() {
        return request.sendWithRetry(target, timeInterval, Request.DEFAULT_MAX_RETRY);
      }
    });
    thread.start();
  }

  public void sendWithRetry(
      final URL target, ResponseReceiver receiver) {
    SendThread thread = new SendThread(this, receiver, new RequestAction() {
      public Response call() {
        return request.sendWithRetry(target);
      }
    });
    thread.start();
  }

  public void sendWithRetry(
      final URL target, ResponseReceiver receiver, final int timeInterval,
      final int maxRetry) {
    SendThread thread = new SendThread(this, receiver, new RequestAction() {
      public Response call() {
        return request.sendWithRetry(target, timeInterval, maxRetry);
      }
    });
    thread.start();
  }

  public void sendWithRetryIntervalAsync(
      final URL target, ResponseReceiver receiver, final int timeInterval,
      final int maxRetry, final int timeout) {
    SendThread thread = new SendThread(this, receiver, new RequestAction() {
      public Response call() {
        return request.sendWithRetry(target, timeInterval, maxRetry, timeout);
      }
    });
    thread.start();
  }

  /**
   * The result is the switch's response, the Response carried by a NoLicenseException, or a
   * FATAL_SECURITY_ERROR response built from any other exception.
   */
  private Response ssend(RequestAction action) {
    Response response = null;
    try {
      // Add authorization header to the request
      if (smgr.isAuthenticated())
        addHeader(smgr.getAuthorizationHeader(), smgr.getAuthorizationData(smgr.getAuthenToken()));

      // Get response from Switch
      response = action.call();
      // getData is called without a null check, so an action returning null ends in the generic
      // catch below.
      Debug.print("Response data=>\n" + response.getData());

      // Check if the switch issues a challenge
      while (smgr.isChallengeResponse(response)) {
        // The error code indexes ERR_MSGS, so it must lie within 0 to MAX_ERROR (11).
        Debug.print(SecureSANConstants.ERR_MSGS[smgr.getErrorCode()]);
        Debug.print("==>" + System.currentTimeMillis());

        // Verify user authentication
        while (!smgr.isAuthenticated()) {
          // login() runs its own tries; when it returns false, as on cancel or after three failed
          // tries, this exception ends the loop.
          if (ssLogin.login() == false)
            throw new SecureSANException("User not authenticated");
        }

        // Add authorization header to the request
        addHeader(smgr.getAuthorizationHeader(), smgr.getAuthorizationData(smgr.getAuthenToken()));

        // Get response from Switch again
        response = action.call();
        // The outer loop repeats while the new response is still a challenge, calling the same
        // action again each round.
        Debug.print("Response data=>\n" + response.getData());
      }
    } catch (NoLicenseException ex) {
      // The exception's source is cast to Response, so a NoLicenseException reaching here must
      // carry the response it was raised for.
      response = (Response)ex.getSource();
    } catch (SecureSANException ex) {
      Debug.printTrace(ex);
      response = new Response(request,Response.FATAL_SECURITY_ERROR,ex);
    } catch (Exception ex) {
      Debug.printTrace(ex);
      response = new Response(request,Response.FATAL_SECURITY_ERROR,ex);
    }

    return response;
  }

  /**
   * Deferred send that ssend may call more than once, once per challenge round.
   */
  interface RequestAction {
    Response call();
  }

  /**
   * A thread for doing asynchronous requests
   */
  private static class SendThread extends Thread {
    private final SecureRequest secureRequest;
    private ResponseReceiver receiver;
    private RequestAction action;

    /**
     * Construct a SendThread that will execute the send operation that has
     * been configured for this SecureRequest.  The result of the operation is posted
     * to the receiver.
     */
    public SendThread(SecureRequest request, ResponseReceiver receiver, RequestAction action) {
      secureRequest = request;
      this.receiver = receiver;
      this.action = action;
    }

    /**
     * The receiver is called from finally, so it is notified even when ssend throws; for an
     * Exception it gets a FATAL_COMM_ERROR response.
     */
    public void run() {
      Response response = null;
      Debug.print("SSendThread: run() ->");
      try {
        response = secureRequest.ssend(this.action);
        Debug.print("SSendThread: run() response received");
      } catch (Exception ex) {
        if (response == null)
          response = new Response(secureRequest.request, Response.FATAL_COMM_ERROR, ex);
        Debug.printTrace(ex);
      } finally {
        Debug.print("SSendThread: Exit\n");
        receiver.responseReceive(response);
      }
      Debug.print("SSendThread: run() <-");
    }
  }
}
