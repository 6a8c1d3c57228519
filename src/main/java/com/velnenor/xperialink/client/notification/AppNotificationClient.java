/*
 * Sends notification requests to a paired device: syncing app notifications, running a
 * notification's pending intent action, toggling which apps notify, and cancelling a notification.
 * Each request method builds its message with MessageUtil, gets a ClientUtil for the stored device
 * address and secret key, sends the message to an endpoint path on the given port, and returns the
 * resulting Result. mClientUtil holds that ClientUtil only while a request runs, so cancel can
 * reach the request in progress; it is cleared once the request returns. A null callback yields
 * OTHER_ERROR without sending anything.
 */
package com.velnenor.xperialink.client.notification;

import android.content.Context;

import com.velnenor.xperialink.client.ClientUtil;
import com.velnenor.xperialink.client.ClientUtil.Callback;
import com.velnenor.xperialink.client.ClientUtil.Result;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.json.AppNotificationInfo;

import java.util.List;

/**
 * Notification API for Core application.
 */

public class AppNotificationClient {

    /** PRIVATE VALUES */
    private static final String SUB_TAG = "[Client]["
            + AppNotificationClient.class.getSimpleName() + "] ";
    /**
     * Stub instance: when set, getInstance returns it and skips the argument checks.
     */
    private static AppNotificationClient sStubNotificationClient = null;

    private Context mContext = null;
    private ClientUtil mClientUtil = null;
    private String mDeviceAddress = null;
    private String mSecretKey = null;

    /**
     * Package-private and without null checks; getInstance performs them.
     */
    AppNotificationClient(Context context, String deviceAddress, String secretKey) {
        XlLog.d(SUB_TAG, "NotificationClient");
        mContext = context;
        mDeviceAddress = deviceAddress;
        mSecretKey = secretKey;
    }

    /**
     * Without a stub, each call returns a new instance; nothing is cached.
     */
    public static AppNotificationClient getInstance(Context context,
            String deviceAddress, String secretKey) {
        XlLog.d(SUB_TAG, "getInstance : " + sStubNotificationClient );
        AppNotificationClient appNotificationClient = null;
        if (sStubNotificationClient != null) {
            appNotificationClient = sStubNotificationClient;
        } else {
            if (context == null
                    || deviceAddress == null
                    || secretKey == null) {
                throw new IllegalArgumentException("Invalid parameter.");
            }

            appNotificationClient = new AppNotificationClient(context, deviceAddress, secretKey);
        }
        return appNotificationClient;
    }

    /**
     * cancel send/receive, and high level network action such as cancelling connection
     */
    public void cancel() {
        XlLog.d(SUB_TAG, "cancel");
        // A no-op unless a request is in progress, because each request method sets mClientUtil
        // only around its requestMessage call.
        if (mClientUtil != null) {
            mClientUtil.cancel();
            mClientUtil = null;
        }
    }

    public Result syncAppNotificationsRequest(List<AppNotificationInfo> appNotificationsInfo,
            int portNumber, Callback callback) {
        XlLog.d(SUB_TAG, "syncAppNotificationsRequest");
        Result result;
        if (callback == null) {
            result = Result.OTHER_ERROR;
        } else {
            // The sync body takes no arguments; the notification list instead goes to
            // requestMessage as a separate argument.
            String requestMessage = MessageUtil.composeGetAppNotificationsInfoRequest();
            XlLog.d(SUB_TAG, "requestMessage : " + requestMessage);
            mClientUtil = ClientUtil.getInstance(mContext, mDeviceAddress, mSecretKey);
            // The path names the endpoint; the fifth argument passes request-specific data, here
            // the notification list, through to ClientUtil.
            result = mClientUtil.requestMessage("/notification/app-notifications-sync-req",
                    requestMessage, portNumber, null, appNotificationsInfo,
                    null, null, callback);
            XlLog.d(SUB_TAG, "syncAppNotificationsRequest result:" + result);
            // Cleared so that a later cancel cannot touch a finished request.
            mClientUtil = null;
        }
        return result;
    }

    public Result putPendingIntentActionRequest(String notificationInfoKey,
            int portNumber, Callback callback) {
        XlLog.d(SUB_TAG, "putPendingIntentActionRequest");
        Result result;
        if (callback == null) {
            result = Result.OTHER_ERROR;
        } else {
            // The notification key is composed into the message together with the secret key.
            String requestMessage = MessageUtil.composePutPendingIntentActionRequest(
                    notificationInfoKey, mSecretKey);
            XlLog.d(SUB_TAG, "requestMessage : [" + requestMessage + "]");
            mClientUtil = ClientUtil.getInstance(mContext, mDeviceAddress, mSecretKey);
            result = mClientUtil.requestMessage("/notification/put-pending-intent-action-req",
                    requestMessage, portNumber, null, notificationInfoKey,
                    null, null, callback);
            XlLog.d(SUB_TAG, "putPendingIntentActionRequest result:" + result);
            mClientUtil = null;
        }
        return result;
    }

    public Result putToggleAppsToNotifyRequest(String packageName,
            int portNumber, Callback callback) {
        XlLog.d(SUB_TAG, "putToggleAppsToNotifyRequest");
        Result result;
        if (callback == null) {
            result = Result.OTHER_ERROR;
        } else {
            // Same pattern as above, with the package name as the request-specific data.
            String requestMessage = MessageUtil.composePutToggleAppsToNotifyActionRequest(
                    packageName, mSecretKey);
            XlLog.d(SUB_TAG, "requestMessage : [" + requestMessage + "]");
            mClientUtil = ClientUtil.getInstance(mContext, mDeviceAddress, mSecretKey);
            result = mClientUtil.requestMessage("/notification/toggle-apps-to-notify-req",
                    requestMessage, portNumber, null, packageName,
                    null, null, callback);
            XlLog.d(SUB_TAG, "putToggleAppsToNotifyRequest result:" + result);
            mClientUtil = null;
        }
        return result;
    }

    public Result putCancelNotificationRequest(String notifyInfoKey,
            int portNumber, Callback callback) {
        XlLog.d(SUB_TAG, "putCancelNotificationRequest");
        Result result;
        if (callback == null) {
            result = Result.OTHER_ERROR;
        } else {
            String requestMessage = MessageUtil.composePutCancelNotificationRequest(
                    notifyInfoKey, mSecretKey);
            XlLog.d(SUB_TAG, "requestMessage : [" + requestMessage + "]");
            mClientUtil = ClientUtil.getInstance(mContext, mDeviceAddress, mSecretKey);
            // Same pattern, keyed by the notification key for the cancel endpoint.
            result = mClientUtil.requestMessage(
                    "/notification/cancel-notification-req", requestMessage,
                    portNumber, null, notifyInfoKey, null, null, callback);
            XlLog.d(SUB_TAG, "putCancelNotificationRequest result:" + result);
            mClientUtil = null;
        }
        return result;
    }

}
