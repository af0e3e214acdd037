/*
 * Shows a report-a-problem status-bar notification whose tap broadcasts PROBLEM_ACTION, which this
 * receiver catches to open the report dialog. show() attaches, meaning it registers the receiver
 * with a package-category filter and posts the notification, and then registers for lifecycle
 * callbacks. Backgrounding detaches, and foregrounding attaches again with a freshly built
 * notification. hide() detaches and drops the callback. The notification text depends on
 * configuration.withUTest.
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
import com.norvavo.android.config.Configuration;
import com.norvavo.android.dialog.ReportDialogWrapper;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.util.monitor.ActivityLifecycleMonitorInterface;

import com.google.inject.Inject;

public class ReportNotification extends BroadcastReceiver implements ActivityLifecycleMonitorInterface.CallbackListener {
    /**
     * A fixed ID, so cancel removes exactly the notification that notify posted.
     */
    public static final int ID = 411567;
    public static final String PROBLEM_ACTION = ReportNotification.class.getSimpleName() + "/REPORT";

    NotificationManager notificationManager;
    @Inject Context context;
    @Inject AppInfo appInfo;
    @Inject Configuration configuration;

    @Inject ActivityLifecycleMonitorInterface monitorInterface;
    @Inject ReportDialogWrapper reportDialogWrapper;

    public ReportNotification() {
        // Members must be injected before context is read on the next line.
        AppInjector.injectMembers(this);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void show() {
        attachNotification();

        monitorInterface.register(this);
    }

    public void hide() {
        detachNotification();

        monitorInterface.unregister(this);
    }

    /**
     * Built again on each attach, so a change to withUTest shows up after the next foreground
     * event.
     */
    Notification createNotification() {
        Notification notification = new Notification();

        notification.icon = com.norvavo.android.util.System.getApplicationIconId(context);
        notification.contentIntent = getReportProblemAction();

        String notificationTitle;

        // With withUTest set, the plain report text is used. Otherwise the text that also mentions
        // feedback is used.
        if (configuration.withUTest) {
            notificationTitle = context.getString(R.string.applause_notification_text_report);
        } else {
            notificationTitle = context.getString(R.string.applause_notification_text_report_with_feedback);
        }

        notification.tickerText = notificationTitle;

        notification.setLatestEventInfo(context, appInfo.getFullName(), notificationTitle, notification.contentIntent);

        return notification;
    }

    PendingIntent getReportProblemAction() {
        Intent i = new Intent(PROBLEM_ACTION);
        // An intent category must also be present in the receiving filter, so this must stay the
        // same package name used in attachNotification.
        i.addCategory(context.getPackageName());

        // With request code 0 and no flags, an existing matching pending intent is reused as it
        // is.
        return PendingIntent.getBroadcast(context, 0, i, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        reportDialogWrapper.show();
    }

    void attachNotification() {
        IntentFilter ifilter = new IntentFilter(PROBLEM_ACTION);
        ifilter.addCategory(context.getPackageName());

        // The receiver is registered before the notification is posted, so a tap arriving right
        // away can still be received.
        context.registerReceiver(this, ifilter);

        // Posting with the same ID replaces any notification already showing.
        notificationManager.notify(ID, createNotification());
    }

    void detachNotification() {
        notificationManager.cancel(ID);

        // The cancel and the unregister happen together, so no tap can reach a receiver that is
        // gone.
        com.norvavo.android.util.System.unregisterReceiverSafely(context, this);
    }

    @Override
    public void wentToForeground() {
        // Restores both the receiver and the notification that wentToBackground removed.
        attachNotification();
    }

    @Override
    public void wentToBackground() {
        detachNotification();
    }
}
