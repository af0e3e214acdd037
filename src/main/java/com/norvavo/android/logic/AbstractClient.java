/*
 * Holds the active testing session and turns crashes, log lines and condition changes into
 * messages on it, filtered by the session's bootstrap configuration. Login goes through the
 * injected API and stores credentials on success unless the account is anonymous. It then switches
 * the session online on a single-thread executor and uploads and cleans stored sessions. A network
 * connection triggers either the same online switch or a packet flush, followed by an upload pass.
 * Subclasses decide how login is scheduled and which stored session directories are uploaded.
 */
package com.norvavo.android.logic;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.exception.CaughtExceptionInterface;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.messages.ConditionMessage;
import com.norvavo.android.messages.CrashMessage;
import com.norvavo.android.messages.LogMessage;
import com.norvavo.android.protocol.ApiInterface;
import com.norvavo.android.protocol.login.LoginRequest;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.protocol.model.ConditionFilters;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.session.Session;
import com.norvavo.android.session.SessionCleaner;
import com.norvavo.android.session.SessionUploader;
import com.norvavo.android.session.Storage;
import com.norvavo.android.session.TestCycle;
import com.norvavo.android.util.Common;

import com.google.inject.Inject;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Abstract base class for the Applause client, responsible for maintaining
 * the state of a testing session
 */
public abstract class AbstractClient implements CaughtExceptionInterface {
    public static final String TAG = "Client";

    /**
     * The account a login falls back to. It is never stored as the tester's credentials.
     */
    public static final String ANONYMOUS_EMAIL = "anonymous@sdk.example";

    @Inject
    Configuration configuration;

    @Inject
    Context context;

    @Inject
    protected SessionCleaner sessionCleaner;

    @Inject
    SessionUploader sessionUploader;

    /**
     * Having a single thread means online switches for different sessions run one at a time, in
     * the order they were submitted.
     */
    protected ExecutorService switchToOnlineModeExecutor;
    protected ConditionWatcher conditionWatcher;
    protected Session activeSession;

    public AbstractClient() {
        // This must run first, because Session.fromApi below reads the injected context field,
        // which stays null until injection.
        AppInjector.injectMembers(this);
        switchToOnlineModeExecutor = Executors.newSingleThreadExecutor();
        conditionWatcher = new ConditionWatcher(this);
        activeSession = Session.fromApi(context);
    }

    /**
     * Logs in a local session with the stored credentials. On BAD_CREDENTIALS it retries once with
     * the anonymous account and an empty password. Returns true only when an attempt gives OK and
     * the session info has been updated; other statuses and API exceptions give false. Unlike
     * login, this path never clears or writes AuthStorage.
     */
    public static boolean getIdForLocalSession(Session sess) {
        try {
            AuthStorage authStorage = AppInjector.getInstance(AuthStorage.class);
            LoginRequest request = AppInjector.getInstance(LoginRequest.class);
            request.setInitialCondition(sess.getSessionInfo().getInitialCondition());
            LoginResponse response = AppInjector.getInstance(ApiInterface.class).login(request,
                    authStorage.getUsername(), authStorage.getPassword());
            if (response.status == LoginResponse.Status.OK) {
                sess.updateSessionInfo(response);
                return true;
            } else if (response.status == LoginResponse.Status.BAD_CREDENTIALS) {
                // fall back to the anonymous account
                response = AppInjector.getInstance(ApiInterface.class)
                        .login(request, ANONYMOUS_EMAIL, "");
                if (response.status == LoginResponse.Status.OK) {
                    sess.updateSessionInfo(response);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (ApiInterface.ApiException e) {
            return false;
        }
    }

    public Context getContext() {
        return context;
    }

    public ConditionWatcher getConditionWatcher() {
        return conditionWatcher;
    }

    @Override
    public void reportCrash(Throwable throwable) {
        // A null throwable is rejected before any storage work is done.
        if (throwable == null) {
            throw new IllegalArgumentException("Exception object must not be null");
        }

        Session session = getActiveSession();
        
        Log.i(TAG, "Reporting crash to Applause.");
        CrashMessage crashMessage = new CrashMessage();
        crashMessage.setMessage(throwable);
        crashMessage.setDebugInfo(DebugInfo.fromThrowable(throwable));
        // The crash file is created in the session's storage before the crash message is put on
        // the session.
        session.getStorage().createCrashFile();
        session.putMessage(crashMessage);
    }

    /**
     * Two gates apply: the session must allow logging, and the level must reach the configured
     * minimum. A bootstrap without a configuration logs nothing, as Logger.isLoggable tells.
     */
    public void putLog(double timestamp, String level, String msg, String tag, DebugInfo debugInfo) {
        if (!activeSession.canLog()) {
            return;
        }
        ConditionFilters filters = activeSession.getSessionInfo().getBootstrap().getConfiguration();
        // Filtered-out lines return early, so no LogMessage is built for them.
        if (filters == null || !ConditionFilters.isLevelAtLeast(level, filters.getMinLogLevel())) {
            return;
        }
        LogMessage message = new LogMessage();
        message.setTimestamp(timestamp);
        message.setLevel(level);
        message.setMessage(msg);
        message.setTag(tag);
        message.setDebugInfo(debugInfo);
        activeSession.putMessage(message);
    }

    public Session getActiveSession() {
        return activeSession;
    }

    public void reportConditionChange(String condition, ConditionFilters.Filter filter) {
        // A null filter skips the configuration check, so such conditions are always recorded. A
        // non-null filter is recorded only if the configuration lists it.
        if (filter != null) {
            ConditionFilters filters = activeSession.getSessionInfo().getBootstrap().getConfiguration();
            if (filters == null || !filters.getConditionFilter().contains(filter)) {
                /*
                 * skip conditions whose filter is not enabled
                 * in the configuration
                 */
                return;
            }
        }
        double timestamp = Common.getCurrentTimestamp();
        putCondition(timestamp, condition);
    }

    public void putCondition(double timestamp, String condition) {
        // reportConditionChange passes its condition through without checking it, so a null
        // condition from there also ends up throwing here.
        if (condition == null) {
            throw new IllegalArgumentException("Condition data cannot be null.");
        }

        ConditionMessage message = new ConditionMessage(condition);
        message.setTimestamp(timestamp);
        activeSession.putMessage(message);
    }

    public void onNetworkConnection() {
        LibLog.i(TAG, "Applause detected network connection.");
        // A session flagged as local is switched online on the executor; otherwise its stored
        // packets are flushed directly. Stored sessions are uploaded in both cases.
        if (activeSession.getSessionInfo().isLocal()) {
            LibLog.d(TAG, "Active session switching to online mode");
            switchToOnlineMode(activeSession);
        } else {
            LibLog.d(TAG, "Active session flushing packets");
            activeSession.getStorage().flushPackets();
        }
        uploadStoredSessions();
    }

    protected void finish() {
        // The watcher is unhooked only when a configuration exists; otherwise this only logs.
        if (activeSession.getSessionInfo().getBootstrap().getConfiguration() != null &&
                conditionWatcher != null) {
            conditionWatcher.unhookAll();
        }
        LibLog.d(TAG, "Finished work for Applause client");
    }

    public LoginResponse login(final Session session, String email, String password) {
        LoginResponse response;

        // Stored credentials are wiped before every attempt, so a failed login or an API exception
        // leaves none stored. They are written back only on OK with a non-anonymous email.
        AppInjector.getInstance(AuthStorage.class).clean();
        try {
            LoginRequest request = AppInjector.getInstance(LoginRequest.class);
            request.setInitialCondition(session.getSessionInfo().getInitialCondition());
            response = AppInjector.getInstance(ApiInterface.class).login(request, email, password);

            // INTERNAL_ERROR returns at once. Unlike the other failures, it neither finishes the
            // client nor discards packets.
            if (response.status == LoginResponse.Status.INTERNAL_ERROR) {
                return response;
            }
            if (response.status == LoginResponse.Status.BAD_ENVIRONMENT) {
                // BAD_ENVIRONMENT only shows a short toast; the session is neither updated nor
                // finished.
                Toast.makeText(
                    context,
                    "Your device has not been recognized. "
                        + "Consult https://sdk.example/ for more information.",
                    Toast.LENGTH_SHORT).show();
            } else if (response.status == LoginResponse.Status.OK) {
                if (!ANONYMOUS_EMAIL.equals(email)) {
                    AppInjector.getInstance(AuthStorage.class).setAuth(email, password);
                }
                session.updateSessionInfo(response);
                switchToOnlineMode(session);
                // finalizeLogin ignores the test cycles it is given and only uploads and cleans
                // stored sessions.
                finalizeLogin(response.testCycles);
            } else {
                // Any other status ends the client's work and discards the session's queued
                // packets.
                finish();
                session.getStorage().discardPackets();
            }
        } catch (ApiInterface.ApiException e) {
            // On an API failure, the default response's session key is copied into the session and
            // that default response is returned.
            response = LoginResponse.getDefault();
            session.getSessionInfo().setSessionKey(response.sessionKey);
        }
        return response;
    }

    public void switchToOnlineMode(final Session session) {
        // The switch runs asynchronously, so the caller returns before the session is actually
        // online.
        switchToOnlineModeExecutor.execute(
            new Runnable() {
                @Override
                public void run() {
                        session.switchToOnlineMode();
                }
            });
    }

    public abstract void scheduleLogin(final String apiKey, Version appVersion);

    protected void finalizeLogin(List<TestCycle> tcs) {
        uploadStoredSessions();
        cleanCompletedSessions();
    }

    protected void cleanCompletedSessions() {
        for (String key : Storage.listCompletedSessions(getContext())) {
            // The active session is never cleaned, even when it is listed as completed.
            if (!key.equals(activeSession.getSessionInfo().getSessionKey())) {
                sessionCleaner.clean(key);
            }
        }
    }

    public abstract File[] getSessionsToUpload();

    /**
     * synchronized stops two passes on the same client, for example one from onNetworkConnection
     * and one from finalizeLogin, from running at the same time.
     */
    public synchronized void uploadStoredSessions() {
        for (File dir : getSessionsToUpload()) {
            // Each directory name is treated as a session key, and the active session's directory
            // is skipped.
            String key = dir.getName();
            if (!key.equals(activeSession.getSessionInfo().getSessionKey())) {
                Session session = Session.fromDisk(getContext(), dir);
                LibLog.d(TAG, "Starting upload of offline session " + key);
                // When the flag allows it, sessions that are no longer local go to the uploader.
                // Local sessions, or every session when the flag is off, are switched online on
                // the executor instead.
                if (SessionUploader.ENABLED_FOR_ONLINE_FINISHED
                        && !session.getSessionInfo().isLocal()) {
                    sessionUploader.moveToUpload(session);
                } else {
                    switchToOnlineMode(session);
                }
            }
        }
    }
}
