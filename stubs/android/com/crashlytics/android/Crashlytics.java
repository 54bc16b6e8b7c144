/*
 * Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics), which is not served.
 * It has the one member the app calls and logs the exception instead of reporting it.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logged exception", throwable);
    }
}
