package com.velsavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.velsavio.activity.VelsaVioActivity;
import com.velsavio.stub.UploadApiStub;
import com.velsavio.upload.UploadAsyncTask;
import com.velsavio.upload.UploadManagerService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app as Android would: the launcher activity from the manifest, the upload service
 * created, bound and started when the activity asks, the upload API stand-in behind it.
 */
public class AppHarness {

    public final Application app = RuntimeEnvironment.getApplication();
    public final UploadApiStub api;
    public final ServiceController<UploadManagerService> service;
    public ActivityController<VelsaVioActivity> activity;
    private boolean serviceDestroyed;

    public AppHarness() throws Exception {
        api = new UploadApiStub();
        UploadAsyncTask.setApiBaseUrl(api.baseUrl());
        service = Robolectric.buildService(UploadManagerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UploadManagerService.class), service.get().onBind(new Intent()));
    }

    /** Launches the launcher activity and delivers the bind and start it asks for. */
    @SuppressWarnings("unchecked")
    public AppHarness launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<VelsaVioActivity> launcher = (Class<VelsaVioActivity>) Class.forName(launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(launcher, launch).setup();
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service.withIntent(started).startCommand(0, 1);
        }
        return this;
    }

    public CordovaWebView webView() throws Exception {
        java.lang.reflect.Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity.get());
    }

    public CordovaPlugin plugin(String name) throws Exception {
        return webView().getPluginManager().getPlugin(name);
    }

    /** Calls a plugin action as the bridge does, with the arguments as JavaScript sends them. */
    public Callback call(String pluginName, String action, String rawArgs) throws Exception {
        Callback callback = new Callback();
        callback.handled = plugin(pluginName).execute(action, rawArgs, callback);
        idle();
        return callback;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to thirty seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(10);
        }
    }

    /** Closes the activity and the service, so that nothing of this run stays on the event bus. */
    public void stop() {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        destroyService();
        api.stop();
    }

    public void destroyService() {
        if (!serviceDestroyed) {
            serviceDestroyed = true;
            service.destroy();
        }
    }

    /** The CallbackContext a plugin answers through, keeping every result it was sent. */
    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();
        public boolean handled;

        public Callback() {
            super("callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            synchronized (results) {
                results.add(pluginResult);
            }
        }

        public PluginResult last() {
            synchronized (results) {
                return results.isEmpty() ? null : results.get(results.size() - 1);
            }
        }

        public int count() {
            synchronized (results) {
                return results.size();
            }
        }
    }
}
