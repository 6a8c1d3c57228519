package com.velnenor.xperialink.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.http.HttpHandler;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.ClientInfoForAutoPairing;
import com.velnenor.xperialink.common.wifi.WifiServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * The main interface for ExternalAccessoryServer.
 */
public class ServerUtil {

    private static final String SUB_TAG = "[Server][" + ServerUtil.class.getSimpleName() + "] ";

    /**
     * When set, getInstance always returns this instance.
     */
    private static ServerUtil sStubServerUtil = null;

    /**
     * The description of result.
     */
    public static enum Result {
        SUCCEEDED,
        WIFI_NOT_AVAILABLE,
        HTTP_ERROR,
        IO_ERROR,
        OTHER_ERROR,
        CANCELED,
        INVALID_MESSAGE_RECEIVED,
        NOT_PAIRED_DEVICE
    };

    /**
     * A Callback of ServerUtil.
     */
    public interface Callback {

        /**
         * Checks if application notifications are supported on this device.
         *
         * @return true, if application notification functionality is supported
         *         on this device.
         */
        boolean isAppNotificationsSupported();

        /**
         * Checks if Calling is supported on this device.
         *
         * @return true, if calling functionality is supported on this device.
         */
        boolean isCallSupported();

        /**
         * Checks if SMS is supported on this device for the specified device.
         *
         * @param deviceAddress
         *            that is trying to connect to this server.
         * @return true, if SMS functionality is supported on this device.
         */
        boolean isSmsSupported(String deviceAddress);

        /**
         * Checks if Application notifications is allowed by client device.
         *
         * @param deviceAddress
         *            that is trying to connect to this server.
         * @param userSerialNo
         *            that is trying to connect to this server.
         * @return true, if application notification functionality is allowed by
         *         client device.
         */
        boolean isAppNotificationsAllowed(String deviceAddress, String userSerialNo);

        /**
         * Is telephone SMS allowed *.
         *
         * @param deviceAddress
         *            that is trying to connect to this server.
         * @param userSerialNo
         *            that is trying to connect to this server.
         * @return true, if SMS functionality is allowed.
         */
        boolean isSmsAllowed(String deviceAddress, String userSerialNo);

        /**
         * Is telephone call allowed *.
         *
         * @param deviceAddress
         *            that is trying to connect to this server.
         * @param userSerialNo
         *            that is trying to connect to this server.
         * @return true, if telephony-function is allowed.
         */
        boolean isCallAllowed(String deviceAddress, String userSerialNo);

        /**
         * Checks if Tethering is allowed on this device.
         *
         * @return true, if tethering functionality is allowed on this device.
         */
        boolean isTetheringAllowed();

        /**
         * Updates a flag for white list of an application.
         *
         * @param deviceAddress
         *            that is trying to connect to this server.
         * @param userSerialNo
         *            that is trying to connect to this server.
         * @param pkgName
         *            The target for checking.
         * @param isChecked
         *            The value of checking. If this value is true, the target
         *            application is in the white list, otherwise, it is out of
         *            the list.
         */
        void onUpdateAppNotificationCheckedList(String deviceAddress, String userSerialNo, String pkgName,
                boolean isChecked);

        /**
         * Resolves the device address of the remote host.
         *
         * @param ipAddress
         *            that is trying to connect to this server.
         * @param pxluser
         *            The user serial number sent by the remote host.
         * @return The device address of the specified host, or null if it is
         *         unknown.
         */
        String getDeviceAddress(String ipAddress, String pxluser);

        /**
         * This method checks target device's authentication qualifications is
         * available for this device.
         *
         * @param deviceAddress
         *            that is trying to connect to this server.
         * @param userSerialNo
         *            that is trying to connect to this server.
         * @return true if the device is available to be connected with.
         */
        boolean accessCheck(String deviceAddress, String userSerialNo);

        /**
         * Retrieves the secret key of device which is specified by a user
         * serial no on a given device address.
         *
         * @param deviceAddress
         *            system-wide secret key can be got from this device.
         * @param userSerialNo
         *            system-wide secret key can be got from this device.
         * @return The secret key within the specified device.
         * @see #getDeviceAddress(String, String)
         */
        String getSecretKey(String deviceAddress, String userSerialNo);
    };

    private Context mContext = null;
    private String mPxlUser = null;
    private String mDeviceAddress = null;
    private String mSecretKey = null;
    /**
     * These fields hold the state of the last handled request, so one instance should not serve
     * two requests at once.
     */
    private Callback mCallback = null;

    ServerUtil(Context context) {
        this.mContext = context;
    }

    /**
     * Returns and creates an instance of {@link ServerUtil}.
     *
     * @return The instance of {@link ServerUtil}.
     * @throws IllegalArgumentException if no stub is set and context is null.
     */
    public static ServerUtil getInstance(Context context) {
        XlLog.d(SUB_TAG, "getInstance : " + sStubServerUtil);
        if (sStubServerUtil != null) {
            return sStubServerUtil;
        }
        if (context == null) {
            throw new IllegalArgumentException("Invalid parameter.");
        }
        return new ServerUtil(context);
    }

    /**
     * Performs a public API from a client.
     *
     * @param wifiServer
     *            the connection to the client.
     * @param callback
     *            the callback used for checking the client.
     * @param handlerList
     *            the handlers with the paths they serve.
     * @return SUCCEEDED if the request was handled, otherwise the error result.
     */
    public Result handleRequest(WifiServer wifiServer, Callback callback,
            List<Pair<String, HttpHandler>> handlerList) {

        XlLog.d(SUB_TAG, "handleRequest");
        mCallback = callback;

        HttpReq httpReq = null;
        HttpResp httpResp = new HttpResp();
        try {
            InputStream is = wifiServer.getInputStream();
            OutputStream os = wifiServer.getOutputStream();

            // The request is read on until the length that its headers announce has been
            // received, however many packets it arrives in.
            byte[] requestMessageBytes = new byte[2048];
            int readlen = is.read(requestMessageBytes);
            // A return of -1 means the peer closed the stream, and 0 means no data was read; both
            // count as I/O failures.
            if (readlen <= 0) {
                XlLog.d(SUB_TAG, "readlen: [" + readlen + "]");
                return Result.IO_ERROR;
            }

            String requestMessage = HttpReq.readWhole(is, requestMessageBytes, readlen);
            XlLog.d(SUB_TAG, "request message: [" + requestMessage + "]");
            BufferedReader reader = new BufferedReader(new StringReader(requestMessage),
                    requestMessage.length());

            httpReq = HttpReq.parse(reader);
            if (httpReq == null) {
                XlLog.w("received an invalid request");
                return Result.HTTP_ERROR;
            }

            XlLog.d(SUB_TAG, "method=[" + httpReq.method + "], path=[" + httpReq.pathAndQuery + "]");

            // device check
            mPxlUser = httpReq.headers.get("PXL-User");
            // A missing PXL-User header means user serial "0".
            if (mPxlUser == null) {
                mPxlUser = "0";
            }
            // The peer must map to a known device address through its IP address and user; an
            // unknown peer is dropped without any reply.
            mDeviceAddress = mCallback.getDeviceAddress(wifiServer.getRemoteIpAddress(), mPxlUser);
            if (mDeviceAddress == null) {
                XlLog.d(SUB_TAG, "start device address is null");
                return Result.IO_ERROR;
            }

            // The secret key is looked up before the access check, so getSecretKey() holds a value
            // even when access is refused.
            mSecretKey = mCallback.getSecretKey(mDeviceAddress, mPxlUser);

            boolean isAccess = mCallback.accessCheck(mDeviceAddress, mPxlUser);
            if (!isAccess) {
                XlLog.d(SUB_TAG, "unregistered device is being connected");
                String response = MessageUtil
                        .composeStatusCodeOnlyResponse(HttpURLConnection.HTTP_FORBIDDEN);
                if (response != null) {
                    os.write(response.getBytes("UTF-8"));
                    os.flush();
                }
                return Result.NOT_PAIRED_DEVICE;
            }

            boolean isDone = false;
            for (Pair<String, HttpHandler> pathAndHandler : handlerList) {
                // Handlers are matched by path prefix in list order, so a shorter prefix placed
                // earlier takes requests meant for later handlers.
                if (!httpReq.pathAndQuery.startsWith(pathAndHandler.first)) {
                    continue;
                }
                // Only PUT and GET are dispatched; any other method leaves isDone false and ends
                // in a 400.
                if (httpReq.method.equals("PUT")) {
                    isDone = pathAndHandler.second.doPut(httpReq, httpResp);
                } else if (httpReq.method.equals("GET")) {
                    isDone = pathAndHandler.second.doGet(httpReq, httpResp);
                }
                // A handler that declines passes the request on to the next matching handler.
                if (!isDone) {
                    continue;
                }

                String response = httpResp.compose();
                // A response that cannot be composed is replaced with a 500.
                if (response == null) {
                    response = MessageUtil
                            .composeStatusCodeOnlyResponse(HttpURLConnection.HTTP_INTERNAL_ERROR);
                }
                if (response != null) {
                    os.write(response.getBytes("UTF-8"));
                    os.flush();
                }
                break;
            }
            // When no handler accepts the request, a 400 is written and OTHER_ERROR is returned.
            if (!isDone) {
                String response = MessageUtil
                        .composeStatusCodeOnlyResponse(HttpURLConnection.HTTP_BAD_REQUEST);
                if (response != null) {
                    os.write(response.getBytes("UTF-8"));
                    os.flush();
                }
                return Result.OTHER_ERROR;

            }
        } catch (IOException ioe) {
            XlLog.d(SUB_TAG, "wifi server I/O error", ioe);
            return Result.IO_ERROR;
        }
        XlLog.d(SUB_TAG, "handleRequest: exiting...");
        return Result.SUCCEEDED;
    }

    /**
     * Returns user device address of remote host.
     *
     * @return user device address of remote host.
     */
    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    /**
     * Returns user serial number of remote host.
     *
     * @return user serial number of remote host.
     */
    public String getUserSerialNo() {
        return mPxlUser;
    }

    /**
     * Returns secret key of remote host.
     *
     * @return secret key of remote host.
     */
    public String getSecretKey() {
        return mSecretKey;
    }

    /**
     * Register client information on auto pairing.
     * @param clientInfo The remote client information.
     */
    public void registerClientInfo(ClientInfoForAutoPairing clientInfo) {
        XlLog.d(SUB_TAG, "registerClientInfo: " + clientInfo);

        XperiaLinkServiceImpl.ConnectionInfoImpl connInfo = new XperiaLinkServiceImpl.ConnectionInfoImpl(clientInfo.btAddress,
                clientInfo.userSerialNo);
        connInfo.secretKey = clientInfo.secretKey;
        connInfo.productName = clientInfo.productName;
        connInfo.connectionName = clientInfo.productName;
        connInfo.uuid = clientInfo.uuid;
        connInfo.version = clientInfo.version;

        SharedPreferences sharedPrefs = mContext.getSharedPreferences(
                "xperia_link_paired_connections",
                Context.MODE_PRIVATE);
        boolean existDeviceAddress = false;
        // Paired devices are kept as one comma-joined list of device-user ids. A leading empty
        // entry, from appending to "", is harmless because it never matches.
        String clustor = sharedPrefs.getString(
                "cluster-device-address", "");
        String[] deviceAddresses = clustor.split(",", 0);

        // split always returns at least one element, so this check always passes.
        if (deviceAddresses.length != 0) {
            for (String deviceAddress : deviceAddresses) {
                XlLog.d(SUB_TAG, "deviceAddress connInfo: " + deviceAddress);
                if (deviceAddress != null
                        && deviceAddress.equals(XperiaLinkUtility.getDeviceUserId(
                                connInfo.deviceAddress, connInfo.userSerialNo))) {
                    existDeviceAddress = true;
                    break;
                }
            } // end for
        } // end if

        SharedPreferences.Editor editor = sharedPrefs.edit();
        String deviceUserId = XperiaLinkUtility.getDeviceUserId(connInfo.deviceAddress,
                connInfo.userSerialNo);

        // A new device gets a full record. A known device only has its secret key replaced,
        // keeping its name and version.
        if (!existDeviceAddress) {
            editor.putString("cluster-device-address",
                    clustor + "," + deviceUserId);
            XlLog.d(SUB_TAG, "saveConnectionInfoToSharedPrefs clustor putString: " + clustor + ","
                    + deviceUserId);

            editor.putString("ProductName-"
                    + deviceUserId, connInfo.productName);

            editor.putString("UUID-" + deviceUserId,
                    connInfo.uuid);
            editor.putString("SecretKey-" + deviceUserId,
                    connInfo.secretKey);
            editor.putString("ConnectionName-"
                    + deviceUserId, connInfo.connectionName);

            // The version packs major in the high byte and minor in the low byte; for example
            // 0x0203 becomes major 2, minor 3.
            editor.putInt("major-version-" + deviceUserId,
                    (connInfo.version >> 8));
            editor.putInt("minor-version-" + deviceUserId,
                    (connInfo.version & 0x00FF));

            // Pairing a new device turns remote internet access on for all devices, since the key
            // is shared.
            editor.putBoolean("RemoteInternetAccess", true);
        } else {
            editor.putString("SecretKey-" + deviceUserId,
                    connInfo.secretKey);
        } // end if
        // commit writes synchronously, so the record is on disk before this method returns.
        editor.commit();
    }
}
