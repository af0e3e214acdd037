/*
 * Stand-in for the video service's upload API that UploadAsyncTask talks to; not the real service.
 * A JDK HTTP server on 127.0.0.1 that keeps the bytes of each resumable upload in memory:
 *   POST /upload-request/<key>         201, Location: <base>/upload/<key> (one upload URL per key)
 *   PUT  /upload/<key>, total only     200 when it holds all n bytes, else 308 with Range: bytes=0-<index of
 *                                      its last held byte> (inclusive)
 *   PUT  /upload/<key>, bytes a-b/n    stores the body at offset a, then answers as above
 *   POST /video with the metadata JSON 200 {"hash": SHA-1 of the bytes stored at its uploadUrl}
 * A test can make it refuse a step (500) or hold a step until released, as a slow server.
 */
package com.velsavio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UploadApiStub {

    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    private final HttpServer server;
    private final Map<String, byte[]> held = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private volatile String refusedStep;
    private volatile String blockedStep;
    private final CountDownLatch release = new CountDownLatch(1);

    public UploadApiStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bytes the server holds for a file key. */
    public byte[] held(String key) {
        return held.get(key);
    }

    /** Makes the server hold these bytes for a key, as an earlier upload cut short leaves them. */
    public void hold(String key, byte[] bytes) {
        held.put(key, bytes);
    }

    /** Method, path and Content-Range of every request, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Answers 500 to every request whose "METHOD /path" starts with this. */
    public void refuse(String step) {
        refusedStep = step;
    }

    /** Holds every request whose "METHOD /path" starts with this until release(), as a slow server. */
    public void block(String step) {
        blockedStep = step;
    }

    public void release() {
        release.countDown();
    }

    public static String sha1(byte[] bytes) throws Exception {
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes)));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String step = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        byte[] body = exchange.getRequestBody().readAllBytes();
        synchronized (this) {
            requests.add(step + (range != null ? " " + range : ""));
        }
        try {
            if (blockedStep != null && step.startsWith(blockedStep)) {
                release.await();
            }
            if (refusedStep != null && step.startsWith(refusedStep)) {
                send(exchange, 500, null);
            } else if (step.startsWith("POST /upload-request/")) {
                String key = step.substring("POST /upload-request/".length());
                exchange.getResponseHeaders().set("Location", baseUrl() + "/upload/" + key);
                send(exchange, 201, null);
            } else if (step.startsWith("PUT /upload/")) {
                put(exchange, step.substring("PUT /upload/".length()), range, body);
            } else if (step.equals("POST /video")) {
                String uploadUrl = new JSONObject(new String(body, "UTF-8")).getString("uploadUrl");
                byte[] bytes = held.get(uploadUrl.substring(uploadUrl.lastIndexOf('/') + 1));
                send(exchange, bytes == null ? 404 : 200, bytes == null ? null : new JSONObject().put("hash", sha1(bytes)).toString());
            } else {
                send(exchange, 404, null);
            }
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e));
        }
    }

    private void put(HttpExchange exchange, String key, String range, byte[] body) throws IOException {
        byte[] bytes = held.getOrDefault(key, new byte[0]);
        Matcher m = range == null ? null : RANGE.matcher(range);
        long total;
        if (m != null && m.matches()) {
            int from = Integer.parseInt(m.group(1));
            if (from > bytes.length) {
                send(exchange, 416, null);
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(bytes, 0, from);
            out.write(body);
            bytes = out.toByteArray();
            held.put(key, bytes);
            total = Long.parseLong(m.group(3));
        } else if (range != null && range.matches("bytes \\*/\\d+")) {
            total = Long.parseLong(range.substring("bytes */".length()));
        } else {
            total = -1;
        }
        if (bytes.length == total) {
            send(exchange, 200, null);
        } else {
            if (bytes.length > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (bytes.length - 1));
            }
            send(exchange, 308, null);
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
