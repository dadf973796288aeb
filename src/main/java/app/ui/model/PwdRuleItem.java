package app.ui.model;

import java.io.Serializable;

/**
 * One password rule: a regular expression the password must match, and the text shown when it
 * does not.
 */
public class PwdRuleItem implements Serializable {
    private final String pwdRegularStr;
    private final String clientName;

    public PwdRuleItem(String pwdRegularStr, String clientName) {
        this.pwdRegularStr = pwdRegularStr;
        this.clientName = clientName;
    }

    public String getPwdRegularStr() {
        return pwdRegularStr;
    }

    public String getClientName() {
        return clientName;
    }
}
