/*
 * Goes through the UploadServicePlugin that Cordova hands out, as JavaScript would. Callbacks are
 * set once and receive every later event, and uploads are enqueued as JSON metadata over files in
 * the cache dir. Results are read from the API's received requests and held bytes, the callbacks'
 * result lists, and the query actions.
 */
package com.velsavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsavio.stub.UploadApiStub;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Upload, queries, and comments and favourites, through the plugin Cordova hands out. */
@RunWith(RobolectricTestRunner.class)
public class UploadServicePluginTest {

    static final String PLUGIN = "UploadServicePlugin";

    AppHarness harness;

    @Before
    public void start() throws Exception {
        harness = new AppHarness().launch();
    }

    @After
    public void stop() {
        harness.stop();
    }

    /**
     * Seeding with the size makes equal sizes give equal bytes on every call; UploadControlTest
     * uses this method too.
     */
    static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** A file of the given bytes and the metadata object JavaScript enqueues for it. */
    String upload(String key, byte[] content) throws Exception {
        // Spaces become underscores only in the file name; fileKey keeps the key as given.
        File file = new File(harness.app.getCacheDir(), key.replace(' ', '_') + ".mp4");
        Files.write(file.toPath(), content);
        // This is a one-element JSON array, the argument text enqueue receives from the bridge.
        return "[" + new JSONObject().put("filePath", file.toURI().toString()).put("fileKey", key)
                .put("media", "video").put("crewId", "crew-7").put("uploadId", key) + "]";
    }

    JSONArray array(AppHarness.Callback callback) throws Exception {
        return new JSONArray(callback.last().getMessage());
    }

    /**
     * Parses the message of the result at the given index, in the order the callback received
     * them.
     */
    JSONObject event(AppHarness.Callback callback, int index) throws Exception {
        return new JSONObject(callback.results.get(index).getMessage());
    }

    @Test
    public void enqueuedFileResumesOnTheServerAndIsStoredWithItsHash() throws Exception {
        byte[] content = bytes(50000);
        // The server already holds the first 12000 of 50000 bytes under the key, written with '+'
        // for the space, so the upload must resume from byte 12000.
        harness.api.hold("clip+one", Arrays.copyOf(content, 12000));
        AppHarness.Callback started = harness.call(PLUGIN, "setOnUploadStartCallback", "[]");
        AppHarness.Callback progress = harness.call(PLUGIN, "setOnUploadProgressCallback", "[]");
        AppHarness.Callback success = harness.call(PLUGIN, "setOnUploadSuccessCallback", "[]");
        AppHarness.Callback failure = harness.call(PLUGIN, "setOnUploadFailureCallback", "[]");

        AppHarness.Callback queued = harness.call(PLUGIN, "enqueue", upload("clip one", content));
        assertEquals("clip one", array(queued).getJSONObject(0).getString("fileKey"));
        // enqueue answers at once with the queue, but the upload finishes later, so the test waits
        // for the success event.
        harness.await(() -> success.count() == 1);

        assertArrayEquals(content, harness.api.held("clip+one"));
        // The resumed PUT sends bytes 12000 through 49999 of 50000, the 38000 bytes the server
        // lacked.
        assertTrue(harness.api.requests().contains("PUT /upload/clip+one bytes 12000-49999/50000"));
        assertEquals("START", event(started, 0).getString("type"));
        JSONObject last = event(progress, progress.count() - 1);
        assertEquals(50000, last.getLong("transferredBytes"));
        assertEquals(50000, last.getLong("totalBytes"));
        // The hash the API side computes from the content must match both the success metadata and
        // the end of the stored s3file name.
        String hash = UploadApiStub.sha1(content);
        assertEquals(hash, event(success, 0).getJSONObject("metadata").getString("hash"));
        // keepCallback is true, so the JavaScript side keeps the callback for later events.
        assertTrue(success.last().getKeepCallback());
        assertEquals(0, failure.count());

        JSONObject stored = array(harness.call(PLUGIN, "getStoredMedia", "[]")).getJSONObject(0);
        assertEquals(hash, stored.getString("hash"));
        assertTrue(stored.getString("s3file").endsWith(hash + ".mp4"));

        // the callbacks stay set: a second upload reaches the same ones, its metadata sent whole
        // though non-ASCII characters take more bytes than characters
        harness.call(PLUGIN, "enqueue", upload("clip two", bytes(3000)).replace("crew-7", "équipe-7"));
        harness.await(() -> success.count() == 2);
        assertEquals(2, started.count());
        assertEquals("équipe-7", event(success, 1).getJSONObject("metadata").getString("crewId"));
    }

    @Test
    public void refusedOrUnreachableServerFailsTheUploadAndMovesItToTheTail() throws Exception {
        AppHarness.Callback success = harness.call(PLUGIN, "setOnUploadSuccessCallback", "[]");
        AppHarness.Callback failure = harness.call(PLUGIN, "setOnUploadFailureCallback", "[]");
        // Pausing lets both uploads be queued before either starts, with refused first.
        harness.activity.get().getUploadManagerService().pauseUploadManager();
        // Only the upload request for the key refused is turned away.
        harness.api.refuse("POST /upload-request/refused");
        harness.call(PLUGIN, "enqueue", upload("refused", bytes(2000)));
        harness.call(PLUGIN, "enqueue", upload("accepted", bytes(2000)));
        harness.activity.get().getUploadManagerService().resumeUploadManager();
        // refused fails, moves behind accepted, which succeeds, and then fails again, giving two
        // failures and one success while refused stays queued.
        harness.await(() -> success.count() == 1 && failure.count() == 2);

        assertEquals("refused", event(failure, 0).getJSONObject("metadata").getString("fileKey"));
        assertEquals("accepted", event(success, 0).getJSONObject("metadata").getString("fileKey"));
        JSONArray queue = array(harness.call(PLUGIN, "getUploadQueue", "[]"));
        assertEquals(1, queue.length());
        assertEquals("refused", queue.getJSONObject(0).getString("fileKey"));

        // With the server gone, refused and offline each fail once more, so failures reach 2 + 2 =
        // 4 while successes stay at 1.
        harness.api.stop();
        harness.call(PLUGIN, "enqueue", upload("offline", bytes(2000)));
        harness.await(() -> failure.count() == 4);
        assertEquals(1, success.count());
    }

    @Test
    public void queriesAnswerTheQueueStoredMediaAndState() throws Exception {
        // Paused, so both uploads stay queued in enqueue order and the running entry of the state
        // is null.
        harness.activity.get().getUploadManagerService().pauseUploadManager();
        harness.call(PLUGIN, "enqueue", upload("first", bytes(1000)));
        harness.call(PLUGIN, "enqueue", upload("second", bytes(1000)));

        JSONArray queue = array(harness.call(PLUGIN, "getUploadQueue", "[]"));
        assertEquals("first", queue.getJSONObject(0).getString("fileKey"));
        assertEquals("second", queue.getJSONObject(1).getString("fileKey"));
        JSONObject state = new JSONObject(harness.call(PLUGIN, "getUploadState", "[]").last().getMessage());
        assertEquals(2, state.getJSONArray("queue").length());
        assertTrue(state.isNull("running"));

        harness.activity.get().getUploadManagerService().resumeUploadManager();
        // After resume both finish; stored media keeps their order and the state now lists them
        // under media instead of queue.
        harness.await(() -> harness.activity.get().getUploadManagerService().getStoredMedia().size() == 2);
        JSONArray media = array(harness.call(PLUGIN, "getStoredMedia", "[]"));
        assertEquals("first", media.getJSONObject(0).getString("fileKey"));
        state = new JSONObject(harness.call(PLUGIN, "getUploadState", "[]").last().getMessage());
        assertEquals(0, state.getJSONArray("queue").length());
        assertEquals(2, state.getJSONArray("media").length());
    }

    @Test
    public void commentsAndFavouritesChangeOnlyMatchingStoredUploads() throws Exception {
        // The upload must be stored first, because these actions change only stored uploads.
        harness.call(PLUGIN, "enqueue", upload("shot", bytes(1000)));
        harness.await(() -> harness.activity.get().getUploadManagerService().getStoredMedia().size() == 1);

        // The arguments are crew id, file key, comment and date; commentRead with the same values
        // marks that comment read.
        assertEquals(PluginResult.Status.OK.ordinal(), harness.call(PLUGIN, "addComment", "[\"crew-7\",\"shot\",\"Nice lap\",\"2026-12-17\"]").last().getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), harness.call(PLUGIN, "commentRead", "[\"crew-7\",\"shot\",\"Nice lap\",\"2026-12-17\"]").last().getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), harness.call(PLUGIN, "flagFavourite", "[\"crew-7\",\"shot\"]").last().getStatus());
        JSONObject stored = array(harness.call(PLUGIN, "getStoredMedia", "[]")).getJSONObject(0);
        assertTrue(stored.getBoolean("starred"));
        assertEquals("Nice lap", stored.getJSONArray("comments").getJSONObject(0).getString("comment"));
        assertTrue(stored.getJSONArray("comments").getJSONObject(0).getBoolean("read"));

        // A file key or crew id matching no stored upload, or a comment text matching no comment,
        // gets these messages.
        assertEquals("Not added", harness.call(PLUGIN, "addComment", "[\"crew-7\",\"other\",\"x\",\"y\"]").last().getStrMessage());
        assertEquals("Not flagged read", harness.call(PLUGIN, "commentRead", "[\"crew-7\",\"shot\",\"Other\",\"2026-12-17\"]").last().getStrMessage());
        assertEquals("Not flagged", harness.call(PLUGIN, "flagFavourite", "[\"crew-8\",\"shot\"]").last().getStrMessage());
        // One argument instead of four gives the error message, and an unknown action makes
        // execute return false, so handled is false.
        assertEquals("Error adding comment", harness.call(PLUGIN, "addComment", "[\"crew-7\"]").last().getStrMessage());
        assertFalse(harness.call(PLUGIN, "noSuchAction", "[]").handled);
    }
}
