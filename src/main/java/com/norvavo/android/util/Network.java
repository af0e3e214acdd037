package com.norvavo.android.util;

import android.util.Base64;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.NetworkInterface;
import com.norvavo.android.session.Attachment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP calls to the SDK service, whose address is Configuration.serverURL, and uploads of
 * attachment files to the URLs the service hands out.
 */
public class Network {
    private static final String TAG = Network.class.getSimpleName();

    static final int CONNECT_TIMEOUT_MS = 15000;
    static final int READ_TIMEOUT_MS = 30000;

    private Network() {
    }

    /**
     * The address of an endpoint such as "device/messages" below the server URL. A trailing slash
     * of the server URL is dropped so the two are joined by exactly one.
     */
    public static URL endpointUrl(String serverURL, String endpoint) throws IOException {
        String base = serverURL;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return new URL(base + "/" + endpoint);
    }

    /**
     * Posts a JSON body to an endpoint of the configured server and returns the JSON object it
     * answers. A connection failure or an answer that is not a JSON object throws IOException.
     * The credentials are sent as HTTP basic authentication when user is not null.
     */
    public static JSONObject sendRequest(String endpoint, String data, String user, String password)
            throws IOException {
        Configuration configuration = AppInjector.getInstance(Configuration.class);
        URL url = endpointUrl(configuration.serverURL, endpoint);
        String answer = AppInjector.getInstance(NetworkInterface.class).post(url, data, user, password);
        try {
            return new JSONObject(answer);
        } catch (JSONException e) {
            throw new IOException("Invalid response from " + url + ": " + e.getMessage());
        }
    }

    /**
     * Posts a JSON body and returns the text of the answer. The body of an error status is
     * returned too, since the service tells its statuses in it; only an answer without any body
     * throws.
     */
    public static String post(URL url, String body, String user, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            if (user != null) {
                connection.setRequestProperty("Authorization", basicAuth(user, password));
            }
            byte[] bytes = body.getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + code + " without a body from " + url);
            }
            try {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                Files.copy(in, answer);
                return answer.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Uploads each attachment's screenshot to the URL at the same position. True only when every
     * attachment was uploaded; fewer URLs than attachments count as a failure.
     */
    public static boolean uploadFiles(JSONArray urls, List<Attachment> attachments) {
        if (urls.length() < attachments.size()) {
            LibLog.e(TAG, "Got " + urls.length() + " upload URL(s) for " + attachments.size() + " attachment(s)");
            return false;
        }
        for (int i = 0; i < attachments.size(); i++) {
            File file = attachments.get(i).getScreenshot();
            try {
                int code = put(new URL(urls.getString(i)), file);
                if (code < 200 || code >= 300) {
                    LibLog.e(TAG, "Upload of " + file + " answered HTTP " + code);
                    return false;
                }
            } catch (IOException e) {
                LibLog.e(TAG, "Upload of " + file + " failed: " + e);
                return false;
            } catch (JSONException e) {
                LibLog.e(TAG, "Upload URL " + i + " is not a string");
                return false;
            }
        }
        return true;
    }

    static int put(URL url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            String type = URLConnection.guessContentTypeFromName(file.getName());
            connection.setRequestProperty("Content-Type", type != null ? type : "application/octet-stream");
            connection.setFixedLengthStreamingMode((int) file.length());
            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = connection.getOutputStream();
                try {
                    Files.copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    static String basicAuth(String user, String password) throws IOException {
        String credentials = user + ":" + (password == null ? "" : password);
        return "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP);
    }
}
