/*
 * Reads an integer system setting and turns analytics collection off for the app unless the value
 * is 1; a missing setting counts as enabled.
 */
package com.velnenor.gahelper;

import android.content.Context;
import android.provider.Settings;

import com.google.analytics.tracking.android.GoogleAnalytics;

/// This class should only contain static methods.
/// No instances of this class should be created.
public class GaHelper {

    private static final String LOG_TAG = "GaHelper";
    /**
     * Read through Settings.System, so the value is shared device-wide rather than held by this
     * app.
     */
    private static final String SOMC_GA_ENABLED_SETTING = "somc.google_analytics_enabled";

    private GaHelper() {
        // no instances
    }

    public static void readAndSetGaEnabled(Context context) {
        final int enabledValue = 1;
        // The default equals the enabled value, so the setting being absent gives 1 and collection
        // stays on.
        int defaultValue = enabledValue;
        int googleAnalyticsEnabledIntValue = Settings.System.getInt(
                context.getContentResolver(),
                SOMC_GA_ENABLED_SETTING,
                defaultValue);
        // Only exactly 1 means enabled; 0, 2 or -1 all give false.
        boolean googleAnalyticsEnabledValue = (enabledValue == googleAnalyticsEnabledIntValue);
        GaHelperLog.d(LOG_TAG, SOMC_GA_ENABLED_SETTING + "=" + googleAnalyticsEnabledValue);

        GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
        boolean googleAnalyticsLogDisabledValue = !googleAnalyticsEnabledValue;
        // The library's flag means opt-out, so the enabled result is inverted first: a setting of
        // 0 gives an opt-out of true.
        ga.setAppOptOut(googleAnalyticsLogDisabledValue);
    }
}
