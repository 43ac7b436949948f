/*
 * Stand-in for the Fibre Channel switch's web server, a device that can't be
 * had here. It serves on 127.0.0.1 the pages that com.obroren.web.secsan reads
 * (SecInfo.html, SwitchCert.html, Authenticate.html, isalive.html); every other
 * page is protected and answered with a challenge unless the request holds a
 * token that Authenticate.html accepted. Like a switch without the Web license,
 * it marks every answer "Weblicense: Lost": only a test's own call to
 * setWebLicense changes that.
 *
 * The JDK's com.sun.net.httpserver changes the case of header names
 * (WWW-Authenticate is sent as Www-authenticate), while AuthSession reads them
 * by their exact names, so this stand-in speaks HTTP on a plain ServerSocket.
 *
 * Start: java -cp target/classes standin.SwitchStandIn <port> name:password ... [--secure]
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;

public class SwitchStandIn implements Runnable {
  public static final String REALM = "FabricOS";
  public static final String RESOURCE = "stand-in switch";
  private static final String AUTHORIZATION = "Authorization";

  private final ServerSocket server;
  private final Map<String, String> users;
  private final boolean secure;
  private final PrivateKey privateKey;
  private final Certificate certificate;
  private final SecureRandom rnd = new SecureRandom();
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private volatile String random;
  private volatile boolean webLicense = false;

  /** Listens on 127.0.0.1 at port (0 for a free one); users maps names to passwords. */
  public SwitchStandIn(int port, Map<String, String> users, boolean secure) throws Exception {
    // keystore made with: keytool -genkeypair -alias switch -keyalg RSA -keysize 2048
    //   -validity 36500 -dname "CN=switch stand-in" -storetype PKCS12
    //   -keystore stubs/standin/switch.p12 -storepass changeit
    char[] password = "changeit".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = SwitchStandIn.class.getResourceAsStream("switch.p12")) {
      keyStore.load(in, password);
    }
    privateKey = (PrivateKey) keyStore.getKey("switch", password);
    certificate = keyStore.getCertificate("switch");
    this.users = users;
    this.secure = secure;
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    new Thread(this, "switch stand-in").start();
  }

  public URL getUrl() throws MalformedURLException {
    return new URL("http://127.0.0.1:" + server.getLocalPort() + "/");
  }

  /** A test's own call: the switch has its Web license, or loses it. */
  public void setWebLicense(boolean present) {
    webLicense = present;
  }

  public void close() throws IOException {
    server.close();
  }

  public void run() {
    while (!server.isClosed()) {
      try {
        final Socket socket = server.accept();
        new Thread(() -> serve(socket)).start();
      } catch (IOException e) {
        // closed
      }
    }
  }

  private void serve(Socket socket) {
    try (socket) {
      BufferedReader in = new BufferedReader(
          new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
      String target = in.readLine().split(" ")[1];
      Map<String, String> headers = new HashMap<>();
      for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
        int colon = line.indexOf(':');
        headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
      }
      if (headers.containsKey("content-length"))
        in.skip(Long.parseLong(headers.get("content-length")));

      int query = target.indexOf('?');
      String page = target.substring(1, query < 0 ? target.length() : query);
      String auth = headers.get(AUTHORIZATION.toLowerCase());
      if (auth == null && query >= 0)
        auth = queryAuthorization(target.substring(query + 1));

      String extraHeaders = "";
      String body;
      switch (page) {
      case "SecInfo.html":
        random = Long.toHexString(rnd.nextLong());
        body = "--BEGIN SECINFO\nswitchType=10\nSECURITY=" + (secure ? "ON" : "OFF")
            + "\nprimaryFCS=yes\nREALM=" + REALM + "\nresource=" + RESOURCE
            + "\nRANDOM=" + random + "\n--END SECINFO\n";
        break;
      case "SwitchCert.html":
        body = "--BEGIN SWITCHCERT\ncertificate="
            + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "\n--END SWITCHCERT\n";
        break;
      case "Authenticate.html":
        int error = authenticate(auth);
        body = "--BEGIN AUTHENTICATE\nauthenticated=" + (error == 0 ? "yes" : "no")
            + "\nerrCode=-" + error + "\n--END AUTHENTICATE\n";
        break;
      case "isalive.html":
        body = "alive\n";
        break;
      default:
        String token = (auth == null) ? null : auth.substring(auth.indexOf(' ') + 1);
        if (token != null && tokens.contains(token)) {
          body = "page " + page + "\n";
        } else {
          extraHeaders = "WWW-Authenticate: " + authType() + " realm=" + REALM
              + "\r\nAuthError: " + (auth == null ? "-2" : "-11")
              + "\r\nLastPass: " + (token == null ? "" : token) + "\r\n";
          body = "Authorization required for " + page + "\n";
        }
      }

      byte[] content = body.getBytes(StandardCharsets.ISO_8859_1);
      String head = "HTTP/1.1 200 OK\r\n"
          + (webLicense ? "" : "Weblicense: Lost\r\nReason: WEB_LICENSE_MISSING\r\n")
          + extraHeaders + "Content-Type: text/plain\r\nContent-Length: " + content.length
          + "\r\nConnection: close\r\n\r\n";
      OutputStream out = socket.getOutputStream();
      out.write(head.getBytes(StandardCharsets.ISO_8859_1));
      out.write(content);
      out.flush();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private String authType() {
    return secure ? "Custom_RSA" : "Custom_Basic";
  }

  // The URL-encoded "Authorization=<type> <token>" parameter that LoginApplet appends
  private static String queryAuthorization(String query) {
    for (String param : query.split("&")) {
      if (param.startsWith(AUTHORIZATION + "="))
        return URLDecoder.decode(param.substring(AUTHORIZATION.length() + 1), StandardCharsets.UTF_8);
    }
    return null;
  }

  // Checks "<type> <token>"; returns the switch's error code, 0 when accepted
  private int authenticate(String auth) {
    if (auth == null)
      return 2;
    int space = auth.indexOf(' ');
    if (space < 0 || !auth.substring(0, space).equals(authType()))
      return 7;

    String token = auth.substring(space + 1);
    String credentials;
    try {
      byte[] data = Base64.getDecoder().decode(token);
      if (secure) {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        data = rsa.doFinal(data);
      }
      credentials = new String(data, StandardCharsets.ISO_8859_1);
    } catch (Exception e) {
      return 3;
    }

    // user:password, then :random with security on
    int colon = credentials.indexOf(':');
    int end = secure ? credentials.lastIndexOf(':') : credentials.length();
    if (colon < 0 || end <= colon)
      return 3;
    String password = users.get(credentials.substring(0, colon));
    if (password == null)
      return 4;
    if (!password.equals(credentials.substring(colon + 1, end)))
      return 8;
    if (secure && !credentials.substring(end + 1).equals(random))
      return 9;
    tokens.add(token);
    return 0;
  }

  public static void main(String[] args) throws Exception {
    Map<String, String> users = new HashMap<>();
    boolean secure = false;
    for (int i = 1; i < args.length; i++) {
      if (args[i].equals("--secure")) {
        secure = true;
      } else {
        int colon = args[i].indexOf(':');
        users.put(args[i].substring(0, colon), args[i].substring(colon + 1));
      }
    }
    SwitchStandIn sw = new SwitchStandIn(Integer.parseInt(args[0]), users, secure);
    System.out.println("Switch stand-in at " + sw.getUrl() + ", security "
        + (secure ? "ON" : "OFF") + ", Web license missing");
  }
}
