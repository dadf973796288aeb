package app.ui.callback;

import app.ui.params.ConnectParams;

/**
 * Result of the version/policy check that comes with a login or a connect.
 */
public interface LoginCallbacks {
    void onPolicyUpdate(int errorCode, String customerId, String authUrl, boolean upgradeAll,
                        String des, String newVersion, String downloadUrl, boolean forceUpdate,
                        ConnectParams connectParams);
}
