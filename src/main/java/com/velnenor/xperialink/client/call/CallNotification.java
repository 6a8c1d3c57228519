/*
 * Draws and removes a floating incoming-call window above other apps. Any thread may call
 * showCallNotification or removeCallNotification: each sets mIsShowing at once and posts the
 * window work to the main-thread handler, where the view is replaced or taken away, so the window
 * changes in the order the calls were made. The window's buttons send reject requests back through
 * the service helper with the address, number and name of the call last shown, then close the
 * window. getInstance builds a new object every time, and each object removes only the view it
 * added itself, so the same instance must be used to remove what it showed.
 */
package com.velnenor.xperialink.client.call;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.XperiaLinkServiceUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;

/**
 * The floating window shown while the phone rings.
 */
public class CallNotification {
    private static final String SUB_TAG = "[" + CallNotification.class.getSimpleName() + "] ";

    private Context mContext = null;
    private WindowManager mWindowManager = null;
    /** Window work runs on the main thread; the service calls from its handler threads. */
    private Handler mHandler = null;
    /** Touched on the main thread only. */
    private View mCallNotificationView = null;
    /** Set at once by show and remove, so the state is known before the window work has run. */
    private volatile boolean mIsShowing = false;

    /**
     * Copies of the call last shown, written on the main thread in addCallNotificationView and
     * read there by the button listener.
     */
    private String mDeviceAddress = null;
    private String mPhoneNumber = null;
    private String mContactName = null;

    /**
     * CallNotification constructor.
     * @param context The context.
     */
    private CallNotification(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Bound to the main looper whatever thread builds the object, because the view must be
        // added and removed on the thread that owns it.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Get the instance of the CallNotification.
     * @param context The context.
     * @return The instance of CallNotification.
     */
    public static CallNotification getInstance(Context context) {
        XlLog.d(SUB_TAG, "getInstance");
        return new CallNotification(context);
    }

    /**
     * Shows the incoming call window; a window already shown is replaced.
     *
     * @param deviceAddress The device address of the phone.
     * @param phoneNumber   The phone number of the caller.
     * @param contactName   The contact name (null when the caller is not a contact).
     * @param contactPhoto  The contact photo (null when there is none).
     * @param smsSupported  Whether the phone can send an SMS (decline with message).
     * @param callSupported Whether the phone can reject the call.
     */
    public void showCallNotification(final String deviceAddress, final String phoneNumber,
            final String contactName, final Bitmap contactPhoto, final boolean smsSupported,
            final boolean callSupported) {
        XlLog.d(SUB_TAG, "showCallNotification : " + deviceAddress + " sms: " + smsSupported
                + " call: " + callSupported);
        // Set before posting, so isCallNotification answers true at once, even while the window is
        // still being added.
        mIsShowing = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removing first gives the replace behaviour: a second show while a window is up
                // drops the old view before adding the new one, so there is never more than one
                // window.
                finishCallNotification();
                addCallNotificationView(deviceAddress, phoneNumber, contactName, contactPhoto,
                        smsSupported, callSupported);
            }
        });
    }

    /**
     * Hides the incoming call window.
     */
    public void removeCallNotification() {
        XlLog.d(SUB_TAG, "removeCallNotification");
        mIsShowing = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Harmless if no window is up, because finishCallNotification checks for a null
                // view.
                finishCallNotification();
            }
        });
    }

    /**
     * @return true while the incoming call window is shown.
     */
    public boolean isCallNotification() {
        // Reflects the latest show or remove call, not the window itself; right after
        // removeCallNotification it is false even if the window has not been taken off yet.
        return mIsShowing;
    }

    private void addCallNotificationView(String deviceAddress, String phoneNumber,
            String contactName, Bitmap contactPhoto, boolean smsSupported,
            boolean callSupported) {
        // The fields are read later by the click listener.
        mDeviceAddress = deviceAddress;
        mPhoneNumber = phoneNumber;
        mContactName = contactName;

        View view = LayoutInflater.from(mContext).inflate(R.layout.client_call_notification, null);

        TextView nameView = (TextView) view.findViewById(R.id.call_notification_name);
        TextView numberView = (TextView) view.findViewById(R.id.call_notification_phone_number);
        // Without a contact name the number takes the name's place.
        if (TextUtils.isEmpty(contactName)) {
            nameView.setText(phoneNumber);
            // Only ever hidden, never made visible again, because every show inflates a new view.
            numberView.setVisibility(View.GONE);
        } else {
            nameView.setText(contactName);
            numberView.setText(phoneNumber);
        }
        // Without a photo, the image view keeps what the layout gives it.
        if (contactPhoto != null) {
            ((ImageView) view.findViewById(R.id.call_notification_photo))
                    .setImageBitmap(contactPhoto);
        }

        // Rejecting needs call support on the phone; a reply message needs SMS support as well.
        View declineButton = view.findViewById(R.id.call_notification_decline_button);
        View declineWithMessageButton = view
                .findViewById(R.id.call_notification_decline_with_message_button);
        // For example, call support without SMS support shows only the plain decline; without call
        // support neither decline button appears and only the close button remains.
        declineButton.setVisibility(callSupported ? View.VISIBLE : View.GONE);
        declineWithMessageButton.setVisibility(callSupported && smsSupported
                ? View.VISIBLE : View.GONE);
        // All three buttons share one listener, which tells them apart by view id.
        declineButton.setOnClickListener(mCallNotificationButtonListener);
        declineWithMessageButton.setOnClickListener(mCallNotificationButtonListener);
        view.findViewById(R.id.call_notification_close_button)
                .setOnClickListener(mCallNotificationButtonListener);

        mCallNotificationView = view;
        // The view is stored before addView so that finishCallNotification can remove it later.
        mWindowManager.addView(mCallNotificationView, createLayoutParams());
    }

    /**
     * Places the window where the reject-with-message window opens, so a decline with message
     * keeps the user's eyes on the same spot.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (XperiaLinkUtility.screenOrientationSupported(mContext)) {
            // With RIGHT and BOTTOM gravity, x and y are offsets from the right and bottom edges
            // of the screen.
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            layoutParams.x = mContext.getResources().getDimensionPixelSize(R.dimen.reject_with_message_layout_margin_right);
            layoutParams.y = mContext.getResources().getDimensionPixelSize(R.dimen.reject_with_message_layout_margin_bottom);
        } else {
            // With TOP gravity only y is used, as the distance from the top edge.
            layoutParams.gravity = Gravity.TOP;
            layoutParams.y = mContext.getResources().getDimensionPixelSize(R.dimen.reject_with_message_layout_margin_top);
        }
        // The root's own width is dropped when it is inflated without a parent.
        layoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.client_popup_width);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // TYPE_SYSTEM_ERROR places the window above ordinary application windows.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // Not focusable, so key input keeps going to the window underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        return layoutParams;
    }

    /**
     * Every button closes the window; the decline buttons ask the service to reject the call,
     * the second one also opens the reject-with-message window.
     */
    private final View.OnClickListener mCallNotificationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs on the main thread as a click handler, so the fields it reads are the ones the
            // last addCallNotificationView wrote.
            int id = v.getId();
            XlLog.d(SUB_TAG, "onClick : " + mDeviceAddress);
            if (id == R.id.call_notification_decline_button) {
                XperiaLinkServiceUtil.rejectIncomingCall(mContext, mDeviceAddress, mPhoneNumber,
                        mContactName, false);
            } else if (id == R.id.call_notification_decline_with_message_button) {
                XperiaLinkServiceUtil.rejectIncomingCall(mContext, mDeviceAddress, mPhoneNumber,
                        mContactName, true);
            }
            // Cleared directly, because the window is closed here on the main thread without going
            // through removeCallNotification. The close button reaches this line without rejecting
            // the call.
            mIsShowing = false;
            finishCallNotification();
        }
    };

    /**
     * Safe to call more than once; runs on the main thread.
     */
    private void finishCallNotification() {
        if (mCallNotificationView != null) {
            // Only a view this object added is removed: the field is set just before addView and
            // cleared right after removal.
            mWindowManager.removeView(mCallNotificationView);
            mCallNotificationView = null;
        }
    }
}
