/*
 * Runs a blocking accept loop that serves one HTTP request per connection and turns encrypted
 * notification updates from a paired peer into callback events. start() registers the notification
 * handler, then repeatedly opens a WifiServer on the given port, waits for a peer and maps its IP
 * address to a device address and secret key through the callback. It stores those in fields, then
 * reads the request and checks the sender's access. PUT requests under a registered path go to
 * NotificationHandler, which decrypts and parses the body. stop() is meant to be called from
 * another thread: it sets the stop flag and closes the current server to end the wait.
 */
package com.velnenor.xperialink.client.notification;

import android.content.Context;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.http.HttpHandler;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.AppNotificationInfo;
import com.velnenor.xperialink.common.wifi.WifiServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

/**
 *  This class waits for notification application information from the server.
 *  And when receive the information, then notify the change to callback.
 */
public class AppNotificationServer {

    /**
     *  This class defines a set of error codes which can be returned by
     *  the request handling.
     */
    public enum NotificationResult {
        SUCCEEDED,
        WIFI_NOT_AVAILABLE,
        INVALID_PORT_NUMBER,
        HTTP_ERROR,
        IO_ERROR,
        OTHER_ERROR,
        CANCELED,
        INVALID_MESSAGE_RECEIVED,
        NOT_PAIRED_DEVICE
    }

    /**
     *  A callback interface of {@link AppNotificationServer}
     */
    public interface Callback {
        /** get device address of server specified by remote IP address. */
        String getDeviceAddress(String remoteIpAddress);

        /** get secret key of server specified by deviceAddress. */
        String getSecretKey(String deviceAddress);

        /** called when application notification information change received. */
        void onAppNotificationChanged(String deviceAddress, AppNotificationInfo notification);

        /** check the request device is having the access right or not.  */
        boolean accessCheck(String deviceAddress, String pxlUserId);
    }

    private static final String SUB_TAG = "[Client]["
            + AppNotificationServer.class.getSimpleName() + "] ";

    /** Preset AppNotificationServer instance returned by getInstance, if any */
    private static AppNotificationServer sStubAppNotificationServer = null;

    /** The application context */
    private Context mContext = null;

    /**
     * Path prefixes paired with the handler for them, scanned in order by handleRequest; each call
     * to start() appends one more entry.
     */
    private List<Pair<String, HttpHandler>> mHandlerList = new ArrayList<Pair<String, HttpHandler>>();

    /**
     * Volatile because stop() writes it from another thread while start() is looping on it.
     */
    private volatile boolean mStopped = false;

    /**
     * Volatile because stop() reads and closes it from another thread while start() replaces it on
     * each iteration.
     */
    private volatile WifiServer mWifiServer = null;

    /** The callback to receive results */
    private Callback mCallback = null;

    /**
     * Device address of the peer on the current connection, set in start() before handleRequest
     * and read by NotificationHandler.doPut.
     */
    private String mDeviceAddress = null;

    /**
     * Secret key for mDeviceAddress, fetched once per connection and used by doPut to decrypt the
     * request body.
     */
    private String mSecretKey = null;

    /**
     * Package-private, so code outside this package obtains instances through getInstance.
     */
    AppNotificationServer(Context context) {
        mContext = context;
    }

    /**
     * Non-static inner class so it can read the outer instance's key, device address, callback and
     * server for the connection being handled.
     */
    public class NotificationHandler extends HttpHandler {
        private final String SUB_TAG = "[" + NotificationHandler.class.getSimpleName() + "]["
                + NotificationHandler.class.getSimpleName() + "] ";

        @Override
        public boolean doPut(HttpReq httpReq, HttpResp httpResp) {
            XlLog.d(SUB_TAG, "doPut secretKey " + (mSecretKey != null ? "set" : "null"));
            XlLog.d(SUB_TAG, "doPut RemoteIpAddress " + mWifiServer.getRemoteIpAddress());
            String msgString = httpReq.body;
            // The body arrives encrypted with the per-device key looked up in start(), and
            // decryption happens before any JSON parsing.
            String decStr = CipherUtil.getCipherStringForControlMessage(Cipher.DECRYPT_MODE,
                    mSecretKey, msgString);
            XlLog.d(SUB_TAG, "notification post req: " + decStr);
            Gson gson = new Gson();
            AppNotificationInfo appNotificationInfo = null;
            try {
                appNotificationInfo = gson.fromJson(decStr, AppNotificationInfo.class);
            } catch (JsonSyntaxException e) {
                XlLog.d(SUB_TAG,"JsonSyntaxException : " + e);
                // Returning true still marks the request as served, so handleRequest does not
                // report OTHER_ERROR for unparsable JSON.
                return true;
            }
            String srcPxlVersion = httpReq.headers.get("PXL-Version");

            // The parsed notification reaches the callback only when the request carries a
            // PXL-Version header; otherwise it is dropped and the request still counts as served.
            if ((srcPxlVersion != null) && (mCallback!= null)) {
                mCallback.onAppNotificationChanged(mDeviceAddress, appNotificationInfo);
            }
            return true;
        }
    }

    /**
     * Gets the instance of the {@link AppNotificationServer} class.
     *
     * @param context
     *            The application context.
     * @return An instance of the {@link AppNotificationServer} class.
     */
    public static AppNotificationServer getInstance(Context context) {
        XlLog.d(SUB_TAG, "getInstance : " + sStubAppNotificationServer);
        // A preset instance takes precedence and is returned without checking the context.
        if (sStubAppNotificationServer != null) {
            return sStubAppNotificationServer;
        }

        if (context == null) {
            throw new IllegalArgumentException("Invalid parameter.");
        }
        // Without a preset, every call builds a fresh instance, so instances share no state.
        return new AppNotificationServer(context);
    }

    /**
     * Waits for connections in a loop and handles each received request
     * until stopped.
     *
     * @param portNumber
     *            The port number to be used to connect the server.
     * @param callback
     *            To receive results.
     */
    public void start(int portNumber, Callback callback) {
        // With no callback, no handler is registered and the method returns without opening a
        // server.
        if (callback == null) {
            XlLog.d(SUB_TAG, "start No callback");
            return;
        }
        mHandlerList.add(new Pair<String, HttpHandler>("/notification/app-notification-changed-req",
                new NotificationHandler()));
        mCallback = callback;
        mStopped = false;
        // Each iteration closes the previous server and opens a new one on the same port, so
        // exactly one connection is served per pass.
        while (!mStopped) {
            if (null != mWifiServer) {
                mWifiServer.close();
                mWifiServer = null;
            }

            mWifiServer = WifiServer.getWifiServer(mContext, portNumber);
            // Rechecked because stop() may have run while the server was being created and found
            // no server to close.
            if (mStopped) {
                break;
            }
            int wifiResult = mWifiServer.waitForConnect(0);
            if (wifiResult == WifiServer.SUCCEEDED) {
                if (!mStopped) {
                    mDeviceAddress = mCallback.getDeviceAddress(mWifiServer.getRemoteIpAddress());
                    // Peers the callback cannot map to a device address are never read from; the
                    // next iteration closes the server.
                    if (mDeviceAddress != null) {
                        mSecretKey = mCallback.getSecretKey(mDeviceAddress);
                        handleRequest(mDeviceAddress);
                    }
                }
            } else {
                XlLog.d(SUB_TAG, "wifiResult : " + wifiResult);
            }
        }
        // Runs only after stop(); clears the callback and address so a later start() begins
        // without them.
        if (null != mWifiServer) {
            mWifiServer.close();
            mWifiServer = null;
        }
        mCallback = null;
        mDeviceAddress = null;
    }

    /**
     * Stops waiting for connections and frees resources which have been used
     * in the class.
     */
    public boolean stop() {
        XlLog.d(SUB_TAG, "stop");
        mStopped = true;
        // Copied into a local so the null check and close act on the same object, even if start()
        // replaces the field concurrently.
        WifiServer wifiServer = mWifiServer;
        if (null != wifiServer) {
            wifiServer.close();
        }
        return true;
    }

    private NotificationResult handleRequest(String deviceAddress) {
        XlLog.d(SUB_TAG, "handleRequest");
        HttpResp httpResp = new HttpResp();

        try {
            InputStream is = mWifiServer.getInputStream();

            String reqMessage;
            String requestMessage;
            int contentLength;
            // Fixed 512000-byte buffer; a request longer than this is cut off at the buffer size.
            byte[] requestMessageBytes = new byte[512000];

            int readLen = 0;
            int totalReadLen = 0;

            // Reads until end of stream, a full buffer, or until the total bytes read reach the
            // Content-Length parsed from the headers received so far. The total includes the
            // header bytes.
            while (totalReadLen < requestMessageBytes.length) {
                readLen = is.read(requestMessageBytes, totalReadLen, requestMessageBytes.length
                        - totalReadLen);
                if (readLen == -1) {
                    break;
                }
                totalReadLen += readLen;

                // Check if entire message has been received or not.
                reqMessage = new String(requestMessageBytes, 0, totalReadLen, "UTF-8");
                contentLength = HttpReq
                        .getContentLength(new BufferedReader(new StringReader(reqMessage),
                                totalReadLen));
                XlLog.d(SUB_TAG, "content length : " + totalReadLen + " : " + contentLength);
                if (totalReadLen >= contentLength) {
                    break;
                }
            }

            readLen = totalReadLen;

            // Zero bytes means the peer closed before sending anything.
            if (readLen <= 0) {
                XlLog.d(SUB_TAG, "readLen: [" + readLen + "]");
                return NotificationResult.IO_ERROR;
            }

            requestMessage = new String(requestMessageBytes, 0, readLen, "UTF-8");

            XlLog.d(SUB_TAG, "request message: [" + requestMessage + "]");

            HttpReq httpReq = HttpReq.parse(new BufferedReader(new StringReader(requestMessage),
                    readLen));

            if (null == httpReq) {
                XlLog.w("received an invalid request");
                return NotificationResult.HTTP_ERROR;
            }

            XlLog.d(SUB_TAG, "method=[" + httpReq.method + "], path=[" + httpReq.pathAndQuery + "]");

            // A request without a PXL-User header is checked against the local user's serial
            // number instead.
            String srcUserId = httpReq.headers.get("PXL-User");
            if (srcUserId == null) {
                srcUserId = XperiaLinkUtility.getUserSerialNo();
            }

            // mCallback is set by start() before the loop, so during normal serving the access
            // check always runs.
            if (mCallback != null) {
                if (mCallback.accessCheck(deviceAddress, srcUserId) == false) {
                    XlLog.w("unregistered device is being connected");
                    return NotificationResult.NOT_PAIRED_DEVICE;
                }
            }

            boolean requestMethodServed = false;
            // Every handler whose prefix matches is called, not just the first, and
            // requestMethodServed keeps the result of the last PUT dispatch. Other methods are
            // never dispatched.
            for (Pair<String, HttpHandler> pathAndHandler : mHandlerList) {
                if (httpReq.pathAndQuery.startsWith(pathAndHandler.first)) {
                    if (httpReq.method.equals("PUT")) {
                        requestMethodServed = pathAndHandler.second.doPut(httpReq, httpResp);
                    }
                }
            }

            // No matching PUT handler, or a handler returning false, ends as OTHER_ERROR.
            if (!requestMethodServed) {
                return NotificationResult.OTHER_ERROR;
            }

        } catch (IOException e) {
            XlLog.d(SUB_TAG, "wifi server I/O error", e);
            return NotificationResult.IO_ERROR;
        }
        XlLog.d(SUB_TAG, "handleRequest: exiting...");
        return NotificationResult.SUCCEEDED;
    }
}
