/*
 * Single helper that turns a failed JSON put into a log line, so callers keep building.
 */
package com.qihoo.sdk.report.support;

import org.json.JSONObject;

public final class JsonFields {

    /**
     * Puts the value, logging instead of throwing when it can't.
     */
    public static void putSafe(JSONObject json, String key, Object value) {
        try {
            // org.json throws for some values, for example a NaN or infinite double.
            json.put(key, value);
        } catch (Throwable e) {
            ReportLogger.logError("JSON", key, e);
        }
    }
}
