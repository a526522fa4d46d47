package net.zalvovan.crash.impl;

import android.util.Log;

/**
 * The crash reporter's log, written to android.util.Log under one tag. i and d are the short
 * forms of info and debug.
 */
class Logger {
    private static final String TAG = "CrashReporter";

    static void error(String message) {
        Log.e(TAG, message);
    }

    static void warn(String message) {
        Log.w(TAG, message);
    }

    static void info(String message) {
        Log.i(TAG, message);
    }

    static void debug(String message) {
        Log.d(TAG, message);
    }

    static void i(String message) {
        info(message);
    }

    static void d(String message) {
        debug(message);
    }
}
