/*
 * Asks a paired Bluetooth device two yes/no questions, whether screen mirroring is permitted and
 * what its home network status is, and reports each answer through a listener. The public request
 * methods pack the device address and secret key into a message posted to a worker handler that
 * start creates, so start must run before either request. The handler opens a Bluetooth
 * connection, writes a request, reads an HTTP-style reply, decrypts its body with the secret key
 * and parses a JSON boolean, then fires the matching update callback. A non-SUCCEEDED outcome goes
 * to the matching error callback, after which the worker thread is shut down if nothing else is
 * queued. mLockObject guards the handler and thread references, which callers and the worker
 * thread share.
 */
package com.velnenor.xperialink.client.mirroring;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.common.BluetoothClient;
import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkConstants;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.HomeNetwork;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.crypto.Cipher;

public class ScreenMirroringClient {

    /** PRIVATE VALUES */
    /** Constant */
    private static final String SUB_TAG = "["
            + ScreenMirroringClient.class.getSimpleName() + "] ";
    /**
     * Retry count handed to BluetoothClient.connect for every request.
     */
    private static final int SCREEN_MIRRORING_BT_CONNECT_RETRY_NUM = 2;
    /**
     * Stub instance: when set, getScreenMirroring hands it back instead of building a new client.
     */
    private static ScreenMirroringClient sStubScreenMirroring = null;

    private Context mContext = null;
    private OnListener mOnListener;
    private ScreenMirroringHandler mHandler = null;
    private HandlerThread mHandlerThread = null;
    /**
     * Guards mHandler and mHandlerThread, which start creates, the request methods read and
     * closeHandler clears from the worker thread.
     */
    private Object mLockObject = new Object();

    /**
     * Outcome of one request; anything but SUCCEEDED goes to the listener's error callback. In
     * this class only SUCCEEDED, OTHER_ERROR, INVALID_MESSAGE_RECEIVED and
     * BLUETOOTH_CONNECT_TIMEOUT are ever produced.
     */
    public enum MirroringResult {
        SUCCEEDED,    // Operation is successfully finished.
        BLUETOOTH_CONNECT_TIMEOUT,    // Bluetooth connection is timeout.
        INVALID_MESSAGE_RECEIVED,    // Invalid message is received.
        SCREEN_MIRRORING_NOT_ALLOWED,     // Screen mirroring on is not allowed by server.
        SCREEN_MIRRORING_NOT_AVAILABLE,    // Screen mirroring is not available
        SCREEN_MIRRORING_ALREADY_STARTED,    // Screen mirroring is already started by server.
        CANNOT_START_SCREEN_MIRRORING,    // Cannot start screen mirroring.
        OTHER_ERROR,    // Other error.
    }

    /**
     * All callbacks run on the worker thread, not the caller's. Update callbacks carry the
     * decrypted boolean, and error callbacks carry a non-SUCCEEDED result.
     */
    public static interface OnListener {
        void onGetScreenMirroringStatusError(String deviceAddress,
                MirroringResult error);

        void onScreenMirroringUpdate(String deviceAddress, boolean allowed);

        void onGetHomeNetworkStatusError(String deviceAddress,
                MirroringResult error);

        void onScreenMirroringHomeNetworkUpdate(String addr, boolean readyToMiracast);
    }

    /**
     * Package-private, so outside callers go through getScreenMirroring. The context is needed
     * later to open the Bluetooth client and to read the Wi-Fi server address for the home network
     * request.
     */
    ScreenMirroringClient(Context context) {
        XlLog.d(SUB_TAG, "Constructor");
        if (context == null) {
            throw new IllegalArgumentException("invalid parameter");
        }
        mContext = context;
    }

    /**
     * Without a stub, each call builds a separate client with its own worker thread, so callers
     * must keep the returned instance to reuse it.
     */
    public static ScreenMirroringClient getScreenMirroring(Context context) {
        XlLog.d(SUB_TAG, "getScreenMirroring");
        return (sStubScreenMirroring != null) ? sStubScreenMirroring
                : new ScreenMirroringClient(context);
    }

    /**
     * Does nothing while a handler exists; once closeHandler has cleared it, calling again starts
     * a fresh thread. Both request methods dereference mHandler, so this must come first.
     */
    public void start() {
        XlLog.d(SUB_TAG, "start");
        synchronized (mLockObject) {
            if (mHandler == null) {
                XlLog.d(SUB_TAG, "mHandler is null");

                mHandlerThread = new HandlerThread("ScreenMirroring");
                mHandlerThread.start();
                mHandler = new ScreenMirroringHandler(mHandlerThread.getLooper());
            }
        }
    }

    /**
     * API to get ScreenMirroring Status
     * @param deviceAddress
     */
    public void getScreenMirroringPermission(String deviceAddress, String secretKey) {
        XlLog.d(SUB_TAG, "getServerScreenMirroringStatus : " + deviceAddress);
        synchronized (mLockObject) {
            // handleMessage reads these back by index, address at 0 and key at 1, so the order
            // matters.
            Object[] obj = { deviceAddress, secretKey };
            // Requests queue and run one at a time in posting order on the worker thread; this
            // call returns before any result exists.
            mHandler.obtainMessage(ScreenMirroringHandler.MSG_GET_SCREEN_MIRRORING_PERMISSION, obj)
                    .sendToTarget();
        }
    }
    /**
     * API to get home network status
     * @param deviceAddress
     */
    public void getHomeNetworkStatus(String deviceAddress, String secretKey) {
        XlLog.d(SUB_TAG, "getHomeNetworkStatus : " + deviceAddress);
        synchronized (mLockObject) {
            Object[] obj = { deviceAddress, secretKey };
            mHandler.obtainMessage(ScreenMirroringHandler.MSG_GET_HOME_NETWORK_STATUS, obj)
                    .sendToTarget();
        }
    }


    /**
     * close handler
     */
    private void closeHandler() {
        // The references are dropped only when no request of either kind is still queued, so
        // pending work is not stranded. The thread is quit and forgotten, and start will then
        // create a new one.
        synchronized (mLockObject) {
            if ((mHandler != null)
                    && (mHandler
                            .hasMessages(ScreenMirroringHandler.MSG_GET_SCREEN_MIRRORING_PERMISSION) == false)
                    && (mHandler.hasMessages(ScreenMirroringHandler.MSG_GET_HOME_NETWORK_STATUS) == false)) {
                mHandlerThread.quit();
                mHandlerThread = null;
                mHandler = null;
            }
        }
    }

    /**
     * Not synchronized; the worker reads the listener whenever it delivers a result.
     */
    public void setOnListener(OnListener l) {
        mOnListener = l;
    }

    /**
     * Runs on mHandlerThread's looper, so Bluetooth I/O never blocks the caller.
     */
    class ScreenMirroringHandler extends Handler {

        private static final int MSG_GET_SCREEN_MIRRORING_PERMISSION = 1;
        private static final int MSG_GET_HOME_NETWORK_STATUS = 2;

        public ScreenMirroringHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);
            // Both message kinds carry the same two-element Object[] built by the request methods.
            Object[] obj = (Object[]) msg.obj;
            String deviceAddress = (String) obj[0];
            String secretKey = (String) obj[1];
           if (msg.what == MSG_GET_SCREEN_MIRRORING_PERMISSION) {
                MirroringResult result = internalScreenMirroring("/ctrl/screen-mirroring-permission", deviceAddress, secretKey);
                // The request methods take the same lock, so they cannot post to the handler while
                // it is being torn down.
                synchronized (mLockObject) {
                    if (result != MirroringResult.SUCCEEDED) {
                        mOnListener.onGetScreenMirroringStatusError(deviceAddress, result);
                        // The thread is closed only after a failure; after a success it stays
                        // alive for further requests.
                        closeHandler();
                    }
                }
           } else if (msg.what == MSG_GET_HOME_NETWORK_STATUS) {
               MirroringResult result = internalScreenMirroring("/ctrl/home-network-status", deviceAddress, secretKey);
               synchronized (mLockObject) {
                   if (result != MirroringResult.SUCCEEDED) {
                       mOnListener.onGetHomeNetworkStatusError(deviceAddress, result);
                       closeHandler();
                   }
               }
           }
        }

        /**
         * messageType picks both the request body and which update callback fires. The finally
         * block closes the Bluetooth client on every path, early returns included.
         */
        private MirroringResult internalScreenMirroring(String messageType, String deviceAddress, String secretKey) {
            XlLog.d(SUB_TAG, "internalMirroring: " + deviceAddress);
            BluetoothClient btClient = null;
            MirroringResult result;
            try {
                btClient = BluetoothClient.getBluetoothClient(deviceAddress,
                        XperiaLinkConstants.CONTROL_SERVICE_UUID, ScreenMirroringClient.this.mContext);
                btClient.setAutoEnable(true);
                int ret = btClient.connect(SCREEN_MIRRORING_BT_CONNECT_RETRY_NUM);
                // 1 means the connection was established
                if (ret != 1) {
                    return MirroringResult.OTHER_ERROR;
                }

                InputStream is = btClient.getInputStream();
                OutputStream os = btClient.getOutputStream();

                // The permission request is the default body; for the home network path it is
                // replaced by one carrying this device's Wi-Fi server address and the secret key.
                String requestMessage = MessageUtil.composeGetScreenMirroringPermissionRequest();
                if(messageType.equals("/ctrl/home-network-status")){
                    HomeNetwork homeNw = new HomeNetwork();
                    homeNw.wifiServerIpAddress = XperiaLinkUtility.getWifiServerAddress(mContext);
                    requestMessage = MessageUtil.composeGetHomeNetworkStatusRequest(homeNw, secretKey);
                }
                XlLog.d(SUB_TAG, "request message: [" + requestMessage + "]");

                try {
                    os.write(requestMessage.getBytes("UTF-8"));
                    os.flush();
                    // The response is read on to its announced length, however many reads it
                    // takes.
                    byte[] respMessageBytes = new byte[2024];
                    int readlen = is.read(respMessageBytes);
                    // A read returning -1 at end of stream means no response was received.
                    if (readlen < 0) {
                        return MirroringResult.INVALID_MESSAGE_RECEIVED;
                    }
                    String responseMessage = HttpReq.readWhole(is, respMessageBytes, readlen);
                    XlLog.d(SUB_TAG, "response message: [" + responseMessage + "]");

                    // A null parse result means the reply was not a readable HTTP response.
                    HttpResp httpResp = HttpResp.parse(new BufferedReader(new StringReader(responseMessage)));
                    if (httpResp == null) {
                        XlLog.w("received invalid response to get mirroring permission");
                        return MirroringResult.INVALID_MESSAGE_RECEIVED;
                    }

                    // Only 400, 403 and 500 count as failures; any other status, for example 404,
                    // falls through to decrypting the body.
                    switch (httpResp.statusCode) {
                    case 500:
                    case 403:
                    case 400:
                        XlLog.w("failed to get mirroring permission with invalid status code: " + httpResp.statusCode);
                        return MirroringResult.OTHER_ERROR;
                    }

                    // The body is decrypted with the same secret key the request used; the
                    // plaintext is expected to be a JSON boolean such as true.
                    String resultJsonData = CipherUtil.getCipherStringForControlMessage(Cipher.DECRYPT_MODE, secretKey, httpResp.body);
                    XlLog.d(SUB_TAG, "  control message resp : " + resultJsonData);
                    Gson gson = new Gson();
                    if(messageType.equals("/ctrl/screen-mirroring-permission")){
                        // If the plaintext is the JSON literal null, Gson returns null, no
                        // callback fires, and the result is still SUCCEEDED.
                        Boolean status = gson.fromJson(resultJsonData, Boolean.class);
                        if (mOnListener != null && status != null){
                            mOnListener.onScreenMirroringUpdate(deviceAddress, status.booleanValue());
                        }
                    }else if(messageType.equals("/ctrl/home-network-status")){
                        Boolean status = gson.fromJson(resultJsonData, Boolean.class);
                        if (mOnListener != null && status != null){
                            mOnListener.onScreenMirroringHomeNetworkUpdate(deviceAddress, status.booleanValue());
                        }
                    }
                } catch (IOException e) {
                    // Any I/O failure while writing or reading is reported as a Bluetooth timeout.
                    XlLog.d(SUB_TAG, "IOException: " + e);
                    return MirroringResult.BLUETOOTH_CONNECT_TIMEOUT;
                } catch (JsonSyntaxException e) {
                    XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                    return MirroringResult.INVALID_MESSAGE_RECEIVED;
                }
                // Reached only when a reply was parsed and not rejected, whether or not a callback
                // fired.
                result = MirroringResult.SUCCEEDED;
            } finally {
                XlLog.d(SUB_TAG, "internalMirroring: exiting...");
                if (btClient != null) {
                    btClient.close();
                }
            }
            return result;
        }
    }
}
