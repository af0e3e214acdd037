package com.norvavo.android.logic;

import android.content.Context;
import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.dialog.LoginDialogWrapper;
import com.norvavo.android.dialog.WelcomeDialog;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.session.QaLoginHandler;
import com.norvavo.android.session.Session;
import com.norvavo.android.util.ShakeDetector;

import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * What the QA client does once identify has answered, on the main thread. When the service knows
 * the application, testers may report, and the session is logged in: with the stored credentials
 * or the configured default user if there are any, else through the login dialog, which also
 * opens when that login fails. A refused application is told in a toast and nothing else starts.
 */
public class IdentifyFinishedListener implements QaIdentifyHandler.OnIdentifyFinishedListener {
    private static final String TAG = IdentifyFinishedListener.class.getSimpleName();

    @Inject Context context;
    @Inject Configuration configuration;
    @Inject AuthStorage authStorage;
    @Inject Notifier notifier;
    @Inject ShakeDetector shakeDetector;
    @Inject Session activeSession;
    @Inject Provider<QaLoginHandler> loginHandlerProvider;
    @Inject Provider<LoginDialogWrapper> loginDialogWrapperProvider;
    @Inject Provider<WelcomeDialog> welcomeDialogProvider;

    @Override
    public void onIdentifyFinished(IdentifyResponse response) {
        LibLog.d(TAG, "Identify finished with " + response.getStatus());
        switch (response.getStatus()) {
            case OK:
                notifier.setReportNotification();
                login(response);
                break;
            case BAD_APPLICATION:
                toast(context.getString(R.string.applause_toast_bad_application));
                break;
            case APPLICATION_INACTIVE:
                toast(context.getString(R.string.applause_toast_application_inactive));
                break;
            case TOO_MANY_DEVICES:
                toast(context.getString(R.string.applause_toast_too_many_devices));
                break;
            default:
                // The service could not identify the application: as when it cannot be reached,
                // reports can still be written and are kept until a later launch sends them.
                toast(context.getString(R.string.applause_toast_cant_identify, configuration.serverURL));
                notifier.setReportNotification();
                break;
        }
    }

    /**
     * Stored credentials come first, then the default user, who logs in without a password, as a
     * user picked from the quick login list does.
     */
    void login(IdentifyResponse response) {
        String username = authStorage.getUsername();
        String password = authStorage.getPassword();
        if (username == null && configuration.defaultUser != null) {
            username = configuration.defaultUser;
            password = null;
        }
        if (username == null) {
            loginDialogWrapperProvider.get().show(response);
        } else {
            autoLogin(response, username, password);
        }
    }

    void autoLogin(final IdentifyResponse response, final String username, String password) {
        QaLoginHandler loginHandler = loginHandlerProvider.get();
        loginHandler.setOnLoginFinishedListener(new QaLoginHandler.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(LoginResponse.Status status) {
                if (status == LoginResponse.Status.OK) {
                    // Tapping this notification opens the login dialog to change the tester.
                    notifier.updateLoginNotification(username, response);
                    welcomeDialogProvider.get().setMessage(response.getSplashMessage());
                    shakeDetector.enable();
                } else {
                    LibLog.w(TAG, "Login as " + username + " failed with " + status);
                    loginDialogWrapperProvider.get().show(response);
                }
            }
        });
        loginHandler.login(activeSession, username, password);
    }

    private void toast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
