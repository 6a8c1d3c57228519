/*
 * Runs the client side of a registration exchange over Bluetooth: start connects to the peer
 * described by a ClientInfo, sends a PUT request carrying this device's ServerInfo, and turns the
 * HTTP reply into a RegistrationResult. stop may be called from another thread to set the shared
 * cancel flag and close the connection, which ends a blocked connect or read; start then reports
 * CANCELED instead of an error. The connection lives in mClient only for one start call and is
 * closed in its finally block.
 */
package com.velnenor.xperialink.server.registration;

import android.content.Context;

import com.velnenor.xperialink.common.BluetoothClient;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.ClientInfo;
import com.velnenor.xperialink.common.json.ServerInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A class to perform registration sequence as a client party.
 */
public class RegistrationClient {
    private static final String SUB_TAG =
            "[" + RegistrationClient.class.getSimpleName() + "] ";

    public enum RegistrationResult {
        SUCCEEDED,
        CANCELED,
        TIMEDOUT,
        IO_ERROR,
        NOT_AVAILABLE,
        HTTP_ERROR,
    }

    private static RegistrationClient sStubRegistrationClient = null;

    private Context mContext = null;
    /**
     * Cancel flag shared between start and stop; it is checked after connect returns and when an
     * IOException surfaces, so a failure caused by stop closing the connection is reported as
     * CANCELED.
     */
    private AtomicBoolean mIsStopped = new AtomicBoolean(false);
    private BluetoothClient mClient;

    RegistrationClient(Context context) {
        XlLog.d(SUB_TAG, "Constructor");
        mContext = context;
    }

    public static RegistrationClient getRegistrationClient(Context context) {
        XlLog.d(SUB_TAG, "getRegistrationClient");
        // Returns the static instance when one is set, otherwise a new client on each call.
        return (sStubRegistrationClient != null) ? sStubRegistrationClient : new RegistrationClient(context);
    }

    /**
     * Any code other than the three matched here yields SUCCEEDED, so start calls this only after
     * ruling out BluetoothClient.SUCCEEDED.
     */
    private RegistrationResult toRegistrationResult(int ret) {
        RegistrationResult result = RegistrationResult.SUCCEEDED;
        if (ret == BluetoothClient.IO_ERROR) {
            result = RegistrationResult.IO_ERROR;
        } else if (ret == BluetoothClient.NOT_AVAILABLE) {
            result = RegistrationResult.NOT_AVAILABLE;
        } else if (ret == BluetoothClient.TIMEDOUT) {
            result = RegistrationResult.NOT_AVAILABLE;
        }
        return result;
    }

    public RegistrationResult start(ClientInfo clientInfo) {
        XlLog.d(SUB_TAG, "start");
        try {
            // Cleared at each run so that a stop from an earlier run does not make this one report
            // CANCELED.
            mIsStopped.set(false);
            mClient = BluetoothClient.getBluetoothClient(
                    clientInfo.btAddress, UUID.fromString(clientInfo.uuid), mContext);
            mClient.setAutoEnable(true);
            int ret = mClient.connect();

            // The cancel check comes before the return code because stop closing the client can
            // make connect fail with an error code.
            if (mIsStopped.get()) {
                return RegistrationResult.CANCELED;
            } else if (ret != BluetoothClient.SUCCEEDED) {
                return toRegistrationResult(ret);
            }

            try {
                HttpResp httpResp = requestPutServerInfo();
                // Only a response object with a status other than 200 gives HTTP_ERROR; a null
                // response still counts as success.
                if (httpResp != null && httpResp.statusCode != 200) {
                    return RegistrationResult.HTTP_ERROR;
                }
            } catch (IOException e) {
                if (mIsStopped.get()) {
                    return RegistrationResult.CANCELED;
                }
                XlLog.d(SUB_TAG, "start: IOException: " + e);
                return RegistrationResult.IO_ERROR;
            }

            return RegistrationResult.SUCCEEDED;
        } finally {
            // Runs on every return path, including cancel and errors, so the connection is always
            // released.
            if (mClient != null) {
                mClient.close();
                mClient = null;
            }
            XlLog.d(SUB_TAG, "start exiting...");
        }
    }

    private HttpResp requestPutServerInfo() throws IOException {
        ServerInfo data = new ServerInfo();
        data.btAddress = mClient.getLocalDeviceAddress();
        data.productName = XperiaLinkUtility.getProductName();
        data.btTetheringSupported = XperiaLinkUtility.btTetheringSupported(mContext);
        String requestMessage = MessageUtil.composePutServerInfoRequest(data);

        XlLog.d(SUB_TAG, "request message: [" + requestMessage + "]");

        OutputStream os = mClient.getOutputStream();
        os.write(requestMessage.getBytes("UTF-8"));
        os.flush();

        InputStream is = mClient.getInputStream();
        byte[] respMessageBytes = new byte[2024];
        // Blocks until the peer replies; a negative count means the peer closed the stream before
        // sending anything.
        int readlen = is.read(respMessageBytes);
        if (readlen < 0) {
            throw new IOException("Connection closed before response");
        }
        // The bytes already read and their count are handed on together with the stream to build
        // the full response text.
        String respMessage = HttpReq.readWhole(is, respMessageBytes, readlen);

        XlLog.d(SUB_TAG, "response message: [" + respMessage + "]");

        BufferedReader reader = new BufferedReader(new StringReader(respMessage));
        HttpResp httpResp = HttpResp.parse(reader);

        return httpResp;
    }

    public void stop() {
        XlLog.d(SUB_TAG, "stop");
        // The flag is set before closing so that start, woken by the closed connection, sees the
        // cancel.
        mIsStopped.set(true);
        if(mClient != null) {mClient.close();}
        mClient = null;
    }
}
