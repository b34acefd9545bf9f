/*
 * Test helper around one DottingServer per JVM on loopback, with qh.dotting.server pointed at it
 * so DottingEnv.serverUrl sends there. Each request the server records is a map of fields such as
 * path, event_id, event_attrs, sign_ok and body. next files requests by path, so a test waiting
 * for "/ps" keeps any "/d/bus" requests for later. settle uses marker tasks to wait until the
 * worker and the task thread have drained, which assertNoMoreEvents and clear need before they
 * look.
 */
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
import static org.junit.Assert.assertTrue;

/**
 * The stub dotting server on loopback for the tests, one per test JVM, with the setting pointed at it.
 */
final class Loopback {

    private static DottingServer server;
    /**
     * Requests already taken from the server but not yet asked for, kept in arrival order per
     * path.
     */
    private static final Map<String, ArrayDeque<Map<String, String>>> pending = new HashMap<>();

    static synchronized DottingServer server() throws Exception {
        if (server == null) {
            // The property is built from server.port(), so it names the port the server is
            // actually on.
            server = new DottingServer(0, System.out);
            System.setProperty("qh.dotting.server", "http://127.0.0.1:" + server.port());
        }
        return server;
    }

    /** Waits until the helper's worker and the agent's task thread have sent all that was queued. */
    static void settle() throws Exception {
        CountDownLatch worker = new CountDownLatch(1);
        // A marker posted without delay runs after the messages already due, so the worker's
        // earlier work is done once it runs.
        QhDottingHelper.getWorkHander().post(worker::countDown);
        if (!worker.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the worker did not run");
        }
        CountDownLatch tasks = new CountDownLatch(1);
        // The worker goes first because its work may queue tasks here; the single task thread then
        // runs this marker only after them.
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
        // Requests for other paths met while waiting are filed for later, and each wait lasts up
        // to 20 seconds.
        while (mine.isEmpty()) {
            Map<String, String> got = server().received.poll(20, TimeUnit.SECONDS);
            if (got == null) {
                throw new AssertionError("nothing reached " + path);
            }
            route(got);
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
        // The uuid attribute must be 36 characters long.
        assertEquals(36, attrs.getString("uuid").length());
        return attrs;
    }

    private static void route(Map<String, String> got) {
        pending.computeIfAbsent(got.get("path"), p -> new ArrayDeque<>()).add(got);
    }

    /** Once all that was queued is sent, no more events reached the dotting server. */
    static synchronized void assertNoMoreEvents() throws Exception {
        settle();
        Map<String, String> got;
        // Non-blocking drain; settle has already let everything queued be sent.
        while ((got = server().received.poll()) != null) {
            route(got);
        }
        ArrayDeque<Map<String, String>> events = pending.get("/d/bus");
        // Only "/d/bus" is checked, so leftover "/ps" requests don't fail a test.
        assertTrue("more events: " + events, events == null || events.isEmpty());
    }

    /** Forgets all that was received. */
    static synchronized void clear() throws Exception {
        // Settling first makes sure requests still in flight arrive now and are dropped, rather
        // than showing up in the next test.
        settle();
        server().received.clear();
        pending.clear();
    }
}
