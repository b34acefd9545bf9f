/*
 * Starts the app as Application_OnCreate does and follows the stats agent end to end. An event and
 * an activity session reach the loopback /ps endpoint as JSON with a header of app settings.
 * Broadcasts to the receiver that start-up registered switch on manual and safe modes and set
 * header tags. System broadcasts reach a SystemEventMonitor listener on the agent's QHStatTask
 * thread.
 */
package com.qh.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.support.SystemEventMonitor;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stats agent as the app's start configures it; its receiver is registered once a process, so
 * this is the process's only test.
 */
@RunWith(RobolectricTestRunner.class)
public class StatAgentTest {

    @Test
    public void agentReportsEventsAndSessionsAndFollowsItsBroadcasts() throws Exception {
        Loopback.server();
        Application app = RuntimeEnvironment.getApplication();
        SnakeDotting.Application_OnCreate(app);
        // Drops what start-up sent, so the next /ps report is this event.
        Loopback.clear();

        HashMap<String, String> attrs = new HashMap<>();
        attrs.put("level", "3");
        QHStatAgent.onEvent(app, "level_up", attrs);
        JSONObject report = new JSONObject(Loopback.next("/ps").get("body"));
        JSONObject header = report.getJSONObject("header");
        // The header carries the configured app key and channel, along with the package name and
        // version.
        assertEquals("YOUR_DOTTING_APP_ID", header.getString("appkey"));
        assertEquals("default", header.getString("channel"));
        assertEquals("com.qh.dot", header.getString("package"));
        assertEquals("1.0.0", header.getString("vn"));
        JSONObject event = report.getJSONObject("event");
        assertEquals("level_up", event.getString("key"));
        assertEquals("3", event.getJSONObject("seg").getString("level"));
        assertEquals(1, event.getInt("ne"));

        // Pausing the activity ends its session, which is then reported under the activity's class
        // name.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().pause().get();
        JSONObject session = new JSONObject(Loopback.next("/ps").get("body")).getJSONObject("session");
        assertEquals(activity.getClass().getName(), session.getString("activities"));
        // duration is exactly end_millis minus start_millis.
        assertEquals(session.getLong("end_millis") - session.getLong("start_millis"), session.getLong("duration"));

        // The receiver that the agent's start registered.
        app.sendBroadcast(new Intent("ACTION__MANUAL_MODE").putExtra("enable", true));
        app.sendBroadcast(new Intent("ACTION_SAFE_MODEL").putExtra("enable", true));
        app.sendBroadcast(new Intent("ACTION_SET_TAG").putExtra("value", "t1"));
        // The extra tag sent with key 2 appears in the header as ext_tag3.
        app.sendBroadcast(new Intent("ACTION_SET_EXT_TAGS").putExtra("key", 2).putExtra("value", "e3"));
        // Broadcasts are delivered on the main looper, so it is idled before their effects are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(QHConfig.isDefaultManualModel(app));
        assertTrue(QHConfig.isDefaultSafeModel(app));
        QHStatAgent.onEvent(app, "tagged", null);
        header = new JSONObject(Loopback.next("/ps").get("body")).getJSONObject("header");
        assertEquals("t1", header.getString("tag"));
        assertEquals("e3", header.getString("ext_tag3"));

        // A copy-on-write list, because the listener adds to it from the agent's thread rather
        // than the test thread.
        List<String> heard = new CopyOnWriteArrayList<>();
        SystemEventMonitor.addListener(app, new SystemEventMonitor.SystemEventListener() {
            public void onScreenOff() {
                heard.add("off " + Thread.currentThread().getName());
            }

            public void onConnectivityChanged(boolean isConnected, int level) {
                heard.add("net " + isConnected + " " + level + " " + Thread.currentThread().getName());
            }

            public void onScreenOn(boolean isConnected, int level) {
                heard.add("on " + isConnected + " " + level + " " + Thread.currentThread().getName());
            }
        });
        // The recorded callbacks are expected in the same order as these broadcasts are sent.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper and Loopback.settle are both run before heard is read, since the
        // callbacks happen on another thread.
        Loopback.settle();
        assertEquals(List.of("net true 1 QHStatTask", "on true 1 QHStatTask", "off QHStatTask"), heard);
    }
}
