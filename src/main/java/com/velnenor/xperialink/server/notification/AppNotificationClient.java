package com.velnenor.xperialink.server.notification;

import android.content.Context;

import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.json.AppNotificationInfo;
import com.velnenor.xperialink.common.wifi.WifiClient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * AppNotificationClient provides application notification related control
 * feature implementations.<br>
 */
public class AppNotificationClient {

    /*********************************************************
     * Constants
     ********************************************************/

    /** Prefix of sub tag */
    private final static String SUB_TAG = "[Sever][" + AppNotificationClient.class
            .getSimpleName() + "] ";

    /*********************************************************
     * Members
     ********************************************************/

    private static AppNotificationClient sStubNotificationClient = null;

    /** context. */
    private Context mContext = null;

    /** Wi-Fi client */
    private volatile WifiClient mClient = null;

    /** Device address of remote device. */
    private String mDeviceAddress = null;

    /** Secret key used to compose request messages. */
    private String mSecretKey = null;

    /** User's serial number. */
    private String mUserSerialNo = null;

    /** Listener */
    private Callback mCallback = null;

    /** Cancel flag */
    private volatile boolean mCancel = false;

    /**
     * Result of notification control operation.
     */
    public enum NotificationResult {
        /** Notification control request succeeded. */
        SUCCEEDED,

        /** Wi-Fi is not available. */
        WIFI_NOT_AVAILABLE,

        /** HTTP error. */
        HTTP_ERROR,

        /** IO error. */
        IO_ERROR,

        /** Other error. */
        OTHER_ERROR,

        /** Canceled */
        CANCELED,

        /** Invalid message received. */
        INVALID_MESSAGE_RECEIVED,

        /** Not paired device. */
        NOT_PAIRED_DEVICE;
    }

    /**
     * Callback for AppNotificationClient interface.
     */
    public interface Callback {
        /**
         * Gets IP address of notification server.
         *
         * @param deviceAddress Device address of remote device.
         * @param userSerialNo  User's serial number.
         * @return Valid IP address if String of valid IP address,
         * null when IP address is unknown.
         */
        public String getIpAddress(String deviceAddress, String userSerialNo);
    }

    /*********************************************************
     * Public Methods
     ********************************************************/

    /**
     * Constructor.
     *
     * @param context       context
     * @param deviceAddress Device address of remote device.
     * @param secretKey     Secret key used to compose request messages.
     * @param userSerialNo  User's serial number.
     */
    AppNotificationClient(Context context, String deviceAddress, String secretKey,
                          String userSerialNo) {
        XlLog.d(SUB_TAG, "NotificationClient");
        mContext = context;
        mDeviceAddress = deviceAddress;
        mSecretKey = secretKey;
        mUserSerialNo = userSerialNo;
    }

    /**
     * Get a instance of this class.
     */
    public static AppNotificationClient getInstance(Context context, String deviceAddress,
                                                    String secretKey, String userSerialNo) {
        AppNotificationClient instance = null;
        XlLog.d(SUB_TAG, "getInstance : " + sStubNotificationClient);
        // A stub instance set in the static field is returned without any check of the arguments.
        // Otherwise every call builds a new client.
        if (sStubNotificationClient != null) {
            instance = sStubNotificationClient;
        } else if (context == null || deviceAddress == null) {
            throw new IllegalArgumentException("Invalid parameter : "
                    + context + " : " + deviceAddress);
        } else {
            instance = new AppNotificationClient(context, deviceAddress, secretKey, userSerialNo);
        }
        return instance;
    }

    /**
     * This method cancels ongoing API invocation of
     * {@link #putAppNotification(AppNotificationInfo, int, Callback)}.
     */
    public void cancel() {
        XlLog.d(SUB_TAG, "cancel");
        // The flag is always set, so a cancel that arrives between attempts, when mClient is
        // null, is recorded too.
        mCancel = true;
        WifiClient client = mClient;
        if (client != null) {
            client.close();
            mClient = null;
        }
        mCallback = null;
    }

    /**
     * Changing application notifications with a specified app in notification panel.<br>
     *
     * @param appNotificationInfo the application notification information with an application
     *                            update.
     * @param portNumber          The port number for connecting to a server.
     * @param callback            The listener for putting result.
     * @return the result of putting the application notification.
     */
    public NotificationResult putAppNotification(final AppNotificationInfo appNotificationInfo,
                                                 final int portNumber, final Callback callback) {
        XlLog.d(SUB_TAG, "putAppNotification : " + Thread.currentThread().getId());
        NotificationResult result = NotificationResult.OTHER_ERROR;
        if (callback != null) {
            mCallback = callback;
            mCancel = false;
            int retry = 5;
            int ret;
            WifiClient client = null;
            result = NotificationResult.SUCCEEDED;
            // Up to five attempts are made. Only a null client, a write failure or a connect code
            // other than 1 uses one up, and a successful write leaves the loop at once.
            while (retry > 0) {
                if (mCancel) {
                    break;
                }
                String ipAddr;
                // Any client left from an earlier attempt is closed before a new one is made, so
                // at most one connection is held at a time.
                if (client != null) {
                    client.close();
                    mClient = null;
                }
                // The address is asked for again on every attempt, so a changed address is picked
                // up by the next retry; a null address is passed on to getWifiClient as it stands.
                ipAddr = callback.getIpAddress(mDeviceAddress, mUserSerialNo);
                client = WifiClient.getWifiClient(mContext, ipAddr, portNumber);
                mClient = client;
                if (client == null) {
                    XlLog.d(SUB_TAG, "mClient is null: retry: " + retry);
                    retry--;
                    // When the last attempt fails here, the loop ends and OTHER_ERROR is returned.
                    result = NotificationResult.OTHER_ERROR;
                    continue;
                }
                ret = client.connect();
                // The cancel flag is checked again after connect, because cancel() may have run
                // while connect was blocking; in that case nothing is written.
                if (ret == WifiClient.SUCCEEDED && !mCancel) {
                    OutputStream os = client.getOutputStream();

                    String requestMessage =
                            MessageUtil.composePutAppNotificationChangedRequest(
                                    appNotificationInfo,
                                    mSecretKey);
                    XlLog.d(SUB_TAG, "requestMessage : " + requestMessage + " : " + os);
                    XlLog.d(SUB_TAG, "requestMessage : " + requestMessage.length());
                    try {
                        // The request is sent as UTF-8 bytes. After a successful flush the loop
                        // ends with SUCCEEDED, and the response is never read.
                        os.write(requestMessage.getBytes("UTF-8"));
                        os.flush();
                        result = NotificationResult.SUCCEEDED;
                    } catch (IOException e) {
                        XlLog.d(SUB_TAG, "IOException occurs");
                        XlLog.d(SUB_TAG, e.getMessage());
                        result = NotificationResult.IO_ERROR;
                        // A write failure uses up one retry and skips the connect code mapping
                        // below. IO_ERROR is kept only if no later attempt does better.
                        retry--;
                        continue;
                    }
                    break;
                } else if (ret == WifiClient.NOT_AVAILABLE) {
                    result = NotificationResult.WIFI_NOT_AVAILABLE;
                } else if (ret == WifiClient.CANCELED) {
                    result = NotificationResult.CANCELED;
                } else if (ret == WifiClient.IO_ERROR) {
                    result = NotificationResult.IO_ERROR;
                } else if (ret == WifiClient.TIMEDOUT) {
                    result = NotificationResult.WIFI_NOT_AVAILABLE;
                }
                retry--;
            }
            // The connection is closed on every exit path: success, cancel, or all retries used
            // up.
            if (client != null) {
                client.close();
            }

            // Priority is given not to rewrite the result value from
            // NotificationResult.CANCELED
            if (mCancel) {
                // cancel() may have closed the client while an attempt was running, so the result
                // is forced to CANCELED. This overrides any error that the closed client caused.
                result = NotificationResult.CANCELED;
            }
            mClient = null;
            mCallback = null;
            // The flag is cleared so that a cancel aimed at this call does not stop the next call.
            mCancel = false;
        } else {
            XlLog.d(SUB_TAG, "Invalid parameter");
            result = NotificationResult.OTHER_ERROR;
        }
        return result;
    }
}
