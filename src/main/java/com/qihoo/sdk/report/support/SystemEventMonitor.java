/*
 * Registers one app-wide BroadcastReceiver for connectivity, screen on/off and four custom
 * actions, and keeps the set of SystemEventListeners that EventDispatchTask notifies. Connectivity
 * and screen actions are wrapped in an EventDispatchTask and handed to TaskExecutor rather than
 * dispatched inside onReceive. The custom actions directly change QHConfig modes or the report
 * tags. addListener stores the listener and then calls registerReceiver, which registers at most
 * once because of the registered flag.
 */
package com.qihoo.sdk.report.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.task.TaskExecutor;

import java.util.Collection;
import java.util.EventListener;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 系统级别变化监控器,主要监听网络变化,解锁/锁屏
 */

public final class SystemEventMonitor {

    /**
     * The flag is set only after registration succeeds, so a failed attempt leaves it false and
     * the next call tries again.
     */
    private static boolean registered = false;

    /**
     * Being a CopyOnWriteArraySet, adding the same listener again has no effect, and iterating
     * during an add does not fail.
     */
    static Collection listeners = new CopyOnWriteArraySet();

    private static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                // A null action makes the equals call throw; the exception is caught and logged
                // below.
                String action = intent.getAction();
                ReportLogger.logDebug("BM", action);
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ReportLogger.logDebug("BM", "网络状态已经改变");
                    TaskExecutor.getInstance(context).execute(new EventDispatchTask(context, action));
                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    ReportLogger.logDebug("BM", "屏幕已解锁");
                    TaskExecutor.getInstance(context).execute(new EventDispatchTask(context, action));
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    ReportLogger.logDebug("BM", "已锁屏");
                    TaskExecutor.getInstance(context).execute(new EventDispatchTask(context, action));
                } else if (action.equals("ACTION__MANUAL_MODE")) {
                    // If the extra is missing, enable defaults to false, so sending the action
                    // without it turns the mode off.
                    boolean enable = intent.getBooleanExtra("enable", false);
                    QHConfig.setDefaultManualModel(context, enable);
                } else if (action.equals("ACTION_SAFE_MODEL")){
                    boolean enable = intent.getBooleanExtra("enable", false);
                    QHConfig.setDefaultSafeModel(context, enable);
                } else if ( action.equals("ACTION_SET_TAG")) {
                    String value = intent.getStringExtra("value");
                    ReportLogger.setTag(context.getApplicationContext(), value);
                } else if(action.equals("ACTION_SET_EXT_TAGS")) {
                    // A missing "key" extra defaults to index 0.
                    int index = intent.getIntExtra("key", 0);
                    String value = intent.getStringExtra("value");
                    ReportLogger.setExtTag(context.getApplicationContext(),value, index);
                }
            } catch (Throwable e) {
                ReportLogger.logError("BM", "onReceive", e);
            }
        }
    };

    public static void registerReceiver(Context context) {
        ReportLogger.logDebug("BM", "StartRegisterReceiver:" + registered + ",listeners.size:" + listeners.size());
        if (!registered) {
            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction("ACTION_SAFE_MODEL");
                intentFilter.addAction("ACTION__MANUAL_MODE");
                intentFilter.addAction("ACTION_SET_TAG");
                intentFilter.addAction("ACTION_SET_EXT_TAGS");
                // From API 33 on, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of
                // this receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The receiver is registered on the application context, so it is not tied to
                    // the lifetime of the context the caller passed in.
                    context.getApplicationContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // Before Android 13 only holders of the app's signature permission (and the system) can send to it.
                    context.getApplicationContext().registerReceiver(receiver, intentFilter,
                            context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
                }
                registered = true;
            } catch (Throwable e) {
                ReportLogger.logError("BM", "registerBroadcastReceiver", e);
            }
        }
        ReportLogger.logDebug("BM", "EndRegisterReceiver:" + registered + ",listeners.size:" + listeners.size());
    }

    public static void addListener(Context context, SystemEventListener listener) {
        // The listener is added before registration, so it is already in the set when the first
        // event is dispatched.
        listeners.add(listener);
        registerReceiver(context);
    }

    public interface SystemEventListener extends EventListener {

        void onScreenOff();

        void onConnectivityChanged(boolean isConnected, int level);

        void onScreenOn(boolean isConnected, int level);
    }

}
