/*
 * Shows a small floating window over other apps, anchored at the bottom right, offering to answer
 * a caller with a text message. showRejectMessage stores the device address, phone number and
 * contact name, inflates the layout, wires one shared click listener to the close, new-message and
 * six reply buttons, and adds the view through WindowManager. A reply button sends its own label
 * as the message through XperiaLinkServiceUtil, and the new-message button opens SettingsActivity
 * on its messaging tab. Every click then removes the window. A non-null mRejectMessageView marks
 * the window as shown, and finishCallNotification is the only place that removes the window and
 * clears the field.
 */
package com.velnenor.xperialink.client.sms;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.SettingsActivity;
import com.velnenor.xperialink.client.XperiaLinkServiceUtil;
import com.velnenor.xperialink.common.ThemeColorUtil;
import com.velnenor.xperialink.common.XlLog;

/**
 * The floating window of call notification.
 */
public class RejectMessageNotification {

    private static final String SUB_TAG = "[" + RejectMessageNotification.class.getSimpleName()
            + "] ";

    /**
     * Set when the window is built and cleared when it is removed; while it is set,
     * showRejectMessage refuses to build a second window.
     */
    private View mRejectMessageView = null;

    private WindowManager mWindowManager = null;

    private Context mContext = null;

    private String mDeviceAddress = null;

    private String mPhoneNumber = null;

    private String mContactName = null;

    private final View.OnClickListener mRejectMessageButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int buttonId = view.getId();

            XlLog.d(SUB_TAG, "onClick : " + mDeviceAddress);

            // The close button does nothing itself and only falls through to the removal at the
            // end.
            if (buttonId == R.id.reject_with_message_close_button) {
                // do nothing
            } else if (buttonId == R.id.reject_with_message_new_message) {
                // FLAG_ACTIVITY_NEW_TASK lets the start work from a Context that is not an
                // Activity, and CLEAR_TOP reuses a running SettingsActivity and drops activities
                // above it. The extras select the messaging tab and pass the caller's number and
                // name.
                Intent intent = new Intent();
                intent.setClass(mContext, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.sonyericsson.xperialink.client.extra.ACTION_SELECT_TAB",
                        "messaging");
                intent.putExtra("com.sonyericsson.xperialink.client.extra.FOCUS_PHONE_NUMBER", mPhoneNumber);
                intent.putExtra("com.sonyericsson.xperialink.client.extra.FOCUS_CONTACT_NAME", mContactName);
                mContext.startActivity(intent);
            } else if (view instanceof Button) {
                // Reached for the six reply buttons; the text each one shows is the message sent.
                Button btn = (Button) view;
                String message = btn.getText().toString();
                XlLog.d(SUB_TAG, "reply message : " + message);

                // mDeviceAddress is always non-null once a window has been shown, but mPhoneNumber
                // may be null; in that case nothing is sent and the window still closes.
                if (mDeviceAddress != null && mPhoneNumber != null) {
                    XperiaLinkServiceUtil.sendMessage(mContext, mDeviceAddress, mPhoneNumber,
                            message, true);
                }
            }

            // cancel
            finishCallNotification();
        }
    };

    private RejectMessageNotification(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * @return a new notification instance
     */
    public static RejectMessageNotification getInstance(Context context) {
        XlLog.d(SUB_TAG, "getInstance");
        // Each call returns a new instance, so the already-shown check in showRejectMessage guards
        // only windows shown through the same instance.
        return new RejectMessageNotification(context);
    }

    /**
     * Shows the reject-with-message window unless one is already shown.
     */
    public void showRejectMessage(String deviceAddress, String phoneNumber, String contactName) {

        // A null or empty address shows nothing, and a second call while the window is up keeps
        // the first window and its caller data.
        if (deviceAddress == null || deviceAddress.isEmpty()) {
            return;
        } else if (mRejectMessageView != null) {
            XlLog.w("already in showing the reject with message: " + mDeviceAddress);
            return;
        }

        // These values are stored before the view exists so that the click listener reads the ones
        // from this call.
        mDeviceAddress = deviceAddress;
        mPhoneNumber = phoneNumber;
        mContactName = contactName;

        // Initialize window position
        int notificationViewWidth = mContext.getResources().getDimensionPixelSize(
                R.dimen.reject_with_message_width);
        int notificationViewHeight = mContext.getResources().getDimensionPixelSize(
                R.dimen.reject_with_message_height);

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // With BOTTOM and RIGHT gravity, the x and y set below are offsets from the right and
        // bottom screen edges, taken from dimension resources.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        // Specify the view position
        layoutParams.width = notificationViewWidth;
        layoutParams.height = notificationViewHeight;
        layoutParams.x = mContext.getResources().getDimensionPixelSize(
                R.dimen.reject_with_message_layout_margin_right);
        layoutParams.y = mContext.getResources().getDimensionPixelSize(
                R.dimen.reject_with_message_layout_margin_bottom);

        // Display it on top of other application windows
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        // Don't grab any input focus from incoming call activity
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

        // Inflated without a parent because addView attaches it directly; all eight buttons share
        // the one listener, which tells them apart by view id.
        mRejectMessageView = layoutInflater.inflate(R.layout.client_reject_with_message, null);
        mRejectMessageView.findViewById(R.id.reject_with_message_close_button)
                .setOnClickListener(mRejectMessageButtonListener);
        mRejectMessageView.findViewById(R.id.reject_with_message_new_message)
                .setOnClickListener(mRejectMessageButtonListener);
        mRejectMessageView.findViewById(R.id.reject_with_message_button1)
                .setOnClickListener(mRejectMessageButtonListener);
        mRejectMessageView.findViewById(R.id.reject_with_message_button2)
                .setOnClickListener(mRejectMessageButtonListener);
        mRejectMessageView.findViewById(R.id.reject_with_message_button3)
                .setOnClickListener(mRejectMessageButtonListener);
        mRejectMessageView.findViewById(R.id.reject_with_message_button4)
                .setOnClickListener(mRejectMessageButtonListener);
        mRejectMessageView.findViewById(R.id.reject_with_message_button5)
                .setOnClickListener(mRejectMessageButtonListener);
        mRejectMessageView.findViewById(R.id.reject_with_message_button6)
                .setOnClickListener(mRejectMessageButtonListener);

        // On KitKat and older, the close button gets a theme-chosen background and the four frame
        // edges are made visible; newer versions keep the layout's defaults.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            mRejectMessageView.findViewById(R.id.reject_with_message_close_button).setBackgroundResource(
                    ThemeColorUtil.getSelectedBackground(mContext));
            mRejectMessageView.findViewById(R.id.reject_with_message_window_frame_top).setVisibility(View.VISIBLE);
            mRejectMessageView.findViewById(R.id.reject_with_message_window_frame_bottom).setVisibility(View.VISIBLE);
            mRejectMessageView.findViewById(R.id.reject_with_message_window_frame_left).setVisibility(View.VISIBLE);
            mRejectMessageView.findViewById(R.id.reject_with_message_window_frame_right).setVisibility(View.VISIBLE);
        }

        mWindowManager.addView(mRejectMessageView, layoutParams);
    }

    public void removeRejectMessage() {
        // Performs the same removal as a button click and does nothing if no window is shown.
        finishCallNotification();
    }

    /**
     * Removes the notification window if it is shown.
     */
    private void finishCallNotification() {
        // Remove notification
        if (mRejectMessageView != null) {
            // removeView throws for a view that is not attached, so the null check guards repeat
            // calls; clearing the field lets showRejectMessage open a window again.
            mWindowManager.removeView(mRejectMessageView);
            mRejectMessageView = null;
        }
    }
}
