/*
 * Shows a phone application notification as a small floating window over other apps and takes it
 * down again. Callers on any thread call show or remove. Each call sets the volatile showing flag
 * at once, then posts the window work to the main looper. There the old view is always removed
 * before a new one is added, so an instance never holds more than one window. The view is filled
 * from the notification info, and its Base64 icons are decoded and handed with their views to
 * AppNotificationUtil. A click on the window or its close button clears the flag and removes the
 * view directly, because clicks already arrive on the main thread.
 */
package com.velnenor.xperialink.client.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.SettingsActivity;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.json.AppNotificationInfo;

import java.util.Date;

/**
 * The floating window shown when an application notification has been posted on the phone.
 */
public class AppNotificationPopup {
    private static final String SUB_TAG = "[" + AppNotificationPopup.class.getSimpleName() + "] ";

    private Context mContext = null;
    private WindowManager mWindowManager = null;
    /** Window work runs on the main thread; the service calls from its handler threads. */
    private Handler mHandler = null;
    /** Touched on the main thread only. */
    private View mAppNotificationView = null;
    /** Set at once by show and remove, so the state is known before the window work has run. */
    private volatile boolean mIsShowing = false;

    /**
     * AppNotificationPopup constructor.
     * @param context The context.
     */
    private AppNotificationPopup(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Bound to the main looper, so runnables posted from any calling thread run one after
        // another on the UI thread that owns the window.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Get the instance of the AppNotificationPopup.
     * @param context The context.
     * @return The instance of AppNotificationPopup.
     */
    public static AppNotificationPopup getInstance(Context context) {
        XlLog.d(SUB_TAG, "getInstance");
        // Each call builds a new instance with its own view and flag, so show and remove act on
        // the same window only when made on the same returned object.
        return new AppNotificationPopup(context);
    }

    /**
     * Shows the application notification; a window already shown is replaced.
     * @param notificationInfo The notification sent by the phone.
     */
    public void showAppNotificationPopup(final AppNotificationInfo notificationInfo) {
        if (notificationInfo == null) {
            return;
        }
        XlLog.d(SUB_TAG, "showAppNotificationPopup : " + notificationInfo.packageName);
        // Set before posting, so isAppNotificationPopup reports true at once, even while the
        // window is still waiting to be added.
        mIsShowing = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removing first keeps a single window: a second show replaces the first instead
                // of stacking a view that nothing would remove later.
                finishAppNotificationPopup();
                addAppNotificationView(notificationInfo);
            }
        });
    }

    /**
     * Hides the application notification window.
     */
    public void removeAppNotificationPopup() {
        XlLog.d(SUB_TAG, "removeAppNotificationPopup");
        // Cleared before the post; a show posted earlier still runs first, since the handler runs
        // posts in order, and this runnable then removes its window.
        mIsShowing = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                finishAppNotificationPopup();
            }
        });
    }

    /**
     * @return true while the application notification window is shown.
     */
    public boolean isAppNotificationPopup() {
        return mIsShowing;
    }

    private void addAppNotificationView(AppNotificationInfo info) {
        // Inflated with a null parent because the window manager, not a view group, becomes the
        // view's parent when it is added.
        View view = LayoutInflater.from(mContext).inflate(R.layout.client_app_notification_popup,
                null);

        ((TextView) view.findViewById(R.id.app_notification_popup_app_name)).setText(info.appName);
        ((TextView) view.findViewById(R.id.app_notification_popup_title)).setText(info.titleText);
        ((TextView) view.findViewById(R.id.app_notification_popup_text)).setText(info.contentText);
        ((TextView) view.findViewById(R.id.app_notification_popup_date))
                .setText(DateFormat.getTimeFormat(mContext).format(new Date(info.when)));

        // The icons come as Base64 bitmaps, as in the notification list.
        AppNotificationIconInfo iconInfo = new AppNotificationIconInfo();
        // decodeIcon gives null when the info has no icon, and that null is passed on as is.
        iconInfo.largeIcon = decodeIcon(info.largeIcon);
        iconInfo.smallIcon = decodeIcon(info.smallIcon);
        iconInfo.color = info.color;
        iconInfo.serverDensity = info.serverDensity;
        iconInfo.largeIconView = (ImageView) view.findViewById(R.id.app_notification_popup_large_icon);
        iconInfo.smallIconView = (ImageView) view.findViewById(R.id.app_notification_popup_small_icon);
        iconInfo.smallIconFrameView = (ImageView) view
                .findViewById(R.id.app_notification_popup_small_icon_frame);
        iconInfo.tinySmallIconView = (ImageView) view
                .findViewById(R.id.app_notification_popup_tiny_small_icon);
        iconInfo.tinySmallIconFrameView = (ImageView) view
                .findViewById(R.id.app_notification_popup_tiny_small_icon_frame);
        AppNotificationUtil.setAppNotificationIcon(mContext, iconInfo);

        // The whole window and the close button share one listener, which tells them apart by view
        // id.
        view.findViewById(R.id.app_notification_popup_layout)
                .setOnClickListener(mAppNotificationClickListener);
        view.findViewById(R.id.app_notification_popup_close_button)
                .setOnClickListener(mAppNotificationClickListener);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // With orientation support the window sits at the bottom-right, and x and y are measured
        // in from the right and bottom edges; otherwise it is pinned to the top edge, offset only
        // vertically.
        if (XperiaLinkUtility.screenOrientationSupported(mContext)) {
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            layoutParams.x = mContext.getResources().getDimensionPixelSize(R.dimen.reject_with_message_layout_margin_right);
            layoutParams.y = mContext.getResources().getDimensionPixelSize(R.dimen.reject_with_message_layout_margin_bottom);
        } else {
            layoutParams.gravity = Gravity.TOP;
            layoutParams.y = mContext.getResources().getDimensionPixelSize(R.dimen.reject_with_message_layout_margin_top);
        }
        // The root's own width is dropped when it is inflated without a parent.
        layoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.client_popup_width);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // Not focusable, so key input keeps going to the window underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

        // Kept before addView so finishAppNotificationPopup removes exactly this view later.
        mAppNotificationView = view;
        mWindowManager.addView(mAppNotificationView, layoutParams);
    }

    /**
     * @return the bitmap, or null when there is no icon.
     */
    private Bitmap decodeIcon(String icon) {
        if (icon == null) {
            return null;
        }
        // NO_WRAP reads Base64 without line breaks; text that is not valid Base64 makes decode
        // throw, and bytes that are not an image make decodeByteArray return null.
        byte[] data = Base64.decode(icon, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * A tap on the window opens the notification tab; the close button only hides the window.
     */
    private final View.OnClickListener mAppNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.app_notification_popup_layout) {
                Intent intent = new Intent();
                // NEW_TASK is needed to start an activity from a context that is not an activity;
                // CLEAR_TOP brings an existing SettingsActivity to the front instead of stacking
                // another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(mContext, SettingsActivity.class);
                // The extra asks SettingsActivity to open on its application notification tab.
                intent.putExtra("com.sonyericsson.xperialink.client.extra.ACTION_SELECT_TAB",
                        "app_notification");
                mContext.startActivity(intent);
            }
            // The listener already runs on the main thread, so the view is removed directly
            // instead of through the handler.
            mIsShowing = false;
            finishAppNotificationPopup();
        }
    };

    /**
     * Safe to call more than once; runs on the main thread.
     */
    private void finishAppNotificationPopup() {
        // The null check makes repeated calls harmless: a remove posted after a click has already
        // taken the view down does nothing.
        if (mAppNotificationView != null) {
            mWindowManager.removeView(mAppNotificationView);
            mAppNotificationView = null;
        }
    }
}
