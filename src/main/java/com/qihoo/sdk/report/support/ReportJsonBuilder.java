/*
 * Builds the JSON payloads the reporting code sends: error logs, stack traces, a header record
 * with an fs value, per-event records and session records. Most builders catch every Throwable and
 * log it through ReportLogger, then return whatever fields were added before the failure, so
 * callers can receive a partly filled object. buildEventJson instead lets JSONException propagate.
 * After filling its fixed fields, it asks the optional A/B test API on QHStatAgent for test ids.
 */
package com.qihoo.sdk.report.support;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.qihoo.sdk.report.AbTestTag;
import com.qihoo.sdk.report.QHStatAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用JSON构造函数集合
 */
public final class ReportJsonBuilder {

    /**
     * 构造错误日志相关数据
     *
     * @param nativeAttachments
     *            日志内容,isWholeLog=true 时同时附带其 CRC32
     * @param level
     *            报错等级
     * @param activity
     *            activity的名称
     * @param timeMills
     *            时间
     * @param vn
     *            APP版本号
     * @param isWholeLog
     *            {@code true}表示完整的错误日志
     * @return 返回JSONObject对象
     */
    public static JSONObject buildLogJson(String nativeAttachments,
            String level, String activity, long timeMills,
            String vn, boolean isWholeLog) {

        JSONObject logJson = new JSONObject();
        try {
            if (isWholeLog) {
                CRC32 crc32 = new CRC32();
                // getBytes uses the platform default charset, so the CRC covers those bytes. A
                // null nativeAttachments throws here, is caught, and yields an empty object
                // because nothing has been added yet.
                crc32.update(nativeAttachments.getBytes());

                logJson.put("crc", crc32.getValue());
            }
            logJson.put("isWholeLog", isWholeLog);
            logJson.put("native", nativeAttachments);
            logJson.put("time", timeMills);
            logJson.put("level", level);
            logJson.put("activity", activity);
            JsonFields.putSafe(logJson, "vn", vn);
        } catch (JSONException e) {
            ReportLogger.logError("JSON", "JSON", e);
        } catch (Throwable e) {
            ReportLogger.logError("JSON", "", e);
        }
        return logJson;
    }

    /**
     * 构造堆栈日志相关数据
     *
     * @param stackInfo
     *            堆栈信息
     * @param nativeAttachments
     *            logcat 日志,可为空
     * @param level
     *            报错等级
     * @param activity
     *            Activity的名称
     * @param timeMills
     *            时间
     * @param vn
     *            APP版本号
     * @return 返回JSONObject对象
     */
    public static JSONObject stacktrace(String stackInfo,
            String nativeAttachments, String level, String activity, long timeMills, String vn) {

        JSONObject logJson = new JSONObject();
        try {
            // The logcat field is left out when nativeAttachments is null or empty.
            if(!TextUtils.isEmpty(nativeAttachments)) {
                logJson.put("logcat", URLEncoder.encode(nativeAttachments, "utf-8"));
            }

            // The stack trace is URL-encoded as UTF-8, so spaces become "+". A null stackInfo
            // throws here and leaves at most the logcat field in the result.
            logJson.put("stacktrace", URLEncoder.encode(stackInfo, "utf-8"));
            logJson.put("time", timeMills);
            logJson.put("level", level);
            logJson.put("activity", activity);
            JsonFields.putSafe(logJson, "vn", vn);
        } catch (JSONException e) {
            ReportLogger.logError("JSON", "JSON", e);
        } catch (UnsupportedEncodingException e) {
            ReportLogger.logError("JSON", "Unsupported", e);
        } catch (Throwable e) {
            ReportLogger.logError("JSON", "", e);
        }
        return logJson;
    }

    /**
     * 构造带 fs 字段的头信息数据
     *
     * @param context
     *            上下文
     * @param fs
     *            写入头信息的 fs 值
     * @return 返回JSONObject对象
     */
    public static JSONObject buildFsJson(Context context, long fs) {
        // The header is built outside the try, so an exception from HeaderBuilder or getHeaderKey
        // reaches the caller instead of being logged.
        JSONObject headerJson = HeaderBuilder.build(context, ReportLogger.getHeaderKey(context));
        JSONObject stats = new JSONObject();
        try {
            JsonFields.putSafe(headerJson, "fs", fs);
            stats.put("header", headerJson);
            // The type is fixed at 2 for this fs/header record.
            stats.put("type", 2);
        } catch (Throwable e) {
            ReportLogger.logError("JSON", "", e);
        }
        return stats;
    }

    public static JSONObject buildEventJson(Context context, String id,
            String label, Map<String, Object> seg, int du, String abt, AbTestTag abTestTag, long currentTimeMillis) throws JSONException {
        JSONObject jsonEvent = new JSONObject();
        jsonEvent.put("time", currentTimeMillis);
        jsonEvent.put("key", id);
        jsonEvent.put("label", label);
        // The du argument is stored under the key "acc".
        jsonEvent.put("acc", du);
        // Segments are added only when seg is non-null and non-empty, and each value is put into
        // JSON as-is.
        if(seg != null && seg.size()> 0) {
            JSONObject segments = new JSONObject();
            for (String key : seg.keySet()) {
                segments.put(key, seg.get(key));
            }
            jsonEvent.put("seg", segments);
        }
        int ne = ReportLogger.getNeValue(context);
        JsonFields.putSafe(jsonEvent, "ne", ne);

        String sessionId = SessionManager.getSessionId(context);
        JsonFields.putSafe(jsonEvent, "session", sessionId);
        // "$r" is a fresh random number from 0 to 99 for each event.
        JsonFields.putSafe(jsonEvent, "$r", new Random().nextInt(100));
        // The process name, pid and tid are joined by underscores, so a process with pid 1234 on
        // thread 1240 gives "<name>_1234_1240".
        JsonFields.putSafe(jsonEvent, "pti", ReportLogger.getProcessName(Process.myPid()) + "_" + Process.myPid() + "_" + Process.myTid());
        if (!TextUtils.isEmpty(abt)) {
            // The "ab" key gets the AbTestTag object itself here, whereas buildSessionJson stores
            // its name().
            JsonFields.putSafe(jsonEvent, "abt", abt);
            JsonFields.putSafe(jsonEvent, "ab", abTestTag);
        }
        // This runs last, and its own catch keeps an A/B lookup failure from losing the already
        // built event.
        attachAbTest(context, jsonEvent, id);
        return jsonEvent;
    }

    private static void attachAbTest(Context context, JSONObject jsonEvent, String id) {
        try {
            if (QHStatAgent.qhABTestAPI == null) {
                ReportLogger.logDetail("JSON", "qhABTestAPI is null return ", null);
                return;
            }
            String abTestJsonStr = QHStatAgent.qhABTestAPI.getAbTestInfo(context, id);
            // The API returns JSON text for this event id; null or empty text means no A/B fields
            // are added.
            if (TextUtils.isEmpty(abTestJsonStr)) {
                return;
            }
            JSONObject abTestJson = new JSONObject(abTestJsonStr);
            String testId = abTestJson.optString("testId");
            String planId = abTestJson.optString("planId");
            boolean isTest = abTestJson.optBoolean("isTest", false);
            // Both ids are required; if either is missing, nothing is added, and isTest is written
            // as 1 only when true.
            if (TextUtils.isEmpty(testId) || TextUtils.isEmpty(planId)) {
                return;
            }
            JsonFields.putSafe(jsonEvent, "testId", testId);
            JsonFields.putSafe(jsonEvent, "planId", planId);
            if (isTest) {
                JsonFields.putSafe(jsonEvent, "isTest", 1);
            }
        } catch (Throwable e) {
            ReportLogger.logError("JSON", "", e);
        }
    }

    public static JSONObject buildSessionJson(String activities, long start_millis,
            long end_millis, long duration, String label, String abt, AbTestTag abTestTag) {

        JSONObject jsonSession = new JSONObject();
        try {
            jsonSession.put("start_millis", start_millis);
            jsonSession.put("end_millis", end_millis);
            jsonSession.put("duration", duration);
            jsonSession.put("activities", activities);
            jsonSession.put("label", label);
            if (!TextUtils.isEmpty(abt)) {
                JsonFields.putSafe(jsonSession, "abt", abt);
                // The session record stores the tag's enum name, not the object.
                JsonFields.putSafe(jsonSession, "ab", abTestTag.name());
            }
        } catch (Throwable e) {
            ReportLogger.logError("JSON", "", e);
        }
        return jsonSession;
    }
}
