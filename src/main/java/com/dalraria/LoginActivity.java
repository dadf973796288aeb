/*
 * Drives a login screen that first asks for a customer ID and then for either a username and
 * password or a browser-based third-party sign-in, and hands checked input to LoginManager.
 * onCreate restores saved values from PreferenceUtil, picks a UiStyle, calls refreshUiStyle and
 * may start a login at once through attemptAutoLogin; the buttons go through setButtonsLoading and
 * submitLogin. LoginManager reports back through the three listener interfaces: onPolicyUpdate
 * decides whether an upgrade dialog comes before startLoginRequest connects under a 30-second
 * timeout, and onAuthResult stores the token and opens the main screen, routes to OTP or SMS
 * verification, or shows an error. mUiStyle is state shared by most methods, and refreshUiStyle
 * must follow each change to it so the visible views match the validation rules.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.text.TextHelper;
import app.ui.AppFlags;
import app.ui.BindDismissListener;
import app.ui.BindShowDialog;
import app.ui.LoginTimeoutRunnable;
import app.ui.PromptDialog;
import app.ui.UpgradeDialog;
import app.ui.VerificationDialog;
import app.ui.auth.AuthType;
import app.ui.auth.ErrorCode;
import app.ui.auth.UiStyle;
import app.ui.callback.AuthResultListener;
import app.ui.callback.LoginCallbacks;
import app.ui.callback.PromptListener;
import app.ui.core.LoginTask;
import app.ui.core.SignOutTask;
import app.ui.params.ConnectParams;
import app.ui.state.DialogState;
import app.ui.upgrade.ServerListFetcher;
import app.ui.util.LogUtil;
import app.ui.util.LoginManager;
import app.ui.util.ToastUtil;

import com.dalraria.appex.R;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.PreferenceUtil;
import com.dalraria.view.LoadingButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves as its own listener: submitLogin passes this activity to LoginManager.login four times,
 * so prompts, policy updates, forget-password changes and auth results all come back to the
 * methods below, some of them from other threads, which is why they post their work with
 * runOnUiThread.
 */
public class LoginActivity extends BaseActivity implements LoginCallbacks, PromptListener, AuthResultListener {

    /**
     * Read and cleared in onNewIntent, which treats an incoming URI as a browser login result only
     * while this flag is set; clearing it on first use means a second redirect is ignored.
     */
    public static volatile boolean sIsLoginCalledFromBrowser;
    /**
     * Assigned in onCreate after the views are bound and cleared in onDestroy; on a first run,
     * when onCreate sends the user to PrivacyActivity, it is not assigned.
     */
    public static LoginActivity sLoginActivity;
    /**
     * Bound in onCreate; they stay null when onCreate finishes early (brought-to-front launch or
     * first run), so methods that touch them assume the full onCreate path ran.
     */
    public EditText mCustomerField, mUserNameField, mPasswordField;
    public LoadingButton mLoginButton;
    public ImageButton mBackButton, mSwitchButton;
    public ImageView mCustomerImage, mKeyImage;
    public TextView mCustomerReadonlyTextView, mBrowserTextView, mForgetPasswordTextView;
    // Dialog for SMS verification
    public VerificationDialog mVericationDlg;
    /**
     * Created anew by each showPrompt call and dismissed and dropped in onDestroy.
     */
    public PromptDialog mPromptDialog;
    // tools for login process
    public LoginManager mLoginManager;
    /**
     * Latched true the first time a customer ID or username edit differs from the saved values
     * while a password is saved, or when the password field becomes empty; once true the text
     * watchers stop clearing the password. Nothing in this class sets it back to false.
     */
    public boolean mCredentialsChanged = false;
    /**
     * Stored by onPolicyUpdate and read later by the prompt dialog's dismiss listener in
     * showPrompt, which offers an upgrade when mNewVersion is non-null and otherwise shows the
     * too-low-version toast.
     */
    public String mNewVersion, mDes, mDownloadUrl;
    /**
     * Replaced by each startLoginRequest; onAuthResult and the upgrade-popup path in
     * onPolicyUpdate remove its callbacks and set it to null so the LoginTimeoutRunnable cannot
     * fire after an answer has arrived.
     */
    public Handler mTimeOutHandler;
    /**
     * Bound to the main looper because the activity is constructed on the main thread;
     * onAuthResult uses it to delay restoring the buttons by 5 seconds.
     */
    public final Handler mMainThreadHandler = new Handler();
    /**
     * The button shown in CUSTOMER_UI; the login button takes over in the other three styles.
     */
    public LoadingButton mContinueButton;

    /**
     * Four values are handled: CUSTOMER_UI (customer ID step), USERNAME_ONLY_UI, MIX_THIRD_PART_UI
     * and MIX_USER_NAME_UI. It decides which views are visible, which button spins, which fields
     * submitLogin requires, and what onAuthResult saves.
     */
    public volatile UiStyle mUiStyle;
    /**
     * Set true when the SMS verification dialog is shown and set false when a dismissed dialog
     * reports its state as finished; while true, onResume rebuilds the dialog.
     */
    public Boolean mOtpDlgOpened = Boolean.FALSE;
    /**
     * Snapshot taken from the verification dialog on dismiss and used by onResume to rebuild it
     * with the same phone number, tokens, typed code and remaining countdown.
     */
    public DialogState mDialogState;
    /**
     * Set true by both button clicks and by the "IsManual" intent extra, passed through to
     * LoginManager.login, and reset to false at the start of every onAuthResult.
     */
    public boolean mManualLogin = false;
    /**
     * Evaluated when the activity object is created, before onCreate; the stored default "0"
     * leaves the link off unless the preference holds "1". onForgetPasswordChanged and
     * CHANGE_LOGIN_UI results overwrite it later.
     */
    public boolean mForgetPasswordEnabled = "1".equals(PreferenceUtil.getValue("EnableForgetPassword", "0"));
    /**
     * Turns true when the password field differs from the saved password or a watcher clears it,
     * is forwarded to LoginManager.login, and is reset to false after a successful login.
     */
    public boolean mPasswordEdited = false;
    /**
     * Read once in onCreate; it makes CUSTOMER_UI the starting style and lets attemptAutoLogin
     * start without a saved username.
     */
    public boolean mOuterAuthEnabled;

    /**
     * Starts a login without user action when enough saved data exists, reading missing keys as
     * empty strings. With modifyPassword the password comes from the field, which onCreate has
     * just filled from an intent extra; otherwise the saved one is used. After a privacy-screen
     * return, empty saved values fall back to the field text and only a customer ID is required,
     * leaving submitLogin to reject missing parts. Otherwise outer-auth mode needs a customer ID
     * and password, and normal mode needs all three; for example saved customer "123", user "bob"
     * and an empty password with outer auth off starts nothing.
     */
    public final void attemptAutoLogin(boolean modifyPassword, boolean fromPrivacyReturn) {
        HashMap<String, String> usrInfo = PreferenceUtil.getUserInfo();
        String username = usrInfo.containsKey("USERNAME") ? usrInfo.get("USERNAME") : "";
        String password = usrInfo.containsKey("PASSWORD") ? usrInfo.get("PASSWORD") : "";
        // Chosen before the privacy-return branch so both branches submit the same password
        // source.
        String savedPassword = modifyPassword ? mPasswordField.getText().toString() : password;
        String customerId = usrInfo.containsKey("CUSTOMERID") ? usrInfo.get("CUSTOMERID") : "";
        String authUrl = usrInfo.containsKey("AUTHURL") ? usrInfo.get("AUTHURL") : "";
        String token = usrInfo.containsKey("TOKEN") ? usrInfo.get("TOKEN") : "";
        // Here the fields may hold values typed before the privacy screen, so they fill gaps the
        // saved data leaves.
        if (fromPrivacyReturn) {
            if (customerId.isEmpty()) {
                customerId = mCustomerField.getText().toString();
            }
            if (username.isEmpty()) {
                username = mUserNameField.getText().toString();
            }
            // setButtonsLoading(false) spins the button that matches mUiStyle, which is why
            // onCreate calls refreshUiStyle and sets mUiStyle before this method.
            if (!customerId.isEmpty()) {
                setButtonsLoading(false);
                submitLogin(customerId, savedPassword, username, authUrl, token);
            }
        } else {
            // No username check in this branch: the saved password may be the "*****" placeholder
            // that onAuthResult stores for logins without a password, which is non-empty and
            // passes this test.
            if (mOuterAuthEnabled) {
                if (!customerId.equals("") && !savedPassword.equals("")) {
                    mContinueButton.startLoading();
                    submitLogin(customerId, savedPassword, username, authUrl, token);
                }
            } else if (!savedPassword.equals("") && !customerId.equals("") && !username.equals("")) {
                mLoginButton.startLoading();
                submitLogin(customerId, savedPassword, username, authUrl, token);
            }
        }

    }

    /**
     * Copies a bundled asset to a file of the same name in the app's files directory, overwriting
     * any earlier copy, so the copy matches the bundled asset after each call. Reads go through a
     * 1,000,000-byte buffer, and any exception is logged with its message and not rethrown. Names
     * containing "dp" or "engine" get a log line on success; for the three names onCreate uses,
     * "dispatch" contains neither and is copied without one.
     */
    public final void copyAssetToFiles(String assetName) {
        File file = new File(getFilesDir().getAbsolutePath() + "/" + assetName);
        try {
            if (!file.exists()) {
                // setExecutable is only attempted when createNewFile actually created the file, so
                // an existing file keeps its permissions; a failed chmod is logged but the copy
                // still goes ahead.
                if (file.createNewFile() && !file.setExecutable(true)) {
                    LogUtil.error(getString(R.string.fail_init_asset) + assetName);
                }
            }
            OutputStream out = new FileOutputStream(file);
            InputStream asset = getAssets().open(assetName);
            byte[] buf = new byte[1000000];
            // read returns -1 at end of stream, which ends the loop; each pass writes just the
            // bytes read, so a partly filled buffer is never written whole.
            for (int read = asset.read(buf); read > 0; read = asset.read(buf)) {
                out.write(buf, 0, read);
            }
            out.flush();
            asset.close();
            out.close();
            // "dp" is tested first, so a name containing both "dp" and "engine" logs the first
            // message.
            if (assetName.contains("dp")) {
                LogUtil.info(getString(R.string.dp_init));
            } else if (assetName.contains("engine")) {
                LogUtil.info(getString(R.string.dp_config_init));
            }
        } catch (Exception e) {
            LogUtil.error(getString(R.string.init_asset_exception) + e.getMessage());
        }
    }

    /**
     * Runs in a fixed order: leave at once for a brought-to-front launch, handle sign-out and
     * token extras, size the logo, send first-run users to PrivacyActivity, and otherwise bind
     * views and listeners, fill fields from saved data and then intent extras, choose mUiStyle,
     * call refreshUiStyle and finally attemptAutoLogin. refreshUiStyle must come before
     * attemptAutoLogin because setButtonsLoading and submitLogin both branch on mUiStyle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DisplayMetrics display;
        ImageView imageView;
        TextView versionTextView;
        HashMap<String, String> usrInfo;
        String username;
        String password;
        String customerId;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The system sets this flag when a launch brought an existing task's activity forward;
        // this new instance then finishes before any view is bound or any extra is read.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // Assets are copied on a normal launch and skipped when the screen is opened for an
        // invalid token or a password change.
        boolean needInitAsset = true;
        boolean invalidToken = getIntent().hasExtra("InvalidToken");
        // The sign-out endpoint replaces the last path segment of the saved auth URL, e.g.
        // "a/b/login" becomes "a/b/signout"; a URL with no slash is used unchanged. Saved login
        // data is cleared before the SignOutTask thread starts, so it is gone whether or not the
        // request succeeds.
        if (getIntent().hasExtra("NeedSignOut")) {
            usrInfo = PreferenceUtil.getUserInfo();
            String url = usrInfo.containsKey("AUTHURL") ? usrInfo.get("AUTHURL") : "";
            String token = usrInfo.containsKey("TOKEN") ? usrInfo.get("TOKEN") : "";
            // Missing keys read as "", so this only fails when a stored value is null; then
            // onCreate returns before binding views, leaving the inflated layout without
            // listeners.
            if (url != null && token != null) {
                int idx = url.lastIndexOf("/");
                if (idx != -1) {
                    url = url.substring(0, idx) + "/signout";
                }
                PreferenceUtil.clearLoginInfo(true);
                LoginManager loginManager = new LoginManager(this);
                // The device serial is taken with the new LoginManager's context and passed along
                // with the URL and token to the task.
                String uuid = DeviceUtil.getSn(loginManager.context);
                new Thread(new SignOutTask(loginManager, url, token, uuid)).start();
            } else {
                return;
            }
        }
        // An invalid-token launch shows the log-in-again toast and keeps going, so the login form
        // still appears.
        if (invalidToken) {
            ToastUtil.showToast(this, R.string.error_3023_login_again);
            needInitAsset = false;
        }
        if (getIntent().hasExtra("ChangePass")) {
            needInitAsset = false;
        }
        // Display metrics are read once here and reused for every size below.
        display = getResources().getDisplayMetrics();
        imageView = (ImageView) findViewById(R.id.imageView);
        if (imageView != null) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // Logo width is half the screen and height keeps a 235:39 ratio with integer division;
            // for a 1080-pixel-wide screen that is width 540 and height 540*39/235 = 89.
            params.width = display.widthPixels / 2;
            params.height = (params.width * 39) / 235;
            imageView.requestLayout();
        }
        mLoginManager = new LoginManager(this);
        // A missing FIRSTRUNNING entry counts as a first run because the default is "1"; the
        // activity finishes without binding views, so none of the fields or sSignals below are set
        // for this instance.
        if ("1".equals(PreferenceUtil.getValue("FIRSTRUNNING", "1"))) {
            Intent mainIntent = new Intent();
            mainIntent.setClass(getApplicationContext(), PrivacyActivity.class);
            startActivity(mainIntent);
            finish();
        } else {
            CustomApplication.initialize();
            mCustomerField = (EditText) findViewById(R.id.customer);
            // The customer icon variant depends on AppFlags.appexFlag, both for the field's
            // drawable here and for the read-only image below.
            Drawable customer;
            if (AppFlags.appexFlag) {
                customer = getResources().getDrawable(R.drawable.ic_customer_us);
            } else {
                customer = getResources().getDrawable(R.drawable.ic_customer);
            }
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
            // minimum size first; without this the icon would not appear.
            customer.setBounds(0, 0, customer.getMinimumWidth(), customer.getMinimumHeight());
            mCustomerField.setCompoundDrawables(customer, null, null, null);
            mUserNameField = (EditText) findViewById(R.id.username);
            mPasswordField = (EditText) findViewById(R.id.password);
            mLoginButton = (LoadingButton) findViewById(R.id.login);
            mContinueButton = (LoadingButton) findViewById(R.id.btnContinue);
            mBackButton = (ImageButton) findViewById(R.id.btnBack);
            mCustomerImage = (ImageView) findViewById(R.id.imageCustomer);
            if (AppFlags.appexFlag) {
                mCustomerImage.setImageResource(R.drawable.ic_customer_us);
            }else {
                mCustomerImage.setImageResource(R.drawable.ic_customer);
            }
            mCustomerReadonlyTextView = (TextView) findViewById(R.id.customerReadonly);
            mSwitchButton = (ImageButton) findViewById(R.id.btnSwitch);
            mKeyImage = (ImageView) findViewById(R.id.imagekey);
            mBrowserTextView = (TextView) findViewById(R.id.textBrowser);
            mForgetPasswordTextView = (TextView) findViewById(R.id.forgetPassword);
            // On screens 480 pixels tall or less the fields get tighter padding and margins; the
            // casts assume the fields sit in a LinearLayout, and other parents would throw
            // ClassCastException.
            if (display.heightPixels <= 480) {
                mCustomerField.setPadding(0, 0, 0, 5);
                mPasswordField.setPadding(0, 0, 0, 5);
                mUserNameField.setPadding(0, 0, 0, 5);
                ((LinearLayout.LayoutParams) mCustomerField.getLayoutParams()).setMargins(0, 0, 0, 0);
                ((LinearLayout.LayoutParams) mPasswordField.getLayoutParams()).setMargins(0, 0, 0, 5);
                ((LinearLayout.LayoutParams) mUserNameField.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
            // Fields and buttons take 3/4 of the screen width, and buttons get a height of 47/310
            // of that width; on a 1080-pixel screen that is 810 wide and 810*47/310 = 122 high.
            mCustomerField.getLayoutParams().width = (display.widthPixels * 3) / 4;
            mPasswordField.getLayoutParams().width = (display.widthPixels * 3) / 4;
            mUserNameField.getLayoutParams().width = (display.widthPixels * 3) / 4;
            mLoginButton.getLayoutParams().width = (display.widthPixels * 3) / 4;
            mLoginButton.getLayoutParams().height = (mLoginButton.getLayoutParams().width * 47) / 310;
            mContinueButton.getLayoutParams().width = (display.widthPixels * 3) / 4;
            // Uses the login button's width, which equals the continue button's width set just
            // above, so both buttons end up the same height.
            mContinueButton.getLayoutParams().height = (mLoginButton.getLayoutParams().width * 47) / 310;
            // requestLayout makes the changed layout params take effect on the next layout pass.
            mCustomerField.requestLayout();
            mPasswordField.requestLayout();
            mUserNameField.requestLayout();
            mLoginButton.requestLayout();
            mContinueButton.requestLayout();
            // Submits the username-and-password or third-party login from the three later styles.
            mLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // A second tap while a login is already running is ignored, so only one
                    // request is sent per spinner.
                    if (mLoginButton.loading) return;
                    // The spinner starts before validation; submitLogin stops it through
                    // setButtonsLoading(true) on each rejection.
                    setButtonsLoading(false);
                    String customerId = TextHelper.trimmedText(mCustomerField);
                    String password = TextHelper.trimmedText(mPasswordField);
                    String username = TextHelper.trimmedText(mUserNameField);
                    // The stored token is passed along with the typed values; an absent token
                    // reads as "".
                    String token = PreferenceUtil.getValue("TOKEN", "");
                    HashMap<String, String> usrInfo = new HashMap<String, String>();
                    usrInfo.put("USERNAME", username);
                    usrInfo.put("CUSTOMERID", customerId);
                    // Only username and customer ID are saved here, so they survive a failed
                    // login; the password is saved only after success in onAuthResult.
                    PreferenceUtil.saveUserInfo(usrInfo);
                    mManualLogin = true;
                    // A null auth URL is passed here, unlike attemptAutoLogin, which passes the
                    // saved one.
                    submitLogin(customerId, password, username, null, token);
                }
            });
            // Submits the customer ID step shown in CUSTOMER_UI.
            mContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (mContinueButton.loading) {
                        return;
                    }
                    setButtonsLoading(false);
                    String customerId = TextHelper.trimmedText(mCustomerField);
                    String password = TextHelper.trimmedText(mPasswordField);
                    String username = TextHelper.trimmedText(mUserNameField);
                    String token = PreferenceUtil.getValue("TOKEN", "");
                    // Copies the entered ID into the read-only label that the later styles show in
                    // place of the editable field.
                    mCustomerReadonlyTextView.setText(customerId);
                    mManualLogin = true;
                    // Hides the soft keyboard from whichever view has focus before the request
                    // starts; if no view has focus nothing is hidden.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        View view = getCurrentFocus();
                        if (view != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }

                    submitLogin(customerId, password, username, null, token);
                }
            });
            // Toggles between the two mixed styles; any style other than MIX_THIRD_PART_UI
            // switches to MIX_THIRD_PART_UI. Taps are ignored while either button spins.
            mSwitchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (mContinueButton.loading
                            || mLoginButton.loading) {
                        return;
                    }
                    // The icon shows the mode the button leads to: the key icon while in
                    // MIX_USER_NAME_UI and the pc icon while in MIX_THIRD_PART_UI, matching
                    // setButtonsLoading.
                    if (mUiStyle == UiStyle.MIX_THIRD_PART_UI) {
                        mUiStyle = UiStyle.MIX_USER_NAME_UI;
                        refreshUiStyle();
                        updateSwitchIcon(true, false);
                    } else {
                        mUiStyle = UiStyle.MIX_THIRD_PART_UI;
                        refreshUiStyle();
                        updateSwitchIcon(false, false);
                    }
                }
            });
            // Returns to the customer ID step; ignored while a login is running.
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (mContinueButton.loading
                            || mLoginButton.loading) {
                        return;
                    }
                    // These setText calls fire the text watchers added below, so clearing the
                    // fields also latches mCredentialsChanged and can mark mPasswordEdited.
                    mUserNameField.setText("");
                    mPasswordField.setText("");
                    mUiStyle = UiStyle.CUSTOMER_UI;
                    refreshUiStyle();
                }
            });
            // Opens VerificationInfoActivity for password recovery unless a login is running.
            mForgetPasswordTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (mLoginButton.loading) {
                        return;
                    }
                    Intent intent = new Intent();
                    // Passes the read-only label's text, a CharSequence, as the "customerId"
                    // extra, i.e. the ID confirmed in the customer step rather than the editable
                    // field.
                    intent.putExtra("customerId", mCustomerReadonlyTextView.getText());
                    intent.setClass(getApplicationContext(), VerificationInfoActivity.class);
                    startActivity(intent);
                }
            });
            // The version label shows BuildConfig.VERSION_NAME through a formatted string; a
            // layout without this view skips it.
            versionTextView = (TextView) findViewById(R.id.version);
            if (versionTextView != null) {
                versionTextView.setText(getString(R.string.version_value, BuildConfig.VERSION_NAME));
            }
            // init runs before attach so logging is set up before it is tied to the application
            // context; the info lines below depend on both.
            LogUtil.init();
            LogUtil.attach(getApplicationContext());
            // Logs policy acceptance when the stored flag is "1"; the default "0" logs nothing.
            if ("1".equals(PreferenceUtil.getValue("ACCEPTPOLICY", "0"))) {
                LogUtil.info(getString(R.string.accept_policy));
            }
            // Fills the fields from saved data before the text watchers are registered, so this
            // initial fill does not clear the password or set any flag.
            usrInfo = PreferenceUtil.getUserInfo();
            username = usrInfo.containsKey("USERNAME") ? usrInfo.get("USERNAME") : "";
            password = usrInfo.containsKey("PASSWORD") ? usrInfo.get("PASSWORD") : "";
            customerId = usrInfo.containsKey("CUSTOMERID") ? usrInfo.get("CUSTOMERID") : "";
            // Read here rather than at field initialization, alongside the other saved values.
            mOuterAuthEnabled = PreferenceUtil.isOuterAuth();
            mCustomerField.setText(customerId);
            mUserNameField.setText(username);
            mPasswordField.setText(password);
            mCustomerReadonlyTextView.setText(customerId);
            // Clears a saved password once when the account being typed no longer matches the
            // saved one, so it is not sent for a different account.
            mCustomerField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Skipped while a login spins so setText calls made during a request do not
                    // clear the password.
                    if (mLoginButton.loading) return;
                    String savedPassword = PreferenceUtil.getValue("PASSWORD", "");
                    String savedCustomerId = PreferenceUtil.getValue("CUSTOMERID", "");
                    String savedUserName = PreferenceUtil.getValue("USERNAME", "");
                    // Example: saved customer "123", user "alice" and a password; typing "1234"
                    // clears the password and latches mCredentialsChanged, and typing back "123"
                    // does not restore it.
                    if (!savedPassword.isEmpty() && !mCredentialsChanged &&
                            (!savedCustomerId.equals(mCustomerField.getText().toString()) ||
                                !savedUserName.equals(mUserNameField.getText().toString()))) {
                        // This setText fires the password watcher, which also latches
                        // mCredentialsChanged because the field is now empty.
                        mPasswordField.setText("");
                        mCredentialsChanged = true;
                        mPasswordEdited = true;
                    }

                }

            });
            // Same account-change rule as the customer watcher, plus newline removal.
            mUserNameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A newline (from Enter or a paste) is removed by setText, which re-enters
                    // this watcher; the second pass finds no newline, so it stops after one round.
                    String userName = mUserNameField.getText().toString();
                    if (userName.contains("\n")) {
                        userName = userName.replace("\n", "");
                        mUserNameField.setText(userName);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Same test as the customer watcher: a saved password is cleared once when
                    // either account field differs from the saved value.
                    if (mLoginButton.loading) return;
                    String savedPassword = PreferenceUtil.getValue("PASSWORD", "");
                    String savedCustomerId = PreferenceUtil.getValue("CUSTOMERID", "");
                    String savedUserName = PreferenceUtil.getValue("USERNAME", "");
                    if (!savedPassword.isEmpty() && !mCredentialsChanged &&
                            (!savedCustomerId.equals(mCustomerField.getText().toString()) ||
                                !savedUserName.equals(mUserNameField.getText().toString()))) {
                        mPasswordField.setText("");
                        mPasswordEdited = true;
                        mCredentialsChanged = true;
                    }
                }

            });
            // Tracks whether the password differs from the saved one and strips newlines.
            mPasswordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Newline removal runs even while loading, because this check sits in
                    // onTextChanged and not behind the loading guard.
                    String password = mPasswordField.getText().toString();
                    if (password.contains("\n")) {
                        password = password.replace("\n", "");
                        mPasswordField.setText(password);
                    }
                    // An empty password field latches mCredentialsChanged, after which account
                    // edits no longer clear anything.
                    if (mPasswordField.getText().toString().isEmpty()) {
                        mCredentialsChanged = true;
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Skipped while loading so request-time changes do not mark the password as
                    // edited.
                    if (mLoginButton.loading) return;
                    String savedPassword = PreferenceUtil.getValue("PASSWORD", "");
                    String password = mPasswordField.getText().toString();
                    // Any difference from the saved value marks the password edited, e.g. saved
                    // "abc" and typed "abcd"; typing back "abc" does not clear the flag here.
                    if (!savedPassword.equals(password)) {
                        mPasswordEdited = true;
                    }
                }

            });
            // Set only on this non-first-run path, after all views exist, so users of the static
            // reference can reach the fields.
            sLoginActivity = this;
            // Copies the three bundled assets and creates a directory named "0" in the files
            // directory; skipped for invalid-token and password-change launches.
            if (needInitAsset) {
                copyAssetToFiles("dp");
                copyAssetToFiles("engine.conf");
                copyAssetToFiles("dispatch");
                // mkdir is called only when the path is missing; an exception is logged and
                // onCreate continues.
                File capturePath = new File(getFilesDir().getAbsolutePath() + "/0");
                try {
                    if (!capturePath.exists()) {
                        capturePath.mkdir();
                    }
                } catch (Exception e) {
                    LogUtil.error(getString(R.string.capture_path_exception) + e.getMessage());
                }
            }

            // An explicit "IsManual" extra overrides the field's default of false.
            if (getIntent().hasExtra("IsManual")){
                mManualLogin =getIntent().getBooleanExtra("IsManual", false);
            }

            // The style is picked in this order: an explicit "UIStyle" int extra, then CUSTOMER_UI
            // when outer auth is on, then USERNAME_ONLY_UI when a customer ID is saved, else
            // CUSTOMER_UI.
            if (getIntent().hasExtra("UIStyle")) {
                mUiStyle = UiStyle.fromValue(getIntent().getIntExtra("UIStyle", 0));
            } else if (mOuterAuthEnabled) {
                mUiStyle = UiStyle.CUSTOMER_UI;
            } else {
                if (customerId != null && !customerId.isEmpty()) {
                    mUiStyle = UiStyle.USERNAME_ONLY_UI;
                } else {
                    mUiStyle = UiStyle.CUSTOMER_UI;
                }
            }

            // Intent values fill only fields still empty after the saved data, so saved values
            // win; the watchers are registered now, so these setText calls run them.
            if (getIntent().hasExtra("username")) {
                if (mUserNameField.getText().toString().length() == 0) {
                    String username1 = getIntent().getStringExtra("username");
                    mUserNameField.setText(username1);
                }
            }

            // The read-only label gets the same value, since the later styles show it instead of
            // the editable field.
            if (getIntent().hasExtra("customerId")) {
                if (mCustomerField.getText().toString().length() == 0) {
                    String customerId1 = getIntent().getStringExtra("customerId");
                    mCustomerField.setText(customerId1);
                    mCustomerReadonlyTextView.setText(customerId1);
                }
            }

            // Must run before attemptAutoLogin so the right views are visible and the right button
            // spins.
            refreshUiStyle();

            // A "password" extra is used only when no saved password filled the field, and then
            // attemptAutoLogin reads the field rather than the saved value.
            boolean fromPrivacyReturn = getIntent().hasExtra("privacyReturn");
            // attemptAutoLogin runs in both branches; the flag only chooses where the password
            // comes from.
            if (getIntent().hasExtra("password") && mPasswordField.getText().toString().length() == 0) {
                String password1 = getIntent().getStringExtra("password");
                mPasswordField.setText(password1);
                attemptAutoLogin(true, fromPrivacyReturn);
            } else {
                attemptAutoLogin(false, fromPrivacyReturn);
            }
        }

    }

    /**
     * Clears the static reference and dismisses the prompt dialog before the activity is torn
     * down, so its window is not left attached to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        // Cleared first so nothing reaches this instance through the static field while teardown
        // runs.
        sLoginActivity = null;
        if (mPromptDialog != null) {
            mPromptDialog.dismiss();
            mPromptDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Receives the browser's redirect back into the app as a new intent to this existing instance
     * and continues the login with the full redirect URI.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            LogUtil.debug("Received result from browser");
            // Intents without data, or arriving when no browser login is pending, are only logged.
            if (intent.getData() != null && sIsLoginCalledFromBrowser) {
                // Cleared before the scheme check, so a redirect with the wrong scheme still
                // consumes the pending browser login.
                sIsLoginCalledFromBrowser = false;
                Uri uri = intent.getData();
                String scheme = uri.getScheme();
                // Appex builds expect the fixed "com.dalraria" scheme and other builds the package
                // name; other schemes are ignored.
                String targetScheme = AppFlags.appexFlag ? "com.dalraria" : getPackageName();
                if (scheme != null && scheme.equals(targetScheme)) {
                    // Falls back to the saved customer ID when the field is empty, so LoginTask
                    // gets an ID either way.
                    String customerId = TextHelper.trimmedText(mCustomerField);
                    if (customerId.isEmpty()) {
                        customerId = PreferenceUtil.getValue("CUSTOMERID", "");
                    }
                    setButtonsLoading(false);
                    // LoginTask runs on a new thread and reports back through the listener
                    // methods; the spinner was started just before.
                    new Thread(new LoginTask(mLoginManager, this, customerId, uri.toString())).start();
                }
            }
        }

    }

    /**
     * Marks the app as in the foreground and, when an SMS verification dialog was open, replaces
     * it with a new instance built from the old one's state, so it appears again after the
     * activity returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        BaseActivity.isForeground = true;
        // mVericationDlg must still be set; if the dismiss listener already dropped it, nothing is
        // rebuilt even though mOtpDlgOpened is true.
        if (mOtpDlgOpened && mVericationDlg != null) {
            mDialogState = mVericationDlg.getState();
            mVericationDlg.dismiss();
            // Passes false as the last argument here, where onAuthResult passes true when the
            // dialog is first opened.
            mVericationDlg = new VerificationDialog(this, mDialogState.phoneNumber, mDialogState.customerId, mDialogState.username, mDialogState.url, mDialogState.password, mDialogState.middleToken, false);
            // Restores the code the user had typed into the old dialog.
            mVericationDlg.codeInput.setEditContent(mDialogState.editContent);
            long remainTime = mDialogState.remainTime;
            // -1 means no countdown was running, so the send button stays enabled; otherwise it is
            // disabled and a countdown restarts with the remaining seconds, e.g. 42 seconds
            // becomes 42000 ms with 1000 ms ticks.
            if (remainTime != -1) {
                mVericationDlg.sendCodeButton.setClickable(false);
                mVericationDlg.sendCodeButton.setTextColor(Color.GRAY);
                // CodeCountdown is an inner class of VerificationDialog, so it is created through
                // the dialog instance.
                mVericationDlg.countdown = mVericationDlg.new CodeCountdown(1000 * remainTime, 1000);
                mVericationDlg.countdown.start();
            }
            mVericationDlg.show();
            Window window = mVericationDlg.getWindow();
            if (window != null) {
                WindowManager.LayoutParams wndLp = window.getAttributes();
                // The dialog takes 80% of the screen width, e.g. 864 pixels on a 1080-pixel
                // screen, and is centered.
                wndLp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8d);
                window.setAttributes(wndLp);
                window.setGravity(Gravity.CENTER);
            }
            mVericationDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Intent mainIntent = new Intent();
                    if (AppFlags.appexFlag) {
                        mainIntent.setClass(getApplicationContext(), AppexMainActivity.class);
                    } else {
                        mainIntent.setClass(getApplicationContext(), MainActivity.class);
                    }
                    startActivity(mainIntent);
                    finish();
                }
            });
            // The listeners are attached again because the new dialog instance does not carry the
            // old one's.
            mVericationDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialogState = ((VerificationDialog) dialog).getState();
                    if (mDialogState.finished) {
                        mOtpDlgOpened = false;
                    }
                    // The reference is dropped only if it still points at this dialog, so a
                    // replacement built meanwhile is kept.
                    if (mVericationDlg == dialog) {
                        mVericationDlg = null;
                    }
                }
            });
        }
    }

    /**
     * Pairs with onResume; the foreground flag is cleared on stop, not on pause.
     */
    @Override
    public void onStop() {
        super.onStop();
        BaseActivity.isForeground = false;
    }

    /**
     * Shows a prompt from LoginManager and, once the user confirms it, follows up with the upgrade
     * dialog or a too-low-version toast.
     */
    @Override
    public void showPrompt(final String message) {
        // The listener may call from another thread, and dialogs must be created on the UI thread,
        // so the work is posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPromptDialog = new PromptDialog(LoginActivity.this, message);
                try {
                    mPromptDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    LogUtil.error(getString(R.string.prompt_dlg_error) + e.getMessage());
                }
                // The listener is attached even if show failed with BadTokenException, in which
                // case it has nothing to react to.
                mPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Acts only on a confirmed prompt while the activity is still alive; a
                        // declined prompt does nothing.
                        if (((PromptDialog) dialog).confirmed && !LoginActivity.this.isFinishing()) {
                            try {
                                // mNewVersion is filled by onPolicyUpdate; if no policy update
                                // came first it is null and only the toast is shown.
                                if (mNewVersion != null) {
                                    LogUtil.debug("low version upgrade task info: mDes " + mDes + " mNewVersion:" + mNewVersion + " downloadUrl:" + mDownloadUrl);
                                    Dialog upgradeDlg = new UpgradeDialog(LoginActivity.this, true, true, mDes, mNewVersion, mDownloadUrl, null);
                                    if (!LoginActivity.this.isFinishing()) {
                                        try {
                                            upgradeDlg.show();
                                        } catch (WindowManager.BadTokenException e) {
                                            LogUtil.error(LoginActivity.this.getString(R.string.auto_upgrade, e.getMessage()));
                                        }
                                    }
                                } else {
                                    // The outer catch also covers this branch and the dialog
                                    // construction, logging any BadTokenException with the upgrade
                                    // message.
                                    ToastUtil.showToast(LoginActivity.this, R.string.too_low_version);
                                }
                            } catch (WindowManager.BadTokenException e) {
                                LogUtil.error(LoginActivity.this.getString(R.string.auto_upgrade, e.getMessage()));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Applies the visibility rules of the current mUiStyle; any other value, such as null, changes
     * nothing. INVISIBLE keeps a view's space in the layout while GONE removes it, so the choice
     * between them keeps or collapses the gaps between fields.
     */
    public final void refreshUiStyle() {
        if (mUiStyle == UiStyle.CUSTOMER_UI) {
            mPasswordField.setVisibility(View.INVISIBLE);
            mUserNameField.setVisibility(View.INVISIBLE);
            mLoginButton.setVisibility(View.INVISIBLE);
            mBackButton.setVisibility(View.INVISIBLE);
            mCustomerImage.setVisibility(View.INVISIBLE);
            mCustomerReadonlyTextView.setVisibility(View.INVISIBLE);
            mSwitchButton.setVisibility(View.INVISIBLE);
            mKeyImage.setVisibility(View.INVISIBLE);
            mBrowserTextView.setVisibility(View.INVISIBLE);

            // The customer step shows just the editable customer field and the continue button.
            mCustomerField.setVisibility(View.VISIBLE);
            mContinueButton.setVisibility(View.VISIBLE);
            mForgetPasswordTextView.setVisibility(View.INVISIBLE);
        } else if (mUiStyle == UiStyle.USERNAME_ONLY_UI) {
            // Username-only mode shows the credential fields and login button with the customer ID
            // read-only, and no switch; the forget-password link follows mForgetPasswordEnabled.
            mLoginButton.setText(R.string.log_in);
            mPasswordField.setVisibility(View.VISIBLE);
            mUserNameField.setVisibility(View.VISIBLE);
            mLoginButton.setVisibility(View.VISIBLE);
            mBackButton.setVisibility(View.VISIBLE);
            mCustomerImage.setVisibility(View.VISIBLE);
            mCustomerReadonlyTextView.setVisibility(View.VISIBLE);
            mSwitchButton.setVisibility(View.INVISIBLE);
            mKeyImage.setVisibility(View.GONE);
            mBrowserTextView.setVisibility(View.GONE);

            mCustomerField.setVisibility(View.INVISIBLE);
            mContinueButton.setVisibility(View.INVISIBLE);

            if (mForgetPasswordEnabled) {
                mForgetPasswordTextView.setVisibility(View.VISIBLE);
            } else {
                mForgetPasswordTextView.setVisibility(View.INVISIBLE);
            }
        } else if (mUiStyle == UiStyle.MIX_THIRD_PART_UI) {
            // The third-party mode collapses the credential fields with GONE, relabels the login
            // button and shows the switch, key image and browser text.
            mLoginButton.setText(R.string.sso);
            // GONE here, unlike INVISIBLE in CUSTOMER_UI, so the remaining views move up in the
            // layout.
            mPasswordField.setVisibility(View.GONE);
            mUserNameField.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.VISIBLE);
            mBackButton.setVisibility(View.VISIBLE);
            mCustomerImage.setVisibility(View.VISIBLE);
            mCustomerReadonlyTextView.setVisibility(View.VISIBLE);
            mSwitchButton.setVisibility(View.VISIBLE);
            mKeyImage.setVisibility(View.VISIBLE);
            mBrowserTextView.setVisibility(View.VISIBLE);

            mCustomerField.setVisibility(View.INVISIBLE);
            mContinueButton.setVisibility(View.INVISIBLE);
            mForgetPasswordTextView.setVisibility(View.GONE);
        } else if (mUiStyle == UiStyle.MIX_USER_NAME_UI) {
            mLoginButton.setText(R.string.log_in);
            mPasswordField.setVisibility(View.VISIBLE);
            mUserNameField.setVisibility(View.VISIBLE);
            mLoginButton.setVisibility(View.VISIBLE);
            mBackButton.setVisibility(View.VISIBLE);
            mCustomerImage.setVisibility(View.VISIBLE);
            mCustomerReadonlyTextView.setVisibility(View.VISIBLE);
            mSwitchButton.setVisibility(View.VISIBLE);
            mKeyImage.setVisibility(View.GONE);
            mBrowserTextView.setVisibility(View.GONE);

            mCustomerField.setVisibility(View.INVISIBLE);
            mContinueButton.setVisibility(View.INVISIBLE);

            if (mForgetPasswordEnabled) {
                mForgetPasswordTextView.setVisibility(View.VISIBLE);
            } else {
                mForgetPasswordTextView.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Checks the input in a fixed order and hands it to LoginManager.login; each rejection shows a
     * toast and calls setButtonsLoading(true) to stop the spinner the caller started. Callers pass
     * a non-null customerId, since the length check would throw on null. The two empty strings
     * passed to login fill the code and state slots that startLoginRequest later reads from
     * ConnectParams.
     */
    public final void submitLogin(String customerId, String password, String username, String authUrl, String token) {
        // The empty-ID check comes first, so an empty ID never reaches the digit checks below.
        if ("".equals(customerId)) {
            ToastUtil.showToast(this, R.string.error_3035_empty_customer_id);
            setButtonsLoading(true);
            return;
        }

        // Username and password are required only in the two username styles; CUSTOMER_UI and
        // MIX_THIRD_PART_UI submit with them empty.
        if ((mUiStyle == UiStyle.USERNAME_ONLY_UI || mUiStyle == UiStyle.MIX_USER_NAME_UI)
                && ("".equals(password) || "".equals(username))) {
            ToastUtil.showToast(this, R.string.need_info);
            setButtonsLoading(true);
            return;
        }

        // Customer ID rules: at most 10 characters, no leading zero, digits only, value no more
        // than Integer.MAX_VALUE. For example "12345678901" fails on length, "0123" on the leading
        // zero and "12a" on the pattern.
        if (customerId.length() > 10) {
            ToastUtil.showToast(this, R.string.error_3004_invalid_customer);
            setButtonsLoading(true);
            return;
        } else if (customerId.startsWith("0")) {
            ToastUtil.showToast(this, R.string.error_3004_invalid_customer);
            setButtonsLoading(true);
            return;
        } else {
            // The pattern would also match an empty string, but the empty case was already
            // rejected above.
            Pattern pattern = Pattern.compile("^[\\d]*$");
            Matcher mm = pattern.matcher(customerId);
            if (!mm.matches()) {
                ToastUtil.showToast(this, R.string.error_3004_invalid_customer);
                setButtonsLoading(true);
                return;
            } else {
                // The value is parsed as a long so a 10-digit ID above the int range can be
                // compared.
                long id;
                try {
                    id = Long.parseLong(customerId);
                } catch (NumberFormatException e) {
                    ToastUtil.showToast(this, R.string.error_3004_invalid_customer);
                    setButtonsLoading(true);
                    return;
                }
                // Example: "2147483648" passes the length, zero and digit checks but exceeds
                // 2147483647 and is rejected, while "2147483647" is accepted.
                if (id > ((long) Integer.MAX_VALUE)) {
                    ToastUtil.showToast(this, R.string.error_3004_invalid_customer);
                    setButtonsLoading(true);
                    return;
                }
            }
        }

        // Length limits of 64 characters apply only in the username styles, matching the
        // required-field check above.
        if ((mUiStyle == UiStyle.USERNAME_ONLY_UI || mUiStyle == UiStyle.MIX_USER_NAME_UI)
            && username.length() > 64) {
            ToastUtil.showToast(this, R.string.error_3005_invalid_username);
            setButtonsLoading(true);
            return;
        }
        if ((mUiStyle == UiStyle.USERNAME_ONLY_UI || mUiStyle == UiStyle.MIX_USER_NAME_UI)
            && password.length() > 64) {
            ToastUtil.showToast(this, R.string.error_3006_invalid_password);
            setButtonsLoading(true);
            return;
        }

        // This activity is passed in four listener slots, so prompts, policy updates and results
        // all come back here.
        mLoginManager.login(customerId, password, username, authUrl, token, this,
                "", "", mPasswordEdited, mUiStyle, mManualLogin, this,
                null, this,
                this);
    }

    /**
     * Starts the real connection with the parameters LoginManager handed to onPolicyUpdate, after
     * arming a 30-second timeout.
     */
    private void startLoginRequest(ConnectParams connectParams) {
        // The Handler binds to the calling thread's looper; onPolicyUpdate calls this from its
        // runOnUiThread block, so the timeout runs on the main thread.
        mTimeOutHandler = new Handler();
        // Armed before connect so a connection that never reports back still ends through
        // LoginTimeoutRunnable after 30000 ms; onAuthResult cancels it.
        mTimeOutHandler.postDelayed(new LoginTimeoutRunnable(this), 30000L);
        mLoginManager.connect(connectParams.customerId, connectParams.password,
                connectParams.userName, connectParams.authUrl,
                connectParams.token, connectParams.authListener,
                connectParams.code, connectParams.state,
                connectParams.passwordEdited, connectParams.uiStyle,
                connectParams.manualLogin, connectParams.promptListener, connectParams.resultListener);
    }

    // true ends the loading state of the buttons, false starts it.
    public void setButtonsLoading(boolean restore){
        // Stopping clears both spinners whatever the style and sets the switch icon back to its
        // enabled look; starting spins only the button of the current style and greys the switch
        // icon in the two mixed styles.
        if (restore){
            mContinueButton.stopLoading();
            mLoginButton.stopLoading();
            if (mUiStyle == UiStyle.MIX_THIRD_PART_UI) {
               updateSwitchIcon(false, false);
            } else if (mUiStyle == UiStyle.MIX_USER_NAME_UI) {
                updateSwitchIcon(true, false);
            }
        }else {
            // In CUSTOMER_UI the continue button is the visible one, so it is the one that spins.
            if (mUiStyle == UiStyle.CUSTOMER_UI) {
                mContinueButton.startLoading();
            }else {
                mLoginButton.startLoading();
                if (mUiStyle == UiStyle.MIX_THIRD_PART_UI) {
                    updateSwitchIcon(false, true);
                } else if (mUiStyle == UiStyle.MIX_USER_NAME_UI) {
                    updateSwitchIcon(true, true);
                }
            }
        }
    }

    /**
     * Receives LoginManager's version and policy check before the connection step and decides
     * whether to show an upgrade dialog, follow a redirect, or call startLoginRequest. The upgrade
     * details are kept in fields so showPrompt can offer the upgrade later.
     */
    @Override
    public void onPolicyUpdate(final int errorCode,
                                  final String errorMsg,
                                  final String message,
                                  final boolean upgradeAll,
                                  final String des,
                                  final String newVersion,
                                  final String downloadUrl,
                                  final boolean forceUpdate,
                                  final ConnectParams connectParams) {
        // Stored before posting so a prompt shown afterwards by showPrompt sees the same upgrade
        // data.
        this.mDes = des;
        this.mNewVersion = newVersion;
        this.mDownloadUrl = downloadUrl;

        LogUtil.debug("checked upgrade task info: mDes " + mDes + " mNewVersion:" + mNewVersion + " downloadUrl:" + downloadUrl);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because it may show a dialog and start the timeout
                // Handler; a key missing from the result map reads as false.
                HashMap<String, Boolean> resultMap = ServerListFetcher.checkUpgrade(newVersion, upgradeAll);
                boolean showDot = false;
                boolean popupDlg = false;
                if (resultMap.containsKey("ShowYellowDot")) {
                    showDot = resultMap.get("ShowYellowDot");
                }
                if (resultMap.containsKey("PopupDlg")) {
                    popupDlg = resultMap.get("PopupDlg");
                }
                // A yellow dot marks an available upgrade in the sidebar preference; a popup also
                // asks the user now.
                if (showDot) {
                    PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                    // With a popup the login is not continued here: the timeout is cancelled and
                    // the spinner stopped while the upgrade dialog is up.
                    if (popupDlg) {
                        if (mTimeOutHandler != null) {
                            mTimeOutHandler.removeCallbacksAndMessages(null);
                            mTimeOutHandler = null;
                        }
                        // If the activity is finishing, neither the dialog nor the login request
                        // runs.
                        setButtonsLoading(true);
                        Dialog upgradeDlg = new UpgradeDialog(LoginActivity.this, true, upgradeAll, des, newVersion, downloadUrl, null);
                        if (!LoginActivity.this.isFinishing()) {
                            try {
                                upgradeDlg.show();
                            } catch (WindowManager.BadTokenException e) {
                                LogUtil.error(LoginActivity.this.getString(R.string.auto_upgrade, e.getMessage()));
                                // When the dialog cannot be shown, the spinner restarts and the
                                // login goes ahead as if no popup was needed.
                                setButtonsLoading(false);
                                startLoginRequest(connectParams);
                            }
                        }
                    } else {
                        // An upgrade that needs only the sidebar dot does not block the login.
                        startLoginRequest(connectParams);
                    }
                } else {
                    PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                    // Without an upgrade, error code 502 is handed to handleRedirect with the
                    // error text and message instead of connecting.
                    if (errorCode == 502) {
                        mLoginManager.handleRedirect(errorMsg, message, LoginActivity.this);
                    } else {
                        startLoginRequest(connectParams);
                    }
                }
            }
        });
    }

    /**
     * Picks one of four icons: key or pc, each in a grey variant for the disabled look. The
     * two-argument getDrawable with a null theme needs API level 21 or later.
     */
    public void updateSwitchIcon(boolean isKey, boolean disabled) {
        if (isKey) {
            if (disabled) {
                // Only the image changes; the button's clickability is guarded by the loading
                // checks in its click listener.
                mSwitchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_switch_key_grey, null));
            } else {
                mSwitchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_switch_key, null));
            }
        } else {
            if (disabled) {
                mSwitchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_switch_pc_grey, null));
            } else {
                mSwitchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_switch_pc, null));
            }
        }
    }

    /**
     * Applies a forget-password change from the listener on the UI thread.
     */
    @Override
    public void onForgetPasswordChanged(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    mForgetPasswordEnabled = true;
                } else {
                    mForgetPasswordEnabled = false;
                }

                // The link's visibility is set directly without looking at mUiStyle; the next
                // refreshUiStyle applies the style's own rule again.
                if (mForgetPasswordEnabled) {
                    mForgetPasswordTextView.setVisibility(View.VISIBLE);
                } else {
                    mForgetPasswordTextView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Handles each login outcome on the UI thread. It cancels the timeout, resets mManualLogin and
     * stops the spinner, then branches on result: 0 carries a JSON body that either finishes the
     * login, routes to OTP, or opens the SMS dialog; the named ErrorCode values map to toasts or
     * style changes; anything else is logged and handled by matching substrings of errorMsg.
     */
    @Override
    public void onAuthResult(final AuthType authType,
                             final int result,
                             final String customerId,
                             final String password,
                             final String username,
                             final String domain,
                             final String errorMsg,
                             final String deviceSN) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancelling here stops LoginTimeoutRunnable from firing after a real result has
                // arrived.
                if (mTimeOutHandler != null) {
                    mTimeOutHandler.removeCallbacksAndMessages(null);
                    mTimeOutHandler = null;
                }
                // Reset on every result so a later automatic attempt is not reported as manual.
                mManualLogin = false;
                // Failures stop the spinner at once; success and OPEN_BROWSER keep it 5 seconds
                // longer while the next screen or the browser opens.
                if (result != ErrorCode.OPEN_BROWSER.getValue() && result != 0) {
                    setButtonsLoading(true);
                } else {
                    // The delayed restore is posted even when the branches below stop the spinner
                    // earlier, which is harmless.
                    mMainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setButtonsLoading(true);
                        }
                    }, 5000);
                }

                /**
                 * result == 0 means successful.
                 */
                if (result == 0) {
                    try {
                        // On success errorMsg carries the JSON body; a body that is not a JSON
                        // object makes the cast throw ClassCastException, caught below with the
                        // same handling as bad JSON.
                        JSONObject jsonObject = (JSONObject) new JSONTokener(errorMsg).nextValue();
                        // A token in "X-LW-AUTH-HEADER" means the login is complete.
                        if (jsonObject.has("X-LW-AUTH-HEADER")) {
                            String token = jsonObject.getString("X-LW-AUTH-HEADER");

                            // In customer and third-party styles the name comes from "accountName"
                            // and is stored as THIRD_PARTY_USER; the username styles log the name
                            // that was submitted.
                            if (mUiStyle == UiStyle.CUSTOMER_UI
                                    || mUiStyle == UiStyle.MIX_THIRD_PART_UI) {
                                String userName = "";
                                if (jsonObject.has("accountName")) {
                                    userName = jsonObject.getString("accountName");
                                }
                                if (!userName.isEmpty()) {
                                    PreferenceUtil.setValue("THIRD_PARTY_USER", userName);
                                    LogUtil.info(getString(R.string.user_login, userName));
                                }
                            } else {
                                LogUtil.info(getString(R.string.user_login, username));
                            }

                            /**
                             * Here need to save the detail of the login for next automatic login.
                             */
                            HashMap<String, String> usrInfo = new HashMap<String, String>();
                            // "allowChangePass" is stored as "1" or "0" and defaults to "1" when
                            // the body omits it.
                            if (jsonObject.has("allowChangePass")) {
                                String allow = jsonObject.getBoolean("allowChangePass") ? "1" : "0";
                                usrInfo.put("allowChangePass", allow);
                            } else {
                                usrInfo.put("allowChangePass", "1");
                            }
                            usrInfo.put("USERNAME", username);
                            // A null or empty password is stored as "*****", so the next launch's
                            // attemptAutoLogin finds a non-empty saved password for outer-auth
                            // logins, and the text watchers treat the password as saved.
                            usrInfo.put("PASSWORD",
                                    (password == null || password.isEmpty()) ? "*****" : password);
                            usrInfo.put("CUSTOMERID", customerId);
                            usrInfo.put("AUTHURL", domain);
                            usrInfo.put("TOKEN", token);
                            usrInfo.put("SN", deviceSN);
                            // Stores "0" for the two username styles and "1" for CUSTOMER_UI and
                            // MIX_THIRD_PART_UI.
                            usrInfo.put("OUTERAUTH", (mUiStyle == UiStyle.USERNAME_ONLY_UI || mUiStyle == UiStyle.MIX_USER_NAME_UI)
                                    ? "0" : "1");
                            PreferenceUtil.saveUserInfo(usrInfo);
                            Intent mainIntent = new Intent();
                            if (AppFlags.appexFlag) {
                                mainIntent.setClass(getApplicationContext(), AppexMainActivity.class);
                            } else {
                                mainIntent.setClass(getApplicationContext(), MainActivity.class);
                            }
                            // The edited flag is reset before leaving so it does not carry over,
                            // and a pending toast is cancelled before the main screen opens and
                            // this activity finishes.
                            mPasswordEdited = false;
                            ToastUtil.cancel();
                            startActivity(mainIntent);
                            finish();
                        } else if (jsonObject.has("otpMiddleToken")) {
                            /**
                             * 2FA: an otpMiddleToken needs the OTP activities to get the real token.
                             * With an otpkey go to OtpActivity, otherwise to OtpCodeVerify.
                             */
                            PreferenceUtil.setValue("OTPTOKEN", "1");
                            // Stops the spinner now instead of waiting for the delayed restore,
                            // since the OTP screen opens next.
                            setButtonsLoading(true);
                            String otpMiddleToken = jsonObject.getString("otpMiddleToken");
                            // Missing "otpKey" or "accountName" read as "", which sends the user
                            // to OtpCodeVerify instead of OtpActivity.
                            String optkey = jsonObject.has("otpKey") ? jsonObject.getString("otpKey") : "";
                            String accountName = jsonObject.has("accountName") ? jsonObject.getString("accountName") : "";
                            Intent mainIntent = new Intent();
                            mainIntent.putExtra("otpMiddleToken", otpMiddleToken);
                            mainIntent.putExtra("user", accountName);
                            mainIntent.putExtra("password", password);
                            mainIntent.putExtra("url", domain);
                            mainIntent.putExtra("customerId", customerId);
                            // OAUTH2 logins record the third-party user, OUTERAUTH "1" and the
                            // identity provider; other auth types record "0" and clear the
                            // third-party user.
                            if (authType == AuthType.OAUTH2) {
                                String wxUser = jsonObject.has("accountName") ? jsonObject.getString("accountName") : "";
                                if (!wxUser.isEmpty()) {
                                    PreferenceUtil.setValue("THIRD_PARTY_USER", wxUser);
                                }
                                PreferenceUtil.setValue("OUTERAUTH", "1");
                                mainIntent.putExtra("identityProvider", LoginManager.getIdentityProvider());
                            } else {
                                PreferenceUtil.setValue("OUTERAUTH", "0");
                                PreferenceUtil.setValue("THIRD_PARTY_USER", "");
                            }
                            // Both OTP screens use request code 10001, handled in
                            // onActivityResult.
                            if (!optkey.isEmpty()) {
                                mainIntent.putExtra("otpkey", optkey);
                                mainIntent.setClass(getApplicationContext(), OtpActivity.class);
                                startActivityForResult(mainIntent, 10001);
                            } else {
                                mainIntent.putExtra("hiddenLostPhone", false);
                                mainIntent.setClass(getApplicationContext(), OtpCodeVerify.class);
                                startActivityForResult(mainIntent, 10001);
                            }
                        } else if (!jsonObject.has("phoneNumber") && !jsonObject.has("middleToken")) {
                            // The spinner stops before the error toast so the user can try again.
                            setButtonsLoading(true);
                            LogUtil.error(getString(R.string.authentication_result) + errorMsg);
                            ToastUtil.showToast(LoginActivity.this, R.string.error_3008_parse_json);
                        } else {
                            /**
                             * Show the verification dialog when the login returns "phoneNumber" or "middleToken".
                             */
                            setButtonsLoading(true);
                            // Either field may be absent and then reads as "", so the dialog opens
                            // with whatever the body provided.
                            final String phoneNumber = jsonObject.has("phoneNumber") ? jsonObject.getString("phoneNumber") : "";
                            String middleToken = jsonObject.has("middleToken") ?
                                    jsonObject.getString("middleToken") : "";
                            // Passes true as the last argument, where the rebuild in onResume
                            // passes false.
                            mVericationDlg = new VerificationDialog(LoginActivity.this, phoneNumber, customerId, username, domain, password, middleToken, true);
                            try {
                                mVericationDlg.show();
                            } catch (WindowManager.BadTokenException e) {
                                LogUtil.error(getString(R.string.sms_auth) + e.getMessage());
                            }
                            // Set even when show failed, so onResume tries to rebuild the dialog.
                            mOtpDlgOpened = true;
                            Window dialogWindow = mVericationDlg.getWindow();
                            if (dialogWindow != null) {
                                WindowManager.LayoutParams wndLp = dialogWindow.getAttributes();
                                // The dialog takes 80% of the screen width and is centered, as in
                                // onResume.
                                wndLp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8d);
                                dialogWindow.setAttributes(wndLp);
                                dialogWindow.setGravity(Gravity.CENTER);
                            }
                            // Cancelling the verification dialog opens the main screen and closes
                            // the login screen.
                            mVericationDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Intent mainIntent = new Intent();
                                    if (AppFlags.appexFlag) {
                                        mainIntent.setClass(getApplicationContext(), AppexMainActivity.class);
                                    } else {
                                        mainIntent.setClass(getApplicationContext(), MainActivity.class);
                                    }
                                    startActivity(mainIntent);
                                    finish();
                                }
                            });
                            // Records the dialog's state on dismiss; a finished state clears
                            // mOtpDlgOpened so onResume stops rebuilding it.
                            mVericationDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    mDialogState = ((VerificationDialog) dialog).getState();
                                    if (mDialogState.finished) {
                                        mOtpDlgOpened = false;
                                    }
                                    // A dialog that asks for binding opens the bind dialog with
                                    // LoginManager.bindUrl and this device's serial.
                                    if (((VerificationDialog) dialog).bindRequested) {
                                        String url = LoginManager.bindUrl;
                                        LoginActivity.this.showAuthDialog(url, DeviceUtil.getSn(LoginActivity.this));
                                    }
                                    // Only the current dialog reference is dropped, so a
                                    // replacement built in onResume is kept.
                                    if (mVericationDlg == dialog) {
                                        mVericationDlg = null;
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // Bad JSON and a non-object body are handled the same way: stop the
                        // spinner, log the raw body with the exception message, show the parse
                        // error.
                        setButtonsLoading(true);
                        LogUtil.error(getString(R.string.authentication_result) + errorMsg + " " + e.getMessage());
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3008_parse_json);
                    } catch (ClassCastException e) {
                        setButtonsLoading(true);
                        LogUtil.error(getString(R.string.authentication_result) + errorMsg + " " + e.getMessage());
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3008_parse_json);
                    }
                } else if (result == ErrorCode.UNKNOWNHOST.getValue()) {
                    // Connection errors pick a message by auth type; an auth type other than the
                    // three named ones shows no toast.
                    if (AuthType.CUSTOMERID.equals(authType)) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3017_cannot_resolve);
                    } else if (AuthType.USER.equals(authType)) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3018_cannot_resolve);
                    } else if (AuthType.OAUTH2.equals(authType)) {
                        ToastUtil.showText(LoginActivity.this,
                                getApplicationContext().getString(R.string.error_3031_can_not_get_domain));
                    }
                } else if (result == ErrorCode.CONNECTERROR.getValue()) {
                    if (AuthType.CUSTOMERID.equals(authType)) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3019_cannot_connect);
                    } else if (AuthType.USER.equals(authType)) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3020_cannot_connect);
                    } else if (AuthType.OAUTH2.equals(authType)) {
                        ToastUtil.showText(LoginActivity.this,
                                getApplicationContext().getString(R.string.error_3033_connect_fail));
                    }
                } else if (result == ErrorCode.JSONERROR.getValue()) {
                    if (AuthType.CUSTOMERID.equals(authType)) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3022_parse_json);
                    } else if (AuthType.USER.equals(authType)) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3008_parse_json);
                    } else if (AuthType.OAUTH2.equals(authType)) {
                        ToastUtil.showText(LoginActivity.this,
                                getApplicationContext().getString(R.string.error_3034_json_error));
                    }
                } else if (result == ErrorCode.CHANGE_LOGIN_UI.getValue()) {
                    // errorMsg carries the server's login mode: "ORCH" selects USERNAME_ONLY_UI
                    // and "MIXED" selects MIX_THIRD_PART_UI, and "ENABLE" anywhere turns the
                    // forget-password link on. With both words, "ORCH" wins.
                    if (errorMsg.contains("ORCH")) {
                        if (errorMsg.contains("ENABLE")) {
                            mForgetPasswordEnabled = true;
                        } else {
                            mForgetPasswordEnabled = false;
                        }
                        // With neither keyword the style is left as it was, but refreshUiStyle
                        // still runs.
                        mUiStyle = UiStyle.USERNAME_ONLY_UI;
                    } else if (errorMsg.contains("MIXED")) {
                        if (errorMsg.contains("ENABLE")) {
                            mForgetPasswordEnabled = true;
                        } else {
                            mForgetPasswordEnabled = false;
                        }
                        mUiStyle = UiStyle.MIX_THIRD_PART_UI;
                    }
                    // Re-applies visibility so the new style and link setting show at once.
                    refreshUiStyle();
                } else if (result == ErrorCode.OPEN_BROWSER.getValue()) {
                    // A long toast tells the user the browser is opening; the spinner stays on for
                    // the 5-second delay set above.
                    ToastUtil.showLongToast(LoginActivity.this, R.string.open_browser_prompt);
                } else if (result == ErrorCode.INVALID_CODE_LENGTH.getValue()) {
                    ToastUtil.showText(LoginActivity.this,
                            getApplicationContext().getString(R.string.invalid_code_length, errorMsg));
                } else if (result == ErrorCode.OAUTH2_FAILED.getValue()) {
                    ToastUtil.showText(LoginActivity.this,
                            getApplicationContext().getString(R.string.error_3030_oauth_failed));
                } else if (result == ErrorCode.NO_RESULT_RETURN_BROWSER.getValue()) {
                    ToastUtil.showToast(LoginActivity.this, R.string.error_3029_auth_code_empty);
                } else if (result == ErrorCode.INVALID_CODE_CHALLENGE.getValue()) {
                    ToastUtil.showToast(LoginActivity.this, R.string.error_3028_invalid_code_challenge);
                } else if (result == ErrorCode.INVALID_STATE_PARAM.getValue()) {
                    ToastUtil.showToast(LoginActivity.this, R.string.error_3038_invalid_state_param);
                } else if (result == ErrorCode.ORCH_CONFIG_CHAGNE.getValue()) {
                    // A configuration change sends the user back to the customer ID step.
                    mUiStyle = UiStyle.CUSTOMER_UI;
                    refreshUiStyle();
                    ToastUtil.showToast(LoginActivity.this, R.string.error_3039_orch_config_change);
                } else if (result == ErrorCode.MISSING_PARAM.getValue()) {
                    ToastUtil.showToast(LoginActivity.this, R.string.error_3037_oath_missing_param);
                } else if (result == ErrorCode.TIMEOUT.getValue()) {
                    if (AuthType.CUSTOMERID.equals(authType)) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3021_conn_timeout);
                    } else if (AuthType.USER.equals(authType)) {
                        ToastUtil.showToast(LoginActivity.this, R.string.error_3001_conn_timeout);
                    } else if (AuthType.OAUTH2.equals(authType)) {
                        ToastUtil.showText(LoginActivity.this,
                                getApplicationContext().getString(R.string.error_3032_connect_timeout));
                    }
                } else if (result == ErrorCode.CHECK_VERSION_FAILED.getValue()) {
                    // The server's text is shown as it is.
                    ToastUtil.showText(LoginActivity.this, errorMsg);
                } else {
                    // Customer-step failures are logged at error level, user and OAUTH2 failures
                    // at debug level with the raw message.
                    if (AuthType.CUSTOMERID.equals(authType)) {
                        LogUtil.error(LoginActivity.this.getString(R.string.customer_auth_result, result, username, customerId));
                    } else if (AuthType.USER.equals(authType)) {
                        LogUtil.debug(LoginActivity.this.getString(R.string.user_auth_result, result, username, customerId));
                        LogUtil.debug(errorMsg);
                    } else if (AuthType.OAUTH2.equals(authType)) {
                        LogUtil.debug(errorMsg);
                    }
                    // UNKNOWNERROR shows its code and message through the formatted string and
                    // then also goes through the branches below.
                    if (result == ErrorCode.UNKNOWNERROR.getValue()) {
                        String errString = LoginActivity.this.getResources().getString(R.string.error_3007_unknow_error);
                        ToastUtil.showText(LoginActivity.this, String.format(errString, result, errorMsg));
                    }
                    // CLIENT_VERSION_LOW and HAS_ORCH_UPGRADE show nothing here.
                    if (result != ErrorCode.CLIENT_VERSION_LOW.getValue()
                            && result != ErrorCode.HAS_ORCH_UPGRADE.getValue()) {
                        // 502 is handed to handleRedirect with the customer ID and domain.
                        if (result == 502) {
                            mLoginManager.handleRedirect(customerId, domain, LoginActivity.this);
                        } else if (errorMsg == null || errorMsg.length() == 0) {
                            String errString = LoginActivity.this.getResources().getString(R.string.error_3007_unknow_error);
                            ToastUtil.showText(LoginActivity.this, String.format(errString, result, ""));
                        } else if (errorMsg.contains("401")) {
                            boolean passwordError = errorMsg.contains("password");
                            boolean bindingError = errorMsg.contains("binding");

                            // A password error clears the saved password and the field so it is
                            // not reused by the next automatic login.
                            if (passwordError) {
                                PreferenceUtil.clearPassword();
                                mPasswordField.setText("");
                                ToastUtil.showToast(LoginActivity.this, R.string.error_3027_orch_change_pass_sure);
                            } else if (bindingError) {
                                // A binding error opens the bind dialog with a URL built by
                                // LoginManager and this device's serial.
                                String uri = LoginManager.buildBindUrl();
                                showAuthDialog(uri, DeviceUtil.getSn(LoginActivity.this));
                            } else {
                                PreferenceUtil.clearPassword();
                                mPasswordField.setText("");
                                ToastUtil.showToast(LoginActivity.this, R.string.error_3023_login_again);
                            }
                        } else if (errorMsg.contains("1108")) {
                            PreferenceUtil.clearPassword();
                            mPasswordField.setText("");
                            ToastUtil.showText(LoginActivity.this, errorMsg);
                        } else if (errorMsg.contains("1112")) {
                            PreferenceUtil.clearPassword();
                            mPasswordField.setText("");
                            ToastUtil.showText(LoginActivity.this, errorMsg);
                        } else {
                            ToastUtil.showText(LoginActivity.this, errorMsg);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the bind dialog at 85% of the screen width, e.g. 918 pixels on a 1080-pixel screen.
     * The sn argument is used only by the dismiss listener.
     */
    private void showAuthDialog(String uri, String sn) {
        final Dialog dlg = new BindShowDialog(this, uri);
        Window dialogWindow = dlg.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams wndLp = dialogWindow.getAttributes();
            // Width is set before show so the dialog opens at its final size.
            wndLp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85d);
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(wndLp);
        }
        // Not shown while the activity is finishing; a BadTokenException from a window that is
        // already gone is logged.
        if (!isFinishing()) {
            try {
                dlg.show();
            } catch (WindowManager.BadTokenException e) {
                LogUtil.error(getString(R.string.bind_dlg_error, e.getMessage()));
            }
        }
        // The dismiss listener gets the URI and serial and is attached even when the dialog was
        // not shown.
        dlg.setOnDismissListener(new BindDismissListener(this, uri, sn));
    }

    /**
     * Handles the return from the OTP screens opened in onAuthResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 10001 with RESULT_OK and a "content" extra is acted on: all stored login
        // data is cleared, the password field emptied, and the returned text shown; other results
        // change nothing.
        if (requestCode == 10001 && resultCode == RESULT_OK && data != null && data.hasExtra("content")) {
            PreferenceUtil.clearLoginInfo(true);
            mPasswordField.setText("");
            ToastUtil.showText(LoginActivity.this, data.getStringExtra("content"));
        }
    }
}
