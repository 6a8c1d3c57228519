package com.velnenor.xperialink.common.wrapper;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.velnenor.xperialink.common.XlLog;

/**
 * Wrapper class of AppWidgetManager. Also for testing.
 */
public class AppWidgetManagerEx {
    private static final String SUB_TAG = "[" + AppWidgetManagerEx.class.getSimpleName() + "] ";
    /**
     * Test hook; when set, getInstance returns it for every caller instead of building a new
     * wrapper.
     */
    private static AppWidgetManagerEx sStub = null;
    /**
     * Stays null when built through the public constructor, in which case every method below does
     * nothing or returns null.
     */
    private AppWidgetManager mDelegate = null;

    /**
     * Get AppWidgetManagerEx instance.
     * @param context Context
     * @return Device AppWidgetManagerEx instance
     */
    public static AppWidgetManagerEx getInstance(Context context) {
        AppWidgetManagerEx manager;
        if (sStub != null) {
            XlLog.d(SUB_TAG, "using stub...: " + sStub);
            manager = sStub;
        } else {
            manager = new AppWidgetManagerEx(context);
        }
        return manager;
    }

    /**
     * Private constructor.
     * @param context Context
     */
    private AppWidgetManagerEx(Context context) {
        mDelegate = AppWidgetManager.getInstance(context);
    }

    /**
     * Creates a widget manager.
     */
    public AppWidgetManagerEx() {
    }

    /**
     * Updates remote views.
     * @param appWidgetId Widget ID
     * @param views remote views
     */
    public void updateAppWidget(int appWidgetId, RemoteViews views) {
        if (mDelegate != null) {
            mDelegate.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Returns a list of the AppWidget instances bound to a specific provider.
     * @param provider Component id
     * @return Array of widget id
     */
    public int[] getAppWidgetIds(ComponentName provider) {
        // Null is returned, not an empty array, when there is no delegate.
        int[] result = null;
        if (mDelegate != null) {
            result = mDelegate.getAppWidgetIds(provider);
        }
        return result;
    }
}
