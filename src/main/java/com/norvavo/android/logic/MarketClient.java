package com.norvavo.android.logic;

import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.session.LoginHandler;
import com.norvavo.android.session.Storage;

import java.io.File;

/**
 * The client of applications in the market: no tester logs in and nothing is shown, the session
 * runs under the anonymous account, and of the sessions left from earlier runs only those that
 * ended in a crash are uploaded.
 */
public class MarketClient extends AbstractClient {
    private static final String TAG = "ApplauseMarketClient";

    public MarketClient() {
        super();
    }

    /**
     * Logs the active session in on the login thread; a successful login uploads and cleans the
     * stored sessions through finalizeLogin.
     */
    @Override
    public void scheduleLogin(String apiKey, Version appVersion) {
        LibLog.d(TAG, "Scheduling anonymous login");
        AppInjector.getInstance(LoginHandler.class).login(activeSession, ANONYMOUS_EMAIL, "");
    }

    @Override
    public File[] getSessionsToUpload() {
        return Storage.listCrashedSessions(context);
    }
}
