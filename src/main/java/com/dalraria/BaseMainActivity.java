package com.dalraria;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.ui.ClipboardDismissListener;
import app.ui.CopyPromptDialog;
import app.ui.LogoLoadRunnable;
import app.ui.callback.LoginCallbacks;
import app.ui.filter.FilterConfig;
import app.ui.model.ConnectionState;
import app.ui.upgrade.ServerListFetcher;
import app.ui.util.LogUtil;

import com.dalraria.appex.R;
import com.dalraria.service.TunnelManager;
import com.dalraria.util.DeviceUtil;
import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The main screen without its looks: connect, filter, tunnel and logout logic. A subclass gives
 * the layout and views and shows each state in updateConnectionState.
 */
public abstract class BaseMainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, LoginCallbacks {
    /**
     * Retries after a quiet connect failed; the last one shows its failure.
     */
    private static final int RETRIES = 3;
    private static final int RETRY_DELAY_MS = 5000;

    public NavigationView navigationView;
    public Handler connectTimeoutHandler;
    public Handler slowNetworkHandler;
    /**
     * Changed by updateConnectionState only, on the UI thread.
     */
    public ConnectionState connectionState = ConnectionState.DISCONNECTION;
    public FilterConfig filterConfig = new FilterConfig();
    public Dialog upgradeDialog;
    /**
     * True: a failed connect is shown to the user. False: it is retried quietly (retryConnect).
     * It starts false, so the automatic connect at start-up is quiet.
     */
    public boolean showErrors;
    public boolean allConnectionDown;
    public boolean exitPressed;
    /**
     * Set when the user cancels a connect; results that arrive later are dropped.
     */
    public boolean connectCancelled;
    /**
     * Set with connectCancelled: an engine that still reports CONNECTION is taken down at once.
     */
    public boolean disconnectPending;
    public CustomApplication exitHelper;
    public TunnelManager protectionEvent;
    public ServerListFetcher apiClient;
    /**
     * Hosts of the communication addresses of the current connection.
     */
    public List<String> commAddressList = new ArrayList<>();
    private final Handler stateHandler = new Handler(Looper.getMainLooper());
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private int retryCount;

    public abstract int getLayoutResId();

    public abstract void findViews();

    public abstract void adjustLayoutForScreen();

    public abstract void bindMenuButton();

    public abstract void bindListeners();

    public abstract void refreshDrawerMenu();

    /**
     * Acts like a tap on the connect button.
     */
    public abstract void clickConnectButton();

    /**
     * Shows the state and stores it in connectionState; runs on the UI thread.
     */
    public abstract void updateConnectionState(ConnectionState state);

    public abstract void navigateToLogin(boolean invalidToken);

    /**
     * The server refused the token; errorMessage says whether the password must change.
     */
    public abstract void onAuthFailure(int resultCode, String errorMessage);

    /**
     * Heartbeat interval in seconds of the current connection.
     */
    public abstract Integer getServerCode();

    /**
     * Heartbeat URL of the current connection.
     */
    public abstract String getCommAddress();

    public abstract Handler getMessageHandler();

    public abstract FilterConfig getFilterConfig();

    /**
     * Result of connect: resultCode 0 with the connection, else an ErrorCode value or an HTTP
     * status with errorMessage. serverTime is the server time, commAddress the heartbeat URL and
     * serverCode the heartbeat interval.
     */
    public abstract void onConnectInfo(int resultCode, Integer customerId, String commAddr, Integer cpeId,
            Integer orchid, String errorMessage, String serverTime, String commAddress, Integer serverCode,
            String filterPath, Integer filterVersionNo, String cpeSerial, JSONArray bakCommAddrsArray,
            JSONArray commAddrsArray, boolean comm_policy);

    /**
     * Result of loadFilter; md5OrErrorCode is the body's md5, or the ErrorCode value when the
     * request failed.
     */
    public abstract void onFilterResponse(String filterVersion, int resultCode, String responseBody,
            String md5OrErrorCode);

    /**
     * Whether the layout has the drawer whose header offers to copy the device serial.
     */
    public boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exitHelper = (CustomApplication) getApplication();
        protectionEvent = new TunnelManager(this);
        apiClient = new ServerListFetcher();
        setContentView(getLayoutResId());
        findViews();
        adjustLayoutForScreen();
        bindMenuButton();
        bindListeners();
        refreshDrawerMenu();
        // A password change that ended with a refused token sends the user back to sign in.
        if (getIntent().hasExtra("InvalidToken")) {
            logout(true);
            return;
        }
        // Small screens drop the drawer header (adjustLayoutForScreen).
        if (hasNavigationDrawer() && navigationView.getHeaderCount() > 0) {
            navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String sn = DeviceUtil.getSn(BaseMainActivity.this);
                    CopyPromptDialog dialog = new CopyPromptDialog(BaseMainActivity.this, sn);
                    dialog.setOnDismissListener(new ClipboardDismissListener(BaseMainActivity.this, sn));
                    dialog.show();
                }
            });
        }
        new Thread(new LogoLoadRunnable(this)).start();
        apiClient.checkVersion(this);
        clickConnectButton();
    }

    @Override
    protected void onDestroy() {
        retryHandler.removeCallbacksAndMessages(null);
        if (connectTimeoutHandler != null) {
            connectTimeoutHandler.removeCallbacksAndMessages(null);
        }
        if (slowNetworkHandler != null) {
            slowNetworkHandler.removeCallbacksAndMessages(null);
        }
        // The tunnel may keep running; it no longer posts to this screen.
        protectionEvent.detach();
        super.onDestroy();
    }

    /**
     * Posts the state to updateConnectionState on the UI thread, in call order. showErrors true
     * marks a change from outside the connect attempt (engine, server, user, timeout): pending
     * quiet retries are dropped and the next failure is shown. False comes from a connect's own
     * failure path, which then reads showErrors itself.
     */
    public void setConnectionState(final ConnectionState state, final boolean showErrors) {
        if (showErrors) {
            retryHandler.removeCallbacksAndMessages(null);
            retryCount = 0;
            this.showErrors = true;
        }
        stateHandler.post(new Runnable() {
            @Override
            public void run() {
                updateConnectionState(state);
            }
        });
    }

    /**
     * Back to sign in; invalidToken tells the login screen the token was refused.
     */
    public void logout(boolean invalidToken) {
        navigateToLogin(invalidToken);
    }

    public void openChangePassword() {
        showChangePassDialog(this);
    }

    /**
     * Connects again unless an attempt is already running or up.
     */
    public void reconnect() {
        if (ConnectionState.DISCONNECTION.equals(connectionState)) {
            connect();
        }
    }

    /**
     * Asks the server for the connection with the saved TOKEN and AUTHURL; the answer comes to
     * onConnectInfo, a refused token to onAuthFailure.
     */
    public void connect() {
        connectCancelled = false;
        disconnectPending = false;
        setConnectionState(ConnectionState.CONNECTING, false);
        apiClient.connect(this);
    }

    /**
     * cancel: stop an attempt still connecting; otherwise take an established tunnel down.
     */
    public void disconnect(boolean cancel) {
        if (cancel) {
            connectCancelled = true;
            disconnectPending = true;
            setConnectionState(ConnectionState.DISCONNECTION, true);
        } else {
            setConnectionState(ConnectionState.DISCONNECTING, true);
            protectionEvent.stop();
        }
    }

    /**
     * The quiet failure path: connects again after a delay. The last of RETRIES retries runs
     * with showErrors, so its failure is shown and ends the retries.
     */
    public void retryConnect() {
        retryCount++;
        LogUtil.info("Connect failed, retry " + retryCount + " of " + RETRIES + " in " + RETRY_DELAY_MS / 1000 + " s");
        if (retryCount >= RETRIES) {
            retryCount = 0;
            showErrors = true;
        }
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reconnect();
            }
        }, RETRY_DELAY_MS);
    }

    /**
     * Takes the tunnel down and goes back to sign in, where the session is signed out.
     */
    public void signOut() {
        disconnect(!ConnectionState.CONNECTION.equals(connectionState));
        navigateToLogin(false);
    }

    /**
     * Called before the upgrade dialog shows. This version may not be used any more when the
     * upgrade is forced, so the tunnel goes down.
     */
    public void onUpgradeAvailable(boolean force) {
        LogUtil.notice("Upgrade available, forced: " + force);
        if (force && !ConnectionState.DISCONNECTION.equals(connectionState)) {
            disconnect(!ConnectionState.CONNECTION.equals(connectionState));
        }
    }

    /**
     * Filter version when the server names none: "/rules/<serverTime>", so such a filter is
     * loaded again for each connection.
     */
    public String buildFilterVersion(String serverTime) {
        return "/rules/" + serverTime;
    }

    /**
     * Writes the filter to files/filter.conf for the engine.
     */
    public void applyFilter(String content) {
        filterConfig.content = content;
        try {
            filterConfig.applyFilter(this);
        } catch (IOException e) {
            LogUtil.error("Write filter failed: " + e.getMessage());
        }
    }

    /**
     * The copy prompt from the drawer header closed: close the drawer too.
     */
    public void onCopyDialogDismissed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
    }
}
