package com.norvavo.android.util;

/**
 * Small helpers shared by the messages and requests.
 */
public class Common {

    private Common() {
    }

    /**
     * The current time in seconds since the epoch, with milliseconds as the fraction: for example
     * 1418810000.123.
     */
    public static double getCurrentTimestamp() {
        return java.lang.System.currentTimeMillis() / 1000.0;
    }
}
