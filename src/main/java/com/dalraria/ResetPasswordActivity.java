/*
 * Drives a password reset screen: the launching intent supplies the account, phone and mailbox,
 * and the user enters a new password twice plus a verification code sent by phone or by mail.
 * Listener objects built with this activity are attached in onCreate and call back into its public
 * methods and static wrappers. Server replies arrive as messages on messageHandler, whose callback
 * stops the button's loading state and then either starts a 60-second resend countdown for a
 * channel, shows a result dialog or error, or closes the screen. The current verify mode is kept
 * only as the label of verifyUseType, which isPhoneMode reads back.
 */
package com.dalraria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import app.text.TextHelper;
import app.ui.LoginRedirectListener;
import app.ui.ClearPasswordClickListener;
import app.ui.ClearPassword2ClickListener;
import app.ui.ToggleVerifyModeClickListener;
import app.ui.PasswordTextWatcher;
import app.ui.Password2TextWatcher;
import app.ui.AuthCodePhoneTextWatcher;
import app.ui.AuthCodeMailTextWatcher;
import app.ui.ResetPasswordClickListener;
import app.ui.ResendPhoneClickListener;
import app.ui.ResendMailClickListener;
import app.ui.MessageDialog;
import app.ui.model.PwdRule;
import app.ui.error.ResetResult;
import app.ui.auth.ErrorCode;
import app.ui.util.LoginManager;
import app.ui.util.LogUtil;
import app.ui.util.ToastUtil;

import com.dalraria.appex.R;
import com.dalraria.view.LoadingButton;

import java.net.HttpURLConnection;

public class ResetPasswordActivity extends BaseActivity {
    /**
     * Starts empty, but getStringExtra can set it to null when the extra is missing; the 502
     * branch tests it with TextUtils.isEmpty, so both null and empty mean there is no url to
     * reconnect to.
     */
    public String url = "";
    public String customerId;
    public String username;
    public String phoneMiddleToken;
    public String mailboxMiddleToken;
    public String phone;
    public String mailbox;
    public EditText passwordInput;
    public EditText password2Input;
    public LoadingButton submitButton;
    /**
     * Set only by validatePasswords. It is true when the confirmation is non-empty and equals the
     * trimmed first password.
     */
    public boolean passwordsMatch;
    public EditText authCodePhoneInput;
    public EditText authCodeMailInput;
    public TextView sendCodePhone;
    public TextView sendCodeMail;
    public PwdRule pwdRule;
    /**
     * Written only by updateSubmitButton, and true exactly when the enabled gradient background is
     * shown.
     */
    public boolean submitEnabled = false;
    public boolean passwordValid;
    /**
     * True only when a PwdRule came in the intent and reports a new rule. It decides whether the
     * mode toggle stays visible and which mismatch text is used, and it guarantees that pwdRule is
     * non-null wherever that text is read.
     */
    public boolean hasNewPwdRule = false;
    public ImageView clearPassword;
    public ImageView clearPassword2;
    public TextView passwordTips;
    public TextView password2Tips;
    public TextView verifyType;
    public TextView verifyUseType;
    public TextView verifyTypeText;
    public ImageView verifyTypeIcon;

    /**
     * Created while the activity is constructed, so it is bound to that thread's looper; every
     * message it receives goes to MessageHandlerCallback.
     */
    public final Handler messageHandler = new Handler(new MessageHandlerCallback());
    //fail count for phone
    public int phoneFailCount = 0;
   //fail count for mail
    public int mailFailCount = 0;

    /**
     * Null while no phone countdown runs. It is replaced on each successful phone send and set
     * back to null when the phone button is re-enabled.
     */
    public PhoneCountDown phoneTimer = null;

    public MailCountDown mailTimer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
            customerId = intent.getStringExtra("customerId");
            username = intent.getStringExtra("username");
            phoneMiddleToken = intent.getStringExtra("phoneMiddleToken");
            mailboxMiddleToken = intent.getStringExtra("mailboxMiddleToken");
            phone = intent.getStringExtra("phone");
            mailbox = intent.getStringExtra("mailbox");
            // May stay null when the extra is absent, which leaves hasNewPwdRule false.
            pwdRule = (PwdRule) intent.getSerializableExtra("pwdRule");
            hasNewPwdRule = pwdRule != null && pwdRule.hasNewPwdRule();
        }
        showUpToolbar();

        passwordInput = findViewById(R.id.editTextPassword);
        password2Input = findViewById(R.id.editTextPassword2);
        submitButton = findViewById(R.id.submit);
        authCodePhoneInput = findViewById(R.id.editAuthCodeP);
        authCodeMailInput = findViewById(R.id.editAuthCodeM);
        sendCodePhone = findViewById(R.id.sendcodeP);
        sendCodeMail = findViewById(R.id.sendcodeM);
        passwordTips = findViewById(R.id.editTextPasswordTips);
        password2Tips = findViewById(R.id.editTextPassword2Tips);
        clearPassword = findViewById(R.id.ClosePassword);
        clearPassword2 = findViewById(R.id.ClosePassword2);
        clearPassword.setVisibility(View.GONE);
        clearPassword2.setVisibility(View.GONE);
        verifyType = findViewById(R.id.verify_type);
        verifyUseType= findViewById(R.id.verify_use_type);
        verifyTypeIcon= findViewById(R.id.verify_type_iv);
        verifyTypeText= findViewById(R.id.verify_type_tv);

        clearPassword.setOnClickListener(new ClearPasswordClickListener(this) );

        clearPassword2.setOnClickListener(new ClearPassword2ClickListener(this) );
        verifyUseType.setOnClickListener(new ToggleVerifyModeClickListener(this) );

        passwordInput.addTextChangedListener(new PasswordTextWatcher(this));

        password2Input.addTextChangedListener(new Password2TextWatcher(this));

        authCodePhoneInput.addTextChangedListener(new AuthCodePhoneTextWatcher(this));
        authCodeMailInput.addTextChangedListener(new AuthCodeMailTextWatcher(this));

        submitButton.setOnClickListener(new ResetPasswordClickListener(this) );

        sendCodePhone.setOnClickListener(new ResendPhoneClickListener(this) );
        sendCodeMail.setOnClickListener(new ResendMailClickListener(this));
        if(!hasNewPwdRule) {
            verifyUseType.setVisibility(View.GONE);
        }
        // The mode is chosen from the contacts present. With both present, phone mode starts and
        // the toggle stays (unless hidden above). With only a phone, phone mode starts with the
        // toggle hidden. With only a mailbox, mail mode starts with the toggle hidden. With
        // neither, no mode is set here, and isPhoneMode depends on the layout's initial label.
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(mailbox)) {
            setSendCodeState(true, true);
            switchVerifyMode(true,false);
        } else if (!TextUtils.isEmpty(phone)) {
            setSendCodeState(true, true);
            switchVerifyMode(true,true);
        } else if (!TextUtils.isEmpty(mailbox)) {
            setSendCodeState(true, false);
            switchVerifyMode(false,true);
        }
        // With passwordValid false and passwordsMatch false, this starts the button in its disabled
        // look.
        updateSubmitButton();
    }

    /**
     * Inherit from android os <code>Activity.onOptionsItemSelected(MenuItem)</code>.
     * Closes the screen when the home item is selected.
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, so no item falls through to default menu handling, even
        // when it is not home.
        if (android.R.id.home == item.getItemId()) {
            finish();
        }
        return true;
    }

    /**
     * set send code button state
     * @param setClickable  true,clickable
     * @param isPhone   true, phone code button; false, mail code button
     */
    public final void setSendCodeState(boolean setClickable,boolean isPhone) {

        // Enabling cancels and drops any running countdown for that channel, so a late tick cannot
        // overwrite the restored label. Disabling only greys the view and keeps whatever text it
        // has.
        if(setClickable){
            if (isPhone) {
                if (phoneTimer !=null) {
                    phoneTimer.cancel();
                    phoneTimer= null;
                }
                sendCodePhone.setClickable(true);
                sendCodePhone.setTextColor(getResources().getColor(R.color.mainColor));
                sendCodePhone.setText(R.string.send_code);

            }else {
                if (mailTimer !=null) {
                    mailTimer.cancel();
                    mailTimer= null;
                }
                sendCodeMail.setClickable(true);
                sendCodeMail.setTextColor(getResources().getColor(R.color.mainColor));
                sendCodeMail.setText(R.string.send_code);
            }

        }else{
            if (isPhone) {
                sendCodePhone.setClickable(false);
                sendCodePhone.setTextColor(getResources().getColor(R.color.versionTitle));

            }else
            {
                sendCodeMail.setClickable(false);
                sendCodeMail.setTextColor(getResources().getColor(R.color.versionTitle));
            }
        }
    }
    /**
     * check phone mode
     * @return  true,phone mode
     */
    public final boolean isPhoneMode(){
        // In phone mode, switchVerifyMode gives the toggle the switch-to-email label, so any label
        // other than the use-phone text means phone mode. For example, a label equal to
        // verify_use_email returns true.
        String tempText= verifyUseType.getText().toString().trim();
        return !tempText.equals(getResources().getString(R.string.verify_use_phone));
    }
    /**
     * The timers' onFinish calls re-enable the button of their own channel.
     */
    public static void refreshSendCode(ResetPasswordActivity activity, boolean setClickable,boolean isPhone) {
        activity.setSendCodeState(setClickable,isPhone);
    }

    /**
     * Any result other than RESET_SUCCESS gets the SMS limit message. The dialog is centered at
     * 85% of the screen width, e.g. 1080 px becomes 918 px.
     */
    public static void showResultDialog(ResetPasswordActivity activity, ResetResult result) {
        Dialog mDlg;
        if(result==ResetResult.RESET_SUCCESS ){
            mDlg= new MessageDialog(activity, R.string.reset_pass_ok);
        }else {
            mDlg= new MessageDialog(activity, R.string.sms_limit);
        }
        Window dialogWindow = mDlg.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams attrs = dialogWindow.getAttributes();
            int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85);
            attrs.width = width;
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(attrs);
        }

        // A dialog is shown only while the activity is not finishing, and a BadTokenException from
        // show is logged rather than thrown.
        if (!activity.isFinishing()) {
            try {
                mDlg.show();
            } catch (WindowManager.BadTokenException e) {
                LogUtil.e(activity.getString(R.string.bind_dlg_error, e.getMessage()));
            }
        }
        // The dismiss listener is attached after the show attempt, including when show was skipped
        // or failed.
        mDlg.setOnDismissListener(new LoginRedirectListener(activity));
    }
    public static boolean checkPhoneMode(ResetPasswordActivity activity){
        return activity.isPhoneMode();
    }
    public static void updateSubmitState(ResetPasswordActivity activity){
        activity.updateSubmitButton();
    }

    public static void onPasswordChanged(ResetPasswordActivity activity){
        activity.validatePasswords();
    }
    /**
     * Reads replies posted to messageHandler. The Bundle carries code, content, an optional type
     * and isPhone; type defaults to empty when the key is absent, so the string comparisons below
     * match nothing instead of failing.
     */
    public class MessageHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            // Loading stops for every message, including those whose what value is ignored below.
            submitButton.stopLoading();

            // Only this what value is processed; any other message is consumed without effect
            // because true is still returned.
            if (message.what == 12288) {
                Bundle data = message.getData();
                int code = data.getInt("code");
                String content = data.getString("content");
                String type = "";
                if (data.containsKey("type")) {
                    type = data.getString("type");
                }
                if (code == 200) {

                    if("SEND_SMS".equals(type)){
                       boolean isPhoneMode=data.getBoolean("isPhone");
                        if(isPhoneMode) {
                            ToastUtil.showSuccess(ResetPasswordActivity.this, R.string.sms_password_ok);
                            LogUtil.d(ResetPasswordActivity.this.getString(R.string.sms_password_ok));
                        }else {
                            ToastUtil.showSuccess(ResetPasswordActivity.this, R.string.email_password_ok);
                            LogUtil.d(ResetPasswordActivity.this.getString(R.string.email_password_ok));
                        }
                        // A successful send resets that channel's fail count and restarts its
                        // countdown at 60 000 ms with 1 000 ms ticks. Any earlier timer is
                        // cancelled first, so two timers never write the same label.
                        if (isPhoneMode) {
                                phoneFailCount = 0;
                            if (phoneTimer !=null) {
                                phoneTimer.cancel();
                                phoneTimer= null;
                            }
                            phoneTimer= new PhoneCountDown(1000 * 60, 1000);
                            phoneTimer.start();
                        } else {
                            mailFailCount = 0;
                            if (mailTimer != null) {
                                mailTimer.cancel();
                                mailTimer = null;
                            }
                            mailTimer = new MailCountDown(1000 * 60, 1000);
                            mailTimer.start();
                        }
                    }else if ("RESET_PASSWORD".equals(type)) {
                        LogUtil.d(ResetPasswordActivity.this.getString(R.string.reset_pass_ok_log));
                        showResultDialog(ResetPasswordActivity.this, ResetResult.RESET_SUCCESS);
                    }
                } else {
                    // A failed send re-enables that channel's button at once, which also cancels
                    // its countdown.
                    if (type.equals("SEND_SMS")) {
                        boolean isPhoneMode=data.getBoolean("isPhone");
                        setSendCodeState(true,isPhoneMode);
                    }
                    // Transport and parse error codes map to fixed messages. UNKNOWNERROR instead
                    // fills its template with the numeric code and the server content.
                    if (code == ErrorCode.UNKNOWNHOST.getValue()) {
                        ToastUtil.showError(ResetPasswordActivity.this, R.string.error_3018_cannot_resolve);
                    } else if (code == ErrorCode.CONNECTERROR.getValue()) {
                        ToastUtil.showError(ResetPasswordActivity.this, R.string.error_3020_cannot_connect);
                    } else if (code == ErrorCode.TIMEOUT.getValue()) {
                        ToastUtil.showError(ResetPasswordActivity.this, R.string.error_3001_conn_timeout);
                    } else if (code == ErrorCode.JSONERROR.getValue()) {
                        ToastUtil.showError(ResetPasswordActivity.this, R.string.error_3008_parse_json);
                    } else if (code == ErrorCode.UNKNOWNERROR.getValue()) {
                        String temp = ResetPasswordActivity.this.getResources()
                                .getString(R.string.error_3007_unknow_error);
                        ToastUtil.showMessage(ResetPasswordActivity.this, String.format(temp, code, content));
                    } else if (code == HttpURLConnection.HTTP_BAD_GATEWAY) {
                        // On 502 with no url, the screen is closed. Otherwise a reconnect is
                        // attempted with the stored customer id and url.
                        if (TextUtils.isEmpty( ResetPasswordActivity.this.url)) {
                            ResetPasswordActivity.this.finish();
                        } else {
                            LoginManager loginManager = new LoginManager(getApplicationContext());

                            loginManager.reconnect(customerId,
                                    url, ResetPasswordActivity.this);
                        }
                    } else {
                        // Server text is matched by substring. Content containing any of the five
                        // codes in the first test is returned to the caller with RESULT_OK and the
                        // screen closes. Content containing 3012 opens the limit dialog, and any
                        // other text is shown as is. Null or empty content falls back to the
                        // unknown-error template with an empty detail.
                        if (content != null && !content.isEmpty()) {
                            if (content.contains("1043") || content.contains("1055")
                                    || content.contains("1048") || content.contains("1059")
                                    || content.contains("1060")) {
                                Intent intent = new Intent();
                                intent.putExtra("content", content);
                                setResult(Activity.RESULT_OK, intent);
                                ResetPasswordActivity.this.finish();
                            } else if (content.contains("3012")) {
                                showResultDialog(ResetPasswordActivity.this, ResetResult.SMS_lIMIT);
                            } else {
                                ToastUtil.showMessage(ResetPasswordActivity.this, content);
                            }
                        } else {
                            Context appContext = ResetPasswordActivity.this.getApplicationContext();
                            String temp = appContext.getResources()
                                    .getString(R.string.error_3007_unknow_error);
                            ToastUtil.showMessage(ResetPasswordActivity.this, String.format(temp, code, ""));
                        }
                        // Only failed resets that reach this last branch count against the
                        // channel. Network errors, parse errors and 502 above do not raise a fail
                        // count.
                        if (type.equals("RESET_PASSWORD")) {
                            boolean isPhoneMode=data.getBoolean("isPhone");
                            if (isPhoneMode) {
                                phoneFailCount++;
                            } else {
                                mailFailCount++;
                            }
                        }
                    }
                }

            }
            return true;
        }
    }
    public final void updateSubmitButton() {
        // Only the code field of the current mode is checked, so text left in the hidden field
        // neither enables nor blocks submission.
        boolean canSubmit = isPhoneMode()
                ? !TextUtils.isEmpty(authCodePhoneInput.getText().toString().trim())
                : !TextUtils.isEmpty(authCodeMailInput.getText().toString().trim());
        // passwordValid is set by PasswordTextWatcher as the new password is typed. Only the
        // background and submitEnabled change; the view itself stays clickable.
        if (passwordValid && passwordsMatch && canSubmit ) {
            submitButton.setBackground(getDrawable(R.drawable.ic_gradient_round_btn));
            submitEnabled = true;
        } else {
            submitButton.setBackground(getDrawable(R.drawable.ic_gradient_round_disable_btn));
            submitEnabled = false;
        }
    }
    /**
     * Switches the first field between its red and normal outline. The tip text is replaced only
     * when an error is shown; otherwise the tip is just hidden.
     */
    public final void showPasswordError(boolean isError, String text){
        if (isError) {
            passwordInput.setBackgroundResource(R.drawable.rectangle_password_red);
            passwordTips.setText(text);
            passwordTips.setVisibility(View.VISIBLE);
        } else {
            passwordInput.setBackgroundResource(R.drawable.rectangle_password);
            passwordTips.setVisibility(View.GONE);
        }
    }
    public final void showPassword2Error(boolean isError, String text){
        if (isError) {
            password2Input.setBackgroundResource(R.drawable.rectangle_password_red);
            password2Tips.setText(text);
            password2Tips.setVisibility(View.VISIBLE);
        } else {
            password2Input.setBackgroundResource(R.drawable.rectangle_password);
            password2Tips.setVisibility(View.GONE);
        }
    }
    /**
     * Compares the trimmed texts, so "abc " and "abc" match. This method controls only the
     * confirmation field's clear icon and error. An empty confirmation clears the error but leaves
     * passwordsMatch false. Every path ends in updateSubmitButton, so the button follows the new
     * state.
     */
    public final void validatePasswords() {
        String password1 = TextHelper.trimmedText(passwordInput);
        String password2 = TextHelper.trimmedText(password2Input);

        if (!TextUtils.isEmpty(password2) )
            clearPassword2.setVisibility(View.VISIBLE);
        else
            clearPassword2.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(password2)) {
            if (!password1.equals(password2)) {
                passwordsMatch = false;
                // When hasNewPwdRule is true, pwdRule is non-null, so the rule supplies the
                // mismatch text; otherwise the built-in string is used.
                if (hasNewPwdRule) {
                    showPassword2Error(true, pwdRule.getConfirmPwdSame());
                }else {
                    showPassword2Error(true, getResources().getString(R.string.IDS_PASSWORD_NOT_MATCH));
                }

            } else {
                passwordsMatch = true;
                showPassword2Error(false, "");
            }
        } else {
            showPassword2Error(false, "");
            passwordsMatch = false;
        }
        updateSubmitButton();

    }
    /**
     * The toggle always shows the other mode's label, which is what isPhoneMode depends on.
     * hideUserType can only hide the toggle; nothing here makes it visible again.
     */
    public final void switchVerifyMode(boolean isPhoneMode,boolean hideUserType){
        if(isPhoneMode) {
            verifyType.setText(getResources().getString(R.string.verify_phone));
            verifyUseType.setText(getResources().getString(R.string.verify_use_email));
            verifyTypeIcon.setImageResource(R.drawable.ic_phone_type);
            verifyTypeText.setText(phone);
            findViewById(R.id.llAuthCodeP).setVisibility(View.VISIBLE);
            findViewById(R.id.llAuthCodeM).setVisibility(View.GONE);
        }else{
            verifyType.setText(getResources().getString(R.string.verify_email));
            verifyUseType.setText(getResources().getString(R.string.verify_use_phone));
            verifyTypeIcon.setImageResource(R.drawable.ic_mail_type);
            verifyTypeText.setText(mailbox);
            findViewById(R.id.llAuthCodeP).setVisibility(View.GONE);
            findViewById(R.id.llAuthCodeM).setVisibility(View.VISIBLE);
        }
        if(hideUserType){
            verifyUseType.setVisibility(View.GONE);

        }
    }
    @Override
    protected void onDestroy() {
        // A countdown still running would keep updating this closed screen.
        if (phoneTimer != null) {
            phoneTimer.cancel();
        }
        if (mailTimer != null) {
            mailTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Updates the phone resend label once per second. When it finishes, refreshSendCode re-enables
     * the phone button, which also clears phoneTimer.
     */
    public class PhoneCountDown extends CountDownTimer {
        public PhoneCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {
            refreshSendCode(ResetPasswordActivity.this,true,true);
        }
        @Override
        public void onTick(long millisUntilFinished) {

            // Integer division, so the check below passes for any whole second from 1 up. For
            // example, 59 400 ms shows 59, while 700 ms gives 0 and is skipped, leaving the
            // previous number until onFinish restores the send text.
            long second = millisUntilFinished / 1000;

            if (second > 0.1) {
                String sTemp = getString(R.string.send_code_time, second);
                sendCodePhone.setText(sTemp);

            }
        }
    }
    /**
     * The same countdown as PhoneCountDown, applied to the mail button and mailTimer.
     */
    public class MailCountDown extends CountDownTimer {
        public MailCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {
            refreshSendCode(ResetPasswordActivity.this, true, false);
        }
        @Override
        public void onTick(long millisUntilFinished) {

            long second = millisUntilFinished / 1000;

            if (second > 0.1) {
                String sTemp = getString(R.string.send_code_time, second);
                sendCodeMail.setText(sTemp);

            }
        }
    }
}
