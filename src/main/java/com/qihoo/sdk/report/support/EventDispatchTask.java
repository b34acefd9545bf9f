/*
 * Runs as a ReportTask handed to TaskExecutor and fans one system broadcast action out to every
 * listener registered in SystemEventMonitor. Network state is read once per dispatch and passed to
 * each listener. An exception from any listener stops the remaining listeners and is only logged.
 */
package com.qihoo.sdk.report.support;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.qihoo.sdk.report.ReportTask;

import java.util.Iterator;

final class EventDispatchTask extends ReportTask {

    final Context context;
    final String action;

    EventDispatchTask(Context context, String action) {
        super(false);
        this.context = context;
        this.action = action;
    }

    @Override
    public final void dispatchEvent() {
        try {
            // Both values are read before the loop, so every listener sees the same snapshot even
            // if connectivity changes during dispatch.
            final int networkLevel = ReportLogger.getNetworkLevel(context);
            final boolean isConnected = ReportLogger.isNetworkConnected(context);

            // The set is a CopyOnWriteArraySet, so this iterates over a snapshot; listeners added
            // during dispatch are not called this round.
            for (Iterator<SystemEventMonitor.SystemEventListener> it = SystemEventMonitor.listeners.iterator(); it.hasNext();) {
                final SystemEventMonitor.SystemEventListener listener = it.next();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    listener.onConnectivityChanged(isConnected, networkLevel);
                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    listener.onScreenOn(isConnected, networkLevel);
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    listener.onScreenOff();
                }
            }
        } catch (Throwable e) {
            ReportLogger.logError("BM", "", e);
        }

    }

}
