/*
 * Stand-in for the browser's Java plug-in that hosts LoginApplet on the
 * switch's pages (Debian's IcedTea-Web can't run applets on this JDK). It does
 * the host's part only: it puts the applet in a Frame and calls init() and
 * start(); the code base and document base are the switch's URL, the
 * OriginalURL parameter is the page asked for, and showDocument prints the URL
 * that a browser would open.
 *
 * Start: java -cp target/classes standin.AppletHost http://127.0.0.1:8080/ 'main.html?x=1'
 */
package standin;

import com.obroren.web.secsan.LoginApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

@SuppressWarnings("deprecation")
public class AppletHost implements AppletStub, AppletContext {
  private final URL switchUrl;
  private final String originalUrl;

  public AppletHost(URL switchUrl, String originalUrl) {
    this.switchUrl = switchUrl;
    this.originalUrl = originalUrl;
  }

  /** Creates the applet in a Frame, then calls init() and start(). */
  public LoginApplet launch() {
    LoginApplet applet = new LoginApplet();
    applet.setStub(this);
    Frame frame = new Frame("LoginApplet");
    frame.add(applet);
    frame.setSize(400, 200);
    frame.setVisible(true);
    applet.init();
    frame.validate();
    applet.start();
    return applet;
  }

  public static void main(String[] args) throws Exception {
    new AppletHost(new URL(args[0]), args[1]).launch();
  }

  // The page a browser would open
  public void showDocument(URL url) {
    System.out.println(url);
  }

  public void showDocument(URL url, String target) {
    showDocument(url);
  }

  public boolean isActive() {
    return true;
  }

  public URL getDocumentBase() {
    return switchUrl;
  }

  public URL getCodeBase() {
    return switchUrl;
  }

  public String getParameter(String name) {
    return "OriginalURL".equals(name) ? originalUrl : null;
  }

  public AppletContext getAppletContext() {
    return this;
  }

  public void appletResize(int width, int height) {
  }

  public AudioClip getAudioClip(URL url) {
    return null;
  }

  public Image getImage(URL url) {
    return null;
  }

  public Applet getApplet(String name) {
    return null;
  }

  public Enumeration<Applet> getApplets() {
    return Collections.emptyEnumeration();
  }

  public void showStatus(String status) {
  }

  public void setStream(String key, InputStream stream) {
  }

  public InputStream getStream(String key) {
    return null;
  }

  public Iterator<String> getStreamKeys() {
    return Collections.emptyIterator();
  }
}
