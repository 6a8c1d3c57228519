/*
 * Static debug and error logging wrapper whose output is switched by one shared flag, off until
 * enable(true) is called; both log methods read the flag under the same lock that enable writes it
 * under.
 */
package com.velnenor.gahelper;

import android.util.Log;

public class GaHelperLog {

    /**
     * Starts false, so nothing is logged until a caller enables it.
     */
    private static volatile boolean mEnabled = false;
    private static volatile Object mLock = new Object();

    private GaHelperLog() {
        // no instances
    }

    public static void enable(boolean enabled) {
        synchronized (mLock) {
            mEnabled = enabled;
        }
    }

    /**
     * Returns Log.d's result when enabled, otherwise 0 without writing anything.
     */
    public static int d(String tag, String msg) {
        int ret = 0;
        synchronized (mLock) {
            if (mEnabled) {
                ret = Log.d(tag, msg);
            }
        }
        return ret;
    }

    public static int e(String tag, String msg){
        int ret = 0;
        synchronized (mLock) {
            if (mEnabled) {
                ret = Log.e(tag, msg);
            }
        }
        return ret;
    }
}
