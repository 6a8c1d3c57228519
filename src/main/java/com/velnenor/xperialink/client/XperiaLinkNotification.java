/*
 * Builds and posts ongoing status-bar notifications for a linked remote device. One shared slot,
 * ID 1, shows either the battery and signal status or the pending call, SMS and app events; low
 * battery uses ID 2 and connection timeout uses ID 3. showNotification and removeNotification are
 * the entry points: they update the ordered list of pending unread types and the per-type
 * counters, then rebuild the slot from RemoteViews. A tap on the slot comes back as a broadcast to
 * the receiver registered in the constructor, which clears that notification and opens the
 * settings screen on a matching tab; dispose unregisters the receiver.
 */
package com.velnenor.xperialink.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  This class provide notification which shows the xperialink informations.
 * */
public class XperiaLinkNotification {

    /**
     * Action of the broadcast fired when the shared slot is tapped; setPendingIntent limits it to
     * this app's package, so only the receiver below gets it.
     */
    public static final String ACTION_NOTIFICATION_TAPPED =
            "com.velnenor.xperialink.client.action.ACTION_NOTIFICATION_TAPPED";
    /**
     * Int extra carrying the notification type (0 to 5) of the tapped notification; the receiver
     * falls back to 0 if it is absent.
     */
    public static final String EXTRA_NOTIFICATION_TYPE =
            "com.velnenor.xperialink.client.EXTRA_NOTIFICATION_TYPE";

    /**
     * Prefix for every log line written by this class.
     */
    private static final String SUB_TAG = "[" + XperiaLinkNotification.class.getSimpleName() + "] ";
    /**
     * Exactly three unread slots exist, matching the three unread types (1, 2, 3);
     * addNotificationType removes duplicates, so the pending list never holds more than three
     * entries and the loop filling these slots cannot overrun.
     */
    private static final int[] NOTIFICATION_UNREAD_ICONS = { R.id.notification_icon_type_unread1,
            R.id.notification_icon_type_unread2, R.id.notification_icon_type_unread3 };

    /**
     * Raw maps keyed by notification type; values are resource ids (or tab names for the start-tab
     * map) and are cast back at each lookup, so a missing key yields null and fails on unboxing.
     */
    private static final Map NOTIFICATION_SMALL_ICONS;
    private static final Map NOTIFICATION_STATUS_SMALL_ICONS;
    private static final Map NOTIFICATION_ICONS;
    private static final Map NOTIFICATION_MESSAGES;
    private static final Map NOTIFICATION_START_TAB;

    // Notification types: 0 battery and signal, 1 call, 2 SMS, 3 app, 4 low battery,
    // 5 connection timeout.
    static {
        Map<Integer, Integer> smallIcons = new HashMap<Integer, Integer>();
        smallIcons.put(3, R.drawable.xl_client_notif_notification);
        smallIcons.put(1, R.drawable.xl_client_notif_missed_call);
        smallIcons.put(2, R.drawable.xl_client_notif_messaging);
        NOTIFICATION_SMALL_ICONS = Collections.unmodifiableMap(smallIcons);

        Map<Integer, Integer> statusSmallIcons = new HashMap<Integer, Integer>();
        statusSmallIcons.put(3,
                R.drawable.xl_client_notif_notification_status);
        statusSmallIcons.put(1,
                R.drawable.xl_client_notif_missed_call_status);
        statusSmallIcons.put(2,
                R.drawable.xl_client_notif_messaging_status);
        NOTIFICATION_STATUS_SMALL_ICONS = Collections.unmodifiableMap(statusSmallIcons);

        Map<Integer, Integer> icons = new HashMap<Integer, Integer>();
        icons.put(3,
                R.drawable.xl_client_notifcation_app_notification);
        icons.put(1,
                R.drawable.xl_client_notifcation_call);
        icons.put(2,
                R.drawable.xl_client_notifcation_message);
        NOTIFICATION_ICONS = Collections.unmodifiableMap(icons);

        Map<Integer, Integer> messages = new HashMap<Integer, Integer>();
        messages.put(3,
                R.string.xl_client_strings_notif_app_notification_sub_txt);
        messages.put(1,
                R.string.xl_client_strings_notif_missed_call_sub_txt);
        messages.put(2,
                R.string.xl_client_strings_notif_messaging_sub_txt);
        NOTIFICATION_MESSAGES = Collections.unmodifiableMap(messages);

        Map<Integer, String> startTabs = new HashMap<Integer, String>();
        startTabs.put(0, "connections");
        startTabs.put(3, "app_notification");
        startTabs.put(1, "call_log");
        startTabs.put(2, "messaging");
        startTabs.put(4, "connections");
        NOTIFICATION_START_TAB = Collections.unmodifiableMap(startTabs);
    }

    /**
     * Cleared in the constructor but not read or written elsewhere here.
     */
    private Map<Integer, Integer> mMapNotificationCount = new HashMap<Integer, Integer>();

    /**
     * Unread count per notification type, indexed directly by the type value, so its six entries
     * cover types 0 to 5; only entries 1 to 3 are incremented.
     */
    private int[] mNotificationCount = new int[6];

    private Context mContext = null;

    /**
     * Last known device name, kept across calls so rebuilt notifications still show it when a
     * later call passes no connection info.
     */
    private String mDeviceName = "";

    /**
     * Last battery and signal snapshot, read each time the status view is rebuilt; while null the
     * view shows level 0, no charge icon and signal level 0.
     */
    private XperiaLinkService.ConnectionInfo mConnInfo = null;

    /**
     * Pending unread types in arrival order, the most recent last; its last entry picks the main
     * icon, message and tap target of the unread view.
     */
    private List<Integer> mNotificationTypes = new ArrayList<Integer>();
    /**
     * Handles taps on the shared slot. Types 4 and 5 never reach it, since their notifications
     * open activities directly, and type 5 has no start tab anyway.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_NOTIFICATION_TAPPED.equals(action)) {
                XlLog.d(SUB_TAG, "onReceive");
                int ntfType = intent.getIntExtra(EXTRA_NOTIFICATION_TYPE, 0);
                if (!NOTIFICATION_START_TAB.containsKey(ntfType)) {
                    XlLog.d(SUB_TAG, "onReceive: unknown notification type " + ntfType);
                    return;
                }
                // The notification is cleared before the tab opens: a tapped unread type is
                // dropped and its count reset, and a tapped status view (type 0) cancels ID 1.
                removeNotification(ntfType);
                startSettingsTab(NOTIFICATION_START_TAB.get(ntfType).toString());
            }
        }
    };

    /**
     * Class Constructor
     *
     * @param context context used to register the tap receiver and post notifications.
     */
    public XperiaLinkNotification(Context context) {
        mContext = context;
        mNotificationTypes.clear();
        // The receiver stays registered on this context until dispose is called.
        mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_NOTIFICATION_TAPPED));
        mMapNotificationCount.clear();
    }

    /**
     * This method is used to show notification of the specific Data.
     */
    public void showNotification(int ntfType, XperiaLinkService.ConnectionInfo connInfo) {
        XlLog.d(SUB_TAG, "showNotification: " + ntfType);
        // Types 0 to 3 all post to ID 1, so the status view and the unread view replace each other
        // rather than stacking.
        int ntfId = 1;
        if (connInfo != null) {
            mDeviceName = connInfo.getConnectionName();
        }

        Notification notification = null;
        // Battery and signal content shares ID 1 with the unread view. It is posted only while no
        // unread types are pending; otherwise it would overwrite them. mConnInfo is kept for the
        // status view that follows once they are dismissed.
        if (ntfType == 0) {
            mConnInfo = connInfo;
            if (mNotificationTypes.isEmpty()) {
                notification = getBatteryAndSignalNotification(false);
            }
        } else if (ntfType == 3
                || ntfType == 1
                || ntfType == 2) {
            // Re-adding a type moves it to the end of the list; for example with pending [1, 2], a
            // new call gives [2, 1] and the slot then shows the call message and call count.
            addNotificationType(ntfType);
            mNotificationCount[ntfType]++;
            // A ticker is shown because this call reports a new event.
            notification = getSmsCallAppNotification(true);
        } else if (ntfType == 4) {
            notification = getLowBattNotification();
            ntfId = 2;
        } else if (ntfType == 5 && connInfo != null) {
            // A timeout with null connection info posts nothing, since the notification needs it
            // for its activity intent.
            notification = getConnectionTimeoutNotification(connInfo);
            ntfId = 3;
        }

        // Unknown types, and type 0 while unread types are pending, leave notification null, so
        // nothing is posted.
        if (notification != null) {
            NotificationManager ntfMgr = (NotificationManager)
                    mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            ntfMgr.notify(ntfId, notification);
        }
    }

    /**
     * This method is used to unregister the notification tap receiver.
     */
    public void dispose() {
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * This method is used to remove notification of the specific Data.
     */
    public void removeNotification(int ntfType) {
        XlLog.d(SUB_TAG, "removeNotification: " + ntfType);
        // Unread types and the status view both live in ID 1; only low battery moves to ID 2.
        int ntfId = 1;
        NotificationManager ntfMgr = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (ntfType == 0
                || ntfType == 4) {

            if (ntfType == 4) {
                ntfId = 2;
            }
            ntfMgr.cancel(ntfId);
        } else {
            // Any type other than 0 and 4 takes this path: its entry leaves the pending list, its
            // count returns to zero, and ID 1 is reposted without a ticker.
            removeNotificationType(ntfType);
            mNotificationCount[ntfType] = 0;
            Notification notification = null;
            // With other unread types still pending, the most recent of them takes over the slot;
            // once none are left it falls back to the status view built from the stored mConnInfo.
            if (!mNotificationTypes.isEmpty()) {
                notification = getSmsCallAppNotification(false);
            } else {
                notification = getBatteryAndSignalNotification(false);
            }

            ntfMgr.notify(ntfId, notification);
        }
    }

    /**
     * This method is used to create battery state and signal strength state notification.
     */
    public Notification getBatteryAndSignalNotification(XperiaLinkService.ConnectionInfo connInfo) {
        if (connInfo != null) {
            mDeviceName = connInfo.getConnectionName();
            mConnInfo = connInfo;
        }

        return getBatteryAndSignalNotification(true);
    }

    /**
     * This method is used to create battery and signal notification. for internal
     * usage only.
     */
    private Notification getBatteryAndSignalNotification(boolean isShowTicker) {
        XlLog.d(SUB_TAG, "getBatteryAndSignalNotification");
        int batteryLevel = 0;
        int signalStrengthLevel = 0;
        boolean batteryBeingCharged = false;

        if (mConnInfo != null) {
            batteryLevel =       mConnInfo.getBatteryLevel();
            signalStrengthLevel = mConnInfo.getSignalStrengthLevel();
            batteryBeingCharged = mConnInfo.isBatteryBeingCharged();
        }
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
                R.layout.client_notification);

        remoteViews.setImageViewResource(R.id.client_icon, R.drawable.xl_client_notif_icn);
        remoteViews.setViewVisibility(R.id.notification_icon_type_signal, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.notification_icon_type_battery_status, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.notificaion_battery_layout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.notification_icon_type_unread1, View.GONE);
        remoteViews.setViewVisibility(R.id.notification_icon_type_unread2, View.GONE);
        remoteViews.setViewVisibility(R.id.notification_icon_type_unread3, View.GONE);
        // At level 0 the charge text is left as the layout sets it. Exactly 100 is shown as the
        // bare number, while other levels go through the formatted level string.
        if (batteryLevel > 0) {
            if (batteryLevel == 100) {
                remoteViews.setTextViewText(R.id.notification_battery_charge_text,
                        Integer.toString(batteryLevel));
            } else {
                remoteViews.setTextViewText(R.id.notification_battery_charge_text,
                        mContext.getString(R.string.xl_client_widget_battery_level_txt,
                                batteryLevel));
            }
        }
        // Charging wins over low level; otherwise levels 1 to 15 show the low icon, so 15 shows it
        // and 16 hides the status icon entirely.
        if (batteryBeingCharged) {
            remoteViews.setImageViewResource(R.id.notification_icon_type_battery_status,
                    R.drawable.xl_client_notification_stat_sys_battery_charge);
        } else if (batteryLevel <= 15 && batteryLevel > 0) {
            remoteViews.setImageViewResource(R.id.notification_icon_type_battery_status,
                    R.drawable.xl_client_notification_stat_sys_battery_low);
        } else {
            remoteViews.setViewVisibility(R.id.notification_icon_type_battery_status, View.GONE);
        }
        remoteViews.setImageViewResource(R.id.notification_icon_type_signal,
                R.drawable.client_notif_signal_level_list);
        // The signal drawable is set first so that setImageLevel can then choose the image within
        // it that matches signalStrengthLevel.
        remoteViews.setInt(R.id.notification_icon_type_signal, "setImageLevel",
                signalStrengthLevel);
        remoteViews.setTextViewText(R.id.notification_device_name, mDeviceName);
        remoteViews.setTextViewText(R.id.notification_message,
                mContext.getString(R.string.xl_common_strings_notif_xl_linked_txt));

        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.xl_common_notif_icn)
                .setOngoing(true)
                .setContent(remoteViews)
                .setContentIntent(setPendingIntent(0));

        if (isShowTicker) {
            builder.setTicker(mContext.getString(
                    R.string.xl_client_setup_strings_ticker_linked_to_server_txt, mDeviceName));
        }

        Notification notification = builder.build();
        return notification;
    }

    /**
     * This method is used to create Incoming Call, Incoming SMS and Incoming application
     * notification with Specific message Body. for internal usage only.
     */
    private Notification getSmsCallAppNotification(boolean isShowTicker) {
        XlLog.d(SUB_TAG, "getSmsCallAppNotification");
        // Callers ensure the list is non-empty: showNotification adds a type first, and
        // removeNotification checks isEmpty before calling.
        int ntfType = mNotificationTypes.get(mNotificationTypes.size() - 1);
        int messageId =  (Integer) NOTIFICATION_MESSAGES.get(ntfType);

        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
                R.layout.client_notification);

        remoteViews.setImageViewResource(R.id.client_icon,
                (Integer) NOTIFICATION_SMALL_ICONS.get(ntfType));
        remoteViews.setViewVisibility(R.id.notification_icon_type_signal, View.GONE);
        remoteViews.setViewVisibility(R.id.notification_icon_type_battery_status, View.GONE);
        remoteViews.setViewVisibility(R.id.notificaion_battery_layout, View.GONE);
        // All three unread slots are hidden first so that slots left over from an earlier, longer
        // list do not stay visible.
        remoteViews.setViewVisibility(R.id.notification_icon_type_unread1, View.GONE);
        remoteViews.setViewVisibility(R.id.notification_icon_type_unread2, View.GONE);
        remoteViews.setViewVisibility(R.id.notification_icon_type_unread3, View.GONE);

        for (int icon = 0; icon < mNotificationTypes.size(); icon++) {
            remoteViews.
            setViewVisibility(NOTIFICATION_UNREAD_ICONS[icon], View.VISIBLE);
            remoteViews.setImageViewResource(
                    NOTIFICATION_UNREAD_ICONS[icon],
                    (Integer) NOTIFICATION_ICONS.
                    get(mNotificationTypes.get(icon)));
        }

        remoteViews.setTextViewText(R.id.notification_device_name, mDeviceName);
        // The message string is formatted with the count of the most recent type; for example
        // three missed calls pass 3 into the missed-call text.
        remoteViews.setTextViewText(
                R.id.notification_message, mContext.getString(messageId,
                        mNotificationCount[ntfType]));

            Notification.Builder builder = new Notification.Builder(mContext)
            .setSmallIcon((Integer) NOTIFICATION_STATUS_SMALL_ICONS.get(ntfType))
            .setOngoing(true)
            .setContent(remoteViews)
            .setContentIntent(setPendingIntent(ntfType));

            if (isShowTicker) {
                builder.setTicker(
                        mContext.getString(messageId, mNotificationCount[ntfType]));
            }

            Notification notification = builder.build();
        return notification;
    }

    /**
     * This method is used to create Low Battery Notification. for internal usage only.
     */
    private Notification getLowBattNotification() {
        XlLog.d(SUB_TAG, "getLowBattNotification");
        // Opens the settings screen directly rather than going through the tap receiver.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(mContext, 0,
                        new Intent(mContext, SettingsActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.xl_client_notif_phone_low_batt_icn)
                .setContentTitle(mDeviceName)
                .setContentText(mContext.getString(
                        R.string.xl_client_strings_notif_server_low_battery_txt))
                .setTicker(mContext.getString(R.string.xl_client_setup_strings_ticker_server_low_batt_txt,
                        mDeviceName))
                .setContentIntent(pendingIntent)
                .build();
        // The ongoing flag keeps it from being swiped away, and alert-once stops reposts at ID 2
        // from replaying the default sound set on the next line.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
        notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;

        return notification;
    }

    /**
     * This method is used to create the connection timeout notification.
     * for internal usage only.
     */
    private Notification getConnectionTimeoutNotification(XperiaLinkService.ConnectionInfo connInfo) {
        XlLog.d(SUB_TAG,
                "getConnectionTimeoutNotification : " + connInfo.getServerAddress());

        Intent intent = new Intent(mContext, DeviceSettingsActivity.class);
        // The connection info goes into the intent as an extra, so the settings activity opened
        // from this notification gets the device that timed out.
        intent.putExtra("connection_info", connInfo);

        PendingIntent contentIntent =
                PendingIntent.getActivity(
                        mContext, 0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(mContext)
                .setContentTitle(mContext.getString(R.string.xl_client_strings_notif_timeout_txt))
                .setContentText(
                        mContext.getString(R.string.xl_client_strings_notif_timeout_sub_txt))
                .setSmallIcon(R.drawable.xl_common_notif_icn)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();

        return notification;
    }

    private void addNotificationType(int ntfType) {
        removeNotificationType(ntfType);
        mNotificationTypes.add(ntfType);
    }

    private void removeNotificationType(int ntfType) {
        if (mNotificationTypes.contains(ntfType)) {
            // The cast selects remove(Object), deleting the matching value rather than the element
            // at index ntfType.
            mNotificationTypes.remove((Object) ntfType);
        }
    }

    /**
     * All tap intents share action, package and request code 0, so Android treats them as one
     * PendingIntent; FLAG_UPDATE_CURRENT replaces its type extra each time, and the latest posted
     * slot decides the type a tap delivers.
     */
    private PendingIntent setPendingIntent(int ntfType) {
        Intent intent = new Intent(ACTION_NOTIFICATION_TAPPED);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_NOTIFICATION_TYPE, ntfType);
        PendingIntent contentIntent =
                PendingIntent.getBroadcast(mContext, 0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        return contentIntent;
    }

    private void startSettingsTab(String tab) {
        Intent activityIntent = new Intent();
        // NEW_TASK is needed because the start comes from the receiver's context rather than an
        // activity; SINGLE_TOP reuses a settings activity already on top instead of stacking
        // another.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        activityIntent.setClass(mContext, SettingsActivity.class);
        // The tab name goes to the settings activity under this extra key, for example "call_log"
        // for a tapped missed-call notification.
        activityIntent.putExtra("com.sonyericsson.xperialink.client.extra.ACTION_SELECT_TAB", tab);

        mContext.startActivity(activityIntent);
    }
}
