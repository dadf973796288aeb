/*
 * Runs a diagnosis on a new background thread. When asked, it first gathers a packet capture,
 * dispatch snapshots, device info, logs and a network check into a diagnosis folder in external
 * app storage. It then zips that folder and passes the archive and credentials to
 * HttpClient.applyUploadUrl, using the stored auth URL with /log/url. The result goes to a weakly
 * held callback and to the current activity. Static fields share state between callers: runnable
 * is the latest run, which stopDiagnosis and updateActivity act on, and uiDiagnosisRunning reports
 * whether a callback-driven log run is active. produceLog is synchronized on the class, so
 * overlapping runs gather logs one at a time.
 */
package com.dalraria.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import app.ui.util.LogUtil;
import app.ui.util.NetworkUtil;

import com.dalraria.BaseActivity;
import com.dalraria.CustomApplication;
import com.dalraria.appex.R;
import com.dalraria.interfaces.DoWithDiagnosisResult;
import com.dalraria.service.RttService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 日志工具类
 *
 */
public class DiagnosisUtil {
    public static final String LOG_ZIP_NAME = "android_diagnosis.zip";
    private static boolean uiDiagnosisRunning = false;
    /**
     * Only the most recent run is kept. Starting another replaces it, so stopDiagnosis and
     * updateActivity no longer reach earlier runs.
     */
    private static DiagnosisRunnable runnable;

    /**
     * 一键诊断功能，获取实时日志以及一些常规的检测
     */
    public static void doDiagnosis(Context context, boolean getLog, boolean uploadByMobile, DoWithDiagnosisResult result) {
        // Runs without a callback or without log gathering leave the UI flag unchanged.
        if (null != result && getLog) {
            uiDiagnosisRunning = true;
        }
        runnable = new DiagnosisRunnable(context, getLog, uploadByMobile, result);
        new Thread(runnable).start();
    }

    /**
     * 初始化诊断文件夹
     */
    public static void initDiagnosisDir(Context context) {

        String diagPath = context.getExternalFilesDir(null) + "/diagnosis/";
        // 新建/diagnosis目录，不存在时创建
        File dir = new File(diagPath);
        // mkdir creates only the last level, so the app's external files directory must already
        // exist. A failure is only logged.
        if (dir.exists()) {
            return;
        }
        if (!dir.mkdir()) {
            LogUtil.e(context.getString(R.string.fail_create_diag_dir));
        }
    }

    /**
     * 取日志
     */
    synchronized private static boolean produceLog(Context context, DiagnosisRunnable runnable) {
        // The capture is started and old logs cleared unconditionally. Each later check is skipped
        // once isStop is set. The capture is stopped at the end even after a stop. The result is
        // the network check's verdict, and stays false if the run was stopped before that check.
        boolean isNetNormal = false;

        initDiagnosisDir(context);

        // 启动抓包
        DispatchUtil.startPcap(context);

        // 删除日志
        DispatchUtil.clearLog(context);

        // RTT（DP）检测
        if (!runnable.isStop) {
            // Dispatch snapshots are taken before and after the other checks as dispatchStart.log
            // and dispatchEnd.log. Each is taken only if a VPN is up and RttService is running at
            // that moment.
            boolean hasVpn = NetworkUtil.isHasVPN();
            boolean isDP = isRttServiceRunning(context);
            if (hasVpn && isDP) {
                LogUtil.i(context.getString(R.string.check_dp));
                DispatchUtil.saveDispatchToFile(context, "dispatchStart.log");
            }
        }

        // 设备检测
        if (!runnable.isStop) {
            LogUtil.i(context.getString(R.string.diagnosis_system));
            DeviceUtil.saveDeviceInfoToFiles(context);
        }

        // 获取log
        if (!runnable.isStop) {
            LogUtil.i(context.getString(R.string.save_log));
            LogUtil.cpLogForDiagnos();
        }

        // 网络检测
        if (!runnable.isStop) {
            LogUtil.i(context.getString(R.string.check_network));
            isNetNormal = NetworkCheckUtil.checkNetwork(context);
        }

        // RTT（DP）检测
        if (!runnable.isStop) {
            boolean hasVpn = NetworkUtil.isHasVPN();
            boolean isDP = isRttServiceRunning(context);
            if (hasVpn && isDP) {
                LogUtil.i(context.getString(R.string.check_dp));
                DispatchUtil.saveDispatchToFile(context, "dispatchEnd.log");
            }
        }

        // 停止抓包
        DispatchUtil.stopPcap(context);
        return isNetNormal;
    }

    public static boolean isRttServiceRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // When the system service or its service list is unavailable this returns true, so the DP
        // snapshot is attempted rather than skipped.
        if (activityManager == null) {
            return true;
        }
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (serviceList == null)
            return true;
        for (ActivityManager.RunningServiceInfo service : serviceList) {
            if (RttService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void stopDiagnosis() {
        // Only sets the stop flag on the latest run; that run notices it at its next check.
        if (null != runnable) {
            runnable.stopDiagnosis();
        }
    }

    public static boolean IsUIDiagnosisRunning() {
        return uiDiagnosisRunning;
    }

    public static void updateActivity(DoWithDiagnosisResult result) {
        // The run reads this reference at upload time and again when reporting, so a swap made
        // before then decides which callback gets the result.
        if (null != runnable) {
            runnable.resultCallback = new WeakReference<>(result);
        }
    }

    public static class DiagnosisRunnable implements Runnable {
        /**
         * Volatile so that a stop from another thread is seen between the produceLog steps.
         */
        public volatile boolean isStop = false;
        private Context context;
        private WeakReference<DoWithDiagnosisResult> resultCallback;
        private boolean getLog;
        private boolean uploadByMobile;

        DiagnosisRunnable(Context context, boolean getLog, boolean uploadByMobile, DoWithDiagnosisResult result) {
            this.context = context;
            this.getLog = getLog;
            this.uploadByMobile = uploadByMobile;
            resultCallback = new WeakReference<>(result);
        }

        public void run() {
            boolean isNetNormal = false;
            if (getLog) {
                isNetNormal = produceLog(context, this);
            }

            // A stop is honored only between produceLog steps and here. Once zipping starts, the
            // run goes on through the upload.
            if (isStop) {
                LogUtil.i(context.getString(R.string.exit_diagnosis));
                uiDiagnosisRunning = false;
                return;
            }

            // 压缩成zip
            String zipPath = context.getExternalFilesDir(null) + "/" + LOG_ZIP_NAME;
            try {
                ZipUtil.ZipFolder(context.getExternalFilesDir(null) + "/diagnosis/", zipPath);
            } catch (Exception ex) {
                // A failed zip ends the run like the failures below, so no stale or partial
                // archive is uploaded.
                LogUtil.e(ex.getMessage());
                uiDiagnosisRunning = false;
                return;
            }

            // 上传日志
            //获取的url不为空

            String baseUrl = PreferenceUtil.getValue("AUTHURL", "");
            // Each missing precondition below ends the run with the UI flag cleared and no
            // callback invoked.
            if (baseUrl.equals("")) {
                LogUtil.e(context.getString(R.string.get_auth_url_failed));
                uiDiagnosisRunning = false;
                return;
            }
            // Drops the last path segment of the stored auth URL and appends /log/url, e.g.
            // host/api/auth becomes host/api/log/url. A URL with no slash ends the run.
            int last = baseUrl.lastIndexOf("/");
            if (last == -1) {
                uiDiagnosisRunning = false;
                return;
            }
            baseUrl = baseUrl.substring(0, last);
            // 获取log/url
            String url = baseUrl + "/log/url";

            String token = PreferenceUtil.getValue("TOKEN", "");
            if (token.equals("")) {
                LogUtil.e(context.getString(R.string.fail_get_token));
                uiDiagnosisRunning = false;
                return;
            }
            String cpeid = PreferenceUtil.getValue("CPEID", "");
            // orchId stays -1 when no CPEID is stored. A non-numeric CPEID throws
            // NumberFormatException and ends the thread.
            int orchId = -1;
            if (!cpeid.equals("")) {
                orchId = Integer.parseInt(cpeid);
            }
            String customerId = PreferenceUtil.getValue("CUSTOMERID", "");

            File file = new File(zipPath);
            // A missing archive is only logged; its length() is then 0 and the upload is still
            // attempted.
            if (!file.exists()) {
                LogUtil.e(context.getString(R.string.fail_find_log));
            }
            String fileName = "android_diagnosis_" + DateProcessUtils.getCurrentDate() + ".zip";
            long fileSize = file.length();
            HttpClient httpClient = new HttpClient(context);
            boolean hasDiagnosed = httpClient.applyUploadUrl(url, token, customerId, orchId, fileName, fileSize, zipPath, uploadByMobile, resultCallback.get());
            // A failed upload is stored in preferences as DIAGNOSIS_FAIL "1" together with the
            // mobile-upload choice.
            if (!hasDiagnosed) {
                PreferenceUtil.setValue("DIAGNOSIS_FAIL", "1");
                PreferenceUtil.setIsMobileUpload(uploadByMobile);
            }
            if (null != resultCallback.get()) {
                resultCallback.get().doWithDiagnosisResult(isNetNormal, hasDiagnosed);

                // The context must be the CustomApplication whenever a callback is present, or
                // this cast throws. The current activity is likewise cast to BaseActivity.
                CustomApplication app = (CustomApplication) context;
                Activity activity = app.getCurrentActivity();
                if (null != activity) {
                    ((BaseActivity) activity).showDiagnosisResult(isNetNormal, hasDiagnosed, activity);
                }
            }
            uiDiagnosisRunning = false;
        }

        public void stopDiagnosis() {
            // Only sets the flag; the running thread checks it between steps.
            isStop = true;
        }
    }
}
