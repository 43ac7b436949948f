/*
 * Keeps a client's security session with one switch URL. updateContext fetches SecInfo.html and
 * caches the security mode, realm, random value and switch type, which decide the auth type and
 * whether requests are sent with retry. verifyAuthentication encodes credentials, sends them to
 * Authenticate.html and records the outcome. For the RSA type the encoding is Base64 of an RSA
 * block made with a key fetched once from SwitchCert.html; for basic it is plain Base64.
 * checkChallenge reads a WWW-Authenticate reply, drops a stored credential the switch rejected and
 * refreshes the context when needed.
 */
package com.obroren.web.secsan;

import com.obroren.web.net.Debug;
import com.obroren.web.net.Request;
import com.obroren.web.net.Response;

import java.io.IOException;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class AuthSession implements SecureSANConstants {

	/**
	 * The constructor is private, so this is the only way to build a session, and any setup
	 * failure surfaces as IllegalArgumentException.
	 */
	public static AuthSession create(URL url) {
		return new AuthSession(url);
	}
	/**
	 * sendRequest sits outside the try, so its IOException or SecureSANException reaches the
	 * caller unchanged. Any fault while parsing, such as a missing or non-numeric switchType,
	 * becomes a SecureSANException.
	 */
	public void updateContext() throws IOException, SecureSANException{
		Debug.print("Context updating");
		Response resp = sendRequest(new Request("SecInfo.html", null));
 		try{
			Debug.print("Context response data==>\n" + resp.getData());
			// Collects the key=value lines between the two marker lines into a map; Map.get
			// returns null for any key the reply lacks.
			Map m = SecureSANUtil.parseData(resp.getData(), "--BEGIN SECINFO", "--END SECINFO", "=");
			logBegin("Ctx update");
			synchronized (contextLock) {
				securityEnabled = SecureSANUtil.match("ON", (String) m.get("SECURITY"));
				// Security ON selects the RSA auth type; any other SECURITY value falls back to
				// basic.
				authType = securityEnabled ? AUTHEN_TYPE_RSA_INDEX : AUTHEN_TYPE_BASIC_INDEX;
				realm = (String) m.get("REALM");
				primaryFcs = SecureSANUtil.match("yes", (String) m.get("primaryFCS"));
				resource = (String) m.get("resource");
				random = (String) m.get("RANDOM");
				int sType = Integer.parseInt((String) m.get("switchType"));
				// retryMode is recomputed only when the switch type changes, so a first reply with
				// switchType 0, the field's default, keeps the initial COMM_RETRY.
				if (sType != switchType){
					switchType = sType;
					retryMode = needsRetry(switchType);
				}
			}
			logEnd("Ctx update");
			Debug.print("Context==>securityEnabled=" + securityEnabled + "; primaryFCS=" + primaryFcs + "; realm=" + realm + "; resource=" + resource + "; switchType=" + switchType + "; authType =" + AUTHEN_TYPES[authType] + "; random = " + random);
		} catch (Exception e) {
			Debug.printTrace(e);
			throw new SecureSANException("Failed to update switch information.");
		}
	}
	public void reset(){
		// intentionally empty
	}
	public boolean isSecurityEnabled() {
		synchronized (contextLock) {
			return securityEnabled;
		}
	}
	public boolean isPrimaryFcs() {
		synchronized (contextLock) {
			return primaryFcs;
		}
	}
	public String getRealm() {
		synchronized (contextLock) {
			return realm;
		}
	}
	public String getResource() {
		synchronized (contextLock) {
			return resource;
		}
	}
	public int getAuthType() {
		logBegin("get AuthType");
		try {
			synchronized (contextLock) {
				return authType;
			}
		} finally {
			logEnd("get AuthType");
		}
	}

	/**
	 * Name of the current auth type, the same text findAuthType compares against a challenge.
	 */
	public String getAuthTypeName(){
		return AUTHEN_TYPES[getAuthType()];
	}
	public int getSwitchType() {
		synchronized (contextLock) {
			return switchType;
		}
	}
	public int getRetryMode() {
		synchronized (contextLock) {
			return retryMode;
		}
	}
	public String getAuthHeaderName() {
		return "Authorization";
	}
	/**
	 * Builds the header value as "<type name> <credential>" from the auth type cached by the last
	 * context update.
	 */
	public String formatCredentials(String credential) {
		return AUTHEN_TYPES[authType] + " " + credential;
	}

	/**
	 * Returns false only for a failed response or one without a WWW-Authenticate header. Once a
	 * challenge is present it returns true even if parsing fails, because those exceptions are
	 * only logged.
	 */
	public boolean checkChallenge(Response resp) {
		Debug.print("Check challenge ==>"+resp);
		if (resp.getStatus() < 0)
			return false;

		String challenge = (String) resp.getParams().get("WWW-Authenticate");
		if (challenge == null)
			return false;

		try {
			if (Debug.debug) {
				for (Enumeration e = resp.getParams().keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					Debug.print("key=" + key + "; value=" + resp.getParams().get(key));
				}
			}
			// Drops the first character of AuthError before parsing, so a value such as "x6" gives
			// 6. A missing header throws here and ends the check before any state changes.
			int error = Integer.parseInt(((String) resp.getParams().get("AuthError")).substring(1));
			String lastpass = (String) resp.getParams().get("LastPass");

			// clear authentication status when the last password is the stored one.
			if (getAuthString() != null && getAuthString().equals(lastpass)){
				logBegin("Update auth");
				synchronized (authLock) {
					authenticated = false;
					authString = null;
					errorCode = error;
				}
				logEnd("Update auth");
			}
			// challenge form: <auth type> <name>=<realm>
			int spidx = challenge.indexOf(" ");
			int eqidx = challenge.indexOf("=");
			// With "Basic realm=fcs", spidx is 5 and eqidx 11, giving type "Basic" and realm
			// "fcs". No space, a leading space, or no '=' after the space is rejected.
			if (spidx < 1 || eqidx <= spidx)
				throw new SecureSANException("Invalid challenge response.");

			String authen = challenge.substring(0, spidx).trim();
			int at = findAuthType(authen);
			if (at == -1)
				throw new SecureSANException("Invalid authentication type:"+at+".");

			String realm = challenge.substring(eqidx + 1).trim();
			// Refreshes the cached context when the error is a re-authentication code, or when the
			// switch now asks for another type or realm.
			if (shouldReauthenticate(error) || at!=getAuthType() || !getRealm().equals(realm)){
				updateContext();
			}
		} catch (Exception e) {
			Debug.printTrace(e);
		}
		return true;
	}
	/**
	 * credential holds the user name at index 0 and the password at index 1. For RSA, random is
	 * appended as user:pass:random and the text is turned into bytes with the platform default
	 * charset. Unknown types fall back to the basic encoding.
	 */
	public String encryptCredentials(String[] credential, String random) throws  IOException, SecureSANException{
		int authType = getAuthType();
		String encString = null;
		try{
			switch (authType) {
			case AUTHEN_TYPE_BASIC_INDEX:
				encString = Base64.encodeString(credential[0] + ":" + credential[1]);
				break;
			case AUTHEN_TYPE_RSA_INDEX:
				Debug.print("user :" + credential[0] + ",pass :****, random :" + random);
				encString = Base64.encodeBytes(RsaCrypto.encrypt((credential[0] + ":" + credential[1] + ":" + random).getBytes(), loadPublicKey()));
				break;
			default:
				encString = Base64.encodeString(credential[0] + ":" + credential[1]);
				break;
			}
		}catch(SecureSANException e){
			throw e;
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			throw new SecureSANException("Encryption failed.");
		}
		Debug.print("encString ==>****");
		return encString;
	}

	/**
	 * Picks plain or retrying send from retryMode. A mode that is neither leaves resp null and so
	 * ends in an IOException.
	 */
	public Response sendRequest(Request req) throws IOException, SecureSANException {
		final int mode = getRetryMode();

		Response resp = null;

		switch (mode) {
		case COMM_PLAIN:
			/* simply send the request */
			Debug.print("Plain Communcation");
			resp = req.send(url);
			break;
		case COMM_RETRY:
			Debug.print("Retry Communication");
			resp = req.sendWithRetry(url);
			break;
		default:
			break;

		}

		Debug.print(url);
		// The checks run in this order: no response at all; status -1 rethrows the response's own
		// exception as an IOException; other negative statuses wrap its message; then a lost web
		// license raises NoLicenseException.
		if (resp == null)
			throw new IOException("Response is null !!");
		else if (resp.getStatus() == -1)
			throw (IOException) resp.getException();
		else if (resp.getStatus() < 0)
			throw new IOException(resp.getException().getMessage());
		else if (resp.isWebLicenseLost())
			throw new NoLicenseException("Web License is missing", resp);

		return resp;
	}

	/**
	 * Marks the session authenticated with the given credential string and clears the error code.
	 */
	public void setAuthentication(String pass) {
		synchronized (authLock) {
			authenticated = true;
			authString = pass;
			errorCode = ERR_NONE;
		}
	}
	public boolean isAuthenticated() throws IsBusyException{
		logBegin("is authenticated");
		try {
			synchronized (authLock) {
				return authenticated;
			}
		} finally {
			logEnd("is authenticated");
		}
	}
	public String getAuthString() throws IsBusyException{
		synchronized (authLock) {
			return authString;
		}
	}
	public int getErrorCode() throws IsBusyException{
		synchronized (authLock) {
			return errorCode;
		}
	}
	/**
	 * Runs one verification at a time: a second caller gets IsBusyException at once instead of
	 * waiting. That throw comes before the try, so only the caller that set the flag reaches the
	 * finally that clears it.
	 */
	public void verifyAuthentication(String[] credential) throws IOException, SecureSANException {

		synchronized (verifyLock) {
			if (verifying)
				throw new IsBusyException("Can not verify authentication.\nFunction is busy doing verification.");
			verifying = true;
		}
		try {
			Debug.print("Verify Authen");
			Hashtable header = new Hashtable();
			String auth = encryptCredentials(credential,random);
			header.put(getAuthHeaderName(), formatCredentials(auth));
			Debug.print("Auth Header==>"+getAuthHeaderName()+"=****");
			Response resp = sendRequest(new Request("Authenticate.html", header));
			Debug.print("verify response data==>\n" + resp.getData());
			Map m = SecureSANUtil.parseData(resp.getData(), "--BEGIN AUTHENTICATE", "--END AUTHENTICATE", "=");
			logBegin("verify update auth");
			synchronized (authLock) {
				authenticated = SecureSANUtil.match("yes", (String) m.get("authenticated"));
				if (!authenticated){
					authString = null;
					// On failure, errCode is stored without its first character and the credential
					// is forgotten. On success the encoded credential becomes authString, which
					// checkChallenge later compares with LastPass.
					errorCode = Integer.parseInt(((String) m.get("errCode")).substring(1));
				}else{
					authString = auth;
					errorCode = ERR_NONE;
				}
			}
			logEnd("verify update auth");
			// Any re-authentication error code triggers a context refresh, so a later attempt uses
			// the switch's current random value and type.
			if (shouldReauthenticate(getErrorCode())) {
				updateContext();
			}
		} catch (IOException e) {
			throw e;
		} catch (SecureSANException e) {
			throw e;
		} catch (Exception e) {
			// Other faults, such as a missing errCode entry, record ERR_INVALID_REQUEST before
			// raising a generic SecureSANException.
			Debug.printTrace(e);
			synchronized (authLock) {
				errorCode = ERR_INVALID_REQUEST;
			}
			throw new SecureSANException("Failed to verify authentication.");
		} finally {
			Debug.print("End Verify");
			synchronized (verifyLock) {
				verifying = false;
			}
		}
	}

	private AuthSession(URL url) {
		try {
			this.url = url;
			init();
		} catch (Exception e) {
			System.err.println("Can not initiate login process");
			e.printStackTrace();
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	private void init() throws IOException, SecureSANException {
	}

	/**
	 * Switch type 10 gets the retrying send; every other type uses the plain one.
	 */
	private int needsRetry(int switchType) {
		switch (switchType) {
		case 10:
			return COMM_RETRY;
		default:
			return COMM_PLAIN;
		}
	}

	/**
	 * Returns an index into AUTHEN_TYPES. An exact match of the current type is tried first, then
	 * the first entry SecureSANUtil.match accepts, or -1 if none does.
	 */
	private int findAuthType(String authen) {
		if (authen.equals(AUTHEN_TYPES[authType])) {// authentication type is unchanged.
			return authType;
		}

		for (int i = 0; i < AUTHEN_TYPES.length; i++) {
			if (SecureSANUtil.match(AUTHEN_TYPES[i], authen))
				return i;
		}
		return -1;
	}

	/**
	 * True for the six error codes after which the cached context is refreshed.
	 */
	private boolean shouldReauthenticate(int error) {
		return error == ERR_INVALID_REQUEST
				|| error == ERR_INVALID_ENCRYPT
				|| error == ERR_INVALID_AUTHTYPE
				|| error == ERR_INVALID_SESSION_RANDOM
				|| error == ERR_INVALID_FORMAT
				|| error == ERR_INVALID_SESSION;
	}

	private URL getUrl() {
		return url;
	}

	/**
	 * Fetches and parses the switch certificate on first use and keeps its key for later calls.
	 * Failures other than SecureSANException become "Failed to load certificate."
	 */
	private PublicKey loadPublicKey() throws IOException, SecureSANException {
		if (publicKey == null) {
			Response resp = sendRequest(new Request("SwitchCert.html", null));

			Debug.print("cert resp data ==>\n" + resp.getData());

			try {
				CertLoader loader = new CertLoader();
				Certificate certificate = loader.loadCertificate(resp.getData());
				Debug.print(loader.describe(certificate));
				publicKey = certificate.getPublicKey();
			} catch (SecureSANException e) {
				Debug.printTrace(e);
				throw e;
			} catch (Exception e) {
				Debug.printTrace(e);
				throw new SecureSANException("Failed to load certificate.");
			}
		}

		Debug.print("New Pubkey==>" + publicKey);
		return publicKey;
	}

	/**
	 * Timestamped debug markers that bracket lock sections and context updates.
	 */
	private void logBegin(String m) {
		Debug.print(m + " begin ==>" + System.currentTimeMillis());
	}
	private void logEnd(String m) {
		Debug.print(m + " end ==>" + System.currentTimeMillis());
	}


	/**
	 * Stays COMM_RETRY until a context update reports a switch type different from the stored one.
	 */
	private int retryMode = COMM_RETRY;
	private boolean enabled = true;
	private boolean securityEnabled = false;
	private boolean primaryFcs = false;
	private String resource;
	private int switchType;
	private String realm;
	/**
	 * Value from the last context update that is appended to RSA-encrypted credentials.
	 */
	private String random;
	/**
	 * Index into AUTHEN_TYPES; basic until a context update reports security ON.
	 */
	private int authType = AUTHEN_TYPE_BASIC_INDEX;
	/**
	 * Encoded credential last accepted or passed to setAuthentication; null after a rejection.
	 */
	private String authString;	
	private boolean authenticated;
	private int errorCode;

	private PublicKey publicKey;
	private URL url;
	private final String verifyLock = "verify lock";
	/**
	 * Set while a verification runs; read and written only under verifyLock.
	 */
	private boolean verifying = false;
	/**
	 * Context fields are read and written under contextLock, and authenticated, authString and
	 * errorCode under authLock.
	 */
	private final String contextLock = "ctx update lock";
	private final String authLock = "auth update lock";

}
