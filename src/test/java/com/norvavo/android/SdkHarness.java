package com.norvavo.android;

import android.app.Application;

import com.google.inject.Module;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.exception.ApplauseUncaughtExceptionHandler;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.stub.SdkServiceStub;
import com.velsavio.AppHarness;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Reaches the SDK behind the application-key check: no key here is valid, so a test builds the
 * configuration for the service stand-in and does what Applause.init does after the check.
 */
public class SdkHarness {

    public final Application app = RuntimeEnvironment.getApplication();
    public final SdkServiceStub service;
    public Configuration configuration;
    public AbstractClient client;
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    public SdkHarness() throws Exception {
        service = new SdkServiceStub();
    }

    /** A configuration pointed at the stand-in; its key is one the key check refuses. */
    public Configuration configuration(Applause.Mode mode) {
        return new Configuration(true, "refused-test-key", mode, true, null, service.getUrl());
    }

    public SdkHarness start(Applause.Mode mode) {
        return start(configuration(mode), null);
    }

    /** What Applause.init does once the configuration is valid. */
    public SdkHarness start(Configuration configuration, Module extra) {
        this.configuration = configuration;
        AppInjector.init(app, configuration, extra);
        client = AppInjector.getInstance(AbstractClient.class);
        Applause.client = client;
        Thread.setDefaultUncaughtExceptionHandler(new ApplauseUncaughtExceptionHandler(client));
        client.scheduleLogin(configuration.apiKey, com.norvavo.android.util.System.getApplicationVersion(app));
        return this;
    }

    public void idle() {
        AppHarness.idle();
    }

    /** Runs the main looper until the condition holds, for up to thirty seconds. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        AppHarness.await(condition);
    }

    public void stop() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        Applause.client = null;
        Applause.started = false;
        service.stop();
    }
}
