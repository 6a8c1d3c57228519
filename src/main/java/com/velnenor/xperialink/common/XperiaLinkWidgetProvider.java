/*
 * Routes app-widget broadcasts according to the application mode. In server mode every broadcast
 * goes to the default AppWidgetProvider handling, which calls the onEnabled, onUpdate, onDeleted
 * and onDisabled callbacks below. In client mode, connection changes, device removal, toggle
 * requests and server-status replies go to the client widget manager singleton, and the two tap
 * actions open SettingsActivity on a chosen tab. Any other action falls back to the default
 * handling. The lifecycle callbacks create the mode's manager singleton on enable, rebuild widgets
 * on update, drop client widgets on delete and release the singleton on disable.
 */
package com.velnenor.xperialink.common;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.velnenor.xperialink.client.SettingsActivity;
import com.velnenor.xperialink.client.XperiaLinkService;
import com.velnenor.xperialink.client.XperiaLinkWidgetManager;
import com.velnenor.xperialink.server.XperiaLinkServerWidgetManager;

/**
 * The Class for Widget Provider of XperiaLink.
 */
public class XperiaLinkWidgetProvider extends AppWidgetProvider {
    /** Debug */
    private static final String SUB_TAG = "["
            + XperiaLinkWidgetProvider.class.getSimpleName() + "] ";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        XlLog.d(SUB_TAG, "onReceive: " + action);
        // Server mode skips every client-specific action here, but the default dispatch still
        // reaches the lifecycle callbacks, which branch on the mode again.
        if (!isClient(context)) {
            XlLog.d(SUB_TAG, "Application type is server");
            super.onReceive(context, intent);
            return;
        }

        Context appContext = context.getApplicationContext();
        if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED"
                .equals(action)
                || "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED"
                .equals(action)) {
            XperiaLinkService.ConnectionInfo connInfo = intent
                    .getParcelableExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO");
            // If the connection info extra is absent, the broadcast is ignored and the widget is
            // left as it is.
            if (connInfo != null) {
                XperiaLinkWidgetManager.getInstance(appContext).updateWidget(connInfo);
            }
        } else if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED"
                .equals(action)) {
            String deviceAddress = intent
                    .getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
            // deviceAddress is null when the extra is absent, and it is passed on unchanged.
            XperiaLinkWidgetManager widgetManager = XperiaLinkWidgetManager.getInstance(appContext);
            widgetManager.notifyDeviceRemoved(deviceAddress);
        } else if ("com.sonyericsson.xperialink.client.ACTION_PENDING_TOGGLE_CONNECTION_REQUEST"
                .equals(action)) {

            // When the state extra is missing, the state defaults to 0.
            int state = intent.getIntExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE", 0);
            final String deviceAddress = intent
                    .getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
            final XperiaLinkWidgetManager widgetManager = XperiaLinkWidgetManager
                    .getInstance(appContext);
            final int stateFinal = state;
            final String deviceAddressFinal = deviceAddress;
            // The toggle runs on a new thread, so onReceive returns without waiting for the
            // manager to finish.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    widgetManager.toggleWidget(deviceAddressFinal, stateFinal);
                }
            }).start();
        } else if ("com.sonyericsson.xperialink.client.action.GET_SERVER_STATUS_RESP".equals(action)) {
            XperiaLinkService.ConnectionInfo connInfo =
                    intent.getParcelableExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO");

            if (connInfo != null) {
                XperiaLinkWidgetManager.getInstance(appContext).updateServerStatus(connInfo);
            }

        } else if ("com.sonyericsson.xperialink.client.ACTION_WIDGET_CALL_LOG_TAPPED".equals(action)) {
            // Call log button of the widget is tapped.
            Intent i = new Intent(context, SettingsActivity.class);
            // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP
            // brings an existing SettingsActivity to the front instead of stacking another copy.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The string value selects the tab, "call_log" here and "messaging" in the branch
            // below.
            i.putExtra("com.sonyericsson.xperialink.client.extra.ACTION_SELECT_TAB",
                    "call_log");
            context.startActivity(i);

        } else if ("com.sonyericsson.xperialink.client.ACTION_WIDGET_MESSAGE_TAPPED".equals(action)) {
            // Messaging button of the widget is tapped.
            Intent i = new Intent(context, SettingsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("com.sonyericsson.xperialink.client.extra.ACTION_SELECT_TAB",
                    "messaging");
            context.startActivity(i);
        } else if (AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action)) {
            // Widget options (e.g. size) changed.
            XperiaLinkWidgetManager.getInstance(appContext).updateWidget();
        } else {
            // ACTION_APPWIDGET_ENABLED: first created.
            // ACTION_APPWIDGET_UPDATE: widget created or updated regularly.
            // ACTION_APPWIDGET_DISABLED: last widget deleted.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Only the side effect of getInstance is needed: it builds the mode's manager singleton if
        // none exists yet. For the server manager, that also starts its handler thread.
        super.onEnabled(context);
        XlLog.d(SUB_TAG, "onEnabled");
        if (isClient(context)) {
            XperiaLinkWidgetManager.getInstance(context.getApplicationContext());
        } else {
            XperiaLinkServerWidgetManager.getInstance(context.getApplicationContext());
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        XlLog.d(SUB_TAG, "onUpdate: " + appWidgetIds[0]);
        if (isClient(context)) {
            XperiaLinkWidgetManager.getInstance(context.getApplicationContext()).restoreWidget(
                    appWidgetIds);
        } else {
            // The server manager only queues a restore message, and its handler thread then
            // rebuilds each widget's views.
            XperiaLinkServerWidgetManager.getInstance(context.getApplicationContext())
                    .restoreServerSetupWidget(appWidgetIds);
        }

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        XlLog.d(SUB_TAG, "onDeleted: " + appWidgetIds[0]);
        // Only the client manager tracks deleted widgets. In server mode, nothing beyond the
        // default handling happens.
        if (isClient(context)) {
            XperiaLinkWidgetManager.getInstance(context.getApplicationContext()).deleteWidget(
                    appWidgetIds);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        XlLog.d(SUB_TAG, "onDisabled");
        if (isClient(context)) {
            // Releasing the singleton here means the next onEnabled builds a fresh manager. The
            // server manager also stops its handler thread while it is disposed.
            XperiaLinkWidgetManager.removeInstance();
        } else {
            XperiaLinkServerWidgetManager.removeInstance();
        }
    }

    /**
     * Returns true only when the reported mode equals "client". Any other value takes the server
     * path.
     */
    private boolean isClient(Context context) {
        return XperiaLinkUtility.getApplicationMode(context).equals("client");
    }

}
