package app.ui.callback;

import app.ui.auth.AuthType;

/**
 * Result of a login step; result 0 means success and errorMsg then carries the response body.
 */
public interface AuthResultListener {
    void onAuthResult(AuthType authType, int result, String customerId, String password,
                      String username, String domain, String errorMsg, String deviceSN);

    void onForgetPasswordChanged(boolean enable);
}
