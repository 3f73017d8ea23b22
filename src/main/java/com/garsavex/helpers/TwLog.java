/*
 * Sends log calls to android.util.Log only while a shared flag is on. The flag defaults to false,
 * so nothing is logged until setLoggingEnabled(true) is called. Each Class overload uses the
 * class's simple name as its tag and delegates to the matching String-tag overload. The overloads
 * that take a message and a Throwable append the hint built by
 * TwUncaughtExceptionHandler.getStackOverflowHelpLink, which is empty for a null throwable.
 */
package com.garsavex.helpers;

import android.util.Log;

/**
 * Provides a wrapper allowing for logging to be disabled at runtime.
 */
public final class TwLog {

    /**
     * Volatile so the unsynchronized checks in each log method see the latest value written by
     * setLoggingEnabled from any thread.
     */
    private static volatile boolean sLoggingEnabled;

    /**
     * Throwing here blocks any instance, including one made by reflection, so the class is used
     * only through its static methods.
     */
    private TwLog() { throw new InstantiationError("This class should never be instantiated!"); }

    /**
     * The tag is the simple class name, so StringUtils.class logs under "StringUtils", not under
     * the full package name.
     */
    public static void v(Class<?> cls, String msg) { v(cls.getSimpleName(), msg); }
    public static void v(Class<?> cls, String msg, Throwable tr) { v(cls.getSimpleName(), msg, tr); }
    public static void d(Class<?> cls, String msg) { d(cls.getSimpleName(), msg); }
    public static void d(Class<?> cls, String msg, Throwable tr) { d(cls.getSimpleName(), msg, tr); }
    public static void i(Class<?> cls, String msg) { i(cls.getSimpleName(), msg); }
    public static void i(Class<?> cls, String msg, Throwable tr) { i(cls.getSimpleName(), msg, tr); }
    public static void w(Class<?> cls, String msg) { w(cls.getSimpleName(), msg); }
    public static void w(Class<?> cls, String msg, Throwable tr) { w(cls.getSimpleName(), msg, tr); }
    public static void w(Class<?> cls, Throwable tr) { w(cls.getSimpleName(), tr); }
    public static void e(Class<?> cls, String msg) { e(cls.getSimpleName(), msg); }
    public static void e(Class<?> cls, String msg, Throwable tr) { e(cls.getSimpleName(), msg, tr); }

    public static void v(String tag, String msg) {
        if(!sLoggingEnabled) return;
        Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        if(!sLoggingEnabled) return;
        // The hint is built only after the flag check, so its reflective class lookup is skipped
        // while logging is off.
        Log.v(tag, msg + TwUncaughtExceptionHandler.getStackOverflowHelpLink(tr), tr);
    }

    public static void d(String tag, String msg) {
        if(!sLoggingEnabled) return;
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if(!sLoggingEnabled) return;
        Log.d(tag, msg + TwUncaughtExceptionHandler.getStackOverflowHelpLink(tr), tr);
    }

    public static void i(String tag, String msg) {
        if(!sLoggingEnabled) return;
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if(!sLoggingEnabled) return;
        Log.i(tag, msg + TwUncaughtExceptionHandler.getStackOverflowHelpLink(tr), tr);
    }

    public static void w(String tag, String msg) {
        if(!sLoggingEnabled) return;
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if(!sLoggingEnabled) return;
        Log.w(tag, msg + TwUncaughtExceptionHandler.getStackOverflowHelpLink(tr), tr);
    }

    /**
     * This overload hands the throwable straight to Log.w with no message and no hint appended.
     */
    public static void w(String tag, Throwable tr) {
        if(!sLoggingEnabled) return;
        Log.w(tag, tr);
    }

    public static void e(String tag, String msg) {
        if(!sLoggingEnabled) return;
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if(!sLoggingEnabled) return;
        Log.e(tag, msg + TwUncaughtExceptionHandler.getStackOverflowHelpLink(tr), tr);
    }

    /**
     * Synchronized so concurrent toggles run one at a time, each announcement followed by its own
     * write.
     */
    public static synchronized void setLoggingEnabled(boolean enabled){
        // Calls Log.i directly and bypasses the flag, so turning logging off is still reported.
        Log.i(TwLog.class.getSimpleName(),"Logging " + (enabled ? "enabled" : "disabled") + ".");

        sLoggingEnabled = enabled;
    }

    public static boolean isLoggingEnabled() {
        return sLoggingEnabled;
    }
}
