package com.norvavo.android.log;

/**
 * Takes the entries given to the SDK's log facade into the active session.
 */
public interface LoggerInterface {

    /**
     * Whether an entry of this priority (the android.util.Log values, as in Logger) would be
     * kept.
     */
    boolean isLoggable(String tag, int level);

    /**
     * Stores one entry; level is the text of a Protocol.MC.LogLevel and tr may be null.
     */
    void putLog(String level, String tag, String msg, Throwable tr);
}
