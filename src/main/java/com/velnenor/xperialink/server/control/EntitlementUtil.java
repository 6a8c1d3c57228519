/*
 * Collects the intent actions, extras and status strings used with an external entitlement check
 * service. It also tells whether tethering entitlement is switched on through a system property,
 * and sends start or stop Wi-Fi tethering requests to that service. Every member is static, so
 * callers use it without an instance. The two action methods build an explicit intent and return
 * whatever startService returns.
 */
package com.velnenor.xperialink.server.control;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.wrapper.SystemPropertiesEx;

public class EntitlementUtil {
    private static final String SUB_TAG = "[" + EntitlementUtil.class.getSimpleName() + "] ";

    /* Common used intent actions */
    public static final String ACTION_ENTITLEMENT_STATE_CHANGED = "com.sonyericsson.entitlement.intent.action.ENTITLEMENT_STATE_CHANGED";
    public static final String ACTION_START_WIFI = "com.sonyericsson.entitlement.intent.action.ENTITLEMENT_SERVICE_START_WIFI";
    public static final String ACTION_STOP_WIFI = "com.sonyericsson.entitlement.intent.action.ENTITLEMENT_SERVICE_STOP_WIFI";
    
    /* Common used extra field */
    public static final String EXTRA_TETHER_STATE = "com.sonyericsson.entitlement.intent.action.ENTITLEMENT_TETHER_STATE";
    public static final String EXTRA_TETHER_INTERFACE = "com.sonyericsson.entitlement.intent.action.ENTITLEMENT_TETHER_INTERFACE";
    
    /* Common used status */
    public static final String LATEST_REQUEST_WIFI = "WIFI";
    public static final String ENTITLEMENT_CHECK_PASS = "CHECK_PASS";
    public static final String ENTITLEMENT_CHECK_FAIL = "CHECK_FAIL";
    
    public static boolean isEntitlementEnabled() {
        /* Requires reading a SystemProperties field */
        boolean enabled = SystemPropertiesEx.get("ro.tether.entitlement.enable", "").equals("1");
        XlLog.d(SUB_TAG, "isEntitlementEnabled: " + enabled);
        return enabled;
    }
    
    public static ComponentName actionStartWifiTether(Context context) {
        XlLog.d(SUB_TAG, "actionStartWifiTether");
        Intent intent = new Intent();
        // The explicit package and class name target one service directly rather than letting the
        // system resolve the action. The action then tells that service which request this is.
        intent.setClassName("com.sonyericsson.entitlement", "com.sonyericsson.entitlement.EntitlementCheckService");
        intent.setAction(ACTION_START_WIFI);
        
        return context.startService(intent);
    }
    
    public static ComponentName actionStopWifiTether(Context context) {
        XlLog.d(SUB_TAG, "actionStopWifiTether");

        Intent intent = new Intent();
        intent.setClassName("com.sonyericsson.entitlement", "com.sonyericsson.entitlement.EntitlementCheckService");
        intent.setAction(ACTION_STOP_WIFI);
        
        return context.startService(intent);
    }
}
