package com.norvavo.android.notification;

import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.protocol.model.Version;

import com.google.inject.Inject;

public class Notifier {
    private static final String TAG = Notifier.class.getSimpleName();

    /*
     * Use @Inject, otherwise NullPointerException would occur
     * You should always replace 'new Class()' with 'AppInjector.getInstance' if you want to get an instance of a class injected in some other class.
     * That way all the injections of the members of 'Class' would be done.
     */
    @Inject
    LoginNotification loginNotification;

    @Inject
    UpdateNotification updateNotification;

    @Inject
    ReportNotification reportNotification;


    public Notifier() {
    }

    public void clearNotifications() {
        LibLog.i(TAG, "Removing status bar notification");

        loginNotification.hide();
        updateNotification.hide();
        reportNotification.hide();
    }

    public void setLoginNotification() {
        loginNotification.show();
    }

    public void updateLoginNotification(String username, IdentifyResponse response) {
        loginNotification.update(username, response);
    }

    public void updateLoginNotification() {
        loginNotification.update();
    }

    public void cancelLoginNotification() {
        loginNotification.hide();
    }

    public void setUpdateNotification(Version updateTarget, String url) {
        updateNotification.show(updateTarget, url);
    }

    public void setReportNotification() {
        reportNotification.show();
    }

    public void cancelReportNotification() {
        reportNotification.hide();
    }
}
