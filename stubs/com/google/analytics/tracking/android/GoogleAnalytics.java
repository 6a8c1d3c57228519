// Stand-in for the analytics SDK's GoogleAnalytics (com.google.analytics.tracking.android), which
// is not served here. Only the members the app calls; nothing is sent anywhere, opted out or not.
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * setAppOptOut records nothing here, while the SDK keeps the opt-out.
 */
public class GoogleAnalytics {
    private static final GoogleAnalytics sInstance = new GoogleAnalytics();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return sInstance;
    }

    public void setAppOptOut(boolean optOut) {
    }
}
