package app.ui.auth;

/**
 * Which step a login result belongs to: customer lookup, user sign-in or third-party sign-in.
 */
public enum AuthType {
    CUSTOMERID,
    USER,
    OAUTH2
}
