/*
 * Connects an android.util.Log-style logging interface to the client that owns the active session.
 * isLoggable checks a numeric level against the minimum level in the session's configuration.
 * putLog turns null strings into empty ones, builds debug info from a throwable, and hands
 * everything to the client's putLog. When Applause.getClient() returns null, isLoggable answers
 * false and putLog drops the entry.
 */
package com.norvavo.android.log;

import android.text.TextUtils;

import com.norvavo.android.Applause;
import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.protocol.model.ConditionFilters;
import com.norvavo.android.session.Session;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.Protocol;

public class Logger implements LoggerInterface {

    static final String APPLAUSE_PACKAGE_NAME = "com.norvavo.android";
    /**
     * The numeric levels match android.util.Log (VERBOSE 2 through ASSERT 7), and
     * mapLogLevelFromInt translates them into protocol levels.
     */
    public static final int ASSERT = 7;
    public static final int DEBUG = 3;
    public static final int ERROR = 6;
    public static final int INFO = 4;
    public static final int VERBOSE = 2;
    public static final int WARN = 5;

    @Override
    public boolean isLoggable(String tag, int level){
        final AbstractClient client = Applause.getClient();
        final boolean canLog;
        if (client == null){
            canLog = false;
        } else {
            final Session activeSession = client.getActiveSession();
            final Protocol.MC.LogLevel currentLevel = Logger.mapLogLevelFromInt(level);
            final ConditionFilters filters = activeSession.getSessionInfo().getBootstrap().getConfiguration();
            // A bootstrap with no configuration makes every level unloggable.
            canLog = (filters == null) ? false :
                ConditionFilters.isLevelAtLeast(currentLevel.level, filters.getMinLogLevel());
        }
        return canLog;
    }

    @Override
    public void putLog(String level, String tag, String msg, Throwable tr) {
        // Debug info is attached only when the throwable has a non-empty message; otherwise only
        // the text is logged and the throwable is dropped.
        if (tr != null && !TextUtils.isEmpty(tr.getMessage())) {
            DebugInfo debugInfo = DebugInfo.fromThrowable(tr);
            log(ensure(level), ensure(tag), ensure(msg), debugInfo);
        } else {
            log(ensure(level), ensure(tag), ensure(msg), null);
        }
    }

    static String ensure(String string) {
        // Null and empty both come back as ""; any other string, whitespace included, passes
        // through unchanged.
        return string == null || string.length() == 0 ? "" : string;
    }

    public static Protocol.MC.LogLevel mapLogLevelFromInt(int level) {
        switch (level) {
        // VERBOSE and DEBUG both become the protocol's VERBOSE. For example, 3 returns VERBOSE,
        // and an unknown value such as 9 also falls through to VERBOSE.
        case VERBOSE:
            /* fall through */
        case DEBUG:
            return Protocol.MC.LogLevel.VERBOSE;
        case INFO:
            return Protocol.MC.LogLevel.INFO;
        case WARN:
            return Protocol.MC.LogLevel.WARNING;
        case ERROR:
            return Protocol.MC.LogLevel.ERROR;
        case ASSERT:
            return Protocol.MC.LogLevel.FATAL;
        default:
            return Protocol.MC.LogLevel.VERBOSE;
        }
    }

    void log(String level, String tag, String msg, DebugInfo debugInfo){
        // Without a client there is no session to take the message, so the entry is silently
        // dropped.
        if (Applause.getClient() == null) {
            return;
        }
        Applause.getClient()
                .putLog(Common.getCurrentTimestamp(), level, msg, tag, debugInfo);
    }
}
