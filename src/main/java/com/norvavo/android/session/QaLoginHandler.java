package com.norvavo.android.session;

import android.os.Handler;

import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.protocol.login.LoginResponse;

import com.google.inject.Inject;

/**
 * The login of the QA login dialogs: it runs like LoginHandler's and hands the status to the
 * listener on the main thread, where the dialogs can act on it.
 */
public class QaLoginHandler extends LoginHandler {

    public interface OnLoginFinishedListener {
        void onLoginFinished(LoginResponse.Status status);
    }

    private final Handler uiHandler;
    private volatile OnLoginFinishedListener onLoginFinishedListener;

    @Inject
    public QaLoginHandler(AbstractClient client, Handler uiHandler) {
        super(client);
        this.uiHandler = uiHandler;
    }

    /**
     * The listener that gets the next results; null stops telling anyone.
     */
    public void setOnLoginFinishedListener(OnLoginFinishedListener listener) {
        this.onLoginFinishedListener = listener;
    }

    /**
     * Called on the login thread; the listener set when the result arrives is called on the main
     * thread.
     */
    @Override
    void postResult(final LoginResponse loginResponse) {
        final OnLoginFinishedListener listener = onLoginFinishedListener;
        if (listener == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoginFinished(loginResponse.status);
            }
        });
    }
}
