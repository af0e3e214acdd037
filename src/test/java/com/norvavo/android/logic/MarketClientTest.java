/*
 * Tests MARKET mode, where the client logs in as the anonymous account with no UI. Two runs start
 * with the OFFLINE module, so each of their network calls fails; the first run logs an error and
 * the second reports a crash. A third run, with the network back, uploads both earlier sessions.
 * The test then checks that only the crashed session's messages arrive, that the quiet run keeps
 * its files, what the initial condition holds, and that no toast, notification or window appeared.
 */
package com.norvavo.android.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.norvavo.android.Applause;
import com.norvavo.android.Log;
import com.norvavo.android.SdkHarness;
import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.protocol.NetworkInterface;
import com.norvavo.android.session.Storage;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The market client logs in with no UI and uploads the sessions of earlier runs that crashed. */
@RunWith(RobolectricTestRunner.class)
public class MarketClientTest {

    static final String ANONYMOUS = "anonymous@sdk.example";
    SdkHarness sdk;

    @Before
    public void start() throws Exception {
        sdk = new SdkHarness();
        sdk.service.addAccount(ANONYMOUS, "");
    }

    @After
    public void stop() {
        sdk.stop();
    }

    /**
     * Binds NetworkInterface to a lambda that throws IOException on every call; sdk.start takes it
     * as its second argument, where the third run passes null.
     */
    static final Module OFFLINE = new AbstractModule() {
        @Override
        protected void configure() {
            bind(NetworkInterface.class).toInstance((url, body, user, password) -> {
                throw new IOException("offline");
            });
        }
    };

    /** A run of a device without network, once its login has failed. */
    String offlineRun(int run) throws Exception {
        sdk.start(sdk.configuration(Applause.Mode.MARKET), OFFLINE);
        // ShadowLog keeps its entries for the whole test, so run 1 waits for one "ApiAdapter"
        // entry and run 2 waits for two, each marking that run's failed login.
        sdk.await(() -> ShadowLog.getLogsForTag("ApiAdapter").size() == run);
        // The key comes from the session info on disk, which exists even though the login failed.
        return sdk.client.getActiveSession().getStorage().readSessionInfoFromDisk().getSessionKey();
    }

    @Test
    public void logsInWithoutUiAndUploadsTheCrashedSessionsOfEarlierRuns() throws Exception {
        String quiet = offlineRun(1);
        // An error logged during the first run; this run does not crash, and the assertions below
        // expect none of its messages to be uploaded.
        Log.e("T", "quiet run");
        offlineRun(2);
        sdk.client.reportCrash(new IllegalStateException("boom"));

        LocationManager locations = (LocationManager) sdk.app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5183);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        sdk.start(sdk.configuration(Applause.Mode.MARKET), null);
        // Both earlier sessions get uploaded under this account; the assertions below treat index
        // 0 as the quiet run and index 1 as the crashed one.
        sdk.await(() -> sdk.service.getSessionKeys(ANONYMOUS).size() == 2);
        // The login without UI leaves no username in AuthStorage.
        assertNull(AppInjector.getInstance(AuthStorage.class).getUsername());
        List<String> keys = sdk.service.getSessionKeys(ANONYMOUS);
        sdk.await(() -> sdk.service.getMessages(keys.get(1)).toString().contains("java.lang.IllegalStateException: boom"));
        // "[]" shows that the quiet run's logged error was not sent.
        assertEquals("[]", sdk.service.getMessages(keys.get(0)).toString());
        // the run that did not crash keeps its session info and packet
        assertEquals(2, new File(Storage.getSessionsDir(sdk.app), quiet).list().length);

        // Offline runs never reach the service, so index 0 is the login request of the third run.
        JSONObject condition = sdk.service.getRequests("device/login").get(0).getJSONObject("initial_condition");
        assertTrue(condition.has("build"));
        assertFalse(condition.has("screen") || condition.has("power"));
        // outside QA the location is rounded to three decimals
        assertEquals(52.518, condition.getJSONObject("location").getJSONObject("geo").getDouble("latitude"), 0);
        // After idling, the market client must have shown no toast, posted no notification and
        // added no window.
        sdk.idle();
        assertEquals(0, ShadowToast.shownToastCount());
        NotificationManager notifications = (NotificationManager) sdk.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(sdk.app.getSystemService(Context.WINDOW_SERVICE))).getViews().size());
    }
}
