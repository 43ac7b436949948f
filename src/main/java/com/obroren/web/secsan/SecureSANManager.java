/*
 * Keeps one process-wide manager bound to a single peer and forwards every query and operation to
 * that peer's AuthSession. bindPeerName must come before getInstance, which builds the manager
 * lazily on first use. The constructor parses the peer name as a URL, creates the session from it
 * and refreshes it with updateContext.
 */
package com.obroren.web.secsan;

import com.obroren.web.net.Debug;
import com.obroren.web.net.Response;

import java.io.IOException;
import java.net.URL;

public class SecureSANManager {
  private static SecureSANManager secsanMgr = null;
  /**
   * Set by the first bindPeerName call only; later calls with another name are ignored.
   */
  private static String peerName = null;

  private AuthSession context;

  public static void bindPeerName(String pname) {
    if (peerName == null) {
      peerName = pname;
      Debug.print("Bind SecureSANManager to \"" + peerName + "\"");
    }
    Debug.print("SecureSANManager ==>" + secsanMgr);
  }

  /**
   * Throws IllegalArgumentException when no peer is bound; otherwise each call returns the same
   * instance.
   */
  public static SecureSANManager getInstance() {
    if (peerName == null)
      throw new IllegalArgumentException("SecureSANManager has not been bound to peer");

    if (secsanMgr == null)
      secsanMgr = new SecureSANManager(peerName);

    return secsanMgr;
  }

  public boolean isSecurityEnabled() {
    return context.isSecurityEnabled();
  }

  public boolean isPrimaryFCS() {
    return context.isPrimaryFcs();
  }

  public String getRealm() {
    return context.getRealm();
  }

  public String getResource() {
    return context.getResource();
  }

  public boolean isChallengeResponse(Response response) {
    return context.checkChallenge(response);
  }

  public String getAuthenToken()
      throws IsBusyException {
    return context.getAuthString();
  }

  public void initAuthen(String authentication) {
    context.setAuthentication(authentication);
  }

  public boolean isAuthenticated()
      throws IsBusyException {
    return context.isAuthenticated();
  }

  public int getErrorCode()
      throws IsBusyException {
    return context.getErrorCode();
  }

  public String getAuthorizationHeader() {
    return context.getAuthHeaderName();
  }

  public String getAuthorizationData(String token) {
    return context.formatCredentials(token);
  }

  public String encodeCredential(String[] credentials, String random)
      throws IOException, SecureSANException {
    return context.encryptCredentials(credentials, random);
  }

  public void verifyAuthen(String[] credentials)
      throws IOException, SecureSANException {
    context.verifyAuthentication(credentials);
  }

  /**
   * Every failure, including a malformed peer URL, surfaces as IllegalArgumentException, so
   * getInstance callers see one exception type.
   */
  private SecureSANManager(String ipname) {
    try {
      context = AuthSession.create(new URL(ipname));
      // If creation or updateContext throws, secsanMgr stays null and the next getInstance tries
      // again.
      context.updateContext();
    } catch (IllegalArgumentException ex) {
      Debug.print(ex);
      throw ex;
    } catch (Exception ex) {
      Debug.print(ex);
      throw new IllegalArgumentException("Can not instantiate SecureSANManager");
    }
  }
    
  protected void finalize() throws Throwable {
    Debug.print("########## SecureSANManager finalize ##########");
    super.finalize();
  }
}
