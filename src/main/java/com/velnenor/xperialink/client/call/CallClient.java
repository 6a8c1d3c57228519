/*
 * Sends the call-related requests for one phone over HTTP: rejecting a ringing call and fetching
 * the phone's call records. Each request method checks its arguments, composes a JSON body with
 * MessageUtil using the stored secret key, obtains a ClientUtil for the device and waits for its
 * requestMessage, which returns a Result and also reports through the callback. While a request
 * runs, its ClientUtil is held in mClientUtil so that cancel can reach it. The field is cleared
 * again once the request returns.
 */
package com.velnenor.xperialink.client.call;

import android.content.Context;

import com.velnenor.xperialink.client.ClientUtil;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.json.CallRecord;
import com.velnenor.xperialink.common.json.CallRecords;
import com.velnenor.xperialink.common.json.RejectCall;

import java.util.List;

/**
 * Http client class which used for call associated communication with the Stub application.
 */
public class CallClient {
    private static final String SUB_TAG = "[" + CallClient.class.getSimpleName() + "] ";

    private Context mContext = null;
    private ClientUtil mClientUtil = null;
    private String mDeviceAddress = null;
    /**
     * Used by every compose call and handed to ClientUtil; set in the constructor and never
     * changed.
     */
    private String mSecretKey = null;

    /**
     * This field is only ever read, never assigned, so getInstance always builds a new client.
     */
    private static CallClient sStubCallClient = null;

    /**
     * CallClient constructor
     * @param context The context.
     * @param deviceAddress The device address.
     * @param secretKey The secret key.
     */
    CallClient(Context context, String deviceAddress, String secretKey) {
        // Package-private, so code outside this package goes through getInstance and its null
        // checks.
        mContext = context;
        mDeviceAddress = deviceAddress;
        mSecretKey = secretKey;
    }

    /**
     * Get the instance of the CallClient.
     * @param context The context.
     * @param deviceAddress The device address.
     * @param secretKey The secret key.
     * @return The instance of CallClient.
     */
    public static CallClient getInstance(Context context, String deviceAddress, String secretKey) {
        XlLog.d(SUB_TAG, "getInstance : " + sStubCallClient);
        CallClient client;

        if (sStubCallClient != null) {
            client = sStubCallClient;
        } else {
            // All three values are required; any null throws before a client exists, so every
            // client built here holds all three.
            if (context == null || deviceAddress == null || secretKey == null) {
                throw new IllegalArgumentException("Invalid parameter.");
            }
            client = new CallClient(context, deviceAddress, secretKey);
        }
        return client;
    }

    /**
     * Cancel the http-client connect.
     */
    public void cancel() {
        XlLog.d(SUB_TAG, "cancel");
        // The null check makes cancel a no-op before any request has started or after one has
        // finished, since both request methods clear the field when they return.
        if (mClientUtil != null) {
            mClientUtil.cancel();
            mClientUtil = null;
        }
    }

    /**
     * Request to reject the incoming call.
     * @param phoneNumber  The phone number of the incoming call.
     * @param portNumber   The port number.
     * @param callback     The callback.
     * @return The result of http response.
     */
    public ClientUtil.Result putRejectRequest(String phoneNumber, int portNumber, ClientUtil.Callback callback) {
        ClientUtil.Result result;
        RejectCall rejectCall;
        String requestMessage = null;
        XlLog.d(SUB_TAG, "putRejectRequest : " + phoneNumber);

        // A null callback is answered with OTHER_ERROR without contacting the phone. A null phone
        // number is not checked and goes into the request as is.
        if (callback == null) {
            XlLog.d(SUB_TAG, "Invalid parameter :" + phoneNumber + " :" + callback);
            result = ClientUtil.Result.OTHER_ERROR;
        } else {
            rejectCall = new RejectCall();
            rejectCall.phoneNumber = phoneNumber;

            // The reject body carries only the phone number, and it is composed with the same key
            // that ClientUtil is given below.
            requestMessage = MessageUtil.composePutRejectCallRequest(rejectCall, mSecretKey);

            // Kept in a field while the request runs so that cancel() from another thread can
            // stop it.
            mClientUtil = ClientUtil.getInstance(mContext, mDeviceAddress, mSecretKey);
            // The reply's RejectCall result is read by requestMessage itself: 1 gives SUCCEEDED.
            result = mClientUtil.requestMessage(
                    MessageUtil.PATH_REJECT_CALL,
                    requestMessage,
                    portNumber,
                    null,
                    null,
                    null,
                    null,
                    callback);
            XlLog.d(SUB_TAG, "putRejectRequest result:" + result);

            // Cleared only after requestMessage has returned, so a cancel made during the request
            // still finds it. The invalid-argument branch never sets it.
            mClientUtil = null;
        }
        return result;
    }

    /**
     * Request to get call records.
     * @param type         The type of call records.
     * @param value        The value of call records.
     * @param portNumber   The port number.
     * @param callRecordList The call record list as output parameter if the return code was OK.
     * @param callback     The callback.
     * @return The result of http response.
     */
    public ClientUtil.Result syncCallRecordsRequest(int type, int value, int portNumber, List<CallRecord> callRecordList, ClientUtil.Callback callback) {
        ClientUtil.Result result;
        CallRecords callRecords;
        String requestMessage = null;
        XlLog.d(SUB_TAG, "syncCallRecordsRequest : " + type + " : " + value);

        // The output list is required because requestMessage fills it in place and nothing else
        // returns the records.
        if (callback == null || callRecordList == null) {
            XlLog.d(SUB_TAG, "Invalid parameter :" + type + " :" + value + " :" + callback);
            result = ClientUtil.Result.OTHER_ERROR;
        } else {
            callRecords = new CallRecords();
            callRecords.listType = type;
            callRecords.value = value;

            requestMessage = MessageUtil.composeGetCallRecordsRequest(callRecords, mSecretKey);

            // A fresh ClientUtil per request, built from the same device address and key as the
            // composed message.
            mClientUtil = ClientUtil.getInstance(mContext, mDeviceAddress, mSecretKey);
            result = mClientUtil.requestMessage(
                    MessageUtil.PATH_CALL_SYNC,
                    requestMessage,
                    portNumber,
                    null,
                    callRecordList,
                    null,
                    null,
                    callback);
            // callRecordList sits in the output position that putRejectRequest leaves null; the
            // other output positions stay unused here.
            XlLog.d(SUB_TAG, "syncCallRecordsRequest result:" + result);

            mClientUtil = null;
        }
        return result;
    }
}
