/*
 * Runs the first main-activity launch in a fresh process against the loopback event server. A
 * run-minute count left in preferences by an earlier run is reported as a game_time event and then
 * reset to zero. A timer on the helper's worker looper then stores one more minute each time a
 * minute passes. A second launch reports only the launch event and leaves that single timer
 * running.
 */
package com.qh.dot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main activity's launch, first in its own process.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchReportsLastRunMinutesThenStoresEachMinute() throws Exception {
        Loopback.server();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("qhcl_dotting_prefs", Context.MODE_PRIVATE);
        // Seeds seven minutes from an earlier run. commit writes synchronously, so the value is in
        // place before Application_OnCreate reads it.
        prefs.edit().putInt("run_minute_count", 7).commit();
        SnakeDotting.Application_OnCreate(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        SnakeDotting.onMainActivityLaunched(activity);
        Loopback.event("main_activity", "count", "1");
        // The reported time is the seeded 7, sent before the count is reset to 0.
        Loopback.event("game_time", "time", "7");
        Loopback.event("start_game", "show", "1");
        Loopback.settle();
        assertEquals(0, prefs.getInt("run_minute_count", -1));

        // The timer runs on the helper's work handler, so the test advances that looper's clock
        // and not the main looper's.
        Looper worker = QhDottingHelper.getWorkHander().getLooper();
        // Each idleFor of one minute fires one tick, so two calls take the count from 0 to 1 to 2.
        shadowOf(worker).idleFor(Duration.ofMinutes(1));
        shadowOf(worker).idleFor(Duration.ofMinutes(1));
        assertEquals(2, prefs.getInt("run_minute_count", -1));

        // A later launch in the same process counts only the launch and starts no second timer.
        SnakeDotting.onMainActivityLaunched(activity);
        Loopback.event("main_activity", "count", "1");
        Loopback.assertNoMoreEvents();
        // One more minute gives 3, not 4, which shows that only one timer is ticking.
        shadowOf(worker).idleFor(Duration.ofMinutes(1));
        assertEquals(3, prefs.getInt("run_minute_count", -1));
    }
}
