/*
 * Calls UploadManagerService methods directly on the service the harness creates, with no activity
 * unless a test launches one. Each test then observes the outcome through the state file the
 * service writes in its files dir, its queue and stored-media lists, the notifications it posts,
 * or the requests the API receives.
 */
package com.velsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velsavio.upload.UploadManagerService;
import com.velsavio.upload.data.UploadMetadata;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pausing, connectivity, the state file, the queue-done notice, missing files, destroy. */
@RunWith(RobolectricTestRunner.class)
public class UploadControlTest {

    AppHarness harness;

    @Before
    public void start() throws Exception {
        // This is built without launch(): the service is created, but nothing binds or starts it
        // until a test does.
        harness = new AppHarness();
    }

    @After
    public void stop() {
        harness.stop();
    }

    UploadManagerService service() {
        return harness.service.get();
    }

    /**
     * When withFile is false, the file is left absent. The path is sent as a file URI, the same
     * form the plugin tests enqueue.
     */
    UploadMetadata metadata(String key, boolean withFile) throws Exception {
        File file = new File(harness.app.getCacheDir(), key + ".mp4");
        if (withFile) {
            Files.write(file.toPath(), UploadServicePluginTest.bytes(4000));
        }
        return new UploadMetadata(new JSONObject().put("filePath", file.toURI().toString()).put("fileKey", key)
                .put("media", "video").put("crewId", "crew-1").put("uploadId", key));
    }

    JSONObject stateFile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(harness.app.getFilesDir(), "upload_manager_state.json").toPath())));
    }

    /** Waits until the state file lists this many stored uploads. */
    void awaitStored(int count) throws Exception {
        // The file may not exist yet or may be mid-write, so any read or parse failure counts as
        // not reached yet.
        harness.await(() -> {
            try {
                return stateFile().getJSONArray("storedMedia").length() == count;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * This is the active network found on the first call, kept so that going back online can
     * restore it after it was set to null.
     */
    NetworkInfo online;

    void connectivity(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online == null) {
            online = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(connected ? online : null);
        // Changing the shadow alone informs nobody; the broadcast, delivered by idle(), is what
        // the service reacts to.
        harness.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        harness.idle();
    }

    @Test
    public void pauseHoldsTheQueueAndConnectivitySuspendsAndResumesIt() throws Exception {
        // The service is paused before queueing, so the upload stays queued and not running while
        // the state file already reads paused.
        service().pauseUploadManager();
        service().queueUpload(metadata("paused", true));
        assertFalse(service().isRunning());
        assertTrue(stateFile().getBoolean("paused"));
        service().resumeUploadManager();
        awaitStored(1);

        // Offline, the service records itself as suspended, and a new upload waits in the queue,
        // giving a size of one.
        connectivity(false);
        assertTrue(stateFile().getBoolean("suspended"));
        service().queueUpload(metadata("offline", true));
        assertFalse(service().isRunning());
        assertEquals(1, service().getUploadQueue().size());

        connectivity(true);
        awaitStored(2);
        assertFalse(stateFile().getBoolean("suspended"));
    }

    @Test
    public void newServiceInstanceReloadsTheStateFile() throws Exception {
        // Paused, so all three stay queued; a second instance over the same files dir restores
        // them in enqueue order and does not start running.
        service().pauseUploadManager();
        service().queueUpload(metadata("one", true));
        service().queueUpload(metadata("two", true));
        service().queueUpload(metadata("three", true));
        harness.destroyService();

        UploadManagerService again = Robolectric.buildService(UploadManagerService.class).create().get();
        try {
            List<String> keys = new ArrayList<>();
            for (UploadMetadata meta : again.getUploadQueue()) {
                keys.add(meta.getFileKey());
            }
            assertEquals(List.of("one", "two", "three"), keys);
            assertFalse(again.isRunning());
        } finally {
            again.onDestroy();
        }
    }

    @Test
    public void queueDoneIsNotifiedOnlyWithoutBoundActivityAndMissingFilesAreDropped() throws Exception {
        // Unbinding leaves the service with no bound activity, which is the case in which the
        // queue-done notice is expected.
        service().onUnbind(new Intent());
        // The file was never written, so the upload ends up in neither the queue nor stored media.
        service().queueUpload(metadata("gone", false));
        assertEquals(0, service().getUploadQueue().size());
        assertEquals(0, service().getStoredMedia().size());

        service().queueUpload(metadata("done", true));
        NotificationManager nm = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
        harness.await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("All uploads completed", shadowOf(notice).getContentText());
    }

    @Test
    public void destroyingTheServiceCancelsTheRunningUpload() throws Exception {
        // The app is launched so the plugin can register a success callback; the API holds every
        // PUT to /upload/ until release().
        harness.launch();
        AppHarness.Callback success = harness.call("UploadServicePlugin", "setOnUploadSuccessCallback", "[]");
        harness.api.block("PUT /upload/");
        service().queueUpload(metadata("cut", true));
        // Requests are matched as text, so this prefix finds the PUT whatever follows the key;
        // once it is seen, the upload is running.
        harness.await(() -> harness.api.requests().toString().contains("PUT /upload/cut"));
        assertTrue(service().isRunning());

        harness.destroyService();
        harness.api.release();
        // After destroy and release, the task still reaches POST /video. The short sleep and idle
        // let anything posted to the main looper arrive before asserting that no success was
        // delivered.
        harness.await(() -> harness.api.requests().toString().contains("POST /video"));
        Thread.sleep(200);
        harness.idle();
        assertEquals(0, success.count());
    }
}
