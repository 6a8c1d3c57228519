/*
 * Starts or stops the connection server in answer to broadcasts, but only when the app mode is
 * server. Bluetooth turning on starts it and Bluetooth turning off stops it. A package replacement
 * restarts it if Bluetooth is on, and a restart action starts it with the broadcast intent passed
 * along.
 */
package com.velnenor.xperialink.server;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.wrapper.BluetoothAdapterEx;

/**
 * XperiaLink server receiver
 *
 */
public class XperiaLinkServerStarter extends BroadcastReceiver {
/**
 * Sub tag name for logging.
 */
    private static final String SUB_TAG = "[" + XperiaLinkServerStarter.class.getSimpleName() + "] ";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        XlLog.d(SUB_TAG, "onReceive: " + action);
        String appType = com.velnenor.xperialink.common.XperiaLinkUtility.getApplicationMode(context);
        // Any mode other than server returns here without acting on the broadcast.
        if (!appType.equals("server")) {
            XlLog.d(SUB_TAG, "App type is " + appType);
            return;
        }

        if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing state extra reads as STATE_OFF, which matches neither branch, so nothing
            // happens.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            XlLog.d(SUB_TAG, "changed state to " + state);
            if (state == BluetoothAdapter.STATE_ON) {   // BT turned on
                XperiaLinkServiceUtil.startConnectionServer(context);
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {   // BT turning off
                XperiaLinkServiceUtil.stopConnectionServer(context);
            }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) { // App replaced
            if (BluetoothAdapterEx.getBluetoothAdapter().isEnabled()) {
                XperiaLinkServiceUtil.startConnectionServer(context);
            }
        } else if ("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_RESTART".equals(action)) {   // Restart server connection
            // This overload gets the intent, so extras of the restart broadcast reach the server
            // start.
            XperiaLinkServiceUtil.startConnectionServer(context, intent);
        }
    }
}
