/*
 * Static helpers for debug lines and for errors; Log.e also writes the throwable's stack trace.
 */
package dk.jaltator.notifications.logging;

import android.util.Log;

/**
 * The notifications' log, under one tag.
 */
public final class Logger {
    private static final String TAG = "Notifications";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
