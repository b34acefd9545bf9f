/*
 * Builds the header on each call from the current appkey, channel, package, version, model, OS
 * release and stored tags. Every field goes through JsonFields.putSafe, so one failing field
 * doesn't lose the rest.
 */
package com.qihoo.sdk.report.support;

import android.content.Context;
import android.os.Build;

import com.qihoo.sdk.report.QHStatAgent;

import org.json.JSONObject;

/**
 * The header sent with every report.
 */
public final class HeaderBuilder {

    /**
     * ReportLogger.setTag stores under the same key, so a tag set there shows up in the next
     * header.
     */
    static final String KEY_TAG = "tag";

    public static JSONObject build(Context context, String appkey) {
        JSONObject header = new JSONObject();
        JsonFields.putSafe(header, "appkey", appkey);
        JsonFields.putSafe(header, "channel", QHStatAgent.getChannel());
        JsonFields.putSafe(header, "package", context.getPackageName());
        try {
            // If the version lookup fails, the error is logged and the header goes out without
            // "vn".
            JsonFields.putSafe(header, "vn", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Throwable e) {
            ReportLogger.logError("Header", "versionName", e);
        }
        JsonFields.putSafe(header, "model", Build.MODEL);
        JsonFields.putSafe(header, "os", "Android " + Build.VERSION.RELEASE);
        // org.json's put with a null value leaves the key out, so the header has no "tag" when
        // none is stored.
        JsonFields.putSafe(header, KEY_TAG, ExtraTagStore.getString(context, KEY_TAG, null));
        String[] extTags = ExtraTagStore.getHeaderExtTags(context);
        for (int i = 0; i < extTags.length; i++) {
            // The tags are numbered from 1: the tag at index 0 is sent as "ext_tag1".
            JsonFields.putSafe(header, "ext_tag" + (i + 1), extTags[i]);
        }
        return header;
    }
}
