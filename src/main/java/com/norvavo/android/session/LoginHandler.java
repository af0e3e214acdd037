/*
 * Runs a login for a session on a new low-priority background thread and hands the response to
 * postResult on that same thread.
 */
package com.norvavo.android.session;

import com.norvavo.android.log.LibLog;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.protocol.login.LoginResponse;

import com.google.inject.Inject;

public class LoginHandler implements Runnable {
    private static final String TAG = LoginHandler.class.getSimpleName();

    private AbstractClient client;

    private String email;
    private String password;
    private Session session;

    @Inject
    public LoginHandler(AbstractClient client) {
        this.client = client;
    }

    public void login(Session session, String email, String password) {
        if (session == null) throw new IllegalArgumentException("Session must not be null");
        LibLog.v(TAG, "Logging in as " + email);
        this.session = session;
        this.email = email;
        this.password = password;
        // Each call starts a new thread. run reads session, email and password from the fields set
        // just above.
        Thread thread = new Thread(this);
        thread.setName("ApplauseLogin");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void run() {
        // Blocks on the client call, which is why it stays off the caller's thread.
        LoginResponse loginResponse = client.login(session, email, password);
        postResult(loginResponse);
    }

    /**
     * Callback from the {@link #login(Session, String, String)} call.
     *
     * This method is called on the background login thread.
     *
     * @param loginResponse the result of the login call
     */
    void postResult(LoginResponse loginResponse) {
    }
}
