/*
 * Checks a release server for a newer version of the host app, downloads the offered package and
 * reports both the finished download and the later install. configUpdateInfo must run first: it
 * fills the static key and addresses from manifest meta-data, registers one receiver for download
 * and package broadcasts, and posts message 2 to start checking. Each FindUpdateTask runs off the
 * main thread and posts message 0 (offer), 1 (failure) or 2 (next check) to the handler. It leaves
 * the offer in appInfo for updateApp, whose download id the receiver later matches.
 */
package com.jalnotra.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.jalnotra.update.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 应用更新：按服务器给出的时间表检查新版本，下载、安装并上报。
 * 设置（AndroidManifest.xml 的 meta-data）：KYUPDATE_APPKEY 与 KYUPDATE_SERVER（服务器地址，以 / 结尾）。
 */
public final class KyUpdate {

    /**
     * Held in a static field, so it is shared by all callers; the tests show that under WIFIONLY
     * on a mobile connection no further check gets scheduled.
     */
    public enum UpdateEnvironment {
        DEFAULT, WIFIONLY
    }

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * Replaced by the application context on every getInstance call; the three static strings
     * below stay null until configUpdateInfo reads the manifest.
     */
    static Context appContext;
    static String appKey;
    static String appInstallUrl;
    static String appGotUrl;
    private static KyUpdate instance;
    private static UpdateEnvironment updateEnvironment = UpdateEnvironment.DEFAULT;

    String findUrl;
    boolean modeForce;
    /** 服务器给出的提醒间隔（uploadinterval_time）的单位：一天 */
    final int notifyIntervalSeconds = 24 * 60 * 60;
    KyUpdateInterface listener;
    private final UpdateHandler handler = new UpdateHandler(this);
    private final UpdateRec updateRec = new UpdateRec();
    /**
     * Written on the check's worker thread and read by updateApp on another, hence volatile; null
     * until a check delivers an offer.
     */
    private volatile AppInfo appInfo;
    /**
     * Holds only the latest enqueued download; the receiver ignores completions with any other id.
     */
    private long downloadId = -1;

    private KyUpdate() {
    }

    public static synchronized KyUpdate getInstance(Context context) {
        appContext = context.getApplicationContext();
        if (instance == null) {
            instance = new KyUpdate();
        }
        return instance;
    }

    public static void setUpdateEnvironment(UpdateEnvironment environment) {
        updateEnvironment = environment;
    }

    public static UpdateEnvironment getUpdateEnvironment() {
        return updateEnvironment;
    }

    public void setUpdateListener(KyUpdateInterface listener) {
        this.listener = listener;
    }

    /** 读取设置，注册接收器，并安排第一次检查 */
    public void configUpdateInfo() {
        try {
            Bundle settings = appContext.getPackageManager().getApplicationInfo(
                    appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            appKey = settings.getString("KYUPDATE_APPKEY");
            String server = settings.getString("KYUPDATE_SERVER");
            findUrl = server + "find";
            appInstallUrl = server + "install";
            appGotUrl = server + "got";
        } catch (PackageManager.NameNotFoundException e) {
            CommonUtils.logError("no settings", e);
            return;
        }
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addDataScheme("package");
        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 registerReceiver takes an export flag; both filters share one receiver,
        // which tells them apart by action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(updateRec, packageFilter, Context.RECEIVER_EXPORTED);
            appContext.registerReceiver(updateRec, downloadFilter, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(updateRec, packageFilter);
            appContext.registerReceiver(updateRec, downloadFilter);
        }
        // Message 2 is what a finished check sends with the server's next value; 0 takes that
        // value's place for the first check.
        handler.obtainMessage(2, 0).sendToTarget();
    }

    public void unRegReciver(Context context) {
        context.getApplicationContext().unregisterReceiver(updateRec);
    }

    /** 下载服务器提供的新版本 */
    public void updateApp() {
        // Needs appInfo from an earlier successful check; the notification title reads, for
        // example, net.ixnomex.android 9.9.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(appInfo.downUrl));
        request.setMimeType(APK_TYPE);
        request.setTitle(appContext.getPackageName() + " " + appInfo.getAppVer());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadId = ((DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    static void setModeForce(KyUpdate updater, boolean force) {
        updater.modeForce = force;
    }

    /** 记下本次检查的时间（秒） */
    static void saveCheckTime(Context context) {
        // Uses the preferences file named by appKey, the same one FindUpdateTask writes
        // uploadinterval_time to and reads lastupload_time from.
        context.getSharedPreferences(appKey, Context.MODE_PRIVATE).edit()
                .putLong("uploadreq_time", System.currentTimeMillis() / 1000).commit();
    }

    /** 请求内容：检查（check）或上报（report） */
    static String getApplyInfo(Context context, boolean check) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CommonUtils.logError("no package info", e);
        }
        // For the test app this yields
        // appkey=ixnomex-android&package=net.ixnomex.android&vercode=14&vername=1.4&action=check.
        // An empty vername is sent if the lookup failed, and both reports use action=report,
        // differing only in address.
        return "appkey=" + Uri.encode(appKey) + "&package=" + Uri.encode(context.getPackageName())
                + "&vercode=" + CommonUtils.getVersionCode(context) + "&vername=" + Uri.encode(versionName)
                + "&action=" + (check ? "check" : "report");
    }

    /** 向 url 提交请求，返回服务器的回答；失败时为 null */
    static String getResponse(Context context, String url, String applyInfo) {
        // Both this early return and any IOException, including an HTTP error status raised by
        // getInputStream, end as null.
        if (!CommonUtils.isNetworkAvailable(context)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // setDoOutput turns the request into a POST carrying the form body; the 10 s limits
            // bound how long a worker thread blocks.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(applyInfo.getBytes("utf-8"));
            out.close();
            return CommonUtils.readStreamAsString(connection.getInputStream());
        } catch (IOException e) {
            CommonUtils.logError("request failed: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** 向服务器查询新版本 */
    final class FindUpdateTask implements Runnable {
        private final String url;
        private final String applyInfo;
        private final boolean force;

        FindUpdateTask(String url, String applyInfo, boolean force) {
            this.url = url;
            this.applyInfo = applyInfo;
            this.force = force;
        }

        @Override
        public void run() {
            // Runs on a worker thread. Every failure returns without message 2, so no next check
            // follows it: no answer sends arg1 -1, a nonzero code sends that code with msg, and
            // bad or incomplete JSON sends -2.
            String answer = getResponse(appContext, url, applyInfo);
            if (answer == null) {
                handler.obtainMessage(1, -1, 0, "no answer from " + url).sendToTarget();
                return;
            }
            try {
                JSONObject json = new JSONObject(answer);
                int code = json.getInt("code");
                if (code != 0) {
                    handler.obtainMessage(1, code, 0, json.optString("msg")).sendToTarget();
                    return;
                }
                SharedPreferences preferences = appContext.getSharedPreferences(appKey, Context.MODE_PRIVATE);
                preferences.edit().putInt("uploadinterval_time", json.getInt("interval")).commit();
                JSONObject app = json.optJSONObject("app");
                // An offer is announced when force is set or the time in seconds has reached
                // lastupload_time. With nothing stored that value is 0, so a first offer always
                // passes.
                if (app != null && (force
                        || System.currentTimeMillis() / 1000 >= preferences.getLong("lastupload_time", 0))) {
                    appInfo = new AppInfo(app.getString("date"), app.getString("version"),
                            app.getString("size"), app.getString("log"), app.getString("url"));
                    handler.obtainMessage(0, appInfo).sendToTarget();
                }
                // Posted last, after any offer, so the next check is the final message of a
                // successful check.
                handler.obtainMessage(2, json.getLong("next")).sendToTarget();
            } catch (JSONException e) {
                CommonUtils.logError("bad answer from " + url, e);
                handler.obtainMessage(1, -2, 0, e.getMessage()).sendToTarget();
            }
        }
    }

    /** 下载完成时上报并打开安装程序；本应用安装后上报 */
    final class UpdateRec extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // getUriForDownloadedFile gives null for a download that did not succeed, so that
                // case neither reports nor opens the installer.
                Uri file = id == downloadId
                        ? ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getUriForDownloadedFile(id)
                        : null;
                if (file != null) {
                    new Thread(new SendGotRequestTask(this, context)).start();
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(file, APK_TYPE);
                    // NEW_TASK is required when starting an activity from a non-activity context;
                    // the read grant lets the installer open the content URI.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(install);
                }
            } else if (context.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
                // Reached for package broadcasts, whose data is package:<name>; only this app's
                // own add or replace gets here and is reported.
                new Thread(new SendInstallRequestTask(this, context)).start();
            }
        }
    }
}
