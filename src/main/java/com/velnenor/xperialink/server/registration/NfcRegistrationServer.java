/*
 * Runs a one-shot Bluetooth server that waits for a single client and reads one HTTP-style PUT
 * carrying encrypted client details. It decrypts those details, parses them from JSON, hands the
 * result to a caller-supplied callback and answers with a status-only response. start blocks the
 * calling thread, looping on connection waits until a connection or an error ends the loop, then
 * delegates to handleRequest and closes the server. stop is meant to be called from another
 * thread: it sets the shared stop flag and closes the server so a blocked wait or read returns,
 * and the flag turns that failure into CANCELED.
 */
package com.velnenor.xperialink.server.registration;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.common.BluetoothServer;
import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkConstants;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.json.ClientInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.crypto.Cipher;

public class NfcRegistrationServer {
    private static final String SUB_TAG = "[" + NfcRegistrationServer.class.getSimpleName() + "] ";

    private Context mContext = null;
    private BluetoothServer mBtServer = null;
    /**
     * Set by stop and at the end of start. It is checked after a connection arrives and when an
     * IOException occurs, to tell a cancellation apart from a real I/O failure.
     */
    private boolean mStopped;

    private static NfcRegistrationServer sStubNfcRegistrationServer = null;
    
    /**
     * Callback for receiving the registered client information.
     *
     */
    public interface Callback {
        void onClientInfoRecieved(ClientInfo clientInfo);
    }
    
    /**
     * Return value of start-method.
     *
     */
    public enum NfcRegistrationResult {
        SUCCEEDED, CANCELED, TIMEDOUT, IO_ERROR, NOT_AVAILABLE, HTTP_ERROR
    }
    
    NfcRegistrationServer(Context context) {
        XlLog.d(SUB_TAG, "Constructor");
        mContext = context;
    }
    
    public static NfcRegistrationServer getNfcRegistrationServer(Context context) {
        XlLog.d(SUB_TAG, "getNfcRegistrationServer");
        return sStubNfcRegistrationServer != null ? sStubNfcRegistrationServer
                : new NfcRegistrationServer(context);
    }
    
    /**
     * Starts the registration server and handles one registration request.
     * 
     * @param callback
     *            the interface via which the Registered information would be
     *            return back.
     * 
     * 
     * @return The result describing the result status.
     */

    public NfcRegistrationResult start(Callback callback) {
        XlLog.d(SUB_TAG, "start");
        NfcRegistrationResult result = NfcRegistrationResult.SUCCEEDED;
        
        mBtServer = BluetoothServer.getBluetoothServer("XperiaLink Registration Service", XperiaLinkConstants.REGISTRATION_SERVICE_UUID, mContext);
        mStopped = false;
        while (!mStopped) {
            // A timed-out wait simply loops again, and so does any return code not matched below.
            // Only a connection, an I/O error, unavailability or a cancel ends the loop.
            int ret = mBtServer.waitForConnect(-1);
            XlLog.d(SUB_TAG, "waitForConnect : " + ret);
            if (ret == BluetoothServer.SUCCEEDED) {
                // Only one request is served per start call; the loop ends after it whether or not
                // handling succeeded.
                if (!mStopped) {
                    result = handleRequest(callback);
                }
                break;
            } else if (ret == BluetoothServer.TIMEDOUT) {
                continue;
            } else if (ret == BluetoothServer.NOT_AVAILABLE) {
                result = NfcRegistrationResult.NOT_AVAILABLE;
                break;
            } else if (ret == BluetoothServer.IO_ERROR) {
                result = NfcRegistrationResult.IO_ERROR;
                break;
            } else if (ret == BluetoothServer.CANCELED) {
                result = NfcRegistrationResult.CANCELED;
                break;
            }
        }

        XlLog.d(SUB_TAG, "start exiting...");
        if (mBtServer != null) {
            mBtServer.close();
        }
        mStopped = true;

        return result;
    }

    private NfcRegistrationResult handleRequest(Callback callback) {
        XlLog.d(SUB_TAG, "handleRequest");
        try {
            InputStream is = mBtServer.getInputStream();
            OutputStream os = mBtServer.getOutputStream();

            byte[] requestMessageBytes = new byte[2048];
            // The first read blocks until the client sends data, and -1 means the peer closed
            // before sending anything. HttpReq.readWhole then gets the stream, the buffer and the
            // count already read.
            int readlen = is.read(requestMessageBytes);
            if (readlen < 0) {
                return NfcRegistrationResult.IO_ERROR;
            }
            String requestMessage = HttpReq.readWhole(is, requestMessageBytes, readlen);
            XlLog.d(SUB_TAG, "  request message: [" + requestMessage + "]");

            BufferedReader reader = new BufferedReader(new StringReader(requestMessage));
            HttpReq httpReq = HttpReq.parse(reader);
            if (httpReq == null) {
                XlLog.w("failed to parse request message");
                return NfcRegistrationResult.HTTP_ERROR;
            }
            XlLog.d(SUB_TAG, "method=[" + httpReq.method + "], path=[" + httpReq.pathAndQuery
                    + "]");

            String respMessage;
            // Only a PUT whose path begins with /reg/client-info is accepted, so a query string or
            // a longer path still matches. Anything else gets a 400 response and the call reports
            // HTTP_ERROR.
            if (!httpReq.method.equals("PUT") || !httpReq.pathAndQuery.startsWith("/reg/client-info")) {
                XlLog.d(SUB_TAG, "wrong response message");
                respMessage = MessageUtil.composeStatusCodeOnlyResponse(400);
                XlLog.d(SUB_TAG, "  response message: [" + respMessage + "]");
                if (respMessage != null) {
                    os.write(respMessage.getBytes("UTF-8"));
                    os.flush();
                }
                return NfcRegistrationResult.HTTP_ERROR;
            }
            
            // The body is decrypted before JSON parsing. The parsed object's userSerialNo is then
            // taken from the PXL-User header, replacing any value the JSON held.
            String decryptedBody = CipherUtil.getCipherStringForRegistration(Cipher.DECRYPT_MODE, httpReq.body);

            Gson gson = new Gson(); 
            ClientInfo clientInfo;
            try {
                clientInfo = gson.fromJson(decryptedBody, ClientInfo.class);
            } catch (JsonSyntaxException e) {
                XlLog.w("JsonSyntaxException: ", e);
                return NfcRegistrationResult.IO_ERROR;
            }
            // Gson returns null instead of throwing for an empty body, so this check covers that
            // case alongside the malformed JSON caught above.
            if (clientInfo == null) {
                return NfcRegistrationResult.IO_ERROR;
            }
            clientInfo.userSerialNo = httpReq.headers.get("PXL-User");
            
            // The callback runs before the 200 response is written. If that write fails, the
            // caller already has the client details even though the result is IO_ERROR.
            callback.onClientInfoRecieved(clientInfo);

            respMessage = MessageUtil.composeStatusCodeOnlyResponse(200);
            XlLog.d(SUB_TAG, "  response message: [" + respMessage + "]");
            if (respMessage != null) {
                os.write(respMessage.getBytes("UTF-8"));
                os.flush();
            }
        } catch (IOException e) {
            // stop closes the Bluetooth server, which makes a blocked read or write throw. The
            // flag identifies that case and reports CANCELED instead of an error.
            if (mStopped) {
                return NfcRegistrationResult.CANCELED;
            } else {
                XlLog.w("IOException: ", e);
                return NfcRegistrationResult.IO_ERROR;
            }
        }
        return NfcRegistrationResult.SUCCEEDED;
    }

    public void stop() {
        XlLog.d(SUB_TAG, "stop");
        // The flag is set before closing, so the exceptions the close causes in start and
        // handleRequest are already classed as cancellation.
        mStopped = true;

        if (mBtServer != null) {
            mBtServer.close();
        }
    }
}
