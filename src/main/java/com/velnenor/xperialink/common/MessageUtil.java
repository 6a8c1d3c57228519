/*
 * Builds complete HTTP/1.1 request and response messages as strings for sending to another device.
 * Methods that carry a payload turn it into JSON with Gson and encrypt it with CipherUtil before
 * handing the result to createHttpRequest or createHttpResponse. The registration cipher is used
 * for the /reg paths and the client-info response, and the control-message cipher with the
 * caller's secretKey for everything else. Those two helpers fill an HttpReq or HttpResp with the
 * protocol version, an optional PXL-User, and content headers, then compose and close it. Bodyless
 * messages skip the JSON and cipher steps, and no state is kept between calls.
 */
package com.velnenor.xperialink.common;

import com.google.gson.Gson;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.AppNotificationInfo;
import com.velnenor.xperialink.common.json.CallRecord;
import com.velnenor.xperialink.common.json.CallRecords;
import com.velnenor.xperialink.common.json.ClientInfo;
import com.velnenor.xperialink.common.json.ClientStatus;
import com.velnenor.xperialink.common.json.ContactInfo;
import com.velnenor.xperialink.common.json.HomeNetwork;
import com.velnenor.xperialink.common.json.RecieveSmsMessage;
import com.velnenor.xperialink.common.json.RejectCall;
import com.velnenor.xperialink.common.json.SendSmsMessage;
import com.velnenor.xperialink.common.json.ServerInfo;
import com.velnenor.xperialink.common.json.ServerRegistrationResp;
import com.velnenor.xperialink.common.json.ServerStatus;
import com.velnenor.xperialink.common.json.SmsChangeReadStatus;
import com.velnenor.xperialink.common.json.SmsConversationList;
import com.velnenor.xperialink.common.json.SmsMessageRecords;
import com.velnenor.xperialink.common.json.WallpaperInfo;

import java.io.UnsupportedEncodingException;

/**
 *  Provides APIs for composing message to send to other devices.
 */
public class MessageUtil {

    /**
     * Prefix given to every XlLog.d call in this class, so its debug lines can be picked out of
     * the shared log.
     */
    private static final String SUB_TAG = "[MessageUtil] ";

    /**
     * Each path is sent verbatim as the request target by the compose method that uses it. The
     * three PATH_REG_* paths carry bodies encrypted with the registration cipher. Request bodies
     * on all other paths are encrypted with the control-message cipher.
     */
    public static final String PATH_REG_SERVER_INFO             = "/reg/server-info";
    public static final String PATH_REG_CLIENT_INFO             = "/reg/client-info";
    // No receiver of the registration response is in the code, so this path is this code's own.
    public static final String PATH_REG_REGISTRATION_RESPONSE   = "/reg/registration-response";
    /**
     * The same path serves both the PUT that sends an encrypted ServerStatus and the bodyless GET,
     * so only the method tells the two apart.
     */
    public static final String PATH_CTRL_SERVER_STATUS          = "/ctrl/server-status";
    public static final String PATH_CTRL_CLIENT_STATUS          = "/ctrl/client-status";
    /**
     * Used by composeGetCallRecordsRequest, even though the constant's name differs from the path
     * text.
     */
    public static final String PATH_CALL_SYNC                   = "/call/call-records";
    public static final String PATH_CHANGE_CALL_STATUS          = "/call/change-call-status";
    public static final String PATH_CONTACT_CONTACT_INFO        = "/contact/contact-info";
    public static final String PATH_WALL_PAPER_INFO             = "/ctrl/wallpaper-info";
    public static final String PATH_REJECT_CALL                 = "/call/reject-call";
    public static final String PATH_SMS_SEND_MESSAGE            = "/sms/send-message";
    public static final String PATH_SMS_RECEIVE_MESSAGE         = "/sms/receive-message";
    public static final String PATH_SMS_CONVERSATION_LIST       = "/sms/conversation-list";
    public static final String PATH_SMS_MESSAGE_RECORDS         = "/sms/message-records";
    public static final String PATH_SMS_CHANGE_READ_STATUS      = "/sms/change-read-status";
    /**
     * Start-discovery is a PUT with an encrypted boolean body, while secure pairing and device
     * search go out as HEAD requests with no body.
     */
    public static final String PATH_CTRL_START_DISCOVERY_REQ    = "/ctrl/start-discovery-req";
    public static final String PATH_CTRL_SECURE_PAIRING_REQ     = "/ctrl/secure-pairing-req";
    public static final String PATH_CTRL_DEVICE_SEARCH_REQ      = "/ctrl/device-search";
    /**
     * Both this path and the SSID path below are sent only as bodyless GET requests.
     */
    public static final String PATH_CTRL_SCREEN_MIRRORING_PERMISSION_REQ        =
            "/ctrl/screen-mirroring-permission";
    public static final String PATH_CTRL_SERVER_CONNECTED_SSID_REQ              =
            "/ctrl/server-connected-ssid";
    public static final String PATH_CTRL_HOME_NETWORK_STATUS = "/ctrl/home-network-status";
    /**
     * The notification-changed request is the one notification path sent without PXL-User. The
     * sync request has no body, and the other three carry a single JSON-encoded string.
     */
    public static final String PATH_APP_NOTIFICATION_CHANGED_REQ =
            "/notification/app-notification-changed-req";
    public static final String PATH_APP_NOTIFICATIONS_SYNC_REQ =
            "/notification/app-notifications-sync-req";
    public static final String PATH_PENDING_INTENT_ACTION_REQ =
            "/notification/put-pending-intent-action-req";
    public static final String PATH_CANCEL_NOTIFICATION_REQ =
            "/notification/cancel-notification-req";
    public static final String PATH_TOGGLE_APPS_TO_NOTIFY_REQ =
            "/notification/toggle-apps-to-notify-req";

    /** Pack {@link ClientInfo} to String. */
    public static String composeClientInfoResponse(ClientInfo data) {
        // A new Gson per call keeps these static methods free of shared state. Default Gson
        // settings leave null fields out of the JSON.
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composeClientInfoResponse: " + json);
        // The registration cipher takes no caller-supplied key, unlike
        // getCipherStringForControlMessage used by the status and data methods further down.
        String entity = CipherUtil.getCipherStringForRegistration(CipherUtil.MODE_ENCRYPT, json);

        // The ciphertext becomes the body of a 200 response stamped with this device's user serial
        // number.
        return createHttpResponse(entity);
    }

    /** Pack status code only response to String. */
    public static String composeStatusCodeOnlyResponse(int statusCode) {
        // No body and no Content-Type or Content-Length are set, but PXL-Version and PXL-User are.
        // For example, composeStatusCodeOnlyResponse(404) yields a 404 status line followed by
        // just those two headers.
        final HttpResp resp = new HttpResp();
        resp.version = "HTTP/1.1";
        resp.statusCode = statusCode;
        // The protocol version string is written in three places in this class (here,
        // createHttpResponse and createHttpRequest), so a version change must touch all three.
        resp.headers.put("PXL-Version",
                "3.2");
        resp.headers.put("PXL-User", XperiaLinkUtility.getUserSerialNo());
        String msg = resp.compose();
        // compose() has already produced the returned string, so closing the response afterwards
        // does not change the result.
        resp.close();
        return msg;
    }

    /** Pack {@link ServerInfo} to String. */
    public static String composePutServerInfoRequest(ServerInfo data) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composePutServerInfoRequest: " + json);
        String entity = CipherUtil.getCipherStringForRegistration(CipherUtil.MODE_ENCRYPT, json);

        // A null pxlUser makes createHttpRequest leave out the PXL-User header entirely for the
        // server-info request.
        return createHttpRequest("PUT", PATH_REG_SERVER_INFO, entity, null);
    }

    /** Pack {@link ClientInfo} to String. */
    public static String composePutClientInfoRequest(ClientInfo data) {
        // Registration cipher like the server-info request, but the user is sent: the receiver
        // takes the client's user serial number from PXL-User.
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composePutClientInfoRequest: " + json);
        String entity = CipherUtil.getCipherStringForRegistration(CipherUtil.MODE_ENCRYPT, json);

        return createHttpRequest("PUT", PATH_REG_CLIENT_INFO, entity,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack {@link ServerRegistrationResp} to String. */
    public static String composePutRegistrationResponseRequest(ServerRegistrationResp data) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composePutRegistrationResponseRequest: " + json);
        String entity = CipherUtil.getCipherStringForRegistration(CipherUtil.MODE_ENCRYPT, json);

        // Unlike the server-info request, the registration response carries this device's user
        // serial number.
        return createHttpRequest("PUT", PATH_REG_REGISTRATION_RESPONSE, entity,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack {@link ServerStatus} to String. */
    public static String composePutServerStatusRequest(ServerStatus data, String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composePutServerStatusRequest: " + json);
        // The secret key is passed in on each call and never stored here, so the caller must hold
        // the key agreed for this peer.
        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        return createHttpRequest("PUT", PATH_CTRL_SERVER_STATUS, entity,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack {@link ClientStatus} to String. */
    public static String composePutClientStatusRequest(ClientStatus data, String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composePutClientStatusRequest: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        return createHttpRequest("PUT", PATH_CTRL_CLIENT_STATUS, entity,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack get server status request, which has no body, to String. */
    public static String composeGetServerStatusRequest() {
        // A null entity means createHttpRequest adds no Content-Type, Content-Length or body,
        // while PXL-User is still sent.
        return createHttpRequest("GET", PATH_CTRL_SERVER_STATUS, null,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack {@link CallRecord} to String. */
    public static String composePutChangeCallStatusRequest(CallRecord data, String secretKey,
            String serialNumber) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composePutChangeCallStatusRequest: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        // PXL-User here comes from the caller's serialNumber rather than from XperiaLinkUtility,
        // and a null value drops the header.
        return createHttpRequest("PUT", PATH_CHANGE_CALL_STATUS, entity,
                serialNumber);
    }

    /** Pack search phonebook request to String. */
    public static String composeGetContactInfoRequest(ContactInfo data, String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composeGetContactInfoRequest: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        // This GET carries an encrypted ContactInfo body, so it gets Content-Type and
        // Content-Length like a PUT would.
        return createHttpRequest("GET", PATH_CONTACT_CONTACT_INFO, entity,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack {@link ContactInfo} to String. */
    public static String composeGetContactInfoResponse(ContactInfo data, String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composeGetContactInfoResponse: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        // The encrypted contact result is returned as the body of a 200 response.
        return createHttpResponse(entity);
    }

    /** Pack get wallpaper info request to String. */
    public static String composeGetWallpaperInfoRequest(WallpaperInfo data, String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composeGetWallpaperInfoRequest: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        // The wallpaper query is likewise a GET with an encrypted body.
        return createHttpRequest("GET", PATH_WALL_PAPER_INFO, entity,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack {@link RejectCall} to String. */
    public static String composePutRejectCallRequest(RejectCall data, String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composePutRejectCallRequest: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        return createHttpRequest("PUT", PATH_REJECT_CALL, entity,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack {@link SendSmsMessage} to String. */
    public static String composePutSendMessageRequest(SendSmsMessage data, String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composePutSendMessageRequest: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        return createHttpRequest("PUT", PATH_SMS_SEND_MESSAGE, entity,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack send message response to String. */
    public static String composePutSendMessageResponse(SendSmsMessage data, String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composePutSendMessageResponse: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        // Same payload type as the request, returned in a 200 response encrypted with the same
        // control-message key.
        return createHttpResponse(entity);
    }

    /** Pack {@link RecieveSmsMessage} to String. */
    public static String composePutReceiveMessageRequest(RecieveSmsMessage data, String secretKey,
            String serialNumber) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composePutReceiveMessageRequest: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        // As with the call-status request, the sender's serial number is supplied by the caller.
        return createHttpRequest("PUT", PATH_SMS_RECEIVE_MESSAGE, entity,
                serialNumber);
    }

    /** Pack get messages SmsConversationList request to String. */
    public static String composeGetConversationListRequest(SmsConversationList data,
            String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composeGetConversationListRequest: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        return createHttpRequest("GET", PATH_SMS_CONVERSATION_LIST, entity,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack get messages SmsConversationList response to String. */
    public static String composeGetConversationListResponse(SmsConversationList data,
            String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composeGetConversationListResponse: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        // Response counterpart of composeGetConversationListRequest, using the same key and
        // payload type.
        return createHttpResponse(entity);
    }

    /** Pack {@link SmsMessageRecords} to String. */
    public static String composeGetMessageRecordsRequest(SmsMessageRecords data, String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composeGetMessageRecordsRequest: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        return createHttpRequest("GET", PATH_SMS_MESSAGE_RECORDS, entity,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack {@link SmsMessageRecords} to String. */
    public static String composeGetMessageRecordsResponse(SmsMessageRecords data,
            String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composeGetMessageRecordsResponse: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        // Response counterpart of composeGetMessageRecordsRequest.
        return createHttpResponse(entity);
    }

    /** Pack change read status request to String. */
    public static String composePutChangeReadStatusRequest(SmsChangeReadStatus data,
            String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composePutChangeReadStatusRequet: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        return createHttpRequest("PUT", PATH_SMS_CHANGE_READ_STATUS, entity,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack change read status response to String. */
    public static String composePutChangeReadStatusResponse() {
        // Only a 200 status is set: no PXL-Version, PXL-User or content headers. That makes it
        // leaner than composeStatusCodeOnlyResponse(200), which adds both PXL headers.
        final HttpResp res = new HttpResp();
        res.version = "HTTP/1.1";
        res.statusCode = 200;

        String msg = res.compose();
        res.close();
        return msg;
    }

    /** Pack get call records request to String. */
    public static String composeGetCallRecordsRequest(CallRecords data, String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composeGetCallRecordsRequet: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        return createHttpRequest("GET", PATH_CALL_SYNC, entity,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack device discovery request to String. */
    public static String composePutStartDiscoveryRequest(boolean data, String secretKey) {
        Gson gson = new Gson();
        // Gson turns the boolean into the bare JSON text true or false, and that short text is
        // what gets encrypted.
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composePutStartDiscoveryRequest: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        return createHttpRequest("PUT", PATH_CTRL_START_DISCOVERY_REQ,
                entity, XperiaLinkUtility.getUserSerialNo());
    }
    
    /** Pack is secure connection request to String. It has no body. */
    public static String composeHeadSecurePairingRequest() {
        // HEAD with a null entity sends only the request line, PXL-Version and PXL-User.
        return createHttpRequest("HEAD", PATH_CTRL_SECURE_PAIRING_REQ, null,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack device search request to String. It has no body. */
    public static String composeHeadDeviceSearchRequest() {
        return createHttpRequest("HEAD", PATH_CTRL_DEVICE_SEARCH_REQ, null,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack get current connected ssid request to String. */
    public static String composeGetServerConnectedSsidRequest() {
        // The SSID query sends no body, so nothing is encrypted and the secret key is not needed.
        return createHttpRequest("GET", PATH_CTRL_SERVER_CONNECTED_SSID_REQ, null,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack get screen mirroring permission request to String. */
    public static String composeGetScreenMirroringPermissionRequest() {
        return createHttpRequest("GET", PATH_CTRL_SCREEN_MIRRORING_PERMISSION_REQ,
                null, XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack get home network status request to String. */
    public static String composeGetHomeNetworkStatusRequest(HomeNetwork data, String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composeGetHomeNetworkStatusRequest: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        return createHttpRequest("GET", PATH_CTRL_HOME_NETWORK_STATUS, entity,
                XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack {@link AppNotificationInfo} to String. */
    public static String composePutAppNotificationChangedRequest(AppNotificationInfo data,
            String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composePutAppNotificationChangedRequest: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        // A null pxlUser means this request carries no PXL-User header, unlike every other
        // notification request here.
        return createHttpRequest("PUT", PATH_APP_NOTIFICATION_CHANGED_REQ,
                entity, null);
    }

    /** Pack get application notification info request to String. */
    public static String composeGetAppNotificationsInfoRequest() {
        return createHttpRequest("GET", PATH_APP_NOTIFICATIONS_SYNC_REQ,
                null, XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack pending intent action request to String. */
    public static String composePutPendingIntentActionRequest(String data, String secretKey) {
        Gson gson = new Gson();
        // Gson encodes a String as a quoted JSON literal with escapes, so abc becomes "abc" (five
        // characters) before encryption. A null data produces the text null.
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composePutPendingIntentActionRequest: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        return createHttpRequest("PUT", PATH_PENDING_INTENT_ACTION_REQ,
                entity, XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack toggle apps to notify request to String. */
    public static String composePutToggleAppsToNotifyActionRequest(String data,
            String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composePutToggleAppsToNotifyActionRequest: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        return createHttpRequest("PUT", PATH_TOGGLE_APPS_TO_NOTIFY_REQ,
                entity, XperiaLinkUtility.getUserSerialNo());
    }

    /** Pack cancel notification request to String. */
    public static String composePutCancelNotificationRequest(String data, String secretKey) {
        Gson gson = new Gson();
        String json = gson.toJson(data);

        XlLog.d(SUB_TAG, "composePutCancelNotificationRequest: " + json);

        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);

        return createHttpRequest("PUT", PATH_CANCEL_NOTIFICATION_REQ,
                entity, XperiaLinkUtility.getUserSerialNo());
    }

    /** Return length of entity. */
    private static int getLength(String entity) {
        // Returns 0 if UTF-8 is rejected, though every Java platform is required to support UTF-8.
        int ret = 0;
        try {
            // Content-Length must count encoded bytes, not chars. For example, "ab€" has 3 chars
            // but is 5 bytes in UTF-8 (1 + 1 + 3), so this returns 5.
            ret = entity.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            XlLog.d(SUB_TAG, "UnsupportedEncoding");
        }
        return ret;
    }

    /** Pack data to String. */
    private static String createHttpResponse(String entity) {
        // Every response built here has status 200. Other statuses go through
        // composeStatusCodeOnlyResponse.
        final HttpResp res = new HttpResp();
        res.version = "HTTP/1.1";
        res.statusCode = 200;
        res.headers.put("Content-Type",
                "application/octet-stream");
        // The length is computed from the same entity string that becomes the body, so the header
        // and body agree in UTF-8 bytes.
        res.headers.put("Content-Length",
                Integer.toString(getLength(entity)));
        res.headers.put("PXL-Version",
                "3.2");
        // The response always names this device's user, unlike requests, where the caller decides
        // whether PXL-User is sent.
        res.headers.put("PXL-User",
                XperiaLinkUtility.getUserSerialNo());
        res.body = entity;

        String msg = res.compose();
        res.close();
        return msg;
    }

    /** Pack data to String. */
    private static String createHttpRequest(String method, String url,
            String entity, String pxlUser) {
        final HttpReq req = new HttpReq();
        req.version = "HTTP/1.1";
        // The method and path are copied as given. Callers pass GET, PUT or HEAD with one of the
        // PATH_* constants.
        req.method = method;
        req.pathAndQuery = url;
        req.headers.put("PXL-Version",
                "3.2");
        // A null pxlUser omits the header instead of sending an empty value.
        if (pxlUser != null) {
            req.headers.put("PXL-User", pxlUser);
        }
        // Content headers and body are added only for a non-null entity, so bodyless requests
        // carry neither Content-Type nor Content-Length.
        if (entity != null) {
            req.headers.put("Content-Type",
                    "application/octet-stream");
            req.headers.put("Content-Length",
                    Integer.toString(getLength(entity)));
            req.body = entity;
        }

        // The message is composed before close(), so the returned string is captured while the
        // request object is still open.
        String msg = req.compose();
        req.close();
        return msg;
    }
}
