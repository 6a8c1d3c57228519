/*
 * Runs the client side of device registration as a Bluetooth service. start blocks, accepting
 * connections until one arrives or an error or stop ends the wait. It then serves one request and
 * closes the server. The request must be a PUT to the server-info path whose body is encrypted
 * JSON. The body is decrypted, parsed into ServerInfo and passed with the pairing code to the
 * callback, and the peer gets a 200 or a 400 status. stop may be called from another thread: it
 * sets the volatile flag and closes the server, and failures seen after the flag is set are
 * reported as CANCELED, not IO_ERROR.
 */
package com.velnenor.xperialink.client.registration;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.common.BluetoothServer;
import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkConstants;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.json.ServerInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.crypto.Cipher;

/**
 * Registration over Bluetooth: waits for the server device to connect and to send its
 * {@link ServerInfo}.
 */
public class RegistrationServer extends DeviceRegistration {
    private static final String SUB_TAG = "[" + RegistrationServer.class.getSimpleName() + "] ";

    private Context mContext = null;
    private BluetoothServer mBtServer = null;
    private volatile boolean mStopped;

    RegistrationServer(Context context) {
        XlLog.d(SUB_TAG, "Constructor");
        mContext = context;
    }

    /**
     * Starts the registration server and handles one registration request.
     *
     * @param pairingCode The pairing code (the secret key) handed back with the server
     *            information.
     * @param cb The callback to which the received server information is given.
     * @return The result describing the result status.
     */
    @Override
    public RegistrationResult start(String pairingCode, Callback cb) {
        XlLog.d(SUB_TAG, "start");
        // Stays CANCELED when stop() ends the loop before a connection comes.
        RegistrationResult result = RegistrationResult.CANCELED;

        // A new server is made on every start; stop can close it only after this field has been
        // set.
        mBtServer = BluetoothServer.getBluetoothServer("XperiaLink Registration Service",
                XperiaLinkConstants.REGISTRATION_SERVICE_UUID, mContext);
        // Reset here, so a stop left over from an earlier run does not end this one at once.
        mStopped = false;
        while (!mStopped) {
            int ret = mBtServer.waitForConnect(-1);
            XlLog.d(SUB_TAG, "waitForConnect : " + ret);
            if (ret == BluetoothServer.SUCCEEDED) {
                // A connection can complete just as stop is called; the flag is checked again so
                // that such a connection is not served.
                if (!mStopped) {
                    result = handleRequest(pairingCode, cb);
                } else {
                    result = RegistrationResult.CANCELED;
                }
                break;
            } else if (ret == BluetoothServer.TIMEDOUT) {
                // A timeout only restarts the wait, so the loop ends only on a connection, an
                // error or a cancel result.
                continue;
            } else if (ret == BluetoothServer.NOT_AVAILABLE) {
                result = RegistrationResult.NOT_AVAILABLE;
                break;
            } else if (ret == BluetoothServer.IO_ERROR) {
                result = RegistrationResult.IO_ERROR;
                break;
            } else if (ret == BluetoothServer.CANCELED) {
                result = RegistrationResult.CANCELED;
                break;
            }
        }
        XlLog.d(SUB_TAG, "start exiting...");
        // Closed on every outcome, so each start uses its service record for one run only.
        if (mBtServer != null) {
            mBtServer.close();
        }
        // Marks the run as over for anyone reading the flag afterwards.
        mStopped = true;

        return result;
    }

    private RegistrationResult handleRequest(String pairingCode, Callback cb) {
        XlLog.d(SUB_TAG, "handleRequest");
        try {
            InputStream is = mBtServer.getInputStream();
            OutputStream os = mBtServer.getOutputStream();

            // The first read takes up to 2048 bytes; readWhole is given the stream and these first
            // readlen bytes to build the whole message.
            byte[] requestMessageBytes = new byte[2048];
            int readlen = is.read(requestMessageBytes);
            // A count of 0 or -1 means no data came; if stop was called meanwhile, this counts as
            // a cancel.
            if (readlen <= 0) {
                XlLog.d(SUB_TAG, "readlen: [" + readlen + "]");
                return mStopped ? RegistrationResult.CANCELED : RegistrationResult.IO_ERROR;
            }
            String requestMessage = HttpReq.readWhole(is, requestMessageBytes, readlen);
            XlLog.d(SUB_TAG, "  request message: [" + requestMessage + "]");

            BufferedReader reader = new BufferedReader(new StringReader(requestMessage));
            HttpReq httpReq = HttpReq.parse(reader);
            // A message that cannot be parsed gets no reply at all, only HTTP_ERROR.
            if (httpReq == null) {
                XlLog.w("failed to parse request message");
                return RegistrationResult.HTTP_ERROR;
            }
            XlLog.d(SUB_TAG, "method=[" + httpReq.method + "], path=[" + httpReq.pathAndQuery
                    + "]");

            ServerInfo serverInfo = null;
            // Any other method or path leaves serverInfo null, so it ends in the 400 reply below.
            if (httpReq.method.equals("PUT")
                    && httpReq.pathAndQuery.startsWith(MessageUtil.PATH_REG_SERVER_INFO)) {
                String decryptedBody = CipherUtil.getCipherStringForRegistration(
                        Cipher.DECRYPT_MODE, httpReq.body);
                try {
                    // Malformed JSON is logged and caught, and it also ends in the 400 reply.
                    serverInfo = new Gson().fromJson(decryptedBody, ServerInfo.class);
                } catch (JsonSyntaxException e) {
                    XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                }
            }

            String respMessage;
            if (serverInfo == null) {
                XlLog.d(SUB_TAG, "wrong request message");
                respMessage = MessageUtil.composeStatusCodeOnlyResponse(400);
                XlLog.d(SUB_TAG, "  response message: [" + respMessage + "]");
                if (respMessage != null) {
                    os.write(respMessage.getBytes("UTF-8"));
                    os.flush();
                }
                return RegistrationResult.HTTP_ERROR;
            }

            // The callback runs before the 200 is written, so it has already had the data even
            // when writing the reply then fails with an IOException.
            cb.serverInfoRegistered(pairingCode, serverInfo);

            respMessage = MessageUtil.composeStatusCodeOnlyResponse(200);
            XlLog.d(SUB_TAG, "  response message: [" + respMessage + "]");
            if (respMessage != null) {
                os.write(respMessage.getBytes("UTF-8"));
                os.flush();
            }
        } catch (IOException e) {
            // After stop, the exception is taken as a cancel rather than logged as an error.
            if (mStopped) {
                return RegistrationResult.CANCELED;
            } else {
                XlLog.w("IOException: ", e);
                return RegistrationResult.IO_ERROR;
            }
        }
        return RegistrationResult.SUCCEEDED;
    }

    @Override
    public void stop() {
        XlLog.d(SUB_TAG, "stop");
        // Set before closing, so when the start thread's wait or read fails it sees the flag and
        // returns CANCELED.
        mStopped = true;

        if (mBtServer != null) {
            mBtServer.close();
        }
    }
}
