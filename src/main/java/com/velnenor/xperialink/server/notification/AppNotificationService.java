/*
 * Listens for status bar notifications and turns each one into an AppNotificationInfo. Each info
 * holds title and content text, Base64 PNG icons, color, time, and the keys used later to open or
 * cancel the notification. Each posted notification goes into a ten-slot ring buffer, and a
 * broadcast carries its slot index so a client bound through LocalBinder can read that slot.
 * getAppNotificationsInfo rebuilds the list of all active notifications and refills the
 * PendingIntent map that sendPendingIntent looks up by key. That full query runs only while
 * mIsListenerConnected, which the bind callbacks keep up to date, is true.
 */
package com.velnenor.xperialink.server.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.json.AppNotificationInfo;
import com.velnenor.xperialink.common.json.AppNotificationsInfo;
import com.velnenor.xperialink.common.wrapper.PackageManagerEx;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Main service class of application notification feature.
 */
@SuppressLint("NewApi")
public class AppNotificationService extends NotificationListenerService {

    /**
     * Action of the system's listener binding; onBind, onRebind and onUnbind compare against it to
     * track mIsListenerConnected.
     */
    public static final String ACTION_ANDROID_SERVICE_NOTIFICATION_LISTENER_SERVICE_INTENT =
            "android.service.notification.NotificationListenerService";

    /**
     * Action for in-app binding; onBind answers it with mBinder instead of the listener binder.
     */
    public static final String ACTION_XPERIA_LINK_BIND_APP_NOTIFICATION_SERVICE_INTENT =
            "com.velnenor.xperialink.server.ACTION_XPERIA_LINK_BIND_APP_NOTIFICATION_SERVICE_INTENT";

    /**
     * Sent once per posted notification, with EXTRA_APP_NOTIFICATION_INDEX naming the ring buffer
     * slot just written.
     */
    public static final String ACTION_XPERIA_LINK_APP_NOTIFICATION_POSTED_INTENT =
            "com.velnenor.xperialink.server.ACTION_XPERIA_LINK_APP_NOTIFICATION_POSTED_INTENT";

    /**
     * Sent on every removal with no extras, so it does not identify which notification went away.
     */
    public static final String ACTION_XPERIA_LINK_APP_NOTIFICATION_REMOVED_INTENT =
            "com.velnenor.xperialink.server.ACTION_XPERIA_LINK_APP_NOTIFICATION_REMOVED_INTENT";

    public static final String EXTRA_APP_NOTIFICATION_INDEX = "EXTRA_APP_NOTIFICATION_INDEX";

    /**
     * Ring buffer size; the write index wraps from 9 back to 0, so a slot is overwritten ten posts
     * later.
     */
    private static final int POSTED_NOTIFICATION_INDEX_MAX = 10;

    private static final String SUB_TAG = "[" + AppNotificationService.class.getSimpleName() + "] ";

    /**
     * True from a system listener bind or rebind until its unbind; while false,
     * getAppNotificationsInfo returns null.
     */
    private boolean mIsListenerConnected = false;

    private final IBinder mBinder = new LocalBinder();

    // Ring buffer of recently posted notifications
    private AppNotificationInfo[] mPostedNotificationInfo = new AppNotificationInfo[POSTED_NOTIFICATION_INDEX_MAX];
    /**
     * Next slot to write; onNotificationPosted keeps it within 0..9.
     */
    private int mPostedNotificationIndex = 0;

    // PendingIntent Notification (SDK > 19)
    private Map<String, PendingIntent> mNotificationsPendingIntent = new HashMap<String, PendingIntent>();

    @Override
    public void onCreate() {
        XlLog.d(SUB_TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        XlLog.d(SUB_TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        XlLog.d(SUB_TAG, "onBind: " + intent);
        final IBinder ret;

        // A client binding gets the local binder and leaves the listener flag unchanged.
        if(ACTION_XPERIA_LINK_BIND_APP_NOTIFICATION_SERVICE_INTENT.equals(intent.getAction())) {
            ret = mBinder;
        } else {
            // Every other action goes to the listener's own binder, but only the listener action
            // marks the listener as connected.
            if(ACTION_ANDROID_SERVICE_NOTIFICATION_LISTENER_SERVICE_INTENT.equals(intent.getAction())) {
                mIsListenerConnected = true;
            }
            ret = super.onBind(intent);
        }
        return ret;
    }

    @Override
    public void onRebind(Intent intent) {
        XlLog.d(SUB_TAG, "onRebind: " + intent);
        if(ACTION_ANDROID_SERVICE_NOTIFICATION_LISTENER_SERVICE_INTENT.equals(intent.getAction())) {
            mIsListenerConnected = true;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        XlLog.d(SUB_TAG, "onUnbind: " + intent);
        if(ACTION_ANDROID_SERVICE_NOTIFICATION_LISTENER_SERVICE_INTENT.equals(intent.getAction())) {
            mIsListenerConnected = false;
        }

        // Returning true makes later binds arrive through onRebind, which is why onRebind also
        // sets the flag.
        return true;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        XlLog.d(SUB_TAG, "onNotificationPosted : " + mPostedNotificationIndex);
        // Index 0 is passed, so the index field of a posted info is always "0000"; the broadcast
        // extra carries the slot instead. Above API 19 this call also records the content
        // PendingIntent.
        mPostedNotificationInfo[mPostedNotificationIndex] = getAppNotificationInfo(sbn, 0);
        Intent intent = new Intent(ACTION_XPERIA_LINK_APP_NOTIFICATION_POSTED_INTENT);
        intent.putExtra(EXTRA_APP_NOTIFICATION_INDEX, mPostedNotificationIndex);
        // The broadcast goes out before the index advances, so its extra names the slot just
        // filled.
        sendBroadcast(intent);
        // After slot 9 is written the index becomes 10, is reset to 0, and the next post
        // overwrites the oldest entry.
        mPostedNotificationIndex++;
        if(mPostedNotificationIndex >= POSTED_NOTIFICATION_INDEX_MAX) {
            mPostedNotificationIndex = 0;
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        XlLog.d(SUB_TAG, "onNotificationRemoved");
        Intent intent = new Intent(ACTION_XPERIA_LINK_APP_NOTIFICATION_REMOVED_INTENT);
        sendBroadcast(intent);
        // Keys exist only above API 19, and PendingIntents are stored only there, so older
        // versions have nothing to remove.
        if(Build.VERSION.SDK_INT > 19) {
            String key = sbn.getKey();
            if(mNotificationsPendingIntent.get(key) != null) {
                mNotificationsPendingIntent.remove(key);
            }
        }
    }


    /**
     * Gets latest posted single application notification info.
     * @param index Index number of notification info.
     * @return Application notification info.
     */
    public AppNotificationInfo getPostedAppNotificationInfo(int index) {
        XlLog.d(SUB_TAG, "getPostedAppNotificationInfo : " + index);
        // Pass a slot from the posted broadcast (0..9). Other values throw
        // ArrayIndexOutOfBoundsException, and a slot not yet written yields null.
        return mPostedNotificationInfo[index];
    }

    /**
     * Gets active list of application notifications.
     * @return Application notifications info list.
     */
    public AppNotificationsInfo getAppNotificationsInfo() {
        XlLog.d(SUB_TAG, "getAppNotificationsInfo");
        AppNotificationsInfo appNotificationsInfo = null;

        // Returns null unless the system listener binding is active.
        if(mIsListenerConnected) {
            StatusBarNotification[] sbns = getActiveNotifications();
            if (sbns != null) {
                appNotificationsInfo = new AppNotificationsInfo();
                // Clearing first drops intents of notifications that are no longer active; each
                // conversion below re-adds the active ones.
                mNotificationsPendingIntent.clear();
                for (int i = 0; i < sbns.length; i++) {
                    // The loop position becomes the padded index, so the third active notification
                    // gets "0002".
                    appNotificationsInfo.appNotificationsInfo.add(getAppNotificationInfo(sbns[i], i));
                }
            }
        }

        return appNotificationsInfo;
    }

    /**
     * Sends PendingIntent of {@link Notification} to start activity by {@link Notification#contentIntent}.
     * @param pendingIntentActionKey Key of PendingIntent
     * @return true if success for sending PendingIntent
     */
    public boolean sendPendingIntent(String pendingIntentActionKey) {
        XlLog.d(SUB_TAG, "sendPendingIntent : " + pendingIntentActionKey);
        PendingIntent pendingIntent = mNotificationsPendingIntent.get(pendingIntentActionKey);
        if(pendingIntent != null) {
            try {
                pendingIntent.send();
                // Once the content intent fires, the notification is cancelled by the same key.
                // Keys are stored only above API 19, where this overload is used.
                cancelNotification(pendingIntentActionKey);
                return true;
            } catch(PendingIntent.CanceledException e) {
                // A cancelled PendingIntent keeps its map entry, and the method returns false.
                XlLog.d(SUB_TAG, "PendingIntent CanceledException" + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Cancels a Notification that is issued.
     * @param key Key of the Notification for cancel.
     */
    public void cancelNotificationReq(String key) {
        XlLog.d(SUB_TAG, "cancelNotificationReq : " + key);
        // Above API 19 the key is the StatusBarNotification key; on older versions it is the
        // "package,tag,id" string built in getAppNotificationInfo.
        if(Build.VERSION.SDK_INT > 19) {
            cancelNotification(key);
        } else {
            // For example "pkg,chat,5" splits into package "pkg", tag "chat" and id 5.
            String notification[] = key.split(",", 3);
            cancelNotification(notification[0], notification[1], Integer.parseInt(notification[2]));
        }
    }

    // Local Binder
    public class LocalBinder extends Binder {
        /**
         * Gives a client bound with the in-app action direct access to this service's public
         * methods.
         */
        public AppNotificationService getService() {
            return AppNotificationService.this;
        }
    }

    /**
     * Processes specified {@link StatusBarNotification} to convert {@link AppNotificationInfo}.
     * @param sbn Target {@link StatusBarNotification}
     * @return Converted {@link AppNotificationInfo}.
     */
    private AppNotificationInfo getAppNotificationInfo(StatusBarNotification sbn,
            int index) {

        Notification notification = sbn.getNotification();
        AppNotificationInfo info = new AppNotificationInfo();
        // Pads to four digits, so index 7 becomes "0007".
        String indexStr = String.format("%04d", index);
        info.index = indexStr;
        info.packageName = sbn.getPackageName();

        // Retrieve title and content text
        info.titleText = getTitleFromExtra(notification, sbn.getPackageName());
        info.contentText = getContentTextFromExtra(notification);

        //icon
        info.smallIcon = getSmallIconBitmap(sbn.getPackageName(), notification.icon);
        // The large icon is taken from the Bitmap and encoded the same way as encodeBitmapToString
        // does.
        if(notification.largeIcon != null) {
            Bitmap bmp = notification.largeIcon;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
            if (bos != null) {
                info.largeIcon =Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            }
        }

        // The app icon fills the large icon only when neither notification icon could be produced.
        if((info.smallIcon == null) && (info.largeIcon == null)) {
            info.largeIcon = getApplicationIconBitmap(sbn.getPackageName());
        }

        // Notification.color is read only above API 19; older versions report COLOR_DEFAULT.
        if(Build.VERSION.SDK_INT > 19) {
            info.color = notification.color;
        } else {
            info.color = Notification.COLOR_DEFAULT;
        }

        info.when = notification.when;

        // Records this device's display density with every info, next to the icons.
        info.serverDensity = getResources().getDisplayMetrics().density;

        // Only notifications with a content intent get an action key here, so sendPendingIntent
        // can find only those.
        if((Build.VERSION.SDK_INT > 19) && (notification.contentIntent != null)) {
            info.pendingIntentActionKey = sbn.getKey();
            mNotificationsPendingIntent.put(info.pendingIntentActionKey, notification.contentIntent);
        }

        info.appsToNotify = false;

        info.appName = getApplicationName(sbn.getPackageName());
        // The cancel key is set only for clearable notifications. On API 19 and below, a
        // notification without a tag is reported as not clearable, because the key format needs
        // the tag.
        info.isClearable = sbn.isClearable();
        if(info.isClearable) {
            if(Build.VERSION.SDK_INT > 19) {
                info.cancelKey = sbn.getKey();
            } else {
                String tag = sbn.getTag();
                if(tag != null) {
                    info.cancelKey = sbn.getPackageName() + "," + tag + "," + sbn.getId();
                } else {
                    info.isClearable = false;
                }
            }
        }

        return info;
    }

    private String getTitleFromExtra(Notification notification, String packageName) {
        String retTitle = null;

        Bundle extras = notification.extras;
        // Title tries EXTRA_TITLE, then EXTRA_TITLE_BIG, then the app label; the result is null if
        // all are missing.
        if(getTextFromExtra(extras, Notification.EXTRA_TITLE) != null) {
            retTitle = getTextFromExtra(extras, Notification.EXTRA_TITLE);
        } else if(getTextFromExtra(extras, Notification.EXTRA_TITLE_BIG) != null) {
            retTitle = getTextFromExtra(extras, Notification.EXTRA_TITLE_BIG);
        } else if(getApplicationName(packageName) != null) {
            retTitle = getApplicationName(packageName);
        }

        return retTitle;
    }


    private String getContentTextFromExtra(Notification notification) {
        String retContentText = null;

        Bundle extras = notification.extras;
        // Tries text, big text, ticker, info text, sub text and summary text in that order; the
        // first non-null value wins, otherwise null.
        if (getTextFromExtra(extras, Notification.EXTRA_TEXT) != null) {
            retContentText = getTextFromExtra(extras, Notification.EXTRA_TEXT);
        } else if (getTextFromExtra(extras, Notification.EXTRA_BIG_TEXT) != null) {
            retContentText = getTextFromExtra(extras, Notification.EXTRA_BIG_TEXT);
        } else if (notification.tickerText != null) {
            retContentText = notification.tickerText.toString();
        } else if (getTextFromExtra(extras, Notification.EXTRA_INFO_TEXT) != null) {
            retContentText = getTextFromExtra(extras, Notification.EXTRA_INFO_TEXT);
        } else if (getTextFromExtra(extras, Notification.EXTRA_SUB_TEXT) != null) {
            retContentText = getTextFromExtra(extras, Notification.EXTRA_SUB_TEXT);
        } else if (getTextFromExtra(extras, Notification.EXTRA_SUMMARY_TEXT) != null) {
            retContentText = getTextFromExtra(extras, Notification.EXTRA_SUMMARY_TEXT);
        }

        return retContentText;
    }

    /**
     * A missing key gives null; a present CharSequence becomes a plain String with any styling
     * dropped.
     */
    private String getTextFromExtra(Bundle extras, String key) {
        String text = null;
        if ( extras.getCharSequence(key) != null ) {
            text = extras.getCharSequence(key).toString();
        }
        return text;
    }

    private String getApplicationName(String packageName) {
        String ret = null;

        // An unknown package is caught and leaves the name null.
        PackageManagerEx pm = PackageManagerEx.getPackageManagerEx(this);
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            // loadLabel returns a CharSequence, which may be styled text, so it is converted to a
            // plain String.
            ret = applicationInfo.loadLabel(pm.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }
        return ret;
    }

    private String getSmallIconBitmap(String packageName, int iconRes) {
        String ret = null;

        Context packageContext = null;
        try {
            // The posting app's package context lets its icon resource id resolve against that
            // app's resources; an unknown package gives a null small icon.
            packageContext = getApplicationContext().createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
        } catch (PackageManager.NameNotFoundException e) {
           // Do nothing
        }
        if (packageContext != null) {
            // decodeResource returns null for resources it cannot decode as a bitmap, which leaves
            // the small icon null.
            Bitmap bmp = BitmapFactory.decodeResource(packageContext.getResources(), iconRes);
            ret = encodeBitmapToString(bmp);
        }

        return ret;
    }

    private String getApplicationIconBitmap(String packageName) {
        String ret = null;

        PackageManagerEx pm = PackageManagerEx.getPackageManagerEx(this);
        try {
            Drawable icon = pm.getApplicationIcon(packageName);
            // Only bitmap drawables, and vector drawables above API 19, are converted; any other
            // drawable type gives null.
            if(icon instanceof BitmapDrawable) {
                Bitmap bmp = ((BitmapDrawable) icon).getBitmap();
                ret = encodeBitmapToString(bmp);
            } else {
                if (Build.VERSION.SDK_INT > 19) {
                    if(icon instanceof VectorDrawable) {
                        // Rasterizes the vector at its intrinsic size into an ARGB_8888 bitmap,
                        // with bounds covering the whole canvas so it fills it.
                        Bitmap bmp = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        icon.draw(canvas);
                        ret = encodeBitmapToString(bmp);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing;
        }

        return ret;
    }

    private String encodeBitmapToString(Bitmap bmp) {
        String ret = null;
        if ( bmp != null ) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
            if ( bos != null ) {
                // NO_WRAP keeps the encoded string on one line, with no newline characters.
                ret = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            }
        }
        return ret;
    }
}
