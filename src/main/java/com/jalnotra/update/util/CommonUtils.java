/*
 * Static helpers for the updater: proportional scaling, the installed version code, reading a
 * stream into a string, error logging, and a network check that honours the Wi-Fi-only setting.
 */
package com.jalnotra.update.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.jalnotra.update.KyUpdate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 工具类
 */
public final class CommonUtils {

    /**
     * 按比例缩放
     */
    public static int scale(int size, double s) {
        // Non-positive factors leave size unchanged; the cast truncates, so 10 with 0.25 gives 2.
        if (s > 0)
            return (int) (size * s);
        else
            return size;
    }

    /**
     * 获取应用程序版本号
     */
    public static int getVersionCode(Context context) {
        // Stays 0 if the package cannot be found, so callers see version 0 on failure.
        int versionCode = 0;
        PackageManager manager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 读取某流为字符串
     */
    public static String readStreamAsString(InputStream response)
            throws IOException {
        StringBuilder builder = new StringBuilder();
        // Lines are joined without their terminators, so "a", newline, "b" reads as "ab"; the
        // stream is not closed here, so the caller closes it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(response, "utf-8"));
        String line = reader.readLine();
        while (line != null) {
            builder.append(line);
            line = reader.readLine();
        }

        return builder.toString();
    }

    public static void logError(String msg, Throwable t) {
    	Log.e("KyUpdate 1.0.1", msg, t);
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null)
            return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which falls through to false.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            // 仅限 WIFI 时，移动网络视为不可用
            if (KyUpdate.getUpdateEnvironment() == KyUpdate.UpdateEnvironment.WIFIONLY && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                return false;
            // Any other connection type counts as usable when isAvailable reports it.
            return networkInfo.isAvailable();
        }
        return false;
    }
}
