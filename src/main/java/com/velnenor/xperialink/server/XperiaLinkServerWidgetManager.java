package com.velnenor.xperialink.server;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.RemoteViews;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;

/**
 * A process-wide singleton created by getInstance and released by removeInstance, with updates run
 * on one background thread.
 */
public final class XperiaLinkServerWidgetManager {
    /** Debug */
    private static final String SUB_TAG = "[" + XperiaLinkServerWidgetManager.class.getSimpleName()
            + "] ";
    /** Self */
    private static XperiaLinkServerWidgetManager sSelf = null;

    private Context mContext = null;
    /** Handler on the widget manager thread. It proceeds widget update */
    private Handler mWidgetHandler = null;
    private HandlerThread mWidgetHandlerThread = null;
    private WidgetHandlerCallback mWidgetHandlerCallback = new WidgetHandlerCallback();

    /** Constructor */
    private XperiaLinkServerWidgetManager(Context context) {
        mContext = context;
        // Create handler thread
        mWidgetHandlerThread = new HandlerThread("ServerWidgetHandler");
        mWidgetHandlerThread.start();
        mWidgetHandler = new Handler(mWidgetHandlerThread.getLooper(), mWidgetHandlerCallback);
    }

    /**
     * Return a server widget manager instance
     * @return XperiaLinkServerWidgetManager
     */
    public static XperiaLinkServerWidgetManager getInstance(Context context) {
        XlLog.d(SUB_TAG, "getInstance");
        if (context == null) {
            throw new IllegalArgumentException("Parameter is invalid.");
        }

        // Not synchronized; it assumes callers run on the main thread. A later call with a
        // different context keeps the first one.
        if (sSelf == null) {
            sSelf = new XperiaLinkServerWidgetManager(context);
        }
        return sSelf;
    }

    /**
     * Remove Instance
     */
    public static void removeInstance() {
        XlLog.d(SUB_TAG, "removeInstance");
        if (sSelf != null) {
            sSelf.dispose();
            sSelf = null;
        }
    }

    /**
     * Create the server setup widget.
     *
     * @param widgetId The id of the widget.
     */
    public void createServerSetupWidget(final int widgetId) {
        XlLog.d(SUB_TAG, "createServerSetupWidget : " + widgetId);

        // Posting to the handler thread keeps RemoteViews work off the caller thread.
        Message message = mWidgetHandler.obtainMessage(WidgetHandlerCallback.MSG_WIDGET_UPDATE);
        message.arg1 = widgetId;
        message.sendToTarget();
    }

    /**
     * Restore widget screen.
     *
     * @param widgetIds The ids of the widgets.
     */
    public void restoreServerSetupWidget(final int[] widgetIds) {
        XlLog.d(SUB_TAG, "restoreServerSetupWidget");

        Message message = mWidgetHandler
                .obtainMessage(WidgetHandlerCallback.MSG_WIDGET_RESTORE);
        // The array is passed by reference and read later on the handler thread.
        message.obj = widgetIds;
        message.sendToTarget();
    }

    /**
     * Dispose server widget manager.
     */
    private void dispose() {
        XlLog.d(SUB_TAG, "dispose");

        // Only pending restore messages are removed; update messages are left to end when the
        // thread quits.
        if (mWidgetHandler != null) {
            // Clear messages in the handler.
            mWidgetHandler.removeMessages(WidgetHandlerCallback.MSG_WIDGET_RESTORE);
            mWidgetHandler = null;
        }

        // Clear the handler thread.
        if (mWidgetHandlerThread != null) {
            mWidgetHandlerThread.quit();
            try {
                // Waits at most 500 ms for the thread to stop; an interrupt is ignored and cleanup
                // continues.
                mWidgetHandlerThread.join(500);
            } catch (InterruptedException e) {
                // Do nothing
            }

            mWidgetHandlerThread = null;
        }

        mContext = null;
    }

    /**
     * Create set up remote views objects to update widget.
     * @return RemoteView for widget
     */
    private RemoteViews createSetupWidgetRemoteViews() {
        XlLog.d(SUB_TAG, "createSetupWidgetRemoteViews");
        // Create new remote views to create new view if current one is
        // remained
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.server_widget);
        // Create intent to start activity when user clicks
        // the widget
        Intent intent = new Intent(mContext, EntryActivity.class);
        // Request code 0 and no flags mean every widget shares the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        // Set onClick listener of imageView of the widget
        views.setOnClickPendingIntent(R.id.server_widget_image, pendingIntent);
        return views;
    }

    /**
     * Widget Handler Callback. Used to proceed widget update on the widget handler thread.
     */
    private class WidgetHandlerCallback implements Handler.Callback {
        static final int MSG_WIDGET_UPDATE = 0;
        static final int MSG_WIDGET_RESTORE = 1;

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage : " + msg.what);

            boolean ret = true;
            // Restore redraws every given id with the same setup layout; a null array does
            // nothing.
            if (msg.what == MSG_WIDGET_RESTORE) {
                int[] widgetIds = (int[]) msg.obj;
                if (widgetIds != null) {
                    for (int widgetId : widgetIds) {
                        RemoteViews views = createSetupWidgetRemoteViews();
                        AppWidgetManager.getInstance(mContext).updateAppWidget(widgetId, views);
                    }
                }
            } else if (msg.what == MSG_WIDGET_UPDATE) {
                int widgetId = msg.arg1;
                RemoteViews views = createSetupWidgetRemoteViews();
                AppWidgetManager.getInstance(mContext).updateAppWidget(widgetId, views);
            } else {
                // Returning false lets the Handler pass unknown messages on to its own handling.
                ret = false;
            }
            return ret;
        }
    }
}
