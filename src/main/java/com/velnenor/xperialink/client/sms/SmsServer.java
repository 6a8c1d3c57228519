/*
 * Runs a blocking loop that serves SMS uploads over Wi-Fi, one HTTP request per connection. Each
 * pass obtains a WifiServer on the port, waits for a peer, maps its IP to a device address through
 * the Callback and hands the connection to handleRequest. handleRequest checks access, then routes
 * PUT requests by path prefix to the registered handlers. ReceiveMessageHandler decrypts the body
 * with the device's secret key, parses the JSON and passes the SMS to the Callback. The handler
 * reads mCallback and mDeviceAddress, which start sets, so requests are only served while start
 * runs; stop() is meant to be called from another thread.
 */
package com.velnenor.xperialink.client.sms;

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
import com.velnenor.xperialink.common.json.RecieveSmsMessage;
import com.velnenor.xperialink.common.json.SmsMessage;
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
 * Server for receiving SMS messages from the Stub application.
 */
public class SmsServer {
    /** Debug information. */
    private static final String SUB_TAG = "[Client][" + SmsServer.class.getSimpleName() + "] ";

    /** Singleton. */
    private static SmsServer sStubSmsServer = null;

    /** Size of the receive buffer; a request is read until its Content-Length is reached. */
    private static final int MAX_REQUEST_LENGTH = 1024 * 64;

    /** Service Context. */
    private Context mContext = null;

    /** HTTP request handler. <path + query, handler>. */
    private List<Pair<String, HttpHandler>> mHandlerList = new ArrayList<Pair<String, HttpHandler>>();

    /** true:SMS Server closed. */
    private volatile boolean mStopped = false;
    /** WifiServer. */
    private volatile WifiServer mWifiServer = null;

    /** The listener for the received SMS. */
    private Callback mCallback = null;

    /** The remote device address. */
    private String mDeviceAddress = null;

    /**
     * SmsServer constructor.
     * @param context The application context
     */
    /* package */SmsServer(final Context context) {
        mContext = context;
    }

    /**
     * Return a instance of SmsServer class.
     * @param context The application context
     * @return a instance of SmsServer
     */
    public static SmsServer getInstance(final Context context) {
        XlLog.d(SUB_TAG, "getInstance : " + sStubSmsServer);

        // Returns sStubSmsServer when it is set; otherwise it builds a new server for the context,
        // and only on that path is a null context rejected.
        SmsServer smsServer = null;
        if (sStubSmsServer != null) {
            smsServer = sStubSmsServer;
        } else {
            if (context == null) {
                throw new IllegalArgumentException("Invalid parameter.");
            }
            smsServer = new SmsServer(context);
        }
        return smsServer;
    }

    /**
     * Starts the server and serves one request per connection until stop() is called.
     * @param portNumber the port number for Wi-Fi server
     * @param callback the callback answering for the paired devices
     */
    public void start(final int portNumber, final Callback callback) {

        // Without a callback there is no way to map addresses, check access or deliver messages,
        // so start returns at once and serves nothing.
        if (callback == null) {
            XlLog.d(SUB_TAG, "start No callback");
            return;
        }
        // Requests whose path starts with the receive-message path go to ReceiveMessageHandler;
        // start only appends to mHandlerList and nothing here clears it.
        mHandlerList.add(new Pair<String, HttpHandler>(MessageUtil.PATH_SMS_RECEIVE_MESSAGE,
                new ReceiveMessageHandler()));
        // Must be set before the first request, because ReceiveMessageHandler reads mCallback and
        // mDeviceAddress rather than taking them as arguments.
        mCallback = callback;

        // Resetting the flag lets start run again after an earlier stop().
        mStopped = false;

        int wifiResult;
        while (!mStopped) {
            // A fresh WifiServer is obtained for every connection, and the previous connection's
            // server is closed before a new one is opened on the same port.
            if (mWifiServer != null) {
                mWifiServer.close();
                mWifiServer = null;
            }
            WifiServer server = WifiServer.getWifiServer(mContext, portNumber);
            // Stored in the volatile field before blocking, so that stop() on another thread can
            // close this server.
            mWifiServer = server;
            // Checked again after storing: if stop() ran before mWifiServer was set, it could not
            // close this server, so the loop leaves here instead of waiting on it.
            if (mStopped) {
                break;
            }
            wifiResult = server.waitForConnect(0);
            // 1: connected
            if (wifiResult == WifiServer.SUCCEEDED) {
                if (!mStopped) {
                    // A null address means the callback does not know the peer, so no response is
                    // written and the loop moves on to a new server.
                    String deviceAddress = callback.getDeviceAddress(server.getRemoteIpAddress());
                    mDeviceAddress = deviceAddress;
                    if (deviceAddress != null) {
                        SmsResult result = handleRequest(server, deviceAddress);
                        XlLog.d(SUB_TAG, "handleRequest result : " + result);
                    }
                }
            } else {
                XlLog.d(SUB_TAG, "wifiResult : " + wifiResult);
            }
        }
        // Once stopped, the last server is closed and the per-run state is cleared, so the handler
        // has no callback or device until the next start.
        if (mWifiServer != null) {
            mWifiServer.close();
            mWifiServer = null;
        }
        mCallback = null;
        mDeviceAddress = null;
    }

    /**
     * Stops the SmsServer.
     * @return true: success.
     */
    public boolean stop() {
        XlLog.d(SUB_TAG, "stop");
        // The flag is set before the server is closed, so the start loop sees it when it returns
        // from the closed server and exits instead of opening another.
        mStopped = true;

        // Copied to a local because start may set the field to null at the same time.
        WifiServer server = mWifiServer;
        if (server != null) {
            server.close();
        }

        return true;
    }

    /**
     * Reads one request from the connection and writes the HTTP response.
     * @param server the connected WifiServer
     * @param deviceAddress the deviceAddress
     * @return SmsResult the result
     */
    private SmsResult handleRequest(final WifiServer server, final String deviceAddress) {
        XlLog.d(SUB_TAG, "handleRequest");

        HttpResp httpResp = new HttpResp();
        try {
            InputStream is = server.getInputStream();
            OutputStream os = server.getOutputStream();

            // A message body may not arrive in one read, so reading goes on until the length the
            // headers announce has been received.
            byte[] requestMessageBytes = new byte[MAX_REQUEST_LENGTH];
            int readlen = 0;
            int totallen = 0;
            // Reading stops at end of stream, when the 64 KiB buffer is full, or once the bytes
            // received reach the Content-Length parsed again from all the text that has arrived so
            // far.
            while (totallen < requestMessageBytes.length) {
                readlen = is.read(requestMessageBytes, totallen,
                        requestMessageBytes.length - totallen);
                if (readlen == -1) {
                    break;
                }
                totallen += readlen;
                String received = new String(requestMessageBytes, 0, totallen, "UTF-8");
                int contentLength = HttpReq.getContentLength(
                        new BufferedReader(new StringReader(received), totallen));
                if (totallen >= contentLength) {
                    break;
                }
            }
            // No bytes means the peer sent nothing before closing; no response is written.
            if (totallen <= 0) {
                XlLog.d(SUB_TAG, "readlen: [" + totallen + "]");
                return SmsResult.IO_ERROR;
            }
            String requestMessage = new String(requestMessageBytes, 0, totallen, "UTF-8");
            XlLog.d(SUB_TAG, "request message: [" + requestMessage + "]");

            BufferedReader reader = new BufferedReader(new StringReader(requestMessage), totallen);
            HttpReq httpReq = HttpReq.parse(reader);
            if (httpReq == null) {
                XlLog.w("received an invalid request");
                return SmsResult.HTTP_ERROR;
            }
            XlLog.d(SUB_TAG, "method=[" + httpReq.method + "], path=[" + httpReq.pathAndQuery
                    + "]");

            boolean handled = false;
            // A request without a PXL-User header is checked against this device's own user serial
            // number.
            String pxlUser = httpReq.headers.get("PXL-User");
            if (pxlUser == null) {
                pxlUser = XperiaLinkUtility.getUserSerialNo();
            }

            Callback callback = mCallback;
            if (callback != null && !callback.accessCheck(deviceAddress, pxlUser)) {
                XlLog.w("unregistered device is being connected");
                // (Access Denied)
                String msg = MessageUtil.composeStatusCodeOnlyResponse(HttpURLConnection.HTTP_FORBIDDEN);
                if (msg != null) {
                    os.write(msg.getBytes("UTF-8"));
                    os.flush();
                }
                return SmsResult.NOT_PAIRED_DEVICE;
            }
            // Handlers are tried in list order, and the first whose path is a prefix of
            // pathAndQuery and that handles the request writes the response. Only PUT reaches a
            // handler, so a GET to the receive path leaves handled false.
            for (Pair<String, HttpHandler> pathAndHandler : mHandlerList) {
                if (!httpReq.pathAndQuery.startsWith(pathAndHandler.first)) {
                    continue;
                }
                if (httpReq.method.equals("PUT")) {
                    handled = pathAndHandler.second.doPut(httpReq, httpResp);
                }
                if (handled) {
                    String msg = httpResp.compose();
                    // If the handler's response cannot be composed, the peer gets a bare 500
                    // instead.
                    if (msg == null) {
                        msg = MessageUtil.composeStatusCodeOnlyResponse(HttpURLConnection.HTTP_INTERNAL_ERROR);
                    }
                    XlLog.d(SUB_TAG, "put response " + msg);
                    if (msg != null) {
                        os.write(msg.getBytes("UTF-8"));
                        os.flush();
                    }
                    break;
                }
            }
            // An unmatched path, a method other than PUT or a handler returning false all answer
            // 400 and report OTHER_ERROR.
            if (!handled) {
                String msg = MessageUtil.composeStatusCodeOnlyResponse(HttpURLConnection.HTTP_BAD_REQUEST);
                if (msg != null) {
                    os.write(msg.getBytes("UTF-8"));
                    os.flush();
                }
                return SmsResult.OTHER_ERROR;
            }
        } catch (IOException e) {
            XlLog.d(SUB_TAG, "wifi server I/O error", e);
            return SmsResult.IO_ERROR;
        }
        XlLog.d(SUB_TAG, "handleRequest: exiting...");
        return SmsResult.SUCCEEDED;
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
         * @param userSerialNo user-id (serial number)
         * @return true:registered, false:non-registered
         */
        boolean accessCheck(final String deviceAddress, final String userSerialNo);

        /**
         * callback to invoked on being connected.
         * @param deviceAddress the remote address
         * @return the secretKey
         */
        String getSecretKey(final String deviceAddress);

        /**
         * callback to invoked after the ReceiveMessageHandler class receives a message.
         * @param deviceAddress The remote address.
         * @param smsMessage The received SMS.
         */
        void onSmsReceived(final String deviceAddress, final SmsMessage smsMessage);
    }

    /**
     * SMS server result.
     */
    public enum SmsResult {
        /** successfully. */
        SUCCEEDED,
        /** invalid HTTP request. */
        HTTP_ERROR,
        /** IO error. */
        IO_ERROR,
        /** the request was not served. */
        OTHER_ERROR,
        /** unauthorized device why connect to SMS server. */
        NOT_PAIRED_DEVICE,
    };

    /**
     * receive message handler.
     */
    public class ReceiveMessageHandler extends HttpHandler {
        /** debug information. */
        private final String SUB_TAG = "[" + SmsServer.class.getSimpleName()
                + "][" + ReceiveMessageHandler.class.getSimpleName() + "] ";

        /**
         * Receive message.
         * Receives a request from the Stub application.
         * @param httpReq the HttpReq object
         * @param httpResp the HttpResp object
         * @return true if the request was handled
         */
        @Override
        public boolean doPut(final HttpReq httpReq, final HttpResp httpResp) {

            // get secretKey by remote-device-address
            String secretKey = mCallback.getSecretKey(mDeviceAddress);
            // Only whether a key exists is logged, not the key itself.
            XlLog.d(SUB_TAG, "doPut secretKey " + (secretKey != null));

            // With no key for the device the answer is 500 with an error body; doPut still returns
            // true so that this response is sent rather than the generic 400.
            if (secretKey == null) {
                httpResp.statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                HttpResp.httpRespErrorMsg(httpResp);
            } else {
                // decrypt the request message body
                String br = CipherUtil.getCipherStringForControlMessage(Cipher.DECRYPT_MODE, secretKey,
                        httpReq.body);
                XlLog.d(SUB_TAG, "sms message req: " + br);

                Gson gson = new Gson();
                RecieveSmsMessage recieveSmsMessage = null;
                // The PXL-Version header only has to be present for a message to be accepted; its
                // value is not examined.
                String pxlVersion = httpReq.headers.get("PXL-Version");
                try {
                    // Malformed JSON in the decrypted text gives a 500 and ends the request here.
                    recieveSmsMessage = gson.fromJson(br, RecieveSmsMessage.class);
                } catch (JsonSyntaxException e) {
                    XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                    httpResp.statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    HttpResp.httpRespErrorMsg(httpResp);
                    return true;
                }
                if ((recieveSmsMessage != null) && (recieveSmsMessage.smsMessage != null)
                        && (pxlVersion != null)) {
                    // The message is delivered on the server's thread before the 200 status is
                    // set, so the peer's reply waits for the callback to return.
                    mCallback.onSmsReceived(mDeviceAddress, recieveSmsMessage.smsMessage);
                    httpResp.version = "HTTP/1.1";
                    httpResp.statusCode = HttpURLConnection.HTTP_OK;
                } else {
                    // Undecryptable body, no message or no PXL-Version.
                    XlLog.d(SUB_TAG, "doPut pxlVersion: " + pxlVersion);
                    httpResp.statusCode = HttpURLConnection.HTTP_UNAVAILABLE;
                    HttpResp.httpRespErrorMsg(httpResp);
                }
            }
            // Always true, so every path that reaches this handler writes the status chosen above.
            return true;
        }
    }
}
