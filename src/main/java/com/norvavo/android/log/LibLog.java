package com.norvavo.android.log;

import android.util.Log;

/**
 * The library's own diagnostics. They go to logcat only and never into a session, so logging
 * from inside the session machinery cannot feed back into it.
 */
public class LibLog {

    private LibLog() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
