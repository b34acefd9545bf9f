/*
 * Static settings for the report agent. The in-memory fields hold only for the life of the
 * process. The safe and manual defaults go through PrefStore into ReportConfig's preferences file,
 * so they outlast a restart. QHStatAgent reads the report server for each send, and the appkey
 * reaches every header through ReportLogger.getHeaderKey.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.support.PrefStore;
import com.qihoo.sdk.report.support.ReportConfig;

/**
 * 统计配置: the values set here stay for the agent; the safe and manual mode defaults are kept in
 * the agent's preferences.
 */
public final class QHConfig {

    /**
     * Key names inside the agent's preferences file.
     */
    private static final String KEY_SAFE_MODEL = "default_safe_model";
    private static final String KEY_MANUAL_MODEL = "default_manual_model";

    private static String appkey = "";
    private static boolean fileNameUseAppkey = true;
    private static boolean autoCollectNativeCrash = false;
    private static boolean debugMode = false;
    private static boolean timeTickTrigger = true;
    private static String dataBaseName = "";
    private static Object abTestListener = null;
    private static Object netWorkServiceCallBack = null;
    /**
     * Its server url is null until a caller sets one, so reports sent before that fail inside
     * QHStatAgent.post and are logged.
     */
    private static ReportServerAddress reportServer = new ReportServerAddress();

    public static void setAppkey(Context context, String key) {
        appkey = key;
    }

    public static String getAppkey() {
        return appkey;
    }

    public static void setFileNameUseAppkey(boolean use) {
        fileNameUseAppkey = use;
    }

    public static void openAutoCollectNativeCrash() {
        autoCollectNativeCrash = true;
    }

    public static void setDefaultSafeModel(Context context, boolean enable) {
        // The null prefix passes the key to ExtraTagStore.buildKey without a scope. apply()
        // updates the in-memory preferences at once and writes to disk later.
        PrefStore.put(null, ReportConfig.getPrefs(context), KEY_SAFE_MODEL, enable, true);
    }

    public static boolean isDefaultSafeModel(Context context) {
        // False when nothing was ever stored.
        return ReportConfig.getPrefs(context).getBoolean(KEY_SAFE_MODEL, false);
    }

    public static void setDefaultManualModel(Context context, boolean enable) {
        PrefStore.put(null, ReportConfig.getPrefs(context), KEY_MANUAL_MODEL, enable, true);
    }

    public static boolean isDefaultManualModel(Context context) {
        return ReportConfig.getPrefs(context).getBoolean(KEY_MANUAL_MODEL, false);
    }

    public static void setDebugMode(Context context, boolean debug) {
        debugMode = debug;
    }

    public static void setReportServer(ReportServerAddress address) {
        // Replaces the whole address. Sends made afterwards use it, but tasks already queued keep
        // the url they captured.
        reportServer = address;
    }

    public static ReportServerAddress getReportServer() {
        return reportServer;
    }

    public static void setABTestListener(Object listener) {
        abTestListener = listener;
    }

    public static void disableTimeTickTrigger() {
        timeTickTrigger = false;
    }

    public static void setNetWorkServiceCallBack(Object callBack) {
        netWorkServiceCallBack = callBack;
    }

    public static void setDataBaseName(String name) {
        dataBaseName = name;
    }
}
