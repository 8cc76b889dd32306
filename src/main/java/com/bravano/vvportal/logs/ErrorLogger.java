package com.bravano.vvportal.logs;

import android.util.Log;

/**
 * The app's log: caught errors and debug messages go to android.util.Log.
 */
public class ErrorLogger {

    private static final String TAG = "VVPortal";

    // A caught error, with its stack trace.
    public static void log(Throwable t) {
        // String.valueOf gives "null" for a null argument, so Log is never handed a null message.
        Log.e(TAG, String.valueOf(t), t);
    }

    // A debug message.
    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
