package com.velnenor.xperialink.client;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is used for supporting animation on the widget.
 */
public class WidgetAnimation {

    private static final String SUB_TAG = "[" + WidgetAnimation.class.getSimpleName() + "] ";

    /**
     * The policy for connecting animation.
     */
    public static final int POLICY_CONNECTING = 0;

    /**
     * The policy for disconnecting animation.
     */
    public static final int POLICY_DISCONNECTING = 1;

    /**
     * The animation speed.
     */
    private static final long ANIMATION_SPEED = 300; // msec

    /**
     * The context.
     */
    private Context mContext = null;

    /**
     * The animation policy.
     */
    private int mPolicy = POLICY_CONNECTING; // 0:Connecting, 1:Disconnecting

    /**
     * The resource id of the widget animation frame.
     */
    private int mIconFrame = 0;

    /**
     * The handler.
     */
    private Handler mHandler = null;

    /**
     * The map which put the information of widget IDs and the remoteviews.
     */
    private Map<Integer, RemoteViews> mAppWidgetIdMap = new ConcurrentHashMap<Integer, RemoteViews>();

    /**
     * Constructor.
     *
     * @param context
     * @param policy   The animation policy
     */
    WidgetAnimation(Context context, int policy) {
        mContext = context;
        mPolicy = policy;
        mIconFrame = 0;
    }

    /**
     * Add the resources of the widget if it is not added yet.
     *
     * @param appWidgetId   The app widget id.
     * @param remoteViews
     */
    public void addWidget(int appWidgetId, RemoteViews remoteViews) {
        XlLog.d(SUB_TAG, "addWidget: " + mPolicy + ", " + appWidgetId);

        if (mAppWidgetIdMap.get(appWidgetId) == null) {
            mAppWidgetIdMap.put(appWidgetId, remoteViews);
        }
    }

    /**
     * Start to animate the widget.
     */
    public void start() {
        XlLog.d(SUB_TAG, "start: " + mPolicy);

        // Posts go to the main looper whatever thread calls start.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        // Draws the first frame at once; later frames come from mCallback every ANIMATION_SPEED
        // ms.
        updateFrame();
    }

    /**
     * Remove the resources of the widget from the map.
     *
     * @param appWidgetId
     */
    public void removeWidget(int appWidgetId) {
        XlLog.d(SUB_TAG, "removeWidget: " + mPolicy + ", " + appWidgetId);
        RemoteViews views = mAppWidgetIdMap.get(appWidgetId);
        if (views != null) {
            mAppWidgetIdMap.remove(Integer.valueOf(appWidgetId));
            // Puts the removed widget back to the static not-connected icon.
            resetFrame(appWidgetId, views);
            // Also restarts the frame sequence for the widgets still in the map.
            mIconFrame = 0;
        }
    }

    /**
     * Stop animating the widget.
     */
    public void stop() {
        XlLog.d(SUB_TAG, "stop: " + mPolicy);

        Set<Map.Entry<Integer, RemoteViews>> entrySet = mAppWidgetIdMap.entrySet();
        for (Map.Entry<Integer, RemoteViews> entry : entrySet) {
            resetFrame(entry.getKey(), entry.getValue());
        }

        mAppWidgetIdMap.clear();

        if (mHandler != null) {
            // Drops any pending frame so no further update is posted.
            mHandler.removeCallbacks(mCallback);
            mHandler = null;
        }

        mIconFrame = 0;
    }

    /**
     * The callback to animate the widget.
     */
    private Runnable mCallback = new Runnable() {
        @Override
        public void run() {
            updateFrame();
        }
    };

    /**
     * Update the amination frame and reserve the next frame animation.
     */
    private void updateFrame() {
        // With no widgets the chain ends here: nothing is posted, so start must be called again
        // after adding widgets.
        if (mAppWidgetIdMap.size() == 0) {
            return;
        }

        mIconFrame = getNextIcnFrame();

        Set<Map.Entry<Integer, RemoteViews>> entrySet = mAppWidgetIdMap.entrySet();
        for (Map.Entry<Integer, RemoteViews> entry : entrySet) {
            RemoteViews views = entry.getValue();
            views.setImageViewResource(R.id.widget_connection_status_image_btn,
                    mIconFrame);
            AppWidgetManager.getInstance(mContext).updateAppWidget(
                    entry.getKey(), views);
        }

        // Removing before posting keeps at most one pending callback, even when start is called
        // while the animation is already running.
        mHandler.removeCallbacks(mCallback);
        mHandler.postDelayed(mCallback, ANIMATION_SPEED);
    }

    /**
     * Define the animation resources.
     *
     * @return resources
     */
    private int getNextIcnFrame() {
        int res = 0;

        if (mPolicy == POLICY_CONNECTING) {
            if (mIconFrame == 0) {
                res = R.drawable.xl_client_widget_wifi_not_connected;

            } else if (mIconFrame == R.drawable.xl_client_widget_wifi_not_connected) {
                res = R.drawable.xl_client_widget_wifi_anim_0;

            } else if (mIconFrame == R.drawable.xl_client_widget_wifi_anim_0) {
                res = R.drawable.xl_client_widget_wifi_not_connected;
            }

        } else if (mPolicy == POLICY_DISCONNECTING) {
            if (mIconFrame == 0) {
                res = R.drawable.xl_client_widget_wifi_anim_0;

            } else if (mIconFrame == R.drawable.xl_client_widget_wifi_anim_0) {
                res = R.drawable.xl_client_widget_wifi_not_connected;

            } else if (mIconFrame == R.drawable.xl_client_widget_wifi_not_connected) {
                res = R.drawable.xl_client_widget_wifi_anim_0;
            }
        }

        return res;
    }

    /**
     * Reset the animation frame of the widget.
     *
     * @param appWidgetId
     * @param views
     */
    private void resetFrame(int appWidgetId, RemoteViews views) {
        views.setImageViewResource(R.id.widget_connection_status_image_btn,
                R.drawable.xl_client_widget_not_connected);
        AppWidgetManager.getInstance(mContext).updateAppWidget(appWidgetId, views);
    }
}
