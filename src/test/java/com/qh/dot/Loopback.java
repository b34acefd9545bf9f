package com.qh.dot;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.task.TaskExecutor;

import dotting.DottingServer;

import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * The stub dotting server on loopback for the tests, one per test JVM, with the setting pointed at it.
 */
final class Loopback {

    private static DottingServer server;
    private static final Map<String, ArrayDeque<Map<String, String>>> pending = new HashMap<>();

    static synchronized DottingServer server() throws Exception {
        if (server == null) {
            server = new DottingServer(0, System.out);
            System.setProperty("qh.dotting.server", "http://127.0.0.1:" + server.port());
        }
        return server;
    }

    /** Waits until the helper's worker and the agent's task thread have sent all that was queued. */
    static void settle() throws Exception {
        CountDownLatch worker = new CountDownLatch(1);
        QhDottingHelper.getWorkHander().post(worker::countDown);
        if (!worker.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the worker did not run");
        }
        CountDownLatch tasks = new CountDownLatch(1);
        TaskExecutor.getInstance(null).execute(new ReportTask(false) {
            @Override
            public void dispatchEvent() {
                tasks.countDown();
            }
        });
        tasks.await(20, TimeUnit.SECONDS);
    }

    /** The next request that reached path, "/d/bus" or "/ps". */
    static synchronized Map<String, String> next(String path) throws Exception {
        ArrayDeque<Map<String, String>> mine = pending.computeIfAbsent(path, p -> new ArrayDeque<>());
        while (mine.isEmpty()) {
            Map<String, String> got = server().received.poll(20, TimeUnit.SECONDS);
            if (got == null) {
                throw new AssertionError("nothing reached " + path);
            }
            pending.computeIfAbsent(got.get("path"), p -> new ArrayDeque<>()).add(got);
        }
        return mine.poll();
    }

    /** The next event at the dotting server must be eventId with key = value, signed, with a uuid. */
    static JSONObject event(String eventId, String key, String value) throws Exception {
        Map<String, String> event = next("/d/bus");
        assertEquals(eventId, event.get("event_id"));
        assertEquals("true", event.get("sign_ok"));
        JSONObject attrs = new JSONObject(event.get("event_attrs"));
        assertEquals(value, attrs.getString(key));
        assertEquals(36, attrs.getString("uuid").length());
        return attrs;
    }

    /** After settle: no more requests reached path. */
    static synchronized boolean noMore(String path) throws Exception {
        Map<String, String> got;
        while ((got = server().received.poll()) != null) {
            pending.computeIfAbsent(got.get("path"), p -> new ArrayDeque<>()).add(got);
        }
        ArrayDeque<Map<String, String>> mine = pending.get(path);
        return mine == null || mine.isEmpty();
    }

    /** Forgets all that was received. */
    static synchronized void clear() throws Exception {
        settle();
        server().received.clear();
        pending.clear();
    }
}
