/*
 * Forwards an incoming SMS to another device over Wi-Fi as an HTTP request and reports the outcome
 * as an SmsResult. putReceiveMessage makes up to five attempts. Each attempt asks the Callback for
 * the peer's IP address, opens a WifiClient, builds the payload with createSmsMessage, writes the
 * composed request and parses the HTTP reply. mClient, mCallback and mCancel are shared with
 * cancel(), which may run on another thread to close the live connection and end the loop.
 */
package com.velnenor.xperialink.server.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony.Sms;

import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.RecieveSmsMessage;
import com.velnenor.xperialink.common.json.SmsMessage;
import com.velnenor.xperialink.common.wifi.WifiClient;
import com.velnenor.xperialink.server.contact.ContactUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

/**
 * Http Client for SMS
 */
public class SmsClient {
    /**
     * Prefix put in front of every log line from this class.
     */
    private static final String SUB_TAG = "[Server]"
            + "[" + SmsClient.class.getSimpleName() + "] ";
    /**
     * When non-null, getInstance returns this object before it checks any arguments.
     */
    private static SmsClient sStubSmsClient = null;

    private Context mContext = null;

    /**
     * Volatile so that cancel() on another thread sees the client currently in use and can close
     * it.
     */
    private volatile WifiClient mClient = null;
    private String mDeviceAddress = null;
    private String mSecretKey = null;
    private String mUserSerialNo = null;

    /**
     * Pause in milliseconds before the SMS provider is queried in createSmsMessage.
     */
    private static final int WAIT_TIME_FOR_CREATE_MESSAGE = 500;

    private volatile Callback mCallback = null;
    /**
     * Set by cancel() and checked before each attempt and after connect. putReceiveMessage resets
     * it to false at its start and end, so a cancel made before a call begins has no effect on
     * that call.
     */
    private volatile boolean mCancel = false;

    /**
     * The result of SMS operations
     */
    public enum SmsResult {
        SUCCEEDED,
        WIFI_NOT_AVAILABLE,
        HTTP_ERROR,
        IO_ERROR,
        OTHER_ERROR,
        CANCELED,
        INVALID_MESSAGE_RECEIVED,
        NOT_PAIRED_DEVICE,
        SMS_NETWORK_NOT_AVAILABLE
    };

    /**
     * Interface class for callback
     */
    public interface Callback {
        /**
         * Called once per attempt with the stored device address and serial number. The returned
         * address goes straight to WifiClient.getWifiClient, and a null client there counts as a
         * failed attempt.
         */
        String getIpAddress(String deviceAddress, String userSerialNo);
    }

    /**
     * Constructor
     * @param context the context of calling activity
     * @param bluetooth the bluetooth address
     * @param secretKey the secret key
     * @param userSerialNo the user serial number
     */
    SmsClient(Context context, String bluetooth, String secretKey, String userSerialNo) {
        // No validation happens here. getInstance rejects a null context, address or key, but
        // userSerialNo may be null.
        XlLog.d(SUB_TAG, "SmsClient");

        mContext = context;
        mDeviceAddress = bluetooth;
        mSecretKey = secretKey;
        mUserSerialNo = userSerialNo;
    }

    /**
     * Method to get the instance of SmsClient for stubbing
     * @param context the context of calling activity
     * @param bluetooth the bluetooth address
     * @param secretKey the secret key
     * @param userSerialNo the user serial number
     * @return SmsClient object
     */
    public static SmsClient getInstance(Context context, String bluetooth, String secretKey, String userSerialNo) {
        XlLog.d(SUB_TAG, "getInstance : " + sStubSmsClient);
        if (sStubSmsClient != null) {
            return sStubSmsClient;
        }
        if (context == null || bluetooth == null || secretKey == null) {
            throw new IllegalArgumentException("Invalid parameter : " + context + " : " + bluetooth + " : " + secretKey);
        }
        return new SmsClient(context, bluetooth, secretKey, userSerialNo);
    }

    /**
     * Cancel the current SMS request
     */
    public void cancel() {
        XlLog.d(SUB_TAG, "cancel");
        
        // The flag is set before closing, so the loop in putReceiveMessage stops at its next check
        // whatever the close does to a call in progress.
        mCancel = true;
        // Local copy, because putReceiveMessage may set mClient to null between the check and the
        // close.
        WifiClient client = mClient;
        if (client != null) {
            client.close();
            mClient = null;
        }
        mCallback = null;
    }

    /**
     * Method to send a received SMS to the client device.
     * @param phoneNumber the sender's phone number
     * @param message the message body
     * @param receivedTime the received time
     * @param resourcePort the port number to connect to
     * @param callback the callback object
     * @return the result of the request
     */
    public SmsResult putReceiveMessage(String phoneNumber, String message, long receivedTime, int resourcePort, Callback callback) {
        XlLog.d(SUB_TAG, "putReceiveMessage : " + Thread.currentThread().getId());
        XlLog.d(SUB_TAG, "message : " + message + " phoneNumber: " + phoneNumber + " callback : " + callback);

        // Returns before any shared state is touched, so a running request's callback is not
        // cleared.
        if (callback == null) {
            XlLog.d(SUB_TAG, "Invalid parameter : callback is null");
            return SmsResult.OTHER_ERROR;
        }

        // Each pass through the loop uses exactly one retry, either at a continue or at the
        // decrement at the bottom. Early exits happen only through break. For example, five
        // replies of 503 give five attempts and return IO_ERROR.
        int retry = 5;
        SmsResult res = SmsResult.SUCCEEDED;

        mCallback = callback;
        mCancel = false;

        int ret = 0;
        WifiClient client = null;
        while ((retry > 0) && !mCancel) {

            // Closes the previous attempt's connection before a new one is opened.
            if (client != null) {
                client.close();
                mClient = null;
            }
            // get IP address 
            String ipaddress = callback.getIpAddress(mDeviceAddress, mUserSerialNo);

            // make client
            client = WifiClient.getWifiClient(mContext, ipaddress, resourcePort);
            // Published before connect so that cancel() can close a connection that is still being
            // set up.
            mClient = client;
            if (client == null) {
                XlLog.d(SUB_TAG, "mClient is null: retry: " + retry);
                retry--;
                res = SmsResult.OTHER_ERROR;
                continue;
            }
            // connect to the server
            ret = client.connect();
            // If cancel() arrives during connect, nothing is sent. No branch matches, the retry is
            // used up, and the loop ends on mCancel.
            if (ret == WifiClient.SUCCEEDED && !mCancel) {
                InputStream is = client.getInputStream();
                OutputStream os = client.getOutputStream();

                RecieveSmsMessage message_object = new RecieveSmsMessage();
                message_object.smsMessage = createSmsMessage(phoneNumber, receivedTime, message);
                // No inbox row could be found, so no request is sent and the loop ends.
                if (message_object.smsMessage == null) {
                    break;
                }
                String requestMessage = MessageUtil.composePutReceiveMessageRequest(message_object, mSecretKey, mUserSerialNo);
                XlLog.d(SUB_TAG, "requestMessage : " + requestMessage + " : " + os);

                try {
                    // send message
                    os.write(requestMessage.getBytes("UTF-8"));
                    os.flush();
                    // receive message
                    byte[] resp_message = new byte[2024];
                    // Only the first chunk is read here. HttpReq.readWhole continues from these
                    // bytes to collect the rest of the response.
                    int readlen = is.read(resp_message);
                    // A return of 0, or -1 at end of stream, is treated as a failed attempt.
                    if (readlen <= 0) {
                        XlLog.d(SUB_TAG, "readlen: [" + readlen + "] retry: " + retry);
                        retry--;
                        res = SmsResult.IO_ERROR;
                        continue;
                    }
                    String responseMessage = HttpReq.readWhole(is, resp_message, readlen);
                    XlLog.d(SUB_TAG, "response message: [" + responseMessage + "]");
                    HttpResp httpResp = HttpResp.parse(new BufferedReader(new StringReader(responseMessage)));
                    // Input that does not parse as an HTTP response ends the loop with no further
                    // retries.
                    if (httpResp == null) {
                        XlLog.w("received invalid response");
                        res = SmsResult.HTTP_ERROR;
                        break;
                    }
                    XlLog.d(SUB_TAG, "statusCode:" + httpResp.statusCode);
                    // Only 200 stops the loop. 400, 403, 500 and 503 record an error and retry.
                    // Any other code leaves res as it was from earlier attempts.
                    if (httpResp.statusCode == 400) {
                        res = SmsResult.INVALID_MESSAGE_RECEIVED;
                    } else if (httpResp.statusCode == 403) {
                        res = SmsResult.OTHER_ERROR;
                    } else if (httpResp.statusCode == 500) {
                        res = SmsResult.OTHER_ERROR;
                    } else if (httpResp.statusCode == 503) {
                        res = SmsResult.IO_ERROR;
                    } else if (httpResp.statusCode == 200) {
                        res = SmsResult.SUCCEEDED;
                        break;
                    }
                } catch (IOException e) {
                    // A failure in write or read counts as one attempt and falls through to the
                    // decrement below.
                    XlLog.d(SUB_TAG, "IOException occurs");
                    res = SmsResult.IO_ERROR;
                }

            } else if (ret == WifiClient.NOT_AVAILABLE) {
                res = SmsResult.IO_ERROR;
            } else if (ret == WifiClient.CANCELED) {
                res = SmsResult.CANCELED;
            } else if (ret == WifiClient.IO_ERROR) {
                res = SmsResult.IO_ERROR;
            } else if (ret == WifiClient.TIMEDOUT) {
                res = SmsResult.IO_ERROR;
            }
            retry--;
        }

        // Closes whichever client the last attempt left open.
        if (client != null) {
            client.close();
        }
        // A cancel overrides every other outcome, even a 200 received just before the cancel.
        if (mCancel) {
            res = SmsResult.CANCELED;
        }
        // Clears the shared state so that a later call or cancel() starts clean.
        mClient = null;
        mCancel = false;
        mCallback = null;

        return res;
    }

    /**
     * Returns a message filled in from the newest matching inbox row, or null if the inbox has no
     * rows.
     */
    private SmsMessage createSmsMessage(String phoneNumber, long receivedTime, String message) {
        SmsMessage message_object = new SmsMessage(); 
        message_object.phoneNumber = phoneNumber;
        message_object.date = receivedTime;
        message_object.body = message;
        // Looked up once per attempt, because this method runs inside the retry loop.
        message_object.contactName = ContactUtil.getContactName(mContext, phoneNumber);

        ContentResolver cr = mContext.getContentResolver();
        String[] projection = new String[]{
                Sms._ID,
                Sms.THREAD_ID,
                Sms.TYPE,
                Sms.READ,
                Sms.DATE,
        };
        // Wait for the received message to be written into the database.
        try {
            // An interrupt cuts the pause short and is swallowed, so the query may run before the
            // row is written.
            Thread.sleep(WAIT_TIME_FOR_CREATE_MESSAGE);
        } catch (InterruptedException e) {
        }
        String where = Sms.ADDRESS + "=? AND " + Sms.TYPE + "=?";
        String[] selectionArgs = new String[]{
                phoneNumber,
                Integer.toString(Sms.MESSAGE_TYPE_INBOX),
        };
        // Sorting by _id in descending order with "limit 1" appended selects the newest inbox row
        // from this sender.
        Cursor cursor = cr.query(Sms.CONTENT_URI, projection, where, selectionArgs, "_id DESC limit 1");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            message_object.messageId = cursor.getInt(cursor.getColumnIndex(Sms._ID));
            message_object.threadId = cursor.getInt(cursor.getColumnIndex(Sms.THREAD_ID));
            message_object.status = 2;
            message_object.read = cursor.getInt(cursor.getColumnIndex(Sms.READ)) != 0;
            // Replaces receivedTime with the date the provider stored.
            message_object.date = cursor.getLong(cursor.getColumnIndex(Sms.DATE));

        } else {
            // Retry with the latest inbox message of any address
            Cursor reCursor = cr.query(Sms.CONTENT_URI, projection, Sms.TYPE + "=?", new String[]{Integer.toString(Sms.MESSAGE_TYPE_INBOX)}, "_id DESC limit 1");
            if (reCursor != null && reCursor.getCount() > 0) {
                reCursor.moveToFirst();
                message_object.messageId = reCursor.getInt(reCursor.getColumnIndex(Sms._ID));
                message_object.threadId = reCursor.getInt(reCursor.getColumnIndex(Sms.THREAD_ID));
                message_object.status = 2;
                message_object.read = reCursor.getInt(reCursor.getColumnIndex(Sms.READ)) != 0;
                message_object.date = reCursor.getLong(reCursor.getColumnIndex(Sms.DATE));
            } else {
                // A null return tells putReceiveMessage to stop without sending.
                message_object = null;
            }
            if (reCursor != null) {
                reCursor.close();
            }
        }
        // The first cursor is closed only after the fallback branch is done, so both cursors are
        // released on every path.
        if (cursor != null) {
            cursor.close();
        }
        return message_object;
    }  
}
