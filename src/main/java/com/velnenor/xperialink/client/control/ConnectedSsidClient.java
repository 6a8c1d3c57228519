package com.velnenor.xperialink.client.control;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.common.BluetoothClient;
import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkConstants;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.HomeNetwork;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;

import javax.crypto.Cipher;

/**
 * Client for requesting to get the connected Ssid of server.
 */
public class ConnectedSsidClient {

    /** TAG. */
    private static final String SUB_TAG = "[ConnectedSsidClient] ";

    /** Instance. */
    private static ConnectedSsidClient sStub = null;

    /** Target device. */
    private String mTargetDevice = null;

    /** Service context. */
    private Context mContext = null;

    /** The secret Key. */
    private String mSecretKey = null;

    /** The on listener. */
    private OnListener mOnListener;

    /**
     * constructor.
     * @param context service context
     * @param address The remote device address
     * @param secretKey the secret Key
     */
    ConnectedSsidClient(final Context context, final String address, final String secretKey) {
        XlLog.d("[ConnectedSsidClient] ", "constructor");
        mContext = context;
        mTargetDevice = address;
        mSecretKey = secretKey;
    }

    /**
     * getting the instance.
     * @param context the context
     * @param address the remote address
     * @param secretKey the secretKey
     * @return the instance
     */
    public static ConnectedSsidClient getConnectedSsidClient(final Context context,
            final String address, final String secretKey) {
        XlLog.d("[ConnectedSsidClient] ", "getConnectedSsidClient");
        ConnectedSsidClient info = null;
        if (sStub != null) {
            XlLog.d("[ConnectedSsidClient] ", "return sStub");
            info = sStub;
        } else {
            XlLog.d("[ConnectedSsidClient] ", "new ConnectedSsidClient");
            info = new ConnectedSsidClient(context, address, secretKey);
        }
        return info;
    }

    /**
     * Gets the server connected Ssid.
     * @return The result
     */
    public ConnectedSsidResult getServerConnectedSsid() {
        XlLog.d("[ConnectedSsidClient] ", "getServerConnectedSsid");

        BluetoothClient client = null;
        try {
            client = BluetoothClient.getBluetoothClient(mTargetDevice,
                    XperiaLinkConstants.CONTROL_SERVICE_UUID, mContext);
            // do not enable Bluetooth automatically.
            client.setAutoEnable(false);
            int btResult = client.connect();
            // 1: connected
            if (btResult != BluetoothClient.SUCCEEDED) {
                return ConnectedSsidResult.OTHER_ERROR;
            }

            InputStream is = client.getInputStream();
            OutputStream os = client.getOutputStream();

            // request
            String requestMessage = MessageUtil.composeGetServerConnectedSsidRequest();
            XlLog.d(SUB_TAG, "request message: [" + requestMessage + "]");
            try {
                os.write(requestMessage.getBytes("UTF-8"));
                os.flush();

                // response
                byte[] respMessageBytes = new byte[2024];
                int readlen = 0;
                readlen = is.read(respMessageBytes);
                if (readlen < 0) {
                    XlLog.w("bluetooth stream closed before response");
                    return ConnectedSsidResult.BLUETOOTH_CONNECT_TIMEOUT;
                }
                String responseMessage = HttpReq.readWhole(is, respMessageBytes, readlen);
                XlLog.d(SUB_TAG, "response message: [" + responseMessage + "]");

                // parse
                BufferedReader reader = new BufferedReader(new StringReader(
                        responseMessage));
                HttpResp httpResp = HttpResp.parse(reader);
                if (httpResp == null) {
                    XlLog.w("received invalid response to get server connected ssid");
                    return ConnectedSsidResult.INVALID_MESSAGE_RECEIVED;
                }

                if (httpResp.statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR
                        || httpResp.statusCode == HttpURLConnection.HTTP_FORBIDDEN
                        || httpResp.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    XlLog.w("failed to get server connected ssid with invalid status code: " + httpResp.statusCode);
                    return ConnectedSsidResult.OTHER_ERROR;
                }
                // decrypt the response message body

                String br = CipherUtil.getCipherStringForControlMessage(Cipher.DECRYPT_MODE, mSecretKey,
                        httpResp.body);
                XlLog.d(SUB_TAG, "  control message resp" + br);

                Gson gson = new Gson();
                HomeNetwork resp = null;

                resp = gson.fromJson(br, HomeNetwork.class);

                if (resp == null) {
                    return ConnectedSsidResult.INVALID_MESSAGE_RECEIVED;
                }

                if (mOnListener != null) {
                    mOnListener.onGetServerConnectedSsid(mTargetDevice, resp);
                }

            } catch (IOException e) {
                XlLog.w("bluetooth I/O error", e);
                return ConnectedSsidResult.BLUETOOTH_CONNECT_TIMEOUT;
            } catch (JsonSyntaxException e) {
                XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                return ConnectedSsidResult.INVALID_MESSAGE_RECEIVED;
            }
        } finally {
            XlLog.d(SUB_TAG, "getServerConnectedSsid: exiting...");
            if (client != null) {
                client.close();
            }
        }

        return ConnectedSsidResult.SUCCEEDED;
    }

    /**
     * Listener to be invoked when connected Ssid information is received from
     * server.
     */
    public interface OnListener {
        /**
         * Notified when connected Ssid information is received from server.
         * @param targetDevice the target device
         * @param resp the response body from the server
         */
        void onGetServerConnectedSsid(String targetDevice, HomeNetwork resp);
    }

    /**
     * set to OnListener(Control).
     * @param listener the listener
     */
    public void setOnListener(final OnListener listener) {
        mOnListener = listener;
    }

    /**
     * connected Ssid result.
     */
    public static enum ConnectedSsidResult {
        /** successfully. */
        SUCCEEDED,
        /** failed as Bluetooth connecting time out. */
        BLUETOOTH_CONNECT_TIMEOUT,
        /** the client side receives incorrect or invalid response message. */
        INVALID_MESSAGE_RECEIVED,
        /** other errors. */
        OTHER_ERROR
    }
}
