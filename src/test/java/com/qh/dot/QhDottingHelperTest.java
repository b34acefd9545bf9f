/*
 * Checks three parts of the helper. record builds a signed event with device ids derived from a
 * fixed ANDROID_ID and sends it both to the loopback /d/bus endpoint and to the stats agent's /ps
 * endpoint. getResponseData is run against a local HTTP server for gzip, identity, no encoding, an
 * unknown encoding and an error status. traceStack logs the caller's stack. The @Before method
 * sets the id before start-up, so start-up reads it, and then clears what start-up sent, so each
 * test reads only its own events.
 */
package com.qh.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Event delivery, the response reader and the stack trace.
 */
@RunWith(RobolectricTestRunner.class)
public class QhDottingHelperTest {

    /**
     * A fixed id, so the test can recompute its MD5 and compare it and the raw id with the fields
     * that are sent.
     */
    private static final String ANDROID_ID = "5f2c8e1a9b3d7c40";

    @Before
    public void start() throws Exception {
        Loopback.server();
        // This must come before Application_OnCreate, or the ids read during start-up would not be
        // this value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ANDROID_ID);
        SnakeDotting.Application_OnCreate(RuntimeEnvironment.getApplication());
        Loopback.clear();
    }

    @Test
    public void recordSendsSignedEventWithDeviceIdsAndToTheAgent() throws Exception {
        HashMap<String, String> attrs = new HashMap<>();
        attrs.put("level", "3");
        // A uuid given by the caller is replaced: the sent uuid is a fresh 36-character value, not
        // "given".
        attrs.put("uuid", "given");
        QhDottingHelper.record("level_up", attrs);
        // A second event with no attributes, used below to show that bid and uuid change with each
        // event.
        QhDottingHelper.record("second");

        Map<String, String> event = Loopback.next("/d/bus");
        assertEquals("level_up", event.get("event_id"));
        assertEquals("true", event.get("sign_ok"));
        assertEquals("game", event.get("product"));
        assertEquals("com.qh.dot", event.get("app_package"));
        assertEquals("1.0.0", event.get("app_version"));
        JSONObject sent = new JSONObject(event.get("event_attrs"));
        assertEquals("3", sent.getString("level"));
        assertEquals(36, sent.getString("uuid").length());
        // The event's bid is repeated in the shouji-cm-aopn field.
        assertEquals(event.get("bid"), event.get("shouji-cm-aopn"));
        assertEquals(ANDROID_ID, event.get("shouji-cm-43de"));
        // shouji-cm-9bu7 must equal the lowercase hex MD5 of the id, as md5 below computes it.
        assertEquals(md5(ANDROID_ID), event.get("shouji-cm-9bu7"));
        assertEquals(32, event.get("shouji-cm-5wv4").length());
        // The uuid kept in qh_uuid.dat under the files directory must be the value that
        // shouji-cm-gj73 carries.
        File uuidFile = new File(QhDottingHelper.getContext().getFilesDir(), "qh_uuid.dat");
        assertEquals(new String(Files.readAllBytes(uuidFile.toPath()), StandardCharsets.UTF_8),
                event.get("shouji-cm-gj73"));

        // The same event also reaches the stats agent. Its report carries the event key, and its
        // seg holds the same per-event uuid.
        JSONObject report = new JSONObject(Loopback.next("/ps").get("body")).getJSONObject("event");
        assertEquals("level_up", report.getString("key"));
        assertEquals(sent.getString("uuid"), report.getJSONObject("seg").getString("uuid"));

        // Each event has its own bid and uuid; the kept uuid stays.
        Map<String, String> second = Loopback.next("/d/bus");
        assertEquals("second", second.get("event_id"));
        assertNotEquals(event.get("bid"), second.get("bid"));
        assertNotEquals(sent.getString("uuid"), new JSONObject(second.get("event_attrs")).getString("uuid"));
        // The kept uuid is read back and not regenerated, so it matches across both events.
        assertEquals(event.get("shouji-cm-gj73"), second.get("shouji-cm-gj73"));
    }

    /**
     * Hex-encodes the digest with two lowercase digits per byte, so the 16-byte MD5 gives 32
     * characters. For a byte argument, %02x prints the unsigned value with a leading zero, so 0x0a
     * gives "0a" and -1 gives "ff".
     */
    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void responseDataReadsGzipIdentityAndErrorBodies() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request path without its leading slash names the encoding to serve, so /gzip
            // gives "gzip".
            String encoding = exchange.getRequestURI().getPath().substring(1);
            byte[] body = ("body:" + encoding).getBytes(StandardCharsets.UTF_8);
            int status = 200;
            if (encoding.equals("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(body);
                }
                body = zipped.toByteArray();
            } else if (encoding.equals("missing")) {
                status = 404;
            }
            // No Content-Encoding header is sent for "none" or for an error. So the none case
            // covers a response with no header at all, and the 404 body is plain text.
            if (!encoding.equals("none") && status == 200) {
                exchange.getResponseHeaders().set("Content-Encoding", encoding);
            }
            // The length is that of the body actually sent, which for gzip is the compressed size.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // Port 0 above lets the system choose a free port, which is read back here.
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            for (String encoding : new String[] {"gzip", "identity", "none"}) {
                QhDottingHelper.ResponseData data = QhDottingHelper.getResponseData(open(base + encoding));
                assertEquals(200, data.statusCode);
                assertEquals("body:" + encoding, data.getBodyText("UTF-8"));
            }
            // An encoding the reader does not handle leaves body null, while the status and
            // headers are still filled in.
            QhDottingHelper.ResponseData unknown = QhDottingHelper.getResponseData(open(base + "br"));
            assertEquals(200, unknown.statusCode);
            // The JDK server's Headers class stores names with only the first letter in upper
            // case, so the name arrives as Content-encoding.
            assertEquals("br", unknown.responseHeaders.get("Content-encoding").get(0));
            assertNull(unknown.body);

            QhDottingHelper.ResponseData missing = QhDottingHelper.getResponseData(open(base + "missing"));
            assertEquals(404, missing.statusCode);
            // A 404 still yields its body text.
            assertEquals("body:missing", missing.getBodyText("UTF-8"));
        } finally {
            // stop(0) shuts the server down at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    @Test
    public void traceStackLogsTheCallersStackInDebug() {
        QhDottingHelper.traceStack("where from");

        // The first logged line is the message of a RuntimeException created to capture the stack.
        // A later line names this test method, which shows that the trace begins at the caller.
        assertTrue(ShadowLog.getLogsForTag("qhxx_stack").stream()
                .anyMatch(log -> log.msg.equals("java.lang.RuntimeException: where from")));
        assertTrue(ShadowLog.getLogsForTag("qhxx_stack").stream()
                .anyMatch(log -> log.msg.contains("QhDottingHelperTest.traceStackLogsTheCallersStackInDebug")));
    }
}
