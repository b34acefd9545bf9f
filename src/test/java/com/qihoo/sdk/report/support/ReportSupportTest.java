/*
 * Covers two parts of the report support. ExtraTagStore caches values over the agent's preferences
 * file. ReportJsonBuilder builds the JSON for logs, stack traces, fs, events and sessions. setUp
 * clears the store's cache before each test, so values cached by another test cannot leak in.
 */
package com.qihoo.sdk.report.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.sdk.report.AbTestTag;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;

import java.util.Collections;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tag store and the JSON that the agent sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportSupportTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The same preferences file the store writes to, so the test can change values behind the
        // cache.
        prefs = ReportConfig.getPrefs(context);
        ExtraTagStore.clearAll();
    }

    @Test
    public void tagStoreCachesValuesOverOnePreferencesFile() {
        ExtraTagStore.putLong(context, "n", 5);
        assertEquals(5, prefs.getLong("n", 0));
        prefs.edit().putLong("n", 9).commit();
        // The direct edit is not seen: the cached 5 wins until clearAll drops the cache and 9 is
        // read from the file.
        assertEquals(5, ExtraTagStore.getLong(context, "n", 0));
        ExtraTagStore.clearAll();
        assertEquals(9, ExtraTagStore.getLong(context, "n", 0));

        // A default read is not cached.
        assertEquals(-1, ExtraTagStore.getLong(context, "later", -1));
        prefs.edit().putLong("later", 3).commit();
        assertEquals(3, ExtraTagStore.getLong(context, "later", -1));

        ExtraTagStore.putString(context, "s", "a");
        // The scoped key is the prefix plus the key, p_s, which is kept apart from the plain key
        // s.
        ExtraTagStore.putScopedString("p_", context, "s", "b", true);
        assertEquals("a", ExtraTagStore.getString(context, "s", null));
        assertEquals("b", ExtraTagStore.getScopedString("p_", context, "s", null, true));
        assertEquals("b", prefs.getString("p_s", null));

        ExtraTagStore.removeKey(context, "s");
        assertEquals("gone", ExtraTagStore.getString(context, "s", "gone"));
        assertFalse(prefs.contains("s"));

        ExtraTagStore.setHeaderExtTag(context, "first", 0);
        ExtraTagStore.setHeaderExtTag(context, "last", 9);
        String[] tags = new String[10];
        tags[0] = "first";
        tags[9] = "last";
        // The store keeps ten slots, and any slot that was not set reads back as null.
        assertArrayEquals(tags, ExtraTagStore.getHeaderExtTags(context));
    }

    @Test
    public void logAndStacktraceJson() throws Exception {
        JSONObject whole = ReportJsonBuilder.buildLogJson("native log", "E", "Main", 42L, "1.0", true);
        CRC32 crc = new CRC32();
        // getBytes uses the platform charset, but the text is ASCII, so the CRC is the same under
        // any charset.
        crc.update("native log".getBytes());
        assertEquals(crc.getValue(), whole.getLong("crc"));
        assertEquals("native log", whole.getString("native"));
        assertEquals("1.0", whole.getString("vn"));
        // crc is added only when the last argument is true.
        assertFalse(ReportJsonBuilder.buildLogJson("part", "E", "Main", 42L, "1.0", false).has("crc"));

        JSONObject trace = ReportJsonBuilder.stacktrace("at a b&c", "", "W", "Main", 7L, null);
        // The stack trace is URL form-encoded: spaces become + and & becomes %26.
        assertEquals("at+a+b%26c", trace.getString("stacktrace"));
        // An empty logcat and a null version leave their keys out.
        assertFalse(trace.has("logcat"));
        assertFalse(trace.has("vn"));
        // A non-empty logcat is encoded in the same way, so x=y becomes x%3Dy.
        assertEquals("x%3Dy", ReportJsonBuilder.stacktrace("s", "x=y", "W", "Main", 7L, "1").getString("logcat"));
    }

    @Test
    public void fsJsonCarriesTheHeaderWithFs() throws Exception {
        QHConfig.setAppkey(context, "key1");
        JSONObject fs = ReportJsonBuilder.buildFsJson(context, 12L);
        assertEquals(2, fs.getInt("type"));
        assertEquals("key1", fs.getJSONObject("header").getString("appkey"));
        assertEquals(12L, fs.getJSONObject("header").getLong("fs"));
    }

    @Test
    public void eventJsonTakesSegmentsAbtAndTheAbTestFields() throws Exception {
        Map<String, Object> seg = Collections.singletonMap("k", "v");
        JSONObject plain = ReportJsonBuilder.buildEventJson(context, "e", "label", seg, 2, null, null, 99L);
        assertEquals("e", plain.getString("key"));
        assertEquals("label", plain.getString("label"));
        assertEquals(2, plain.getInt("acc"));
        assertEquals(99L, plain.getLong("time"));
        assertEquals("v", plain.getJSONObject("seg").getString("k"));
        assertEquals(SessionManager.getSessionId(context), plain.getString("session"));
        assertFalse(plain.has("abt"));
        assertFalse(plain.has("testId"));
        // An empty label and an empty segment map produce no seg key.
        assertFalse(ReportJsonBuilder.buildEventJson(context, "e", "", Collections.emptyMap(), 1, null, null, 1L).has("seg"));

        try {
            // qhABTestAPI is a static hook, and the finally block resets it so other tests do not
            // see it.
            QHStatAgent.qhABTestAPI = (ctx, key) -> key.equals("e")
                    ? "{\"testId\":\"t7\",\"planId\":\"p2\",\"isTest\":true}" : "{\"testId\":\"t7\"}";
            JSONObject tested = ReportJsonBuilder.buildEventJson(context, "e", "", null, 1, "abt1", AbTestTag.B, 1L);
            assertEquals("abt1", tested.getString("abt"));
            assertEquals("B", tested.getString("ab"));
            assertEquals("t7", tested.getString("testId"));
            assertEquals("p2", tested.getString("planId"));
            // An isTest value of true is written as 1.
            assertEquals(1, tested.getInt("isTest"));
            // Without a plan id, no test fields.
            assertFalse(ReportJsonBuilder.buildEventJson(context, "other", "", null, 1, null, null, 1L).has("testId"));
        } finally {
            QHStatAgent.qhABTestAPI = null;
        }
    }

    @Test
    public void sessionJsonNamesItsAbGroupOnlyWithAbt() throws Exception {
        JSONObject session = ReportJsonBuilder.buildSessionJson("Main", 10L, 30L, 20L, "l", "abt1", AbTestTag.A);
        assertEquals("Main", session.getString("activities"));
        assertEquals(20L, session.getLong("duration"));
        assertEquals("A", session.getString("ab"));
        assertTrue(session.has("start_millis") && session.has("end_millis"));
        // An empty abt leaves out the ab key.
        assertFalse(ReportJsonBuilder.buildSessionJson("Main", 10L, 30L, 20L, "l", "", null).has("ab"));
    }
}
