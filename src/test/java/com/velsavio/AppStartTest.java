/*
 * Launches the app through AppHarness and prints what it came up with: application, activity,
 * start URL, plugins, service binding and upload state. It then asserts each of those. A second
 * test sends the boot broadcast without launching anything and checks which service was started.
 */
package com.velsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norvavo.android.Applause;
import com.velsavio.plugin.UploadServicePlugin;
import com.velsavio.upload.UploadManagerService;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.thumbnailer.Thumbnailer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts (README's start command runs this and prints what it shows); at boot, the upload service starts. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsLauncherWithCordovaPluginsAndBoundUploadService() throws Exception {
        // launch() sets up the manifest's launcher activity, runs the main looper and passes any
        // service start the activity asked for to the service controller, so the binding checked
        // below is already in place.
        AppHarness harness = new AppHarness().launch();
        try {
            String url = harness.webView().getUrl();
            System.out.println("Application:    " + harness.app.getClass().getName());
            System.out.println("Activity:       " + harness.activity.get().getClass().getName());
            System.out.println("Cordova loads:  " + url);
            for (PluginEntry entry : harness.webView().getPluginManager().getPluginEntries()) {
                System.out.println("Plugin:         " + entry.service + " -> " + entry.pluginClass);
            }
            System.out.println("Upload service: " + (harness.activity.get().getUploadManagerService() != null ? "bound" : "not bound"));
            // The arguments are the raw JSON text the bridge would pass, here an empty array
            // because this action takes none.
            AppHarness.Callback state = harness.call("UploadServicePlugin", "getUploadState", "[]");
            System.out.println("Upload status:  " + state.last().getMessage());
            System.out.println("Upload API:     " + harness.api.baseUrl() + " (stand-in)");
            System.out.println("SDK session:    " + (Applause.getClient() != null ? "started" : "not started, the key check refused the app's key"));

            assertTrue(harness.app instanceof VelsaVioApplication);
            assertEquals("file:///android_asset/www/index.html", url);
            assertTrue(harness.plugin("UploadServicePlugin") instanceof UploadServicePlugin);
            assertTrue(harness.plugin("Thumbnailer") instanceof Thumbnailer);
            assertNotNull(harness.activity.get().getUploadManagerService());
            // A fresh launch has nothing queued, so the queue array in the state answer is empty.
            assertEquals(0, new JSONObject(state.last().getMessage()).getJSONArray("queue").length());
        } finally {
            harness.stop();
        }
    }

    @Test
    public void bootCompletedStartsTheUploadService() {
        Application app = RuntimeEnvironment.getApplication();
        // No harness here: the broadcast goes to whatever receiver the manifest registers, and
        // idling the main looper delivers it before the started-service check.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UploadManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
