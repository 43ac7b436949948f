/*
 * Drives a browser login through an applet. init builds a single read-only text area, used only
 * for status messages. start cleans the OriginalURL parameter, removing a debug flag and any
 * Authorization query parameters and remembering the last one removed. A background thread then
 * loops: if SecureSANManager reports an authenticated user, it sends a request and, unless the
 * server answers with a challenge, tells the browser to open the page with fresh authorization
 * appended. Otherwise it runs one SecureSANLogin prompt; a licence failure sends the browser to a
 * licence-check page instead.
 */
package com.obroren.web.secsan;

import com.obroren.web.net.Debug;
import com.obroren.web.net.Request;
import com.obroren.web.net.Response;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JApplet;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * This class is the applet version to pop up a login dialog and succeed after
 * login
 */
@SuppressWarnings("serial")
public class LoginApplet extends JApplet {
  /**
   * Code base of the applet; relative page paths and requests are resolved against it.
   */
  private URL baseUrl;
  private String origUrlFile;
  private SecureSANManager sanManager;
  private SecureSANLogin ssLogin;
  private JTextArea text;
  /**
   * Holds this applet so the anonymous Runnable in start can reach it, since this there would mean
   * the Runnable.
   */
  private JApplet applet;
  private Color bgColor;
  private Font warnFont = new Font("Dialog", Font.BOLD, 18);
  private Font plainFont;
  /**
   * The whole last Authorization parameter taken out of the URL, name included, for example
   * "Authorization=abc". It is later compared with the freshly built authorization string.
   */
  private String lastAuth = null;

  public void init() {
    // set look/feel to System Loook/Feel
    UIManager.LookAndFeelInfo[] infos = UIManager.getInstalledLookAndFeels();
    String lookfeel = UIManager.getSystemLookAndFeelClassName();
    for (int i = 0; i < infos.length; i++) {
      if (lookfeel.equals(infos[i].getClassName())) { // found
        try {
          UIManager.setLookAndFeel(lookfeel);
          // Redraws components already created so they take on the newly set look and feel.
          SwingUtilities.updateComponentTreeUI(this);
          break;
        } catch (Exception e) {
          Debug.printTrace(e);
        }
      }
    }

    bgColor = SystemColor.control;
    setBackground(bgColor);
    getContentPane().add(initMain());
    applet = this;
  }

  public void start() {
    baseUrl = getCodeBase();
    origUrlFile = getParameter("OriginalURL");

    Debug.print("raw URL==>" + origUrlFile);
    // index is -1 when the parameter is missing, so cleanup is skipped and the empty check below
    // catches the null.
    int index = (origUrlFile == null) ? -1 : origUrlFile.indexOf("?");
    if (index >= 0) {
      // This search runs over the whole string, and five characters are cut, for example
      // "/p?debug&a=1" becomes "/p?&a=1".
      int i = origUrlFile.indexOf("debug");
      if (i >= 0) {
        Debug.debug = true;
        origUrlFile = origUrlFile.substring(0, i) + origUrlFile.substring(i + 5);
        Debug.print("u1 " + origUrlFile);
      }

      // Remove all Authorization parameters from the URL
      for (int ii = origUrlFile.indexOf("Authorization", index); ii >= 0; ii = origUrlFile
          .indexOf("Authorization")) {
        // The first search starts at the '?', later ones from the start of the string. Each pass
        // removes the parameter together with its following '&', so the loop ends once none is
        // left.
        int j = origUrlFile.indexOf("&", ii);
        if (j >= 0) {
          lastAuth = origUrlFile.substring(ii, j);
          origUrlFile = origUrlFile.substring(0, ii) + origUrlFile.substring(j + 1);
          Debug.print("u2 " + origUrlFile);
          Debug.print("u3 " + lastAuth);
        } else {
          // No '&' follows, so the parameter runs to the end of the string.
          lastAuth = origUrlFile.substring(ii);
          origUrlFile = origUrlFile.substring(0, ii);
          Debug.print("u4 " + origUrlFile);
          Debug.print("u5 " + lastAuth);
        }
      }

      // no more parameters, remove the ?
      if (origUrlFile.endsWith("?")) {
        // For example "/p?Authorization=abc" becomes "/p?" in the loop, then "/p" here.
        origUrlFile = origUrlFile.substring(0, index);
      }
    }
    Debug.print("u6 " + origUrlFile);
    SecureSANManager.bindPeerName(baseUrl.toString());
    sanManager = SecureSANManager.getInstance();
    try {
      Debug.print("smgr.isAuthen==>" + sanManager.isAuthenticated());
      Debug.print("smgr.token==>" + sanManager.getAuthenToken());
      Debug.print("smgr.errCode==>" + sanManager.getErrorCode());
      Debug.print("lastAuth  ==>" + lastAuth);
    } catch (Exception x) {
      Debug.printTrace(x);
    }

    Debug.print("CodeBase=>" + getCodeBase());
    Debug.print("DocumentBase=>" + getDocumentBase());
    Debug.print("OrigUrlFile=>" + origUrlFile);

    // Check origUrlFile
    if (origUrlFile == null || origUrlFile.length() < 1) {
      showWarnMessage("The URL is invalid, retry please");
      return;
    }

    // Start new thread to start secure SAN login
    new Thread(new Runnable() {
      public void run() {
        ssLogin = new SecureSANLogin(applet);
        Object loginMsg = null;
        Object exMsg = null;
        boolean trylogin = true;
        try {
          // trylogin allows only one interactive login. A second unauthenticated or challenged
          // pass ends in an exception.
          for (;;) {
            if (sanManager.isAuthenticated()) {
              Debug.print("start loading==>" + System.currentTimeMillis());
              String authenStr = sanManager.getAuthorizationHeader() + "=" +
                                 URLEncoder.encode(sanManager.getAuthorizationData(sanManager.getAuthenToken()));
              String page;
              // Chooses '&' or '?' depending on whether the cleaned URL still carries a query.
              if (origUrlFile.indexOf("?") > 0)
                page = origUrlFile + "&" + authenStr;
              else
                page = origUrlFile + "?" + authenStr;

              Debug.print("lastAuth ==>" + lastAuth);
              Debug.print("authenStr==>" + authenStr);
              Request request = null;
              // When the URL already carried exactly this authorization, the page itself is
              // requested. Otherwise isalive.html is requested, and its response is checked for a
              // challenge before navigating.
              if (authenStr.equals(lastAuth)) {
                request = new Request(page, null, null);
              } else {
                request = new Request("isalive.html", null, null);
              }
              Response response = request.sendWithRetry(baseUrl);
              Exception t1 = response.getException();
              if (t1 == null) {
                // A challenge response falls through to the login step below and loops again.
                if (response != null && !sanManager.isChallengeResponse(response)) {
                  URL url = new URL(baseUrl, page);
                  Debug.print("end  loading==>" + System.currentTimeMillis());
                  showMessage("Loading page ..."); // Let user know
                  applet.getAppletContext().showDocument(url);
                  return;
                }
              } else if (t1 instanceof NoLicenseException) {
                throw (NoLicenseException) t1;
              } else
                throw t1; // Any other exceptions
            }
            if (!trylogin)
              throw new Exception("User not authenticated !");
            // A successful login sends the loop back to the authentication check with the new
            // state.
            if (ssLogin.login())
              trylogin = false;
            else
              throw new Exception("User not authenticated !");
          } // close for
        } catch (NoLicenseException ex) { // NoLicenseException
          try {
            // The original URL is passed encoded so the licence page can return to it.
            applet.getAppletContext().showDocument(
                new URL(baseUrl, "weblicchk.html?originalURL=" + URLEncoder.encode(origUrlFile)));
          } catch (Exception xx) {
            Debug.printTrace(xx);
          }
        } catch (IOException ex) {
          Debug.printTrace(ex);
          ssLogin.showMessage(ex.getMessage());
        } catch (Exception ex) {
          Debug.printTrace(ex);
        }
        // Reached on every path except successful navigation, including after the licence
        // redirect.
        showWarnMessage("Authorization Required !!");
      }
    }).start(); // end new Runnable
  }

  // Display main window
  private JPanel initMain() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBackground(bgColor);
    text = new JTextArea();
    text.setEditable(false);
    text.setBackground(bgColor);
    // Uses the applet size known at init as the text area's preferred size.
    Dimension dim = this.getSize();
    text.setPreferredSize(dim);
    // Saved so showMessage can restore the normal font after a warning switched to warnFont.
    plainFont = text.getFont();
    panel.add(text, AwtUtil.getGBConstraints(0, 0, 1.0, 1.0,
        1, 1, new Insets(10, 10, 10, 10), true, true));
    return panel;
  }

  // Display a warning message
  private void showWarnMessage(String msg) {
    text.setForeground(Color.red);
    text.setFont(warnFont);
    text.setText(msg);
    validate();
  }

  // Display a message
  private void showMessage(String msg) {
    text.setForeground(Color.black);
    text.setFont(plainFont);
    text.setText(msg);
    validate();
  }

  // For debugging
  public static void main(String[] args) {
    // Only places the applet in a frame; no init or start call is made here.
    LoginApplet applet = new LoginApplet();
    Frame frame = new Frame();
    frame.add(applet);
    frame.pack();
    frame.setVisible(true);
  }
}
