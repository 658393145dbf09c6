/*
 * Lazy process-wide singleton; getInstance is synchronized, so concurrent first calls still create
 * only one instance. Messages go to the log at info level and exceptions at error level, all under
 * one tag.
 */
package de.dravirix.app.utils;

import android.content.Context;

/**
 * Crash reporting: there is no reporting service here, so reports go to the Android log.
 */
public class CrashlyticsUtils {
    private static final String TAG = "Crashlytics";
    private static CrashlyticsUtils instance;

    public static synchronized CrashlyticsUtils getInstance(Context context) {
        if (instance == null) {
            instance = new CrashlyticsUtils();
        }
        return instance;
    }

    public void log(String message) {
        android.util.Log.i(TAG, message);
    }

    public void logException(Throwable t) {
        android.util.Log.e(TAG, "non-fatal", t);
    }
}
