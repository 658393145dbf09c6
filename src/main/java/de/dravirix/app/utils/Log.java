/*
 * Thin static facade over android.util.Log, so app code logs through one class, plus the
 * main-thread scheduler used with observeOn.
 */
package de.dravirix.app.utils;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The app's log, written to the Android log, and the scheduler of the main thread.
 */
public final class Log {
    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable t) {
        android.util.Log.w(tag, message, t);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        android.util.Log.e(tag, message, t);
    }

    /**
     * MainActivity observes on this scheduler before touching views, since bus events and service
     * results may arrive on other threads.
     */
    public static Scheduler androidMainScheduler() {
        return AndroidSchedulers.mainThread();
    }
}
