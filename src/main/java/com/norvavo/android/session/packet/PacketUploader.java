/*
 * Sends stored packet files to the server on one background thread. put captures the current
 * credentials and queues a runnable; sendPacket reads session info through Storage, turns the
 * packet's comma-separated JSON objects into a request body, posts it to device/messages and acts
 * on the status. On OK it uploads screenshots listed in upload_urls, then has Storage delete the
 * packet; a network failure or upload error keeps the packet for a later flush. The sessionInfo
 * field is loaded by sendPacket and read by formatRequestJson, so the latter relies on running
 * after that load.
 */
package com.norvavo.android.session.packet;

import android.util.Log;

import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.common.Tree;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.session.Attachment;
import com.norvavo.android.session.Storage;
import com.norvavo.android.session.TestCycle;
import com.norvavo.android.util.Files;
import com.norvavo.android.util.Network;
import com.norvavo.android.util.Protocol;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketUploader {
    private final static String TAG = PacketUploader.class.getSimpleName();

    Storage storage;
    ExecutorService executorService;

    /**
     * Reloaded at the start of each send and read by formatRequestJson and the BAD_SESSION log;
     * only the executor thread sets it.
     */
    SessionInfo sessionInfo = null;
    private final AuthStorage authStorage;

    public PacketUploader(Storage storage) {
        // One thread means packets are sent in queue order, one request at a time.
        this.executorService = Executors.newSingleThreadExecutor();
        this.storage = storage;
        authStorage = AppInjector.getInstance(AuthStorage.class);
    }

    /**
     * Credentials are taken when the packet is queued, not when it is sent.
     */
    public void put(File packetFile) {
        executorService.execute(
                new PacketSenderRunnable(
                        authStorage.getUsername(), authStorage.getPassword(), packetFile
                )
        );
    }

    /**
     * Returns true when processPacketResponse reports success, and the packet is then deleted; a
     * request that cannot be built also deletes it, while a missing server key, a null response or
     * a failed status keeps it.
     */
    private boolean sendPacket(File packetFile, String username, String password) {
        boolean ok = false;
        if (packetFile != null) {
            // Session info is read from disk for each packet, so the key a later login gives the
            // session is the one sent.
            sessionInfo = storage.readSessionInfoFromDisk();
            // The server knows no local key: the packet stays until a login gives the session one.
            if (sessionInfo.getSessionKey() == null || sessionInfo.isLocal()) {
                LibLog.d(TAG, "Session has no server key yet; keeping packet " + packetFile);
                return false;
            }
            // Null when the file cannot be read, holds under two characters, or the JSON cannot be
            // built; such a packet is deleted since a retry would fail the same way.
            String data = buildPacketRequest(packetFile);
            if (data == null) {
                LibLog.e(TAG, "Unable to build packet request for " + packetFile);
                storage.discardPackets(packetFile);
            }
            else {
                JSONObject response = sendPacketRequest(data, username, password);
                // Null here covers an IOException swallowed in sendPacketRequest as well as a null
                // result from Network.
                if (response == null) {
                    LibLog.e(TAG, "Error while sending packet " + packetFile +
                            "; will try again later");
                }
                else {
                    ok = processPacketResponse(response, packetFile);
                    if (ok) {
                        storage.discardPackets(packetFile);
                    }
                }
            }
        }
        return ok;
    }

    private String buildPacketRequest(File packetFile) {
        String fileData = Files.readFile(packetFile, 0L);
        String data = null;
        if (fileData != null) {
            String messagePacket = formatMessagesArray(fileData, packetFile);
            if (messagePacket != null) {
                data = formatRequestJson(messagePacket, packetFile);
            }
        }
        return data;
    }

    JSONObject sendPacketRequest(String data, String username, String password) {
        JSONObject response = null;
        try {
            // IOExceptions are dropped so a network failure shows up as a null response and the
            // packet is kept.
            response = Network.sendRequest("device/messages", data, username, password);
        } catch (IOException e) {
        }
        return response;
    }

    /**
     * The packet file holds JSON objects separated by commas, possibly with a trailing comma. For
     * example, {"a":1},{"b":2}, becomes [{"a":1},{"b":2}]. Input shorter than two characters once
     * trimmed gives null, and the packet is then discarded.
     */
    String formatMessagesArray(String data, File packetFile) {
        String result;
        if (data.trim().length() < 2) {
            result = null;
        }
        else {
            data = data.trim();
            // Only one trailing comma is stripped before the brackets are added.
            if (data.charAt(data.length() - 1) == ',') {
                data = data.substring(0, data.length() - 1);
            }
            result = "[" + data + "]";
        }
        return result;
    }

    /**
     * Any exception, including a null sessionInfo, gives null. The quoted placeholder string is
     * swapped for the raw array text, so messages go in as a JSON array rather than a string.
     */
    String formatRequestJson(String messagesArray, File packetFile) {
        String result;
        try {
            Tree jsonPayload = new Tree();

            jsonPayload.setValue("session_key", sessionInfo.getSessionKey());
            jsonPayload.setValue("packet_id", packetFile.getName());
            TestCycle testCycle = sessionInfo.getTestCycle();
            if (testCycle != null) {
                jsonPayload.setValue("ut_test_cycle_id", testCycle.getId());
            }
            // Placeholder that is replaced by the raw messages array afterwards
            final String placeholder = "#MESSAGES#";
            jsonPayload.setValue("messages", placeholder);
            result = jsonPayload.toMinifiedJSON();
            result = result.replace("\"" + placeholder + "\"", messagesArray);

            Log.i(TAG, "packet ok");
            Log.i(TAG, result);
        } catch (Exception e) {
            Log.w(TAG, "packet failed", e);
            result = null;
        }
        return result;
    }

    /**
     * OK with attachments uploaded and BAD_SESSION give true, which deletes the packet;
     * INTERNAL_ERROR and any other status keep it.
     */
    private boolean processPacketResponse(JSONObject response, File packetFile) {
        boolean ok = false;
        if (response == null) {
            LibLog.w(TAG, "Invalid response from the server while sending packet " +
                    packetFile.getName());
        }
        else {
            Protocol.SC.StatusType status = retrievePacketResponseStatus(response);
            switch (status) {
                case OK:
                    ok = processSuccessfulPacketResponse(response);
                    break;
                case BAD_SESSION:
                    LibLog.w(TAG,
                            "BAD_SESSION received - removing session " + sessionInfo.getSessionKey
                                    ()
                    );
                    ok = true;
                    break;
                case INTERNAL_ERROR:
                    LibLog.w(TAG,
                            "Internal server error occurred while trying to send packet " + packetFile
                    );
                    break;
                default:
                    LibLog.e(TAG, "Unexpected status response from the server: " + status);
                    break;
            }
        }
        return ok;
    }

    Protocol.SC.StatusType retrievePacketResponseStatus(JSONObject response) {
        // A response without a status is treated as INTERNAL_ERROR, so the packet is kept.
        String statusStr = response.optString("status", Protocol.SC.StatusType.INTERNAL_ERROR.name());
        return Protocol.SC.StatusType.fromString(statusStr);
    }

    boolean processSuccessfulPacketResponse(JSONObject response) {
        JSONObject uploadUrls = response.optJSONObject("upload_urls");
        boolean result;
        // No upload_urls, or an empty object, means nothing is left to send and the packet counts
        // as done.
        if (uploadUrls == null || uploadUrls.length() <= 0) {
            result = true;
        }
        else {
            result = sendAttachments(uploadUrls);
        }
        return result;
    }

    /**
     * A value may be one URL string or an array of them; a string is wrapped in a one-element
     * array so both take the same upload path.
     */
    protected JSONArray convertUploadUrls(JSONObject uploadUrls, String key) throws JSONException {
        JSONArray urls;
        if (uploadUrls.get(key) instanceof JSONArray) {
            urls = uploadUrls.getJSONArray(key);
        } else {
            urls = new JSONArray();
            urls.put(uploadUrls.getString(key));
        }
        return urls;
    }

    /**
     * The key is used as the message UUID to find screenshot files; each is merged with its
     * overlay before upload, and files are deleted only after a successful upload or when there
     * were none.
     */
    protected boolean sendMessageAttachments(JSONObject uploadUrls, String msgKey)
            throws JSONException {
        JSONArray screenshotUrls = convertUploadUrls(uploadUrls, msgKey);
        List<Attachment> msgAttachments = storage.getAttachments(msgKey);
        LibLog.d(TAG, "Uploading " + msgAttachments.size() + " attachments(s)");

        if (!msgAttachments.isEmpty()) {
            for (Attachment attachment : msgAttachments) {
                attachment.mergeOverlay();
            }

            boolean result = Network.uploadFiles(screenshotUrls, msgAttachments);
            if (!result) {
                LibLog.e(TAG, "Error while uploading attachments");
				/*
      				* do not delete files of this message in case the problem occurs.
      				* Will try again with a new packet
      				*/
                return false;
            }
        }
        storage.deleteMessageAttachments(msgAttachments);
        return true;
    }

    /**
     * Stops at the first message whose upload fails, so attachments of earlier messages are
     * already deleted while the packet stays for a retry; a JSONException also gives false.
     */
    protected boolean sendAttachments(JSONObject uploadUrls) {
        try {
            Iterator<?> keys = uploadUrls.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                if (!sendMessageAttachments(uploadUrls, key)) {
                    return false;
                }
                LibLog.d(TAG, "Uploaded attachments for message " + key);
            }
            return true;
        } catch (JSONException e) {
            LibLog.e(TAG, "Error while parsing upload_urls section of server response");
        }
        return false;
    }

    /**
     * Holds the packet and the credentials captured when it was queued.
     */
    class PacketSenderRunnable implements Runnable {
        File packetFile;
        String username;
        String password;

        PacketSenderRunnable(String username, String password, File packetFile) {
            this.username = username;
            this.password = password;
            this.packetFile = packetFile;
        }

        @Override
        public void run() {
            sendPacket(packetFile, username, password);
        }
    }
}
