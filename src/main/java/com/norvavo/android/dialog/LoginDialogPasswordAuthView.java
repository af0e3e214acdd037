package com.norvavo.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.norvavo.android.R;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.protocol.login.LoginResponse;

/**
 * The e-mail and password form of the password login layouts. Its first child is the credentials
 * page, and the child with id applause_login_loading_page is shown while a login runs. The
 * entered credentials go to the {@link LoginDialogInterface}; the dialog hands the result back
 * through {@link #processAuthResult(LoginResponse.Status)}.
 */
public class LoginDialogPasswordAuthView extends ViewAnimator implements View.OnClickListener {
    private static final String TAG = LoginDialogPasswordAuthView.class.getSimpleName();

    static final String STATE_EMAIL = "auth_email";
    static final String STATE_PASSWORD = "auth_password";
    static final String STATE_ERROR = "auth_error";
    static final String STATE_PAGE = "auth_page";

    EditText emailEdit;
    EditText passwordEdit;
    View errorContainer;
    TextView errorText;
    View loadingPage;

    LoginDialogInterface loginInterface;

    public LoginDialogPasswordAuthView(Context context) {
        super(context);
    }

    public LoginDialogPasswordAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        emailEdit = (EditText) findViewById(R.id.applause_login_email_edit);
        passwordEdit = (EditText) findViewById(R.id.applause_login_password_edit);
        errorContainer = findViewById(R.id.applause_login_error_container);
        errorText = (TextView) findViewById(R.id.applause_login_error_text);
        loadingPage = findViewById(R.id.applause_login_loading_page);
        findViewById(R.id.applause_login_btn_login).setOnClickListener(this);
        findViewById(R.id.applause_login_btn_anon_login).setOnClickListener(this);
    }

    public void setLoginInterface(LoginDialogInterface loginInterface) {
        this.loginInterface = loginInterface;
    }

    @Override
    public void onClick(View view) {
        if (loginInterface == null) {
            LibLog.w(TAG, "No login interface set, ignoring the tap");
            return;
        }
        int id = view.getId();
        if (id == R.id.applause_login_btn_login) {
            startLogin(emailEdit.getText().toString().trim(), passwordEdit.getText().toString());
        } else if (id == R.id.applause_login_btn_anon_login) {
            startLogin(AbstractClient.ANONYMOUS_EMAIL, null);
        }
    }

    void startLogin(CharSequence email, CharSequence password) {
        hideError();
        // The loading page stays up until processAuthResult brings the form back.
        setDisplayedChild(indexOfChild(loadingPage));
        loginInterface.login(email, password);
    }

    /**
     * Brings the form back after a login. Any status but OK is shown as an error above the form
     * and the password is cleared for a new try.
     */
    public void processAuthResult(LoginResponse.Status status) {
        setDisplayedChild(0);
        if (status == LoginResponse.Status.OK) {
            hideError();
        } else {
            LibLog.d(TAG, "Login failed: " + status);
            passwordEdit.setText("");
            showError(getContext().getString(errorMessageFor(status)));
        }
    }

    static int errorMessageFor(LoginResponse.Status status) {
        switch (status) {
            case BAD_CREDENTIALS:
                return R.string.applause_login_error_BAD_CREDENTIALS;
            case BAD_APPLICATION:
                return R.string.applause_login_error_BAD_APPLICATION;
            case BAD_ENVIRONMENT:
                return R.string.applause_login_error_BAD_ENVIRONMENT;
            case APPLICATION_INACTIVE:
                return R.string.applause_login_error_APPLICATION_INACTIVE;
            case TOO_MANY_DEVICES:
                return R.string.applause_login_error_TOO_MANY_DEVICES;
            default:
                return R.string.applause_login_failed;
        }
    }

    void showError(CharSequence message) {
        errorText.setText(message);
        errorContainer.setVisibility(View.VISIBLE);
    }

    void hideError() {
        errorText.setText("");
        errorContainer.setVisibility(View.GONE);
    }

    /**
     * The entered texts, the error shown (if any) and the page shown.
     */
    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putString(STATE_EMAIL, emailEdit.getText().toString());
        bundle.putString(STATE_PASSWORD, passwordEdit.getText().toString());
        if (errorContainer.getVisibility() == View.VISIBLE) {
            bundle.putString(STATE_ERROR, errorText.getText().toString());
        }
        bundle.putInt(STATE_PAGE, getDisplayedChild());
        return bundle;
    }

    /**
     * Missing keys give empty fields, no error and the credentials page.
     */
    public void restoreState(Bundle bundle) {
        emailEdit.setText(bundle.getString(STATE_EMAIL));
        passwordEdit.setText(bundle.getString(STATE_PASSWORD));
        String error = bundle.getString(STATE_ERROR);
        if (error == null) {
            hideError();
        } else {
            showError(error);
        }
        setDisplayedChild(bundle.getInt(STATE_PAGE, 0));
    }
}
