/*
 * Runs the QA client's login flow and cleanup. The constructor attaches a shake listener to the
 * injected detector but leaves detection disabled, and binds a handler to the main looper.
 * scheduleLogin logs whether the internet permission is granted, makes sure a Notifier exists,
 * then starts an asynchronous identify through QaIdentifyHandler. finalizeLogin selects or asks
 * for a test cycle, hooks the bootstrap's condition filters into the watcher, and then defers to
 * the base class. finish and reportCrash clear notifications, so they expect createNotifier, which
 * scheduleLogin calls, to have run first.
 */
package com.norvavo.android.logic;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.norvavo.android.Applause;
import com.norvavo.android.dialog.TestCycleDialog;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.protocol.model.ConditionFilters;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.session.Storage;
import com.norvavo.android.session.TestCycle;
import com.norvavo.android.util.DeviceShakenListener;
import com.norvavo.android.util.ShakeDetector;

import com.google.inject.Inject;

import java.io.File;
import java.util.List;
import java.util.Set;

public class QaClient extends AbstractClient {
    private static final String TAG = "ApplauseClient";

	private Notifier notifier;

	/**
	 * The constructor uses this right after super(), so it must already be filled in by then.
	 */
	@Inject
    ShakeDetector shakeDetector;
	private final Handler uiHandler;

    public QaClient() {
		super();

		DeviceShakenListener deviceShakenListener = new DeviceShakenListener(context);
		shakeDetector.addOnDeviceShakenListener(deviceShakenListener);
        // The listener is attached, but shake handling stays off until something enables the
        // detector.
        shakeDetector.disable();
        // Work posted here, such as the test cycle dialog, runs on the UI thread whatever thread
        // finalizeLogin was called on.
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Created lazily: repeated calls keep the first instance.
     */
    public void createNotifier() {
        if (notifier == null) {
            notifier = AppInjector.getInstance(Notifier.class);
        }
    }

    @Override
    public void scheduleLogin(String apiKey, Version appVersion) {
        final QaIdentifyHandler identifyHandler = AppInjector.getInstance(QaIdentifyHandler.class);

        // The result is only logged, and the identify request is sent either way.
        int res = context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET);
        if (res != PackageManager.PERMISSION_GRANTED) {
            LibLog.d(TAG, "Application has NO INTERNET PERMISSION");
        } else {
            LibLog.d(TAG, "Application has internet permission");
        }

        createNotifier();

        // Returns at once, because the response arrives later through the handler's own UI-thread
        // callbacks.
        identifyHandler.identify();
    }

    @Override
    public void finalizeLogin(final List<TestCycle> testCycles) {
        // Zero cycles only logs a warning, one cycle is chosen and persisted without asking, and
        // two or more open a selection dialog.
        if (activeSession.canLog()) {
			if (configuration.withUTest) {
				if (testCycles.isEmpty()) {
					LibLog.w(TAG, "No test cycles were found for this application.");
				} else if (testCycles.size() == 1) {
					// The chosen cycle is written to storage so the saved session info matches the
					// active session.
					Storage storage = Applause.getClient().getActiveSession().getStorage();
					activeSession.getSessionInfo().setTestCycle(testCycles.get(0));
					storage.updateSessionInfo(activeSession.getSessionInfo());
					LibLog.w(TAG, "Test cycle was selected automatically.");
				} else {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							final TestCycleDialog dialog =
								new TestCycleDialog(getContext().getApplicationContext(), testCycles);
							dialog.show();
						}
					});
				}
			}

            // Each link of the bootstrap configuration chain is checked for null before the filter
            // set is read.
            if ((conditionWatcher != null) && (activeSession.getSessionInfo().getBootstrap().getConfiguration() != null) && (activeSession.getSessionInfo().getBootstrap().getConfiguration().getConditionFilter() != null)) {
                Set<ConditionFilters.Filter> filters = activeSession.getSessionInfo().getBootstrap().getConfiguration().getConditionFilter();

                for (ConditionFilters.Filter f : filters) {
                    conditionWatcher.hook(f);
                }
            }
        }

        // The base finalizeLogin runs whether or not the session can log, and whatever the number
        // of cycles.
        super.finalizeLogin(testCycles);
    }

    @Override
    public File[] getSessionsToUpload() {
        return Storage.listCurrentSessions(context);
    }

    @Override
    public synchronized void finish() {
		LibLog.v(TAG, "Finishing work for Applause client");

        // Requires createNotifier to have run, since notifier is only assigned there.
        notifier.clearNotifications();
        super.finish();
    }

    @Override
    public void reportCrash(Throwable ex) {
        // The crash is handled by the base class before the notifications are removed.
        super.reportCrash(ex);

        notifier.clearNotifications();
    }
}
