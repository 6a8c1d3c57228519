/*
 * Sends a registration response to a peer over Bluetooth as an HTTP-style request and reports the
 * outcome as a PutRegRespResult. start opens a connection from the address and UUID carried in the
 * response, writes the composed request, then reads and parses the reply. Its finally block closes
 * the connection on every return path. stop can be called from another thread to cancel: it sets a
 * shared flag and closes the current connection, so start reports CANCELED. Instances come from
 * the factory method, which returns the static instance when one is set.
 */
package com.velnenor.xperialink.server.registration;

import android.content.Context;

import com.velnenor.xperialink.common.BluetoothClient;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.ServerRegistrationResp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class PutRegistrationResponseClient {
    private static final String SUB_TAG = "[" + PutRegistrationResponseClient.class.getSimpleName()
            + "] ";

    private Context mContext = null;
    /**
     * Cleared at each start and set by stop; start checks it after connect and on I/O failure to
     * tell a cancel apart from a real error.
     */
    private AtomicBoolean mIsStopped = new AtomicBoolean(false);
    /**
     * Connection for the current start call, null between calls; both start's finally block and
     * stop close and clear it.
     */
    private BluetoothClient mClient;

    private static PutRegistrationResponseClient sStubPutRegistrationResponseClient = null;

    PutRegistrationResponseClient(Context context) {
        XlLog.d(SUB_TAG, "Constructor");
        mContext = context;
    }

    public static PutRegistrationResponseClient getPutRegistrationResponseClient(Context context) {
        XlLog.d(SUB_TAG, "getPutRegistrationResponseClient");
        // When the static instance is set, every caller gets that same object; otherwise each call
        // builds a new client.
        return sStubPutRegistrationResponseClient != null ? sStubPutRegistrationResponseClient
                : new PutRegistrationResponseClient(context);
    }

    /**
     * Return value of start-method for PutRegistrationResponseClient.
     */
    public enum PutRegRespResult {
        SUCCEEDED, CANCELED, TIMEDOUT, IO_ERROR, NOT_AVAILABLE, HTTP_ERROR
    }

    /**
     * Maps a failed BluetoothClient code to a result; any code not listed falls through to
     * SUCCEEDED, so start calls it only after connect has failed.
     */
    private PutRegRespResult toPutRegistrationResponseClient(int ret) {
        PutRegRespResult result = PutRegRespResult.SUCCEEDED;
        if (ret == BluetoothClient.IO_ERROR) {
            result = PutRegRespResult.IO_ERROR;
        } else if (ret == BluetoothClient.NOT_AVAILABLE) {
            result = PutRegRespResult.NOT_AVAILABLE;
        } else if (ret == BluetoothClient.TIMEDOUT) {
            result = PutRegRespResult.NOT_AVAILABLE;
        }
        return result;
    }

    /**
     * Connects over Bluetooth and sends the registration response.
     * 
     * @param serverRegistrationResp
     *            the bluetooth parameter and the response code.
     * @return The result describing the result status.
     */

    public PutRegRespResult start(ServerRegistrationResp serverRegistrationResp) {
        XlLog.d(SUB_TAG, "start");
        try {
            // Reset so that a stop from an earlier run does not cancel this one.
            mIsStopped.set(false);

            mClient = BluetoothClient.getBluetoothClient(serverRegistrationResp.btAddress,
                    UUID.fromString(serverRegistrationResp.uuid), mContext);
            mClient.setAutoEnable(true);
            int ret = mClient.connect();

            // A stop during connect closes the client, so checking the flag first reports CANCELED
            // instead of the connect error code.
            if (mIsStopped.get()) {
                return PutRegRespResult.CANCELED;
            }

            if (ret != BluetoothClient.SUCCEEDED) {
                return toPutRegistrationResponseClient(ret);
            }

            try {
                HttpResp httpResp = requestPutRegistrationResponse(serverRegistrationResp);
                // A parsed status other than 200, such as 404, returns HTTP_ERROR.
                if (httpResp != null && httpResp.statusCode != 200) {
                    return PutRegRespResult.HTTP_ERROR;
                }
            } catch (IOException e) {
                // stop closing the client mid-write or mid-read surfaces here as an IOException,
                // so the flag decides between CANCELED and IO_ERROR.
                if (mIsStopped.get()) {
                    return PutRegRespResult.CANCELED;
                } else {
                    XlLog.d(SUB_TAG, "start: IOException: " + e);
                    return PutRegRespResult.IO_ERROR;
                }
            }
            return PutRegRespResult.SUCCEEDED;
        } finally {
            if (mClient != null) {
                mClient.close();
                mClient = null;
            }

            XlLog.d(SUB_TAG, "start exiting...");
        }
    }

    private HttpResp requestPutRegistrationResponse(ServerRegistrationResp serverRegistrationResp)
            throws IOException {
        String requestMessage = MessageUtil
                .composePutRegistrationResponseRequest(serverRegistrationResp);
        XlLog.d(SUB_TAG, "request message: [" + requestMessage + "]");

        OutputStream os = mClient.getOutputStream();
        os.write(requestMessage.getBytes("UTF-8"));
        os.flush();

        InputStream is = mClient.getInputStream();
        byte[] respMessageBytes = new byte[2024];
        // The first read blocks until data arrives; -1 means the peer closed without replying,
        // raised as an IOException so start maps it to IO_ERROR or CANCELED.
        int readlen = is.read(respMessageBytes);
        if (readlen < 0) {
            throw new IOException("connection closed before response");
        }
        // readWhole is given the stream together with the first chunk and its length.
        String respMessage = HttpReq.readWhole(is, respMessageBytes, readlen);
        XlLog.d(SUB_TAG, "response message: [" + respMessage + "]");

        BufferedReader reader = new BufferedReader(new StringReader(respMessage));
        HttpResp httpResp = HttpResp.parse(reader);

        return httpResp;
    }

    /**
     * Meant to be called while start is blocked; closing the client interrupts the pending connect
     * or read.
     */
    public void stop() {
        XlLog.d(SUB_TAG, "stop");
        mIsStopped.set(true);

        if (mClient != null) {
            mClient.close();
        }
        mClient = null;
    }
}
