/*
 * Serves four SMS requests from a connected client over a WifiServer connection: sending a text,
 * listing conversations, reading one thread's messages and setting read flags, all through the
 * Telephony SMS provider. start loops on its caller's thread. Each pass closes any old connection,
 * opens a WifiServer on the port, blocks until a client connects, then hands the connection and
 * the four path handlers to ServerUtil.handleRequest, until stop sets mStopped. Every handler
 * first runs checkSmsAccess, then parseRequest decrypts and parses the body, and the answer goes
 * out as encrypted JSON. The handlers rely on mServerUtil and mCallback, which start sets before
 * any request is handled.
 */
package com.velnenor.xperialink.server.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony.Sms;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.http.HttpHandler;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.Conversation;
import com.velnenor.xperialink.common.json.SendSmsMessage;
import com.velnenor.xperialink.common.json.SmsChangeReadStatus;
import com.velnenor.xperialink.common.json.SmsConversationList;
import com.velnenor.xperialink.common.json.SmsMessage;
import com.velnenor.xperialink.common.json.SmsMessageRecords;
import com.velnenor.xperialink.common.wifi.WifiServer;
import com.velnenor.xperialink.common.wrapper.SmsManagerEx;
import com.velnenor.xperialink.server.ServerUtil;
import com.velnenor.xperialink.server.contact.ContactUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Server for the SMS requests of the client: sending a message, the conversations, the
 * messages of a conversation and their read status. All of them go through the SMS provider.
 */
public class SmsServer {

    /*********************************************************
     * Constants
     ********************************************************/

    /** Prefix of sub tag */
    private final static String SUB_TAG = "[Server][" + SmsServer.class.getSimpleName() + "] ";

    /** SmsConversationList.listType asking for the conversations of the last value days. */
    private static final int LIST_TYPE_DAYS = 2;

    /**
     * Long so that value * ONE_DAY_MILLIS is computed in long: 30 days gives 2,592,000,000 ms,
     * more than an int can hold.
     */
    private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * SmsMessage.status as the client reads it: 2 received, 4 not delivered, 5 queued,
     * 6 sending. The client counts every other status as sent; 1 is taken for it.
     */
    private static final int STATUS_SENT = 1;
    private static final int STATUS_RECEIVED = 2;
    private static final int STATUS_NOT_DELIVERED = 4;
    private static final int STATUS_QUEUED = 5;
    private static final int STATUS_SENDING = 6;

    /** The system writes a sent message into the provider; it is looked for this many times. */
    private static final int RETRY_FOR_SENT_MESSAGE = 10;
    /**
     * Milliseconds slept before each lookup. Together with RETRY_FOR_SENT_MESSAGE, a send waits at
     * most about 10 x 500 = 5000 ms plus the query time.
     */
    private static final int WAIT_TIME_FOR_CREATE_MESSAGE = 500;

    /*********************************************************
     * Members
     ********************************************************/

    /** context. */
    private Context mContext = null;

    /**
     * Returned by getInstance instead of a new server when non-null; no code in this class assigns
     * it.
     */
    private static SmsServer sStubSmsServer = null;

    /** Enable SMS server. */
    private volatile boolean mStopped = false;

    /** WiFi server */
    private volatile WifiServer mWifiServer = null;

    /** ServerUtil instance. */
    private ServerUtil mServerUtil = null;

    /** Callback **/
    private ServerUtil.Callback mCallback = null;

    /*********************************************************
     * Public Methods
     ********************************************************/

    /**
     * Get a instance of this class.
     */
    public static SmsServer getInstance(Context context) {
        XlLog.d(SUB_TAG, "getInstance : " + sStubSmsServer);
        if (sStubSmsServer != null) {
            return sStubSmsServer;
        }
        // As with the stub, a null context is only rejected when a new server has to be built.
        if (context == null) {
            throw new IllegalArgumentException("Invalid parameter.");
        }
        return new SmsServer(context);
    }

    /**
     * Constructor
     */
    SmsServer(Context context) {
        mContext = context;
    }

    /**
     * Start SmsServer. Handles incoming requests until {@link #stop()} is called.
     *
     * @param portNumber Server side port number.
     * @param callback   Callback used while handling requests.
     */
    public void start(int portNumber, ServerUtil.Callback callback) {
        XlLog.d(SUB_TAG, "start");
        // Returns without serving when no callback is given, since checkSmsAccess calls it on
        // every request.
        if (callback == null) {
            XlLog.d(SUB_TAG, "Invalid parameter.");
            return;
        }

        // The four paths are bound once and reused for every connection the loop accepts.
        List<Pair<String, HttpHandler>> handlerList =
                new ArrayList<Pair<String, HttpHandler>>();
        handlerList.add(new Pair<String, HttpHandler>("/sms/send-message",
                new SendMessageHandler()));
        handlerList.add(new Pair<String, HttpHandler>("/sms/conversation-list",
                new ConversationListHandler()));
        handlerList.add(new Pair<String, HttpHandler>("/sms/message-records",
                new MessageRecordsHandler()));
        handlerList.add(new Pair<String, HttpHandler>("/sms/change-read-status",
                new ChangeReadStatusHandler()));

        ServerUtil.Result result = ServerUtil.Result.OTHER_ERROR;

        mCallback = callback;
        mStopped = false;

        // Each pass serves one connection. When handleRequest returns, the loop opens a fresh
        // WifiServer, so clients keep being accepted until stop.
        while (!mStopped) {
            // Closes the previous pass's connection before a new one is opened on the same port.
            initSmsServer();
            WifiServer wifiServer = WifiServer.getWifiServer(mContext, portNumber);
            // Checked under the same lock as initSmsServer. If stop ran while getWifiServer was
            // opening, the new server is closed here instead of being stored after stop has
            // already cleaned up.
            synchronized (this) {
                if (mStopped) {
                    wifiServer.close();
                    break;
                }
                mWifiServer = wifiServer;
            }
            int wifiResult = wifiServer.waitForConnect(0);
            XlLog.d(SUB_TAG, "start result:" + wifiResult);
            if (wifiResult == WifiServer.SUCCEEDED) {
                // stop() may have run while waitForConnect was blocking.
                if (!mStopped) {
                    // Set before handleRequest so the handlers' getSecretKey, getDeviceAddress and
                    // getUserSerialNo calls work on this connection's ServerUtil.
                    mServerUtil = ServerUtil.getInstance(mContext);
                    result = mServerUtil.handleRequest(wifiServer, callback, handlerList);
                    XlLog.d(SUB_TAG, "handleMessage result: " + result);
                }
            } else {
                // A failed or refused wait only logs; the loop then starts a new pass with a new
                // server unless mStopped is set.
                XlLog.d(SUB_TAG, "wifiResult : " + wifiResult);
            }
        }
        XlLog.d(SUB_TAG, "exiting start...");
        // Closes whatever server the last pass left open once the loop ends.
        initSmsServer();
        mCallback = null;
    }

    /**
     * Stop SmsServer.
     *
     * @return always TRUE.
     */
    public boolean stop() {
        XlLog.d(SUB_TAG, "stop");
        // Set before closing, so a start pass that reaches its locked block after this sees the
        // flag and closes its own new server.
        mStopped = true;
        initSmsServer();
        mCallback = null;
        return true;
    }

    /**
     * Initialize SmsServer.
     */
    private synchronized void initSmsServer() {
        if (mWifiServer != null) {
            mWifiServer.close();
            mWifiServer = null;
        }
    }

    /**
     * Checks the request as the other servers do: tethering 403, support 501, permission 503.
     *
     * @return true if the request may be served; otherwise httpResp holds the error.
     */
    private boolean checkSmsAccess(HttpResp httpResp) {
        // The checks run in this order and the first one that fails decides the code: a client
        // without tethering and without SMS support gets 403, not 501.
        final String deviceAddress = mServerUtil.getDeviceAddress();
        if (!mCallback.isTetheringAllowed()) {
            XlLog.w("remote internet access is not allowed");
            httpResp.statusCode = 403;
            HttpResp.httpRespErrorMsg(httpResp);
            return false;
        } else if (!mCallback.isSmsSupported(deviceAddress)) {
            XlLog.d(SUB_TAG, "SMS is not supported");
            httpResp.statusCode = 501;
            HttpResp.httpRespErrorMsg(httpResp);
            return false;
        } else if (!mCallback.isSmsAllowed(deviceAddress, mServerUtil.getUserSerialNo())) {
            XlLog.d(SUB_TAG, "SMS is not allowed");
            httpResp.statusCode = 503;
            HttpResp.httpRespErrorMsg(httpResp);
            return false;
        }
        return true;
    }

    /**
     * Decrypts and parses the request body; on a malformed body httpResp holds a 500.
     *
     * @return the request, or null (also when PXL-Version is missing: nothing is answered).
     */
    private <T> T parseRequest(HttpReq httpReq, HttpResp httpResp, Class<T> classOfT) {
        // Decrypts with the secret key of mServerUtil, so it needs the ServerUtil that start set
        // for the current connection.
        String cipherMessage = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_DECRYPT,
                mServerUtil.getSecretKey(), httpReq.body);
        XlLog.d(SUB_TAG, "message req: " + cipherMessage);
        T request = null;
        try {
            // Gson returns null for an empty body, which the check below turns into a null result
            // with no error written.
            request = new Gson().fromJson(cipherMessage, classOfT);
        } catch (JsonSyntaxException e) {
            XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
            httpResp.statusCode = 500;
            HttpResp.httpRespErrorMsg(httpResp);
            return null;
        }
        // The PXL-Version header only has to be present; its value is never compared.
        if (request == null || httpReq.headers.get("PXL-Version") == null) {
            XlLog.d(SUB_TAG, "request error");
            return null;
        }
        return request;
    }

    /**
     * @param type Sms.TYPE of a stored message
     * @return SmsMessage.status for it
     */
    private static int toStatus(int type) {
        // Types not tested here, such as Sms.MESSAGE_TYPE_SENT, keep STATUS_SENT. For example, an
        // outbox message maps to STATUS_SENDING and a failed one to STATUS_NOT_DELIVERED.
        int status = STATUS_SENT;
        if (type == Sms.MESSAGE_TYPE_INBOX) {
            status = STATUS_RECEIVED;
        } else if (type == Sms.MESSAGE_TYPE_FAILED) {
            status = STATUS_NOT_DELIVERED;
        } else if (type == Sms.MESSAGE_TYPE_QUEUED) {
            status = STATUS_QUEUED;
        } else if (type == Sms.MESSAGE_TYPE_OUTBOX) {
            status = STATUS_SENDING;
        }
        return status;
    }

    /**
     * Reads the message at the cursor's position.
     */
    private SmsMessage readMessage(Cursor cursor, Map<String, String> contactNames) {
        // Looks columns up by name, so the cursor must carry every column of MESSAGE_PROJECTION.
        // contactNames caches names by number across calls that share the map, so a thread of 50
        // messages from one number needs one contact lookup. A null address is cached like any
        // other key, because HashMap allows null keys.
        SmsMessage message = new SmsMessage();
        message.messageId = cursor.getInt(cursor.getColumnIndex(Sms._ID));
        message.threadId = cursor.getInt(cursor.getColumnIndex(Sms.THREAD_ID));
        message.phoneNumber = cursor.getString(cursor.getColumnIndex(Sms.ADDRESS));
        message.body = cursor.getString(cursor.getColumnIndex(Sms.BODY));
        message.date = cursor.getLong(cursor.getColumnIndex(Sms.DATE));
        // The provider stores the flag as an integer; any non-zero value counts as read.
        message.read = cursor.getInt(cursor.getColumnIndex(Sms.READ)) != 0;
        message.status = toStatus(cursor.getInt(cursor.getColumnIndex(Sms.TYPE)));
        if (!contactNames.containsKey(message.phoneNumber)) {
            contactNames.put(message.phoneNumber,
                    ContactUtil.getContactName(mContext, message.phoneNumber));
        }
        message.contactName = contactNames.get(message.phoneNumber);
        return message;
    }

    /**
     * The columns readMessage reads; both sendMessage and getMessages query with them.
     */
    private static final String[] MESSAGE_PROJECTION = new String[] {
            Sms._ID, Sms.THREAD_ID, Sms.ADDRESS, Sms.BODY, Sms.DATE, Sms.READ, Sms.TYPE
    };

    /**
     * Sends the message and returns it as the provider stores it.
     */
    private SmsMessage sendMessage(String phoneNumber, String body) {
        // Taken before sending so that the DATE >= sendTime window below includes the row the
        // system writes.
        long sendTime = System.currentTimeMillis();
        try {
            // No sent or delivery intents are passed, so the radio's result is not reported back;
            // the provider lookup below is the only way the outcome is seen.
            SmsManagerEx.getDefault().sendTextMessage(phoneNumber, null, body, null, null);
        } catch (RuntimeException e) {
            // SmsManager refuses an empty number or text.
            XlLog.d(SUB_TAG, "sendTextMessage failed : " + e);
            SmsMessage message = new SmsMessage();
            message.phoneNumber = phoneNumber;
            message.body = body;
            message.date = sendTime;
            message.status = STATUS_NOT_DELIVERED;
            return message;
        }

        // The system writes the sent message into the provider (the app is not the default SMS
        // app); it is looked for among this number's messages written since the sending.
        ContentResolver cr = mContext.getContentResolver();
        // Any type other than inbox matches, so a message still in the outbox, or one that already
        // failed, comes back with that status. Rows are ordered newest _ID first, so after several
        // sends to the same number the latest one is taken.
        String where = Sms.ADDRESS + "=? AND " + Sms.TYPE + "<>? AND " + Sms.DATE + ">=?";
        String[] selectionArgs = new String[] {
                phoneNumber,
                Integer.toString(Sms.MESSAGE_TYPE_INBOX),
                Long.toString(sendTime)
        };
        // Sleeps before each query, because the provider row is written some time after the send
        // call returns.
        for (int i = 0; i < RETRY_FOR_SENT_MESSAGE; i++) {
            try {
                Thread.sleep(WAIT_TIME_FOR_CREATE_MESSAGE);
            } catch (InterruptedException e) {
            }
            Cursor cursor = cr.query(Sms.CONTENT_URI, MESSAGE_PROJECTION, where, selectionArgs,
                    Sms._ID + " DESC");
            if (cursor != null) {
                SmsMessage message = null;
                if (cursor.moveToFirst()) {
                    // A fresh map, since a single message needs only one contact lookup.
                    message = readMessage(cursor, new HashMap<String, String>());
                }
                cursor.close();
                if (message != null) {
                    return message;
                }
            }
        }
        // Handed to the radio, but not stored yet.
        XlLog.d(SUB_TAG, "sent message not found");
        // Built from the request with STATUS_QUEUED; it has no messageId or threadId because no
        // provider row was found.
        SmsMessage message = new SmsMessage();
        message.phoneNumber = phoneNumber;
        message.contactName = ContactUtil.getContactName(mContext, phoneNumber);
        message.body = body;
        message.date = sendTime;
        message.status = STATUS_QUEUED;
        return message;
    }

    /**
     * Reads the conversations, newest first, each with its latest message.
     *
     * @param listType LIST_TYPE_DAYS for the conversations with a message in the last value days;
     *            any other type asks for all. (The client asks for type 4 with 0; the meaning of
     *            the pair is not written down anywhere else.)
     */
    private List<Conversation> getConversations(int listType, int value) {
        List<Conversation> conversations = new ArrayList<Conversation>();
        // Drafts are excluded so an unsent draft never becomes a conversation's latest message.
        String where = Sms.TYPE + "<>?";
        String[] selectionArgs = new String[] {
                Integer.toString(Sms.MESSAGE_TYPE_DRAFT)
        };
        // For example, value 7 at time T keeps messages dated T - 604,800,000 ms or later. A
        // negative value moves the cutoff after now.
        if (listType == LIST_TYPE_DAYS) {
            where += " AND " + Sms.DATE + ">=?";
            selectionArgs = new String[] {
                    Integer.toString(Sms.MESSAGE_TYPE_DRAFT),
                    Long.toString(System.currentTimeMillis() - value * ONE_DAY_MILLIS)
            };
        }
        String[] projection = new String[] {
                Sms.THREAD_ID, Sms.ADDRESS, Sms.BODY
        };
        Cursor cursor = mContext.getContentResolver().query(Sms.CONTENT_URI, projection, where,
                selectionArgs, Sms.DATE + " DESC");
        if (cursor == null) {
            return conversations;
        }
        // The first message met of each thread is its latest.
        Map<Integer, Conversation> threads = new LinkedHashMap<Integer, Conversation>();
        while (cursor.moveToNext()) {
            int threadId = cursor.getInt(cursor.getColumnIndex(Sms.THREAD_ID));
            if (!threads.containsKey(threadId)) {
                Conversation conversation = new Conversation();
                conversation.threadId = threadId;
                conversation.phoneNumber = cursor.getString(cursor.getColumnIndex(Sms.ADDRESS));
                conversation.latestMessage = cursor.getString(cursor.getColumnIndex(Sms.BODY));
                threads.put(threadId, conversation);
            }
        }
        cursor.close();
        // Contact names are looked up once per conversation, after the cursor is closed.
        for (Conversation conversation : threads.values()) {
            conversation.contactName = ContactUtil.getContactName(mContext,
                    conversation.phoneNumber);
            conversations.add(conversation);
        }
        return conversations;
    }

    /**
     * Reads the messages of a thread, oldest first (drafts left out).
     */
    private List<SmsMessage> getMessages(int threadId) {
        List<SmsMessage> messages = new ArrayList<SmsMessage>();
        // An unknown threadId gives an empty list, not an error.
        String where = Sms.THREAD_ID + "=? AND " + Sms.TYPE + "<>?";
        String[] selectionArgs = new String[] {
                Integer.toString(threadId),
                Integer.toString(Sms.MESSAGE_TYPE_DRAFT)
        };
        Cursor cursor = mContext.getContentResolver().query(Sms.CONTENT_URI, MESSAGE_PROJECTION,
                where, selectionArgs, Sms.DATE + " ASC");
        if (cursor == null) {
            return messages;
        }
        Map<String, String> contactNames = new HashMap<String, String>();
        while (cursor.moveToNext()) {
            messages.add(readMessage(cursor, contactNames));
        }
        cursor.close();
        return messages;
    }

    /**
     * Handler for HTTP request SMS_SEND_MESSAGE in PXL protocol.
     */
    public class SendMessageHandler extends HttpHandler {
        /** Prefix of sub tag */
        private final String SUB_TAG = "[" + SendMessageHandler.class.getSimpleName() + "] ";

        @Override
        public boolean doPut(HttpReq httpReq, HttpResp httpResp) {
            // Access is checked before the body is parsed, so a refused client gets 403, 501 or
            // 503 without the body ever being decrypted.
            XlLog.d(SUB_TAG, "doPut RemoteIpAddress " + mWifiServer.getRemoteIpAddress());
            if (checkSmsAccess(httpResp)) {
                SendSmsMessage request = parseRequest(httpReq, httpResp, SendSmsMessage.class);
                // A request without smsMessage leaves httpResp unchanged. Otherwise the reply
                // waits for sendMessage, which may sleep about 5 seconds while it looks for the
                // stored row.
                if (request != null && request.smsMessage != null) {
                    SendSmsMessage resp = new SendSmsMessage();
                    resp.smsMessage = sendMessage(request.smsMessage.phoneNumber,
                            request.smsMessage.body);
                    String json = new Gson().toJson(resp);
                    XlLog.d(SUB_TAG, "resp: " + json);
                    HttpResp.httpRespSucceededMsg(httpResp, mServerUtil.getSecretKey(), json);
                }
            }
            // Returns true whatever the outcome; any error is carried in httpResp.
            return true;
        }
    }

    /**
     * Handler for HTTP request SMS_CONVERSATION_LIST in PXL protocol.
     */
    public class ConversationListHandler extends HttpHandler {
        /** Prefix of sub tag */
        private final String SUB_TAG = "[" + ConversationListHandler.class.getSimpleName() + "] ";

        @Override
        public boolean doGet(HttpReq httpReq, HttpResp httpResp) {
            XlLog.d(SUB_TAG, "doGet RemoteIpAddress " + mWifiServer.getRemoteIpAddress());
            if (checkSmsAccess(httpResp)) {
                SmsConversationList request =
                        parseRequest(httpReq, httpResp, SmsConversationList.class);
                if (request != null) {
                    SmsConversationList resp = new SmsConversationList();
                    // listType and value are echoed back so the client can match the reply to its
                    // request.
                    resp.listType = request.listType;
                    resp.value = request.value;
                    resp.conversation = getConversations(request.listType, request.value);
                    String json = new Gson().toJson(resp);
                    XlLog.d(SUB_TAG, "resp: " + json);
                    HttpResp.httpRespSucceededMsg(httpResp, mServerUtil.getSecretKey(), json);
                }
            }
            return true;
        }
    }

    /**
     * Handler for HTTP request SMS_MESSAGE_RECORDS in PXL protocol.
     */
    public class MessageRecordsHandler extends HttpHandler {
        /** Prefix of sub tag */
        private final String SUB_TAG = "[" + MessageRecordsHandler.class.getSimpleName() + "] ";

        @Override
        public boolean doGet(HttpReq httpReq, HttpResp httpResp) {
            XlLog.d(SUB_TAG, "doGet RemoteIpAddress " + mWifiServer.getRemoteIpAddress());
            if (checkSmsAccess(httpResp)) {
                SmsMessageRecords request =
                        parseRequest(httpReq, httpResp, SmsMessageRecords.class);
                if (request != null) {
                    SmsMessageRecords resp = new SmsMessageRecords();
                    // The requested threadId is echoed back even when the thread has no messages.
                    resp.threadId = request.threadId;
                    resp.smsMessage = getMessages(request.threadId);
                    String json = new Gson().toJson(resp);
                    XlLog.d(SUB_TAG, "resp: " + json);
                    HttpResp.httpRespSucceededMsg(httpResp, mServerUtil.getSecretKey(), json);
                }
            }
            return true;
        }
    }

    /**
     * Handler for HTTP request SMS_CHANGE_READ_STATUS in PXL protocol.
     */
    public class ChangeReadStatusHandler extends HttpHandler {
        /** Prefix of sub tag */
        private final String SUB_TAG = "[" + ChangeReadStatusHandler.class.getSimpleName() + "] ";

        @Override
        public boolean doPut(HttpReq httpReq, HttpResp httpResp) {
            XlLog.d(SUB_TAG, "doPut RemoteIpAddress " + mWifiServer.getRemoteIpAddress());
            if (checkSmsAccess(httpResp)) {
                SmsChangeReadStatus request =
                        parseRequest(httpReq, httpResp, SmsChangeReadStatus.class);
                if (request != null && request.smsMessage != null) {
                    ContentResolver cr = mContext.getContentResolver();
                    // Starts true and is cleared by any update that touches no row, for example an
                    // unknown messageId. The other messages are still updated, so a partial
                    // failure answers 500 after the remaining flags have been written.
                    boolean updated = true;
                    for (SmsMessage message : request.smsMessage) {
                        // A null entry is skipped and does not count as a failure; a list with no
                        // entries answers 200.
                        if (message == null) {
                            continue;
                        }
                        ContentValues values = new ContentValues();
                        // Only the READ column is written, with the boolean stored as 1 or 0.
                        values.put(Sms.READ, message.read ? 1 : 0);
                        if (cr.update(Sms.CONTENT_URI, values, Sms._ID + "=?",
                                new String[] {Integer.toString(message.messageId)}) == 0) {
                            updated = false;
                        }
                    }
                    if (!updated) {
                        XlLog.d(SUB_TAG, "read status not written");
                        httpResp.statusCode = 500;
                        HttpResp.httpRespErrorMsg(httpResp);
                    } else {
                        // The reply has a status line only, as MessageUtil.composePutChangeReadStatusResponse.
                        httpResp.version = "HTTP/1.1";
                        httpResp.statusCode = 200;
                    }
                }
            }
            return true;
        }
    }
}
