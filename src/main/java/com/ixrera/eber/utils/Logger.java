/*
 * Thin wrappers over android.util.Log. String.valueOf makes a null message or exception print as
 * "null" instead of failing.
 */
package com.ixrera.eber.utils;

import android.util.Log;

/**
 * Writes the app's debug lines and caught exceptions to the Android log.
 */
public class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void handleException(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
