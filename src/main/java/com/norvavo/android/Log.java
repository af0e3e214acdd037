package com.norvavo.android;

import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.Logger;
import com.norvavo.android.log.LoggerInterface;

/**
 * The SDK's log facade, called like android.util.Log. Each entry goes to logcat and, once the SDK
 * is running, to the bound LoggerInterface, which keeps it in the session when its level is
 * loggable there.
 */
public final class Log {

    private Log() {
    }

    public static int v(String tag, String msg) {
        return println(Logger.VERBOSE, tag, msg);
    }

    public static int d(String tag, String msg) {
        return println(Logger.DEBUG, tag, msg);
    }

    public static int i(String tag, String msg) {
        return println(Logger.INFO, tag, msg);
    }

    public static int w(String tag, String msg) {
        return println(Logger.WARN, tag, msg);
    }

    public static int e(String tag, String msg) {
        return println(Logger.ERROR, tag, msg);
    }

    /**
     * Returns what logcat reports as written. Before Applause.init has set up the client, as for
     * the entry telling that a configuration is not valid, the entry goes to logcat only.
     */
    private static int println(int priority, String tag, String msg) {
        int written = android.util.Log.println(priority, tag, msg == null ? "" : msg);
        if (Applause.getClient() != null) {
            LoggerInterface logger = AppInjector.getInstance(LoggerInterface.class);
            if (logger.isLoggable(tag, priority)) {
                logger.putLog(Logger.mapLogLevelFromInt(priority).level, tag, msg, null);
            }
        }
        return written;
    }
}
