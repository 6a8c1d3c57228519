package com.velnenor.xperialink.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;

/**
 * Hint manager
 */
public class XperiaLinkHint {

    private static final String SUB_TAG = "[" + XperiaLinkHint.class.getSimpleName() + "] ";
    private static XperiaLinkHint sStub = null;

    // -----------------------------------
    // Definition of private variables/objects.
    // -----------------------------------
    private OnListener mOnListener;
    /**
     * View of Setting drawer container
     */
    private View mView = null;
    /**
     * Activity of Setting drawer container which call this class
     */
    private Activity mActivity = null;
    /**
     * Layout of hint.
     */
    private LinearLayout mHintLayout = null;
    /**
     * Thread of hint task.
     */
    private ShowHintTask mShowHintTask = null;
    /**
     * Instance of shared preferences
     */
    private SharedPreferences mSharedPrefs = null;
    /**
     * Whether a new hint is pending until the current hint is closed.
     */
    private boolean mIsPendingShowHint = false;
    /**
     * Stock the string id to show up next hint.
     */
    private int mHintTextId = 0;
    /**
     * Height of hint layout. Used to calculation of animation.
     */
    private float mHeight = 0.0f;

    // -----------------------------------
    // Definition of inner interfaces.
    // -----------------------------------
    public interface OnListener {
        /**
         * Listen to when Bluetooth tethering link is clicked.
         */
        public void onBluetoothTetheringLinkClicked();
    }

    // -----------------------------------
    // Definition of inner classes.
    // -----------------------------------
    private static class ClickableString extends ClickableSpan {
        private View.OnClickListener mListener;
        public ClickableString(View.OnClickListener listener) {
            mListener = listener;
        }
        @Override
        public void onClick(View v) {
            // The listener must not be null, because it is called without a check.
            mListener.onClick(v);
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(true); // Add underline
            ds.setColor(Color.WHITE); // Set color
        }
    }

    /**
     * To Get Values from preferences asynchronously.
     */
    private class ShowHintTask extends AsyncTask<Void, Void, HintValues> {
        private static final String SUB_TAG = "[ShowHintTask] ";
        boolean mIsCancelled = false;

        @Override
        protected HintValues doInBackground(Void... params) {
            // -----------------------------------
            // This method runs on a background thread.
            // Launch get the values from shared preferences
            // -----------------------------------
            XlLog.d(SUB_TAG, "doInBackground");

            // Checked before reading preferences so a task cancelled before it ran does no work.
            // Cancellation uses this flag, not AsyncTask.cancel, so onPostExecute still runs.
            if (mIsCancelled) {
                return null;
            }

            HintValues hintValues = new HintValues();
            hintValues.widgetIsDisabled = mSharedPrefs.getBoolean("widget_inducation_disabled", false);
            hintValues.callsmsIsDisabled = mSharedPrefs.getBoolean("hint_call_sms_indication_disabled", false);
            hintValues.btpanIsDisabled = mSharedPrefs.getBoolean("hint_btpan_indication_disabled", false);
            // The bit mask defaults to 1, so on first use only the widget hint is allowed.
            hintValues.toBeShown = mSharedPrefs.getInt("hint_allowed", 1);

            return hintValues;
        }

        @Override
        protected void onPostExecute(HintValues hintValues) {
            // -----------------------------------
            // This method runs on the UI thread
            // Process the result of shared preferences
            // -----------------------------------
            XlLog.d(SUB_TAG, "onPostExecute");

            // The flag is reset here so the task object is back in an uncancelled state. Its
            // result is dropped.
            if (mIsCancelled) {
                mIsCancelled = false;
                return;
            }

            // A null result only comes from a cancel seen in doInBackground.
            if (hintValues == null) {
                return;
            }

            XlLog.d(SUB_TAG, "onPostExecute : " + hintValues.widgetIsDisabled + " : "
                    + hintValues.callsmsIsDisabled + " : " + hintValues.btpanIsDisabled + " : "
                    + hintValues.toBeShown);

            TextView textView = (TextView) mView.findViewById(R.id.settings_hint_text);
            // An already visible call/SMS hint is slid away once its flag is disabled. Nothing new
            // is shown in that pass.
            if (hintValues.callsmsIsDisabled && (hintValues.toBeShown & 0x02) == 0x02
                    && mHintLayout.getAnimation() != null && compareCallSmsHintText(textView.getText().toString())) {
                // Hide call and SMS hint
                startHintCloseAnimation();
                return;
            }

            // Check if bluetooth tethering hint can be shown and is not disabled
            if (!hintValues.btpanIsDisabled && (hintValues.toBeShown & 0x04) == 0x04) {
                // Comparing against the visible text avoids replaying the same hint. A non-null
                // animation means the layout currently holds a shown hint, because the show
                // animation fills after and the slide-out clears itself.
                if (mHintLayout.getAnimation() != null && textView.getText().toString().contains(mActivity.getResources().getString(R.string.xl_client_strings_hint_bluetooth_tethering_txt))) {
                    // Bluetooth tethering hint is already shown. Do nothing.
                    return;
                }
                mHintTextId = R.string.xl_client_strings_hint_bluetooth_tethering_txt;
            } else if (!hintValues.callsmsIsDisabled && (hintValues.toBeShown & 0x02) == 0x02) {
                if (mHintLayout.getAnimation() != null && compareCallSmsHintText(textView.getText().toString())) {
                    // Call and SMS hint is already shown. Do nothing.
                    return;
                }
                mHintTextId = getCallSmsHintText(hintValues.toBeShown);
            } else {
                // Check if widget hint is disabled
                if (hintValues.widgetIsDisabled) {
                    return;
                }

                // Check if widget hint can be shown
                if ((hintValues.toBeShown & 0x01) == 0x01) {
                    if (mHintLayout.getAnimation() != null && textView.getText().toString().contains(mActivity.getResources().getString(R.string.xl_client_setup_strings_dialog_widget_hint_txt))) {
                        // Widget hint is already shown. Do nothing.
                        return;
                    }
                    mHintTextId = R.string.xl_client_setup_strings_dialog_widget_hint_txt;
                } else {
                    // No reason to show the hint. Do nothing.
                    return;
                }
            }

            // With no hint on screen the text is set and shown at once. Otherwise the text id is
            // stored and the close animation's end listener applies it. The text must not change
            // while the old hint is still sliding out.
            if (mHintLayout.getAnimation() == null) {
                textView.setText(mHintTextId);
                if (mHintTextId == R.string.xl_client_strings_hint_bluetooth_tethering_txt) {
                    setHintTextLink(textView, R.string.xl_client_strings_hint_bluetooth_tethering_link_txt);
                }
                // Start to show a new hint if there is no hint.
                startHintShowAnimation();
            } else {
                // The flag stops a second close animation from being queued while one is pending.
                // mHintTextId still takes the newest choice.
                if (!mIsPendingShowHint) {
                    // There is a hint. Close current hint, then change hint text and finally execute new show hint.
                    mIsPendingShowHint = true;
                    startHintCloseAnimation();
                }
            }
        }

        /**
         * To set boolean to know if it is cancelled
         * @param isCancelled
         */
        public void setCancelled(boolean isCancelled) {
            mIsCancelled = isCancelled;
        }
    }

    private static class HintValues {
        boolean widgetIsDisabled;
        boolean callsmsIsDisabled;
        boolean btpanIsDisabled;
        int toBeShown;
    }
    // -----------------------------------
    // Definition of listeners.
    // -----------------------------------
    private final View.OnClickListener mHintCloseImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            XlLog.d(SUB_TAG, "[HintClose] onClick");
            // The preference is written on a background thread while the close animation starts
            // right away. A show() soon after may still read the old flag.
            disableHintToSharedPreferences();
            startHintCloseAnimation();
        }
    };

    private final View.OnClickListener mHintClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            XlLog.d(SUB_TAG, "[BluetoothTetheringLink] onClick");
            disableHintToSharedPreferences();
            // Clicking the link also disables the tethering hint, even when no listener is set.
            if (mOnListener != null) {
                mOnListener.onBluetoothTetheringLinkClicked();
            }
        }
    };

    private final Animation.AnimationListener mAnimationSlideOutListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Without clearing, a later animation would start from the slid-out end state.
            mHintLayout.clearAnimation(); // Need to call otherwise the animation will start from the end state
            // The pending flag is reset before showing, so the next close does not chain another
            // show.
            if (mIsPendingShowHint) {
                mIsPendingShowHint = false;
                TextView textView = (TextView) mView.findViewById(R.id.settings_hint_text);
                textView.setText(mHintTextId);
                if (mHintTextId == R.string.xl_client_strings_hint_bluetooth_tethering_txt) {
                    setHintTextLink(textView, R.string.xl_client_strings_hint_bluetooth_tethering_link_txt);
                }
                // After animation is finished, start to show a hint.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                startHintShowAnimation();
                            }
                        });
                    }
                });
                thread.start();
            }
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    // -----------------------------------
    // Definition of Developers methods.
    // -----------------------------------
    /**
     * Constructor.
     * @param
     *     activity
     *     view
     */
    XperiaLinkHint(final Activity activity, final View view) {
        mActivity = activity;
        mView = view;
        // This must stay the same file name as the static helpers use, or the flags written there
        // would not be seen here.
        mSharedPrefs = activity.getSharedPreferences("xperia_link_settings", Activity.MODE_PRIVATE);
        ImageView image = (ImageView) view.findViewById(R.id.settings_hint_image);
        image.setOnClickListener(mHintCloseImageClickListener);
        mHintLayout = (LinearLayout) view.findViewById(R.id.settings_hint_layout);
        setHintLayoutParams();
    }

    /**
     * Getting the stub if set, otherwise a new instance.
     * @param
     *     activity
     *     view
     * @return
     *     XperiaLinkHint
     */
    public static synchronized XperiaLinkHint getInstance(Activity activity, View view) {
        XlLog.d(SUB_TAG, "getInstance");
        // A set stub is returned as is, and the activity and view passed in are ignored. Otherwise
        // every call builds a new instance with no caching.
        if (sStub != null) {
            XlLog.d(SUB_TAG, "using stub...: " + sStub);
            return sStub;
        } else {
            return new XperiaLinkHint(activity, view);
        }
    }

    /**
     * Show hint. Validate hint preferences to show hint then if hint can be shown,
     * check hint text and then start animation.
     */
    public void show() {
        manageShowHint();
    }

    /**
     * Animation is terminated and remains the state of ends.
     */
    public void clear() {
        // This also makes getAnimation() null, so the next show() treats the hint as absent.
        mHintLayout.clearAnimation(); // Cancel explicitly
    }

    /**
     * Showing hint will be terminated if showing hint is running.
     */
    public void pause() {
        if (mShowHintTask != null) {
            // Only the flag is set; the AsyncTask itself keeps running and exits through the flag
            // checks.
            mShowHintTask.setCancelled(true);
            mShowHintTask = null;
        }
    }

    public void setOnListener(OnListener listener) {
        mOnListener = listener;
    }

    /**
     * Resize view properly along with rotation.
     */
    public void rotationChanged() {
        setHintLayoutParams();
    }

    /**
     * Prepare thread to get preferences asynchronously
     */
    private void manageShowHint() {
        XlLog.d(SUB_TAG, "manageShowHint");

        // Only a running task is flagged. A pending or finished one is dropped and simply
        // replaced. Both may still reach onPostExecute, and the flag stops the stale one from
        // touching the views.
        if (mShowHintTask != null
                && mShowHintTask.getStatus() == AsyncTask.Status.RUNNING) {
            mShowHintTask.setCancelled(true);
        }

        mShowHintTask = new ShowHintTask();
        mShowHintTask.execute();
    }

    private boolean compareCallSmsHintText(String txt) {
        boolean callsms = false;
        if (txt.contains(mActivity.getResources().getString(R.string.xl_client_strings_hint_call_txt)) ||
            txt.contains(mActivity.getResources().getString(R.string.xl_client_strings_hint_call_sms_txt)) ||
            txt.contains(mActivity.getResources().getString(R.string.xl_client_strings_hint_call_mirroring_txt)) ||
            txt.contains(mActivity.getResources().getString(R.string.xl_client_strings_hint_sms_call_mirroring_txt))) {
            callsms = true;
        }
        return callsms;
    }

    private int getCallSmsHintText(int toBeShown) {
        int textId;
        // Variant bits are tested in order 0x0100, 0x0200, 0x0400, and anything else falls to the
        // SMS-and-mirroring text. This includes 0x0800 or no variant bit at all.
        if ((toBeShown & 0x0100) == 0x0100) {
            textId = R.string.xl_client_strings_hint_call_txt;
        } else if ((toBeShown & 0x0200) == 0x0200) {
            textId = R.string.xl_client_strings_hint_call_sms_txt;
        } else if ((toBeShown & 0x0400) == 0x0400) {
            textId = R.string.xl_client_strings_hint_call_mirroring_txt;
        } else {
            textId = R.string.xl_client_strings_hint_sms_call_mirroring_txt;
        }
        return textId;
    }

    private void setHintTextLink(TextView textView, int strId) {
        textView.setHighlightColor(Color.TRANSPARENT); // Need to change to TRANSPARENT otherwise color is shown when clicked
        // Two spaces separate the link from the hint text. append keeps the existing text, so this
        // must follow setText or the link would pile up.
        textView.append("  ");
        SpannableString spSt = new SpannableString(mActivity.getResources().getString(strId));
        // The span covers the whole link string, so any tap on it disables the hint and notifies
        // the listener.
        spSt.setSpan(new ClickableString(mHintClickListener), 0, spSt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(spSt);
        // LinkMovementMethod is required for the ClickableSpan to receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setHintLayoutParams() {
        // The height is read again on rotation because the dimension may differ by orientation.
        // The animation distances use this value.
        mHeight = mActivity.getResources().getDimension(R.dimen.hint_screen_height);
        mHintLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) mHeight));
    }

    private void startHintShowAnimation() {
        XlLog.d(SUB_TAG, "startHintShowAnimation");

        // The layout slides down from one full hint height above its place. mHeight must be set
        // before this, which setHintLayoutParams does in the constructor.
        TranslateAnimation animation = new TranslateAnimation(0, 0, -mHeight, 0);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animation);
        // Fill before keeps the first frame offscreen before the slide starts. Fill after keeps
        // the hint visible and keeps getAnimation() non-null, and the show logic relies on that.
        animationSet.setFillBefore(true); // Keep initial state
        animationSet.setFillAfter(true); // Keep end state
        animationSet.setDuration(1000);
        mHintLayout.startAnimation(animationSet);
    }

    private void startHintCloseAnimation() {
        XlLog.d(SUB_TAG, "startHintCloseAnimation");

        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -mHeight);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animation);
        animationSet.setFillBefore(true); // Keep initial state
        // No fill after is used, but the end listener clears the animation anyway, so
        // getAnimation() becomes null again.
        animationSet.setFillAfter(false); // Do not keep end state
        animationSet.setDuration(1000);
        animationSet.setAnimationListener(mAnimationSlideOutListener);
        mHintLayout.startAnimation(animationSet);
    }

    /**
     * Set flag to disable hint in case of close hint manually
     */
    private void disableHintToSharedPreferences() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The key disabled matches the hint onPostExecute would pick by the same priority,
                // so closing affects the hint that is being shown. The widget check is skipped
                // here, since reaching the else already means the widget hint was the one shown.
                int toBeShown = mSharedPrefs.getInt("hint_allowed", 1);
                String key;
                if ((toBeShown & 0x04) == 0x04
                        && !mSharedPrefs.getBoolean("hint_btpan_indication_disabled", false)) {
                    key = "hint_btpan_indication_disabled";
                } else if ((toBeShown & 0x02) == 0x02
                        && !mSharedPrefs.getBoolean("hint_call_sms_indication_disabled", false)) {
                    key = "hint_call_sms_indication_disabled";
                } else {
                    key = "widget_inducation_disabled";
                }
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putBoolean(key, true);
                // commit blocks, which is why this runs on its own thread and not on the UI
                // thread.
                editor.commit();
            }
        });
        thread.start();
    }

    /**
     * Set flag to enable or disable call and SMS hint.
     *
     * @param
     *      context
     *      connInfo
     *      isSetup
     *      canShowCalllogSmsHint
     */
    public static void saveCalllogSmsHintToSharedPrefs(final Context context,
            final XperiaLinkService.ConnectionInfo connInfo, final boolean isSetup, final boolean canShowCalllogSmsHint) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                XlLog.d(SUB_TAG, "saveCalllogSmsHintToSharedPrefs : " + isSetup
                        + " : " + connInfo.isMessagingAccessAllowed() + " : " + connInfo.isCallAccessAllowed()
                        + " : " + connInfo.isSmsSupported() + " : " + connInfo.isCallSupported()
                        + " : " + canShowCalllogSmsHint);

                SharedPreferences sharedPrefs = context.getSharedPreferences("xperia_link_settings",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();

                // Call/SMS hint is turned off for good once access has been granted, or during
                // setup when the peer supports any of SMS, call or mirroring. The setup term only
                // applies inside the parenthesised group.
                if ((isSetup && (connInfo.isSmsSupported() || connInfo.isCallSupported() || connInfo.isScreenMirroringSupported())
                    || connInfo.isMessagingAccessAllowed() || connInfo.isCallAccessAllowed() || connInfo.isScreenMirroringAccessAllowed())) {

                    if (!sharedPrefs.getBoolean("hint_call_sms_indication_disabled", false)) {
                        // Disable call and SMS hint
                        editor.putBoolean("hint_call_sms_indication_disabled", true);
                        editor.commit();
                    }
                } else if (canShowCalllogSmsHint && (connInfo.isSmsSupported() || connInfo.isCallSupported() || connInfo.isScreenMirroringSupported())
                         && !connInfo.isMessagingAccessAllowed() && !connInfo.isCallAccessAllowed() && !connInfo.isScreenMirroringAccessAllowed()) {

                    int toBeShown = sharedPrefs.getInt("hint_allowed", 1);
                    // Enable call and SMS hint
                    toBeShown = toBeShown | 0x02; // 0x02 means show call and SMS hint
                    // Clearing bits 0x0100-0xFF00 before setting one variant keeps exactly one
                    // call/SMS variant bit set. Example: 0x0203 becomes 0x0003, then 0x0103 if
                    // neither mirroring nor SMS is supported.
                    toBeShown = toBeShown & 0x00FF; // To clear upper 8 bits
                    // Variant bits: 0x0800 is SMS plus mirroring, 0x0400 is mirroring only, 0x0200
                    // is SMS, 0x0100 is call only. Each matches a text in getCallSmsHintText.
                    if (connInfo.isScreenMirroringSupported()) {
                        if (connInfo.isSmsSupported()) {
                            toBeShown = toBeShown | 0x0800;
                        } else {
                            toBeShown = toBeShown | 0x0400;
                        }
                    } else {
                        if (connInfo.isSmsSupported()) {
                            toBeShown = toBeShown | 0x0200;
                        } else {
                            toBeShown = toBeShown | 0x0100;
                        }
                    }
                    editor.putInt("hint_allowed", toBeShown);
                    editor.commit();
                }
            }
        });
        thread.start();
    }

    /**
     * Set flag to enable Bluetooth tethering hint.
     * <p>
     * Checks the connection mode, if Bluetooth tethering is supported and if the device
     * can show the hint, in order to set flag in shared preferences.
     *
     * @param
     *      context
     *      connInfo
     */
    public static void saveBTTetheringHintToSharedPrefs(final Context context, final XperiaLinkService.ConnectionInfo connInfo) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                XlLog.d(SUB_TAG, "saveBTTetheringHintToSharedPrefs");

                // The bit is only ever set here, never cleared. Stopping the tethering hint relies
                // on the separate disabled flag.
                if (connInfo.getConnectionMode() == 1
                        && connInfo.isBtTetheringSupported() && isBtTetheringHintShowDevice(context)) {

                    SharedPreferences sharedPrefs = context.getSharedPreferences("xperia_link_settings",
                            Context.MODE_PRIVATE);
                    int toBeShown = sharedPrefs.getInt("hint_allowed", 1);
                    // Enable Bluetooth tethering hint
                    toBeShown = toBeShown | 0x04; // 0x04 means show Bluetooth tethering hint
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putInt("hint_allowed", toBeShown);
                    editor.commit();
                }
            }
        });
        thread.start();
    }

    private static boolean isBtTetheringHintShowDevice(Context context) {
        boolean isEnabled = XperiaLinkUtility.isXlBtTetheringSupportedDevice(context);
        // Devices below API 17 never get the tethering hint, whatever the utility reports.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isEnabled = false;
        }

        return isEnabled;
    }

    /**
     * Set flag to disable Bluetooth tethering hint.
     *
     * @param context Context
     */
    public static void disableBluetoothTetheringHintToSharedPreferences(final Context context) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                SharedPreferences sharedPrefs = context.getSharedPreferences("xperia_link_settings",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("hint_btpan_indication_disabled", true);
                editor.commit();
            }
        });
        thread.start();
    }

    /**
     * Set flag to disable widget hint.
     *
     * @param context Context
     */
    public static void disableWidgetHintToSharedPreferences(final Context context) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                SharedPreferences sharedPrefs = context.getSharedPreferences("xperia_link_settings",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("widget_inducation_disabled", true);
                editor.commit();
            }
        });
        thread.start();
    }
}
