/*
 * An Android Service that owns one UploadManager, passes connectivity broadcasts to it, registers
 * both objects on the EventBus, and exposes the manager's operations to bound clients through a
 * local Binder. The manager receives the service as its context and calls back isNetworkConnected
 * and notifyQueueDone. Binding state decides whether an unbind with an empty queue stops the
 * service and whether a finished queue raises a status-bar notification. START_STICKY with the
 * state file lets a recreated service pick up the saved queue.
 */
package com.velsavio.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velsavio.activity.VelsaVioActivity;
import com.velsavio.lemans.R;
import com.velsavio.support.EventBus;
import com.velsavio.upload.data.UploadMetadata;
import com.velsavio.upload.data.UploadPluginState;

import java.util.List;

public class UploadManagerService extends Service {

    static final String TAG = UploadManagerService.class.getSimpleName();

    private static final String INTENT_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Each completion notification uses the same id, so a new one replaces the previous one rather
     * than stacking.
     */
    private static final int NOTIFICATION_ID = UploadManagerService.class.hashCode();

    private final IBinder mBinder = new UploadManagerServiceBinder();

    private ConnectivityManager mConnectivityManager;

    private UploadManager mUploadManager;

    private NotificationManager mNotifyManager;

    /**
     * Guards against registering twice or unregistering a receiver that is not registered; the
     * platform throws IllegalArgumentException in the latter case.
     */
    private boolean isMonitoringConnection;

    /**
     * True between onBind or onRebind and onUnbind.
     */
    private boolean mBound;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate()");

        // Must come before the manager is built, because its constructor may schedule an upload
        // and so call isNetworkConnected.
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mUploadManager = new UploadManager(this);

        registerConnectivityChangeReceiver();

        // Subscriber methods only get events posted after registration; events posted during
        // construction have no listener here yet.
        EventBus.register(mUploadManager);
        EventBus.register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand()");
        mUploadManager.notifyUploadManagerStatusChanged();
        // Asks the system to recreate the service after it is killed; the new manager reloads the
        // queue from the state file.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        mBound = true;
        mUploadManager.notifyUploadManagerStatusChanged();
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind()");
        mBound = true;
        mUploadManager.notifyUploadManagerStatusChanged();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind()");
        // mBound is cleared first, so stopIfBound always stops the service when the queue is empty
        // at unbind.
        mBound = false;
        if (mUploadManager.getQueueSize() == 0) {
            stopIfBound();
        }
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy()");
        super.onDestroy();
        unregisterConnectivityChangeReceiver();
        // The manager cancels its running task while it is still subscribed to the bus.
        mUploadManager.onDestroy();
        EventBus.unregister(mUploadManager);
        EventBus.unregister(this);
    }

    public List<UploadMetadata> getUploadQueue() {
        return mUploadManager.getUploadQueueAsList();
    }

    public UploadPluginState getUploadState() {
        return mUploadManager.getUploadState();
    }

    public List<UploadMetadata> getStoredMedia() {
        return mUploadManager.getStoredMedia();
    }

    public boolean addComment(String crewId, String uploadId, String comment, String created) {
        return mUploadManager.addComment(crewId, uploadId, comment, created);
    }

    public boolean commentRead(String crewId, String uploadId, String comment, String created) {
        return mUploadManager.commentRead(crewId, uploadId, comment, created);
    }

    public boolean flagFavourite(String crewId, String uploadId) {
        return mUploadManager.flagFavourite(crewId, uploadId);
    }

    public boolean queueUpload(UploadMetadata metadata) {
        Log.d(TAG, "Adding file to the upload queue...");
        return mUploadManager.add(metadata);
    }

    public void resumeUploadManager() {
        Log.d(TAG, "Resuming upload manager...");
        mUploadManager.resume();
    }

    public void pauseUploadManager() {
        Log.d(TAG, "Pausing upload manager...");
        mUploadManager.pause();
    }

    public boolean isRunning() {
        return mUploadManager.isRunning();
    }

    public boolean isNetworkConnected() {
        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as up for scheduling.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public void registerConnectivityChangeReceiver() {
        if (!isMonitoringConnection) {
            Log.d(TAG, "Listening for connectivity changes");
            registerReceiver(mConnectivityChangeBroadcastReceiver, new IntentFilter(INTENT_CONNECTIVITY_CHANGE));
            isMonitoringConnection = true;
        }
    }

    public void unregisterConnectivityChangeReceiver() {
        if (isMonitoringConnection) {
            Log.d(TAG, "Remove listener for connectivity changes");
            unregisterReceiver(mConnectivityChangeBroadcastReceiver);
            isMonitoringConnection = false;
        }
    }

    /**
     * A status-bar notice is shown only when no client is bound.
     */
    public void notifyQueueDone() {
        if (!mBound) {
            showStatusBarNotification();
        }
    }

    private void stopIfBound() {
        if (!mBound) {
            Log.d(TAG, "Queue completed and no activity bound. Stopping upload manager service.");
            stopSelf();
        } else {
            Log.d(TAG, "Not stopping upload manager service as activity is still bound");
        }
    }

    private BroadcastReceiver mConnectivityChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, String.format("Received [%s]", intent.getAction()));
            // A broadcast with the network up goes to scheduleNextUpload. That call lifts
            // suspension and starts the head if the manager is idle.
            boolean isConnected = isNetworkConnected();

            // Suspends on disconnect unless the manager is both paused and suspended; suspend
            // itself ignores repeat calls while already suspended.
            if (!isConnected && (!mUploadManager.isPaused() || !mUploadManager.isSuspended())) {
                Log.d(TAG, "Suspending upload manager after connection lost");
                mUploadManager.suspend();
            } else if (isConnected) {
                Log.d(TAG, "Resuming upload manager after connection recovered");
                mUploadManager.scheduleNextUpload();
            }
        }
    };

    private void showStatusBarNotification() {
        Intent resultIntent = new Intent(this, VelsaVioActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notify_uploader_service)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.upload_completed))
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .build();

        sendNotification(notification);
    }

    private void sendNotification(Notification notification) {
        if (mNotifyManager == null) {
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotifyManager.notify(NOTIFICATION_ID, notification);
    }

    public class UploadManagerServiceBinder extends Binder {
        /**
         * Returns the service instance directly, so this binder is usable only by clients in the
         * same process.
         */
        public UploadManagerService getService() {
            return UploadManagerService.this;
        }
    }
}
