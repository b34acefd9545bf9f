/*
 * Thin layer over SharedPreferences. put picks the typed setter from the value's runtime type and
 * scopes the key through ExtraTagStore.buildKey. The getters return the caller's default instead
 * of throwing.
 */
package com.qihoo.sdk.report.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the agent's preferences; a prefix scopes a key.
 */
public final class PrefStore {

    /**
     * isSave2Remote: kept for the callers; there is one preferences file, so every value is saved to it.
     */
    public static void put(String prefix, SharedPreferences prefs, String key, Object value, boolean isSave2Remote) {
        String name = ExtraTagStore.buildKey(prefix, key);
        SharedPreferences.Editor editor = prefs.edit();
        // A null value removes the key instead of storing anything.
        if (value == null) {
            editor.remove(name);
        } else if (value instanceof Long) {
            editor.putLong(name, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else {
            // Any other type is stored as its text: an Integer 5 is saved as "5" and can then only
            // be read back as a string.
            editor.putString(name, value.toString());
        }
        // apply() updates memory now and writes the file later, so puts never block on disk.
        editor.apply();
    }

    public static long getLong(SharedPreferences prefs, String key, Long defaultValue) {
        try {
            // A value stored under another type makes getLong throw ClassCastException, which
            // gives the default. The key is used as given, without a prefix.
            return prefs.getLong(key, defaultValue);
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    public static String getString(String prefix, SharedPreferences prefs, String key, String defaultValue, boolean fromRemote) {
        try {
            return prefs.getString(ExtraTagStore.buildKey(prefix, key), defaultValue);
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    public static void remove(SharedPreferences prefs, String key) {
        // The key is used as given, without the prefix scoping that put applies.
        prefs.edit().remove(key).apply();
    }

    public static String readString(Context context, String key, String defaultValue) {
        // Reads from the agent's own file with no prefix.
        return getString(null, ReportConfig.getPrefs(context), key, defaultValue, false);
    }
}
