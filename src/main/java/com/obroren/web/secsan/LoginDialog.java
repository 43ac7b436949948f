package com.obroren.web.secsan;

import com.obroren.web.net.Debug;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * This class implements a Dialog used to prompt the user for a username and
 * password.<br>
 * 
 */
@SuppressWarnings("serial")
public class LoginDialog extends JDialog implements ActionListener {
  // Constants

  /** Result value indicating that the OK option was selected. */
  public static final int OK_OPTION = 0;

  /** Result value indicating that the cancel option was selected. */
  public static final int CANCEL_OPTION = 1;

  // Private Constants
  // Labels
  private static final String resourceLabelText = "Resource:";
  private static final String realmLabelText = "Realm:";
  private static final String userNameLabelText = "User Name";
  private static final String passwordLabelText = "Password";
  private static final String loginPromptText =
      "Please enter user name and password.";

  private static final String shieldIconPath = "images/secure_shield_32.gif";

  // Defaults
  private static final int fieldColumns = 20;

  // Title values
  private static final String loginTitleText = "Please Login";
  private static final String secureLoginTitle = "Secure Login";

  private final Font labelFont = new Font("SansSerif", Font.PLAIN, 12);

  // Values used to indicate which field gets the input focus
  private final int userNameFocus = 0;
  private final int passwordFocus = 1;

  // Offset used to place the next dialog when there is no parent
  private static int nextDialogX = 0;
  private static int nextDialogY = 0;

  // Private Data
  private Component parent;
  private JLabel realmValueLabel;
  private JLabel resourceValueLabel;
  private JLabel messageLabel;
  private JLabel realmLabel;
  private JLabel resourceLabel;
  private JLabel userNameLabel;
  private JLabel passwordLabel;
  private JTextField userNameField;
  private JPasswordField passwordField;
  private JLabel errorLabel;
  private JButton okButton;
  JButton cancelButton;

  private ImageIcon shieldIcon;
  private JLabel shieldLabel;

  int result = CANCEL_OPTION;
  private int focusTarget = userNameFocus;
  private String lastMessage = null;

  // Constructors

  /**
   * Construct a login dialog without the secure title and shield icon.<br>
   * 
   * @param componentParent
   *            the parent component for the dialog, used to position the dialog
   *            when it appears.
   */
  public LoginDialog(Component componentParent) {
    this(componentParent, "Unknown", "Unknown", false);
  }

  /**
   * Create a new login dialog.
   * 
   * @param componentParent
   *            the parent component for the dialog, used to position the dialog
   *            when it appears.
   * @param realm
   *            the representation of the protected area(s) in a server.
   * @param resource
   *            the protected resource requesting authentication.
   * @param isSecureLoginRequired
   *            shows the secure login title and the shield icon.
   */
  public LoginDialog(Component componentParent, String realm, String resource,
      boolean isSecureLoginRequired) {
    // Modal, and owned by the component's enclosing Frame, or by no frame when there is none.
    super(AwtUtil.getParentFrame(componentParent), true);

    setTitle(isSecureLoginRequired ? secureLoginTitle : loginTitleText);

    this.parent = componentParent;

    Container contentPane = getContentPane();
    contentPane.setLayout(new GridBagLayout());

    // Create a panel to hold the dialog contents.
    Container mainPanel = new JPanel(new GridBagLayout());

    // The last cell of each row uses row++, so the next label lands on a fresh row.
    int row = 0;

    Insets labelInsets = new Insets(0, 6, 6, 0);
    Insets dataInsets = new Insets(0, 6, 6, 12);

    shieldIcon =
        new ImageIcon(Toolkit.getDefaultToolkit().getImage(
            getClass().getResource(shieldIconPath)));
    // Add the shield icon
    mainPanel.add(shieldLabel = new JLabel(shieldIcon),
        AwtUtil.getGBConstraints(0, row, 1.0, 1.0, 1, 1,
            new Insets(0, 0, 12, 0), true, true));
    // A fixed preferred size keeps column 0 the same width whether or not the icon is shown.
    shieldLabel.setPreferredSize(new Dimension(32, 32));

    // Add the login prompt.
    mainPanel.add(messageLabel = createLabel(loginPromptText, SwingConstants.LEFT),
        AwtUtil.getGBConstraints(1, row++, 1.0, 1.0, 4, 1, new Insets(0, 5,
            12, 0), true, true));
    // Clicking the prompt five times turns debugging on, three times off
    messageLabel.addMouseListener(new MouseListener() {
      // A quick fifth click first passes through a click count of 3, so debugging is switched off
      // and then on.
      public void mouseClicked(MouseEvent e) {
        int count = e.getClickCount();
        if (count == 5)
          Debug.debug = true;
        if (count == 3)
          Debug.debug = false;
      }

      public void mousePressed(MouseEvent e) {
      }

      public void mouseReleased(MouseEvent e) {
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
      }
    });

    // Add the Resource
    mainPanel.add(resourceLabel = createLabel(resourceLabelText, SwingConstants.LEFT),
        AwtUtil.getGBConstraints(1, row, 1.0, 1.0, 1, 1, labelInsets, true, true));
    mainPanel.add(resourceValueLabel = createLabel(resource, SwingConstants.LEFT),
        AwtUtil.getGBConstraints(2, row++, 1.0, 1.0, 3, 1, dataInsets,
            GridBagConstraints.WEST, true, true));

    // Add the Realm
    mainPanel.add(realmLabel = createLabel(realmLabelText, SwingConstants.LEFT),
        AwtUtil.getGBConstraints(1, row, 1.0, 1.0, 1, 1, labelInsets, true, true));
    mainPanel.add(realmValueLabel = createLabel(realm, SwingConstants.LEFT),
        AwtUtil.getGBConstraints(2, row++, 1.0, 1.0, 3, 1, dataInsets,
            GridBagConstraints.WEST, true, true));

    // Add user name
    mainPanel.add(userNameLabel = createLabel(userNameLabelText, SwingConstants.LEFT),
        AwtUtil.getGBConstraints(1, row, 1.0, 1.0, 1, 1, labelInsets, true, true));

    mainPanel.add(userNameField = new JTextField(fieldColumns),
        AwtUtil.getGBConstraints(2, row++, 1.0, 1.0, 3, 1, dataInsets,
            GridBagConstraints.WEST, true, true));
    userNameLabel.setLabelFor(userNameField);
    userNameField.setBackground(Color.white);

    // Add Password
    mainPanel.add(passwordLabel = createLabel(passwordLabelText, SwingConstants.LEFT),
        AwtUtil.getGBConstraints(1, row, 1.0, 1.0, 1, 1, labelInsets, true, true));

    mainPanel.add(passwordField = new JPasswordField(fieldColumns),
        AwtUtil.getGBConstraints(2, row++, 1.0, 1.0, 3, 1, dataInsets,
            GridBagConstraints.WEST, true, true));
    passwordLabel.setLabelFor(passwordField);
    passwordField.setBackground(Color.white);
    // Pressing Enter in the password field fires an action event, which counts as OK.
    passwordField.addActionListener(this);

    // Add Ok and Cancel Buttons.
    Container buttonPanel = new JPanel(new GridLayout(1, 4, 5, 5));
    okButton = new JButton("OK");
    okButton.addActionListener(this);
    cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(this);

    // Empty labels fill the outer two of the four grid cells, so the buttons sit in the middle
    // two.
    buttonPanel.add(new JLabel(""));
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    buttonPanel.add(new JLabel(""));

    // Create a label for displaying error messages.
    errorLabel = new JLabel(" ", SwingConstants.LEFT);
    errorLabel.setForeground(java.awt.Color.red);

    // Create panel to hold error label.
    Container errorPanel = new JPanel(new GridBagLayout());
    errorPanel.add(errorLabel,
        AwtUtil.getGBConstraints(1, 0, 1.0, 1.0, 4, 1, new Insets(0, 0,
            0, 0), GridBagConstraints.WEST, false, true));

    // Add items to content pane.
    contentPane.add(mainPanel, AwtUtil.getGBConstraints(0, 0, 1.0, 1.0, 1, 4,
        new Insets(12, 12, 12, 12), true, true));
    contentPane.add(buttonPanel,
        AwtUtil.getGBConstraints(0, 4, 0.5, 0.5, 1, 1, new Insets(0, 20,
            12, 20), true, true));
    contentPane.add(errorPanel, AwtUtil.getGBConstraints(0, 5, 1.0, 1.0, 1, 1,
        new Insets(0, 12, 0, 12), true, true));

    // Register various listeners

    // Set the input focus when the window opens or is activated; closing
    // the window counts as cancel.
    addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        setFocus();
      }

      public void windowActivated(WindowEvent e) {
        setFocus();
      }

      public void windowClosed(WindowEvent e) {
        result = CANCEL_OPTION;
      }

      // Closing the window counts as cancel, so showDialog returns false.
      public void windowClosing(WindowEvent e) {
        result = CANCEL_OPTION;
      }

    });

    // the fields hold the focus, so they hear Escape too
    KeyAdapter escape = new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        // Implement cancel via Escape
        if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
          e.consume();
          cancelButton.doClick();
        }

      }
    };
    addKeyListener(escape);
    userNameField.addKeyListener(escape);
    passwordField.addKeyListener(escape);

    // The packed size is clamped to 50..800 wide and 50..500 high, so 900 x 300 becomes 800 x 300.
    // The lower bound also keeps the modulo in setDialogLocation away from zero.
    pack();
    Dimension dim = this.getSize();
    int width = Math.max(Math.min(dim.width, 800), 50);
    int height = Math.max(Math.min(dim.height, 500), 50);
    this.setSize(width, height);
    setResizable(false);

    setDialogLocation();

    // Runs after the layout is built, so the title, icon and labels reflect the arguments.
    update(realm, resource, isSecureLoginRequired);
  }// LoginDialog

  public void update(String realm, String resource,
      boolean isSecureLoginRequired) {

    // Put the window manager label on the dialog.
    setTitle(isSecureLoginRequired ? secureLoginTitle : loginTitleText);

    // Put the shield icon on the dialog if secure connections are required.
    if (isSecureLoginRequired) {
      shieldLabel.setIcon(shieldIcon);
    } else {
      shieldLabel.setIcon(null);
    }

    realmValueLabel.setText(realm);
    resourceValueLabel.setText(resource);

    // Validate dialog contents.
    validate();
  } // update

  /**
   * Position the dialog relative to its parent or, without a parent, near the
   * screen centre.
   */
  private void setDialogLocation() {
    if (parent != null) {
      setLocationRelativeTo(parent);
    } else {
      // Center the dialog on the screen, shifted by an offset that grows
      // with each dialog and wraps at the dialog size.
      Dimension dimension = getSize();
      Dimension screenSize = getToolkit().getScreenSize();
      Point location = new Point(nextDialogX, nextDialogY);
      // The offset is static and shared by all dialogs. It grows by 10 per placement and wraps at
      // the dialog size, so with width 400 it goes 0, 10, ..., 390, 0.
      nextDialogX = (nextDialogX + 10) % dimension.width;
      nextDialogY = (nextDialogY + 10) % dimension.height;
      setLocation(location.x + (screenSize.width / 2 - dimension.width / 2),
          location.y + (screenSize.height / 2 - dimension.height / 2));
    }
  } // setDialogLocation

  /**
   * Pop up a message dialog; exceptions are shown as errors.
   */
  public void showMessage(Object message) {
    String title;
    int mtype;

    if (message instanceof Exception) {
      title = "Login Exception";
      mtype = JOptionPane.ERROR_MESSAGE;
    } else {
      title = "Login Message";
      mtype = JOptionPane.INFORMATION_MESSAGE;
    }

    // message must not be null, since its toString is shown.
    JOptionPane.showMessageDialog(AwtUtil.getParentFrame(this), message
        .toString(), title, mtype);
  } // showMesage

  /**
   * Implementation of ActionListener.<br>
   * 
   */
  public void actionPerformed(ActionEvent e) {
    // Any other source keeps the previous result.
    Object source = e.getSource();
    if (source == okButton) {
      // The result is stored before hiding, because hiding releases setVisible(true) in
      // showDialog, which then reads it.
      result = OK_OPTION;
    } else if (source == cancelButton) {
      result = CANCEL_OPTION;
    } else if (source == passwordField) {
      result = OK_OPTION;
    }

    setVisible(false);
    clearErrorMessage();
  } // actionPerformed

  /**
   * Show the dialog.
   * 
   * @return true if the OK option was selected.
   */
  public boolean showDialog() {
    // The location is recomputed on each show, so a dialog without a parent moves by the next
    // offset every time.
    setDialogLocation();

    setVisible(true);

    return (result == OK_OPTION);
  } // showDialog

  /**
   * Set the input focus to the proper field, if any.
   */
  final void setFocus() {
    // focusTarget is set by clear and clearPassword, and this runs on every open and activation.
    switch (focusTarget) {
    case userNameFocus:
      userNameField.grabFocus();
      break;
    case passwordFocus:
      passwordField.grabFocus();
      break;
    default:
      break;
    }
  } // setFocus

  /**
   * Create a label given the title String and alignment.
   * 
   * @param title
   *            the label Text.
   * @param alignment
   *            the alignment of the label text.
   * @return the created label.
   */
  private JLabel createLabel(String title, int alignment) {
    JLabel label = new JLabel(title, alignment);
    label.setFont(labelFont);
    return label;
  } // createLabel

  /**
   * Public getter routine for the username associated with this dialog.<br>
   * 
   * @return username the username associated with this dialog.
   */
  public String getUsername() {
    return userNameField.getText();
  } // getUsername

  /**
   * Public setter routine for the username associated with this dialog.<br>
   * 
   * @param name
   *            the username associated with this dialog.
   */
  public void setUsername(String name) {

    // null clears the field.
    if (name == null) {
      userNameField.setText("");
    } else {
      userNameField.setText(name);
    }
    validate();
  }// setUserName

  /**
   * Public getter routine for the password associated with this dialog.<br>
   * 
   * @return password the password associated with this dialog.
   */
  public String getPassword() {
    // Copies the typed characters into a new String.
    return new String(passwordField.getPassword());
  } // getPassword

  public void clearPassword() {
    passwordField.setText("");
    passwordField.getCaret().setDot(0);
    validate();
    // The next open or activation focuses the password field while the user name is kept.
    focusTarget = passwordFocus;
  }

  public void clear() {
    userNameField.setText("");
    userNameField.getCaret().setDot(0);
    passwordField.setText("");
    passwordField.getCaret().setDot(0);
    validate();
    focusTarget = userNameFocus;
  }

  private void clearErrorMessage() {
    errorLabel.setText("");
    validate();
  }

  public void setErrorMessage(String text) {
    errorLabel.setText("Error : " + text);
    validate();
  }
} // LoginDialog
