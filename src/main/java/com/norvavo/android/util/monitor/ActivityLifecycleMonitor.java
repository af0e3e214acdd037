/*
 * Works out whether the app is in the foreground or background by counting resumed activities:
 * each resume adds one, each pause removes one, and each change schedules a check 500 ms later.
 * The delayed checks read the counter when they run rather than when the event happened. So a
 * pause quickly followed by a resume, as when one activity replaces another, produces no
 * notification. Listener registration, unregistration and notification all run on one scheduler
 * thread, so they happen in order. The starting count comes from the window manager wrapper.
 */
package com.norvavo.android.util.monitor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.norvavo.android.log.LibLog;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityLifecycleMonitor implements Application.ActivityLifecycleCallbacks, ActivityLifecycleMonitorInterface {
    /**
     * Debounce window in milliseconds. Example: the counter is 1, a pause drops it to 0 and queues
     * a background check at +500 ms, and the next resume at +200 ms raises it to 1. The check then
     * sees 1 and reports nothing.
     */
    private static final int MILLISECOND_DELAY = 500;
    List<CallbackListener> callbackListeners = new ArrayList<CallbackListener>();
    /**
     * Runs on the scheduler thread. It reports foreground only if at least one activity is resumed
     * and listeners were last told the app went to the background.
     */
    Runnable foregroundRunnable = new Runnable() {
        @Override
        public void run() {
            if (activityCounter > 0 && inBackground) {
                inBackground = false;
                for (CallbackListener callbackListener : callbackListeners) {
                    callbackListener.wentToForeground();
                }
            }
        }
    };
    /**
     * Reports background whenever no activity is resumed at the moment it runs, not at the moment
     * of the pause that queued it.
     */
    Runnable backgroundRunnable = new Runnable() {
        @Override
        public void run() {
            if (activityCounter == 0) {
                inBackground = true;
                for (CallbackListener callbackListener : callbackListeners) {
                    callbackListener.wentToBackground();
                }
            }
        }
    };
    /**
     * A single thread runs every queued task one at a time, so listener-list changes are never
     * interleaved with a notification loop.
     */
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Written under the object lock by the main-thread lifecycle callbacks and read without it by
     * the scheduler runnables, hence volatile.
     */
    volatile int activityCounter;
    /** Set when listeners were told of the background, so only a return from it is told as foreground. */
    boolean inBackground;

    @Inject
    ActivityLifecycleMonitor(Context context, WindowManagerWrapper windowManagerWrapper) {
        // Seeds the count with the activities already running, so a monitor created mid-session
        // does not start from zero.
        this.activityCounter = windowManagerWrapper.getRunningActivities();
        LibLog.d("APPLAUSE", "Starting with " + activityCounter + " activities");
        // Registering on the Application makes these callbacks fire for every activity in the
        // process.
        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        incrementCounter();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        decrementCounter();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Synchronized because ++ on a volatile is not atomic; the lock keeps concurrent updates from
     * being lost.
     */
    synchronized void incrementCounter() {
        activityCounter++;
        scheduler.schedule(foregroundRunnable, MILLISECOND_DELAY, TimeUnit.MILLISECONDS);
    }

    synchronized void decrementCounter() {
        activityCounter--;
        scheduler.schedule(backgroundRunnable, MILLISECOND_DELAY, TimeUnit.MILLISECONDS);
    }

    @Override
    public void register(CallbackListener callbackListener) {
        // Even with zero delay, the change is handed to the scheduler thread, so it is ordered
        // with pending notifications instead of altering the list mid-iteration.
        scheduler.schedule(new RegisterRunnable(callbackListener), 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public void unregister(CallbackListener callbackListener) {
        scheduler.schedule(new UnregisterRunnable(callbackListener), 0, TimeUnit.MILLISECONDS);
    }

    class UnregisterRunnable implements Runnable {
        final CallbackListener callbackListener;

        UnregisterRunnable(CallbackListener callbackListener) {
            this.callbackListener = callbackListener;
        }

        @Override
        public void run() {
            // Removes only the first matching entry, so a listener registered twice stays
            // registered once.
            callbackListeners.remove(callbackListener);
        }
    }

    class RegisterRunnable implements Runnable {
        final CallbackListener callbackListener;

        RegisterRunnable(CallbackListener callbackListener) {
            this.callbackListener = callbackListener;
        }

        @Override
        public void run() {
            callbackListeners.add(callbackListener);
        }
    }
}
