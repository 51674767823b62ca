/*
 * Writes exceptions and errors, with stack traces, to the Android log under the tag Forum.
 */
package app.core.util;

import android.util.Log;

public class ErrorLogger {
    public static final String TAG = "Forum";

    public static void logException(Exception ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logError(Error err) {
        Log.e(TAG, String.valueOf(err.getMessage()), err);
    }
}
