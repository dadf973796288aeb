/*
 * Modal dialog for the SMS step of a login. It asks the server to text a code, then posts the
 * typed code and hands a successful reply to LoginActivity. Each network call runs on its own new
 * thread and posts its outcome back through runOnUiThread, where fields and views are changed. A
 * CodeCountdown keeps the send control disabled after a successful send. getState captures the
 * login fields, the typed code, remainTime and finished so the dialog can be rebuilt with sendNow
 * false.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import app.ui.auth.AuthType;
import app.ui.state.DialogState;
import app.ui.util.LoginManager;
import app.ui.util.ToastUtil;

import com.dalraria.LoginActivity;
import com.dalraria.appex.R;
import com.dalraria.util.DeviceUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * SMS second factor: sends a code to the user's phone (/sms/send) and trades the code for the
 * token (/sms/verify). A good code goes to LoginActivity.onAuthResult like a login answer.
 */
public class VerificationDialog extends Dialog {
    public final LoginActivity activity;
    public final String phoneNumber;
    public final String customerId;
    public final String username;
    public final String url;
    public final String password;
    /**
     * This token is from the first login step and is the only credential sent to sms/send. It also
     * goes to sms/verify together with the code.
     */
    public final String middleToken;
    public CodeEditText codeInput;
    public TextView sendCodeButton;
    /**
     * Null until a send succeeds. It is replaced on each successful send and cancelled in onStop.
     */
    public CodeCountdown countdown;
    /**
     * Set when the server asked to bind the device; LoginManager.bindUrl then holds the address.
     */
    public boolean bindRequested;
    public final LoginManager loginManager;
    /**
     * Holds the original text colour of the send control, read before any grey is applied, so
     * enableSendCode can restore it.
     */
    private final int sendCodeColor;
    /**
     * Set only when the server accepts the code or asks for binding. It is exported through
     * getState.
     */
    private boolean finished;
    /**
     * Seconds until a code may be sent again; -1 when no countdown runs.
     */
    private long remainTime = -1;

    /**
     * sendNow sends a code at once; it is false when the dialog is rebuilt on resume.
     */
    public VerificationDialog(LoginActivity activity, String phoneNumber, String customerId, String username,
                              String url, String password, String middleToken, boolean sendNow) {
        super(activity, R.style.custom_dialog);
        this.activity = activity;
        this.phoneNumber = phoneNumber;
        this.customerId = customerId;
        this.username = username;
        this.url = url;
        this.password = password;
        this.middleToken = middleToken;
        this.loginManager = new LoginManager(activity.getApplicationContext());
        this.setContentView(R.layout.dlg_signin_verification);
        ((TextView) this.findViewById(R.id.signin_verify_phone))
                .setText(activity.getString(R.string.signin_verify_phone, phoneNumber));
        codeInput = (CodeEditText) this.findViewById(R.id.signin_verify_code);
        sendCodeButton = (TextView) this.findViewById(R.id.signin_verify_send);
        sendCodeColor = sendCodeButton.getCurrentTextColor();
        sendCodeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                sendCode();
            }
        });
        this.findViewById(R.id.signin_verify_ok).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                verify();
            }
        });
        this.setCanceledOnTouchOutside(false);
        // With sendNow false no SMS is requested here, and the send control starts enabled with
        // remainTime at -1.
        if (sendNow) {
            sendCode();
        }
    }

    /**
     * Returns a snapshot for rebuilding the dialog: the login fields, the code typed so far, the
     * seconds left (-1 if none) and the finished flag.
     */
    public DialogState getState() {
        DialogState state = new DialogState();
        state.phoneNumber = phoneNumber;
        state.customerId = customerId;
        state.username = username;
        state.url = url;
        state.password = password;
        state.middleToken = middleToken;
        state.editContent = codeInput.getText().toString();
        state.remainTime = remainTime;
        state.finished = finished;
        return state;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling stops ticks from updating the send control after the dialog stops. remainTime
        // keeps its last tick value.
        if (countdown != null) {
            countdown.cancel();
        }
    }

    private void enableSendCode() {
        sendCodeButton.setClickable(true);
        sendCodeButton.setTextColor(sendCodeColor);
        sendCodeButton.setText(R.string.send_code);
    }

    /**
     * Disables the send control at once so repeated taps cannot start parallel requests. It is
     * re-enabled only by a failure here or by CodeCountdown.onFinish.
     */
    private void sendCode() {
        sendCodeButton.setClickable(false);
        sendCodeButton.setTextColor(Color.GRAY);
        final JSONObject body = new JSONObject();
        try {
            body.put("middleToken", middleToken);
        } catch (JSONException e) {
            // Cannot happen for a string value.
        }
        // The POST runs off the main thread, and the callbacks below return to the UI thread
        // because views may only be changed there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final LoginManager.Reply reply = loginManager.post(LoginManager.sibling(url, "sms/send"), body, null);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only status 200 starts a 60000 ms countdown that ticks every 1000
                            // ms. Any other status re-enables sending and shows the server's
                            // refusal text.
                            if (reply.status == 200) {
                                ToastUtil.showToast(activity, R.string.sms_password_ok);
                                countdown = new CodeCountdown(60 * 1000, 1000);
                                countdown.start();
                            } else {
                                enableSendCode();
                                ToastUtil.showText(activity, LoginManager.refusalText(reply.body));
                            }
                        }
                    });
                } catch (final IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enableSendCode();
                            ToastUtil.showToast(activity, LoginManager.errorText(e));
                        }
                    });
                }
            }
        }).start();
    }

    private void verify() {
        String code = codeInput.getText().toString().trim();
        // The length is taken after trimming, so " 123456 " passes while "12345" is refused
        // without any request. Digits are not checked.
        if (code.length() != 6) {
            ToastUtil.showToast(activity, R.string.invalid_auth);
            return;
        }
        final JSONObject body = new JSONObject();
        try {
            body.put("middleToken", middleToken);
            body.put("code", code);
        } catch (JSONException e) {
            // Cannot happen for string values.
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final LoginManager.Reply reply = loginManager.post(LoginManager.sibling(url, "sms/verify"), body, null);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onVerifyAnswer(reply);
                        }
                    });
                } catch (final IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(activity, LoginManager.errorText(e));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * There are three outcomes. Status 200 completes the login. A 401 whose body contains
     * "binding" hands over to device binding. Any other reply shows the refusal and leaves the
     * dialog open.
     */
    private void onVerifyAnswer(LoginManager.Reply reply) {
        if (reply.status == 200) {
            // finished is set before dismiss() so a dismiss listener or a later getState already
            // sees the dialog as done.
            finished = true;
            dismiss();
            // Result 0 marks success for AuthType.USER, and the reply body travels in the errorMsg
            // slot.
            activity.onAuthResult(AuthType.USER, 0, customerId, password, username, url, reply.body,
                    DeviceUtil.getSn(activity));
        } else if (reply.status == 401 && reply.body.contains("binding")) {
            // The static bindUrl is filled before dismiss so the dismiss handler can read the
            // address together with bindRequested.
            LoginManager.bindUrl = LoginManager.buildBindUrl();
            bindRequested = true;
            finished = true;
            dismiss();
        } else {
            ToastUtil.showText(activity, LoginManager.refusalText(reply.body));
        }
    }

    /**
     * Counts down until a code may be sent again, showing the seconds on the send button.
     */
    public class CodeCountdown extends CountDownTimer {
        public CodeCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59999 ms left shows 59.
            remainTime = millisUntilFinished / 1000;
            sendCodeButton.setText(activity.getString(R.string.send_code_time, remainTime));
        }

        @Override
        public void onFinish() {
            // Set back to -1 so getState reports no running countdown.
            remainTime = -1;
            enableSendCode();
        }
    }
}
