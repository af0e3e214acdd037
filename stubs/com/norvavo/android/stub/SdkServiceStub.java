// Stand-in for the SDK service, for tests only; it is not the real service.
// A JDK HTTP server on 127.0.0.1 with a free port that answers identify, login, device/messages and
// the attachment uploads from what it received and holds. The SDK reaches it through
// Configuration.serverURL = getUrl().
package com.norvavo.android.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkServiceStub {

    static class Account {
        final String password;
        JSONObject bootstrap;
        JSONArray testCycles = new JSONArray();

        Account(String password) {
            this.password = password;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    /** device id -> emails that logged in with their password from it (offered for quick login) */
    private final Map<String, Set<String>> deviceUsers = new HashMap<>();
    /** session key -> email it was issued to */
    private final Map<String, String> sessions = new LinkedHashMap<>();
    /** session key -> packet id -> messages; a packet sent again replaces its earlier copy */
    private final Map<String, Map<String, JSONArray>> packets = new HashMap<>();
    /** upload token -> {issue id, index} */
    private final Map<String, Object[]> uploadUrls = new HashMap<>();
    /** issue id -> index -> stored bytes */
    private final Map<String, TreeMap<Integer, byte[]>> files = new HashMap<>();
    private final Map<String, List<JSONObject>> requests = new HashMap<>();
    private String splashMessage;

    public SdkServiceStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- what a test adds

    public synchronized void addAccount(String email, String password) {
        accounts.put(email, new Account(password));
    }

    /** The bootstrap object the login of this account answers; none is sent until one is set. */
    public synchronized void setBootstrap(String email, JSONObject bootstrap) {
        accounts.get(email).bootstrap = bootstrap;
    }

    public synchronized void setTestCycles(String email, JSONArray testCycles) {
        accounts.get(email).testCycles = testCycles;
    }

    /** Text sent with identify; its hash is computed from the text. Null sends none. */
    public synchronized void setSplashMessage(String text) {
        splashMessage = text;
    }

    // ---- what a test reads

    /** Bodies received on an endpoint such as "device/login", in arrival order. */
    public synchronized List<JSONObject> getRequests(String endpoint) {
        return new ArrayList<>(requests.getOrDefault(endpoint, new ArrayList<>()));
    }

    /** Session keys issued to an email, in issue order. */
    public synchronized List<String> getSessionKeys(String email) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, String> e : sessions.entrySet()) {
            if (e.getValue().equals(email)) keys.add(e.getKey());
        }
        return keys;
    }

    /** Messages stored for a session, packet by packet in arrival order. */
    public synchronized List<JSONObject> getMessages(String sessionKey) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONArray messages : packets.getOrDefault(sessionKey, new HashMap<>()).values()) {
            for (int i = 0; i < messages.length(); i++) {
                result.add(messages.optJSONObject(i));
            }
        }
        return result;
    }

    /** Files uploaded for an issue id, by the index of their upload URL. */
    public synchronized Map<Integer, byte[]> getFiles(String issueId) {
        return new TreeMap<>(files.getOrDefault(issueId, new TreeMap<>()));
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("PUT") && path.startsWith("/uploads/")) {
                reply(exchange, upload(path.substring("/uploads/".length()), body) ? 200 : 404, "");
                return;
            }
            if (!method.equals("POST")) {
                reply(exchange, 405, "");
                return;
            }
            JSONObject request;
            try {
                request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                reply(exchange, 400, status("BAD_REQUEST").toString());
                return;
            }
            String endpoint = path.substring(1);
            String[] credentials = credentials(exchange.getRequestHeaders().getFirst("Authorization"));
            JSONObject answer;
            synchronized (this) {
                requests.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(request);
                switch (endpoint) {
                    case "device/identify": answer = identify(request); break;
                    case "device/login": answer = login(request, credentials); break;
                    case "device/messages": answer = messages(request, exchange.getRequestHeaders().getFirst("Host")); break;
                    default: reply(exchange, 404, ""); return;
                }
            }
            reply(exchange, answer.optString("status").equals("BAD_REQUEST") ? 400 : 200, answer.toString());
        } catch (RuntimeException | JSONException e) {
            reply(exchange, 500, status("INTERNAL_ERROR").toString());
        }
    }

    private JSONObject identify(JSONObject request) throws JSONException {
        JSONObject bad = checkApplication(request);
        if (bad != null) return bad;
        JSONArray users = new JSONArray();
        for (String email : deviceUsers.getOrDefault(deviceId(request), new LinkedHashSet<>())) {
            users.put(new JSONObject().put("email", email));
        }
        JSONObject answer = status("OK").put("users", users);
        if (splashMessage != null) {
            answer.put("splash_message", new JSONObject().put("message", splashMessage).put("hash", sha1(splashMessage)));
        }
        return answer;
    }

    /**
     * The password must match, except for a user that already logged in with it from this device
     * and so is offered for quick login.
     */
    private JSONObject login(JSONObject request, String[] credentials) throws JSONException {
        JSONObject bad = checkApplication(request);
        if (bad != null) return bad;
        Account account = credentials == null ? null : accounts.get(credentials[0]);
        if (account == null) return status("BAD_CREDENTIALS");
        String device = deviceId(request);
        boolean known = deviceUsers.getOrDefault(device, new LinkedHashSet<>()).contains(credentials[0]);
        if (!account.password.equals(credentials[1]) && !known) return status("BAD_CREDENTIALS");
        // the anonymous account and quick logins come without a password and add nobody
        if (!credentials[1].isEmpty()) deviceUsers.computeIfAbsent(device, k -> new LinkedHashSet<>()).add(credentials[0]);
        String sessionKey = UUID.randomUUID().toString();
        sessions.put(sessionKey, credentials[0]);
        JSONObject answer = status("OK").put("session_key", sessionKey).put("ut_test_cycles", account.testCycles);
        return account.bootstrap == null ? answer : answer.put("bootstrap", account.bootstrap);
    }

    /**
     * Stores the packet's messages and hands out one upload URL per attachment an issue message
     * announces, on the host the request came to: a string for one, an array for several.
     */
    private JSONObject messages(JSONObject request, String host) throws JSONException {
        String sessionKey = request.optString("session_key", "");
        if (!sessions.containsKey(sessionKey)) return status("BAD_SESSION");
        JSONArray messages = request.optJSONArray("messages");
        String packetId = request.optString("packet_id", "");
        if (messages == null || packetId.isEmpty()) return status("BAD_REQUEST");
        packets.computeIfAbsent(sessionKey, k -> new LinkedHashMap<>()).put(packetId, messages);
        JSONObject urls = new JSONObject();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject data = messages.getJSONObject(i).optJSONObject("data");
            int count = data == null ? 0 : data.optInt("num_attachments", 0);
            String issueId = data == null ? "" : data.optString("issue_id", "");
            if (count <= 0 || issueId.isEmpty()) continue;
            JSONArray issueUrls = new JSONArray();
            for (int index = 0; index < count; index++) {
                String token = UUID.randomUUID().toString();
                uploadUrls.put(token, new Object[] {issueId, index});
                issueUrls.put("http://" + host + "/uploads/" + token);
            }
            urls.put(issueId, count == 1 ? issueUrls.get(0) : issueUrls);
        }
        JSONObject answer = status("OK");
        return urls.length() == 0 ? answer : answer.put("upload_urls", urls);
    }

    private synchronized boolean upload(String token, byte[] body) {
        Object[] target = uploadUrls.get(token);
        if (target == null) return false;
        files.computeIfAbsent((String) target[0], k -> new TreeMap<>()).put((Integer) target[1], body);
        return true;
    }

    private static JSONObject checkApplication(JSONObject request) throws JSONException {
        if (request.optString("application_key", "").isEmpty()) return status("BAD_REQUEST");
        String mode = request.optString("mode", "");
        if (!mode.equals("QA_MODE") && !mode.equals("MARKET_MODE")) return status("BAD_MODE");
        return null;
    }

    private static String deviceId(JSONObject request) {
        JSONObject condition = request.optJSONObject("initial_condition");
        JSONObject system = condition == null ? null : condition.optJSONObject("system");
        JSONObject device = system == null ? null : system.optJSONObject("device");
        return device == null ? "" : device.optString("id", "");
    }

    /** user and password of an HTTP basic Authorization header, or null. */
    private static String[] credentials(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static JSONObject status(String status) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
