/*
 * Plays the game app under Robolectric so the dotting code can run outside a device. GameApp and
 * MainActivity make the same SnakeDotting start-up calls a real host would make. run then replays
 * each line of the events file as a game event and advances the dotting worker's clock one
 * simulated minute at a time. It then pauses the activity, waits until both the worker and the
 * agent's task thread have drained, and prints the stored minute count.
 */
package com.qh.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.qh.dot.QhDottingHelper;
import com.qh.dot.SnakeDotting;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.task.TaskExecutor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The example host: plays the game app's part under Robolectric. Run by run-example.sh, which
 * names the events file (example.events) and the minutes played (example.minutes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHost.GameApp.class)
public class ExampleHost {

    public static class GameApp extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // The device's own id, which Robolectric's device lacks.
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
            SnakeDotting.Application_OnCreate(this);
        }
    }

    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            SnakeDotting.onMainActivityLaunched(this);
        }
    }

    @Test
    public void run() throws Exception {
        // setup() creates, starts and resumes the activity, so onMainActivityLaunched has run
        // before any event is replayed.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.events")))) {
            // Blank lines are skipped; every other line goes to onCocosEvent unchanged, one line
            // per event.
            if (!line.trim().isEmpty()) {
                SnakeDotting.onCocosEvent(line);
            }
        }

        Looper worker = QhDottingHelper.getWorkHander().getLooper();
        // Without the property, three minutes are simulated.
        int minutes = Integer.parseInt(System.getProperty("example.minutes", "3"));
        for (int i = 0; i < minutes; i++) {
            // Each step runs the worker messages that fall due within one more minute of looper
            // time, for example three steps for the default of 3.
            shadowOf(worker).idleFor(Duration.ofMinutes(1));
        }

        // Pausing reaches the pause handling, which may post more work to the worker; idle() then
        // runs whatever is already due.
        main.pause();
        shadowOf(worker).idle();
        CountDownLatch sent = new CountDownLatch(1);
        // TaskExecutor runs tasks in order on one thread, so when this marker runs, every report
        // queued before it has been dispatched.
        TaskExecutor.getInstance(main.get()).execute(new ReportTask(false) {
            @Override
            public void dispatchEvent() {
                sent.countDown();
            }
        });
        sent.await();

        // Reads the count from the helper's preferences file after the run; 0 means no count was
        // stored.
        System.out.println("run_minute_count = "
                + main.get().getSharedPreferences("qhcl_dotting_prefs", Context.MODE_PRIVATE).getInt("run_minute_count", 0));
    }
}
