/*
 * Runs the main connection screen. A single button starts, cancels or stops a connection, and the
 * screen shows elapsed time, current down and up speed, and traffic totals for Wi-Fi and mobile
 * networks. Background events arrive as Messages on MainHandler: some codes set the connection
 * state directly, and others report traffic, DNS, token or heartbeat events. Connection results
 * arrive in onConnectInfo, which writes cpeagent.conf and rebuilds commAddressList, then either
 * reuses the stored filter or loads a new one whose reply comes back through onFilterResponse.
 * updateConnectionState redraws the screen for each state and owns the timers, and widget sizes
 * are scaled at runtime from a 375 by 812 reference layout.
 */
package com.dalraria;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import app.text.TextHelper;
import app.ui.UpgradeDialog;
import app.ui.auth.ErrorCode;
import app.ui.callback.ActionCallback;
import app.ui.filter.FilterConfig;
import app.ui.model.ConnectionState;
import app.ui.model.EventCode;
import app.ui.model.NetworkType;
import app.ui.params.ConnectParams;
import app.ui.upgrade.ServerListFetcher;
import app.ui.util.LogUtil;
import app.ui.util.NetworkUtil;
import app.ui.util.ToastUtil;

import com.dalraria.appex.R;
import com.dalraria.util.PreferenceUtil;
import com.google.android.material.navigation.NavigationView;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The fields below are public and shared with MainHandler, which reads and writes them through its
 * weak reference to the activity.
 */
public class AppexMainActivity extends BaseMainActivity {

    public DrawerLayout drawerLayout;

    public Chronometer connectTimer;

    public Button connectButton;

    public TextView downloadValueView;

    public TextView downloadUnitView;

    public TextView uploadValueView;

    public TextView uploadUnitView;

    public TextView wifiTrafficView;

    public TextView mobileTrafficView;

    /**
     * Running total of downloaded bytes while on Wi-Fi, built from the downByte value of each
     * FLOWS message. It is zeroed when the connected look is applied. A disconnect only resets the
     * label, not this total.
     */
    public double wifiTotalBytes;

    /**
     * Mobile counterpart of wifiTotalBytes, fed and reset in the same places.
     */
    public double mobileTotalBytes;

    /**
     * Set on a successful onConnectInfo result and returned by getServerCode; null until the first
     * success.
     */
    public Integer serverCode;

    /**
     * Set together with serverCode on a successful connect result and returned by getCommAddress.
     */
    public String commAddress;

    /**
     * Runs the 3 s delayed transitions into the connected and disconnected looks. All of its
     * callbacks are dropped when the state becomes DISCONNECTION.
     */
    public Handler uiDelayHandler;

    /**
     * Counter read by connectingAnimator; its value modulo 4 picks how many dots follow the button
     * text.
     */
    public int animationStep = 0;

    /**
     * Carries the self-reposting connectingAnimator, so removing it from this handler is what
     * stops the animation.
     */
    public Handler animationHandler;

    /**
     * Created with the activity, so it binds to the Looper of the thread that constructs it.
     * getMessageHandler hands it to event producers.
     */
    public final Handler messageHandler = new MainHandler(this);

    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed activity alive. A
     * message that arrives after the activity has been collected is silently dropped.
     */
    public static class MainHandler extends Handler {
        public final WeakReference<AppexMainActivity> activityRef;

        public MainHandler(AppexMainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AppexMainActivity thisActivity = activityRef.get();
            if (thisActivity != null) {
                // Codes below 8192 are connection-state values converted with
                // ConnectionState.fromInt; larger codes are matched against EventCode values.
                // Traffic reports are ignored unless the state is already CONNECTION, and the
                // connected look only sets that after its 3 s delay.
                if (msg.what < 8192) {
                    // connection status code
                    thisActivity.setConnectionState(ConnectionState.fromInt(msg.what), true);
                } else if (EventCode.FLOWS.getValue().equals(msg.what) && ConnectionState.CONNECTION
                        .equals(thisActivity.connectionState)) {
                    // flows code
                    Double down = msg.getData().getDouble("down");
                    Double up = msg.getData().getDouble("up");
                    // splitSpeed returns a pair: index 0 goes to the number view and index 1 to
                    // the unit view.
                    String[] downArr = TextHelper.splitSpeed(down);
                    String[] upArr = TextHelper.splitSpeed(up);
                    thisActivity.downloadValueView.setText(downArr[0]);
                    thisActivity.downloadUnitView.setText(downArr[1]);
                    thisActivity.uploadValueView.setText(upArr[0]);
                    thisActivity.uploadUnitView.setText(upArr[1]);

                    // Status 1 marks every connection as down and shows a notice. A negative
                    // status logs the value and disconnects, for example -2. Any other value
                    // clears an earlier all-down flag, logging the recovery and cancelling the
                    // notice.
                    long reqRspStat = msg.getData().getLong("status");
                    if (reqRspStat == 1) {
                        thisActivity.allConnectionDown = true;
                        ToastUtil.showInfo(thisActivity,
                                R.string.error_3011_all_connection_down);
                    } else if (reqRspStat < 0) {
                        LogUtil.info(thisActivity.getString(R.string.dp_abnormal, reqRspStat));
                        thisActivity.setConnectionState(ConnectionState.DISCONNECTION, true);
                        thisActivity.allConnectionDown = false;
                    } else {
                        if (thisActivity.allConnectionDown) {
                            LogUtil.event(thisActivity.getString(R.string.network_restore));
                            thisActivity.allConnectionDown = false;
                            ToastUtil.cancel();
                        }
                    }

                    // The downByte amount goes to the Wi-Fi or the mobile total depending on the
                    // current network type; any other network type is not counted.
                    NetworkType networkType = NetworkUtil.getNetworkType(thisActivity.getApplicationContext());
                    if (NetworkType.WIFI.equals(networkType)) {
                        thisActivity.wifiTotalBytes = thisActivity.wifiTotalBytes + msg.getData()
                                .getDouble("downByte");
                        thisActivity.wifiTrafficView.setText(
                                TextHelper.formatTraffic(thisActivity.wifiTotalBytes));
                    } else if (NetworkType.MOBILE.equals(networkType)) {
                        thisActivity.mobileTotalBytes =
                                thisActivity.mobileTotalBytes + msg.getData()
                                        .getDouble("downByte");
                        thisActivity.mobileTrafficView.setText(
                                TextHelper.formatTraffic(thisActivity.mobileTotalBytes));
                    }
                    // If the device has lost its network while the screen still shows connected,
                    // the state is forced to DISCONNECTION after this report has been drawn.
                    if (!NetworkUtil.networkConnected && thisActivity.connectionState.equals(
                            ConnectionState.CONNECTION)) {
                        thisActivity.setConnectionState(ConnectionState.DISCONNECTION, true);
                    }

                } else if (EventCode.ALL_DNS_FAIL.getValue().equals(msg.what)) {
                    // all dns fail
                    ToastUtil.showInfo(thisActivity,
                            R.string.error_3025_all_dns_bad);
                } else if (EventCode.INVALID_TOKEN.getValue().equals(msg.what)) {
                    // token invalid
                    thisActivity.setConnectionState(ConnectionState.DISCONNECTION, false);
                    // An invalid token drops the connection first, then calls logout(false). This
                    // is the same call made for 401 replies that do not mention password.
                    thisActivity.logout(false);
                } else if (EventCode.INVALID_TOKEN_CHANGE_PASSWORD.getValue().equals(msg.what)) {
                    // change password
                    thisActivity.setConnectionState(ConnectionState.DISCONNECTION, false);
                    // This variant opens the change-password flow instead of logging out, like 401
                    // replies that mention password elsewhere in this class.
                    thisActivity.openChangePassword();
                } else if (EventCode.HEART_BEAT_DISCONNECT.getValue().equals(msg.what)) {
                    // heartbeat fail
                    if (TextUtils.isEmpty(msg.obj.toString())) {
                        // msg.obj is turned into a string only to choose between the two notices;
                        // its text is never shown.
                        ToastUtil.showError(thisActivity,
                                R.string.disconnect_orch_notify_is_empty);
                    } else {
                        ToastUtil.showError(thisActivity, R.string.disconnect_orch_notify);
                    }
                    thisActivity.setConnectionState(ConnectionState.DISCONNECTION, true);
                } else if (EventCode.HEART_BEAT_RECONNECT.getValue().equals(msg.what)) {
                    if (TextUtils.isEmpty(msg.obj.toString())) {
                        ToastUtil.showInfo(thisActivity,
                                R.string.reconnect_orch_notify_is_empty);
                    } else {
                        ToastUtil.showInfo(thisActivity,
                                R.string.reconnect_orch_notify);
                    }
                    thisActivity.setConnectionState(ConnectionState.DISCONNECTION, true);

                    // After disconnecting, the reconnect waits 1000 ms, then turns showErrors on.
                    // Failures of that attempt therefore show as toasts rather than silent
                    // retryConnect calls. The new Handler binds to the Looper of the thread
                    // running handleMessage.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            thisActivity.showErrors = true;
                            thisActivity.reconnect();
                        }
                    }, 1000);
                }
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_main_usa;
    }

    @Override
    public boolean hasNavigationDrawer() {
        return true;
    }

    @Override
    public void clickConnectButton() {
        // Lets callers trigger the same label-based dispatch that a tap on the button runs.
        connectButton.performClick();
    }

    @Override
    public void bindMenuButton() {
        // Toggles the start-side drawer: opens it when closed, closes it when open.
        ImageButton btMenu = (ImageButton) findViewById(R.id.usa_btn_menu);
        btMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Drawer pop-ups
                if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.openDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
            }
        });
    }

    @Override
    public void bindListeners() {
        navigationView.setNavigationItemSelectedListener(this);

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The action is chosen from the button's current label, which
                // updateConnectionState and connectingAnimator keep in step with the state. The
                // connecting case uses contains rather than equals, so the animated text with
                // trailing dots still matches as long as it includes the resource string.
                String btnText = connectButton.getText().toString();
                Resources res = getResources();
                if (btnText.equals(res.getString(R.string.usa_connect))) {
                    // connect
                    connect();

                } else if (btnText.equals(res.getString(R.string.usa_stop))) {
                    // stop
                    if (connectionState == ConnectionState.CONNECTION) {
                        disconnect(false);
                    }
                } else if (btnText.contains(res.getString(R.string.usa_connecting))) {
                    // For 3 s after CONNECTION arrives, the label still reads connecting and the
                    // state is still CONNECTING. A tap in that window therefore cancels through
                    // this branch.
                    if (connectionState == ConnectionState.CONNECTING) {
                        disconnect(true);
                    }
                }
            }
        });
        connectTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Elapsed milliseconds since the base are split into zero-padded hours, minutes
                // and seconds, replacing the Chronometer's own format. Example: 3,725,000 ms gives
                // h 1, m 125,000/60,000 = 2, s 5, shown as 01:02:05.
                long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                int h = (int) (time / 3600000);
                int m = (int) (time - h * 3600000) / 60000;
                int s = (int) (time - h * 3600000 - m * 60000) / 1000;
                String hh = h < 10 ? "0" + h : h + "";
                String mm = m < 10 ? "0" + m : m + "";
                String ss = s < 10 ? "0" + s : s + "";
                chronometer.setText(hh + ":" + mm + ":" + ss);
            }
        });
    }

    @Override
    public void findViews() {
        // bindListeners, updateConnectionState and adjustLayoutForScreen use the views assigned
        // here, so those fields stay null until this runs.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        connectTimer = (Chronometer) findViewById(R.id.usa_tv_con_time);
        connectButton = (Button) findViewById(R.id.usa_btn_connect);
        // The button starts with the connect label, so the first tap reaches the connect branch of
        // the click listener.
        setConnectButtonState(R.string.usa_connect, Color.WHITE, R.drawable.selector_btn_green_corner_10);

        downloadValueView = (TextView) findViewById(R.id.usa_tv_down_value);
        downloadUnitView = (TextView) findViewById(R.id.usa_tv_down_type);
        uploadValueView = (TextView) findViewById(R.id.usa_tv_up_value);
        uploadUnitView = (TextView) findViewById(R.id.usa_tv_up_type);
        wifiTrafficView = (TextView) findViewById(R.id.usa_tv_wifi);
        mobileTrafficView = (TextView) findViewById(R.id.usa_tv_mobile);
        // Both handlers bind to the Looper of the thread running findViews.
        uiDelayHandler = new Handler();
        animationHandler = new Handler();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Click on an item in the sidebar to handle logic
        int id = menuItem.getItemId();
        // About, log and settings each open their screen and close the drawer; sign-out does not
        // close it here. Returning true marks every item as handled, including unknown ids.
        if (id == R.id.nav_about) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), AboutActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(Gravity.START);
        } else if (id == R.id.nav_log) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), LogActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(Gravity.START);
        } else if (id == R.id.nav_setting) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), SettingTotalActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(Gravity.START);
        } else if (id == R.id.nav_signout) {
            signOut();
        }
        return true;
    }

    @Override
    public void refreshDrawerMenu() {
        // The flag is the string "1" or "0", written by onPolicyUpdate; a missing value reads as
        // "0" and gives the plain menu. The menu is cleared first because inflateMenu adds to the
        // existing items.
        String show_or_not = PreferenceUtil.getValue(
                "SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
        if ("1".equals(show_or_not)) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.menu_main_drawer_newversion);
        } else {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.menu_main_drawer);
        }
    }

    @Override
    public void onPolicyUpdate(int errorCode, String customerId, String authUrl,
            boolean upgradeAll, String des, String newVersion,
            String downloadUrl, boolean forceUpdate, final ConnectParams connectParams) {
        // Runs on the UI thread because it rebuilds the drawer menu and may show a dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Boolean> updateFlagsMap =
                        ServerListFetcher.checkUpgrade(newVersion, upgradeAll);
                boolean showYellowDots = false;
                boolean popupDlg = false;
                // Missing keys leave both flags false, so an empty map means no dot and no dialog.
                if (updateFlagsMap.containsKey("ShowYellowDot")) {
                    showYellowDots = updateFlagsMap.get("ShowYellowDot");
                }
                if (updateFlagsMap.containsKey("PopupDlg")) {
                    popupDlg = updateFlagsMap.get("PopupDlg");
                }
                // The choice is persisted so that refreshDrawerMenu later inflates the same menu.
                // The dialog can only appear when the dot is also shown.
                if (showYellowDots) {
                    PreferenceUtil.setValue(
                            "SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.menu_main_drawer_newversion);
                    if (popupDlg) {
                        onUpgradeAvailable(upgradeAll);
                        // dismiss any upgrade dialog already showing
                        if (upgradeDialog != null && upgradeDialog.isShowing()) {
                            upgradeDialog.dismiss();
                        }
                        // The new dialog replaces the field reference. Its action disconnects
                        // without the flag and calls logout(true).
                        upgradeDialog = new UpgradeDialog(AppexMainActivity.this, false, upgradeAll, des,
                                newVersion, downloadUrl, new ActionCallback() {
                                    @Override
                                    public void onAction() {
                                        setConnectionState(
                                                ConnectionState.DISCONNECTION, false);
                                        logout(true);
                                    }
                                });
                        // Showing is skipped while the activity is finishing. A BadTokenException,
                        // thrown when the window token is no longer valid, is logged instead of
                        // propagating.
                        if (!isFinishing()) {
                            try {
                                upgradeDialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                LogUtil.error(
                                        getString(
                                                R.string.auto_upgrade, e.getMessage()));
                            }
                        }
                    }
                } else {
                    PreferenceUtil.setValue(
                            "SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.menu_main_drawer);
                }
            }
        });
    }

    @Override
    public void adjustLayoutForScreen() {
        // getIdentifier returns 0 when the system resource does not exist, which leaves the height
        // at 0.
        int statusBarHeight = 0;
        int statusBar = Resources.getSystem()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (statusBar > 0) {
            statusBarHeight = Resources.getSystem()
                    .getDimensionPixelSize(statusBar);
        }

        int navBarHeight = 0;
        int navigationBar = Resources.getSystem().getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (navigationBar != 0) {
            navBarHeight = Resources.getSystem().getDimensionPixelSize(navigationBar);
        }

        System.out.println(
                "home device statusBarHeight:" + statusBarHeight + " navBarHeight:" + navBarHeight);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // screen width
        int width = dm.widthPixels;
        // screen height
        int screenHeight = dm.heightPixels;
        //No virtual button devices, simply add device height and status bar height
        int height = screenHeight + statusBarHeight;
        System.out.println("home device  widths:" + width + " heights:" + screenHeight);

        // navigation header
        View headerView = navigationView.getHeaderView(0);
        LinearLayout image_layout = (LinearLayout) headerView.findViewById(R.id.imageViewLL);
        ImageView image = (ImageView) headerView.findViewById(R.id.cusResImg);
        LinearLayout.LayoutParams image_layout_params = (LinearLayout.LayoutParams) image_layout.getLayoutParams();
        //base on height
        image_layout_params.width = 63 * screenHeight * 4 / 812;
        image_layout_params.height = 63 * screenHeight / 812;
        //height all is 812, width is 375
        image_layout_params.topMargin = 96 * screenHeight / 812 + statusBarHeight;
        image_layout_params.bottomMargin = 108 * screenHeight / 812;
        image_layout.setLayoutParams(image_layout_params);
        LinearLayout.LayoutParams image_params = (LinearLayout.LayoutParams) image.getLayoutParams();
        image_params.topMargin = 8 * screenHeight / 812;
        image_params.bottomMargin = 8 * screenHeight / 812;
        image_params.leftMargin = 26 * screenHeight / 812;
        image_params.rightMargin = 17 * screenHeight / 812;
        image.setLayoutParams(image_params);

        // menu button
        LinearLayout menu_layout = (LinearLayout) findViewById(R.id.usa_ll_menu);
        ImageButton menu_button = (ImageButton) findViewById(R.id.usa_btn_menu);
        LinearLayout.LayoutParams menu_button_params = (LinearLayout.LayoutParams) menu_layout.getLayoutParams();
        // From here on, vertical sizes mostly use height, which includes the status bar, and
        // horizontal sizes use width against 375. Example: height 1624 and width 750 give a menu
        // row 192 tall and a button 88 wide. Integer division truncates every result.
        menu_button_params.height = height * 96 / 812;
        menu_button_params.gravity = Gravity.CENTER_VERTICAL;
        menu_layout.setLayoutParams(menu_button_params);

        LinearLayout.LayoutParams menu_button_image_params = (LinearLayout.LayoutParams) menu_button.getLayoutParams();
        menu_button_image_params.height = height * 54 / 812;
        menu_button_image_params.width = width * 44 / 375;
        menu_button_image_params.gravity = Gravity.CENTER_VERTICAL;
        menu_button_image_params.leftMargin = 18 * width / 375;
        menu_button.setLayoutParams(menu_button_image_params);

        // connection time
        ConstraintLayout con_layout = (ConstraintLayout) findViewById(R.id.usa_cl_con);
        TextView con_time_tips = (TextView) findViewById(R.id.usa_tv_con_time_tips);
        LinearLayout con_time_layout = (LinearLayout) findViewById(R.id.usa_ll_con_time);
        ImageView con_time_iv = (ImageView) findViewById(R.id.usa_iv_con_time);

        LinearLayout.LayoutParams con_layout_params = (LinearLayout.LayoutParams) con_layout.getLayoutParams();
        // The connection card is 304/375 of the width, so a 750 px screen gives 608 px.
        con_layout_params.width = 304 * width / 375;
        con_layout_params.height = height * 240 / 812;
        con_layout_params.topMargin = height * 40 / 812;
        con_layout.setLayoutParams(con_layout_params);

        ConstraintLayout.LayoutParams con_time_tips_params = (ConstraintLayout.LayoutParams) con_time_tips.getLayoutParams();
        con_time_tips_params.topMargin = height * 25 / 812;
        con_time_tips.setLayoutParams(con_time_tips_params);

        ConstraintLayout.LayoutParams con_time_layout_params = (ConstraintLayout.LayoutParams) con_time_layout.getLayoutParams();
        con_time_layout_params.topMargin = height * 16 / 812;
        con_time_layout.setLayoutParams(con_time_layout_params);

        LinearLayout.LayoutParams con_time_iv_params = (LinearLayout.LayoutParams) con_time_iv.getLayoutParams();
        con_time_iv_params.width = width * 17 / 375;
        con_time_iv_params.height = width * 17 / 375;
        con_time_iv.setLayoutParams(con_time_iv_params);

        LinearLayout.LayoutParams con_time_params = (LinearLayout.LayoutParams) connectTimer.getLayoutParams();
        con_time_params.leftMargin = width * 7 / 375;
        connectTimer.setLayoutParams(con_time_params);

        // connect button
        ConstraintLayout.LayoutParams con_btn_params = (ConstraintLayout.LayoutParams) connectButton.getLayoutParams();
        // Example: width 750 and height 1624 give a 480 by 128 button with a 60 px bottom margin.
        con_btn_params.width = 240 * width / 375;
        con_btn_params.height = height * 64 / 812;
        con_btn_params.bottomMargin = height * 30 / 812;
        connectButton.setLayoutParams(con_btn_params);

        // speed test
        ConstraintLayout down_up_layout = (ConstraintLayout) findViewById(R.id.usa_cl_down_up);
        ConstraintLayout down_layout = (ConstraintLayout) findViewById(R.id.usa_cl_down);
        ConstraintLayout up_layout = (ConstraintLayout) findViewById(R.id.usa_cl_up);
        ImageView downl_iv = (ImageView) findViewById(R.id.usa_iv_down);
        ImageView up_iv = (ImageView) findViewById(R.id.usa_iv_up);
        TextView down_tv = (TextView) findViewById(R.id.usa_tv_rx_down);
        TextView up_tv = (TextView) findViewById(R.id.usa_tv_tx_up);

        LinearLayout.LayoutParams down_up_layout_params = (LinearLayout.LayoutParams) down_up_layout.getLayoutParams();
        down_up_layout_params.width = 304 * width / 375;
        down_up_layout_params.height = height * 144 / 812;
        down_up_layout_params.topMargin = height * 24 / 812;
        down_up_layout.setLayoutParams(down_up_layout_params);

        ConstraintLayout.LayoutParams down_layout_params = (ConstraintLayout.LayoutParams) down_layout.getLayoutParams();
        // The down and up panes take their width from the same height*144/812 expression as the
        // card height, so each pane is as wide as the card is tall.
        down_layout_params.width = height * 144 / 812;
        down_layout.setLayoutParams(down_layout_params);

        ConstraintLayout.LayoutParams up_layout_params = (ConstraintLayout.LayoutParams) up_layout.getLayoutParams();
        up_layout_params.width = height * 144 / 812;
        up_layout.setLayoutParams(up_layout_params);

        ConstraintLayout.LayoutParams downl_iv_params = (ConstraintLayout.LayoutParams) downl_iv.getLayoutParams();
        downl_iv_params.width = width * 18 / 375;
        downl_iv_params.height = width * 18 / 375;
        downl_iv_params.leftMargin = width * 17 / 375;
        downl_iv.setLayoutParams(downl_iv_params);

        ConstraintLayout.LayoutParams up_iv_params = (ConstraintLayout.LayoutParams) up_iv.getLayoutParams();
        up_iv_params.width = width * 18 / 375;
        up_iv_params.height = width * 18 / 375;
        up_iv_params.leftMargin = width * 17 / 375;
        up_iv.setLayoutParams(up_iv_params);

        ConstraintLayout.LayoutParams down_tv_params = (ConstraintLayout.LayoutParams) down_tv.getLayoutParams();
        down_tv_params.leftMargin = width * 43 / 375;
        down_tv_params.topMargin = height * 16 / 812;
        down_tv.setLayoutParams(down_tv_params);

        ConstraintLayout.LayoutParams up_tv_params = (ConstraintLayout.LayoutParams) up_tv.getLayoutParams();
        up_tv_params.leftMargin = width * 43 / 375;
        up_tv_params.topMargin = width * 16 / 375;
        up_tv.setLayoutParams(up_tv_params);

        ConstraintLayout.LayoutParams up_typ_params = (ConstraintLayout.LayoutParams) uploadUnitView.getLayoutParams();
        up_typ_params.leftMargin = width * 15 / 375;
        up_typ_params.bottomMargin = height * 16 / 812;
        uploadUnitView.setLayoutParams(up_typ_params);

        ConstraintLayout.LayoutParams down_typ_params = (ConstraintLayout.LayoutParams) downloadUnitView.getLayoutParams();
        down_typ_params.leftMargin = width * 15 / 375;
        down_typ_params.bottomMargin = height * 16 / 812;
        downloadUnitView.setLayoutParams(down_typ_params);

        ConstraintLayout.LayoutParams up_value_params = (ConstraintLayout.LayoutParams) uploadValueView.getLayoutParams();
        up_value_params.bottomMargin = height * 8 / 812;
        uploadValueView.setLayoutParams(up_value_params);

        ConstraintLayout.LayoutParams down_value_params = (ConstraintLayout.LayoutParams) downloadValueView.getLayoutParams();
        down_value_params.bottomMargin = height * 8 / 812;
        downloadValueView.setLayoutParams(down_value_params);

        // flow statistics
        ConstraintLayout flow_layout = (ConstraintLayout) findViewById(R.id.usa_cl_wifi_mobile);
        TextView flow_state_tips = (TextView) findViewById(R.id.usa_tv_wifi_mobile_title);
        LinearLayout wifi_mobile = (LinearLayout) findViewById(R.id.usa_ll_wifi_mobile);
        ImageView wifi = (ImageView) findViewById(R.id.usa_iv_wifi);
        ImageView mobile = (ImageView) findViewById(R.id.usa_iv_mobile);

        LinearLayout.LayoutParams flow_layout_params = (LinearLayout.LayoutParams) flow_layout.getLayoutParams();
        flow_layout_params.width = 304 * width / 375;
        flow_layout_params.height = height * 144 / 812;
        flow_layout_params.topMargin = height * 24 / 812;
        flow_layout.setLayoutParams(flow_layout_params);

        ConstraintLayout.LayoutParams flow_state_tips_params = (ConstraintLayout.LayoutParams) flow_state_tips.getLayoutParams();
        flow_state_tips_params.topMargin = height * 25 / 812;
        flow_state_tips.setLayoutParams(flow_state_tips_params);

        ConstraintLayout.LayoutParams wifi_mobile_params = (ConstraintLayout.LayoutParams) wifi_mobile.getLayoutParams();
        wifi_mobile_params.bottomMargin = height * 20 / 812;
        wifi_mobile.setLayoutParams(wifi_mobile_params);

        LinearLayout.LayoutParams wifi_params = (LinearLayout.LayoutParams) wifi.getLayoutParams();
        wifi_params.width = width * 26 / 375;
        wifi_params.height = width * 26 / 375;
        wifi.setLayoutParams(wifi_params);

        LinearLayout.LayoutParams mobile_params = (LinearLayout.LayoutParams) mobile.getLayoutParams();
        mobile_params.width = width * 26 / 375;
        mobile_params.height = width * 26 / 375;
        mobile.setLayoutParams(mobile_params);

        // Special processing for small screens
        if (dm.heightPixels <= 480) {
            con_time_tips.setTextSize(TypedValue.COMPLEX_UNIT_PX, con_time_tips.getTextSize() - 2);
            connectTimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, connectTimer.getTextSize() - 1);
            connectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, connectButton.getTextSize() - 3);
            down_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, down_tv.getTextSize() - 2);
            up_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, up_tv.getTextSize() - 2);
            downloadUnitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, downloadUnitView.getTextSize() - 2);
            uploadUnitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, uploadUnitView.getTextSize() - 2);
            downloadValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, downloadValueView.getTextSize() - 2);
            uploadValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, uploadValueView.getTextSize() - 3);
            flow_state_tips.setTextSize(TypedValue.COMPLEX_UNIT_PX, flow_state_tips.getTextSize() - 2);
            wifiTrafficView.setTextSize(TypedValue.COMPLEX_UNIT_PX, wifiTrafficView.getTextSize() - 1);
            mobileTrafficView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mobileTrafficView.getTextSize() - 1);

            //set navigation style
            View navHeaderVw = navigationView.getHeaderView(0);
            navigationView.removeHeaderView(navHeaderVw);
            navigationView.requestLayout();
        }
    }

    @Override
    public Handler getMessageHandler() {
        return messageHandler;
    }

    /**
     * Sets label, text colour and background together so the three always change as one.
     */
    public final void setConnectButtonState(int resId, int color, int bgResId) {
        connectButton.setText(resId);
        connectButton.setTextColor(color);
        connectButton.setBackgroundResource(bgResId);
    }

    @Override
    public void updateConnectionState(ConnectionState state) {
        // cancel pending timeout tasks if exist
        if (this.connectTimeoutHandler != null) {
            this.connectTimeoutHandler.removeCallbacksAndMessages(null);
            this.connectTimeoutHandler = null;
        }
        if (this.slowNetworkHandler != null) {
            this.slowNetworkHandler.removeCallbacksAndMessages(null);
            this.slowNetworkHandler = null;
        }
        // DISCONNECTION resets every readout, stops the timer and protectionEvent, and drops all
        // delayed UI work. That includes a pending connected-look or disconnect runnable. It also
        // stops the animation.
        if (ConnectionState.DISCONNECTION.equals(state)) {
            this.connectionState = state;
            setConnectButtonState(R.string.usa_connect, Color.WHITE,
                    R.drawable.selector_btn_green_corner_10);
            connectTimer.setText(R.string.usa_time_zero);
            connectTimer.stop();
            downloadValueView.setText(R.string.usa_zero_k_value);
            downloadUnitView.setText(R.string.usa_zero_k_type);
            uploadValueView.setText(R.string.usa_zero_k_value);
            uploadUnitView.setText(R.string.usa_zero_k_type);
            wifiTrafficView.setText(R.string.zero_m);
            mobileTrafficView.setText(R.string.zero_m);
            protectionEvent.stop();

            uiDelayHandler.removeCallbacksAndMessages(null);
            animationHandler.removeCallbacks(connectingAnimator);
        } else if (ConnectionState.CONNECTING.equals(state)) {
            this.connectionState = state;
            // clear zero value
            downloadValueView.setText(R.string.usa_zero_k_value);
            downloadUnitView.setText(R.string.usa_zero_k_type);
            uploadValueView.setText(R.string.usa_zero_k_value);
            uploadUnitView.setText(R.string.usa_zero_k_type);
            wifiTrafficView.setText(R.string.zero_m);
            mobileTrafficView.setText(R.string.zero_m);

            // Set button style
            setConnectButtonState(R.string.usa_connecting, Color.WHITE,
                    R.drawable.selector_btn_green_corner_10);
            // Starting at step 1 makes the first animated label, 300 ms later, read "Connecting.";
            // until then the label set just above is shown.
            animationStep = 1;
            animationHandler.postDelayed(connectingAnimator, 300);

            // Set the timer time to zero
            connectTimer.setText(R.string.usa_time_zero);
            connectTimer.stop();

            // Set a task to stop connecting after a minute
            connectTimeoutHandler = new Handler();
            connectTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showError(AppexMainActivity.this,
                            R.string.error_3010_conn_timeout_agent);
                    disconnect(true);
                }
            }, 60000);

            // Warn if the network is too slow
            slowNetworkHandler = new Handler();
            slowNetworkHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showInfo(AppexMainActivity.this, R.string.network_slow);
                }
            }, 40000);

        } else if (ConnectionState.CONNECTION.equals(state) && !this.connectionState.equals(state)) {
            // Acts only on a change into CONNECTION. connectionState is not set here but in the
            // delayed runnable, so for 3 s the old state remains, FLOWS messages are ignored and
            // the animation keeps running.
            ToastUtil.cancel();
            // clear zero number
            downloadValueView.setText(R.string.usa_zero_k_value);
            downloadUnitView.setText(R.string.usa_zero_k_type);
            uploadValueView.setText(R.string.usa_zero_k_value);
            uploadUnitView.setText(R.string.usa_zero_k_type);
            wifiTrafficView.setText(R.string.zero_m);
            mobileTrafficView.setText(R.string.zero_m);

            // Set a delay event to change the button style to "stop" after 3 seconds
            uiDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectButton.setText(R.string.usa_stop);
                    connectButton.setTextColor(Color.BLACK);
                    connectButton.setBackgroundResource(R.drawable.selector_btn_gray_corner_10);
                    animationHandler.removeCallbacks(connectingAnimator);

                    // clear zero number
                    downloadValueView.setText(R.string.usa_zero_value0);
                    uploadValueView.setText(R.string.usa_zero_value0);

                    // Set the timer to zero and start it
                    connectTimer.setBase(SystemClock.elapsedRealtime());
                    connectTimer.setVisibility(View.VISIBLE);
                    connectTimer.start();

                    // Setting CONNECTION here is what lets MainHandler start applying traffic. The
                    // per-network totals restart at zero for this session.
                    connectionState = ConnectionState.CONNECTION;
                    wifiTotalBytes = 0;
                    mobileTotalBytes = 0;
                    wifiTrafficView.setText(R.string.mb0);
                    mobileTrafficView.setText(R.string.mb0);
                }
            }, 3000);

            // A disconnect requested earlier turns the arrival of CONNECTION into an immediate
            // DISCONNECTION request.
            if (disconnectPending) {
                setConnectionState(ConnectionState.DISCONNECTION, false);
            }

        } else if (ConnectionState.DISCONNECTING.equals(state)) {
            //disconnect
            setConnectButtonState(R.string.usa_disconnecting, Color.BLACK,
                    R.drawable.selector_btn_gray_corner_10);
            // Disconnecting stops the animation and, after 3 s on uiDelayHandler, moves to
            // DISCONNECTION. If a DISCONNECTION is handled here sooner, it clears that runnable
            // along with other uiDelayHandler work.
            animationHandler.removeCallbacks(connectingAnimator);

            this.connectionState = state;
            uiDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setConnectionState(ConnectionState.DISCONNECTION, true);
                }
            }, 3000);
        }
    }

    @Override
    public void navigateToLogin(boolean invalidToken) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);
        // InvalidToken is added as "1" only for an invalid token, while NeedSignOut is always
        // sent. finish removes this screen, so going back from login does not return here.
        if (invalidToken) {
            intent.putExtra("InvalidToken", "1");
        }
        intent.putExtra("NeedSignOut", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onAuthFailure(int resultCode, String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only messages containing "401" are acted on; any other failure is ignored here.
                // The "password" substring decides between logout and the password change.
                if (!TextUtils.isEmpty(errorMessage) && errorMessage.contains("401")) {
                    if (!errorMessage.contains("password")) {
                        // Invalid Token need Login
                        logout(false);
                    } else {
                        // Need to change password
                        openChangePassword();
                    }
                }
            }
        });
    }

    @Override
    public Integer getServerCode() {
        return this.serverCode;
    }

    @Override
    public String getCommAddress() {
        return this.commAddress;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise the first press only shows an exit notice
        // and sets exitPressed; a later press while it is set disconnects and exits.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            if (!exitPressed) {
                ToastUtil.showInfo(this, R.string.show_exit);
                exitPressed = true;
            } else {
                setConnectionState(ConnectionState.DISCONNECTION, true);
                exitHelper.exit();
            }
        }
    }

    @Override
    public FilterConfig getFilterConfig() {
        return this.filterConfig;
    }

    @Override
    public void onConnectInfo(final int resultCode, final Integer customerId,
            final String commAddr,
            final Integer cpeId, final Integer orchid, final String errorMessage,
            final String serverTime, final String commAddress, final Integer serverCode,
            final String filterPath, final Integer filterVersionNo,
            final String cpeSerial, final JSONArray bakCommAddrsArray,final JSONArray commAddrsArray, final boolean comm_policy) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Result 0 is success. Each named ErrorCode and 502 have their own branch, and any
                // other code falls to the message-based handling at the end. Most failures follow
                // one rule: disconnect, then toast when showErrors is set, or call retryConnect
                // silently when it is not.
                if (resultCode == 0) {
                    // A cancel made while the request was in flight discards this result without
                    // any state change.
                    if (connectCancelled) {
                        return;
                    }
                    LogUtil.event(getString(R.string.connect_event));

                    // The logged user is the third-party name under outer auth, otherwise the
                    // stored username; a missing value logs as an empty string.
                    String third_party_user = PreferenceUtil.isOuterAuth() ? PreferenceUtil.getValue(
                            "THIRD_PARTY_USER", "") : PreferenceUtil.getValue(
                            "USERNAME", "");
                    String customerIdStr = PreferenceUtil.getValue("CUSTOMERID", "");
                    LogUtil.info(getString(R.string.conn_info, third_party_user, customerIdStr,
                           cpeSerial.toUpperCase()));

                    // All four values are needed for the config file. If any is null, the attempt
                    // fails with the same parse error as a JSON failure.
                    if (customerId == null || commAddr == null || cpeId == null || orchid == null) {
                        setConnectionState(ConnectionState.DISCONNECTION, false);
                        if (showErrors) {
                            ToastUtil
                                    .showError(AppexMainActivity.this, R.string.error_3008_parse_json);

                        } else {
                            retryConnect();
                        }
                        return;
                    }

                    // serverCode and commAddress come from their own parameters, separate from
                    // commAddr, which is the address written to the file.
                    AppexMainActivity.this.serverCode = serverCode;
                    AppexMainActivity.this.commAddress = commAddress;

                    String cpeidStr = String.valueOf(cpeId);
                    PreferenceUtil.setValue("CPEID", cpeidStr);
                    // cpeagent.conf in the app files directory is rewritten on each success as
                    // key=value lines with the platform line separator. The order is orchid,
                    // cpeid, customerid, one commaddr, then one bakcommaddr per backup address.
                    try (FileWriter fw = new FileWriter(
                                getFilesDir().getAbsolutePath() + "/cpeagent.conf")) {
                        String s = System.getProperty("line.separator");
                        fw.write("orchid=" + String.valueOf(orchid) + s);
                        fw.write("cpeid=" + String.valueOf(cpeId) + s);
                        fw.write("customerid=" + String.valueOf(customerId) + s);
                        // commAddressList is rebuilt from scratch in this order: the primary host,
                        // the backup hosts, then hosts from commAddrsArray, which are listed but
                        // never written to the file. JSONArray.get may throw JSONException, which
                        // is caught below.
                        commAddressList.clear();
                        fw.write("commaddr=" + commAddr + s);
                        commAddressList.add(TextHelper.hostOf(commAddr));
                        if (bakCommAddrsArray != null
                                && bakCommAddrsArray.length() > 0) {
                            for (int i = 0; i < bakCommAddrsArray.length(); i++) {
                                String item = bakCommAddrsArray.get(i).toString();
                                fw.write("bakcommaddr=" + item + s);
                                commAddressList.add(TextHelper.hostOf(item));
                            }
                        }
                        if(commAddrsArray != null
                                && commAddrsArray.length() > 0){
                            for (int i = 0; i < commAddrsArray.length(); i++) {
                                String item = commAddrsArray.get(i).toString();
                                commAddressList.add(TextHelper.hostOf(item));
                            }
                        }
                        fw.flush();
                        fw.close();
                        LogUtil.info(getString(R.string.check_filter));

                        // The stored filter is reused only when the MD5 of the current filter
                        // content equals MD5SALT and the computed version equals FILTERVERSION,
                        // both non-empty. Otherwise loadFilter fetches a new filter, and the
                        // answer returns through onFilterResponse.
                        String filterSetting = TextHelper.md5(
                                filterConfig.content);
                        String lastSetting = PreferenceUtil.getValue(
                                "MD5SALT", "");
                        String filterVersion = null;
                        // With a path of "rules" and version 7, filterVersion is "/rules/7".
                        // Without both values it is built from serverTime.
                        if (filterPath != null && filterVersionNo != null) {
                            filterVersion = "/" + filterPath + "/" + String
                                    .valueOf(filterVersionNo);
                        } else {
                            filterVersion = buildFilterVersion(serverTime);
                        }
                        String filterLogVer = PreferenceUtil.getValue(
                                "FILTERVERSION", "");
                        if (!filterSetting.isEmpty() && filterSetting.equals(lastSetting)
                                && filterVersion != null && !filterVersion.isEmpty()
                                && filterVersion.equals(filterLogVer)) {
                            LogUtil.info(getString(R.string.filter_no_change));
                            if (connectCancelled) {
                                return;
                            }
                            protectionEvent.start();
                        } else {
                            LogUtil.info(getString(R.string.loading_filter));
                            apiClient.loadFilter(filterVersion, serverTime, AppexMainActivity.this);
                        }

                    } catch (IOException | JSONException | ClassCastException e) {
                        // A write failure, a JSON read error or a cast failure all end the attempt
                        // the same way. With showErrors set, the exception message and the backup
                        // address array are also logged.
                        setConnectionState(ConnectionState.DISCONNECTION, false);
                        if (showErrors) {
                            LogUtil.error(e.getMessage());
                            LogUtil.error(String.valueOf(bakCommAddrsArray));
                            ToastUtil.showError(AppexMainActivity.this,
                                    R.string.write_config);
                        } else {
                            retryConnect();
                        }

                    }
                } else if (resultCode == ErrorCode.UNKNOWNHOST.getValue()) {
                    setConnectionState(ConnectionState.DISCONNECTION, false);
                    if (showErrors) {
                        ToastUtil.showError(AppexMainActivity.this,
                                R.string.error_3018_cannot_resolve);
                    } else {
                        retryConnect();
                    }

                } else if (resultCode == ErrorCode.CONNECTERROR.getValue()) {
                    setConnectionState(ConnectionState.DISCONNECTION, false);
                    if (showErrors) {
                        ToastUtil.showError(AppexMainActivity.this,
                                R.string.error_3020_cannot_connect);
                    } else {
                        retryConnect();
                    }

                } else if (resultCode == ErrorCode.JSONERROR.getValue()) {
                    setConnectionState(ConnectionState.DISCONNECTION, false);
                    if (showErrors) {
                        ToastUtil.showError(AppexMainActivity.this,
                                R.string.error_3008_parse_json);
                    } else {
                        retryConnect();
                    }

                } else if (resultCode == ErrorCode.TIMEOUT.getValue()) {
                    setConnectionState(ConnectionState.DISCONNECTION, false);
                    if (showErrors) {
                        ToastUtil.showError(AppexMainActivity.this,
                                R.string.error_3001_conn_timeout);
                    } else {
                        retryConnect();
                    }

                } else if (resultCode == 502) {
                    // A 502 leaves the state unchanged. Instead, another comm address is requested
                    // using the stored customer id and auth URL.
                    String authurl = PreferenceUtil.getValue("AUTHURL", "");
                    //Try to use other backend comm address
                    String customerId = PreferenceUtil.getValue("CUSTOMERID", "");
                    apiClient.requestCommAddress(customerId, authurl, AppexMainActivity.this);
                } else {
                    setConnectionState(ConnectionState.DISCONNECTION, false);
                    // With no message, the generic error shows the numeric code, such as 500, with
                    // an empty second argument. A 401 message without "password" logs out, one
                    // with it opens the password change, and any other message is shown as-is.
                    if (errorMessage == null || errorMessage.length() == 0) {
                        if (showErrors) {
                            String errorStr = getResources()
                                    .getString(R.string.error_3007_unknow_error);
                            ToastUtil.showErrorText(AppexMainActivity.this, String.format(errorStr,
                                    resultCode, ""));
                        } else {
                            retryConnect();
                        }

                    } else if (errorMessage.contains("401")) {
                        if (!errorMessage.contains("password")) {
                            logout(false);
                        } else {
                            // Need to change password
                            openChangePassword();
                        }
                    } else {
                        if (showErrors) {
                            ToastUtil.showErrorText(AppexMainActivity.this, errorMessage);
                        } else {
                            retryConnect();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onFilterResponse(final String filterVersion, final int resultCode,
            final String responseString,
            final String errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After a cancel the response is ignored entirely, so no state change or retry
                // happens.
                if (connectCancelled) {
                    return;
                }

                // An empty body fails whatever the resultCode is, and the error text reports that
                // code.
                if (responseString == null || responseString.length() <= 0) {
                    setConnectionState(ConnectionState.DISCONNECTION, false);
                    if (showErrors) {
                        String errorStr = String.format("%d", resultCode);
                        errorStr = getResources().getString(R.string.error_3003_wrong_filter, errorStr);
                        ToastUtil.showErrorText(AppexMainActivity.this, errorStr);
                    } else {
                        retryConnect();
                    }
                    return;
                }

                // On a 200 with a body that parses, the version and the body's MD5 are stored.
                // These are the values onConnectInfo compares next time to skip the download.
                if (resultCode == 200) {
                    if (filterConfig.parse(responseString)) {
                        PreferenceUtil.setValue("FILTERVERSION", filterVersion);
                        PreferenceUtil.setValue("MD5SALT",
                                TextHelper.md5(responseString));
                        applyFilter(filterConfig.content);
                        protectionEvent.start();
                    } else {
                        setConnectionState(ConnectionState.DISCONNECTION, false);
                        if (showErrors) {
                            String errorStr = getResources()
                                    .getString(R.string.unrecog_response);
                            errorStr = getResources().getString(R.string.error_3003_wrong_filter, errorStr);
                            ToastUtil.showErrorText(AppexMainActivity.this, errorStr);
                        } else {
                            retryConnect();
                        }
                    }
                } else if (responseString.contains("401")) {
                    // A non-200 body containing 401 follows the same logout or password-change
                    // split as onConnectInfo.
                    if (!responseString.contains("password")) {
                        logout(false);
                    } else {
                        // Need to change password
                        openChangePassword();
                    }
                } else {
                    setConnectionState(ConnectionState.DISCONNECTION, false);

                    if (showErrors) {
                        String errorStr = String.format("%d", resultCode);
                        errorStr = getResources().getString(R.string.error_3003_wrong_filter, errorStr);
                        ToastUtil.showErrorText(AppexMainActivity.this, errorStr);
                    } else {
                        retryConnect();
                    }
                }
            }
        });
    }

    /**
     * Each run shows "Connecting" followed by animationStep mod 4 dots, then reposts itself after
     * 300 ms, so it repeats until removed from animationHandler. Example: step 6 gives 6 mod 4 = 2
     * and shows "Connecting..". The text is a literal, not a resource.
     */
    public Runnable connectingAnimator = new Runnable() {
        public void run() {
            switch (animationStep % 4) {
                case 0:
                    connectButton.setText("Connecting");
                    break;
                case 1:
                    connectButton.setText("Connecting.");
                    break;
                case 2:
                    connectButton.setText("Connecting..");
                    break;
                case 3:
                    connectButton.setText("Connecting...");
                    break;
            }
            animationStep++;
            animationHandler.postDelayed(this, 300);
        }
    };
}
