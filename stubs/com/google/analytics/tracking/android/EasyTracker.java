// Stand-in for the analytics SDK's EasyTracker (com.google.analytics.tracking.android), which is
// not served here. Only the members the app calls; nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * setContext ignores its context here, unlike the SDK's EasyTracker, which sets itself up from it.
 */
public class EasyTracker {
    private static final EasyTracker sInstance = new EasyTracker();
    private static final Tracker sTracker = new Tracker();

    private EasyTracker() {
    }

    public static EasyTracker getInstance() {
        return sInstance;
    }

    public void setContext(Context context) {
    }

    public static Tracker getTracker() {
        return sTracker;
    }
}
