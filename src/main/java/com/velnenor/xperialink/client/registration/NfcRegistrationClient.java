/*
 * Registers this phone with a target device over a Bluetooth connection. start connects to the
 * given address and service UUID, writes a PUT-style client-info request, reads and parses the
 * reply, and maps the outcome to an NfcRegistrationResult. The connection lives in mClient only
 * for one start call, and the finally block always closes and clears it. stop sets mIsStopped and
 * closes the connection; start checks that flag after connecting and after an IOException, and
 * reports CANCELED when it is set.
 */
package com.velnenor.xperialink.client.registration;

import android.content.Context;
import android.os.Build;

import com.velnenor.xperialink.common.BluetoothClient;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkConstants;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.ClientInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The default registration client.
 */
public class NfcRegistrationClient {

    private static final String SUB_TAG = "[" + NfcRegistrationClient.class.getSimpleName() + "] ";

    private static NfcRegistrationClient sStubNfcRegistrationClient = null;

    private BluetoothClient mClient;

    /**
     * Set by stop and reset at the beginning of each start; it is atomic so that a stop from
     * another thread is seen by the thread running start.
     */
    private AtomicBoolean mIsStopped = new AtomicBoolean(false);

    private Context mContext = null;

    NfcRegistrationClient(final Context context) {
        XlLog.d(SUB_TAG, "Constructor");
        mContext = context;
    }

    public static NfcRegistrationClient getNfcRegistrationClient(final Context context) {
        XlLog.d(SUB_TAG, "getNfcRegistrationClient");
        // Returns the static instance when one is set; otherwise each call creates a new client
        // bound to the given context.
        if (sStubNfcRegistrationClient != null) {
            return sStubNfcRegistrationClient;
        } else {
            return new NfcRegistrationClient(context);
        }
    }

    /**
     * Maps a BluetoothClient connect code: IO_ERROR to IO_ERROR, both NOT_AVAILABLE and TIMEDOUT
     * to NOT_AVAILABLE, and any other code to SUCCEEDED.
     */
    private NfcRegistrationResult toRegistrationResult(final int btResult) {
        NfcRegistrationResult result = NfcRegistrationResult.SUCCEEDED;
        if (btResult == BluetoothClient.IO_ERROR) {
            result = NfcRegistrationResult.IO_ERROR;
        } else if (btResult == BluetoothClient.NOT_AVAILABLE) {
            result = NfcRegistrationResult.NOT_AVAILABLE;
        } else if (btResult == BluetoothClient.TIMEDOUT) {
            result = NfcRegistrationResult.NOT_AVAILABLE;
        }

        return result;
    }

    public NfcRegistrationResult start(final String targetDeviceAddress, final String targetUuid,
            final String deviceAddress, final String secretKey) {

        XlLog.d(SUB_TAG, "start : " + targetDeviceAddress);

        try {
            // Cleared first so that a stop from an earlier run does not cancel this one.
            mIsStopped.set(false);

            mClient = BluetoothClient.getBluetoothClient(targetDeviceAddress, UUID.fromString(targetUuid), mContext);
            mClient.setAutoEnable(true);

            // connect the target
            int result = mClient.connect();
            // The flag is checked before the connect result, so a stop during the connect yields
            // CANCELED whatever code connect returned.
            if (mIsStopped.get()) {
                return NfcRegistrationResult.CANCELED;
            }
            if (result != BluetoothClient.SUCCEEDED) {
                return toRegistrationResult(result);
            }

            // send request message
            try {
                HttpResp httpResp = requestPutClientInfo(deviceAddress,
                        XperiaLinkConstants.REGISTRATION_SERVICE_UUID.toString(), secretKey);
                // A null response, which requestPutClientInfo returns when the request cannot be
                // composed, or any status other than 200 gives HTTP_ERROR.
                if (httpResp == null || httpResp.statusCode != HttpURLConnection.HTTP_OK) {
                    return NfcRegistrationResult.HTTP_ERROR;
                }
            } catch (IOException e) {
                // An IOException raised after stop has been called is reported as CANCELED; only
                // otherwise does it become IO_ERROR.
                if (mIsStopped.get()) {
                    return NfcRegistrationResult.CANCELED;
                }
                XlLog.d(SUB_TAG, "start: IOException: " + e);
                return NfcRegistrationResult.IO_ERROR;
            }

            return NfcRegistrationResult.SUCCEEDED;

        } finally {
            // Runs on every return path, including CANCELED, so the connection never outlives
            // start; mClient may already be null here if stop ran first.
            if (mClient != null) {
                mClient.close();
                mClient = null;
            }
            XlLog.d(SUB_TAG, "start exiting...");
        }
    }

    private HttpResp requestPutClientInfo(final String deviceAddress, final String uuid,
            final String secretKey) throws IOException {

        // create client info
        ClientInfo clientInfo = new ClientInfo();
        // The request carries this device's Bluetooth address, its model name from Build.MODEL,
        // the secret key, and the registration service UUID passed in by start.
        clientInfo.btAddress = deviceAddress;
        clientInfo.productName = Build.MODEL;
        clientInfo.secretKey = secretKey;
        clientInfo.uuid = uuid;

        String responseMessage = MessageUtil.composePutClientInfoRequest(clientInfo);
        if (responseMessage == null) {
            XlLog.d(SUB_TAG, "failed to create response message of client info");
            return null;
        }

        XlLog.d(SUB_TAG, "response message: [" + responseMessage + "]");
        // send response message
        OutputStream os = mClient.getOutputStream();
        // The whole request is written as UTF-8 and flushed before any read, so the peer has the
        // full message before a reply is awaited.
        os.write(responseMessage.getBytes("UTF-8"));
        os.flush();

        // receive http response
        InputStream is = mClient.getInputStream();
        // The response is read on to its announced length, in as many reads of up to 2024 bytes
        // as it takes. If the stream is already at its end, readlen is -1 and an IOException is
        // thrown.
        byte[] respMessageBytes = new byte[2024];
        int readlen = is.read(respMessageBytes);
        if (readlen < 0) {
            throw new IOException("stream ended before a response was received");
        }
        String respMessage = HttpReq.readWhole(is, respMessageBytes, readlen);

        XlLog.d(SUB_TAG, "response message: [" + respMessage + "]");
        // parse response message
        BufferedReader reader = new BufferedReader(new StringReader(respMessage));
        HttpResp resp = HttpResp.parse(reader);

        return resp;
    }

    public void stop() {
        XlLog.d(SUB_TAG, "stop");

        // The flag is set before the close, so start, which checks it after connect or after an
        // IOException, already sees the stop.
        mIsStopped.set(true);
        if (mClient != null) {
            mClient.close();
        }
        mClient = null;
    }

    /**
     * The status of NFC registration.
     */
    public enum NfcRegistrationResult {
        SUCCEEDED,
        CANCELED,
        TIMEDOUT,
        IO_ERROR,
        NOT_AVAILABLE,
        HTTP_ERROR,
    }


}
