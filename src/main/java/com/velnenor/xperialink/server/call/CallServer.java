/*
 * Serves two HTTP endpoints to a paired client over Wi-Fi: one ends the phone's ringing call and
 * one returns the call log. start() runs a blocking loop on the caller's thread. Each pass opens a
 * fresh WifiServer on the port, waits for one connection and hands it to ServerUtil, which
 * dispatches by path to RejectCallHandler or CallRecordsHandler. stop(), called from another
 * thread, sets a flag and closes the waiting server to end that loop. Both handlers use the same
 * access checks, decrypt the request body with the secret key from ServerUtil and answer with
 * encrypted JSON; the reject handler also reads the status pushed in by setCallStatus.
 */
package com.velnenor.xperialink.server.call;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.http.HttpHandler;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.CallRecord;
import com.velnenor.xperialink.common.json.CallRecords;
import com.velnenor.xperialink.common.json.RejectCall;
import com.velnenor.xperialink.common.wifi.WifiServer;
import com.velnenor.xperialink.server.ServerUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Server for the call requests of the client: rejecting the ringing call and the call log.
 */
public class CallServer {

    /*********************************************************
     * Constants
     ********************************************************/

    /** Prefix of sub tag */
    private final static String SUB_TAG = "[Server][" + CallServer.class.getSimpleName() + "] ";

    /** CallRecords.listType asking for the calls of the last CallRecords.value days. */
    private static final int LIST_TYPE_DAYS = 2;

    /**
     * Declared long so that value * ONE_DAY_MILLIS is computed in long arithmetic; for 29 days
     * this is 2,505,600,000, which is above the int maximum of 2,147,483,647.
     */
    private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

    /*********************************************************
     * Members
     ********************************************************/

    /** context. */
    private Context mContext = null;

    /**
     * When set, getInstance returns this object instead of building a new server.
     */
    private static CallServer sStubCallServer = null;

    /** Enable call server. */
    private volatile boolean mStopped = false;

    /** WiFi server */
    private volatile WifiServer mWifiServer = null;

    /** ServerUtil instance. */
    private ServerUtil mServerUtil = null;

    /** Callback **/
    private ServerUtil.Callback mCallback = null;

    /** The phone's call status as the service last saw it: 1 idle, 2 ringing, 3 offhook. */
    private volatile int mCallStatus = 1;

    /*********************************************************
     * Public Methods
     ********************************************************/

    /**
     * Get a instance of this class.
     */
    public static CallServer getInstance(Context context) {
        XlLog.d(SUB_TAG, "getInstance : " + sStubCallServer);
        // The stub is returned regardless of the context passed in.
        if (sStubCallServer != null) {
            return sStubCallServer;
        }
        if (context == null) {
            throw new IllegalArgumentException("Invalid parameter.");
        }
        // Every call without a stub returns a new, independent server.
        return new CallServer(context);
    }

    /**
     * Constructor
     */
    CallServer(Context context) {
        mContext = context;
    }

    /**
     * Start CallServer. Handles incoming requests until {@link #stop()} is called.
     *
     * @param portNumber Server side port number.
     * @param callback   Callback used while handling requests.
     */
    public void start(int portNumber, ServerUtil.Callback callback) {
        XlLog.d(SUB_TAG, "start");
        // The callback is required because checkCallAccess queries it through mCallback for every
        // request.
        if (callback == null) {
            XlLog.d(SUB_TAG, "Invalid parameter.");
            return;
        }

        // ServerUtil.handleRequest matches these paths to pick the handler for each request.
        List<Pair<String, HttpHandler>> handlerList =
                new ArrayList<Pair<String, HttpHandler>>();
        handlerList.add(new Pair<String, HttpHandler>("/call/reject-call",
                new RejectCallHandler()));
        handlerList.add(new Pair<String, HttpHandler>("/call/call-records",
                new CallRecordsHandler()));

        // The result is only logged and never returned.
        ServerUtil.Result result = ServerUtil.Result.OTHER_ERROR;

        // Stored before the loop so the handlers can reach it during handleRequest.
        mCallback = callback;
        mStopped = false;

        // Each pass serves one connection; after handleRequest returns, the next pass closes that
        // server and opens a fresh one.
        while (!mStopped) {
            // Closes the server left over from the previous pass.
            initCallServer();
            WifiServer wifiServer = WifiServer.getWifiServer(mContext, portNumber);
            mWifiServer = wifiServer;
            // Checked after mWifiServer is published: if stop() ran before that, it could not
            // close this server, so the loop has to catch the stop here; if stop() runs later, it
            // closes this server and unblocks waitForConnect.
            if (mStopped) {
                break;
            }
            // Blocks until a client connects or stop() closes the server.
            int wifiResult = wifiServer.waitForConnect(0);
            XlLog.d(SUB_TAG, "start result:" + wifiResult);
            if (wifiResult == WifiServer.SUCCEEDED) {
                // stop() may have run while waitForConnect was blocking.
                if (!mStopped) {
                    // Refreshed for every connection; the handlers read the device address, the
                    // user serial number and the secret key from it.
                    mServerUtil = ServerUtil.getInstance(mContext);
                    result = mServerUtil.handleRequest(wifiServer, callback, handlerList);
                    XlLog.d(SUB_TAG, "handleMessage result: " + result);
                }
            } else {
                XlLog.d(SUB_TAG, "wifiResult : " + wifiResult);
            }
        }
        XlLog.d(SUB_TAG, "exiting start...");
        // Closes the server of the last pass once the loop has ended.
        initCallServer();
        mCallback = null;
    }

    /**
     * Stop CallServer.
     *
     * @return always TRUE.
     */
    public boolean stop() {
        XlLog.d(SUB_TAG, "stop");
        // The flag is set before close() so that the loop, woken by the close, sees it and exits.
        mStopped = true;
        // A local copy avoids a race with initCallServer setting the field to null on the server
        // thread.
        WifiServer wifiServer = mWifiServer;
        if (wifiServer != null) {
            wifiServer.close();
        }
        return true;
    }

    /**
     * Tells the server the phone's call status, so that only a ringing call is rejected.
     *
     * @param status 1 idle, 2 ringing, 3 offhook.
     */
    public void setCallStatus(int status) {
        XlLog.d(SUB_TAG, "setCallStatus : " + status);
        // The field is volatile, so a status written on the caller's thread is visible to the
        // handler thread; until 2 is set, no call is rejected.
        mCallStatus = status;
    }

    /**
     * Initialize CallServer.
     */
    private void initCallServer() {
        // Runs at the start of every loop pass and once more when start() exits.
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
    private boolean checkCallAccess(HttpResp httpResp) {
        // The checks run in order and the first failure sets the code; for example, with tethering
        // disallowed the reply is 403 even if calls are also unsupported. mCallback and
        // mServerUtil must already be set by start().
        if (!mCallback.isTetheringAllowed()) {
            XlLog.w("remote internet access is not allowed");
            httpResp.statusCode = 403;
            HttpResp.httpRespErrorMsg(httpResp);
            return false;
        } else if (!mCallback.isCallSupported()) {
            XlLog.d(SUB_TAG, "Call is not supported");
            httpResp.statusCode = 501;
            HttpResp.httpRespErrorMsg(httpResp);
            return false;
        } else if (!mCallback.isCallAllowed(mServerUtil.getDeviceAddress(),
                mServerUtil.getUserSerialNo())) {
            XlLog.d(SUB_TAG, "Call is not allowed");
            httpResp.statusCode = 503;
            HttpResp.httpRespErrorMsg(httpResp);
            return false;
        }
        return true;
    }

    /**
     * Ends the ringing call.
     *
     * @return true if the platform ended it.
     */
    private boolean endCall() {
        boolean ended = false;
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                TelecomManager telecomManager =
                        (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
                // Returns whether a call was ended; without the required permission it throws a
                // SecurityException, which the catch below turns into false.
                ended = telecomManager.endCall();
            } else {
                // Before API 28 there is no public call for it: the telephony service's endCall
                // is reached through TelephonyManager's hidden getITelephony.
                TelephonyManager telephonyManager =
                        (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                Method getITelephony = TelephonyManager.class.getDeclaredMethod("getITelephony");
                getITelephony.setAccessible(true);
                Object telephony = getITelephony.invoke(telephonyManager);
                // The reflected endCall returns a boxed Boolean, which is unboxed here.
                ended = (Boolean) telephony.getClass().getMethod("endCall").invoke(telephony);
            }
        } catch (Exception e) {
            // Any failure, such as a missing method, a denied permission or a null service, leaves
            // ended false.
            XlLog.d(SUB_TAG, "endCall failed : " + e);
        }
        return ended;
    }

    /**
     * Reads the call log.
     *
     * @param listType LIST_TYPE_DAYS for the calls of the last value days; any other type asks
     *            for the whole log. (The client asks for type 2 with 29; the meaning of the pair
     *            is not written down anywhere else.)
     * @param value the number of days for LIST_TYPE_DAYS.
     * @return the calls, newest first; empty if there are none.
     */
    private List<CallRecord> getCallRecords(int listType, int value) {
        List<CallRecord> records = new ArrayList<CallRecord>();
        String selection = null;
        String[] selectionArgs = null;
        // For any other listType, selection stays null and the query returns the whole log.
        if (listType == LIST_TYPE_DAYS) {
            // For example, value 29 keeps only rows whose date is at least now minus 2,505,600,000
            // ms.
            selection = CallLog.Calls.DATE + ">=?";
            selectionArgs = new String[] {
                    Long.toString(System.currentTimeMillis() - value * ONE_DAY_MILLIS)
            };
        }
        String[] projection = new String[] {
                CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.NEW
        };
        ContentResolver cr = mContext.getContentResolver();
        // Sorted by date in descending order, so the newest call comes first.
        Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI, projection, selection, selectionArgs,
                CallLog.Calls.DATE + " DESC");
        // A null cursor produces an empty list rather than an error.
        if (cursor == null) {
            return records;
        }
        while (cursor.moveToNext()) {
            CallRecord record = new CallRecord();
            record.id = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
            record.phoneNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            record.contactName = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
            record.date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
            // The types of the change-call-status messages: 1 incoming, 2 missed, 3 other calls.
            int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
            if (type == CallLog.Calls.INCOMING_TYPE) {
                record.type = 1;
            } else if (type == CallLog.Calls.MISSED_TYPE) {
                record.type = 2;
            } else {
                record.type = 3;
            }
            // NEW is nonzero for calls the user has not seen yet, so read is false for exactly
            // those rows.
            record.read = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.NEW)) == 0;
            records.add(record);
        }
        cursor.close();
        return records;
    }

    /**
     * Handler for HTTP request REJECT_CALL in PXL protocol.
     */
    public class RejectCallHandler extends HttpHandler {
        /** Prefix of sub tag */
        private final String SUB_TAG = "[" + RejectCallHandler.class.getSimpleName() + "] ";

        @Override
        public boolean doPut(HttpReq httpReq, HttpResp httpResp) {
            // The WifiServer is used here only to log the remote address.
            XlLog.d(SUB_TAG, "doPut RemoteIpAddress " + mWifiServer.getRemoteIpAddress());

            // One key both decrypts the request body and encrypts the reply.
            final String secretKey = mServerUtil.getSecretKey();
            if (checkCallAccess(httpResp)) {
                String cipherMessage =
                        CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_DECRYPT, secretKey, httpReq.body);
                XlLog.d(SUB_TAG, "message req: " + cipherMessage);
                Gson gson = new Gson();
                RejectCall rejectCall;
                try {
                    // Gson returns null for empty input; that case is handled by the null check
                    // below.
                    rejectCall = gson.fromJson(cipherMessage, RejectCall.class);
                } catch (JsonSyntaxException e) {
                    XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                    // Malformed JSON is answered with 500.
                    httpResp.statusCode = 500;
                    HttpResp.httpRespErrorMsg(httpResp);
                    return true;
                }
                // If the body parsed to null or the PXL-Version header is missing, only a log line
                // is written and httpResp is not changed here.
                if (rejectCall != null && httpReq.headers.get("PXL-Version") != null) {
                    // Only a ringing call is rejected; result 1 tells the client it was.
                    RejectCall resp = new RejectCall();
                    resp.phoneNumber = rejectCall.phoneNumber;
                    // The && short-circuits, so endCall runs only while the status is 2; for
                    // example, with status 3 (offhook) the result is 0 and the call is not
                    // touched.
                    resp.result = (mCallStatus == 2 && endCall()) ? 1 : 0;
                    String json = gson.toJson(resp);
                    XlLog.d(SUB_TAG, "resp: " + json);
                    // The JSON reply is encrypted with the same secret key.
                    HttpResp.httpRespSucceededMsg(httpResp, secretKey, json);
                } else {
                    XlLog.d(SUB_TAG, "doPut error");
                }
            }
            // Returns true on every path, whether or not the request was served.
            return true;
        }
    }

    /**
     * Handler for HTTP request CALL_RECORDS in PXL protocol.
     */
    public class CallRecordsHandler extends HttpHandler {
        /** Prefix of sub tag */
        private final String SUB_TAG = "[" + CallRecordsHandler.class.getSimpleName() + "] ";

        @Override
        public boolean doGet(HttpReq httpReq, HttpResp httpResp) {
            // The WifiServer is used here only to log the remote address.
            XlLog.d(SUB_TAG, "doGet RemoteIpAddress " + mWifiServer.getRemoteIpAddress());

            final String secretKey = mServerUtil.getSecretKey();
            // The same access checks and status codes as the reject endpoint.
            if (checkCallAccess(httpResp)) {
                String cipherMessage =
                        CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_DECRYPT, secretKey, httpReq.body);
                XlLog.d(SUB_TAG, "message req: " + cipherMessage);
                Gson gson = new Gson();
                CallRecords request;
                try {
                    request = gson.fromJson(cipherMessage, CallRecords.class);
                } catch (JsonSyntaxException e) {
                    XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                    httpResp.statusCode = 500;
                    HttpResp.httpRespErrorMsg(httpResp);
                    // Malformed JSON is answered with 500.
                    return true;
                }
                // If the body parsed to null or the PXL-Version header is missing, only a log line
                // is written and httpResp is not changed here.
                if (request != null && httpReq.headers.get("PXL-Version") != null) {
                    CallRecords resp = new CallRecords();
                    // The request's listType and value are echoed back so the client can match the
                    // reply to what it asked for.
                    resp.listType = request.listType;
                    resp.value = request.value;
                    resp.callRecords = getCallRecords(request.listType, request.value);
                    String json = gson.toJson(resp);
                    XlLog.d(SUB_TAG, "resp: " + json);
                    HttpResp.httpRespSucceededMsg(httpResp, secretKey, json);
                } else {
                    XlLog.d(SUB_TAG, "doGet error");
                }
            }
            // Returns true on every path, whether or not the request was served.
            return true;
        }
    }
}
