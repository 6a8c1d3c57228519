/*
 * Runs a blocking accept loop on a Wi-Fi server socket. Each connection from a device carries one
 * HTTP request, and call-status updates from those requests are passed to a Callback. start
 * registers the PUT handler for the status path and then loops. In each pass it opens a WifiServer
 * on the given port, waits for a connection, maps the remote IP to a device address through the
 * callback and serves one request. stop, called from another thread, sets the volatile stop flag
 * and closes the current server so the loop can exit. The callback, the device address and the
 * current server are fields shared by the loop, stop and the inner handler, and each request reads
 * them when it runs.
 */
package com.velnenor.xperialink.client.call;

import android.content.Context;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.http.HttpHandler;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.CallRecord;
import com.velnenor.xperialink.common.wifi.WifiServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Server for receiving call.
 */
public class CallServer {
    /** Debug information. */
    private static final String SUB_TAG = "[Client][" + CallServer.class.getSimpleName() + "] ";

    /** Singleton. */
    private static CallServer sStubCallServer = null;

    /** Service Context. */
    private Context mContext = null;

    /** HTTP request handler. <path + query, handler>. */
    private List<Pair<String, HttpHandler>> mHandlerList = new ArrayList<Pair<String, HttpHandler>>();

    /** true:Call Server closed. */
    private volatile boolean mStopped = false;
    /** WifiServer. */
    private volatile WifiServer mWifiServer = null;

    /** The listener for the call record. */
    private volatile Callback mCallback = null;

    /** The remote device address. */
    private String mDeviceAddress = null;

    /**
     * CallServer constructor.
     * @param context The application context
     */
    /* package */CallServer(final Context context) {
        // Kept only so start can open a WifiServer with it.
        mContext = context;
    }

    /**
     * Return a instance of CallServer class.
     * @param context The application context
     * @return a instance of CallServer
     */
    public static CallServer getInstance(final Context context) {
        XlLog.d(SUB_TAG, "getInstance : " + sStubCallServer);

        CallServer callServer = null;
        // A stored instance is returned as is. Only the branch that builds a new instance needs a
        // non-null context, so a null context throws IllegalArgumentException only when nothing is
        // stored.
        if (sStubCallServer != null) {
            callServer = sStubCallServer;
        } else {
            if (context == null) {
                throw new IllegalArgumentException("Invalid parameter.");
            }
            callServer = new CallServer(context);
        }
        return callServer;
    }

    /**
     * Starts sever and requests connection to client.
     * @param portNumber the port number for Wi-Fi server
     * @param callback the remote whether it is registered device
     */
    public void start(final int portNumber, final Callback callback) {

        // Without a callback the server can neither map device addresses nor check access, so
        // start returns at once and opens no socket.
        if (callback == null) {
            XlLog.d(SUB_TAG, "start No callback");
            return;
        }
        // Handlers are kept in insertion order. handleRequest takes the first one whose path
        // prefix matches and whose doPut returns true, so an entry added by an earlier start call
        // is tried first.
        mHandlerList.add(new Pair<String, HttpHandler>("/call/change-call-status",
                new ChangeCallStatusHandler()));
        mCallback = callback;

        // Cleared before the loop so that a stop from an earlier run does not end this one.
        mStopped = false;

        int wifiResult;
        // Each pass closes the previous server and opens a fresh one, so every accepted connection
        // serves at most one request.
        while (!mStopped) {
            WifiServer server = mWifiServer;
            if (server != null) {
                server.close();
                mWifiServer = null;
            }
            server = WifiServer.getWifiServer(mContext, portNumber);
            mWifiServer = server;
            // Checked again after opening because stop may have run while getWifiServer was
            // working. Breaking here lets the cleanup after the loop close the server that was
            // just opened.
            if (mStopped) {
                break;
            }
            // Any result other than SUCCEEDED skips request handling. The loop then either opens a
            // new server or ends if the stop flag is set.
            wifiResult = server.waitForConnect(0);
            // 1: connected
            if (wifiResult == WifiServer.SUCCEEDED) {
                if (!mStopped) {
                    // A null address means the connection gets no response at all, and the next
                    // pass closes it.
                    String deviceAddress = callback.getDeviceAddress(server.getRemoteIpAddress());
                    // Stored so that ChangeCallStatusHandler looks up the secret key for the
                    // device on this connection.
                    mDeviceAddress = deviceAddress;
                    if (deviceAddress != null) {
                        handleRequest(deviceAddress);
                    }
                }
            } else {
                XlLog.d(SUB_TAG, "wifiResult : " + wifiResult);
                continue;
            }
        }
        // Releases the port when the loop ends through the break, including the case where stop
        // ran before the new server was stored in the field.
        WifiServer lastServer = mWifiServer;
        if (lastServer != null) {
            lastServer.close();
            mWifiServer = null;
        }
    }

    /**
     * Stops the CallServer.
     * @return true: success.
     */
    public boolean stop() {
        XlLog.d(SUB_TAG, "stop");
        // Set before closing the server so the loop sees the flag when its wait returns.
        mStopped = true;

        WifiServer server = mWifiServer;
        if (server != null) {
            server.close();
            mWifiServer = null;
        }
        // Initialization.
        mCallback = null;
        mDeviceAddress = null;

        return true;
    }

    /**
     * Reads one request from the connection and writes the HTTP response.
     * @param deviceAddress the deviceAddress
     * @return CallResult the result
     */
    private CallResult handleRequest(final String deviceAddress) {
        XlLog.d(SUB_TAG, "handleRequest");

        // Filled by the matching handler and composed into the reply.
        HttpResp httpResp = new HttpResp();
        try {
            WifiServer server = mWifiServer;
            if (server == null) {
                return CallResult.CANCELED;
            }
            InputStream is = server.getInputStream();
            OutputStream os = server.getOutputStream();

            // The first read takes at most 2048 bytes. That chunk, its length and the stream are
            // passed to HttpReq.readWhole, which returns the request text.
            byte[] requestMessageBytes = new byte[2048];
            int readlen = 0;
            readlen = is.read(requestMessageBytes);
            // A return of -1 means the peer closed without sending anything; 0 is treated the same
            // way.
            if (readlen <= 0) {
                XlLog.d(SUB_TAG, "readlen: [" + readlen + "]");
                return CallResult.IO_ERROR;
            }
            String requestMessage = HttpReq.readWhole(is, requestMessageBytes, readlen);
            XlLog.d(SUB_TAG, "request message: [" + requestMessage + "]");

            BufferedReader reader = new BufferedReader(new StringReader(requestMessage),
                    requestMessage.length());
            HttpReq httpReq = HttpReq.parse(reader);
            // A request that cannot be parsed gets no response, only HTTP_ERROR.
            if (httpReq == null) {
                XlLog.w("received an invalid request");
                return CallResult.HTTP_ERROR;
            }
            XlLog.d(SUB_TAG, "method=[" + httpReq.method + "], path=[" + httpReq.pathAndQuery
                    + "]");

            boolean handled = false;
            // The PXL-User header names the account for the access check. When the header is
            // absent, the value from XperiaLinkUtility.getUserSerialNo is used instead.
            String pxlUser = httpReq.headers.get("PXL-User");
            if (pxlUser == null) {
                pxlUser = XperiaLinkUtility.getUserSerialNo();
            }

            Callback callback = mCallback;
            // A device the callback rejects gets a bare 403, and no handler runs.
            if (callback != null && !callback.accessCheck(deviceAddress, pxlUser)) {
                XlLog.w("unregistered device is being connected");
                // (Access Denied)
                String msg = MessageUtil.composeStatusCodeOnlyResponse(HttpURLConnection.HTTP_FORBIDDEN);
                if (msg != null) {
                    os.write(msg.getBytes("UTF-8"));
                    os.flush();
                }
                return CallResult.NOT_PAIRED_DEVICE;
            }
            // Matching is by prefix of path plus query, so a query string after the path still
            // selects the handler. Only PUT is dispatched; any other method leaves handled false.
            for (Pair<String, HttpHandler> pathAndHandler : mHandlerList) {
                if (!httpReq.pathAndQuery.startsWith(pathAndHandler.first)) {
                    continue;
                }
                if (httpReq.method.equals("PUT")) {
                    handled = pathAndHandler.second.doPut(httpReq, httpResp);
                }
                if (handled) {
                    String msg = httpResp.compose();
                    // If the handler's response cannot be composed, a bare 500 is sent instead.
                    if (msg == null) {
                        msg = MessageUtil.composeStatusCodeOnlyResponse(HttpURLConnection.HTTP_INTERNAL_ERROR);
                        XlLog.d(SUB_TAG, "composeStatusCodeOnlyResponse response " + msg);
                    }
                    XlLog.d(SUB_TAG, "put response " + msg);
                    if (msg != null) {
                        os.write(msg.getBytes("UTF-8"));
                        os.flush();
                    }
                    break;
                }
            }
            // An unmatched path, a non-PUT method or a handler returning false all end here with a
            // bare 400.
            if (!handled) {
                String msg = MessageUtil.composeStatusCodeOnlyResponse(HttpURLConnection.HTTP_BAD_REQUEST);
                if (msg != null) {
                    os.write(msg.getBytes("UTF-8"));
                    os.flush();
                }
                return CallResult.OTHER_ERROR;
            }
        } catch (IOException e) {
            XlLog.d(SUB_TAG, "wifi server I/O error", e);
            return CallResult.IO_ERROR;
        }
        XlLog.d(SUB_TAG, "handleRequest: exiting...");
        return CallResult.SUCCEEDED;
    }

    /**
     * callback to be invoked.
     */
    public interface Callback {
        /**
         * callback to invoked on being connected.
         * @param remoteIp the remote address
         * @return the device address
         */
        String getDeviceAddress(final String remoteIp);

        /**
         * callback to invoked on being connected.
         * @param deviceAddress the remote address
         * @return the secretKey
         */
        String getSecretKey(final String deviceAddress);

        /**
         * callback to invoked on being connected.
         * @param deviceAddress the remote address of TV
         * @param account user-id (serial number)
         * @return true:registered, false:non-registered
         */
        boolean accessCheck(final String deviceAddress, final String account);

        /**
         * callback to invoked after the ChangeCallStatusHandler class receives
         * request.
         * @param deviceAddress The remote address.
         * @param callRecord The call record.
         */
        void onCallStatusChanged(final String deviceAddress,
                final CallRecord callRecord);

    }

    /**
     * call result.
     */
    public enum CallResult {
        /** successfully. */
        SUCCEEDED,
        /** Wi-Fi is not available. */
        WIFI_NOT_AVAILABLE,
        /** failed as port number invalid. */
        INVALID_PORT_NUMBER,
        /** invalid HTTP request. */
        HTTP_ERROR,
        /** IO error. */
        IO_ERROR,
        /** other exception error. */
        OTHER_ERROR,
        /** canceled. */
        CANCELED,
        /** invalid message received. */
        INVALID_MESSAGE_RECEIVED,
        /** unauthorized device why connect to Call server. */
        NOT_PAIRED_DEVICE,
    };

    /**
     * change call status handler.
     */
    public class ChangeCallStatusHandler extends HttpHandler {
        /** debug information. */
        private final String SUB_TAG = "[" + ChangeCallStatusHandler.class.getSimpleName()
                + "][" + ChangeCallStatusHandler.class.getSimpleName() + "] ";

        /**
         * Change call status.
         * Receives a request from client.
         * @param httpReq the HttpReq object
         * @param httpResp the HttpResp object
         * @return true if the request was handled
         */
        @Override
        public boolean doPut(final HttpReq httpReq, final HttpResp httpResp) {

            // get secretKey by remote-device-address
            Callback callback = mCallback;
            // With no callback there is neither a key source nor a listener. Returning false makes
            // handleRequest answer 400.
            if (callback == null) {
                return false;
            }
            // Uses the device address stored by the accept loop for this connection, not any value
            // from the request.
            String secretKey = callback.getSecretKey(mDeviceAddress);
            // Logs only whether a key was found, never the key itself.
            XlLog.d(SUB_TAG, "doPut secretKey " + (secretKey != null));
            WifiServer server = mWifiServer;
            XlLog.d(SUB_TAG, "doPut RemoteIpAddress " + (server != null ? server.getRemoteIpAddress() : null));

            if (secretKey == null) {
                // TODO: Attestation Error
                httpResp.version = "HTTP/1.1";
                // A device with no stored key gets 500, and the body is not decrypted.
                httpResp.statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            } else {
                // decrypt the request message body
                String br = CipherUtil.getCipherStringForControlMessage(Cipher.DECRYPT_MODE, secretKey,
                        httpReq.body);
                XlLog.d(SUB_TAG, "call message req: " + br);

                // updated current status
                Gson gson = new Gson();
                CallRecord callRecord = null;
                // Change JSONString to CallRecord.
                String pxlVersion = httpReq.headers.get("PXL-Version");
                // Malformed JSON gets 500 with the message from httpRespErrorMsg. The method
                // returns true so that this response is sent instead of a 400.
                try {
                    callRecord = gson
                            .fromJson(br, CallRecord.class);
                } catch (JsonSyntaxException e) {
                    XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                    // TODO: (Bad Request?)
                    httpResp.statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    HttpResp.httpRespErrorMsg(httpResp);
                    return true;
                }
                // Both a parsed record and a PXL-Version header are required. Gson yields null for
                // an empty body, and a missing value in either case gets 503 without notifying the
                // callback.
                if ((callRecord != null) && (pxlVersion != null)) {
                    // Runs on the accept-loop thread before the response is written, so a slow
                    // listener delays the 200 reply.
                    callback.onCallStatusChanged(mDeviceAddress, callRecord);
                    httpResp.version = "HTTP/1.1";
                    httpResp.statusCode = HttpURLConnection.HTTP_OK;
                } else {
                    // TODO: Parse Error or PXL-Version invalid.
                    XlLog.d(SUB_TAG, "doPut pxlVersion: " + pxlVersion);
                    httpResp.statusCode = HttpURLConnection.HTTP_UNAVAILABLE;
                    HttpResp.httpRespErrorMsg(httpResp);
                }
            }
            // Every branch after the callback check returns true, so handleRequest sends whatever
            // status this handler set.
            return true;
        }
    }
}
