/*
 * Checks that entries logged through Log are written into the session's message packet files
 * according to the session's logging level, and that those packets are uploaded to the test
 * service's device/messages endpoint. Each test first calls online with a bootstrap JSON. online
 * starts the market client with a network binding that fails message posts while offline is set,
 * then waits until the session is logged in and flushed. received reads what the service got, and
 * packets reads what is still on disk. minuteLater pushes the storage's last post time back one
 * minute before an entry the test expects to see uploaded.
 */
package com.norvavo.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.norvavo.android.Applause;
import com.norvavo.android.Log;
import com.norvavo.android.SdkHarness;
import com.norvavo.android.protocol.NetworkInterface;
import com.norvavo.android.util.Files;
import com.norvavo.android.util.Network;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app's log entries go by the session's level into packets sent to device/messages. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    /**
     * The account is registered with an empty password in start, and online attaches each test's
     * bootstrap to it.
     */
    static final String ANON = "anonymous@sdk.example";
    SdkHarness sdk;
    Session session;
    /**
     * Written by the test and read inside the network binding, which the SDK calls, so volatile
     * makes each change visible to whichever thread posts.
     */
    volatile boolean offline;
    /**
     * Counts message posts refused while offline; the network-error test waits for it to reach 1
     * before checking the packet stayed on disk.
     */
    final AtomicInteger failures = new AtomicInteger();

    @Before
    public void start() throws Exception {
        sdk = new SdkHarness();
        sdk.service.addAccount(ANON, "");
    }

    @After
    public void stop() {
        sdk.stop();
    }

    /** Starts the market client, whose session logs in anonymously, with this bootstrap. */
    void online(String bootstrap) throws Exception {
        sdk.service.setBootstrap(ANON, new JSONObject(bootstrap));
        sdk.start(sdk.configuration(Applause.Mode.MARKET), new AbstractModule() {
            @Override
            protected void configure() {
                // Every request passes through to Network.post except message posts made while
                // offline, which throw IOException before reaching the service, so login and
                // bootstrap calls still work.
                bind(NetworkInterface.class).toInstance((url, body, user, password) -> {
                    if (offline && url.getPath().endsWith("messages")) {
                        failures.incrementAndGet();
                        throw new IOException("offline");
                    }
                    return Network.post(url, body, user, password);
                });
            }
        });
        // The lambda below captures this local copy, so the wait keeps checking the session that
        // was just started even though the field is reassigned when online is called a second
        // time.
        Session s = session = sdk.client.getActiveSession();
        // logged in, and past the flush that going online makes for a session that may log
        sdk.await(() -> !s.getSessionInfo().isLocal() && (!s.canLog() || ShadowLog.getLogsForTag(Storage.TAG).stream()
                .anyMatch(l -> l.msg.startsWith("Flushing") && l.msg.endsWith(File.separator + key()))));
    }

    /**
     * Read on every call, so once a test gives the session a new key with setSessionKey, received
     * and the storage helpers use that key.
     */
    String key() {
        return session.getSessionInfo().getSessionKey();
    }

    /** The session's last upload was a minute ago. */
    void minuteLater() {
        session.getStorage().lastPostTime -= 60000L;
    }

    /**
     * Formats each message as level:message. For example, Log.i("App", "second") under a verbose
     * session appears as info:second.
     */
    List<String> received() {
        List<String> texts = new ArrayList<>();
        for (JSONObject m : sdk.service.getMessages(key())) {
            texts.add(m.optJSONObject("data").optString("level") + ":" + m.optJSONObject("data").optString("message"));
        }
        return texts;
    }

    /**
     * Concatenates the raw text of every message file still in the session's storage, each read
     * from offset 0; returns an empty string when no file is left.
     */
    String packets() {
        StringBuilder all = new StringBuilder();
        for (File f : session.getStorage().getMessageFiles()) {
            all.append(Files.readFile(f, 0));
        }
        return all.toString();
    }

    @Test
    public void appLogKeptByTheSessionLevelGoesToTheServiceWhenDueAndIsDeletedOnceAccepted() throws Exception {
        // At the verbose level the Log.d entry is kept, and the service records its level as
        // verbose, which is what the assertion below expects.
        online("{\"configuration\": {\"logging_level\": \"verbose\"}}");
        Log.d("App", "first");
        // Backdating the last upload before the second entry is what lets this test wait for both
        // entries to arrive at the service.
        minuteLater();
        Log.i("App", "second");
        sdk.await(() -> received().size() == 2);
        JSONObject first = sdk.service.getMessages(key()).get(0);
        assertEquals("log", first.getString("group"));
        assertEquals("App", first.getJSONObject("data").getString("tag"));
        assertEquals("[verbose:first, info:second]", received().toString());
        // Once the service has accepted the packet, its file is deleted from storage.
        sdk.await(() -> session.getStorage().getMessageFiles().length == 0);
    }

    @Test
    public void levelBelowTheSessionMinimumAndDontLogSessionsAreDropped() throws Exception {
        online("{\"configuration\": {\"logging_level\": \"warning\"}}");
        Log.v("App", "v");
        Log.d("App", "d");
        Log.i("App", "i");
        Log.w("App", "w");
        Log.e("App", "e");
        String packets = packets();
        // Quoting the text matches only the message values, so a level name such as warning or
        // info elsewhere in the packet's JSON does not count as a hit.
        assertTrue(packets, packets.contains("\"w\"") && packets.contains("\"e\""));
        assertTrue(packets, !packets.contains("\"v\"") && !packets.contains("\"d\"") && !packets.contains("\"i\""));

        // A DONT_LOG session cannot log, so the wait inside online does not wait for a flush, and
        // any entry is dropped before reaching a packet.
        online("{\"permission\": \"DONT_LOG\"}");
        Log.e("App", "e");
        assertEquals("", packets());
    }

    @Test
    public void blankPacketIsDiscarded() throws Exception {
        online("{}");
        // A file named like a message packet in the session's directory, holding only whitespace
        // and newlines.
        File blank = new File(Storage.getSessionsDir(sdk.app), key() + File.separator + Storage.MESSAGES_PREFIX + "_blank");
        java.nio.file.Files.write(blank.toPath(), " \n\n".getBytes());
        session.getStorage().flushPackets();
        sdk.await(() -> !blank.exists());
    }

    @Test
    public void fullPacketRotatesAndBothAreSent() throws Exception {
        online("{}");
        // A string of 300000 x characters. Four entries of this size are expected to overflow one
        // packet, so the service receives them in exactly two device/messages requests.
        String big = new String(new char[300000]).replace('\0', 'x');
        for (int i = 0; i < 4; i++) {
            Log.i("App", i + big);
        }
        sdk.await(() -> received().size() == 4);
        assertEquals(2, sdk.service.getRequests("device/messages").size());
    }

    @Test
    public void packetKeptAfterNetworkErrorSentLaterAndDroppedAfterBadSession() throws Exception {
        online("{}");
        offline = true;
        minuteLater();
        Log.i("App", "offline");
        // The refused post leaves the packet on disk, so the entry is still found there
        // afterwards.
        sdk.await(() -> failures.get() == 1);
        assertTrue(packets().contains("\"offline\""));

        offline = false;
        minuteLater();
        Log.i("App", "online");
        sdk.await(() -> received().size() == 2);
        sdk.await(() -> session.getStorage().getMessageFiles().length == 0);

        // Gives the session a key the service does not know, and writes it to storage so the
        // uploader reads the new key. The packet sent under that key is still deleted from disk.
        session.getSessionInfo().setSessionKey("unknown-to-service");
        session.getStorage().updateSessionInfo(session.getSessionInfo());
        minuteLater();
        Log.i("App", "bad session");
        sdk.await(() -> session.getStorage().getMessageFiles().length == 0);
        assertEquals(3, sdk.service.getRequests("device/messages").size());
    }

    @Test
    public void entriesLoggedWhileAnAcceptedPacketIsDeletedAreAllKept() throws Exception {
        // a session no one logged in yet: its packets stay on disk
        session = sdk.start(Applause.Mode.QA).client.getActiveSession();
        // A one-element array because the lambda cannot assign a local; it receives anything the
        // logging thread throws.
        Throwable[] failure = new Throwable[1];
        Thread app = new Thread(() -> {
            try {
                for (int i = 0; i < 2000; i++) {
                    Log.i("App", "entry");
                }
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        app.start();
        while (app.isAlive()) {
            // what the uploader does on its own thread once the service accepted a packet
            session.getStorage().discardPackets(new File("accepted"));
        }
        assertNull(failure[0]);
        // Counts occurrences by splitting. For example, x"entry"y splits into two pieces, which
        // gives one occurrence.
        assertEquals(2000, packets().split("\"entry\"").length - 1);
    }
}
