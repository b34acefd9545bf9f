/*
 * Gives one session id per process: a random UUID made on first use and held statically.
 */
package com.qihoo.sdk.report.support;

import android.content.Context;

import java.util.UUID;

public final class SessionManager {

    private static String sessionId;

    /**
     * The id of the current session, made at its first use in the process.
     */
    public static synchronized String getSessionId(Context context) {
        // The method is synchronized, so concurrent first callers all get the same id.
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }
}
