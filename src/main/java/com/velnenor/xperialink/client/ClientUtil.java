/*
 * Runs one request/response exchange with a paired device over a Wi-Fi socket, turns the outcome
 * into a Result and copies parsed data into objects the caller passes in. requestMessage resolves
 * the device's IP through the Callback on every attempt, connects with WifiClient, writes the
 * message and reads the reply until end of stream. It then parses the reply as HTTP, maps error
 * status codes, decrypts the body with the secret key and parses the JSON according to the request
 * URI. cancel() works on the same volatile mClient and mCancel fields, so another thread can stop
 * a running request. registerServerInfo stores a paired server's connection details in
 * SharedPreferences, keyed by device address.
 */
package com.velnenor.xperialink.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.client.contact.ContactClient;
import com.velnenor.xperialink.client.wallpaper.WallpaperClient;
import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.AppNotificationInfo;
import com.velnenor.xperialink.common.json.AppNotificationsInfo;
import com.velnenor.xperialink.common.json.CallRecord;
import com.velnenor.xperialink.common.json.CallRecords;
import com.velnenor.xperialink.common.json.ContactInfo;
import com.velnenor.xperialink.common.json.Conversation;
import com.velnenor.xperialink.common.json.RejectCall;
import com.velnenor.xperialink.common.json.SendSmsMessage;
import com.velnenor.xperialink.common.json.ServerInfo;
import com.velnenor.xperialink.common.json.SmsConversationList;
import com.velnenor.xperialink.common.json.SmsMessage;
import com.velnenor.xperialink.common.json.SmsMessageRecords;
import com.velnenor.xperialink.common.json.WallpaperInfo;
import com.velnenor.xperialink.common.wifi.WifiClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.List;

/**
 * Utility class for control message for Client Control.
 */
public class ClientUtil {

    /**
     * Prefix put in front of every log line written by this class.
     */
    private static final String SUB_TAG = "[Client]["
            + ClientUtil.class.getSimpleName() + "] ";

    // Singleton instance for stub implementation
    private static ClientUtil sStubClientUtil = null;

    /**
     * Socket client for the current attempt, shared with cancel(); each attempt replaces it and
     * requestMessage sets it back to null when it returns.
     */
    private volatile WifiClient mClient = null;
    /**
     * Set only by the constructor; used to create clients and to open SharedPreferences.
     */
    private Context mContext = null;
    /**
     * Address passed to Callback.getIpAddress on every attempt to find where to connect.
     */
    private String mDeviceAddress = null;
    /**
     * Key used to decrypt response bodies and written to SharedPreferences by registerServerInfo.
     */
    private String mSecretKey = null;
    /**
     * Set by cancel(), possibly from another thread; requestMessage clears it at its start and
     * again before it returns.
     */
    private volatile boolean mCancel = false;
    /**
     * Holds the callback only while a request runs; the retry loop itself uses the callback
     * parameter.
     */
    private Callback mCallback = null;

    /**
     * Turns a device address into an IP address; requestMessage calls it again before each
     * connection attempt, so the target can change between retries.
     */
    public interface Callback{
        public String getIpAddress(String deviceAddress);
    }

    /**
     * Enumeration of Result
     */
    public enum Result {
        /** Succeeded in sending control message and receiving response */
        SUCCEEDED,

        /** Failed to send message due to Wi-Fi is not available */
        WIFI_NOT_AVAILABLE,

        /** Received response could not be parsed */
        HTTP_ERROR,

        /** Failed to send message due to IO Error */
        IO_ERROR,

        /** Failed to send message due to other error */
        OTHER_ERROR,

        /** Canceled to send message */
        CANCELED,

        /** Response message is invalid */
        INVALID_MESSAGE_RECEIVED,

        /** Received HTTP error status code 403: forbidden */
        NOT_PAIRED_DEVICE,

        /** Received HTTP error status code 503: service unavailable */
        SERVICE_UNAVAILABLE,

        /** Received 501: not supported for calling */
        CALL_NOT_SUPPORTED,

        /** Received 501: not supported for sms */
        SMS_NOT_SUPPORTED,

        /** Server reported the SMS as not delivered */
        SMS_NOT_DELIVERED,

        /** Server reported the SMS as queued */
        SMS_MESSAGE_QUEUED
    }

    /**
     * Does no null checks; getInstance does them before calling it.
     */
    ClientUtil(Context context, String deviceAddress, String secretKey) {

        mContext = context;
        mDeviceAddress = deviceAddress;
        mSecretKey = secretKey;
    }

    /**
     * Get Singleton instance
     *
     * @return the instance of ClientUtil
     */
    public static ClientUtil getInstance(Context context, String deviceAddress, String secretKey) {
        // A non-null stub instance is returned as is, whatever the arguments; otherwise every call
        // builds a new, uncached instance.
        XlLog.d(SUB_TAG, "getInstance : " + sStubClientUtil);
        if (sStubClientUtil != null) {
            return sStubClientUtil;
        }
        // All three values are needed by requestMessage and registerServerInfo, so a null one is
        // rejected here.
        if(context == null || deviceAddress == null || secretKey == null) {
            throw new IllegalArgumentException("Invalid parameter.");
        }
        return new ClientUtil(context, deviceAddress, secretKey);
    }

    /**
     * Request to send message and receive acknowledgement message
     *
     * @param messageType : request URI of the message
     * @param message : json message
     * @param portNumber : port number of the server
     * @param respMessage : in/out parameter for SendSmsMessage
     * @param out : in/out parameter for list results
     * @param contact : in/out parameter for contact
     * @param wallpaper : in/out parameter for wallpaper
     * @param callback : callback methods
     * @return result of requesting
     */
    public Result requestMessage(String messageType, String message, int portNumber,
            SendSmsMessage respMessage,
            Object out,
            ContactClient.Contact contact, WallpaperClient.Wallpaper wallpaper, Callback callback) {
        XlLog.d(SUB_TAG, "requestMessage : " + messageType);

        // A missing callback is rejected before any shared state changes, because the callback is
        // needed to find the IP address.
        if (callback == null) {
            XlLog.d(SUB_TAG, "Invalid parameter :" + mCancel + " :" + message);
            return Result.OTHER_ERROR;
        }

        mCallback = callback;
        // Clears any earlier cancel, so a cancel() made before this call does not stop it; only
        // cancels during the loop count.
        mCancel = false;

        // Up to five attempts. Failures that can clear up (no client, empty read, IO errors, bad
        // JSON, timeouts) use up one attempt and loop again; definite outcomes such as error
        // status codes or parsed results end the loop with break. For example, five timeouts in a
        // row end with IO_ERROR.
        int retry = 5;
        Result result = Result.SUCCEEDED;
        while (retry > 0 && !mCancel) {

            // close old client
            WifiClient oldClient = mClient;
            // The previous attempt's socket is closed before a new client is made, so only one
            // connection is open at a time.
            if (oldClient != null) {
                oldClient.close();
                mClient = null;
            }

            // create wifi client instance
            XlLog.d(SUB_TAG, "deviceAddress: " + mDeviceAddress);
            // The IP address is looked up again on every attempt.
            WifiClient client = WifiClient.getWifiClient(mContext,
                    callback.getIpAddress(mDeviceAddress), portNumber);
            mClient = client;

            // A client that could not be created counts as a used attempt and leaves OTHER_ERROR
            // in case all attempts fail the same way.
            if (client == null) {
                XlLog.d(SUB_TAG, "mClient is null: retry: " + retry);
                result = Result.OTHER_ERROR;
                --retry;
                continue;
            }

            int ret = client.connect();
            // Also checks mCancel, because cancel() may have run while connect() was blocking.
            if (ret == WifiClient.SUCCEEDED && !mCancel) {
                InputStream is = client
                        .getInputStream();
                OutputStream os = client
                        .getOutputStream();
                try {
                    // send request message
                    os.write(message.getBytes(
                            "UTF-8"));
                    // Flushes the whole request before reading, because the server answers only
                    // after it has the message.
                    os.flush();

                    // receive server response message
                    int expectedlen = 1024 * 500; // 500 KByte
                    // Fixed buffer of 512000 bytes; a longer reply is cut at that size and the
                    // rest is never read.
                    byte[] respMessageBytes = new byte[expectedlen];

                    int totallen = 0;
                    int readlen;
                    // Reads until end of stream or a full buffer. For example, reads of 300 and
                    // 200 bytes followed by -1 give totallen 500.
                    while (totallen < expectedlen) {
                        readlen = is.read(respMessageBytes,
                                totallen, expectedlen - totallen);
                        if (readlen == -1) {
                            break;
                        }
                        totallen += readlen;
                    }

                    // Nothing received: continue skips the decrement at the bottom of the loop, so
                    // this path uses exactly one attempt.
                    if (totallen <= 0) {
                        XlLog.d(SUB_TAG,
                                "totallen: [" + totallen + "] retry: "
                                        + retry);
                        result = Result.IO_ERROR;
                        --retry;
                        continue;
                    }

                    // Decodes only the bytes actually received, not the whole buffer.
                    String responseMessage = new String(respMessageBytes,
                            0, totallen, "UTF-8");
                    XlLog.d(SUB_TAG,
                            "response message: [" + responseMessage
                                    + "]");


                    // The buffer size is set to the response length, so the reader can hold the
                    // entire text.
                    HttpResp httpResp = HttpResp.parse(new BufferedReader(
                            new StringReader(responseMessage),
                            totallen));
                    // A reply that cannot be parsed as HTTP ends the loop without a retry.
                    if (httpResp == null) {
                        XlLog.w("received invalid response");
                        result = Result.HTTP_ERROR;
                        break;
                    } else if (httpResp.statusCode == 500
                            || httpResp.statusCode == 400) {
                        XlLog.w("failed with invalid status code: "
                                + httpResp.statusCode);
                        result = Result.INVALID_MESSAGE_RECEIVED;
                        break;
                    } else if (httpResp.statusCode == 403) {
                        XlLog.d(SUB_TAG,
                                "failed " + messageType
                                        + " due to not paired server");
                        result = Result.NOT_PAIRED_DEVICE;
                        break;
                    } else if (httpResp.statusCode == 503) {
                        XlLog.d(SUB_TAG,
                                "failed " + messageType
                                        + " due to be not allowed");
                        result = Result.SERVICE_UNAVAILABLE;
                        break;
                    } else if (httpResp.statusCode == 501) {
                        XlLog.d(SUB_TAG,
                                "failed " + messageType
                                        + " due to be not supported");

                        // Only SMS and call request types are mapped to a specific result. Any
                        // other type that gets 501 reports OTHER_ERROR.
                        if("/sms/send-message".equals(messageType)
                                || "/sms/conversation-list".equals(messageType)
                                || "/sms/message-records".equals(messageType)
                                || "/sms/change-read-status".equals(messageType)) {
                            result = Result.SMS_NOT_SUPPORTED;
                        } else if("/call/reject-call".equals(messageType)
                                || "/call/call-records".equals(messageType)) {
                            result = Result.CALL_NOT_SUPPORTED;
                        } else {
                            result = Result.OTHER_ERROR;
                        }
                        break;
                    } else if (httpResp.statusCode == 200){
                        if("/sms/change-read-status".equals(messageType)) {
                            result = Result.SUCCEEDED;
                            break;
                        }
                    }

                    // With null headers nothing below breaks, so control falls to the decrement at
                    // the bottom of the loop and the request is sent again.
                    if(httpResp.headers != null) {
                        String pxlVersion = httpResp.headers
                                .get("PXL-Version");
                        // Only the presence of the PXL-Version header is checked; its value is not
                        // used.
                        if (pxlVersion != null) {
                            // The body is decrypted with the pairing secret key before any JSON
                            // parsing.
                            String resp = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_DECRYPT,
                                    mSecretKey, httpResp.body);
                         XlLog.d(SUB_TAG, "resp: " + resp);

                        // parse Http Response Body
                        Gson gson = new Gson();
                        if("/sms/send-message".equals(messageType)) {
                            SendSmsMessage msg = gson.fromJson(resp,
                                    SendSmsMessage.class);

                            // send-message needs the caller's respMessage to report the stored SMS
                            // back.
                            if (msg == null || msg.smsMessage == null || respMessage == null) {
                                result = Result.INVALID_MESSAGE_RECEIVED;
                                break;
                            }

                            // Status 4 maps to SMS_NOT_DELIVERED and 5 to SMS_MESSAGE_QUEUED; any
                            // other status counts as success. The server's smsMessage is copied to
                            // respMessage in all three cases.
                            if (msg.smsMessage.status == 4) {
                                respMessage.smsMessage = msg.smsMessage;
                                result = Result.SMS_NOT_DELIVERED;
                                break;
                            } else if (msg.smsMessage.status == 5) {
                                respMessage.smsMessage = msg.smsMessage;
                                result = Result.SMS_MESSAGE_QUEUED;
                                break;
                            } else {
                                respMessage.smsMessage = msg.smsMessage;
                                result = Result.SUCCEEDED;
                                break;
                            }
                        } else if ("/sms/conversation-list"
                                .equals(messageType)) {
                            // Conversations are appended to the caller's list, which is not
                            // cleared first. result is not set here, so the break at the end of
                            // this block returns whatever value it already held.
                            SmsConversationList sms = gson.fromJson(resp,
                                    SmsConversationList.class);
                            @SuppressWarnings("unchecked")
                            List<Conversation> smsMessageList = (List<Conversation>)out;
                            if (sms == null || sms.conversation == null
                                    || smsMessageList == null) {
                                break;
                            }

                            for(int i = 0 ; i < sms.conversation.size(); i ++){
                                smsMessageList.add(sms.conversation.get(i));
                            }

                        } else if ("/sms/message-records"
                                .equals(messageType)) {
                            // Works like the conversation list: records are appended to out and
                            // result is left unchanged.
                            SmsMessageRecords sms = gson.fromJson(resp,
                                    SmsMessageRecords.class);
                            @SuppressWarnings("unchecked")
                            List<SmsMessage> msgList = (List<SmsMessage>)out;
                            if (sms == null || sms.smsMessage == null
                                    || msgList == null) {
                                break;
                            }

                            for (int i = 0 ; i < sms.smsMessage.size() ; i++) {
                                msgList.add(sms.smsMessage.get(i));
                            }
                        } else if ("/call/reject-call".equals(messageType)) {
                            // The server reports the outcome in its result field: 1 means the call
                            // was rejected, any other value means OTHER_ERROR.
                            RejectCall rejectCall = gson.fromJson(resp, RejectCall.class);

                            if (rejectCall == null) {
                                result = Result.INVALID_MESSAGE_RECEIVED;
                            } else if (rejectCall.result == 1) {
                                result = Result.SUCCEEDED;
                            } else {
                                result = Result.OTHER_ERROR;
                            }
                            break;
                        } else if ("/call/call-records".equals(messageType)) {
                            // A reply without a callRecords array is invalid; a valid reply still
                            // needs out to be a List, or the call reports OTHER_ERROR.
                            CallRecords records = gson.fromJson(resp, CallRecords.class);

                            if (records == null || records.callRecords == null) {
                                result = Result.INVALID_MESSAGE_RECEIVED;
                                break;
                            }

                            if(out instanceof List) {
                                result = Result.SUCCEEDED;
                                @SuppressWarnings("unchecked")
                                List<CallRecord> out2 = (List<CallRecord>) out;
                                // A response without a callRecords array was rejected above.
                                for(CallRecord cr : records.callRecords) {
                                    out2.add(cr);
                                }
                            } else {
                                result = Result.OTHER_ERROR;
                                break;
                            }
                            break;
                        } else if("/contact/contact-info".equals(messageType)) {
                            // Only a non-null photo sets SUCCEEDED. It is Base64 text without line
                            // breaks, decoded into contact.photo.
                            ContactInfo contactInfo = gson.fromJson(resp, ContactInfo.class);

                            if(contactInfo == null || contact == null) {
                                result = Result.INVALID_MESSAGE_RECEIVED;
                            } else {

                                if(contactInfo.photo != null) {
                                    byte[] photo = Base64.decode(contactInfo.photo, Base64.NO_WRAP);
                                    contact.photo = photo;
                                    result = Result.SUCCEEDED;
                                }
                            }
                            break;

                        } else if ("/ctrl/wallpaper-info".equals(messageType)) {
                            // The wallpaper image comes as Base64 text without line breaks and is
                            // decoded into wallpaper.photo; a missing photo or a null wallpaper
                            // means INVALID_MESSAGE_RECEIVED.
                            WallpaperInfo wallpaperInfo = gson.fromJson(resp, WallpaperInfo.class);

                            if (wallpaperInfo == null || wallpaperInfo.photo == null
                                    || wallpaper == null) {
                                result = Result.INVALID_MESSAGE_RECEIVED;
                            } else {
                                byte[] photo = Base64.decode(wallpaperInfo.photo,
                                        Base64.NO_WRAP);
                                wallpaper.photo = photo;
                                result = Result.SUCCEEDED;
                            }
                            break;
                        }  else if("/notification/app-notifications-sync-req".equals(messageType)) {
                            // The notification list is appended to out only when out is a List;
                            // otherwise the result is OTHER_ERROR.
                            AppNotificationsInfo appnotificationsInfo = gson.fromJson(resp,
                                    AppNotificationsInfo.class);
                            if(appnotificationsInfo == null
                                    || appnotificationsInfo.appNotificationsInfo == null) {
                                result = Result.INVALID_MESSAGE_RECEIVED;
                                break;
                            }

                            if (out instanceof List) {
                                result = Result.SUCCEEDED;
                                @SuppressWarnings("unchecked")
                                List<AppNotificationInfo> out2 = (List<AppNotificationInfo>) out;
                                // A response without an appNotificationsInfo array was rejected above.
                                for (AppNotificationInfo ai : appnotificationsInfo.appNotificationsInfo) {
                                    out2.add(ai);
                                }
                            } else {
                                result = Result.OTHER_ERROR;
                                break;
                            }
                            break;
                        }
                        // For a URI with no branch above, the loop ends with the result as it
                        // stands.
                        break;
                      }else{
                          XlLog.d(SUB_TAG,
                                  "putSendMessage pxlVersion is null");
                          result = Result.INVALID_MESSAGE_RECEIVED;
                          break;
                      }
                    }
                } catch (IOException e) {
                    // No break: the decrement below runs and the request is tried again while
                    // attempts remain.
                    XlLog.d(SUB_TAG, "IOException occurs");
                    result = Result.IO_ERROR;
                } catch (JsonSyntaxException e) {
                    XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                    // Malformed JSON is retried like an IO error, ending as
                    // INVALID_MESSAGE_RECEIVED if it keeps failing.
                    result = Result.INVALID_MESSAGE_RECEIVED;
                }
            } else if (ret == WifiClient.NOT_AVAILABLE) {
                // A Wi-Fi NOT_AVAILABLE answer from connect() is reported as IO_ERROR.
                result = Result.IO_ERROR;
            } else if (ret == WifiClient.CANCELED) {
                // If connect() succeeded but mCancel was set meanwhile, none of these branches
                // match; the loop condition then stops, and the cancel check after the loop sets
                // CANCELED.
                result = Result.CANCELED;
            } else if (ret == WifiClient.IO_ERROR) {
                result = Result.IO_ERROR;
            } else if (ret == WifiClient.TIMEDOUT) {
                result = Result.IO_ERROR;
            }
            // Reached by every attempt that did not break or continue, including those that caught
            // an exception.
            --retry;
        }

        // A break leaves the last client open, so it is closed here. The field is read once into a
        // local because cancel() may null it at the same time.
        WifiClient lastClient = mClient;
        if (lastClient != null) {
            lastClient.close();
        }

        // A cancel during the loop overrides whatever result the last attempt left.
        if (mCancel) {
            result = Result.CANCELED;
        }

        // Clears the per-request state so the next call, or a late cancel(), does not act on a
        // finished request.
        mClient = null;

        mCancel = false;
        mCallback = null;

        return result;
    }

    /**
     * Cancel to send message
     */
    public void cancel() {
        XlLog.d(SUB_TAG, "cancel");
        // mCancel is set even between attempts, while mClient is null, so the loop stops at its
        // next check.
        mCancel = true;
        // The field is read once into a local because requestMessage may replace or null it at the
        // same time.
        WifiClient client = mClient;
        if (client != null) {
            client.close();
            mClient = null;
        }
        mCallback = null;
    }

    /**
     * Register ServerInfo to SharedPreferences.
     * @param serverInfo
     */
    public void registerServerInfo(ServerInfo serverInfo) {
        XlLog.d(SUB_TAG, "registerServerInfo");
        // The connection is keyed by the server's Bluetooth address; messaging, call and
        // app-notification permissions always start off false for a newly stored device.
        XperiaLinkServiceImpl.ConnectionInfoImpl connInfo = new XperiaLinkServiceImpl.ConnectionInfoImpl(
                serverInfo.btAddress);

        connInfo.connectionName = serverInfo.productName;
        connInfo.productName = serverInfo.productName;
        connInfo.secretKey = mSecretKey;
        connInfo.btTetheringSupported = serverInfo.btTetheringSupported;
        connInfo.messagingAllowed = false;
        connInfo.callAllowed = false;
        connInfo.appNotificationsAllowed = false;

        SharedPreferences sharedPrefs = mContext
                .getSharedPreferences(
                        "xperia_link_paired_connections",
                        Context.MODE_PRIVATE);

        // A comma-separated list of stored device addresses; an empty or missing value splits into
        // a single empty entry.
        String clustor = sharedPrefs.getString(
                "cluster-device-address", "");
        boolean isExisted = false;
        String[] deviceAddresses = clustor.split(",", 0);

        if (deviceAddresses.length != 0) {
            for (String deviceAddress : deviceAddresses) {
                // Matches on connInfo.deviceAddress to decide whether this server is already
                // stored.
                if(deviceAddress != null && deviceAddress.equals(connInfo.deviceAddress)) {
                    isExisted = true;
                    break;
                }
            }
        }

        SharedPreferences.Editor editor = sharedPrefs.edit();
        String deviceAddress = connInfo.deviceAddress;
        // A new device gets every per-device key plus an entry in the address list; for a known
        // device only the secret key is updated, so its stored permissions stay as they were.
        if(!isExisted) {

            // Adds a comma and the new address to the old value, so the first address stored after
            // an empty value ends up with a leading comma.
            editor.putString("cluster-device-address", clustor
                    + "," + connInfo.getServerAddress());
            editor.putString("ConnectionName-"
                    + deviceAddress, connInfo.connectionName);
            editor.putString("ProductName-"
                    + deviceAddress, connInfo.productName);
            editor.putString("SecretKey-"
                    + deviceAddress, connInfo.secretKey);
            editor.putString("UUID-"
                    + deviceAddress, connInfo.uuid);
            editor.putInt("WidgetSkin-"
                    + deviceAddress, connInfo.widgetSkinId);
            editor.putBoolean("messaging-"
                    + deviceAddress, connInfo.messagingAllowed);
            editor.putBoolean("call-"
                    + deviceAddress, connInfo.callAllowed);
            editor.putBoolean("app-notifications-enabled-"
                    + deviceAddress, connInfo.appNotificationsAllowed);
            editor.putBoolean("sms-supported-"
                    + deviceAddress, connInfo.smsSupported);
            editor.putBoolean("call-supported-"
                    + deviceAddress, connInfo.callSupported);
            editor.putBoolean("app-notifications-supported-"
                    + deviceAddress, connInfo.appNotificationsSupported);
            editor.putInt("connection-mode-"
                    + deviceAddress, connInfo.connectionMode);
            editor.putBoolean("bluetooth-tethering-supported-"
                    + deviceAddress, connInfo.btTetheringSupported);
        } else {
            editor.putString("SecretKey-"
                    + deviceAddress, connInfo.secretKey);
        }

        // commit() writes to storage before it returns, so the new values are saved when this
        // method ends.
        editor.commit();
    }
}
