/*
 * Routes widget broadcasts to the shared XperiaLinkWidgetManager when the app runs in client mode
 * and leaves the base AppWidgetProvider to handle the rest. onReceive maps connection-state,
 * connection-name, device-unregistered, toggle, server-status and options-changed actions to
 * manager calls. The lifecycle callbacks obtain the manager on enable, restore widget ids on
 * update, delete them on delete (client mode only) and release the manager on disable. Client mode
 * comes from XperiaLinkUtility.getApplicationMode, which returns the saved mode or the device
 * default.
 */
package com.velnenor.xperialink.common;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.velnenor.xperialink.client.XperiaLinkService;
import com.velnenor.xperialink.client.XperiaLinkWidgetManager;

 /**
 * This class is an implementation of widget provider.
 */
public class XperiaLinkWidgetProvider2 extends AppWidgetProvider {
    private static final String SUB_TAG = "[" + XperiaLinkWidgetProvider2.class.getSimpleName()
            + "] ";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        XlLog.d(SUB_TAG, "onReceive: " + action);

        // In server mode only the device-unregistered action is still handled here; every other
        // action goes to the base class, which dispatches to onUpdate, onDeleted and the other
        // lifecycle callbacks.
        if (!isClient(context)
                && !"com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED".equals(action)) {
            XlLog.d(SUB_TAG, "Application type is server");
            super.onReceive(context, intent);
            return;
        }

        final Context appContext = context.getApplicationContext();
        if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED".equals(action) ||
                "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED".equals(action)) {
            final XperiaLinkService.ConnectionInfo connInfo = (XperiaLinkService.ConnectionInfo)intent.getParcelableExtra(
                    "com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO");
            // A missing connection-info extra gives null, and then no widget update is made.
            if(connInfo != null) {
                XperiaLinkWidgetManager.getInstance(appContext).updateWidget(connInfo);
            }
        } else if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED".equals(action)) {
            String deviceAddress = intent.getStringExtra(
                    "com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
            XperiaLinkWidgetManager.getInstance(appContext).notifyDeviceRemoved(deviceAddress);
        } else if ("com.sonyericsson.xperialink.client.ACTION_PENDING_TOGGLE_CONNECTION_REQUEST".equals(action)) {
            // The state falls back to 0 when the intent carries no state extra.
            int state = intent.getIntExtra(
                    "com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE",
                    0);
            final String deviceAddress = intent.getStringExtra(
                    "com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
            final XperiaLinkWidgetManager widgetManager =
                    XperiaLinkWidgetManager.getInstance(appContext);
            final int fState = state;
            // toggleWidget runs on a new thread, so onReceive returns without waiting for it;
            // fState is the final copy that the anonymous Runnable captures.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    widgetManager.toggleWidget(deviceAddress, fState);
                }
            }).start();
        } else if ("com.sonyericsson.xperialink.client.action.GET_SERVER_STATUS_RESP".equals(action)) {
            XperiaLinkService.ConnectionInfo connInfo = (XperiaLinkService.ConnectionInfo)intent.getParcelableExtra(
                    "com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO");
            if (connInfo != null) {
                XperiaLinkWidgetManager.getInstance(appContext).updateServerStatus(connInfo);
            }
        } else if(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action)) {
            // Options changes are handled here instead of reaching the base class, so
            // onAppWidgetOptionsChanged is not called for them.
            XperiaLinkWidgetManager.getInstance(appContext).updateWidget();
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        XlLog.d(SUB_TAG, "onEnabled");
        // The returned instance is discarded; the call is made only for getInstance's own effect.
        XperiaLinkWidgetManager.getInstance(context.getApplicationContext());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Logging appWidgetIds[0] needs at least one id in the array.
        XlLog.d(SUB_TAG, "onUpdate: " + appWidgetIds[0]);
        XperiaLinkWidgetManager.getInstance(context.getApplicationContext())
                .restoreWidget(appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        XlLog.d(SUB_TAG, "onDeleted: " + appWidgetIds[0]);
        // In server mode the deleted ids are only logged and not passed to the manager.
        if (isClient(context)) {
            XperiaLinkWidgetManager.getInstance(
                    context.getApplicationContext()).deleteWidget(appWidgetIds);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        XlLog.d(SUB_TAG, "onDisabled");
        // Releases the shared manager once the last widget of this provider has been removed.
        XperiaLinkWidgetManager.removeInstance();
    }

   /**
    * Return if the application type is client or not
    *
    * @param context context
    * @return if client then return "true" else return "false"
    */
    private boolean isClient(Context context) {
        // The saved mode, or the device default when none is saved, is compared with the literal
        // "client".
        return XperiaLinkUtility.getApplicationMode(context).equals("client");
    }

}
