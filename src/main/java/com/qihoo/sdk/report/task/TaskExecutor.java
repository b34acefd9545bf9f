/*
 * Lazily created singleton around a single-thread executor. Tasks run one at a time in the order
 * they were queued, so a marker task queued last runs only after all earlier ones. Loopback.settle
 * and ExampleHost wait on such markers.
 */
package com.qihoo.sdk.report.task;

import android.content.Context;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.support.ReportLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the agent's tasks one after another on one thread of its own.
 */
public final class TaskExecutor {

    private static TaskExecutor instance;

    /**
     * The thread is named "QHStatTask" and is a daemon, so queued reports don't keep the JVM alive
     * at exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "QHStatTask");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Synchronized so that concurrent first calls share one executor.
     */
    public static synchronized TaskExecutor getInstance(Context context) {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void execute(final ReportTask task) {
        executor.execute(() -> {
            // A throwing task is logged here rather than escaping onto the pool thread; later
            // tasks still run.
            try {
                task.dispatchEvent();
            } catch (Throwable e) {
                ReportLogger.logError("Task", "dispatchEvent", e);
            }
        });
    }
}
