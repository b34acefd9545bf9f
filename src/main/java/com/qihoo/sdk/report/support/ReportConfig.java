/*
 * Names the one private preferences file that QHConfig and PrefStore share.
 */
package com.qihoo.sdk.report.support;

import android.content.Context;
import android.content.SharedPreferences;

public final class ReportConfig {

    private static final String PREFS_NAME = "qh_report_prefs";

    /**
     * The agent's one preferences file.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
