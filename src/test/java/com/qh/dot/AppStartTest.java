/*
 * Starts the app the way a host would and checks what the start sets up. It checks the helper's
 * context, a worker looper apart from the main one, the agent's broadcast receiver, the OAID
 * logging, session reporting through activity callbacks, and that an event recorded before the
 * start is never sent.
 */
package com.qh.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.sdk.report.QHConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, first in its own process.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartStartsHelperAgentDeviceIdAndActivityTiming() throws Exception {
        // The stub server and its property must be in place before the start, so the first
        // requests go to loopback.
        Loopback.server();
        // Recorded while no helper exists; the final assertion shows it never reaches the server.
        QhDottingHelper.recordCount("before_start", "count");
        assertNull(QhDottingHelper.getInst());

        Application app = RuntimeEnvironment.getApplication();
        SnakeDotting.Application_OnCreate(app);

        assertSame(app, QhDottingHelper.getContext());
        // The worker has a looper of its own, so dotting work stays off the main thread.
        assertNotSame(Looper.getMainLooper(), QhDottingHelper.getWorkHander().getLooper());

        // The agent's receiver is registered: the safe mode default, stored false at start, follows a broadcast.
        app.sendBroadcast(new Intent("ACTION_SAFE_MODEL").putExtra("enable", true));
        // The broadcast is delivered only when the main looper runs its queued messages.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(QHConfig.isDefaultSafeModel(app));

        // The device-id SDK answers on its own thread; the OAID is logged in debug.
        for (int i = 0; i < 100 && !oaidLogged(); i++) {
            Thread.sleep(50);
        }
        assertTrue(oaidLogged());

        // Resume then pause reach the agent through the lifecycle callbacks.
        Robolectric.buildActivity(Activity.class).setup().pause();
        // Waits up to 20 seconds for a request at "/ps" and parses its body.
        JSONObject report = new JSONObject(Loopback.next("/ps").get("body"));
        assertEquals(Activity.class.getName(), report.getJSONObject("session").getString("activities"));
        assertEquals("YOUR_DOTTING_APP_ID", report.getJSONObject("header").getString("appkey"));

        // The event recorded before the start was dropped.
        Loopback.assertNoMoreEvents();
    }

    private static boolean oaidLogged() {
        return ShadowLog.getLogsForTag("qhxx_QhDottingHelper").stream()
                .anyMatch(log -> log.msg.matches("fetch oaid:[0-9a-f-]{36}"));
    }
}
