/*
 * Manages the login status-bar notification and the broadcast receiver that opens the login
 * dialog. show() posts a notification whose tap sends an empty broadcast. update(username,
 * response) replaces it with auto-login text whose tap broadcasts LOGIN_ACTION, registers this
 * receiver for that action and the app package category, and remembers the username and response.
 * Lifecycle callbacks cancel the notification and unregister the receiver in the background, then
 * repost and re-register from the stored notification and filter in the foreground. hide() removes
 * all three.
 */
package com.norvavo.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norvavo.android.R;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.dialog.LoginDialogWrapper;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.util.monitor.ActivityLifecycleMonitorInterface;

import com.google.inject.Inject;

public class LoginNotification extends BroadcastReceiver implements ActivityLifecycleMonitorInterface.CallbackListener {
    /**
     * show and update use the same ID, so each replaces the notification already posted rather
     * than adding another.
     */
    static final int ID = 352538;

    static final String LOGIN_ACTION = LoginNotification.class.getSimpleName() + "/LOGIN";
    static final String LOGIN_ACTION_EXTRAS = LoginNotification.class.getSimpleName() + "/LOGIN_EXTRA";

    NotificationManager notificationManager;
    @Inject Context context;
    @Inject AppInfo appInfo;
    @Inject ActivityLifecycleMonitorInterface monitorInterface;

    /**
     * Kept so wentToForeground can repost and re-register, and so update() can replay the last
     * call.
     */
    Notification lastNotification;
    String lastUsername;
    IdentifyResponse lastResponse;
    IntentFilter lastIntentFilter;

    LoginNotification() {
        // Members must be injected before the next line reads context.
        AppInjector.injectMembers(this);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The dialog uses the stored response, not the extra carried by the intent. When update
        // has never run, nothing is shown.
        IdentifyResponse identifyResponse = this.lastResponse;

        if (identifyResponse == null) return;

        AppInjector.getInstance(LoginDialogWrapper.class).show(identifyResponse);
    }


    public void show() {
        Notification noti = new Notification(com.norvavo.android.util.System.getApplicationIconId(context), null, System.currentTimeMillis());

        noti.tickerText = context.getString(R.string.applause_notification_text_login);

        // In this state a tap sends an empty intent that matches no filter this class registers.
        noti.setLatestEventInfo(
            this.context,
            appInfo.getFullName(),
            context.getString(R.string.applause_notification_text_login),
            getNullAction()
        );

        this.lastNotification = noti;
        notificationManager.notify(ID, this.lastNotification);

        // Registered now, so backgrounding hides even this first notification.
        monitorInterface.register(this);
    }

    public void update(String username, IdentifyResponse response) {
        Notification noti = new Notification(com.norvavo.android.util.System.getApplicationIconId(context), null, System.currentTimeMillis());
        String autoLoggedUserText = context.getString(R.string.applause_notification_text_auto_login, username);

        noti.tickerText = autoLoggedUserText;

        noti.setLatestEventInfo(
            this.context,
            this.appInfo.getFullName(),
            autoLoggedUserText,
            getLoginAction(response)
        );

        this.lastNotification = noti;
        this.notificationManager.notify(ID, this.lastNotification);

        this.lastIntentFilter = getIntentFilter();
        // update may run again while both are registered: each stays registered once, so one tap
        // shows one login dialog.
        com.norvavo.android.util.System.unregisterReceiverSafely(this.context, this);
        this.context.registerReceiver(this, this.lastIntentFilter);

        // Mirrors the receiver handling above: any earlier callback registration is dropped before
        // adding, so repeated calls leave one.
        monitorInterface.unregister(this);
        monitorInterface.register(this);

        // Stored only after posting and registering, and these values are what update() replays.
        this.lastUsername = username;
        this.lastResponse = response;
    }

    public void update() {
        // Does nothing until the two-argument update has stored both values.
        if ((lastUsername == null) || (lastResponse == null)) return;

        update(lastUsername, lastResponse);
    }

    public void hide() {
        notificationManager.cancel(ID);

        // The receiver and the lifecycle callback are also removed, so later foreground events do
        // not bring the notification back.
        com.norvavo.android.util.System.unregisterReceiverSafely(context, this);

        monitorInterface.unregister(this);
    }

    PendingIntent getNullAction() {
        Intent i = new Intent();

        return PendingIntent.getBroadcast(context, 0, i, 0);
    }

    PendingIntent getLoginAction(IdentifyResponse response) {
        Intent i = new Intent(LOGIN_ACTION);
        // The response is serialized into the intent, though onReceive reads lastResponse instead.
        i.putExtra(LOGIN_ACTION_EXTRAS, response.toJson());

        // FLAG_UPDATE_CURRENT makes an existing matching pending intent take the new extra, so a
        // later response replaces the older one.
        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    IntentFilter getIntentFilter() {
        String appPackage = context.getPackageName();
        IntentFilter ifilter = new IntentFilter(LOGIN_ACTION);
        // Adding the app package as a category ties the filter to this application.
        ifilter.addCategory(appPackage);

        return ifilter;
    }

    @Override
    public void wentToForeground() {
        // Only show or update register this callback, and both set lastNotification first, so it
        // is non-null here.
        this.notificationManager.notify(ID, this.lastNotification);
        // After show alone the filter is still null, so no receiver is registered until update
        // runs.
        if (this.lastIntentFilter != null) {
            this.context.registerReceiver(this, this.lastIntentFilter);
        }
    }

    @Override
    public void wentToBackground() {
        // Stored notification and filter are kept so the next foreground event can restore them.
        this.notificationManager.cancel(ID);
        com.norvavo.android.util.System.unregisterReceiverSafely(this.context, this);
    }
}
