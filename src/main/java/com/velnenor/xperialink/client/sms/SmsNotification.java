/*
 * Shows a received SMS as a floating window over other apps and takes it down again, built in the
 * same way as the application notification window. show and remove may be called from any thread.
 * Each sets the volatile showing flag at once and posts the window work to the main looper, where
 * an existing view is removed before a new one is added. Building the view also records the
 * sender's number and name, which the click listener later puts into the intent that opens the
 * conversation. A click clears the flag and removes the window directly on the main thread.
 */
package com.velnenor.xperialink.client.sms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.MessageItemListActivity;
import com.velnenor.xperialink.client.SettingsActivity;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;

import java.util.Date;

/**
 * The floating window shown when an SMS has been received on the phone.
 */
public class SmsNotification {
    private static final String SUB_TAG = "[" + SmsNotification.class.getSimpleName() + "] ";

    private Context mContext = null;
    private WindowManager mWindowManager = null;
    /** Window work runs on the main thread; the service calls from its handler threads. */
    private Handler mHandler = null;
    /** Touched on the main thread only. */
    private View mSmsNotificationView = null;
    /** Set at once by show and remove, so the state is known before the window work has run. */
    private volatile boolean mIsShowing = false;

    /**
     * Sender of the window now shown; written on the main thread when the view is built and read
     * there by the click listener.
     */
    private String mPhoneNumber = null;
    private String mContactName = null;

    /**
     * SmsNotification constructor.
     * @param context The context.
     */
    private SmsNotification(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Bound to the main looper, so window work posted from the service's threads runs in order
        // on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Get the instance of the SmsNotification.
     * @param context The context.
     * @return The instance of SmsNotification.
     */
    public static SmsNotification getInstance(Context context) {
        XlLog.d(SUB_TAG, "getInstance");
        // Each call builds a new instance, so show and remove affect one window only when made on
        // the same returned object.
        return new SmsNotification(context);
    }

    /**
     * Shows the received SMS; a window already shown is replaced.
     *
     * @param phoneNumber  The phone number of the sender.
     * @param contactName  The contact name (null when the sender is not a contact).
     * @param contactPhoto The contact photo (null when there is none).
     * @param body         The message body.
     * @param date         The received time in milliseconds.
     */
    public void showNotification(final String phoneNumber, final String contactName,
            final Bitmap contactPhoto, final String body, final long date) {
        XlLog.d(SUB_TAG, "showNotification : " + phoneNumber);
        // Set before posting, so isSmsNotification answers true before the window has actually
        // been added.
        mIsShowing = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The old window is taken down first, so a new SMS replaces it instead of adding a
                // second window.
                finishSmsNotification();
                addSmsNotificationView(phoneNumber, contactName, contactPhoto, body, date);
            }
        });
    }

    /**
     * Hides the SMS window.
     */
    public void removeSmsNotification() {
        XlLog.d(SUB_TAG, "removeSmsNotification");
        // Cleared at once; the handler runs posts in order, so a show posted earlier is added
        // first and then removed by this runnable.
        mIsShowing = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                finishSmsNotification();
            }
        });
    }

    /**
     * @return true while the SMS window is shown.
     */
    public boolean isSmsNotification() {
        return mIsShowing;
    }

    private void addSmsNotificationView(String phoneNumber, String contactName,
            Bitmap contactPhoto, String body, long date) {
        // The fields are read later by the click listener.
        mPhoneNumber = phoneNumber;
        // Replaced with each window, so after a new SMS replaces the old one, a tap opens the new
        // sender's conversation.
        mContactName = contactName;

        // A null parent is used because the window manager becomes the view's parent when it is
        // added.
        View view = LayoutInflater.from(mContext).inflate(R.layout.client_sms_notification, null);

        ((TextView) view.findViewById(R.id.sms_notification_name))
                .setText(TextUtils.isEmpty(contactName) ? phoneNumber : contactName);
        ((TextView) view.findViewById(R.id.sms_notification_body)).setText(body);
        ((TextView) view.findViewById(R.id.sms_notification_date))
                .setText(DateFormat.getTimeFormat(mContext).format(new Date(date)));
        // Without a photo the layout's own image stays; the view is freshly inflated, so no
        // earlier photo can show.
        if (contactPhoto != null) {
            ((ImageView) view.findViewById(R.id.sms_notification_photo))
                    .setImageBitmap(contactPhoto);
        }

        // One listener serves both the window and the close button, and it tells them apart by
        // view id.
        view.findViewById(R.id.sms_notification_layout)
                .setOnClickListener(mSmsNotificationClickListener);
        view.findViewById(R.id.sms_notification_close_button)
                .setOnClickListener(mSmsNotificationClickListener);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // With orientation support the window sits at the bottom-right, offset by the right and
        // bottom margins; otherwise it is pinned to the top edge with only a vertical offset.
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

        // Kept before addView so finishSmsNotification removes exactly this view later.
        mSmsNotificationView = view;
        mWindowManager.addView(mSmsNotificationView, layoutParams);
    }

    /**
     * A tap on the window opens the conversation with the sender; the close button only hides the
     * window.
     */
    private final View.OnClickListener mSmsNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            XlLog.d(SUB_TAG, "onClick : " + mPhoneNumber);
            if (v.getId() == R.id.sms_notification_layout) {
                Intent intent = new Intent();
                // NEW_TASK allows starting from a context that is not an activity; CLEAR_TOP
                // reuses an activity already in the task instead of stacking another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // As in the reject-with-message window: messaging is a tab of SettingsActivity
                // where the screen rotates, its own activity otherwise.
                if (XperiaLinkUtility.screenOrientationSupported(mContext)) {
                    intent.setClass(mContext, SettingsActivity.class);
                    intent.putExtra("com.sonyericsson.xperialink.client.extra.ACTION_SELECT_TAB", "messaging");
                } else {
                    intent.setClass(mContext, MessageItemListActivity.class);
                }
                // Both extras are sent on either path, so the opened screen can focus the sender's
                // conversation; the name is null when the sender is not a contact.
                intent.putExtra("com.sonyericsson.xperialink.client.extra.FOCUS_PHONE_NUMBER", mPhoneNumber);
                intent.putExtra("com.sonyericsson.xperialink.client.extra.FOCUS_CONTACT_NAME", mContactName);
                mContext.startActivity(intent);
            }
            // The click already runs on the main thread, so the window is removed directly instead
            // of through the handler.
            mIsShowing = false;
            finishSmsNotification();
        }
    };

    /**
     * Safe to call more than once; runs on the main thread.
     */
    private void finishSmsNotification() {
        // The null check makes a second call harmless, for example a posted remove that runs after
        // a click has already taken the view down.
        if (mSmsNotificationView != null) {
            mWindowManager.removeView(mSmsNotificationView);
            mSmsNotificationView = null;
        }
    }
}
