/*
 * Login dialog that hands entering and checking credentials to a LoginDialogPasswordAuthView in
 * its layout. The public constructor uses the normal login layout, and the protected one lets
 * subclasses supply another.
 */
package com.norvavo.android.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.norvavo.android.R;
import com.norvavo.android.protocol.login.LoginResponse;

@SuppressLint("ViewConstructor")
public class PasswordLoginDialog extends LoginDialog {
    LoginDialogPasswordAuthView loginDialogPasswordAuthView;

    public PasswordLoginDialog(Context context) {
        this(context, R.layout.applause_login_normal);
    }

    protected PasswordLoginDialog(Context context, int resid) {
        super(context, resid);
    }

    @Override
    public void show() {
        super.show();

        // Looked up after super.show() attaches the views; saveState() and restoreState() depend
        // on it, and after rotation it finds the newly inflated view.
        loginDialogPasswordAuthView = (LoginDialogPasswordAuthView) findViewById(R.id.applause_login_dialog_password_auth_view);
        loginDialogPasswordAuthView.setLoginInterface(this);
    }

    @Override
    public void onLoginFinished(LoginResponse.Status status) {
        super.onLoginFinished(status);
        // On OK the dialog is already dismissed before the view gets the result.
        loginDialogPasswordAuthView.processAuthResult(status);
    }

    @Override
    protected Bundle saveState() {
        return loginDialogPasswordAuthView.saveState();
    }

    @Override
    protected void restoreState(Bundle lastBundle) {
        loginDialogPasswordAuthView.restoreState(lastBundle);
    }
}
