/*
 * Serves contact lookups to a client connected over Wi-Fi, on the single HTTP route
 * "/contact/contact-info". start blocks in a loop that closes any previous WifiServer, obtains a
 * new one on the port, waits for a connection and hands it to ServerUtil.handleRequest with the
 * route list. stop, meant for another thread, sets the volatile flag and closes the current
 * WifiServer, and the loop exits at its next flag check. The handler reads the secret key from the
 * ServerUtil that start stored, decrypts and parses the body as ContactInfo, checks that the
 * callback allows tethering, and replies with the contact name and Base64 photo. mWifiServer,
 * mCallback and mServerUtil are shared between the loop and the handler.
 */
package com.velnenor.xperialink.server.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.http.HttpHandler;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.ContactInfo;
import com.velnenor.xperialink.common.wifi.WifiServer;
import com.velnenor.xperialink.server.ServerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Contact server class.
 */
public class ContactServer {

    private static final String SUB_TAG = "[Sever][" + ContactServer.class.getSimpleName() + "] ";

    private Context mContext = null;

    private ServerUtil mServerUtil = null;

    private ServerUtil.Callback mCallback = null;

    /**
     * Volatile so that stop and the handler, when run on other threads, see the server last
     * assigned by the start loop.
     */
    private volatile WifiServer mWifiServer = null;

    /**
     * start resets this to false on entry, so a stop call made before start has no lasting effect.
     */
    private volatile boolean mStopped = false;

    /**
     * When non-null, getInstance returns this object instead of building a new server.
     */
    private static ContactServer sStubContactServer = null;

    /**
     * Creates ContactServer.
     * @param context context of caller.
     */
    ContactServer(Context context) {
        XlLog.d(SUB_TAG, "ContactServer");
        this.mContext = context;
    }

    /**
     * Retrieves the instance of ContactServer.
     * @param context context of caller.
     * @return the ContactServer instance.
     */
    public static ContactServer getInstance(Context context) {
        XlLog.d(SUB_TAG, "getInstance : " + sStubContactServer);
        // Without a stub, every call creates a fresh instance, so stop must be called on the same
        // object whose start is running.
        if (sStubContactServer != null) {
            return sStubContactServer;
        }
        if (context == null) {
            throw new IllegalArgumentException("Invalid parameter.");
        }
        return new ContactServer(context);
    }

    /**
     * Starts the ContactServer. Server will wait for client to call methods.
     * @param portNumber the server port number to use.
     * @param callback ServerUtil.Callback instance.
     */
    public void start(int portNumber, ServerUtil.Callback callback) {
        XlLog.d(SUB_TAG, "start");
        // A null callback returns before any server is opened.
        if (callback == null) {
            XlLog.d(SUB_TAG, "Invalid parameter.");
            return;
        }

        List<Pair<String, HttpHandler>> handlerList =
            new ArrayList<Pair<String, HttpHandler>>();

        handlerList.add(new Pair<String, HttpHandler>("/contact/contact-info",
                new ContactInfoHandler()));


        // The result is only logged and does not affect the loop.
        ServerUtil.Result result = ServerUtil.Result.OTHER_ERROR;

        // Set before the loop so the handler can check tethering, and cleared after the loop so
        // later requests get 403.
        mCallback = callback;

        mStopped = false;
        while (mStopped != true) {
            // Closes the previous pass's server before a new one is obtained on the same port.
            initContactServer();
            WifiServer wifiServer = WifiServer.getWifiServer(mContext, portNumber);
            mWifiServer = wifiServer;
            // If stop ran before mWifiServer was assigned, it could not close this server, so the
            // loop breaks here and the close after the loop releases it.
            if (mStopped) {
                break;
            }
            int wifiResult = wifiServer.waitForConnect(0);
            XlLog.d(SUB_TAG, "waitForConnect : " + wifiResult);

            // 1 means a client has connected
            if (wifiResult == WifiServer.SUCCEEDED) {
                // Checked again so that a stop during the wait does not lead to a request being
                // handled.
                if (mStopped != true) {
                    // get ServerUtil instance
                    mServerUtil = ServerUtil.getInstance(mContext);

                    // parse request
                    result = mServerUtil.handleRequest(wifiServer, callback, handlerList);

                    XlLog.d(SUB_TAG, "handleMessage result: " + result);
                }
            } else {
                XlLog.d(SUB_TAG, "wifiResult : " + wifiResult);
            }
        }
        XlLog.d(SUB_TAG, "exiting start...");
        // Closes the last server so nothing stays open after start returns.
        initContactServer();
        mCallback = null;
    }

    /**
     * Stops the ContactServer.
     * @return true if the method call is succeeded, otherwise false.
     */
    public boolean stop() {
        XlLog.d(SUB_TAG, "stop");
        mStopped = true;
        // The local copy keeps a concurrent null assignment in initContactServer from landing
        // between the check and close.
        WifiServer wifiServer = mWifiServer;
        if (wifiServer != null) {
            wifiServer.close();
        }
        return true;
    }


    /**
     * Retrieves photo by phone number.
     * @param number phone number to retrieve photo.
     * @return the photo image data.
     */
    private byte[] getContactPhoto(String number) {

        // Returns null when no contact matches the number, the contact has no photo, the stream
        // reports no bytes, or reading fails.
        ContentResolver contentResolver = mContext.getContentResolver();

        Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));

        Uri photoUri = null;
        InputStream inputStream = null;

        // Get lookup URI from the phone number.
        photoUri = ContactsContract.Contacts.lookupContact(contentResolver, phoneUri);

        // Get the input stream to retrieve the contact photo from the URI.
        if (photoUri != null) {
            inputStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver,
                    photoUri);
        }

        int readlen = 0;
        byte[] photoBuffer = null;
        if (inputStream != null) {
            try {
                // The buffer is sized from available() and filled by one read, and readlen
                // afterwards is used only for logging.
                readlen = inputStream.available();
                if (readlen > 0) {
                    photoBuffer = new byte[readlen];
                    readlen = inputStream.read(photoBuffer);
                    if (readlen <= 0) {
                        XlLog.d(SUB_TAG, " readlen: " + readlen);
                    }
                } else {
                    XlLog.d(SUB_TAG, " available: " + readlen);
                }
            } catch (IOException e) {
                photoBuffer = null;
            }
            // The stream is closed whether or not reading succeeded, and a failed close is only
            // logged.
            try {
                inputStream.close();
            } catch (IOException e) {
                XlLog.d(SUB_TAG, "inputStream close: IOexception : " + e);
            }
        }

        return photoBuffer;
    }

    /**
     * Initializes contact server.
     */
    private void initContactServer() {
        // The field is set to null so that stop and the next pass do not close the same server
        // again.
        if (mWifiServer != null) {
            mWifiServer.close();
            mWifiServer = null;
        }
    }

    /**
     * The client request to get contact info.
     */
    private class ContactInfoHandler extends HttpHandler {
        /**
         * Returns true on every path, and only the status code and body set on resp differ: 500
         * for malformed JSON, 403 when tethering is refused, a success message otherwise.
         */
        @Override
        public boolean doGet(HttpReq req, HttpResp resp) {
            WifiServer wifiServer = mWifiServer;
            XlLog.d(SUB_TAG, "doGet RemoteIpAddress "
                    + (wifiServer != null ? wifiServer.getRemoteIpAddress() : null));

            // mServerUtil is set by start before handleRequest is called, which this handler
            // relies on.
            String key = ContactServer.this.mServerUtil.getSecretKey();

            ContactInfo reqContactInfo = null;

            // mode 2 decrypts the request body
            String jsonData = CipherUtil.getCipherStringForControlMessage(
                    CipherUtil.MODE_DECRYPT, key, req.body);
            // The same Gson instance parses the request and serializes the reply.
            Gson gson = new Gson();
            try {
                reqContactInfo = gson.fromJson(jsonData, ContactInfo.class);
            } catch (JsonSyntaxException e) {
                XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                // Malformed JSON in the decrypted body produces 500.
                resp.statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                HttpResp.httpRespErrorMsg(resp);
                return true;
            }

            ServerUtil.Callback callback = mCallback;
            // A null callback occurs after start has exited, so requests are refused with 403 as
            // well as when tethering is not allowed.
            if (callback == null || !callback.isTetheringAllowed()) {
                XlLog.w("remote internet access is not allowed");
                resp.statusCode = HttpURLConnection.HTTP_FORBIDDEN;
                HttpResp.httpRespErrorMsg(resp);

            } else {
                String pxlVersion = req.headers.get("PXL-Version");
                // Both a parsed body and a PXL-Version header are needed, and if either is
                // missing, only a log line is written and resp is left unchanged.
                if (reqContactInfo != null && pxlVersion != null) {

                    ContactInfo resContactInfo = new ContactInfo();
                    resContactInfo.phoneNumber = reqContactInfo.phoneNumber;
                    // The name is null when the number is null or empty or no contact matches.
                    resContactInfo.contactName = ContactUtil.getContactName(mContext,
                            reqContactInfo.phoneNumber);
                    XlLog.d(SUB_TAG, "number: " + resContactInfo.phoneNumber
                            + " name:" + resContactInfo.contactName);

                    byte[] photoBuffer = getContactPhoto(reqContactInfo.phoneNumber);
                    if (photoBuffer != null) {
                        // NO_WRAP keeps the encoded photo on one line inside the JSON string.
                        resContactInfo.photo =
                            Base64.encodeToString(photoBuffer, Base64.NO_WRAP);
                    } else {
                        XlLog.v(SUB_TAG, "photoStream is null");
                        resContactInfo.photo = null;
                    }

                    String resJson = gson.toJson(resContactInfo);

                    // The key is passed with the JSON so the reply is built with the same key that
                    // decrypted the request.
                    HttpResp.httpRespSucceededMsg(resp, key, resJson);
                } else {
                    XlLog.d(SUB_TAG, "doGet error");
                }
            }
            return true;
        }
    }

}
