/*
 * Robolectric tests of crash reporting. Each test first sets a default uncaught-exception handler
 * of its own, then starts the SDK through SdkHarness, whose handler replaces it, and throws from a
 * fresh thread. The tests check that the crash lands in the session's crash file. They check that
 * it is uploaded after earlier logs as an issue message carrying debug info, or kept for a later
 * market start when nothing was awaited. In every case the earlier handler still receives the
 * thread and the exception.
 */
package com.norvavo.android.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norvavo.android.Applause;
import com.norvavo.android.Log;
import com.norvavo.android.SdkHarness;
import com.norvavo.android.session.Session;
import com.norvavo.android.session.Storage;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An uncaught exception becomes the session's crash, and the earlier handler still runs. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    static final String ANON = "anonymous@sdk.example";
    SdkHarness sdk;
    Thread seenThread;
    Throwable seen;

    @Before
    public void start() throws Exception {
        sdk = new SdkHarness();
        sdk.service.addAccount(ANON, "");
        // the handler the application had before the SDK started
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            seenThread = thread;
            seen = e;
        });
    }

    @After
    public void stop() {
        sdk.stop();
    }

    Thread crash(RuntimeException e) throws InterruptedException {
        Thread app = new Thread(() -> {
            throw e;
        });
        app.start();
        // The uncaught handler runs on the dying thread before it ends, so once join returns, its
        // effects are visible to the assertions.
        app.join();
        return app;
    }

    List<JSONObject> received(String key) {
        return sdk.service.getMessages(key);
    }

    @Test
    public void uncaughtExceptionIsSentAtOnceAsCrashWithDebugInfoAndMarkedThenPreviousHandlerRuns() throws Exception {
        sdk.start(Applause.Mode.MARKET);
        Session session = sdk.client.getActiveSession();
        // Waits until the service has given the session its key, so the crash is filed under a key
        // the server knows.
        sdk.await(() -> !session.getSessionInfo().isLocal());
        String key = session.getSessionInfo().getSessionKey();
        Log.i("App", "before");
        IllegalStateException e = new IllegalStateException("broken");
        Thread app = crash(e);

        assertSame(app, seenThread);
        assertSame(e, seen);
        assertTrue(new File(new File(Storage.getSessionsDir(sdk.app), key), Storage.CRASH_FILE).isFile());
        // Two messages arrive in order: the "before" log first, then the crash.
        sdk.await(() -> received(key).size() == 2);
        assertEquals("before", received(key).get(0).getJSONObject("data").getString("message"));
        JSONObject crash = received(key).get(1);
        assertEquals("issue", crash.getString("group"));
        JSONObject data = crash.getJSONObject("data");
        assertEquals("CRASH", data.getString("type"));
        assertEquals("java.lang.IllegalStateException: broken", data.getString("message"));
        JSONObject debug = data.getJSONObject("debug_info");
        // The top frame is the lambda in crash(), so the file, the line and the "Class.method"
        // function must all come from that frame.
        StackTraceElement tip = e.getStackTrace()[0];
        assertEquals("CrashTest.java", debug.getString("file"));
        assertEquals(tip.getLineNumber(), debug.getInt("line"));
        assertEquals(tip.getClassName() + "." + tip.getMethodName(), debug.getString("function"));
        // The trace text begins with the exception's toString, followed by frames indented with
        // two spaces and "at ".
        assertTrue(debug.getString("stacktrace").startsWith("java.lang.IllegalStateException: broken\n  at "));
    }

    @Test
    public void crashOfSessionNotYetLoggedInIsUploadedByTheNextMarketStart() throws Exception {
        // Nothing is awaited here, so the crash is stored under the key the session holds at
        // start.
        sdk.start(Applause.Mode.QA);
        File dir = new File(Storage.getSessionsDir(sdk.app), sdk.client.getActiveSession().getSessionInfo().getSessionKey());
        Log.i("App", "before");
        crash(new IllegalStateException("broken"));
        assertTrue(new File(dir, Storage.CRASH_FILE).isFile());

        // The market start logs in anonymously, and the account's second session key receives the
        // stored log and the crash.
        sdk.start(Applause.Mode.MARKET);
        sdk.await(() -> sdk.service.getSessionKeys(ANON).size() == 2
                && received(sdk.service.getSessionKeys(ANON).get(1)).size() == 2);
        String uploaded = received(sdk.service.getSessionKeys(ANON).get(1)).toString();
        assertTrue(uploaded, uploaded.contains("\"before\"") && uploaded.contains("\"CRASH\""));
    }

    @Test
    public void previousHandlerRunsWhenTheCrashCannotBeReported() throws Exception {
        sdk.start(Applause.Mode.MARKET);
        IllegalStateException stackless = new IllegalStateException("no frames");
        // With no frames there is nothing to fill debug info from; the test only requires that the
        // earlier handler still gets the exception.
        stackless.setStackTrace(new StackTraceElement[0]);
        crash(stackless);
        assertSame(stackless, seen);
    }
}
