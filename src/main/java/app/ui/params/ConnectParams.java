package app.ui.params;

import app.ui.auth.UiStyle;
import app.ui.callback.AuthResultListener;
import app.ui.callback.LoginCallbacks;
import app.ui.callback.PromptListener;

/**
 * Arguments of one login request, kept so the request can be sent again after a version check.
 */
public class ConnectParams {
    public String customerId;
    public String password;
    public String userName;
    public String authUrl;
    public String token;
    public String code;
    public String state;
    public AuthResultListener authListener;
    public boolean passwordEdited;
    public boolean manualLogin;
    public UiStyle uiStyle;
    public PromptListener promptListener;
    public LoginCallbacks resultListener;
}
