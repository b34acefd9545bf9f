/*
 * Stand-in for the dotting server, on loopback: `java stubs/server/dotting/DottingServer.java PORT`.
 * /d/bus takes the signed events that QhDottingHelper posts and checks each sign; /ps takes the stats
 * agent's reports. Every request is printed as one line, and every answer is computed from the request.
 */
package dotting;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class DottingServer {

    /** The first item of the signed list: part of the sign, never sent. */
    private static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";

    /** What each request carried: "path", the form fields, "sign_ok", the shouji-cm-* headers, or the "body" of a report. */
    public final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();

    private final HttpServer server;
    private final PrintStream out;

    public DottingServer(int port, PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/d/bus", this::onEvent);
        server.createContext("/ps", this::onReport);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void onEvent(HttpExchange exchange) throws IOException {
        Map<String, String> event = new TreeMap<>();
        event.put("path", "/d/bus");
        for (String pair : body(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                event.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        StringBuilder ids = new StringBuilder();
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.toLowerCase().startsWith("shouji-cm-")) {
                event.put(name.toLowerCase(), values.get(0));
                ids.append(' ').append(name.toLowerCase()).append('=').append(values.get(0));
            }
        });
        List<String> items = new ArrayList<>();
        items.add(SIGN_SALT);
        for (String key : new String[] {"app_package", "app_version", "product", "event_id", "event_attrs", "bid"}) {
            items.add(event.getOrDefault(key, ""));
        }
        Collections.sort(items);
        boolean good = sha1(String.join(".", items)).equalsIgnoreCase(event.getOrDefault("sign", ""));
        event.put("sign_ok", String.valueOf(good));
        received.add(event);
        out.println("event " + event.get("event_id") + " " + event.get("event_attrs") + " bid=" + event.get("bid")
                + " app_version=" + event.get("app_version") + " sign " + (good ? "good" : "BAD") + ids);
        answer(exchange, good ? 200 : 403, "{\"errno\":" + (good ? 0 : 1) + ",\"bid\":\"" + event.get("bid") + "\"}");
    }

    private void onReport(HttpExchange exchange) throws IOException {
        String json = body(exchange);
        Map<String, String> report = new TreeMap<>();
        report.put("path", "/ps");
        report.put("body", json);
        received.add(report);
        out.println("report " + json);
        answer(exchange, 200, "{\"errno\":0,\"length\":" + json.length() + "}");
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        DottingServer server = new DottingServer(Integer.parseInt(args[0]), System.out);
        System.out.println("dotting server on http://127.0.0.1:" + server.port());
    }
}
