package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.AppFlags;
import app.ui.util.LogUtil;
import app.ui.util.ToastUtil;

import com.dalraria.appex.R;
import com.dalraria.interfaces.DoWithLogResult;
import com.dalraria.util.DiagnosisUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Shows the app log (newest last) and lets the user run a diagnosis that uploads the logs.
 */
public class LogActivity extends BaseActivity {

    public ScrollView logScroll;
    public TextView logText;
    public Button diagnoseButton;

    /**
     * Kept in a field because DiagnosisUtil holds the callback only weakly. All three methods
     * are called from the diagnosis thread.
     */
    private final DoWithLogResult diagnosisResult = new DoWithLogResult() {
        @Override
        public void doWithDiagnosisResult(boolean isNetNormal, boolean hasDiagnosed) {
            // DiagnosisUtil shows the result dialog itself; this screen only refreshes.
            runOnUiThread(new Runnable() {
                public void run() {
                    setDiagnosing(false);
                    loadLog();
                }
            });
        }

        @Override
        public void doCreateChangePassDlg() {
            showChangePassDialog(LogActivity.this);
        }

        /**
         * As on a refused password change: the main screen, told the token is invalid, sends
         * the user back to sign in.
         */
        @Override
        public void doLogoutForTokenInvalid() {
            runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), AppFlags.appexFlag ? AppexMainActivity.class
                            : MainActivity.class);
                    intent.putExtra("InvalidToken", "1");
                    startActivity(intent);
                    finish();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        logScroll = findViewById(R.id.log_scroll);
        logText = findViewById(R.id.log_text);
        diagnoseButton = findViewById(R.id.log_btn_diagnose);
        diagnoseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startDiagnosis();
            }
        });

        showUpToolbar();

        loadLog();
        // A diagnosis still running (e.g. the screen was recreated) reports to this screen now.
        if (DiagnosisUtil.IsUIDiagnosisRunning()) {
            DiagnosisUtil.updateActivity(diagnosisResult);
            setDiagnosing(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen ends the diagnosis; a recreated screen takes it over in onCreate.
        if (isFinishing() && DiagnosisUtil.IsUIDiagnosisRunning()) {
            DiagnosisUtil.stopDiagnosis();
        }
    }

    /**
     * Collects and uploads the logs; only one diagnosis runs at a time.
     */
    private void startDiagnosis() {
        if (DiagnosisUtil.IsUIDiagnosisRunning()) {
            ToastUtil.showToast(this, R.string.log_screen_running);
            return;
        }
        setDiagnosing(true);
        // The user asked for it, so the upload may use mobile data. DiagnosisUtil needs the
        // application context to find the current activity for its result dialog.
        DiagnosisUtil.doDiagnosis(getApplicationContext(), true, true, diagnosisResult);
    }

    private void setDiagnosing(boolean diagnosing) {
        diagnoseButton.setEnabled(!diagnosing);
        diagnoseButton.setText(diagnosing ? R.string.log_screen_diagnosing : R.string.log_screen_diagnose);
    }

    /**
     * Shows the file LogUtil writes and scrolls to its end.
     */
    private void loadLog() {
        File file = new File(getFilesDir(), "app.log");
        StringBuilder text = new StringBuilder();
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                LogUtil.e("Read app log failed: " + e.getMessage());
            }
        }
        if (text.length() == 0) {
            logText.setText(R.string.log_screen_empty);
            return;
        }
        logText.setText(text);
        logScroll.post(new Runnable() {
            public void run() {
                logScroll.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
}
