package com.norvavo.android.exception;

/**
 * Takes a crash into the active session.
 */
public interface CaughtExceptionInterface {

    /**
     * Records the throwable as a crash; it must not be null.
     */
    void reportCrash(Throwable throwable);
}
