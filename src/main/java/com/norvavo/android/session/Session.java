package com.norvavo.android.session;

import android.content.Context;

import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.conditions.Condition;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.messages.BaseMessage;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.protocol.model.Bootstrap;
import com.norvavo.android.protocol.model.Permission;

import java.io.File;

/**
 * Session abstraction for the Applause library.
 */
public class Session {

    public static final String TAG = Session.class.getSimpleName();

    Context context;

    Storage storage = null;

    private SessionInfo sessionInfo;

    /**
     * Sessions are created only through fromApi or fromDisk.
     */
    private Session(Context context) {
        this.context = context;
    }

    /**
     * Creates a new local session along with its storage.
     */
    public static Session fromApi(Context context) {
        Session session = new Session(context);
        session.sessionInfo = new SessionInfo(
                Condition.getFullCondition(context).toString(),
                SessionInfo.generateLocalSessionKey(),
                Bootstrap.getDefault(),
                TestCycle.getDefault()
                );
        // sessionInfo must be set before this call because the storage is built from it.
        session.storage = Storage.fromApi(context, session.getSessionInfo());
        return session;
    }

    /**
     * Creates a session from an already existing session directory.
     */
    public static Session fromDisk(Context context, File sessionDirectory) {
        Session session = new Session(context);
        session.storage = Storage.fromDisk(context, sessionDirectory);
        // The order is the reverse of fromApi, since sessionInfo is read from the storage.
        session.sessionInfo = session.storage.readSessionInfoFromDisk();
        return session;
    }

    public boolean canLog() {
        // Only DONT_LOG blocks logging, and any other permission allows it. sessionInfo and its
        // bootstrap must be non-null.
        return getSessionInfo().getBootstrap().permission != Permission.DONT_LOG;
    }

    public Storage getStorage() {
        return storage;
    }

    /**
     * Stores a message in the session storage.
     *
     * @return true if the event was recorded locally, false otherwise
     */
    public synchronized boolean putMessage(BaseMessage message) {
        // When false is returned, the message is dropped rather than queued.
        if(!canLog() || message == null || storage == null) {
            return false;
        }
        storage.putMessage(message);
        return true;
    }

    /**
     * Switches the session to online mode. A local session is registered first;
     * if the session is registered and may log, its packets are flushed using
     * {@link Storage#flushPackets()}.
     */
    public boolean switchToOnlineMode() {
        String sessionKey = getSessionInfo().getSessionKey();
        // False is returned only when storage is missing. A session that stays local still returns
        // true.
        if (!storage.exists()) {
            LibLog.v(TAG, "Switching to ONLINE mode " + sessionKey
                    + "; storage doesn't exist; ignoring");
            return false;
        }
        LibLog.v(TAG, "Switching to ONLINE mode " + sessionKey);
        // Obtain a server id for a local session before sending packets.
        if (getSessionInfo().isLocal()) {
            AbstractClient.getIdForLocalSession(this);
        }
        // isLocal is read again after the call above. Packets are flushed only once the session
        // has a server key and may log, and otherwise they stay on disk.
        if (!getSessionInfo().isLocal()) {
            if(canLog()) {
                storage.flushPackets();
            }
        }
        return true;
    }

    public void updateSessionInfo(LoginResponse loginResponse) {
        // Keeps the initial condition and test cycle, takes the key and bootstrap from the
        // response, and persists the result to storage.
        sessionInfo = new SessionInfo(
                getSessionInfo().getInitialCondition(),
                loginResponse.sessionKey,
                loginResponse.bootstrap,
                getSessionInfo().getTestCycle());
        storage.updateSessionInfo(sessionInfo);
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }
}
