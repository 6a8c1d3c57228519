// Stand-in for the analytics SDK's Tracker (com.google.analytics.tracking.android), which is not
// served here. Only the members the app calls; nothing is sent anywhere.
package com.google.analytics.tracking.android;

/**
 * The send calls drop every hit, and getSampleRate is fixed at 100 rather than configured.
 */
public class Tracker {
    Tracker() {
    }

    public void setCustomDimension(int index, String value) {
    }

    /** Percentage of hits sampled: all of them. */
    public double getSampleRate() {
        return 100.0d;
    }

    public void sendEvent(String category, String action, String label, Long value) {
    }

    public void sendTiming(String category, long intervalInMilliseconds, String name,
            String label) {
    }

    public void sendView(String appScreen) {
    }
}
