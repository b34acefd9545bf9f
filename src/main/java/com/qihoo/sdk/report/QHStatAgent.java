/*
 * Sends statistics to the report server. onEvent and onPause build a payload, and send wraps it
 * with a fresh header under a key naming its kind ("event" or "session"). The POST is queued on
 * TaskExecutor's single thread, so callers never block on the network. Session timing keeps a
 * resume time per activity class name until the matching pause.
 */
package com.qihoo.sdk.report;

import android.app.Activity;
import android.content.Context;

import com.qihoo.sdk.report.support.HeaderBuilder;
import com.qihoo.sdk.report.support.ReportJsonBuilder;
import com.qihoo.sdk.report.support.ReportLogger;
import com.qihoo.sdk.report.support.SystemEventMonitor;
import com.qihoo.sdk.report.task.TaskExecutor;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 统计入口: events and activity sessions go, with the header, to the report server that QHConfig
 * holds, on TaskExecutor's thread.
 */
public final class QHStatAgent {

    /**
     * Set only by a caller that runs A/B tests; its test fields are then added to each event.
     */
    public static ABTestAPI qhABTestAPI = null;

    /**
     * HeaderBuilder puts this into every header; it is "" until set.
     */
    private static String channel = "";
    /**
     * Keyed by class name, so two live instances of one activity class share one slot. Only the
     * synchronized onResume and onPause touch it.
     */
    private static final HashMap<String, Long> resumeTimes = new HashMap<String, Long>();

    public interface ABTestAPI {
        String getAbTestInfo(Context context, String key);
    }

    public static void setChannel(Context context, String name) {
        channel = name;
    }

    public static String getChannel() {
        return channel;
    }

    public static void setLoggingEnabled(boolean enabled) {
        ReportLogger.setLoggingEnabled(enabled);
    }

    public static void init(Context context) {
        SystemEventMonitor.registerReceiver(context);
    }

    public static void onEvent(Context context, String eventId, HashMap<String, String> attrs) {
        try {
            HashMap<String, Object> seg = new HashMap<String, Object>();
            // A null attribute map gives an empty segment rather than an error.
            if (attrs != null) {
                seg.putAll(attrs);
            }
            // The event is stamped with the time of this call, not the time it is sent, and
            // counted once.
            send(context, "event", ReportJsonBuilder.buildEventJson(context, eventId, "", seg, 1, null, null,
                    System.currentTimeMillis()));
        } catch (Throwable e) {
            ReportLogger.logError("Agent", "onEvent", e);
        }
    }

    public static synchronized void onResume(Activity activity) {
        // A second resume before a pause overwrites the start, so the session is timed from the
        // later resume.
        resumeTimes.put(activity.getClass().getName(), System.currentTimeMillis());
    }

    public static synchronized void onPause(Activity activity) {
        String name = activity.getClass().getName();
        Long start = resumeTimes.remove(name);
        // A pause with no recorded resume, such as a second pause in a row, sends nothing.
        if (start == null) {
            return;
        }
        long end = System.currentTimeMillis();
        // The duration is end minus start: a resume at 1000 ms and a pause at 4500 ms report 3500.
        send(activity, "session", ReportJsonBuilder.buildSessionJson(name, start, end, end - start, "", null, null));
    }

    private static void send(Context context, String kind, JSONObject payload) {
        // The header and payload are built on the caller's thread; if either fails, the report is
        // dropped before anything is queued.
        final JSONObject body = new JSONObject();
        try {
            body.put("header", HeaderBuilder.build(context, ReportLogger.getHeaderKey(context)));
            body.put(kind, payload);
        } catch (Throwable e) {
            ReportLogger.logError("Agent", "send", e);
            return;
        }
        // The url is captured now, so a later setReportServer doesn't redirect reports that are
        // already queued.
        final String url = QHConfig.getReportServer().getServerURL();
        TaskExecutor.getInstance(context).execute(new ReportTask(true) {
            @Override
            public void dispatchEvent() {
                // The body is serialised only when the task runs on the task thread.
                post(url, body.toString());
            }
        });
    }

    private static void post(String url, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Connect and read each get 30 seconds before the post fails.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            // getResponseCode makes the request complete and returns the status; the response body
            // is not read.
            ReportLogger.logDebug("Agent", "report " + conn.getResponseCode() + ": " + json);
        } catch (Throwable e) {
            // Any failure, a null url included, is logged and the report is lost; there is no
            // retry.
            ReportLogger.logError("Agent", "post " + url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
