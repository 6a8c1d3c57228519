package com.velnenor.xperialink.common;

import android.util.Log;

/**
 * The Log Class.
 */
public class XlLog {

    /**
     * Strict Mode.
     */
    public static final boolean STRICT_MODE = false;
    /**
     * Flag for Logging.
     */
    public static final boolean LOG = false;
    /**
     * Warnings have their own flag, so they are logged even while LOG is false.
     */
    public static final boolean LOGW = true;
    /**
     * Flag for Notification.
     */
    public static final boolean BT_NOTIFICATION = false;
    /**
     * Log Tag.
     */
    public static final String TAG = "XperiaLink";

    /**
     * Show Debug Log.
     *
     * @param tag Debug Tag String
     * @param message The message you would like logged.
     * @param t An exception to log
     */
    public static void d(String tag, String message, Throwable t) {
        // LOG is a compile-time constant, so with false these calls do nothing.
        if (!LOG)
            return;
        Log.d(TAG, tag + message, t);
    }

    /**
     * Show Debug Log.
     *
     * @param tag Debug Tag String
     * @param message The message you would like logged.
     */
    public static void d(String tag, String message) {
        if (!LOG)
            return;
        Log.d(TAG, tag + message);
    }

    /**
     * Show Error Log.
     *
     * @param tag Debug Tag String
     * @param message The message you would like logged.
     * @param t An exception to log
     */
    public static void e(String tag, String message, Throwable t) {
        if (!LOG)
            return;
        Log.e(TAG, tag + message, t);
    }

    /**
     * Show Error Log.
     *
     * @param tag Debug Tag String
     * @param message The message you would like logged.
     */
    public static void e(String tag, String message) {
        if (!LOG)
            return;
        Log.e(TAG, tag + message);
    }

    /**
     * Show Information Log.
     *
     * @param tag Debug Tag String
     * @param message The message you would like logged.
     */
    public static void i(String tag, String message) {
        if (!LOG)
            return;
        Log.i(TAG, tag + message);
    }

    /**
     * Show Warning Log.
     *
     * @param message The message you would like logged.
     * @param t An exception to log
     */
    public static void w(String message, Throwable t) {
        if (!LOGW)
            return;
        // This overload logs at debug level, not warning.
        Log.d(TAG, message, t);
    }

    /**
     * Show Warning Log.
     *
     * @param message The message you would like logged.
     */
    public static void w(String message) {
        if (!LOGW)
            return;
        // Warnings take no tag argument, so no tag prefix is added.
        Log.w(TAG, message);
    }

    /**
     * Show Verbose Log.
     *
     * @param tag Debug Tag String
     * @param message The message you would like logged.
     */
    public static void v(String tag, String message) {
        if (!LOG)
            return;
        Log.v(TAG, tag + message);
    }
}
