package com.velnenor.xperialink.server.call;

import android.content.Context;

import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.CallRecord;
import com.velnenor.xperialink.common.wifi.WifiClient;
import com.velnenor.xperialink.server.contact.ContactUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

/**
 * Http Client for call status
 */
public class CallClient {
    private static final String SUB_TAG = "[Server]"
            + "[" + CallClient.class.getSimpleName() + "] ";
    private static CallClient sStubCallClient = null;

    private Context mContext = null;

    private volatile WifiClient mClient = null;
    private String mDeviceAddress = null;
    private String mSecretKey = null;
    private String mUserSerialNo = null;

    private volatile Callback mCallback = null;
    private volatile boolean mCancel = false;

    /**
     * The result of call operations
     */
    public enum CallResult {
        SUCCEEDED,
        WIFI_NOT_AVAILABLE,
        HTTP_ERROR,
        IO_ERROR,
        OTHER_ERROR,
        CANCELED,
        INVALID_MESSAGE_RECEIVED,
        NOT_PAIRED_DEVICE
    };

    /**
     * Interface class for callback
     */
    public interface Callback {
        String getIpAddress(String deviceAddress, String userSerialNo);
    }

    /**
     * Constructor
     * @param context the context of calling activity
     * @param bluetooth the bluetooth address
     * @param secretKey the secret key
     * @param userSerialNo the user serial number
     */
    CallClient(Context context, String bluetooth, String secretKey, String userSerialNo) {
        XlLog.d(SUB_TAG, "CallClient");

        mContext = context;
        mDeviceAddress = bluetooth;
        mSecretKey = secretKey;
        mUserSerialNo = userSerialNo;
    }

    /**
     * Method to get the instance of CallClient for stubbing
     * @param context the context of calling activity
     * @param bluetooth the bluetooth address
     * @param secretKey the secret key
     * @param userSerialNo the user serial number
     * @return CallClient object
     */
    public static CallClient getInstance(Context context, String bluetooth, String secretKey, String userSerialNo) {
        XlLog.d(SUB_TAG, "getInstance : " + sStubCallClient);
        if (sStubCallClient != null) {
            return sStubCallClient;
        }
        if (context == null || bluetooth == null || secretKey == null) {
            throw new IllegalArgumentException("Invalid parameter : " + context + " : " + bluetooth + " : " + secretKey);
        }
        return new CallClient(context, bluetooth, secretKey, userSerialNo);
    }

    /**
     * Cancel the current call request
     */
    public void cancel() {
        XlLog.d(SUB_TAG, "cancel");

        mCancel = true;
        WifiClient client = mClient;
        if (client != null) {
            client.close();
            mClient = null;
        }
        mCallback = null;
    }

    /**
     * Method to send a change of the call status to the client device.
     * @param status the call status: 2 ringing, 4 missed, 3 offhook, 1 idle
     * @param phoneNumber the phone number of the call
     * @param id the id of the call log entry (missed call)
     * @param date the date of the change
     * @param read false when the missed call is new
     * @param resourcePort the port number to connect to
     * @param callback the callback object
     * @return the result of the request
     */
    public CallResult putChangeCallStatus(int status, String phoneNumber, int id, long date, boolean read,
            int resourcePort, Callback callback) {
        XlLog.d(SUB_TAG, "putChangeCallStatus : " + Thread.currentThread().getId());
        XlLog.d(SUB_TAG, "status : " + status + " phoneNumber: " + phoneNumber + " callback : " + callback);

        if (callback == null) {
            XlLog.d(SUB_TAG, "Invalid parameter : callback is null");
            return CallResult.OTHER_ERROR;
        }

        CallRecord record = new CallRecord();
        record.id = id;
        record.phoneNumber = phoneNumber;
        record.contactName = ContactUtil.getContactName(mContext, phoneNumber);
        record.type = toCallRecordType(status);
        record.date = date;
        record.read = read;
        String requestMessage = MessageUtil.composePutChangeCallStatusRequest(record, mSecretKey, mUserSerialNo);

        int retry = 5;
        CallResult res = CallResult.SUCCEEDED;

        mCallback = callback;
        mCancel = false;

        int ret = 0;
        WifiClient client = null;
        while ((retry > 0) && !mCancel) {

            if (client != null) {
                client.close();
                mClient = null;
            }
            // get IP address
            String ipaddress = callback.getIpAddress(mDeviceAddress, mUserSerialNo);

            // make client
            client = WifiClient.getWifiClient(mContext, ipaddress, resourcePort);
            mClient = client;
            if (client == null) {
                XlLog.d(SUB_TAG, "mClient is null: retry: " + retry);
                retry--;
                res = CallResult.OTHER_ERROR;
                continue;
            }
            // connect to the server
            ret = client.connect();
            if (ret == WifiClient.SUCCEEDED && !mCancel) {
                InputStream is = client.getInputStream();
                OutputStream os = client.getOutputStream();
                XlLog.d(SUB_TAG, "requestMessage : " + requestMessage + " : " + os);

                try {
                    // send message
                    os.write(requestMessage.getBytes("UTF-8"));
                    os.flush();
                    // receive message
                    byte[] resp_message = new byte[2024];
                    int readlen = is.read(resp_message);
                    if (readlen <= 0) {
                        XlLog.d(SUB_TAG, "readlen: [" + readlen + "] retry: " + retry);
                        retry--;
                        res = CallResult.IO_ERROR;
                        continue;
                    }
                    String responseMessage = HttpReq.readWhole(is, resp_message, readlen);
                    XlLog.d(SUB_TAG, "response message: [" + responseMessage + "]");
                    HttpResp httpResp = HttpResp.parse(new BufferedReader(new StringReader(responseMessage)));
                    if (httpResp == null) {
                        XlLog.w("received invalid response");
                        res = CallResult.HTTP_ERROR;
                        break;
                    }
                    XlLog.d(SUB_TAG, "statusCode:" + httpResp.statusCode);
                    // The client's answer does not change on a second try: every status ends the loop.
                    if (httpResp.statusCode == 200) {
                        res = CallResult.SUCCEEDED;
                    } else if (httpResp.statusCode == 400) {
                        res = CallResult.INVALID_MESSAGE_RECEIVED;
                    } else if (httpResp.statusCode == 403) {
                        res = CallResult.NOT_PAIRED_DEVICE;
                    } else if (httpResp.statusCode == 503) {
                        res = CallResult.IO_ERROR;
                    } else {
                        res = CallResult.OTHER_ERROR;
                    }
                    break;
                } catch (IOException e) {
                    XlLog.d(SUB_TAG, "IOException occurs");
                    res = CallResult.IO_ERROR;
                }

            } else if (ret == WifiClient.CANCELED) {
                res = CallResult.CANCELED;
            } else {
                res = CallResult.IO_ERROR;
            }
            retry--;
        }

        if (client != null) {
            client.close();
        }
        if (mCancel) {
            res = CallResult.CANCELED;
        }
        mClient = null;
        mCancel = false;
        mCallback = null;

        return res;
    }

    /**
     * The client reads CallRecord.type as 1 incoming (ringing), 2 missed, 3 or 0 ended.
     * @param status the call status: 2 ringing, 4 missed, 3 offhook, 1 idle
     * @return the type of the call record
     */
    private static int toCallRecordType(int status) {
        int type = 0;
        if (status == 2) {
            type = 1;
        } else if (status == 4) {
            type = 2;
        } else if (status == 3) {
            type = 3;
        }
        return type;
    }
}
