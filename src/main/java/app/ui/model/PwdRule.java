package app.ui.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Password rules from the server, passed to ResetPasswordActivity in the "pwdRule" extra.
 */
public class PwdRule implements Serializable {
    private final ArrayList<PwdRuleItem> ruleArr;
    private final String confirmPwdSame;

    public PwdRule(ArrayList<PwdRuleItem> ruleArr, String confirmPwdSame) {
        this.ruleArr = ruleArr;
        this.confirmPwdSame = confirmPwdSame;
    }

    public boolean hasNewPwdRule() {
        return !ruleArr.isEmpty();
    }

    public ArrayList<PwdRuleItem> getRuleArr() {
        return ruleArr;
    }

    /**
     * Text shown when the confirmation differs from the new password.
     */
    public String getConfirmPwdSame() {
        return confirmPwdSame;
    }

    /**
     * Reads {"rules":[{"regex":..,"name":..}], "confirmPwdSame":..}; a missing "rules" gives no
     * rules.
     */
    public static PwdRule fromJson(JSONObject json) {
        ArrayList<PwdRuleItem> items = new ArrayList<>();
        JSONArray rules = json.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            items.add(new PwdRuleItem(rule.optString("regex"), rule.optString("name")));
        }
        return new PwdRule(items, json.optString("confirmPwdSame"));
    }
}
