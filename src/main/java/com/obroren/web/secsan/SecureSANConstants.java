/*
 * Holds the shared constants of the secure login exchange: numeric error codes with their message
 * table, authentication type names and HTTP header names. It also holds the marker lines, keys and
 * page names used when reading the switch's responses. SecureSANLogin implements the interface to
 * use these names unqualified.
 */
package com.obroren.web.secsan;

/**
 * Used for the SecureSAN-specific set of constants and the tags used
 * while processing the response from the Switch.
 */
public interface SecureSANConstants {
    /**
     * Each error code is also the index of its message in ERR_MSGS, so ERR_INVALID_SESSION (6)
     * maps to "Invalid session".
     */
    public static final int ERR_NONE                    = 0;
    public static final int ERR_INVALID_REQUEST       = 1;
    public static final int ERR_MISSING_AUTHEN     = 2;
    public static final int ERR_INVALID_ENCRYPT   = 3;
    public static final int ERR_INVALID_USER       = 4;
    public static final int ERR_INVALID_ACL    = 5;
    public static final int ERR_INVALID_SESSION         = 6;
    public static final int ERR_INVALID_AUTHTYPE        = 7;
    public static final int ERR_INVALID_PWD             = 8;
    public static final int ERR_INVALID_SESSION_RANDOM  = 9;
    public static final int ERR_INVALID_FORMAT          = 10;
    public static final int ERR_NOT_AUTHEN              = 11;
    /**
     * MAX_ERROR equals the last code, ERR_NOT_AUTHEN (11), so ERR_MSGS needs MAX_ERROR + 1 = 12
     * entries; a new code needs this raised and a message appended.
     */
    public static final int MAX_ERROR                   = 11;

    /**
     * Order must match the ERR_ codes; SecureRequest and SecureSANLogin index this array directly
     * with the manager's error code.
     */
    public static final String[] ERR_MSGS = {
        "No Error",
        "Invalid request",
        "Missing authentication",
        "Invalid encryption data",
        "Invalid user",
        "Invalid access control level",
        "Invalid session",
        "Invalid authentication type",
        "Invalid password",
        "Invalid session random",
        "Invalid format",
        "Not authenticated",
    };

    /**
     * Each index is the position of its type in AUTHEN_TYPES, so AUTHEN_TYPE_RSA_INDEX (1) selects
     * "Custom_RSA".
     */
    public static final int AUTHEN_TYPE_BASIC_INDEX     = 0;
    public static final int AUTHEN_TYPE_RSA_INDEX       = 1;
    public static final String[] AUTHEN_TYPES = {
        "Custom_Basic",
        "Custom_RSA",
    };

    public static final String AUTHENTICATE_HEADER_KEY   = "WWW-Authenticate";
    public static final String AUTHORIZE_HEADER_KEY      = "Authorization";
    public static final String AUTHERR_HEADER_KEY        = "AuthError";
    public static final String LASTPASS_HEADER_KEY       = "LastPass";

    /**
     * HTTP status 403 (Forbidden), named here as the unauthenticated status.
     */
    public static final int STATUS_UNAUTHEN = 403;

    public static final String SPACE_1   = " ";
    public static final String EQUAL_1   = "=";

    public static final int COMM_PLAIN                  = 0;
    public static final int COMM_RETRY                  = 1;
    public static final String YES_OPT    = "yes";
    public static final String NO_OPT     = "no";
    public static final String STATE_ON = "ON";
    public static final String STATE_OFF = "OFF";
    public static final String UNKNOWN  = "Unknown";

    // Sec Info
    public static final String SECINFO_BEGIN = "--BEGIN SECINFO";
    /**
     * Each BEGIN/END pair brackets a block in the response text, and the keys listed after it name
     * values inside that block.
     */
    public static final String SECINFO_END = "--END SECINFO";
    public static final String SWITCH_TYPE = "switchType";
    public static final String SECURE_ENABLED = "SECURITY";
    public static final String PRIMARY_FCS = "primaryFCS";
    public static final String REALM_CMD = "REALM";
    public static final String RESOURCE_NAME = "resource";

    // Random
    public static final String RANDOM = "RANDOM";

    // Authentication
    public static final String AUTHEN_BEGIN = "--BEGIN AUTHENTICATE";
    public static final String AUTHEN_END = "--END AUTHENTICATE";
    public static final String AUTHENTICATED = "authenticated";
    public static final String ERROR_CODE = "errCode";
    public static final String AUTHTYPE  = "authType";

    // Switch Certificate
    public static final String SWITCHCERT_BEGIN = "--BEGIN SWITCHCERT";
    public static final String SWITCHCERT_END   = "--END SWITCHCERT";
    public static final String CERTIFICATE = "certificate";

    public static final String SECINFO_PAGE     = "SecInfo.html";
    public static final String AUTHEN_PAGE      = "Authenticate.html";
    public static final String SWITCHCERT_PAGE  = "SwitchCert.html";
}
