/*
 * Shows a fixed-size floating overlay for one call that lets the user answer by text, using the
 * system WindowManager instead of an Activity. showRejectMessage stores the device address, phone
 * number and contact name, inflates the layout, wires every button to one shared listener and adds
 * the view as a window. The listener reads the stored fields when a button is tapped. It then
 * either sends that button's label as a reply, opens a messaging screen, or just closes the
 * window. mRejectMessageView doubles as the "window is showing" flag: it is set before addView and
 * cleared in finishCallNotification after removeView.
 */
package com.velnenor.xperialink.client.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.MessageItemListActivity;
import com.velnenor.xperialink.client.SettingsActivity;
import com.velnenor.xperialink.client.XperiaLinkServiceUtil;
import com.velnenor.xperialink.common.ThemeColorUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;

/**
 * Manager class of Reject with message window.
 */
public class RejectMessageWindow {
    private static final String SUB_TAG = "[" + RejectMessageWindow.class.getSimpleName() + "] ";

    /**
     * Non-null exactly while the view is added to mWindowManager; showRejectMessage and
     * finishCallNotification both test it.
     */
    private View mRejectMessageView = null;
    private WindowManager mWindowManager = null;
    private Context mContext = null;
    /**
     * These three call details are kept after showRejectMessage returns, because the click
     * listener reads them later.
     */
    private String mDeviceAddress = null;
    private String mPhoneNumber = null;
    private String mContactName = null;

    /**
     * RejectMessageWindow constructor.
     * @param context The context.
     */
    private RejectMessageWindow(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Get the instance of the RejectMessageWindow.
     * @param context The context.
     * @return The instance of RejectMessageWindow.
     */
    public static RejectMessageWindow getInstance(Context context) {
        XlLog.d(SUB_TAG, "getInstance");
        // Each call builds a new object, so the already-showing guard in showRejectMessage only
        // covers repeated calls on the same object.
        return new RejectMessageWindow(context);
    }

    /**
     * Show Reject with message layout.
     *
     * @param deviceAddress The device address.
     * @param phoneNumber   The phone number.
     * @param contactName   The contact name(If doesn't exist, null is set).
     */
    public void showRejectMessage(String deviceAddress, String phoneNumber, String contactName) {
        // A null or empty address shows nothing and leaves the stored fields untouched.
        if (null == deviceAddress || deviceAddress.isEmpty()) {
            return;
        }
        // Adding the same view twice would fail, so a second call is ignored and the first call's
        // number and name stay in use.
        if (null != mRejectMessageView) {
            XlLog.w("already in showing the reject with message: " + mDeviceAddress);
            return;
        }

        mDeviceAddress = deviceAddress;
        mPhoneNumber = phoneNumber;
        mContactName = contactName;

        int rejectMessageViewWidth = mContext.getResources().getDimensionPixelSize(R.dimen.reject_with_message_width);
        int rejectMessageViewHeight = mContext.getResources().getDimensionPixelSize(R.dimen.reject_with_message_height);

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        /*
         * Layout settings.
         */
        if (XperiaLinkUtility.screenOrientationSupported(mContext)) {
            // With BOTTOM and RIGHT gravity, x and y are offsets from the right and bottom screen
            // edges, not from the top-left corner.
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            layoutParams.x = mContext.getResources().getDimensionPixelSize(R.dimen.reject_with_message_layout_margin_right);
            layoutParams.y = mContext.getResources().getDimensionPixelSize(R.dimen.reject_with_message_layout_margin_bottom);
        } else {
            layoutParams.gravity = Gravity.TOP;
            layoutParams.y = mContext.getResources().getDimensionPixelSize(R.dimen.reject_with_message_layout_margin_top);
        }
        layoutParams.width  = rejectMessageViewWidth;
        layoutParams.height = rejectMessageViewHeight;

        /*
         * Transparent background settings.
         */
        int PIXEL_FORMAT_TRANSPARENT = -3;
        int FLAG_NOT_FOCUSABLE = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        int FLAG_SHOW_WHEN_LOCKED = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        int FLAG_DISMISS_KEYGUARD = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // FLAG_NOT_FOCUSABLE keeps key input going to the windows behind. FLAG_SHOW_WHEN_LOCKED
        // and FLAG_DISMISS_KEYGUARD let the overlay appear over the lock screen.
        layoutParams.format = PIXEL_FORMAT_TRANSPARENT;
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        layoutParams.flags = FLAG_NOT_FOCUSABLE |
                             FLAG_SHOW_WHEN_LOCKED |
                             FLAG_DISMISS_KEYGUARD;

        // The parent is null because the window's size and position come from layoutParams in
        // addView, not from a parent layout.
        mRejectMessageView = layoutInflater.inflate(R.layout.client_reject_with_message, null);
        // All eight views share one listener, which tells them apart by view id.
        mRejectMessageView
        .findViewById(R.id.reject_with_message_close_button)
        .setOnClickListener(mRejectMessageButtonListener);
        mRejectMessageView
        .findViewById(R.id.reject_with_message_new_message)
        .setOnClickListener(mRejectMessageButtonListener);
        mRejectMessageView
        .findViewById(R.id.reject_with_message_button1)
        .setOnClickListener(mRejectMessageButtonListener);
        mRejectMessageView
        .findViewById(R.id.reject_with_message_button2)
        .setOnClickListener(mRejectMessageButtonListener);
        mRejectMessageView
        .findViewById(R.id.reject_with_message_button3)
        .setOnClickListener(mRejectMessageButtonListener);
        mRejectMessageView
        .findViewById(R.id.reject_with_message_button4)
        .setOnClickListener(mRejectMessageButtonListener);
        mRejectMessageView
        .findViewById(R.id.reject_with_message_button5)
        .setOnClickListener(mRejectMessageButtonListener);
        mRejectMessageView
        .findViewById(R.id.reject_with_message_button6)
        .setOnClickListener(mRejectMessageButtonListener);

        // Only on KitKat and older are the four frame edges shown and the close button given a
        // theme background.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            /*
             * On API 19 and below, show the window frame.
             */
            mRejectMessageView
            .findViewById(R.id.reject_with_message_close_button)
            .setBackgroundResource(ThemeColorUtil.getSelectedBackground(mContext));

            mRejectMessageView
            .findViewById(R.id.reject_with_message_window_frame_top)
            .setVisibility(View.VISIBLE);
            mRejectMessageView
            .findViewById(R.id.reject_with_message_window_frame_bottom)
            .setVisibility(View.VISIBLE);
            mRejectMessageView
            .findViewById(R.id.reject_with_message_window_frame_left)
            .setVisibility(View.VISIBLE);
            mRejectMessageView
            .findViewById(R.id.reject_with_message_window_frame_right)
            .setVisibility(View.VISIBLE);
        }

        // The window is added only after every listener and visibility is set, so it never appears
        // half wired.
        mWindowManager.addView(mRejectMessageView, layoutParams);
    }

    /**
     * Hide Reject with Message layout.
     */
    public void removeRejectMessage() {
        // Does nothing when no window is showing, so it can be called at any time.
        finishCallNotification();
    }

    private final View.OnClickListener mRejectMessageButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            View rejectMessageButton = v;
            int id = rejectMessageButton.getId();
            XlLog.d(SUB_TAG, "onClick : " + mDeviceAddress);
            // The order of checks matters: the close and new-message ids are tested before the
            // Button type check, so those two views never send their label as a reply.
            if (id == R.id.reject_with_message_close_button) {
                finishCallNotification();
            } else if (id == R.id.reject_with_message_new_message) {
                Intent intent = new Intent();
                // FLAG_ACTIVITY_NEW_TASK is required when mContext is not an Activity; CLEAR_TOP
                // reuses an existing instance of the target screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                /* Send Message Activity */
                if (XperiaLinkUtility.screenOrientationSupported(mContext)) {
                    // Devices that support screen orientation open the settings screen on its
                    // messaging tab instead of the message list.
                    intent.setClass(mContext, SettingsActivity.class);
                    intent.putExtra("com.sonyericsson.xperialink.client.extra.ACTION_SELECT_TAB", "messaging");

                } else {
                    intent.setClass(mContext, MessageItemListActivity.class);
                }

                // Add Phone Number and Contact Name to extras
                intent.putExtra("com.sonyericsson.xperialink.client.extra.FOCUS_PHONE_NUMBER", mPhoneNumber);
                intent.putExtra("com.sonyericsson.xperialink.client.extra.FOCUS_CONTACT_NAME", mContactName);

                // The activity is started before the overlay is removed; the number and name
                // travel as extras, either of which may be null.
                mContext.startActivity(intent);

                finishCallNotification();
            } else if (rejectMessageButton instanceof Button) {
                Button replyMessageButton = (Button) rejectMessageButton;
                // The reply text is simply the tapped button's label, so changing a preset message
                // only needs the layout text.
                String message = replyMessageButton.getText().toString();
                XlLog.d(SUB_TAG, "reply message : " + message);
                // Without a phone number no message is sent, but the window is still closed below.
                if (mDeviceAddress != null &&
                    mPhoneNumber != null) {
                    XperiaLinkServiceUtil.sendMessage(mContext, mDeviceAddress, mPhoneNumber, message, true);
                }
                finishCallNotification();
            } else {
                // Any other clicked view just dismisses the overlay.
                finishCallNotification();
            }
        }
    };

    private void finishCallNotification() {
        if (mRejectMessageView != null) {
            // Clearing the field after removeView allows a later showRejectMessage on this object
            // to add a fresh view. The null check makes a second dismissal do nothing.
            mWindowManager.removeView(mRejectMessageView);
            mRejectMessageView = null;
        }
    }
}
