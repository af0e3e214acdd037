/*
 * Checks that a QA run's session starts local and receives its service key at login, and that what
 * earlier runs left in the sessions folder is either uploaded or removed. runLeavingAMessage
 * starts a run, waits for its first flush, logs one error and returns the run's key. A second run
 * then checks that this message reaches the service under the earlier key, either through the
 * uploader's own pass or, when SessionUploader.ENABLED_FOR_ONLINE_FINISHED is set, through its
 * directory observer. stop resets that static flag because it outlives each test.
 */
package com.norvavo.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.FileObserver;

import com.norvavo.android.Applause;
import com.norvavo.android.Log;
import com.norvavo.android.SdkHarness;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.inject.AppInjector;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The local session goes online at login; sessions of earlier runs are uploaded or cleaned. */
@RunWith(RobolectricTestRunner.class)
public class SessionUploadTest {

    static final String TESTER = "tester@sdk.example";
    SdkHarness sdk;

    @Before
    public void start() throws Exception {
        sdk = new SdkHarness();
        sdk.service.addAccount(TESTER, "");
    }

    @After
    public void stop() {
        SessionUploader.ENABLED_FOR_ONLINE_FINISHED = false;
        sdk.stop();
    }

    void run() {
        // Each call starts the client with the same fixed QA configuration for TESTER against the
        // test service, and with no extra module bindings.
        sdk.start(new Configuration(true, "refused-test-key", Applause.Mode.QA, true, TESTER, sdk.service.getUrl()), null);
    }

    String sent(String key) {
        return sdk.service.getMessages(key).toString();
    }

    /** A run whose session went online and then kept a message it has not sent; returns its key. */
    String runLeavingAMessage() throws Exception {
        run();
        sdk.await(() -> ShadowLog.getLogsForTag(Storage.TAG).toString().contains("Flushing"));
        Log.e("T", "left over");
        return sdk.client.getActiveSession().getSessionInfo().getSessionKey();
    }

    @Test
    public void localSessionGoesOnlineAndEarlierSessionsAreUploadedOrCleaned() throws Exception {
        String earlier = runLeavingAMessage();
        // A stray directory in the sessions folder; the test expects the second run to remove it.
        File finished = new File(Storage.getSessionsDir(sdk.app), "finished");
        assertTrue(finished.mkdirs());

        run();
        Session session = sdk.client.getActiveSession();
        assertTrue(session.getSessionInfo().isLocal());
        Log.e("T", "before login");
        // One key for each run: the earlier run's key and the key the local session gets at login.
        sdk.await(() -> sdk.service.getSessionKeys(TESTER).size() == 2);
        // Index 1 is taken to be the second run's key, which relies on the service listing keys in
        // the order it created them.
        String key = sdk.service.getSessionKeys(TESTER).get(1);
        sdk.await(() -> sent(key).contains("before login") && sent(earlier).contains("left over"));
        assertEquals(key, session.getSessionInfo().getSessionKey());
        sdk.await(() -> !finished.exists());
        // The new key is also written to the session info on disk, and the session's directory is
        // renamed to that key.
        assertEquals(key, session.getStorage().readSessionInfoFromDisk().getSessionKey());
        assertTrue(new File(Storage.getSessionsDir(sdk.app), key).isDirectory());
    }

    @Test
    public void onlineSessionMovedIntoUploadDirectoryIsFlushedThroughTheObserver() throws Exception {
        String key = runLeavingAMessage();
        SessionUploader.ENABLED_FOR_ONLINE_FINISHED = true;
        run();
        File moved = new File(SessionUploader.getUploadDirectory(sdk.app), key);
        // Waits until the run has moved the earlier session into the upload directory before
        // delivering the observer event.
        sdk.await(moved::isDirectory);
        // what the system tells a watcher of a directory moved in
        AppInjector.getInstance(SessionUploader.class).directoryObserver.onEvent(FileObserver.MOVED_TO | 0x40000000, key);
        sdk.await(() -> sent(key).contains("left over"));
    }
}
