/*
 * Robolectric tests of the device condition the SDK reports, run through SdkHarness and its fake
 * service. The login test checks the initial_condition of the device/login request. It then checks
 * that changes caught by the receivers that the bootstrap's condition_filter turns on are held
 * back while no network is active, and are sent once it returns. Two tests use
 * WifiNetworkingCondition and ScreenCondition directly, and the last shows that a DONT_LOG
 * permission leaves no battery receiver registered. Each test gets a fresh harness with one tester
 * account, and logIn sets the bootstrap before the client starts, because the login happens during
 * start.
 */
package com.norvavo.android.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.norvavo.android.Applause;
import com.norvavo.android.SdkHarness;
import com.norvavo.android.conditions.ScreenCondition;
import com.norvavo.android.conditions.WifiNetworkingCondition;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.session.Storage;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The initial condition a login carries, the watcher the login's bootstrap sets up, the network coming back. */
@RunWith(RobolectricTestRunner.class)
public class ConditionWatcherTest {

    /**
     * Added with an empty password in start and passed as the tester of the Configuration that
     * logIn builds.
     */
    static final String TESTER = "tester@sdk.example";
    SdkHarness sdk;

    @Before
    public void start() throws Exception {
        sdk = new SdkHarness();
        sdk.service.addAccount(TESTER, "");
    }

    @After
    public void stop() {
        sdk.stop();
    }

    /**
     * Builds a battery broadcast with the scale fixed at 100, so the level reads as a percentage;
     * the later assertions show plugged 0 giving the state "battery" and plugged 1 giving
     * "charging".
     */
    static Intent battery(int plugged, int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    /** Starts the QA client whose default tester logs in with this bootstrap. */
    void logIn(String bootstrap) throws Exception {
        // The service answers this account's login with the bootstrap, so it has to be in place
        // before sdk.start triggers that login.
        sdk.service.setBootstrap(TESTER, new JSONObject(bootstrap));
        sdk.start(new Configuration(true, "refused-test-key", Applause.Mode.QA, true, TESTER, sdk.service.getUrl()), null);
    }

    /**
     * Renders as text the messages the service received for one session key; "[]" means nothing
     * arrived.
     */
    String sent(String key) {
        return sdk.service.getMessages(key).toString();
    }

    @Test
    public void loginCarriesFullConditionAndWatchedChangesAreSentWhenTheNetworkComesBack() throws Exception {
        // The GPS fix and the sticky battery broadcast are set before login so that the initial
        // condition already carries location and power; a sticky broadcast still reaches a
        // receiver registered after it was sent.
        LocationManager locations = (LocationManager) sdk.app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        sdk.app.sendStickyBroadcast(battery(0, 50));

        logIn("{\"configuration\":{\"condition_filter\":{\"power\":true,\"networking\":true,\"screen\":true}}}");
        // Waits until a connectivity receiver exists, the sign that the watcher is set up;
        // broadcasts sent before that would have no receiver to catch them.
        sdk.await(() -> shadowOf(sdk.app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        String key = sdk.service.getSessionKeys(TESTER).get(0);
        JSONObject condition = sdk.service.getRequests("device/login").get(0).getJSONObject("initial_condition");
        // These parts must be present even though the filter names only power, networking and
        // screen.
        for (String part : new String[] {"networking", "telephony", "system", "build", "screen"}) {
            assertTrue(part, condition.has(part));
        }
        assertEquals(52.5, condition.getJSONObject("location").getJSONObject("geo").getDouble("latitude"), 0);
        assertEquals("battery", condition.getJSONObject("power").getString("state"));
        // The same colors value is expected again among the changes sent later.
        assertEquals(4294967296L, condition.getJSONObject("screen").getLong("colors"));

        // Changes made while online: a battery broadcast plugged at 40, a rotation to landscape
        // with its configuration callback, and a low-memory callback.
        sdk.app.sendBroadcast(battery(1, 40));
        RuntimeEnvironment.setQualifiers("+land");
        sdk.app.onConfigurationChanged(sdk.app.getResources().getConfiguration());
        sdk.app.onLowMemory();
        // the connection is lost: recorded, nothing sent
        ConnectivityManager connectivity = (ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The current network info is kept so it can be restored later; null makes the device look
        // offline when the connectivity broadcast arrives.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        sdk.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling and the half-second sleep give background work time to send anything, so "[]"
        // shows the changes were held back rather than merely not yet sent.
        sdk.idle();
        Thread.sleep(500);
        assertEquals("[]", sent(key));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        sdk.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // split yields three pieces once "networking" occurs twice in the sent text, as in "a
        // networking b networking c".
        sdk.await(() -> sent(key).split("networking").length == 3);
        String sent = sent(key);
        assertTrue(sent, sent.contains("{\"power\":{\"state\":\"charging\",\"battery\":{\"level\":40}}}"));
        assertTrue(sent, sent.contains("\"orientation\":\"landscape\""));
        assertTrue(sent, sent.contains("\"colors\":4294967296"));
        // The system part, present in the initial condition, is absent from the changes sent
        // afterwards.
        assertFalse(sent, sent.contains("\"system\""));
    }

    @Test
    public void wifiConditionOfADeviceWithoutWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without wifi network info the device has no wifi, and the condition JSON then carries no
        // "ip" key.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        WifiManager wifi = (WifiManager) sdk.app.getSystemService(Context.WIFI_SERVICE);
        assertFalse(new WifiNetworkingCondition(sdk.app, wifi, connectivity).toJson().has("ip"));
    }

    @Test
    public void screenTreeIsFetchedOnDemandAndAgreesWithItsJsonAfterARotation() throws Exception {
        // asTree reflects the state before the qualifier change; after acquire, toJson reports
        // width above height and the tree opens with those same two values.
        ScreenCondition screen = new ScreenCondition(sdk.app);
        assertTrue(screen.asTree().toMinifiedJSON().contains("\"orientation\":\"portrait\""));
        RuntimeEnvironment.setQualifiers("+land");
        screen.acquire();
        JSONObject json = screen.toJson();
        assertTrue(json.getInt("width") > json.getInt("height"));
        assertTrue(screen.asTree().toMinifiedJSON().startsWith("{\"width\":" + json.getInt("width") + ",\"height\":" + json.getInt("height") + ","));
    }

    @Test
    public void aSessionThatMayNotLogWatchesNothing() throws Exception {
        // Creating this empty directory gives the test something whose removal it can await, since
        // a receiver that never appears proves nothing by itself.
        File finished = new File(Storage.getSessionsDir(sdk.app), "finished");
        assertTrue(finished.mkdirs());
        logIn("{\"permission\":\"DONT_LOG\",\"configuration\":{\"condition_filter\":{\"power\":true}}}");
        // the login is finalized once the completed session is cleaned
        sdk.await(() -> !finished.exists());
        sdk.idle();
        // Although power is in the condition_filter, no battery receiver is registered once
        // DONT_LOG applies.
        assertFalse(shadowOf(sdk.app).hasReceiverForIntent(battery(1, 40)));
    }
}
