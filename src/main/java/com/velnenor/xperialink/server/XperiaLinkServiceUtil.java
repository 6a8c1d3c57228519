package com.velnenor.xperialink.server;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The helper class of XperiaLinkService.
 *
 */
public class XperiaLinkServiceUtil {
    /**
     * When set, every helper calls this object directly and sends no Intent; when null, each call
     * starts XperiaLinkServiceImpl with an Intent.
     */
    private static XperiaLinkService sStubService = null;

    /**
     * Start registration for XperiaLink.
     * *Notice*
     * Application creator should handle EXTRA_REGISTRATION_ERROR
     * and take proper operation(s).
     *
     * @param context The application context.
     * @param deviceAddress The device address of the target device.
     * @param secretKey The secret key of the target device.
     * @param uuid The unique ID of the target device.
     */
    public static void startRegistration(Context context, String deviceAddress, String secretKey, String uuid, String productName, String userSerialNo) {
        // The direct path ignores the context and the boolean result, so callers learn the outcome
        // only from the broadcasts.
        if (sStubService != null) {
            sStubService.startRegistration(deviceAddress, secretKey, uuid, productName, userSerialNo);
        } else {
            // An explicit Intent aimed at XperiaLinkServiceImpl; the service reads the action and
            // the EXTRA_TARGET_* keys, so those names must match on both sides.
            Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
            intent.setAction(XperiaLinkService.ACTION_START_REGISTRATION);
            // Null arguments are stored as null extras rather than being left out.
            Bundle extras = new Bundle();
            extras.putString(XperiaLinkService.EXTRA_TARGET_DEVICE_ADDRESS, deviceAddress);
            extras.putString(XperiaLinkService.EXTRA_TARGET_SECRET_KEY, secretKey);
            extras.putString(XperiaLinkService.EXTRA_TARGET_UUID, uuid);
            extras.putString(XperiaLinkService.EXTRA_TARGET_PRODUCT_NAME, productName);
            extras.putString(XperiaLinkService.EXTRA_TARGET_USER_SERIAL_NO, userSerialNo);
            intent.putExtras(extras);
            context.startService(intent);
        }
    }

    /**
     * Stop registration for XperiaLink.
     *
     * @param context The application context.
     */
    public static void stopRegistration(Context context) {
        if (sStubService != null) {
            sStubService.stopRegistration();
        } else {
            Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
            intent.setAction(XperiaLinkService.ACTION_STOP_REGISTRATION);
            context.startService(intent);
        }
    }

    /**
     * Start connection server for XperiaLink.
     *
     * @param context The application context.
     */
    public static void startConnectionServer(Context context) {
        if (sStubService != null) {
            sStubService.startConnectionServer();
        } else {
            Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
            intent.setAction(XperiaLinkService.ACTION_START_CONNECTION_SERVER);
            context.startService(intent);
        }
    }

    /**
     * Start connection server for XperiaLink.
     *
     * @param context The application context.
     * @param intent The intent which contains ACTION_START_CONNECTION_SERVER
     */
    public static void startConnectionServer(Context context, Intent intent) {
        // The caller's Intent is passed on as it is, so it must already name the service and carry
        // ACTION_START_CONNECTION_SERVER.
        if (sStubService != null) {
            sStubService.startConnectionServer();
        } else {
            context.startService(intent);
        }
    }

    /**
     * Stop connection server for XperiaLink.
     *
     * @param context The application context.
     */
    public static void stopConnectionServer(Context context) {
        if (sStubService != null) {
            sStubService.stopConnectionServer();
        } else {
            Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
            intent.setAction(XperiaLinkService.ACTION_STOP_CONNECTION_SERVER);
            context.startService(intent);
        }
    }

    /**
     * Notify shared preferences updated.
     *
     * @param context The application context.
     */
    public static void notifySharedPrefsUpdated(Context context) {
        // Call this after writing shared preferences so the service picks up the new values.
        if (sStubService != null) {
            sStubService.notifySharedPrefsUpdated();
        } else {
            Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
            intent.setAction(XperiaLinkService.ACTION_NOTIFY_SHARED_PREFS_UPDATED);
            context.startService(intent);
        }
    }
}
