/*
 * Base login dialog: it shows the host app's version, turns shake detection off while visible, and
 * passes credentials to the injected QaLoginHandler with itself as the result listener. A
 * successful login dismisses it. Back, or a click outside through its own dismiss listener, logs
 * in anonymously first. Dismissing turns shake back on and hands the identify response's splash
 * message to the welcome dialog.
 */
package com.norvavo.android.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.common.User;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.session.QaLoginHandler;
import com.norvavo.android.session.Session;
import com.norvavo.android.util.ShakeDetector;

import com.google.inject.Inject;

@SuppressLint("ViewConstructor")
public class LoginDialog extends ApplauseDialog implements LoginDialogInterface, QaLoginHandler.OnLoginFinishedListener, PopupWindow.OnDismissListener {
    TextView txvAppVersion;
    @Inject
    Session activeSession;
    @Inject
    QaLoginHandler loginHandler;
    @Inject
    ShakeDetector shakeDetector;
    @Inject
    WelcomeDialog welcomeDialog;
    /**
     * Read once from the injector when the instance is created.
     */
    Version appVersion = AppInjector.getInstance(AppInfo.class).getVersion();
    CharSequence username;
    CharSequence password;
    private IdentifyResponse identifyResponse;

    public LoginDialog(Context context, int resId) {
        super(context, resId);
        AppInjector.injectMembers(this);
    }

    public void setIdentifyResponse(IdentifyResponse identifyResponse) {
        this.identifyResponse = identifyResponse;
    }

    @Override
    public void show() {
        super.show();
        // Registered on every show, so a click outside leads to onDismiss() and an anonymous
        // login.
        setOnDismissListener(this);
        txvAppVersion = (TextView) findViewById(R.id.applause_login_app_version);
        String appVersionString = getContext().getString(R.string.applause_login_app_version, appVersion.getName(), appVersion.getNumber());
        txvAppVersion.setText(appVersionString);
        shakeDetector.disable();
    }

    @Override
    public void onBackPressed() {
        performAnonymousLogin();
        // Runs whatever dismissOnBack is set to.
        dismiss();
    }

    void performAnonymousLogin() {
        login(AbstractClient.ANONYMOUS_EMAIL, null);
    }

    void performQuickLogin(User user) {
        login(user.getEmail(), null);
    }


    /*
     * CALLBACKS
     */
    @Override
    public void login(CharSequence username, CharSequence password) {
        this.username = username;
        this.password = password;
        loginHandler.setOnLoginFinishedListener(this);
        // A null password stays null rather than becoming the text "null"; anonymous and quick
        // logins send none.
        loginHandler.login(activeSession, String.valueOf(username), password == null ? null : password.toString());
    }

    @Override
    public void dismiss() {
        shakeDetector.enable();
        super.dismiss();
        // Needs setIdentifyResponse() to have been called before any dismissal.
        welcomeDialog.setMessage(identifyResponse.getSplashMessage());
    }


    @Override
    public void onLoginFinished(LoginResponse.Status status) {
        if(status == LoginResponse.Status.OK){
            // Any other status keeps the dialog open.
            dismiss();
        }
    }

    @Override
    public void onDismiss() {
        performAnonymousLogin();
    }
}
