package com.velnenor.xperialink.client;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.ClientUtil.Result;
import com.velnenor.xperialink.client.call.CallClient;
import com.velnenor.xperialink.client.sms.SmsClient;
import com.velnenor.xperialink.client.sms.SmsServer;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.json.CallRecord;
import com.velnenor.xperialink.common.json.Conversation;
import com.velnenor.xperialink.common.json.SendSmsMessage;
import com.velnenor.xperialink.common.json.SmsMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Service side of the link to a paired device: Handler callbacks that run SMS and call requests
 * against a connection looked up by device address, plus the callback the SMS server uses for
 * lookups and incoming messages.
 */
public class XperiaLinkServiceImpl extends Service implements XperiaLinkService {

    private static final String SUB_TAG = "[" + XperiaLinkService.class.getSimpleName() + "] ";
    
    private Handler mContactClientHandler = null;

    private CallClient mCallClient = null;
    private ClientCallback mClientCallback = new ClientCallback();
    private SmsClient mSmsClient = null;
    private SmsServer mSmsServer = null;
    private SmsServerCallback mSmsServerCallback = new SmsServerCallback();

    private XperiaLinkCallRecordsCallback mCallRecordsCallback = null;
    private XperiaLinkConversationCallback mSmsConversationCallback = null;
    private XperiaLinkMessagingCallback mSmsMessagingCallback = null;

    /**
     * Answers the SMS server's questions from the stored connection info; every getter returns
     * null when no connection matches the address.
     */
    class SmsServerCallback implements SmsServer.Callback {

        @Override
        public String getDeviceAddress(String ipAddress) {
            String deviceAddress = null;
            ConnectionInfoImpl connInfo = getConnectionInfoImplFromIpAddress(ipAddress);
            if (connInfo != null) {
                deviceAddress = connInfo.deviceAddress;
            }
            return deviceAddress;
        }

        @Override
        public boolean accessCheck(String deviceAddress, String userSerialNo) {
            boolean result = false;
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
            if (connInfo != null
                    && connInfo.state == 3
                    && userSerialNo != null) {
                String userNo = userSerialNo.toString();
                if (userNo.equals(XperiaLinkUtility.getUserSerialNo())) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public String getSecretKey(String deviceAddress) {
            String secretKey = null;
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
            if (connInfo != null) {
                secretKey = connInfo.secretKey;
            }
            return secretKey;
        }

        @Override
        public void onSmsReceived(String deviceAddress, SmsMessage smsMessage) {
            // This log line reads smsMessage fields before the null check below, so a null
            // smsMessage throws here.
            XlLog.d(SUB_TAG, "onSmsReceived: "
                    + " phoneNumber : " + smsMessage.phoneNumber + " message : "
                    + smsMessage.body);
            // Messages without a phone number are dropped without notice.
            if (smsMessage.phoneNumber != null) {
                Object[] smsObject = new Object[2];
                smsObject[0] = deviceAddress;
                smsObject[1] = smsMessage;
                // Any still-pending message 2 is removed first, so only the newest received SMS is
                // delivered if several arrive before the handler runs.
                mContactClientHandler.removeMessages(2);
                // The payload is an Object[] of {device address, SmsMessage}; the handler for
                // message 2 must cast it in that order.
                mContactClientHandler.obtainMessage(2,
                        smsObject).sendToTarget();
            }
        }
    }
    
    /**
     * Starts the SMS server once; after mSmsServer is set, every later message is ignored,
     * including repeated start requests.
     */
    class SmsServerHandlerCallback implements Handler.Callback {

        private static final String SUB_TAG = "[Sms][SmsServerHandler] ";
        private static final int MSG_SMS_SERVER_START = 1;

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);
            if (mSmsServer == null) {
                switch (msg.what) {
                    case MSG_SMS_SERVER_START:
                        // mSmsServer is assigned before the port check, so a start request with
                        // port 0 or less still blocks any later start.
                        mSmsServer = SmsServer.getInstance(XperiaLinkServiceImpl.this);
                        XlLog.d(SUB_TAG, "msg.arg1: " + msg.arg1);
                        int portNumber = msg.arg1;
                        if (portNumber > 0) {
                            mSmsServer.start(portNumber, mSmsServerCallback);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Always reports the message as handled.
            return true;
        }
    }

    /**
     * Each request builds a fresh SmsClient for the target device, runs it synchronously on this
     * handler's thread and clears mSmsClient afterwards. Requests for an address with no
     * connection info are dropped silently, without a callback or broadcast.
     */
    class SmsClientHandlerCallback implements Handler.Callback {

        private static final int MSG_SEND_SMS_REQUEST = 1;
        private static final int MSG_SYNC_SMS_CONVERSATION_LIST = 2;
        private static final int MSG_GET_SMS_MESSAGING_LIST = 3;
        private static final int MSG_GET_SMS_CHANGE_READ_STATUS = 4;
        private static final String KEY_DEVICE_ADDRESS = "device_address";
        private static final String KEY_THREAD_ID = "thread_id";
        private static final String KEY_SMS_MESSAGE = "sms_message";
        private static final String KEY_PHONE_NUMBER = "phone_number";
        private static final String KEY_TYPE_CONVERSATIONS = "type_conversations";
        private static final String KEY_VALUE_CONVERSATIONS = "value_conversations";
        private static final String KEY_SEND_MESSAGE_TOAST_REQUIRED = "send_message_toast_required";

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "[SmsClient] handleMessage msg.what: " + msg.what);
            // The payload for this request and for conversation and message-list syncs is a Bundle
            // keyed by the KEY_ constants; the read-status request uses an Object[] instead.
            if (msg.what == MSG_SEND_SMS_REQUEST) {
                Bundle bundle = (Bundle)msg.obj;
                String deviceAddress = bundle.getString(KEY_DEVICE_ADDRESS);
                String smsMessage = bundle.getString(KEY_SMS_MESSAGE);
                String phoneNumber = bundle.getString(KEY_PHONE_NUMBER);
                boolean sendMessageToastRequired = bundle.getBoolean(KEY_SEND_MESSAGE_TOAST_REQUIRED);

                Result smsResult = null;
                ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
                if (connInfo != null) {
                    String secretKey = connInfo.secretKey;
                    int portNumber = connInfo.serverSmsWifiPortNumber;

                    mSmsClient = SmsClient.getInstance(
                            XperiaLinkServiceImpl.this.getApplicationContext(), deviceAddress, secretKey);
                    SendSmsMessage sendSmsMessage = new SendSmsMessage();
                    smsResult = mSmsClient.sendMessage(smsMessage, phoneNumber, portNumber,
                            sendSmsMessage, mClientCallback);
                    // These results are shown in the conversation as an added message.
                    // NOT_PAIRED_DEVICE, SMS_NOT_DELIVERED, SMS_MESSAGE_QUEUED,
                    // SERVICE_UNAVAILABLE and IO_ERROR both add the message and trigger the error
                    // broadcast below, while INVALID_MESSAGE_RECEIVED and SMS_NOT_SUPPORTED only
                    // broadcast.
                    if (smsResult == Result.SUCCEEDED
                            || smsResult == Result.SMS_NOT_DELIVERED
                            || smsResult == Result.SMS_MESSAGE_QUEUED
                            || smsResult == Result.SERVICE_UNAVAILABLE
                            || smsResult == Result.NOT_PAIRED_DEVICE
                            || smsResult == Result.IO_ERROR) {
                        if (smsResult == Result.SUCCEEDED && sendMessageToastRequired) {
                            Toast.makeText(getApplicationContext(),
                                    getApplicationContext().getString(
                                            R.string.xl_client_strings_reject_with_msg_window_toast_send_success_txt),
                                            Toast.LENGTH_LONG).show();
                        }
                        // For results where the message never reached the remote side, status 4 is
                        // set on the added message. This assumes sendMessage filled
                        // sendSmsMessage.smsMessage even on these failures.
                        if(smsResult == Result.SERVICE_UNAVAILABLE
                           || smsResult == Result.NOT_PAIRED_DEVICE
                           || smsResult == Result.IO_ERROR){
                           sendSmsMessage.smsMessage.status = 4;
                        }

                        if (mSmsMessagingCallback != null) {
                            mSmsMessagingCallback.onMessageAdded(sendSmsMessage.smsMessage, null);
                        }
                    }

                    if (smsResult == Result.SMS_NOT_DELIVERED
                            || smsResult == Result.SMS_MESSAGE_QUEUED
                            || smsResult == Result.INVALID_MESSAGE_RECEIVED
                            || smsResult == Result.NOT_PAIRED_DEVICE
                            || smsResult == Result.SERVICE_UNAVAILABLE
                            || smsResult == Result.SMS_NOT_SUPPORTED
                            || smsResult == Result.IO_ERROR) {
                        // The Result enum value is put into the extra as a Serializable, so
                        // receivers must read it with getSerializableExtra.
                        Intent intent = new Intent(
                                "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_SMS_CLIENT_ERROR");
                        intent.putExtra("ErrorMsg", smsResult);
                        sendBroadcast(intent);
                    }
                    mSmsClient = null;
                }
            } else if (msg.what == MSG_SYNC_SMS_CONVERSATION_LIST) {
                Bundle bundle = (Bundle)msg.obj;
                String deviceAddress = bundle.getString(KEY_DEVICE_ADDRESS);
                int type = bundle.getInt(KEY_TYPE_CONVERSATIONS);
                int value = bundle.getInt(KEY_VALUE_CONVERSATIONS);

                Result smsListResult = null;
                ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
                if (connInfo != null) {
                    String secretKey = connInfo.secretKey;
                    int portNumber = connInfo.serverSmsWifiPortNumber;

                    XlLog.d(SUB_TAG, "[SmsClient]smssupport: " + connInfo.smsSupported);

                    mSmsClient = SmsClient.getInstance(
                            XperiaLinkServiceImpl.this.getApplicationContext(),
                            deviceAddress, secretKey);
                    // The list is filled by syncConversations and handed to the callback only on
                    // SUCCEEDED; any other result, including null, goes to onError.
                    List<Conversation> conversationList = new ArrayList<Conversation>();
                    smsListResult = mSmsClient.syncConversations(type, value, portNumber,
                            conversationList, mClientCallback);
                    if (smsListResult == Result.SUCCEEDED) {
                        XlLog.d(SUB_TAG, "[SmsClient] success : " + (deviceAddress
                                + " : " + smsListResult));
                        if (mSmsConversationCallback != null) {
                            mSmsConversationCallback.onConversationUpdated(conversationList);
                        }
                    } else {
                        XlLog.d(SUB_TAG, "[SmsClient] error : " + (deviceAddress
                                + " : " + smsListResult));
                        if (mSmsConversationCallback != null) {
                            mSmsConversationCallback.onError(smsListResult);
                        }
                    }
                    mSmsClient = null;
                }

            } else if (msg.what == MSG_GET_SMS_MESSAGING_LIST) {
                Bundle bundle = (Bundle)msg.obj;
                String deviceAddress = bundle.getString(KEY_DEVICE_ADDRESS);
                int threadId = bundle.getInt(KEY_THREAD_ID);

                Result smsListResult = null;
                ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
                if (connInfo != null) {
                    String secretKey = connInfo.secretKey;
                    int portNumber = connInfo.serverSmsWifiPortNumber;

                    mSmsClient = SmsClient.getInstance(XperiaLinkServiceImpl.this.getApplicationContext(),
                            deviceAddress, secretKey);
                    List<SmsMessage> msgList = new ArrayList<SmsMessage>();
                    smsListResult = mSmsClient.syncMessageRecords(threadId, portNumber, msgList,
                            mClientCallback);
                    // msgList is never null here, so only the result decides between
                    // onMessageUpdated and onError.
                    if (msgList != null && smsListResult == Result.SUCCEEDED) {
                        XlLog.d(SUB_TAG, "[SmsClient] success : " + (deviceAddress
                                + " : " + smsListResult));
                        if (mSmsMessagingCallback != null) {
                            mSmsMessagingCallback.onMessageUpdated(msgList);
                        }
                    } else {
                        XlLog.d(SUB_TAG, "[SmsClient] error : " + (deviceAddress
                                + " : " + smsListResult));
                        if (mSmsMessagingCallback != null) {
                            mSmsMessagingCallback.onError(smsListResult);
                        }
                    }
                    mSmsClient = null;
                }
            } else if (msg.what == MSG_GET_SMS_CHANGE_READ_STATUS) {
                // The payload is an Object[] of {device address, List<SmsMessage>}; a null or
                // empty list is logged and nothing is sent.
                Object[] obj = (Object[])msg.obj;
                String deviceAddress = (String)obj[0];
                @SuppressWarnings("unchecked")
                List<SmsMessage> messages = (List<SmsMessage>)obj[1];
                if (messages != null && messages.size() != 0) {
                    XlLog.d(SUB_TAG, "[SmsClient] size :" + messages.size());

                    Result smsSendResult = null;
                    ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
                    if (connInfo != null) {
                        String secretKey = connInfo.secretKey;
                        int portNumber = connInfo.serverSmsWifiPortNumber;

                        mSmsClient = SmsClient.getInstance(
                                XperiaLinkServiceImpl.this.getApplicationContext(), deviceAddress,
                                secretKey);
                        smsSendResult = mSmsClient.changeReadStatus(messages, portNumber,
                                mClientCallback);
                        // A failed read-status change is neither logged as an error nor reported
                        // to any callback.
                        if (smsSendResult == Result.SUCCEEDED) {
                            XlLog.d(SUB_TAG, "[SmsClient] changeMessageRecords success");
                        }
                        mSmsClient = null;
                    }
                } else {
                    XlLog.d(SUB_TAG, "[SmsClient] error");
                }
            }
            // Always returns false, so the Handler's own handleMessage also runs for every
            // message.
            return false;
        }
    }

    /**
     * Runs call requests synchronously with a fresh CallClient each time and returns true only on
     * SUCCEEDED. Unlike the SMS handler, it also refuses to run when the connection has no secret
     * key.
     */
    class CallClientHandlerCallback implements Handler.Callback {

        private static final int MSG_REJECT_CALL_REQUEST = 1;
        private static final int MSG_SYNC_CALL_RECORDS = 2;
        private static final String KEY_DEVICE_ADDRESS = "device_address";
        private static final String KEY_PHONE_NUMBER = "phone_number";
        private static final String KEY_TYPE_RECORDS = "type_records";
        private static final String KEY_VALUE_RECORDS = "value_records";

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "[CallClient] handleMessage: " + msg.what);
            boolean ret = false;
            if (msg.what == MSG_REJECT_CALL_REQUEST) {
                Bundle bundle = (Bundle)msg.obj;
                String deviceAddress = bundle.getString(KEY_DEVICE_ADDRESS);
                String phoneNumber = bundle.getString(KEY_PHONE_NUMBER);
                String secretKey = null;
                int portNumber = 0;

                ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
                if (connInfo != null) {
                    secretKey = connInfo.secretKey;
                    portNumber = connInfo.serverCallWifiPortNumber;
                }
                // A missing connection leaves secretKey null, so this check also covers an unknown
                // address.
                if (deviceAddress != null && secretKey != null) {
                    mCallClient = CallClient.getInstance(
                            XperiaLinkServiceImpl.this.getApplicationContext(),
                            deviceAddress, secretKey);
                    Result callResult = mCallClient.putRejectRequest(phoneNumber, portNumber,
                            mClientCallback);
                    XlLog.d(SUB_TAG, "[CallClient] handleMessage result: " + callResult);
                    if (callResult == Result.SUCCEEDED) {
                        ret = true;
                        XlLog.d(SUB_TAG, "Succeeded reject call");
                    } else if ((callResult == Result.IO_ERROR)
                            || (callResult == Result.CALL_NOT_SUPPORTED)
                            || (callResult == Result.SERVICE_UNAVAILABLE)) {
                        Intent intent = new Intent(
                                "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CALL_CLIENT_ERROR");
                        intent.putExtra("ErrorMsg", callResult);
                        sendBroadcast(intent);
                    }
                    mCallClient = null;
                } else {
                    XlLog.d(SUB_TAG, "[CallClient] could not create instance");
                    XlLog.d(SUB_TAG, "[CallClient] deviceAddress: " + deviceAddress
                            + " secretKey: " + (secretKey == null ? "null" : "***"));
                }
            } else if (msg.what == MSG_SYNC_CALL_RECORDS) {
                Bundle bundle = (Bundle)msg.obj;
                String deviceAddress = bundle.getString(KEY_DEVICE_ADDRESS);
                int type = bundle.getInt(KEY_TYPE_RECORDS);
                int value = bundle.getInt(KEY_VALUE_RECORDS);
                String secretKey = null;
                int portNumber = 0;

                ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
                if (connInfo != null) {
                    secretKey = connInfo.secretKey;
                    portNumber = connInfo.serverCallWifiPortNumber;
                }
                // A missing connection or a null key means the call-records callback is never
                // told; the request is only logged.
                if (deviceAddress != null && secretKey != null) {
                    mCallClient = CallClient.getInstance(
                            XperiaLinkServiceImpl.this.getApplicationContext(),
                            deviceAddress, secretKey);
                    List<CallRecord> records = new ArrayList<CallRecord>();
                    Result callResult = mCallClient.syncCallRecordsRequest(type, value, portNumber,
                            records, mClientCallback);
                    XlLog.d(SUB_TAG, "[CallClient] handleMessage result: " + callResult);
                    if (callResult == Result.SUCCEEDED) {
                        XlLog.d(SUB_TAG, "[CallClient] success : " + (deviceAddress + " : "
                                + callResult));
                        ret = true;
                        if (mCallRecordsCallback != null) {
                            mCallRecordsCallback.onCallRecordsUpdated(records);
                        }
                    } else {
                        XlLog.d(SUB_TAG, "[CallClient] error : " + (deviceAddress + " : "
                                + callResult));
                        if (mCallRecordsCallback != null) {
                            mCallRecordsCallback.onError(callResult);
                        }
                    }
                    mCallClient = null;
                } else {
                    XlLog.d(SUB_TAG, "[CallClient] could not create instance");
                    XlLog.d(SUB_TAG, "[CallClient] deviceAddress: " + deviceAddress
                            + " secretKey: " + (secretKey == null ? "null" : "***"));

                }
            }
            return ret;
        }
    }

}
