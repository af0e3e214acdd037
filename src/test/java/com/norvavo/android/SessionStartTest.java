/*
 * Robolectric tests of how a session starts. One test feeds startNewSession keys that must be
 * refused, and confirms that no client appears and no identify request reaches the stub service.
 * The others bypass the check through SdkHarness and see which client each mode or SDK variant
 * yields and which request it sends first. Each test gets a fresh harness holding one anonymous
 * account and stops it afterwards.
 */
package com.norvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.norvavo.android.common.SdkProperties;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.exception.ApplauseUncaughtExceptionHandler;
import com.norvavo.android.logic.MarketClient;
import com.norvavo.android.logic.QaClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The key check refuses every key it is given here; behind it, the client by mode and variant. */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    SdkHarness sdk;

    @Before
    public void start() throws Exception {
        sdk = new SdkHarness();
        // The market test counts the session keys this account holds.
        sdk.service.addAccount("anonymous@sdk.example", "");
    }

    @After
    public void stop() {
        sdk.stop();
    }

    boolean startWith(String key, String serverUrl) {
        // Clears the flag left by earlier calls, so each attempt begins from the same state.
        Applause.started = false;
        Configuration conf = new Configuration.Builder(sdk.app).withAPIKey(key).withServerURL(serverUrl).build();
        return Applause.startNewSession(sdk.app, conf);
    }

    @Test
    public void startRefusesPlaceholderMalformedWrongChecksumAndOnPremiseDefaultKeys() {
        // the application started a session with its placeholder key when it was created
        assertTrue(Applause.started);
        assertNull(Applause.getClient());

        // Each call shows one refusal: the placeholder text, a key that does not parse, one whose
        // check fails, and an on-premise key paired with the default server, which logs the
        // message asserted below.
        assertFalse(startWith("YOUR_APPLAUSE_APP_KEY", sdk.service.getUrl()));
        assertFalse(startWith("1gapp1g0g1", sdk.service.getUrl()));
        assertFalse(startWith("1gapp1g0g1g0deadbee", sdk.service.getUrl()));
        assertFalse(startWith("1gapp1g1g1g0deadbee", "https://sdk.norvavo.com"));
        assertTrue(ShadowLog.getLogsForTag("APPLAUSE").toString().contains("ON_PREMISE key type requires setting server url"));
        // The overload that takes a bare key refuses it too.
        assertFalse(Applause.startNewSession(sdk.app, "YOUR_APPLAUSE_APP_KEY"));
        assertNull(Applause.getClient());
        // No identify request reached the service, so every refusal happened before any network
        // call.
        assertTrue(sdk.service.getRequests("device/identify").isEmpty());
    }

    @Test
    public void qaModeInstallsHandlerAndIdentifiesWithTheInitialCondition() throws Exception {
        sdk.start(Applause.Mode.QA);
        assertTrue(sdk.client instanceof QaClient);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ApplauseUncaughtExceptionHandler);
        // The request goes out asynchronously, and await runs the main looper until it arrives.
        sdk.await(() -> !sdk.service.getRequests("device/identify").isEmpty());
        JSONObject identify = sdk.service.getRequests("device/identify").get(0);
        assertTrue(identify.toString(), identify.toString().contains("refused-test-key"));
        JSONObject condition = identify.getJSONObject("initial_condition");
        // Only the presence of each section is checked, not its content.
        for (String part : new String[] {"location", "networking", "telephony", "system", "build", "screen", "power"}) {
            assertTrue(part, condition.has(part));
        }
    }

    @Test
    public void marketModeAndMarketVariantLogInAnonymously() throws Exception {
        sdk.start(Applause.Mode.MARKET);
        assertTrue(sdk.client instanceof MarketClient);
        sdk.await(() -> !sdk.service.getRequests("device/login").isEmpty());
        // One session key on the anonymous account means one login, and market mode sent no
        // identify request.
        assertEquals(1, sdk.service.getSessionKeys("anonymous@sdk.example").size());
        assertTrue(sdk.service.getRequests("device/identify").isEmpty());

        // The mode here is QA, but SdkProperties reports the MARKET variant, and the client is
        // still a MarketClient, so the variant wins over the mode.
        sdk.start(sdk.configuration(Applause.Mode.QA), new AbstractModule() {
            @Override
            protected void configure() {
                bind(SdkProperties.class).toInstance(new SdkProperties(sdk.app) {
                    @Override
                    public String getVariant() {
                        return "MARKET";
                    }
                });
            }
        });
        assertTrue(sdk.client instanceof MarketClient);
    }
}
