/*
 * Drives the main connection screen: it redraws views for each connection state, turns events
 * posted to its MessageHandler into state changes, speed and traffic readouts and toasts, and
 * handles server callbacks for connection info, filter downloads, policy updates and auth
 * failures. Each server callback moves its work onto the UI thread with runOnUiThread. A
 * successful onConnectInfo writes cpeagent.conf and rebuilds commAddressList. It then either asks
 * apiClient for a new filter, whose result is handled in onFilterResponse, or starts
 * protectionEvent at once. Across these callbacks showErrors chooses between an error toast and
 * retryConnect(), and connectCancelled drops results that arrive after a cancel. findViews has to
 * run before bindListeners, adjustLayoutForScreen and updateConnectionState, because those use the
 * views and the uiHandler it assigns.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.text.TextHelper;
import app.ui.UpgradeDialog;
import app.ui.filter.FilterConfig;
import app.ui.model.ConnectionState;
import app.ui.auth.ErrorCode;
import app.ui.model.EventCode;
import app.ui.model.NetworkType;
import app.ui.callback.ActionCallback;
import app.ui.params.ConnectParams;
import app.ui.upgrade.ServerListFetcher;
import app.ui.util.LogUtil;
import app.ui.util.NetworkUtil;
import app.ui.util.ToastUtil;

import com.dalraria.appex.R;
import com.dalraria.util.PreferenceUtil;
import com.dalraria.view.ArcImageView;
import com.dalraria.view.CircleView;
import com.dalraria.view.CustomStatusView;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends BaseMainActivity {
    public TextView connstat;
    public TextView textdown;
    public TextView textup;
    public TextView text_wifi;
    public TextView text_mobile;
    public CircleView circle;
    public ImageButton btnCtl;
    public Chronometer timer;
    public Button btnStop;
    public ImageView image_flow_down;
    public ImageView image_flow_up;
    public CustomStatusView customStatusView;
    public ArcImageView imgreen;
    public DrawerLayout drawerLayout;
    public Handler uiHandler;
    /**
     * Running download totals built from the "downByte" value of each FLOWS message. Each total is
     * credited to the network type that is current when the sample arrives. Both are reset to 0 in
     * the delayed task that finishes the move to CONNECTION.
     */
    public double wifiTotalBytes, mobileTotalBytes;
    /**
     * Created in the field initializer, so it exists before findViews runs. getMessageHandler
     * returns this same instance for the whole life of the activity.
     */
    public final Handler handler = new MessageHandler(this);
    /**
     * serverCode and commAddress are set only on the success path of onConnectInfo, so both stay
     * null until a connect succeeds. Their getters return them as they are.
     */
    public Integer serverCode;
    public String commAddress;
    /**
     * Static nested class that holds the activity through a WeakReference, so messages still
     * queued do not keep a destroyed activity alive. Once the activity has been collected, get()
     * returns null and every message is dropped.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<MainActivity> mActivity;

        public MessageHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final MainActivity activity = mActivity.get();
            if (activity != null) {
                // 小于8192的消息为连接状态
                if (msg.what < 8192) {
                    // The what value is mapped straight through ConnectionState.fromInt. In the
                    // else branch below, what is compared with each EventCode value in turn, and a
                    // code that matches none of them is ignored.
                    activity.setConnectionState(ConnectionState.fromInt(msg.what), true);
                } else {
                    if (EventCode.FLOWS.getValue().equals(msg.what)) {
                        // Speed and traffic samples are applied only while the stored state is
                        // CONNECTION. Samples that arrive in any other state are discarded, so the
                        // zeroed readouts stay as they were set.
                        if (!ConnectionState.CONNECTION.equals(activity.connectionState)) {
                            return;
                        }
                        // Bundle.getDouble returns 0.0 for a missing key, so a sample without
                        // "down" or "up" shows a zero speed.
                        final Double oneSecondSpeed = msg.getData().getDouble("down");
                        final Double oneSecondUpspeed = msg.getData().getDouble("up");
                        activity.textdown.setText(TextHelper.formatSpeed(oneSecondSpeed));
                        activity.textup.setText(TextHelper.formatSpeed(oneSecondUpspeed));
                        final long status = msg.getData().getLong("status");
                        // status 1 means all connections are down and sets allConnectionDown. A
                        // negative status forces a disconnect. Any other value, including 0 when
                        // the key is absent, counts as healthy. The flag makes the "restored" log
                        // and toast cancel happen once per outage, not on every sample.
                        if (status == 1) {
                            activity.allConnectionDown = true;
                            ToastUtil.showTip(activity, R.string.error_3011_all_connection_down);
                        } else if (status < 0) {
                            LogUtil.info(activity.getString(R.string.dp_abnormal, status));
                            activity.setConnectionState(ConnectionState.DISCONNECTION, true);
                            activity.allConnectionDown = false;
                        } else {
                            if (activity.allConnectionDown) {
                                LogUtil.notice(activity.getString(R.string.network_restore));
                                activity.allConnectionDown = false;
                                ToastUtil.cancel();
                            }
                        }
                        // The downByte delta goes to whichever network type is active now. For
                        // example, 2048 bytes received while on WIFI add 2048 to wifiTotalBytes.
                        // If the type is neither WIFI nor MOBILE, the delta is not counted
                        // anywhere.
                        final NetworkType netType = NetworkUtil.getNetworkType(activity.getApplicationContext());
                        if (NetworkType.WIFI.equals(netType)) {
                            activity.wifiTotalBytes += msg.getData().getDouble("downByte");
                            activity.text_wifi.setText(TextHelper.formatTraffic(activity.wifiTotalBytes));
                        } else if (NetworkType.MOBILE.equals(netType)) {
                            activity.mobileTotalBytes += msg.getData().getDouble("downByte");
                            activity.text_mobile.setText(TextHelper.formatTraffic(activity.mobileTotalBytes));
                        }
                        // networkConnected is a static flag read from NetworkUtil. When it reports
                        // no network while connected, the sample also forces DISCONNECTION after
                        // its figures have been shown.
                        if (!NetworkUtil.networkConnected && activity.connectionState.equals(ConnectionState.CONNECTION)) {
                            activity.setConnectionState(ConnectionState.DISCONNECTION, true);
                        }
                    } else if (EventCode.ALL_DNS_FAIL.getValue().equals(msg.what)) {
                        // An all-DNS failure only shows a tip. The connection state is left
                        // unchanged.
                        ToastUtil.showTip(activity, R.string.error_3025_all_dns_bad);
                    } else if (EventCode.INVALID_TOKEN.getValue().equals(msg.what)) {
                        // An invalid token first drops the connection without the true flag and
                        // then logs out with false. The password-change variant below drops the
                        // connection in the same way and then opens the password change screen.
                        activity.setConnectionState(ConnectionState.DISCONNECTION, false);
                        activity.logout(false);
                    } else if (EventCode.INVALID_TOKEN_CHANGE_PASSWORD.getValue().equals(msg.what)) {
                        activity.setConnectionState(ConnectionState.DISCONNECTION, false);
                        activity.openChangePassword();
                    } else if (EventCode.HEART_BEAT_DISCONNECT.getValue().equals(msg.what)) {
                        // For both heartbeat events msg.obj has to be set. Its text only chooses
                        // between the empty and the non-empty wording of the message.
                        if (TextUtils.isEmpty(msg.obj.toString())) {
                            ToastUtil.showError(activity, R.string.disconnect_orch_notify_is_empty);
                        } else
                        {
                            ToastUtil.showError(activity, R.string.disconnect_orch_notify);
                        }
                        activity.setConnectionState(ConnectionState.DISCONNECTION, true);
                    } else if (EventCode.HEART_BEAT_RECONNECT.getValue().equals(msg.what)) {
                        if (TextUtils.isEmpty(msg.obj.toString())) {
                        ToastUtil.showTip(activity, R.string.reconnect_orch_notify_is_empty);
                        } else
                        {
                            ToastUtil.showTip(activity, R.string.reconnect_orch_notify);
                        }
                        // Disconnect first, then reconnect after 1000 ms. showErrors is switched on
                        // before reconnect(), so any errors that follow show the detailed messages
                        // rather than retryConnect().
                        activity.setConnectionState(ConnectionState.DISCONNECTION, true);
                        // new Handler() binds to the looper of the thread running handleMessage,
                        // so the delayed reconnect runs on that same thread.
                        Handler connectHandler = new Handler();
                        connectHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.showErrors = true;
                                activity.reconnect();
                            }
                        }, 1000);
                    }
                }
            }
        }
    }

    /**
     * Routes the request through btnCtl, so a programmatic connect takes exactly the same path as
     * a tap on the button.
     */
    @Override
    public void clickConnectButton() {
        // performClick runs the btnCtl listener, which calls connect().
        btnCtl.performClick();
    }

    /**
     * Redraws the screen for toNewState. Every call first cancels both connect timers, so the
     * 60000 ms timeout and the 40000 ms slow-network tip fire only if no other state change
     * follows the latest CONNECTING. Within this method, DISCONNECTION, CONNECTING and
     * DISCONNECTING set connectionState at once, while CONNECTION sets it only in a task posted
     * 3000 ms later. Any other state gets only the shared visibility changes made at the top.
     */
    @Override
    public void updateConnectionState(ConnectionState toNewState) {
        if (connectTimeoutHandler != null) {
            connectTimeoutHandler.removeCallbacksAndMessages(null);
            connectTimeoutHandler = null;
        }
        if (slowNetworkHandler != null) {
            slowNetworkHandler.removeCallbacksAndMessages(null);
            slowNetworkHandler = null;
        }
        // These traffic views, icons and the grey line are made visible for every state, and
        // run_mode is hidden for every state. The branches below change only what differs between
        // states.
        textdown.setVisibility(View.VISIBLE);
        textup.setVisibility(View.VISIBLE);
        image_flow_down.setVisibility(View.VISIBLE);
        image_flow_up.setVisibility(View.VISIBLE);
        findViewById(R.id.imagedown).setVisibility(View.VISIBLE);
        findViewById(R.id.imageup).setVisibility(View.VISIBLE);
        findViewById(R.id.greyline).setVisibility(View.VISIBLE);
        findViewById(R.id.run_mode).setVisibility(View.INVISIBLE);
        ImageView image_wifi = findViewById(R.id.image_wifi);
        ImageView image_4g = findViewById(R.id.image_4g);
        image_wifi.setVisibility(View.VISIBLE);
        image_4g.setVisibility(View.VISIBLE);
        text_wifi.setVisibility(View.VISIBLE);
        text_mobile.setVisibility(View.VISIBLE);
        // Only DISCONNECTION stops protectionEvent and turns off the imgreen animator.
        if (ConnectionState.DISCONNECTION.equals(toNewState)) {
            this.connectionState = toNewState;
            btnCtl.setVisibility(View.VISIBLE);
            connstat.setText(R.string.click_conn);
            circle.setVisibility(View.VISIBLE);
            timer.setVisibility(View.INVISIBLE);
            btnStop.setVisibility(View.INVISIBLE);
            textdown.setText(R.string.zero_k);
            textup.setText(R.string.zero_k);
            text_wifi.setText(R.string.zero_m);
            text_mobile.setText(R.string.zero_m);
            // An alpha of 45 out of 255 dims the flow arrows while there is no live traffic. The
            // delayed CONNECTION task restores them to 255.
            image_flow_down.setImageAlpha(45);
            image_flow_up.setImageAlpha(45);
            timer.stop();
            customStatusView.setVisibility(View.INVISIBLE);
            protectionEvent.stop();
            imgreen.setEnableAnimator(false);
            // Removing all uiHandler callbacks cancels any pending 3000 ms task from the
            // CONNECTION or DISCONNECTING branches. Without this, a connect animation that
            // finished late could show the timer and stop button again after a disconnect.
            uiHandler.removeCallbacksAndMessages(null);
        } else {
            if (ConnectionState.CONNECTING.equals(toNewState)) {
                this.connectionState = toNewState;
                btnCtl.setVisibility(View.INVISIBLE);
                connstat.setText(R.string.connecting);
                circle.setVisibility(View.INVISIBLE);
                timer.setVisibility(View.INVISIBLE);
                btnStop.setVisibility(View.INVISIBLE);
                textdown.setText(R.string.zero_k);
                textup.setText(R.string.zero_k);
                text_wifi.setText(R.string.zero_m);
                text_mobile.setText(R.string.zero_m);
                image_flow_down.setImageAlpha(45);
                image_flow_up.setImageAlpha(45);
                customStatusView.setVisibility(View.VISIBLE);
                customStatusView.startConnecting();
                timer.stop();
                // 60000 ms without another state change reports a timeout and cancels the attempt. The
                // 40000 ms tip below only informs and does not change state.
                connectTimeoutHandler = new Handler();
                connectTimeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showError(MainActivity.this, R.string.error_3010_conn_timeout_agent);
                        disconnect(true);
                    }
                }, 60000L);
                slowNetworkHandler = new Handler();
                slowNetworkHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showTip(MainActivity.this, R.string.network_slow);
                    }
                }, 40000L);
            }
            else {
                // The comparison with the stored state makes a repeated CONNECTION a no-op.
                // Because this method sets connectionState only inside the delayed task, a second
                // CONNECTION within those 3000 ms is not filtered out by this check.
                if (ConnectionState.CONNECTION.equals(toNewState) && !this.connectionState.equals(toNewState)) {
                    ToastUtil.cancel();
                    btnCtl.setVisibility(View.INVISIBLE);
                    connstat.setText(R.string.connected);
                    circle.setVisibility(View.VISIBLE);
                    textdown.setText(R.string.zero_k);
                    textup.setText(R.string.zero_k);
                    text_wifi.setText(R.string.zero_m);
                    text_mobile.setText(R.string.zero_m);
                    customStatusView.showConnected();

                    // After 3000 ms the connected animation gives way to the running timer.
                    // Setting the base to the current elapsedRealtime makes the timer start at
                    // 00:00:00. The traffic totals are cleared here, so counting starts from this
                    // point.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            customStatusView.setVisibility(View.INVISIBLE);
                            timer.setBase(SystemClock.elapsedRealtime());
                            timer.setVisibility(View.VISIBLE);
                            timer.start();
                            btnStop.setVisibility(View.VISIBLE);
                            image_flow_down.setImageAlpha(255);
                            image_flow_up.setImageAlpha(255);
                            connectionState = ConnectionState.CONNECTION;
                            wifiTotalBytes = 0;
                            mobileTotalBytes = 0;
                            textdown.setText(R.string.kbps0);
                            textup.setText(R.string.kbps0);
                            text_wifi.setText(R.string.mb0);
                            text_mobile.setText(R.string.mb0);
                        }
                    }, 3000);
                    // With disconnectPending set, reaching CONNECTION is followed at once by a
                    // request to go back to DISCONNECTION.
                    if (disconnectPending) {
                        setConnectionState(ConnectionState.DISCONNECTION, false);
                    }
                } else {
                    // DISCONNECTING shows its animation and moves to DISCONNECTION 3000 ms later
                    // with the true flag. That DISCONNECTION pass then clears uiHandler, which by
                    // then holds nothing from this branch.
                    if (ConnectionState.DISCONNECTING.equals(toNewState)) {
                        btnCtl.setVisibility(View.INVISIBLE);
                        customStatusView.setVisibility(View.VISIBLE);
                        customStatusView.startDisconnecting();
                        this.connectionState = toNewState;
                        uiHandler.postDelayed(new Runnable() {
                            public void run() {
                                setConnectionState(ConnectionState.DISCONNECTION, true);
                            }
                        }, 3000);
                    }
                }
            }
        }
    }

    /**
     * Opens the login screen. The "InvalidToken" extra is added only when showToast is true, and
     * "NeedSignOut" is always sent as true. finish() removes this activity, so pressing back on
     * the login screen does not return here.
     */
    @Override
    public void navigateToLogin(boolean showToast) {
        final Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);
        if (showToast) {
            intent.putExtra("InvalidToken", "1");
        }
        intent.putExtra("NeedSignOut", true);
        startActivity(intent);
        finish();
    }

    /**
     * Toggles the drawer at the START edge. The button opens it when closed and closes it when
     * open.
     */
    @Override
    public void bindMenuButton() {
        ((ImageButton) findViewById(R.id.btn_menu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.openDrawer(GravityCompat.START);
                } else {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        });
    }

    /**
     * Wires the navigation menu, the status view, the two buttons and the timer. The status view
     * acts as a cancel only while CONNECTING and calls disconnect(true). btnStop acts only while
     * in CONNECTION and calls disconnect(false). In any other state both clicks do nothing.
     */
    @Override
    public void bindListeners() {
        navigationView.setNavigationItemSelectedListener(this);
        customStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectionState == ConnectionState.CONNECTING) {
                    MainActivity.this.disconnect(true);
                }
            }
        });
        btnCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectionState == ConnectionState.CONNECTION) {
                    disconnect(false);
                }
            }
        });
        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer ch) {
                // Formats the elapsed milliseconds as HH:MM:SS. For example, 3,723,000 ms gives h
                // = 1, m = (3723000 − 3600000) / 60000 = 2 and s = (3723000 − 3600000 − 120000) /
                // 1000 = 3, shown as "01:02:03". Values below 10 get a leading zero.
                long base = SystemClock.elapsedRealtime() - ch.getBase();
                int h = (int) (base / 3600000);
                int m = (int) (base - h * 3600000) / 60000;
                int s = (int) (base - h * 3600000 - m * 60000) / 1000;
                ch.setText((h < 10 ? "0" + h : h) +
                        ":" + (m < 10 ? "0" + m : m) +
                        ":" + (s < 10 ? "0" + s : s));
            }
        });
    }

    /**
     * Caches the views and creates uiHandler. Other methods use these fields without null checks,
     * so this must run before any of them.
     */
    @Override
    public void findViews() {
        btnCtl = findViewById(R.id.btnCtl);
        circle = findViewById(R.id.circle);
        connstat = findViewById(R.id.connstat);
        textdown = findViewById(R.id.textdown);
        textup = findViewById(R.id.textup);
        text_wifi = findViewById(R.id.text_wifi);
        text_mobile = findViewById(R.id.text_mobile);
        timer = findViewById(R.id.timer);
        image_flow_down = findViewById(R.id.image_flow_down);
        image_flow_up = findViewById(R.id.image_flow_up);
        btnStop = findViewById(R.id.btnstop);
        customStatusView = findViewById(R.id.custom_status_view);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        uiHandler = new Handler();
        imgreen = findViewById(R.id.imgreen);
    }

    /**
     * Starts the About, Log or Settings screen and closes the drawer afterwards. Sign-out hands
     * off to signOut() and leaves the drawer as it is. Returning true marks the item as handled
     * for every id, including ids that match no branch.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        Intent intent;
        if (id == R.id.nav_about) {
            intent = new Intent();
            intent.setClass(getApplicationContext(), AboutActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        // 开启日志
        else if (id == R.id.nav_log) {
            intent = new Intent();
            intent.setClass(getApplicationContext(), LogActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        // 开启设置
        else if (id == R.id.nav_setting) {
            intent = new Intent();
            intent.setClass(getApplicationContext(), SettingTotalActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        // 注销
        else if (id == R.id.nav_signout) {
            signOut();
        }
        return true;
    }

    /**
     * Chooses the drawer menu from the stored "SHOW_YELLOW_DOTS_IN_SIDEBAR" flag, where "1"
     * selects the new-version menu. The menu is cleared first because inflateMenu adds items to
     * the existing menu rather than replacing it.
     */
    @Override
    public void refreshDrawerMenu() {
        if ("1".equals(PreferenceUtil.getValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0"))) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.menu_main_drawer_newversion);
        } else {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.menu_main_drawer);
        }
    }

    /**
     * Runs on the UI thread. Of its parameters it uses only upgradeAll, des, newVersion and
     * downloadUrl. The stored yellow-dot flag is updated here, so a later refreshDrawerMenu
     * rebuilds the same menu.
     */
    @Override
    public void onPolicyUpdate(int errorCode, final String customerId, String authUrl, boolean upgradeAll, final String des, final String newVersion, String downloadUrl, boolean forceUpdate, ConnectParams connectParams) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Boolean> upgradeCheckRslt = ServerListFetcher.checkUpgrade(newVersion, upgradeAll);
                // A key missing from the checkUpgrade result counts as false. The dialog therefore
                // appears only when both ShowYellowDot and PopupDlg are present and true.
                boolean showYellowDots = upgradeCheckRslt.containsKey("ShowYellowDot")?upgradeCheckRslt.get("ShowYellowDot"):false;
                boolean needUpgrade = upgradeCheckRslt.containsKey("PopupDlg")?upgradeCheckRslt.get("PopupDlg"):false;
                if (showYellowDots) {
                    PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.menu_main_drawer_newversion);
                    if (needUpgrade) {
                        onUpgradeAvailable(upgradeAll);
                        // Any dialog still on screen is dismissed before it is replaced, so at
                        // most one upgrade dialog is visible at a time.
                        if ((upgradeDialog != null) && upgradeDialog.isShowing()) {
                            upgradeDialog.dismiss();
                        }
                        upgradeDialog = new UpgradeDialog(MainActivity.this, false, upgradeAll, des, newVersion, downloadUrl,
                                new ActionCallback() {
                                    @Override
                                    public void onAction() {
                                        // Choosing the dialog action drops the connection and logs
                                        // out with true.
                                        setConnectionState(ConnectionState.DISCONNECTION, false);
                                        logout(true);
                                    }
                                });
                        // The isFinishing check and the BadTokenException catch keep a dialog
                        // whose window has gone from crashing the activity. The error is logged
                        // instead.
                        if (!isFinishing()) {
                            try {
                                upgradeDialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                LogUtil.error(getString(R.string.auto_upgrade, e.getMessage()));
                            }
                        }
                    }
                } else {
                    PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.menu_main_drawer);
                }
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_main;
    }

    /**
     * Sizes the main views from the screen size in pixels. For a 1080×1920 screen: bottomMargin =
     * max(160, 40) = 160, and each network icon is min(90, 160) = 90 px square. Text bottom
     * margins are 80. The speed text margins are 1920/24 = 80. The flow arrows are 106 px high and
     * 106×76/58 = 138 px wide, and the small arrows are 53 px. circleRadius = min(180, 320) = 180,
     * so each circle view is 2 dp plus 360 px, and btnCtl is 120 px.
     */
    @Override
    public void adjustLayoutForScreen() {
        DisplayMetrics screenMetrics = getResources().getDisplayMetrics();
        ImageView image_wifi = findViewById(R.id.image_wifi);
        ImageView image_4g = findViewById(R.id.image_4g);
        ConstraintLayout.LayoutParams image_wifiParams = (ConstraintLayout.LayoutParams)image_wifi.getLayoutParams();
        // A floor of 40 px keeps the bottom row from sitting too close to the edge on short
        // screens. For example, a 400 px tall screen gives 33, which is raised to 40.
        int bottomMargin = Math.max(screenMetrics.heightPixels / 12, 40);
        image_wifiParams.setMargins(image_wifiParams.leftMargin, image_wifiParams.topMargin, image_wifiParams.rightMargin, bottomMargin);
        image_wifiParams.height = image_wifiParams.width = Math.min(screenMetrics.widthPixels / 12, screenMetrics.heightPixels / 12);
        image_wifi.requestLayout();
        ConstraintLayout.LayoutParams text_wifiParams = (ConstraintLayout.LayoutParams)text_wifi.getLayoutParams();
        text_wifiParams.setMargins(text_wifiParams.leftMargin, text_wifiParams.topMargin, text_wifiParams.rightMargin, bottomMargin/2);
        text_wifi.requestLayout();
        ConstraintLayout.LayoutParams image_4gParams = (ConstraintLayout.LayoutParams)image_4g.getLayoutParams();
        image_4gParams.setMargins(image_4gParams.leftMargin, image_4gParams.topMargin, image_4gParams.rightMargin, bottomMargin);
        image_4gParams.height = image_4gParams.width = Math.min(screenMetrics.widthPixels / 12, screenMetrics.heightPixels / 12);
        image_4g.requestLayout();
        ConstraintLayout.LayoutParams text_mobileParams = (ConstraintLayout.LayoutParams)text_mobile.getLayoutParams();
        text_mobileParams.setMargins(text_mobileParams.leftMargin, text_mobileParams.topMargin, text_mobileParams.rightMargin, bottomMargin/2);
        text_mobile.requestLayout();
        ConstraintLayout.LayoutParams textdownParams = (ConstraintLayout.LayoutParams)textdown.getLayoutParams();
        textdownParams.setMargins(textdownParams.leftMargin, textdownParams.topMargin, textdownParams.rightMargin, screenMetrics.heightPixels / 24);
        textdown.requestLayout();
        ConstraintLayout.LayoutParams textupParams = (ConstraintLayout.LayoutParams)textup.getLayoutParams();
        textupParams.setMargins(textupParams.leftMargin, screenMetrics.heightPixels/24, textupParams.rightMargin, textupParams.bottomMargin);
        textup.requestLayout();
        int liuliangImageHeight = bottomMargin * 2 / 3;
        ConstraintLayout.LayoutParams image_flow_downParams = (ConstraintLayout.LayoutParams)image_flow_down.getLayoutParams();
        image_flow_downParams.height = liuliangImageHeight;
        image_flow_downParams.width = liuliangImageHeight * 76 / 58;
        image_flow_down.requestLayout();
        ConstraintLayout.LayoutParams image_flow_upParams = (ConstraintLayout.LayoutParams)image_flow_up.getLayoutParams();
        image_flow_upParams.height = liuliangImageHeight;
        image_flow_upParams.width = liuliangImageHeight * 76 / 58;
        image_flow_up.requestLayout();
        ImageView imagedown = findViewById(R.id.imagedown);
        ConstraintLayout.LayoutParams imagedownParams = (ConstraintLayout.LayoutParams)imagedown.getLayoutParams();
        imagedownParams.height = liuliangImageHeight/2;
        imagedownParams.width = liuliangImageHeight/2;
        imagedown.requestLayout();
        ImageView imageup = findViewById(R.id.imageup);
        ConstraintLayout.LayoutParams imageupParams = (ConstraintLayout.LayoutParams)imageup.getLayoutParams();
        imageupParams.height = liuliangImageHeight/2;
        imageupParams.width = liuliangImageHeight/2;
        imageup.requestLayout();
        int circleRadius = Math.min(screenMetrics.widthPixels / 6, screenMetrics.heightPixels / 6);
        customStatusView.setProgressRadius(circleRadius);
        circle.setProgressRadius(circleRadius);
        ConstraintLayout.LayoutParams customStatusViewParams = (ConstraintLayout.LayoutParams)customStatusView.getLayoutParams();
        customStatusViewParams.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F, screenMetrics) + 2 * circleRadius;
        customStatusViewParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F, screenMetrics) + 2 * circleRadius;
        customStatusView.requestLayout();
        ConstraintLayout.LayoutParams circleParams = (ConstraintLayout.LayoutParams)circle.getLayoutParams();
        circleParams.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F, screenMetrics) + 2 * circleRadius;
        circleParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F, screenMetrics) + 2 * circleRadius;
        circle.requestLayout();
        ConstraintLayout.LayoutParams btnCtlParams = (ConstraintLayout.LayoutParams)btnCtl.getLayoutParams();
        btnCtlParams.height = btnCtlParams.width = circleRadius * 2/3;
        btnCtl.requestLayout();
        // getTextSize returns pixels, so setting the smaller size in COMPLEX_UNIT_PX keeps the
        // units consistent. Screens 480 px tall or less get 2 px smaller traffic text and 4 px
        // smaller speed text.
        if (screenMetrics.heightPixels <= 480) {
            text_wifi.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_wifi.getTextSize() - 2.0f);
            text_mobile.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_mobile.getTextSize() - 2.0f);
            textdown.setTextSize(TypedValue.COMPLEX_UNIT_PX, textdown.getTextSize() - 4.0f);
            textup.setTextSize(TypedValue.COMPLEX_UNIT_PX, textup.getTextSize() - 4.0f);
            // 低分辨率屏幕移除抽屉头部视图
            View drawerHeader = navigationView.getHeaderView(0);
            navigationView.removeHeaderView(drawerHeader);
            navigationView.requestLayout();
        }

    }

    /**
     * Returns the single MessageHandler that turns posted messages into the UI changes handled
     * above.
     */
    @Override
    public Handler getMessageHandler() {
        return handler;
    }

    /**
     * Uses only the response text; statusCode is ignored. A "401" leads to logout(false), or to
     * the password change screen when the text also contains "password". Any other text, empty or
     * not, does nothing and leaves the state unchanged.
     */
    @Override
    public void onAuthFailure(int statusCode, String response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(response)) {
                    if (response.contains("401")) {
                        if (!response.contains("password")) {
                            logout(false);
                        } else {
                            openChangePassword();
                        }
                    }
                }
            }
        });
    }

    @Override
    public String getCommAddress() {
        return commAddress;
    }

    @Override
    public Integer getServerCode() {
        return serverCode;
    }

    /**
     * A first back press closes the drawer if it is open, and otherwise shows an exit tip and sets
     * exitPressed. A later press disconnects and exits. This method never clears exitPressed.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (!exitPressed) {
            ToastUtil.showTip(this, R.string.show_exit);
            exitPressed = true;
        } else {
            setConnectionState(ConnectionState.DISCONNECTION, true);
            exitHelper.exit();
        }
    }
    @Override
    public FilterConfig getFilterConfig() {
        return filterConfig;
    }

    /**
     * Runs on the UI thread and is dropped entirely once connectCancelled is set. It continues to
     * applyFilter and protectionEvent.start() only when the status is 200, the content is
     * non-empty and filterConfig.parse succeeds. The md5 parameter is not used; the stored hash is
     * computed from responseContent.
     */
    @Override
    public void onFilterResponse(final String fileVersion, final int statusCode, final String responseContent, final String md5) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectCancelled) {
                    return;
                }
                if (responseContent != null && responseContent.length() > 0) {
                    if (statusCode == 200) {
                        // FILTERVERSION and MD5SALT are stored only after a successful parse.
                        // onConnectInfo compares against them to decide whether to fetch the
                        // filter again.
                        if (filterConfig.parse(responseContent)) {
                            PreferenceUtil.setValue("FILTERVERSION",fileVersion);
                            PreferenceUtil.setValue("MD5SALT", TextHelper.md5(responseContent));
                            applyFilter(filterConfig.content);
                            protectionEvent.start();
                        }
                        else {
                            setConnectionState(ConnectionState.DISCONNECTION, false);
                            if(showErrors) {
                                String errorMsg = getResources().getString(R.string.unrecog_response);
                                errorMsg = getResources().getString(R.string.error_3003_wrong_filter, errorMsg);
                                ToastUtil.showErrorText(MainActivity.this, errorMsg);
                            } else {
                                retryConnect();
                            }
                        }
                    }
                    else if (responseContent.contains("401")) {
                        if (!responseContent.contains("password")) {
                            logout(false);
                        } else {
                            openChangePassword();
                        }
                    } else {
                        setConnectionState(ConnectionState.DISCONNECTION, false);
                        if(showErrors) {
                            // The status code becomes the detail text. For example, 500 fills
                            // error_3003_wrong_filter with "500".
                            String svlError = String.format("%d", statusCode);
                            String errorMsg = getResources().getString(R.string.error_3003_wrong_filter, svlError);
                            ToastUtil.showErrorText(MainActivity.this, errorMsg);
                        } else {
                            retryConnect();
                        }
                    }
                } else {
                    // A null or empty body counts as a failure whatever the status code is,
                    // including 200.
                    setConnectionState(ConnectionState.DISCONNECTION, false);
                    if (showErrors){
                        String svlError = String.format("%d", statusCode);
                        String errorMsg = getResources().getString(R.string.error_3003_wrong_filter, svlError);
                        ToastUtil.showErrorText(MainActivity.this, errorMsg);
                    } else {
                        retryConnect();
                    }
                }
            }
        });
    }
    /**
     * Runs on the UI thread. commAddr, the first parameter, is the one written to cpeagent.conf
     * and placed at the head of commAddressList. The later commAddress parameter is what is stored
     * in the commAddress field.
     */
    @Override
    public void onConnectInfo(int statusCode, Integer customerId, String commAddr, Integer cpeId, Integer orchId, String errorMessage,
                                   String serverTime, String commAddress, Integer serverCode, String filterPath,
                                   Integer filterVersionNo, String cpeSerial, JSONArray bakCommAddrsArray, JSONArray commAddrsArray, boolean comm_policy) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // statusCode 0 is the only success path. The connectCancelled check stops work
                // queued before the connect was cancelled.
                if (statusCode == 0) {
                    if (connectCancelled) {
                        return;
                    }

                    LogUtil.notice(getString(R.string.connect_event));

                    String user = PreferenceUtil.isOuterAuth() ? PreferenceUtil.getValue("THIRD_PARTY_USER", "") : PreferenceUtil.getValue("USERNAME", "");
                    String customer = PreferenceUtil.getValue("CUSTOMERID", "");
                    LogUtil.info(getString(R.string.conn_info, user, customer, cpeSerial.toUpperCase()));
                    // All four of customerId, commAddr, cpeId and orchId are required. If any one is
                    // null, nothing is written and the connection is dropped.
                    if (customerId == null || commAddr == null || cpeId == null || orchId == null) {
                        // Info lost in server response
                        setConnectionState(ConnectionState.DISCONNECTION, false);
                        if (showErrors) {
                            ToastUtil.showError(MainActivity.this, R.string.error_3008_parse_json);
                        } else {
                            retryConnect();
                        }
                    } else {

                        // The two fields come from the serverCode and commAddress arguments, not
                        // from commAddr.
                        MainActivity.this.serverCode = serverCode;
                        MainActivity.this.commAddress = commAddress;
                        // The ID is stored as text, so cpeId 42 is saved as "42".
                        PreferenceUtil.setValue("CPEID", "" + cpeId);

                        // Try to write config file
                        // FileWriter without the append flag truncates, so cpeagent.conf is
                        // rewritten from scratch on every successful connect.
                        try (FileWriter fileWriter = new FileWriter(getFilesDir().getAbsolutePath() + "/cpeagent.conf")) {
                            // The file is written as key=value lines. For example, orchId 7, cpeId
                            // 42 and customerId 5 give "orchid=7", "cpeid=42" and "customerid=5",
                            // followed by one commaddr line and one bakcommaddr line for each
                            // backup address.
                            String lineSeparator = System.getProperty("line.separator");

                            fileWriter.write("orchid=" + String.valueOf(orchId) + lineSeparator);
                            fileWriter.write("cpeid=" + String.valueOf(cpeId) + lineSeparator);
                            fileWriter.write("customerid=" + String.valueOf(customerId) + lineSeparator);
                            // commAddressList is rebuilt in order: the primary commAddr first, then
                            // every backup address, then every commAddrsArray entry. Only commAddr
                            // and the backup addresses are written to the file.
                            commAddressList.clear();
                            fileWriter.write("commaddr=" + String.valueOf(commAddr) + lineSeparator);
                            commAddressList.add(TextHelper.hostOf(String.valueOf(commAddr)));
                            // 写入cpeagent.conf
                            if (bakCommAddrsArray != null && bakCommAddrsArray.length() > 0) {
                                for (int i = 0; i < bakCommAddrsArray.length(); i++) {
                                    // JSONArray.get can throw JSONException, and any write can
                                    // throw IOException. Both are caught below, where they reset
                                    // the state to DISCONNECTION and then toast or retry.
                                    String item = bakCommAddrsArray.get(i).toString();
                                    fileWriter.write("bakcommaddr=" + item + lineSeparator);
                                    commAddressList.add(TextHelper.hostOf(item));
                                }
                            }
                            // 把动态返回的域名也加入到域名列表中
                            if(commAddrsArray != null && commAddrsArray.length() > 0) {
                                for (int i = 0; i < commAddrsArray.length(); i++) {
                                    String item = commAddrsArray.get(i).toString();
                                    commAddressList.add(TextHelper.hostOf(item));
                                }
                            }

                            fileWriter.flush();
                            fileWriter.close();

                            LogUtil.info(getString(R.string.check_filter));
                            // Both the filter content hash and the filter version must match their
                            // stored values to skip the download. For example, a stored
                            // FILTERVERSION of "/edge/3" and a new "/edge/4" trigger a fetch even
                            // when the hashes match. An empty hash or empty version always
                            // triggers a fetch.
                            String md5 = TextHelper.md5(filterConfig.content);
                            String old = PreferenceUtil.getValue("MD5SALT", "");
                            String filterVersion;
                            // When both filterPath and filterVersionNo are present, the version is
                            // built from them. For example "edge" and 3 give "/edge/3". Otherwise it
                            // comes from buildFilterVersion(serverTime).
                            if (filterPath == null || filterVersionNo == null) {
                                filterVersion = buildFilterVersion(serverTime);
                            } else {
                                filterVersion = "/" + filterPath + "/" + String.valueOf(filterVersionNo);
                            }
                            String oldFilterVersion = PreferenceUtil.getValue("FILTERVERSION", "");
                            if (md5.isEmpty() || !md5.equals(old) || (filterVersion == null || filterVersion.isEmpty() || !filterVersion.equals(oldFilterVersion))) {
                                // 需要获取过滤规则
                                LogUtil.info(getString(R.string.loading_filter));
                                // This activity is passed as the callback for the filter request,
                                // and the connection state is left unchanged while the request
                                // runs.
                                apiClient.loadFilter(filterVersion, serverTime, MainActivity.this);
                            } else {
                                // 直接建立连接
                                LogUtil.info(getString(R.string.filter_no_change));
                                // connectCancelled is checked again here, because the file work
                                // above runs after the first check. Without it, protection would
                                // start for a connect that has already been cancelled.
                                if (connectCancelled) {
                                    return;
                                }
                                protectionEvent.start();
                            }
                        } catch (IOException | JSONException | ClassCastException ex) {
                            setConnectionState(ConnectionState.DISCONNECTION, false);
                            if (showErrors) {
                                LogUtil.error(ex.getMessage());
                                LogUtil.error(String.valueOf(bakCommAddrsArray));
                                ToastUtil.showError(MainActivity.this, R.string.write_config);
                            } else {
                                retryConnect();
                            }
                        }
                    }

                }

                else if (statusCode == ErrorCode.UNKNOWNHOST.getValue()) {
                    setConnectionState(ConnectionState.DISCONNECTION, false);
                    if (showErrors) {
                        ToastUtil.showError(MainActivity.this, R.string.error_3018_cannot_resolve);
                    } else {
                        retryConnect();
                    }
                } else if (statusCode == ErrorCode.CONNECTERROR.getValue()) {
                    setConnectionState(ConnectionState.DISCONNECTION, false);
                    if (showErrors) {
                        ToastUtil.showError(MainActivity.this, R.string.error_3020_cannot_connect);
                    } else {
                        retryConnect();
                    }
                } else if (statusCode == ErrorCode.JSONERROR.getValue()) {
                    setConnectionState(ConnectionState.DISCONNECTION, false);
                    if (showErrors) {
                        ToastUtil.showError(MainActivity.this, R.string.error_3008_parse_json);
                    } else {
                        retryConnect();
                    }
                } else if (statusCode == ErrorCode.TIMEOUT.getValue()) {
                    setConnectionState(ConnectionState.DISCONNECTION, false);
                    if (showErrors) {
                        ToastUtil.showError(MainActivity.this, R.string.error_3001_conn_timeout);
                    } else {
                        retryConnect();
                    }
                } else if (statusCode == 502){

                    // A 502 leaves the connection state unchanged and asks again for the comm
                    // address, using the stored CUSTOMERID and AUTHURL.
                    String customer = PreferenceUtil.getValue("CUSTOMERID", "");
                    String authurl = PreferenceUtil.getValue("AUTHURL", "");
                    apiClient.requestCommAddress(customer, authurl, MainActivity.this);
                }
                else {
                    // For the remaining codes, errorMessage carries the error text. A "401" in it
                    // leads to reauthentication, or to a password change when it also contains
                    // "password".
                    setConnectionState(ConnectionState.DISCONNECTION, false);
                    // With no error text, the generic message is filled with the status code and
                    // an empty detail. For example, status 418 gives the error_3007 text with 418
                    // and "".
                    if (errorMessage == null || errorMessage.length() == 0) {
                        if (showErrors) {
                            String prototype = getResources().getString(R.string.error_3007_unknow_error);
                            String msg = String.format(prototype, statusCode, "");
                            ToastUtil.showErrorText(MainActivity.this, msg);
                        } else {
                            retryConnect();
                        }
                    } else if (errorMessage.contains("401")) {
                        if (!errorMessage.contains("password")) {
                            logout(false);
                        } else {
                            openChangePassword();
                        }
                    } else {
                        // Any other error text is shown exactly as the server sent it when
                        // showErrors is set; otherwise the connect is retried.
                        if (showErrors) {
                            ToastUtil.showErrorText(MainActivity.this, errorMessage);
                        } else {
                            retryConnect();
                        }
                    }
                }

            }
        });

    }

}
