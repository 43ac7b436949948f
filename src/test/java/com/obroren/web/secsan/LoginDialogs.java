/*
 * Test helpers that play user and browser for LoginApplet: they poll for the showing LoginDialog,
 * fill and submit or cancel it on the Swing event thread, read its labels, and start the applet in
 * an AppletHost whose showDocument puts each page URL into a queue. logout clears the login held
 * by the SecureSANManager singleton by handing it a challenge Response, so one test's login does
 * not carry into the next.
 */
package com.obroren.web.secsan;

import com.obroren.web.net.Response;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import standin.AppletHost;

/** Drives the login dialog and the applet host as a user and a browser would. */
class LoginDialogs {

  /**
   * Polls every 100 ms for at most 300 tries, about 30 seconds, then tests once more so a
   * condition that turned true during the last sleep still passes.
   */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
      Thread.sleep(100);
    if (!condition.getAsBoolean())
      throw new AssertionError("timed out");
  }

  /** The login dialog that is showing now. */
  static LoginDialog await() throws InterruptedException {
    LoginDialog[] showing = new LoginDialog[1];
    // The one-element array lets the lambda hand out the dialog; if several are showing, the last
    // one listed wins.
    waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof LoginDialog && w.isShowing())
          showing[0] = (LoginDialog) w;
      return showing[0] != null;
    });
    return showing[0];
  }

  static void confirm(LoginDialog dialog, String user, String password) throws Exception {
    // Swing components must be changed on the event dispatch thread; invokeAndWait returns only
    // after the fields are filled and the action posted.
    SwingUtilities.invokeAndWait(() -> {
      dialog.setUsername(user);
      JPasswordField field = all(dialog, JPasswordField.class).get(0);
      field.setText(password);
      field.postActionEvent();  // Enter in the password field
    });
  }

  static void cancel(LoginDialog dialog) throws Exception {
    // Reads cancelButton directly, which works because this class shares the dialog's package.
    SwingUtilities.invokeAndWait(() -> dialog.cancelButton.doClick());
  }

  static List<String> labels(Container container) {
    List<String> texts = new ArrayList<>();
    for (JLabel label : all(container, JLabel.class))
      texts.add(label.getText());
    return texts;
  }

  static boolean hasIcon(Container container) {
    for (JLabel label : all(container, JLabel.class))
      if (label.getIcon() != null)
        return true;
    return false;
  }

  /**
   * Searches depth first through nested containers; a container that matches the type is both
   * added and searched.
   */
  static <T> List<T> all(Container container, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component child : container.getComponents()) {
      if (type.isInstance(child))
        found.add(type.cast(child));
      if (child instanceof Container)
        found.addAll(all((Container) child, type));
    }
    return found;
  }

  /** Starts LoginApplet in the host; the pages it opens go to opened. */
  static LoginApplet launch(URL switchUrl, String originalUrl, BlockingQueue<URL> opened) {
    return new AppletHost(switchUrl, originalUrl) {
      // Replaces showDocument so the applet opens no browser and each page it asks for is recorded
      // instead.
      public void showDocument(URL url) {
        opened.add(url);
      }
    }.launch();
  }

  /** Clears the stored login, as a switch's challenge naming it does. */
  static void logout(String authType) throws Exception {
    SecureSANManager smgr = SecureSANManager.getInstance();
    Hashtable params = new Hashtable();
    params.put("WWW-Authenticate", authType + " realm=" + smgr.getRealm());
    // LastPass is set only when a token is stored, since a Hashtable takes no null values; naming
    // the stored token ties the challenge to this login.
    params.put("AuthError", "-11");
    if (smgr.getAuthenToken() != null)
      params.put("LastPass", smgr.getAuthenToken());
    smgr.isChallengeResponse(new Response(null, 200, params, "", null));
  }
}
