/*
 * Turns app state into analytics reports. String constants name the screens, event categories,
 * actions, labels and timing names, and static helpers pass the resulting events to the
 * AnalyticsTracker singleton. Every method except setSetupFeature and quit first calls
 * getAnalyticsTracker, which lazily starts one shared background HandlerThread. The helpers that
 * read SharedPreferences post that work to the thread's looper, so it runs off the calling thread.
 * A user timing spans two calls: the start stores a timestamp under category plus name, and the
 * end sends the difference and removes the key. The setup-feature label waits in a static field
 * between setSetupFeature and sendSetupFeatureEvent, and quit stops the thread until a later call
 * starts a new one.
 */
package com.velnenor.xperialink.common.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.xperialink.common.XlLog;

/**
 * Interface for send analytics data.
 * <ul>
 * <li>Send some of the analytics data on a background thread by using
 * {@link Handler} of a {@link HandlerThread}.</li>
 * <li>Send Analytics data with Google Analytics SDK.</li>
 * <li>Wrap Analytics API on class {@link AnalyticsTracker}.</li>
 * <li>Pass {@link Context} as an argument to enable {@link HandlerThread} and
 * {@link AnalyticsTracker} to work with static method.</li>
 * </ul>
 */
public final class Analytics {
    /**
     * Prefix "[Analytics] " placed before every log message from this class.
     */
    private static final String SUB_TAG = "[" + Analytics.class.getSimpleName() + "] ";

    // Screen
    public static final String SCREEN_CLIENT_SETUP_WELCOME = "[Client] Setup Welcome";
    public static final String SCREEN_CLIENT_SETUP_INSTRUCTION = "[Client] Setup Instruction";
    public static final String SCREEN_CLIENT_SETUP_QR = "[Client] Setup QR";

    // Category
    public static final String CATEGORY_CLIENT_SUMMARY = "[Client] Summary";
    public static final String CATEGORY_CLIENT_SETUP = "[Client] Setup";
    public static final String CATEGORY_CLIENT_SETTING = "[Client] Setting";
    public static final String CATEGORY_CLIENT_CONNECT = "[Client] Connect";
    public static final String CATEGORY_CLIENT_CONNECTION = "[Client] Connection";
    public static final String CATEGORY_CLIENT_MULTI_USER = "[Client] Multi User";
    public static final String CATEGORY_CLIENT_DISCONNECT = "[Client] Disconnect";
    public static final String CATEGORY_CLIENT_SCREEN_MIRRORING = "[Client] Screen Mirroring";
    public static final String CATEGORY_CLIENT_SMS = "[Client] SMS";
    public static final String CATEGORY_CLIENT_APP_NOTIFICATION_POPUP = "[Client] App Notification Popup";
    public static final String CATEGORY_CLIENT_APP_NOTIFICATION_ACTION = "[Client] App Notification Action";
    public static final String CATEGORY_SERVER_SETUP = "[Server] Setup";
    public static final String CATEGORY_SERVER_CONNECT = "[Server] Connect";

    // User timings
    public static final String TIME_STARTED = "started";
    public static final String TIME_CONNECTING = "connecting";
    public static final String TIME_CONNECTED = "connected";
    public static final String TIME_DISCONNECTING = "disconnecting";
    public static final String TIME_DISCONNECTED = "disconnected";

    // Action
    public static final String ACTION_SETUP = "Setup";
    public static final String ACTION_SETUPNUM = "Setup num";
    public static final String ACTION_SETTING = "Setting";
    public static final String ACTION_AUTO_CONNECT = "Auto connect";
    public static final String ACTION_CONNECT_COUNT = "Connect count";
    public static final String ACTION_CONNECTION_MODE = "Connection Mode";
    public static final String ACTION_CONNECT = "Connect";
    public static final String ACTION_DISCONNECTED = "Disconnected";
    public static final String ACTION_CONNECTED = "Connected";
    public static final String ACTION_SMS_NOTIFICATION = "SMS Notification";
    public static final String ACTION_ANSWER_CALL = "Answer call";
    public static final String ACTION_OPEN_CALL_LOG = "Open call log";
    public static final String ACTION_SCREEN_MIRRORING_FROM_APP_NOTIFICATION = "Screen Mirroring started from App Notifiation";
    public static final String ACTION_SCREEN_MIRRORING_FROM_DEVICE_SCREEN = "Screen Mirroring started from Device Screen";
    public static final String ACTION_PACKAGE_NAME = "Package name";
    public static final String ACTION_PENDING_INTENT = "Action pending intent";
    public static final String ACTION_APP_NOTIFICATION = "App Notifiation";
    public static final String ACTION_MULTI_USER = "Multi user";
    public static final String ACTION_CLIENT_PRODUCT_NAME = "Client product name";
    public static final String ACTION_CLIENT_PRODUCT_TYPE = "Client product type";
    public static final String ACTION_WIFI = "WiFi";
    public static final String ACTION_PERMISSION_SMS = "Permission SMS";
    public static final String ACTION_PERMISSION_CALL_LOG = "Permission Call log";
    public static final String ACTION_PERMISSION_SCREEN_MIRRORING = "Permission Screen Mirroring";
    public static final String ACTION_PERMISSION_APP_NOTIFICATIONS = "Permission App Notifications";
    public static final String ACTION_BT_PAN = "BT PAN";

    // Label
    public static final String LABEL_AUTO_CONNECT_ON = "Auto connect on";
    public static final String LABEL_AUTO_CONNECT_OFF = "Auto connect off";
    public static final String LABEL_USE_AT_HOME_ON = "Use at home on";
    public static final String LABEL_USE_AT_HOME_OFF = "Use at home off";
    public static final String LABEL_CONNECTED_WIFI = "Connected WiFi";
    public static final String LABEL_CONNECTED_AP = "Connected AP";
    public static final String LABEL_CONNECTED_BT_PAN = "Connected BT PAN";
    public static final String LABEL_CONNECT_AUTO = "Auto Connect";
    public static final String LABEL_CONNECT_FROM_ACTIVITY = "Connect from activity";
    public static final String LABEL_CONNECT_FROM_WIDGET = "Connect from widget";
    public static final String LABEL_DISCONNECTED_USER = "Disconnected user";
    public static final String LABEL_DISCONNECTED_ERROR = "Disconnected error";
    public static final String LABEL_FROM_MINIMIZED = "Minimized";
    public static final String LABEL_FROM_SMALL_SCREEN = "Small Screen";
    public static final String LABEL_SETUP_FEATURE_ONE_TOUCH_SETUP = "Setup One-touch setup";
    public static final String LABEL_SETUP_FEATURE_QR = "Setup QR";
    public static final String LABEL_SETUP_FEATURE_NFC_FROM_CLIENT = "Setup NFC from client";
    public static final String LABEL_SETUP_FEATURE_NFC_FROM_SERVER = "Setup NFC from server";
    public static final String LABEL_WIFI_ON = "WiFi on";
    public static final String LABEL_WIFI_OFF = "WiFi off";
    public static final String LABEL_ALLOWED = "Allowed";
    public static final String LABEL_NOT_ALLOWED = "Not allowed";
    public static final String LABEL_NOT_CONNECTED = "Not Connected";
    public static final String LABEL_NOT_SUPPORTED = "Not Supported";
    public static final String LABEL_NOTIFICATION_CLOSE = "Notification close";
    public static final String LABEL_NOTIFICATION_TIMEOUT = "Notification timeout";
    public static final String LABEL_NOTIFICATION_TAP = "Notification tap";
    public static final String LABEL_NUMBER_OF_SERVER = "Number of server";
    public static final String LABEL_LAUNCH_SCREEN_MIRRORING = "Launch Screen Mirroring";
    public static final String LABEL_CLIENT_PRODUCT_TYPE_BRAVIA = "BRAVIA";
    public static final String LABEL_CLIENT_PRODUCT_TYPE_VAIO = "VAIO";
    public static final String LABEL_CLIENT_PRODUCT_TYPE_XPERIA = "Xperia";
    public static final String LABEL_CLIENT_PRODUCT_TYPE_XPERIA_PHONE = "Xperia_phone";

    // Dimensions
    public static final int CUSTOM_DIMENSION_IND_1 = 1;
    public static final int CUSTOM_DIMENSION_IND_2 = 2;
    public static final int CUSTOM_DIMENSION_IND_3 = 3;
    public static final int CUSTOM_DIMENSION_IND_4 = 4;

    /**
     * Preferences file holding start timestamps for user timings, each keyed by category followed
     * by timing name.
     */
    static final String SHARED_PREFS_NAME = "xperia_link_analytics_tracker";

    /**
     * The default setup feature event label is QR.
     */
    private static String sSetupFeature = LABEL_SETUP_FEATURE_QR;

    /**
     * Background thread shared by all posted work; null until the first getAnalyticsTracker call,
     * and null again after quit.
     */
    private static HandlerThread sAnalyticsTrackerHandlerThread = null;

    /**
     * Get the {@link AnalyticsTracker} singleton instance using a {@link Context} instance.
     * This method also starts the background {@link HandlerThread} if needed.
     *
     * @param context The {@link Context}.
     * @return The {@link AnalyticsTracker} singleton instance.
     */
    public static synchronized AnalyticsTracker getAnalyticsTracker(Context context) {
        // Class-level synchronization means concurrent first calls create and start only one
        // thread.
        if (sAnalyticsTrackerHandlerThread == null) {
            sAnalyticsTrackerHandlerThread = new HandlerThread("sAnalyticsTrackerHandlerThread");
            XlLog.d(SUB_TAG, "HandlerThread.start()");
            sAnalyticsTrackerHandlerThread.start();

        }

        // Delegates to the tracker's own singleton, which on first use configures Google Analytics
        // with this context's application context.
        return AnalyticsTracker.getAnalyticsTracker(context);
    }

    /**
     * Quit method for the background {@link HandlerThread}.
     */
    public static synchronized void quit() {
        // Quitting the looper drops messages still queued, so setting or timing work posted but
        // not yet run is lost; nulling the field lets the next getAnalyticsTracker start a fresh
        // thread.
        if (sAnalyticsTrackerHandlerThread != null) {
            sAnalyticsTrackerHandlerThread.quit();
            XlLog.d(SUB_TAG, "HandlerThread.quit()");
            sAnalyticsTrackerHandlerThread = null;
        }
    }

    /**
     * Set setup feature event label.
     * @param setupFeature Setup feature.
     */
    public static void setSetupFeature(String setupFeature) {
        // Not synchronized; the value lasts until the next sendSetupFeatureEvent consumes it.
        sSetupFeature = setupFeature;
    }

    /**
     * Send the setup feature event label.
     * @param context Context
     */
    public static void sendSetupFeatureEvent(Context context) {
        // Sent on the caller's thread, with no value attached.
        getAnalyticsTracker(context).sendEvent(CATEGORY_CLIENT_SETUP, ACTION_SETUP, sSetupFeature,
                null);
        // Reset to QR so each setSetupFeature label is reported at most once, and a later event
        // without a new call reports QR.
        sSetupFeature = LABEL_SETUP_FEATURE_QR;
    }

    /**
     * Send Analytics flag about AutoConnect setting.
     *
     * @param context Context
     * @param targetDeviceAddress the device address to compare with the auto connect setting
     */
    public static void sendAutoConnectSettingEvent(Context context, String targetDeviceAddress) {

        // Copied into a final local so the anonymous Runnable below can capture it.
        final String address = targetDeviceAddress;

        // Called only to make sure the background thread is started, so getLooper below has a
        // running thread.
        getAnalyticsTracker(context);
        // Each call builds a new Handler on the shared looper; all posted runnables run one at a
        // time on that thread, in posting order.
        Handler handler = new Handler(sAnalyticsTrackerHandlerThread.getLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                SharedPreferences prefs = context
                        .getSharedPreferences("xperia_link_settings",
                                Context.MODE_PRIVATE);
                // Falls back to an empty string when no auto-connect device address is stored.
                String deviceAddress = prefs.getString(
                        "auto_connect_device_address", "");

                // The label is on only when the stored address equals the target; a null target
                // always gives off, since equals(null) returns false.
                getAnalyticsTracker(context).sendEvent(CATEGORY_CLIENT_SETTING,
                        ACTION_SETTING,
                        deviceAddress.equals(address) ? LABEL_AUTO_CONNECT_ON
                                : LABEL_AUTO_CONNECT_OFF,
                        null);
            }
        });
    }

    /**
     * Send Analytics flag about HomeNetwork setting.
     *
     * @param context Service context
     * @param targetDeviceAddress the device address whose home network setting is reported
     */
    public static void sendHomeNetworkSettingEvent(Context context, String targetDeviceAddress) {

        final String address = targetDeviceAddress;
        getAnalyticsTracker(context);
        Handler handler = new Handler(sAnalyticsTrackerHandlerThread.getLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
               SharedPreferences sharedPrefs = context.getSharedPreferences(
                        "xperia_link_paired_connections", 0);
                // Per-device key, so address "ab" reads "home-network-ab"; a missing key reads
                // false and is reported as off.
                boolean ret = sharedPrefs.getBoolean("home-network-" + address,
                        false);
                getAnalyticsTracker(context).sendEvent(CATEGORY_CLIENT_SETTING,
                        ACTION_SETTING,
                        ret ? LABEL_USE_AT_HOME_ON : LABEL_USE_AT_HOME_OFF,
                        null);
            }
        });
    }

    /**
     * Send Analytics flag about Connection Mode.
     *
     * @param context Service context
     * @param currentConnectionMode the connection mode (2: AP, 0: BT PAN, otherwise WiFi)
     */
    public static void sendConnectionModeEvent(Context context, final int currentConnectionMode) {

        // WiFi is the fallback: mode 2 gives AP, 0 gives BT PAN, and any other value, such as 1 or
        // -1, gives WiFi. Unlike the setting events, this is sent on the caller's thread.
        String label = LABEL_CONNECTED_WIFI;
        if (currentConnectionMode == 2) {
             label = LABEL_CONNECTED_AP;
        } else if (currentConnectionMode == 0) {
            label = LABEL_CONNECTED_BT_PAN;
        }
        getAnalyticsTracker(context).sendEvent(CATEGORY_CLIENT_CONNECTION,
                    ACTION_CONNECTION_MODE,
                    label,
                    null);
    }

    /**
     * Start measure user time.
     *
     * @param context    Service context
     * @param category   category
     * @param name       event name
     * @param label      label(Not used when starting)
     */
    public static void startUserTimings(Context context, final String category, final String name,
                                        final String label) {
        final long current_time;
        // The disconnected timing uses wall-clock milliseconds; every other name uses
        // System.nanoTime divided by 1,000,000, so 5,000,000,000 ns becomes 5000 ms.
        // endUserTimings applies the same rule per name, so its start and end stamps come from one
        // clock.
        if (name.equals(TIME_DISCONNECTED)) {
            current_time = System.currentTimeMillis();
        } else {
            current_time = System.nanoTime() / 1000000;
        }
        // Starts the background thread before its looper is needed; the time is already captured,
        // so delay in the queue does not shift the start stamp.
        getAnalyticsTracker(context);
        XlLog.d(SUB_TAG, "startUserTimings current_time:" + current_time);

        Handler handler = new Handler(sAnalyticsTrackerHandlerThread.getLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Only positive stamps are stored, because endUserTimings treats 0 as no start
                // recorded.
                if (current_time > 0) {
                    SharedPreferences prefs = context
                            .getSharedPreferences(SHARED_PREFS_NAME,
                                    Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // A second start for the same category and name overwrites the earlier stamp.
                    editor.putLong(category + name, current_time);
                    // commit writes synchronously on the background thread, so an end posted later
                    // to the same looper reads this value.
                    editor.commit();
                }
            }
        });
    }

    /**
     * End measure user time.
     *
     * @param context    Service context
     * @param category   category
     * @param name       event name
     * @param label      label sent with the timing
     */
    public static void endUserTimings(Context context, final String category, final String name,
                                        final String label) {
        final long current_time;
        // Clock chosen by the same rule as in startUserTimings, so the subtraction below compares
        // like with like.
        if (name.equals(TIME_DISCONNECTED)) {
            current_time = System.currentTimeMillis();
        } else {
            current_time = System.nanoTime() / 1000000;
        }
        // Ensures the thread exists; the end stamp is already taken, so queue delay does not
        // lengthen the measured interval.
        getAnalyticsTracker(context);
        XlLog.d(SUB_TAG, "endUserTimings current_time:" + current_time);

        Handler handler = new Handler(sAnalyticsTrackerHandlerThread.getLooper());
        // Runs after any start posted earlier, since both go through the one looper.
        handler.post(new Runnable() {

            @Override
            public void run() {
                SharedPreferences prefs = context
                        .getSharedPreferences(SHARED_PREFS_NAME,
                                Context.MODE_PRIVATE);

                // A missing key reads 0, meaning no start was recorded.
                long start_time = prefs.getLong(category + name, 0);
                // For example, start 1000 and end 1750 sends 750 ms. Nothing is sent when there is
                // no start or the end is not later, and the key then stays stored.
                if (start_time > 0 && current_time > start_time) {
                    long intervalInMilliseconds = current_time - start_time;
                    XlLog.d(SUB_TAG, "UserTimings event:" + name + ":"
                            + intervalInMilliseconds + " [ms]");
                    getAnalyticsTracker(context).sendTiming(category,
                            intervalInMilliseconds,
                            name,
                            label);
                    // Removing the key means a repeated end without a new start sends nothing.
                    prefs.edit().remove(category + name).commit();
                }
            }
        });
    }
}
