/*
 * Thin wrappers over android.util.Log. Each method except logErrorTag passes its tag through
 * tag(), which replaces a null or empty tag with the shared one.
 */
package com.app.util;

import android.util.Log;

/**
 * The ad component's log, through android.util.Log under one tag when none is given.
 */
public final class Logger {

    private static final String TAG = "Ads";

    private Logger() { }

    private static String tag(String tag) {
        // Example: logDebug(null, m) and logDebug("", m) both log under the shared tag.
        return tag == null || tag.isEmpty() ? TAG : tag;
    }

    public static void logVerbose(String tag, String message) {
        Log.v(tag(tag), message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag(tag), message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag(tag), message);
    }

    public static void logWarn(String tag, String message) {
        Log.w(tag(tag), message);
    }

    public static void logError(String tag, String message) {
        // String.valueOf turns a null message into the text "null".
        Log.e(tag(tag), String.valueOf(message));
    }

    /**
     * Always uses the shared tag and passes the message unchanged.
     */
    public static void logErrorTag(String message) {
        Log.e(TAG, message);
    }

    public static void logException(String tag, Throwable error) {
        Log.e(tag(tag), "exception", error);
    }
}
