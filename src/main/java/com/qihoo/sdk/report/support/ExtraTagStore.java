/*
 * Stores long and string settings in preferences through PrefStore, with two static in-memory maps
 * in front so repeated reads skip the preference lookup. Writes go to both the cache and
 * PrefStore. Reads check the cache first and fall back to PrefStore, caching only results that
 * differ from the caller's default. Header extension tags are strings stored under numbered keys.
 * Both maps are plain HashMaps shared by all callers with no locking.
 */
package com.qihoo.sdk.report.support;

import android.content.Context;

import java.util.HashMap;

/**
 * 带内存缓存的键值存取,含外部扩展标签
 */
public final class ExtraTagStore {

    private static HashMap<String, Long> longCache = new HashMap<String, Long>();
    private static HashMap<String, String> stringCache = new HashMap<String, String>();

    /**
     * A null prefix leaves the key unchanged; otherwise the two are joined directly, so prefix
     * "a_" and key "b" give "a_b".
     */
    static String buildKey(String prefix, String key) {
        String localKey = key;
        if (prefix != null) {
            localKey = prefix + key;
        }
        return localKey;
    }

    public static void putLong(Context context, String key, long value) {
        String cacheKey = buildKey(null, key);
        longCache.put(cacheKey, value);
        // Long writes always use no prefix and pass true as PrefStore's last flag.
        PrefStore.put(null, ReportConfig.getPrefs(context), key, value, true);

    }

    public static long getLong(Context context, String key, long defaultValue) {
        String cacheKey = buildKey(null, key);
        if (longCache.containsKey(cacheKey)) {
            return longCache.get(cacheKey);
        }
        long value = PrefStore.getLong(ReportConfig.getPrefs(context), key, defaultValue);
        // A stored value equal to defaultValue is never cached, so with default 0 and a stored 0
        // every call reads PrefStore again.
        if (value != defaultValue) {
            longCache.put(cacheKey, value);
        }
        return value;
    }

    public static void putScopedString(String prefix, Context context, String key, String value, boolean isSave2Remote) {
        String cacheKey = buildKey(prefix, key);
        stringCache.put(cacheKey, value);
        PrefStore.put(prefix, ReportConfig.getPrefs(context), key, value, isSave2Remote);
    }

    public static void putString(Context context, String key, String value) {
        putScopedString(null, context, key, value, true);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getScopedString(null, context, key, defaultValue, true);
    }

    public static String getScopedString(String prefix, Context context, String key, String defaultValue,
            boolean fromRemote) {
        String cacheKey = buildKey(prefix, key);
        // A cached entry is returned even if fromRemote differs from the flag used when the entry
        // was cached.
        if (stringCache.containsKey(cacheKey)) {
            return stringCache.get(cacheKey);
        }
        String value = PrefStore.getString(prefix, ReportConfig.getPrefs(context), key, defaultValue, fromRemote);
        // This compares references, not text. A value is cached whenever PrefStore returns a
        // different String object than defaultValue, even when the contents are equal.
        if (value != defaultValue) {
            stringCache.put(cacheKey, value);
        }
        return value;
    }

    public static void removeKey(Context context, String key) {
        String cacheKey = buildKey(null, key);
        longCache.remove(cacheKey);
        // Only the unprefixed cache entries are removed; scoped strings cached under prefix+key
        // stay in stringCache.
        stringCache.remove(cacheKey);
        PrefStore.remove(ReportConfig.getPrefs(context), key);
    }

    /**
     * Only memory is cleared and preferences stay as they are, so the next reads reload from
     * storage.
     */
    public static void clearAll() {
        longCache.clear();
        stringCache.clear();
    }

    //从0开始
    private static String headerExtKey(int index) {
        // Index 0 maps to "header_ext_tag1" and index 9 to "header_ext_tag10".
        return "header_ext_tag" + (index + 1);
    }

    public static void setHeaderExtTag(Context context, String value, int index) {
        putString(context, headerExtKey(index), value);
    }

    public static String[] getHeaderExtTags(Context context) {
        String[] tags = new String[10];
        for (int i = 0; i < 10; i++) {
            // PrefStore.readString is called directly, bypassing stringCache, so the result
            // reflects storage. The array is always 10 long, and slots with no stored tag stay
            // null.
            String tag = PrefStore.readString(context, headerExtKey(i), null);
            if (tag != null) {
                tags[i] = tag;
            }
        }
        return tags;
    }

}
