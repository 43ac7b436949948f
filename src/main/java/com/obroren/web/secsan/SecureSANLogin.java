/*
 * Prompts the user for credentials and checks them through the shared SecureSANManager, with up to
 * three tries per login() call. Each try shows the LoginDialog, then runs verifyAuthen on a worker
 * thread while a modal LoginWaitDialog blocks the caller. When the dialog closes, login() reads
 * back either the failure the worker caught or the manager's error code. A static flag guarded by
 * LOGIN_LOCK allows one login at a time across all instances, and a second call throws
 * IsBusyException instead of waiting.
 */
package com.obroren.web.secsan;

import com.obroren.web.net.Debug;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class SecureSANLogin implements SecureSANConstants {
  /**
   * Fetched at construction, so a peer must already be bound through
   * SecureSANManager.bindPeerName.
   */
  private SecureSANManager smgr = SecureSANManager.getInstance();
  private Component parent;
  private LoginDialog loginDialog;
  /**
   * Shared by all instances: set under LOGIN_LOCK when login() starts and cleared in its finally
   * block.
   */
  private static boolean isDoingLogin = false;
  private static final String LOGIN_LOCK = "login_lock";

  /**
   * Constructor passing in parent component for the dialog box
   */
  public SecureSANLogin(Component parent) {
    this.parent = parent;
    loginDialog = new LoginDialog(this.parent);
  }

  /**
   * This method uses the user credentials to authenticate with the switch.
   * @return true if the authentication has succeeded
   */
  public boolean login()
      throws IOException, SecureSANException {
    boolean authenticated = false;

    // A busy login is rejected without resetting the flag of the running one
    synchronized (LOGIN_LOCK) {
      // Testing and setting inside one synchronized block keeps two threads from both seeing false
      // and starting logins together.
      if (isDoingLogin)
        throw new IsBusyException("Can not do login.\nFunction is busy doing other login");
      else
        isDoingLogin = true;
    }

    Debug.print("==>Begin Login" + System.currentTimeMillis());

    try {
      String[] credentials = new String[2];

      // Get user credentials
      for (int i = 0; i < 3 && !smgr.isAuthenticated(); i++) {
        // The loop stops after three tries or once the manager reports authentication; the dialog
        // shows the current realm, resource and security state before each try.
        loginDialog.update(smgr.getRealm(), smgr.getResource(), smgr.isSecurityEnabled());
        if (loginDialog.showDialog() == false) {
          Debug.print("User cancelled login");
          // The finally block still clears the busy flag and the dialog on cancel.
          return false;
        }

        credentials[0] = loginDialog.getUsername();
        credentials[1] = loginDialog.getPassword();

        LoginWaitDialog loginWaitDialog = new LoginWaitDialog(this, credentials);
        new Thread(loginWaitDialog).start();
        // The dialog is modal, so this blocks until the worker's closeDialog hides it after
        // verifyAuthen returns or throws.
        loginWaitDialog.setVisible(true);

        Throwable loginFailure = loginWaitDialog.getFailure();
        if (loginFailure != null) {
          // IOException and NoLicenseException end the whole login; any other failure is shown in
          // the dialog and the next try starts.
          if (loginFailure instanceof IOException)
            throw (IOException)loginFailure;
          else if (loginFailure instanceof NoLicenseException)
            throw (NoLicenseException)loginFailure;
          else if (loginFailure instanceof SecureSANException) {
            Debug.printTrace(loginFailure);
            loginDialog.setErrorMessage(loginFailure.getMessage());
          } else {
            Debug.printTrace(loginFailure);
            loginDialog.setErrorMessage("Error while authenticating the user.");
          }
        } else {
          // With no exception, the manager's error code decides: ERR_NONE skips clear() and
          // returns to the loop test, other codes leave a message for the next try.
          int err = smgr.getErrorCode();
          if (err == SecureSANConstants.ERR_NONE) {
            Debug.print("Login with no error");
            continue;
          } else if (err == SecureSANConstants.ERR_INVALID_SESSION) {
            Debug.print("Login failed: session expired");
            loginDialog.setErrorMessage("Session expired.");
          } else {
            Debug.print("Login failed: " + SecureSANConstants.ERR_MSGS[err]);
            loginDialog.setErrorMessage("Authentication failed.");
          }
        }

        loginDialog.clear();
      }

      // Taken from the manager rather than the last try, so it is false after three failed tries.
      authenticated = smgr.isAuthenticated();
    } finally {
      isDoingLogin = false;
      loginDialog.clear();
      Debug.print("==>End Login" + System.currentTimeMillis());
    }

    return authenticated;
  }

  public void showMessage(Object message) {
    loginDialog.showMessage(message);
  }

  /**
   * Modal wait dialog that is also the Runnable verifying the credentials; the worker closes it,
   * which releases the caller blocked in setVisible(true).
   */
  static class LoginWaitDialog extends JDialog implements Runnable {
    private final SecureSANLogin secureLogin;
    private Runnable completion;
    private Thread worker;
    private JLabel messageLabel;
    private String[] credentials;
    private Throwable failure;

    /**
     * Constructs the modal dialog shown while the credentials are verified.
     * @param  login        the login whose parent component owns this dialog
     * @param  credentials  user name and password to verify
     */
    public LoginWaitDialog(SecureSANLogin login, String[] credentials) {
      super(AwtUtil.getParentFrame(login.parent), "Please wait", true);
      secureLogin = login;
      completion = null;
      worker = null;

      // Create top level container
      JPanel topContainer = new JPanel(new GridBagLayout());

      String loginMessage = (login.smgr.isSecurityEnabled())?"Secure Fabric ":"Fabric ";
      loginMessage += "OS authentication in progress. Please wait ...";
      messageLabel = new JLabel(loginMessage, SwingConstants.CENTER);

      topContainer.add(
          new JLabel(" "),AwtUtil.getGBConstraints(0, 0, 1.0, 1.0,1,1,true,true));
      topContainer.add(
          messageLabel,AwtUtil.getGBConstraints(1, 1, 1.0, 1.0,1,1,true,true));
      topContainer.add(
          new JLabel(" "),AwtUtil.getGBConstraints(2, 2, 1.0, 1.0,1,1,true,true));

      getContentPane().add(topContainer);

      this.credentials = credentials;
      this.setLocationRelativeTo(login.parent);
      setSize(400,150);
      setResizable(false);
      // Only closeDialog hides the dialog, so the caller stays blocked until verification
      // finishes.
      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    }

    public void run() {
      failure = null;
      // Polls every 500 ms until the dialog is showing, so closeDialog cannot run before
      // setVisible(true) and leave the caller blocked.
      while (!isVisible()) {
        try {
          Thread.currentThread().sleep(500);
        } catch (Throwable ignore) {
        }
      }

      try {
        secureLogin.smgr.verifyAuthen(credentials);
      } catch (Throwable ex) {
        // The return still passes through finally, so the dialog also closes on failure.
        failure = ex;
        return;
      } finally {
        closeDialog();
      }
    }

    public Throwable getFailure() {
      return failure;
    }

    private void closeDialog() {
      // Queued onto the event dispatch thread because this runs on the worker thread.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          setVisible(false);
          dispose();
        }
      });
    }
  }
}
