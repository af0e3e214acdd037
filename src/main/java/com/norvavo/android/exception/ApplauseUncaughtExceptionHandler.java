package com.norvavo.android.exception;

import com.norvavo.android.log.LibLog;

/**
 * Reports an uncaught exception as a crash, then hands it to the handler that was the default
 * when this one was made, so the application still ends as it would without the SDK.
 */
public class ApplauseUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = ApplauseUncaughtExceptionHandler.class.getSimpleName();

    private final CaughtExceptionInterface crashReporter;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public ApplauseUncaughtExceptionHandler(CaughtExceptionInterface crashReporter) {
        this.crashReporter = crashReporter;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            crashReporter.reportCrash(ex);
        } catch (Throwable reportFailure) {
            // A failing report must not hide the crash itself.
            LibLog.e(TAG, "Could not report crash: " + reportFailure);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        } else {
            // What the thread group would print; calling it here would come back to this handler.
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            ex.printStackTrace();
        }
    }
}
