package com.velnenor.xperialink.common.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.velnenor.gahelper.GaHelper;
import com.velnenor.xperialink.common.XlLog;

/**
 * Interface for handling Analytics with the Google Analytics SDK for Android.
 * <ul>
 * <li>Provides the specification with the Google Analytics SDK.</li>
 * <li>Binds implicit service intents safely on API levels above 19.</li>
 * </ul>
 * <p>
 * This class uses {@link GaHelper} to read and set whether GA is enabled.
 *
 */
public class AnalyticsTracker {
    /**
     * Same preferences file name as Analytics.SHARED_PREFS_NAME.
     */
    static final String SHARED_PREFS_NAME = "xperia_link_analytics_tracker";

    private static final String SUB_TAG = "[" + AnalyticsTracker.class.getSimpleName() + "] ";
    private static AnalyticsTracker sAnalyticsTracker = null;
    private static Tracker sTracker;

    /**
     * An application counts as a system app if either flag is set, which includes a system app
     * that was later updated.
     */
    private static final int SYSTEM = ApplicationInfo.FLAG_SYSTEM
            | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;

    /**
     * Get this class's singleton instance for the specified context. If no
     * instance exists, a new instance will be created and returned.
     *
     * @param context The Application's context.
     * @return This singleton instance.
     */
    public static synchronized AnalyticsTracker getAnalyticsTracker(Context context) {
        // The tracker is set up only once, when the instance is first created. Later calls ignore
        // their context.
        if (sAnalyticsTracker == null) {
            sAnalyticsTracker = new AnalyticsTracker();
            setUpAnalyticsTracker(context);
        }

        return sAnalyticsTracker;
    }

    /**
     * Set up the Analytics tracker with the {@link EasyTracker}.
     * <p>
     * The application context is wrapped in a {@link ContextWrapper} that
     * overrides bindService to bind safely and returns itself as the
     * application context.
     *
     * @param context The context to wrap.
     */
    private static void setUpAnalyticsTracker(final Context context) {
        // The application context is wrapped so that every bind the SDK makes goes through
        // bindServiceSafely.
        EasyTracker.getInstance().setContext(new ContextWrapper(context.getApplicationContext()) {

            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                return AnalyticsTracker.bindServiceSafely(getBaseContext(), service, conn, flags);
            }

            @Override
            public Context getApplicationContext() {
                // Returning the wrapper itself means that code asking for the application context
                // still gets the overridden bindService, not the unwrapped one.
                return this;
            }
        });

        // The GA enabled state is read and set before the tracker is fetched and given its
        // dimensions.
        GaHelper.readAndSetGaEnabled(context);

        sTracker = EasyTracker.getTracker();
        sTracker.setCustomDimension(Analytics.CUSTOM_DIMENSION_IND_1, Build.MODEL);
        sTracker.setCustomDimension(Analytics.CUSTOM_DIMENSION_IND_2, Build.ID);
        // Dimension 3 records the tracker's sample rate as text, so reports can tell which rate
        // applied to each hit.
        sTracker.setCustomDimension(Analytics.CUSTOM_DIMENSION_IND_3,
                String.valueOf(sTracker.getSampleRate()));
        sTracker.setCustomDimension(Analytics.CUSTOM_DIMENSION_IND_4, Build.TYPE);
    }

    /**
     * Report an action and/or label takes place on the client. Events allow you
     * to measure the number of times a particular link is clicked, a video is
     * watched, or a product item is added to a shopping cart, by implementing
     * event tracking.
     *
     * @param category        Category of the event that happen
     *                        Ex.setup,connection,setting,etc.
     * @param action          What happened on the category.
     *                        Ex."setup",2=>setup 2times
     * @param label           Labeling of the action
     *                        =>setup type:QR code/NFC
     * @param value           This can alternatively be specified.
     */
    public void sendEvent(String category, String action, String label, Long value) {
        XlLog.d(SUB_TAG, "sendEvent " + category + ", " + action + ", " + label
                + ", " + (value != null ? value.toString() : null));
        // While sTracker is unset the event is only logged. This also applies to the short window
        // inside getAnalyticsTracker before setup assigns it.
        if (sTracker != null) {
            sTracker.sendEvent(category, action, label, value);
        }
    }

    /**
     * Report the amount of time that an operation took. This method is used to
     * report user timings, such as how long it takes an app to load a specific
     * screen.
     *
     * @param category                    Category of the event that happen
     *                                    Ex.setup,connection,setting,etc.
     * @param intervalInMilliseconds      Event duration time
     * @param name                        Labeling of the event
     *                                    etc. connected
     * @param label                       Labeling of the action
     */
    public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
        XlLog.d(SUB_TAG, "sendTiming " + category + ", " + intervalInMilliseconds + ", " + name + ", " + label);
        if (sTracker != null) {
            sTracker.sendTiming(category, intervalInMilliseconds, name, label);
        }
    }

    /**
     * Report an app screen.
     *
     * @param appScreen The name of the screen.
     */
    public void sendView(String appScreen) {
        XlLog.d(SUB_TAG, "sendView " + appScreen);
        if (sTracker != null) {
            sTracker.sendView(appScreen);
        }
    }

    /**
     * Binds to the service. On API levels above 19 an implicit intent is
     * resolved first and only bound if it belongs to a system application.
     *
     * @param context Service context
     * @param service The specified service
     * @param conn    The connection
     * @param flags   The service flags
     * @return boolean Returns true if binding with service, otherwise false
     */
    private static boolean bindServiceSafely(Context context, Intent service,
            ServiceConnection conn, int flags) {

        boolean result = false;
        // On API levels above 19 an implicit service intent cannot be bound, so the intent is
        // resolved to an explicit component first. Intents that already name a component, and all
        // intents on older levels, are bound as given.
        if (Build.VERSION.SDK_INT > 19 && service.getComponent() == null) {
            ResolveInfo res = context.getPackageManager().resolveService(service, 0);
            // Binding is refused when nothing resolves or when the resolved service's app has
            // neither system flag, so only a system-provided service is bound.
            if (res == null || (res.serviceInfo.applicationInfo.flags & SYSTEM) == 0) {
                XlLog.d(SUB_TAG, "Could not bind to " + service);
                return result;
            }
            // Setting the component changes the caller's Intent, so it stays explicit for any
            // later use.
            service.setComponent(new ComponentName(res.serviceInfo.packageName,
                    res.serviceInfo.name));
        }
        result = context.bindService(service, conn, flags);
        return result;
    }
}
