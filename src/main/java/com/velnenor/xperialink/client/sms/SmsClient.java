package com.velnenor.xperialink.client.sms;

import android.content.Context;

import com.velnenor.xperialink.client.ClientUtil;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.json.Conversation;
import com.velnenor.xperialink.common.json.SendSmsMessage;
import com.velnenor.xperialink.common.json.SmsChangeReadStatus;
import com.velnenor.xperialink.common.json.SmsConversationList;
import com.velnenor.xperialink.common.json.SmsMessage;
import com.velnenor.xperialink.common.json.SmsMessageRecords;

import java.util.List;

/**
 * Http client class which used for SMS associated communication with the Stub application.
 */
public class SmsClient {
    private static final String SUB_TAG = "[" + SmsClient.class.getSimpleName() + "] ";

    private Context mContext = null;
    private volatile ClientUtil mClientUtil = null;
    private String mDeviceAddress = null;
    private String mSecretKey = null;

    /**
     * This field is only ever read, never assigned, so getInstance always builds a new client.
     */
    private static SmsClient sStubSmsClient = null;

    /**
     * SmsClient constructor
     * @param context The context.
     * @param deviceAddress The device address.
     * @param secretKey The secret key.
     */
    SmsClient(Context context, String deviceAddress, String secretKey) {
        mContext = context;
        mDeviceAddress = deviceAddress;
        mSecretKey = secretKey;
    }

    /**
     * Get the instance of the SmsClient.
     * @param context The context.
     * @param deviceAddress The device address.
     * @param secretKey The secret key.
     * @return The instance of SmsClient.
     */
    public static SmsClient getInstance(Context context, String deviceAddress, String secretKey) {
        // A cached client would be returned without checking its arguments, so arguments are
        // validated only when a new client is built.
        XlLog.d(SUB_TAG, "getInstance : " + sStubSmsClient);
        SmsClient client;

        if (sStubSmsClient != null) {
            client = sStubSmsClient;
        } else {
            // Fails fast here so that later requests never run with a null context, address or
            // key.
            if (context == null || deviceAddress == null || secretKey == null) {
                throw new IllegalArgumentException("Invalid parameter.");
            }
            client = new SmsClient(context, deviceAddress, secretKey);
        }
        return client;
    }

    /**
     * Cancel the http-client connect.
     */
    public void cancel() {
        XlLog.d(SUB_TAG, "cancel");
        ClientUtil clientUtil = mClientUtil;
        if (clientUtil != null) {
            clientUtil.cancel();
            mClientUtil = null;
        }
    }

    /**
     * Request to send message.
     * @param smsBody      The SMS body.
     * @param phoneNumber  The phone number.
     * @param portNumber   The port number.
     * @param respMessage  The response message as an output parameter if the return code was OK.
     * @param callback     The callback.
     * @return The result of http response.
     */
    public ClientUtil.Result sendMessage(String smsBody, String phoneNumber, int portNumber, SendSmsMessage respMessage, ClientUtil.Callback callback) {
        ClientUtil.Result result;
        SendSmsMessage sendSmsMessage;
        String requestMessage = null;
        XlLog.d(SUB_TAG, "putSendMessage : " + smsBody + " : " + phoneNumber);

        // Invalid input is reported as OTHER_ERROR instead of throwing, so callers handle it like
        // any failed request.
        if (smsBody == null || phoneNumber == null
                || callback == null) {
            XlLog.d(SUB_TAG, "Invalid parameter :" + smsBody + " :" + phoneNumber + " :" + callback);
            result = ClientUtil.Result.OTHER_ERROR;
        } else {
            sendSmsMessage = new SendSmsMessage();
            sendSmsMessage.smsMessage.phoneNumber = phoneNumber;
            sendSmsMessage.smsMessage.body = smsBody;

            // The body is built with the secret key, so the address and key given at construction
            // must match the paired device.
            requestMessage = MessageUtil.composePutSendMessageRequest(sendSmsMessage, mSecretKey);

            // The ClientUtil is kept in a field while the request runs so that cancel() from
            // another thread can stop it.
            ClientUtil clientUtil = ClientUtil.getInstance(mContext, mDeviceAddress, mSecretKey);
            mClientUtil = clientUtil;
            // The request appears to block until it finishes. The four output slots of
            // requestMessage are passed by position: only the one matching the endpoint is
            // non-null, here the SendSmsMessage response.
            result = clientUtil.requestMessage(
                    "/sms/send-message",
                    requestMessage,
                    portNumber,
                    respMessage,
                    null,
                    null,
                    null,
                    callback);
            XlLog.d(SUB_TAG, "sendMessage result:" + result);

            // Cleared after completion so that a later cancel() does not touch a finished request.
            mClientUtil = null;
        }
        return result;
    }

    /**
     * Request to get SMS conversation.
     * @param type         The type of SMS conversation.
     * @param value        The value of SMS conversation.
     * @param portNumber   The port number.
     * @param smsMessageList     The Conversation list as output parameter if the return code was OK.
     * @param callback     The callback.
     * @return The result of http response.
     */
    public ClientUtil.Result syncConversations(int type, int value, int portNumber, List<Conversation> smsMessageList, ClientUtil.Callback callback) {
        // The result starts as OTHER_ERROR, so the invalid-parameter branch needs no assignment of
        // its own.
        ClientUtil.Result result = ClientUtil.Result.OTHER_ERROR;
        SmsConversationList smsConversationList;
        String requestMessage = null;
        XlLog.d(SUB_TAG, "getConversionList : " + type + " : " + value);

        // The output list is required because requestMessage fills it in place and nothing else
        // returns the conversations.
        if (callback == null || smsMessageList == null) {
            XlLog.d(SUB_TAG, "Invalid parameter :" + type + " :" + value + " :" + callback);
        } else {
            smsConversationList = new SmsConversationList();
            smsConversationList.listType = type;
            smsConversationList.value = value;

            requestMessage = MessageUtil.composeGetConversationListRequest(smsConversationList, mSecretKey);

            ClientUtil clientUtil = ClientUtil.getInstance(mContext, mDeviceAddress, mSecretKey);
            mClientUtil = clientUtil;
            result = clientUtil.requestMessage(
                    "/sms/conversation-list",
                    requestMessage,
                    portNumber,
                    null,
                    smsMessageList,
                    null,
                    null,
                    callback);
            XlLog.d(SUB_TAG, "syncConversations result:" + result);

            mClientUtil = null;
        }
        return result;
    }

    /**
     * Request to get message record.
     * @param threadId     The thread id.
     * @param portNumber   The port number.
     * @param msgList      The message list as output parameter if the return code was OK.
     * @param callback     The callback.
     * @return The result of http response.
     */
    public ClientUtil.Result syncMessageRecords(int threadId, int portNumber, List<SmsMessage> msgList, ClientUtil.Callback callback) {
        ClientUtil.Result result;
        SmsMessageRecords smsMessageRecords;
        String requestMessage = null;
        XlLog.d(SUB_TAG, "syncMessageRecords : " + threadId);

        if (callback == null || msgList == null) {
            XlLog.d(SUB_TAG, "Invalid parameter :" + callback + " :" + msgList);
            result = ClientUtil.Result.OTHER_ERROR;
        } else {
            // Only the thread id is sent; a thread with no messages leaves msgList unchanged.
            smsMessageRecords = new SmsMessageRecords();
            smsMessageRecords.threadId = threadId;

            requestMessage = MessageUtil.composeGetMessageRecordsRequest(smsMessageRecords, mSecretKey);
            // This log writes the full request body, including anything the secret key added to
            // it.
            XlLog.d(SUB_TAG, "requestMessage:" + requestMessage);

            ClientUtil clientUtil = ClientUtil.getInstance(mContext, mDeviceAddress, mSecretKey);
            mClientUtil = clientUtil;
            result = clientUtil.requestMessage(
                    "/sms/message-records",
                    requestMessage,
                    portNumber,
                    null,
                    msgList,
                    null,
                    null,
                    callback);
            XlLog.d(SUB_TAG, "syncMessageRecords result:" + result);

            mClientUtil = null;
        }
        return result;
    }

    /**
     * Request to change read status.
     * @param messageList  The messages.
     * @param portNumber   The port number.
     * @param callback     The callback.
     * @return The result of http response.
     */
    public ClientUtil.Result changeReadStatus(List<SmsMessage> messageList, int portNumber, ClientUtil.Callback callback) {
        ClientUtil.Result result = null;
        SmsChangeReadStatus smsChangeReadStatus;
        String requestMessage = null;
        XlLog.d(SUB_TAG, "changeReadStatus");

        if (callback == null || messageList == null) {
            XlLog.d(SUB_TAG, "Invalid parameter :" + callback + " :" + messageList);
            result = ClientUtil.Result.OTHER_ERROR;
        } else {
            smsChangeReadStatus = new SmsChangeReadStatus();
            // The caller's list is placed into the request without copying, so changing it before
            // the request body is built changes what gets sent.
            smsChangeReadStatus.smsMessage = messageList;

            requestMessage = MessageUtil.composePutChangeReadStatusRequest(smsChangeReadStatus, mSecretKey);

            ClientUtil clientUtil = ClientUtil.getInstance(mContext, mDeviceAddress, mSecretKey);
            mClientUtil = clientUtil;
            // No output slot is set, so success is known only from the returned Result.
            result = clientUtil.requestMessage(
                    "/sms/change-read-status",
                    requestMessage,
                    portNumber,
                    null,
                    null,
                    null,
                    null,
                    callback);
            XlLog.d(SUB_TAG, "changeReadStatus result:" + result);

            mClientUtil = null;
        }
        return result;
    }
}
