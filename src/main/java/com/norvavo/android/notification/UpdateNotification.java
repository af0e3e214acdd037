package com.norvavo.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.norvavo.android.R;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.protocol.model.Version;

import com.google.inject.Inject;

/**
 * Tells the tester that a newer build of the application can be installed; tapping the
 * notification opens the download address.
 */
public class UpdateNotification {
    static final int ID = 523417;

    NotificationManager notificationManager;
    @Inject Context context;
    @Inject AppInfo appInfo;

    public UpdateNotification() {
        AppInjector.injectMembers(this);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void show(Version updateTarget, String url) {
        String ticker = context.getString(R.string.applause_notification_update_ticker, appInfo.getFullName());
        Notification noti = new Notification(com.norvavo.android.util.System.getApplicationIconId(context), ticker, System.currentTimeMillis());
        // Gone once tapped: the download has been opened.
        noti.flags |= Notification.FLAG_AUTO_CANCEL;

        noti.setLatestEventInfo(
            context,
            context.getString(R.string.applause_notification_update_title, appInfo.getFullName()),
            context.getString(R.string.applause_notification_update_text, updateTarget.getName(), updateTarget.getNumber()),
            getUpdateAction(url)
        );

        notificationManager.notify(ID, noti);
    }

    public void hide() {
        notificationManager.cancel(ID);
    }

    /**
     * Opens the address in a browser or store. Without an address the tap does nothing but close
     * the notification.
     */
    PendingIntent getUpdateAction(String url) {
        if (TextUtils.isEmpty(url)) {
            return PendingIntent.getBroadcast(context, 0, new Intent(), 0);
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
