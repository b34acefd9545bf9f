/*
 * Holds the agent's log and a few helpers beside it. Debug and detail lines appear only after
 * setLoggingEnabled(true), while errors are always logged. Every tag starts with "QHStat_". setTag
 * and setExtTag store values that HeaderBuilder puts into each header. The network level is read
 * from ConnectivityManager, and the process name from /proc.
 */
package com.qihoo.sdk.report.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.qihoo.sdk.report.QHConfig;

import java.io.FileInputStream;

/**
 * The agent's log, tags and network state.
 */
public final class ReportLogger {

    private static final String TAG = "QHStat_";

    /**
     * Off until QHStatAgent.setLoggingEnabled turns it on.
     */
    private static boolean loggingEnabled = false;

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void logDebug(String tag, String msg) {
        if (loggingEnabled) {
            Log.d(TAG + tag, msg);
        }
    }

    public static void logDetail(String tag, String msg, Throwable e) {
        if (loggingEnabled) {
            Log.v(TAG + tag, msg, e);
        }
    }

    public static void logError(String tag, String msg, Throwable e) {
        // Not gated, so failures show even when logging is off.
        Log.e(TAG + tag, msg, e);
    }

    public static void setTag(Context context, String tag) {
        ExtraTagStore.putString(context, HeaderBuilder.KEY_TAG, tag);
    }

    public static void setExtTag(Context context, String value, int index) {
        ExtraTagStore.setHeaderExtTag(context, value, index);
    }

    /**
     * 0 with no connection, 1 for mobile, 2 for wifi, 3 for any other network.
     */
    public static int getNetworkLevel(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Having no active network and having one that isn't connected both count as offline.
            if (info == null || !info.isConnected()) {
                return 0;
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 1;
            }
            // Any type other than mobile or wifi, for example ethernet, gives 3.
            return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 3;
        } catch (Throwable e) {
            logError("Net", "getNetworkLevel", e);
            // A failure, for example when the connectivity service can't be read, is treated as
            // offline.
            return 0;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        return getNetworkLevel(context) > 0;
    }

    public static int getNeValue(Context context) {
        return getNetworkLevel(context);
    }

    public static String getHeaderKey(Context context) {
        // The header key is the appkey set in QHConfig; context is not consulted.
        return QHConfig.getAppkey();
    }

    public static String getProcessName(int pid) {
        try (FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            byte[] buffer = new byte[256];
            // cmdline holds the arguments separated by NUL bytes. At most 256 bytes are read, and
            // the name stops at the first NUL.
            int n = in.read(buffer);
            int end = 0;
            // For an empty file, read returns -1 and the loop never runs, so the name is "".
            while (end < n && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end, "UTF-8");
        } catch (Throwable e) {
            return "";
        }
    }
}
