/*
 * Writes caught errors and plain messages to the Android error log under one shared tag, with the
 * stack trace when a Throwable is given.
 */
package app.util;

import android.util.Log;

/** Logs the app's caught errors. */
public final class ErrorLogger {
    private static final String TAG = "AppError";

    private ErrorLogger() {
    }

    public static void log(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }

    public static void logMessage(String message) {
        Log.e(TAG, message);
    }
}
