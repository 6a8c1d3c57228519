/*
 * Runs an HTTP-style notification server on a device, serving one connection at a time in a loop
 * until stopped. start() binds AppNotificationService, then repeatedly opens a WifiServer on the
 * given port, waits for a client and passes the connection to ServerUtil.handleRequest with a
 * table of four paths mapped to the inner GET and PUT handlers. The handlers read state that
 * start() and the service connection publish: mWifiServer, mServerUtil, mCallback and
 * mAppNotificationService. stop() sets a volatile flag and closes the current WifiServer so the
 * loop can end. Each remote device and user has a per-app checked list stored as JSON in shared
 * preferences.
 */
package com.velnenor.xperialink.server.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.http.HttpHandler;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.AppNotificationInfo;
import com.velnenor.xperialink.common.json.AppNotificationsInfo;
import com.velnenor.xperialink.common.wifi.WifiServer;
import com.velnenor.xperialink.server.ServerUtil;
import com.velnenor.xperialink.server.XperiaLinkUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Callers obtain instances through getInstance; the handlers are inner classes, so every handler
 * reads the fields of the server that created it.
 */
public class AppNotificationServer {

    /*********************************************************
     * Constants
     ********************************************************/

    /** Prefix of sub tag */
    private final static String SUB_TAG = "[Server][" + AppNotificationServer.class
            .getSimpleName() + "] ";

    /*********************************************************
     * Members
     ********************************************************/

    /** context. */
    private Context mContext = null;

    /**
     * When non-null, getInstance returns this object instead of building a new server, and the
     * context check is skipped.
     */
    private static AppNotificationServer sStubAppNotificationServer = null;

    /** static service */
    private static AppNotificationService sStubService = null;

    /** Enable notification server. */
    private volatile boolean mStopped = false;

    /** WiFi server */
    private volatile WifiServer mWifiServer = null;

    /** ServerUtil instance. */
    private ServerUtil mServerUtil = null;

    /** Notification service. */
    private AppNotificationService mAppNotificationService = null;

    /** Callback **/
    private ServerUtil.Callback mCallback = null;

    /**
     * Connection to the AppNotificationService.
     */
    private ServiceConnection mAppNotificationServiceConnection = new ServiceConnection() {
        // Prefers sStubService when it is set; otherwise casts the binder to
        // AppNotificationService.LocalBinder, which only works when the service runs in the same
        // process.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            if (sStubService != null) {
                mAppNotificationService = sStubService;
            } else {
                mAppNotificationService = ((AppNotificationService.LocalBinder) service)
                        .getService();
            }
        }

        // Clearing the reference makes both handlers answer 503 until the service connects again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            mAppNotificationService = null;
        }
    };

    /*********************************************************
     * Public Methods
     ********************************************************/

    /**
     * Get a instance of this class.
     */
    public static AppNotificationServer getInstance(Context context) {
        // Each call without a stub builds a new server, so callers that need start() and stop() to
        // act on the same loop must keep the returned instance.
        AppNotificationServer instance = null;
        XlLog.d(SUB_TAG, "getInstance : " + sStubAppNotificationServer);
        // The stub is checked before the context, so a null context is accepted whenever a stub is
        // set.
        if (sStubAppNotificationServer != null) {
            instance = sStubAppNotificationServer;
        } else if (context == null) {
            throw new IllegalArgumentException("Invalid parameter.");
        } else {
            instance = new AppNotificationServer(context);
        }
        return instance;
    }

    /**
     * Constructor
     */
    AppNotificationServer(Context context) {
        mContext = context;
    }

    /**
     * Start AppNotificationServer. Handles incoming requests until {@link #stop()} is called.
     *
     * @param portNumber Server side port number.
     * @param callback   Callback used while handling requests.
     */
    public void start(int portNumber, ServerUtil.Callback callback) {
        // Blocks the calling thread for the whole life of the server, so stop() has to be called
        // from another thread.
        XlLog.d(SUB_TAG, "start");
        // With a null callback the method returns at once, with no bind and no listening.
        if (callback == null) {
            XlLog.d(SUB_TAG, "Invalid parameter.");
        } else {
            // Bind and listen Notification Service.
            Intent intent;
            // bindService connects asynchronously, so requests served before onServiceConnected
            // runs find mAppNotificationService null and receive 503.
            intent = new Intent(mContext, AppNotificationService.class);
            intent.setAction(
                    "com.velnenor.xperialink.server.ACTION_XPERIA_LINK_BIND_APP_NOTIFICATION_SERVICE_INTENT");
            mContext.bindService(intent, mAppNotificationServiceConnection,
                    Context.BIND_AUTO_CREATE);

            // One GET handler serves the sync path; three separate PUT handler instances share the
            // same code, and each one picks its branch from httpReq.pathAndQuery.
            List<Pair<String, HttpHandler>> handlerList =
                    new ArrayList<Pair<String, HttpHandler>>();
            handlerList.add(new Pair<String, HttpHandler>("/notification/app-notifications-sync-req",
                    new AppNotificationGetHandler()));
            handlerList.add(new Pair<String, HttpHandler>(
                    "/notification/put-pending-intent-action-req",
                    new AppNotificationPutHandler()));
            handlerList.add(new Pair<String, HttpHandler>("/notification/toggle-apps-to-notify-req",
                    new AppNotificationPutHandler()));
            handlerList.add(new Pair<String, HttpHandler>("/notification/cancel-notification-req",
                    new AppNotificationPutHandler()));

            // ret and result are only used for logging; start() returns nothing about how serving
            // ended.
            boolean ret = false;
            int wifiResult;
            ServerUtil.Result result;
            result = ServerUtil.Result.OTHER_ERROR;

            mCallback = callback;
            // Resetting the flag lets the same instance be started again after an earlier stop().
            mStopped = false;

            while (!mStopped) {
                // Closes the WifiServer of the previous pass, so each connection is served by a
                // fresh WifiServer.
                initAppNotificationServer();
                WifiServer wifiServer = WifiServer.getWifiServer(mContext, portNumber);
                // The server is published before the flag is checked, so a stop() from now on can
                // find it and close it.
                mWifiServer = wifiServer;
                // Covers a stop() that arrived after the loop test; the new server is closed by
                // initAppNotificationServer after the loop.
                if (mStopped) {
                    break;
                }
                // Only SUCCEEDED leads to serving; any other result is logged and the loop opens a
                // new server on the next pass.
                wifiResult = wifiServer.waitForConnect(0);
                XlLog.d(SUB_TAG, "start result:" + wifiResult);
                ret = (wifiResult == WifiServer.SUCCEEDED);
                if (ret) {
                    if (!mStopped) {
                        // mServerUtil is refreshed for every connection, since the handlers read
                        // the secret key, device address and user serial number from it.
                        mServerUtil = ServerUtil.getInstance(mContext);
                        // The handlers in handlerList run during this call and read mWifiServer
                        // and mServerUtil as they are set here.
                        result = mServerUtil.handleRequest(wifiServer, callback, handlerList);
                        XlLog.d(SUB_TAG, "handleMessage result: " + result);
                    }
                } else {
                    XlLog.d(SUB_TAG, "wifiResult : " + wifiResult);
                }
            }
            XlLog.d(SUB_TAG, "exiting start...");
            // Pairs with the bindService call made before the loop.
            mContext.unbindService(mAppNotificationServiceConnection);
            // Closes the last WifiServer, including one opened just before stop() was noticed.
            initAppNotificationServer();
            mCallback = null;
        }
    }

    /**
     * Stop AppNotificationServer.
     *
     * @return always TRUE.
     */
    public boolean stop() {
        XlLog.d(SUB_TAG, "stop");
        boolean result = true;
        // The flag is set before the server is closed, so when the loop resumes after the close it
        // sees the flag and leaves.
        mStopped = true;
        WifiServer wifiServer = mWifiServer;
        if (wifiServer != null) {
            // A local copy is used because start() may set mWifiServer to null at the same time.
            wifiServer.close();
        }
        return result;
    }

    /**
     * Initialize ApplicationNotificationServer.
     */
    private void initAppNotificationServer() {
        // Writing null after close keeps a later call from closing the same server a second time
        // through this field.
        if (mWifiServer != null) {
            mWifiServer.close();
            mWifiServer = null;
        }
    }

    /**
     * Get applications list which should be notified.
     *
     * @param deviceAddress Device address of remote device.
     * @param userSerialNo  User's serial number.
     * @return the application list which should notify to application server.
     */
    private List<String> getAppNotificationPopupCheckedList(String deviceAddress,
                                                            String userSerialNo) {
        // Returns null when the preference is missing or the stored JSON cannot be parsed; for
        // example the stored text ["a","b"] yields a list holding "a" and "b".
        List<String> appList = null;

        SharedPreferences sharedPreferenceLinks = mContext.getSharedPreferences(
                "xperia_link_paired_connections", Context.MODE_PRIVATE);

        // The preference key is "app-notifications-checked-" followed by the id built from device
        // address and user serial number, so each device and user pair has its own list.
        String deviceUserId = XperiaLinkUtility.getDeviceUserId(deviceAddress, userSerialNo);
        final String JSON =
                sharedPreferenceLinks.getString("app-notifications-checked-" +
                        deviceUserId, null);

        if (null != JSON) {
            Gson gson = new Gson();
            try {
                // Gson fills a raw ArrayList, so JSON strings come back as String elements.
                appList = gson.fromJson(JSON, ArrayList.class);
            } catch (JsonSyntaxException e) {
                XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
            }
        }
        return appList;
    }

    /**
     * Get a flag whether appNotification popup checkbox is checked or not.
     *
     * @param deviceAddress Device address of remote device.
     * @param packageName   Package name of application which is selected.
     * @param userSerialNo  User's serial number.
     * @return TRUE if AppNotification popup is checked, otherwise FALSE.
     */
    private boolean isAppNotificationPopupChecked(String deviceAddress, String userSerialNo,
                                                  String packageName) {
        boolean checked = false;

        // A null package name counts as not checked without reading preferences.
        if (null == packageName) {
            return checked;
        }

        List<String> appList = getAppNotificationPopupCheckedList(deviceAddress, userSerialNo);

        if (appList == null) {
            return checked;
        }

        // A linear search; duplicate entries in the list change nothing, as the first match ends
        // the loop.
        for (String appPackageName : appList) {
            if (packageName.equals(appPackageName)) {
                checked = true;
                break;
            }
        }

        return checked;
    }

    /**
     * Handler for HTTP request APP_NOTIFICATION_PUT in PXL protocol.
     */
    public class AppNotificationPutHandler extends HttpHandler {
        /** Prefix of sub tag */
        private final String SUB_TAG = "[" + AppNotificationPutHandler.class.getSimpleName() + "] ";

        /**
         * Constructor
         * This Handler has doPut() method which is called upon receiving a HTTP PUT request.
         */
        public AppNotificationPutHandler() {
        }

        /**
         * Decrypts the request body with the session secret key before any permission check, so
         * the decrypted text is logged even for refused requests.
         */
        @Override
        public boolean doPut(HttpReq httpReq, HttpResp httpResp) {
            // mWifiServer, mServerUtil and mCallback are read here on the assumption that start()
            // is serving this request. A stop() running at the same time only closes the server;
            // start() clears mWifiServer and mCallback after its loop ends.
            XlLog.d(SUB_TAG, "doPut RemoteIpAddress " + mWifiServer.getRemoteIpAddress());

            final String secretKey = mServerUtil.getSecretKey();
            final String deviceAddress = mServerUtil.getDeviceAddress();
            final String pxlUser = mServerUtil.getUserSerialNo();
            final String cipherMessage =
                    CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_DECRYPT, secretKey, httpReq.body);
            XlLog.d(SUB_TAG, "message req: " + cipherMessage);

            // Checks run in a fixed order: tethering not allowed gives 403, feature not supported
            // gives 501, and a missing service, missing notification access or a device not
            // allowed gives 503.
            if (!mCallback.isTetheringAllowed()) {
                XlLog.w("remote internet access is not allowed");
                httpResp.statusCode = 403;
                HttpResp.httpRespErrorMsg(httpResp);
            } else if (!mCallback.isAppNotificationsSupported()) {
                XlLog.d(SUB_TAG, "App notification is not supported");
                httpResp.statusCode = 501;
                HttpResp.httpRespErrorMsg(httpResp);
            } else if (mAppNotificationService == null
                    || !XperiaLinkUtility.isNotificationAccessAllowed(mContext)
                    || !mCallback.isAppNotificationsAllowed(deviceAddress, pxlUser)) {
                XlLog.d(SUB_TAG, "App notification is not allowed");
                httpResp.statusCode = 503;
                HttpResp.httpRespErrorMsg(httpResp);
            } else {
                // Only the presence of the PXL-Version header is tested; its value is never read.
                String pxlVersion = httpReq.headers.get("PXL-Version");
                Gson gson = new Gson();

                if ("/notification/put-pending-intent-action-req"
                        .equals(httpReq.pathAndQuery)) {
                    String taskKey;
                    try {
                        // The decrypted body must be a JSON string; malformed JSON returns 500 at
                        // once.
                        taskKey = gson.fromJson(cipherMessage, String.class);
                    } catch (JsonSyntaxException e) {
                        XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                        httpResp.statusCode = 500;
                        HttpResp.httpRespErrorMsg(httpResp);
                        return true;
                    }
                    // When the key or the header is missing only a log line is written; no status
                    // code or body is set here.
                    if (null != taskKey && null != pxlVersion) {
                        XlLog.d(SUB_TAG, "PXL-Version 2.0 or later");
                        // The service's boolean outcome is sent back as JSON, either true or
                        // false.
                        boolean result = mAppNotificationService.sendPendingIntent(taskKey);
                        String json = gson.toJson(result);
                        XlLog.d(SUB_TAG, "resp: " + json);
                        HttpResp.httpRespSucceededMsg(httpResp, secretKey, json);
                    } else {
                        XlLog.d(SUB_TAG, "doPut error");
                    }
                } else if ("/notification/toggle-apps-to-notify-req"
                        .equals(httpReq.pathAndQuery)) {
                    String packageName;
                    try {
                        packageName = gson.fromJson(cipherMessage, String.class);
                    } catch (JsonSyntaxException e) {
                        XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                        httpResp.statusCode = 500;
                        HttpResp.httpRespErrorMsg(httpResp);
                        return true;
                    }
                    if (null != packageName && null != pxlVersion) {
                        XlLog.d(SUB_TAG, "PXL-Version 2.0 or later");
                        // The toggle reads the current state and writes its inverse; for example a
                        // package already in the list gives checked true, so false is passed to
                        // the callback and put in the broadcast.
                        boolean checked = isAppNotificationPopupChecked(deviceAddress, pxlUser,
                                packageName);

                        // The change is stored by the callback, not here; the broadcast that
                        // follows tells listeners in this app the new state of the package.
                        mCallback.onUpdateAppNotificationCheckedList(deviceAddress, pxlUser,
                                packageName, !checked);

                        // Send broadcast to notify changing checked item in list.
                        Intent intent = new Intent(
                                "com.velnenor.xperialink.server.notification.action.ACTION_SETTINGS_APP_NOTIFICATION_CHECK_CHANGED");
                        intent.putExtra(
                                "com.velnenor.xperialink.server.notification.extra.EXTRA_PACKAGE_NAME",
                                packageName);
                        intent.putExtra(
                                "com.velnenor.xperialink.server.notification.extra.EXTRA_CHECKED",
                                !checked);
                        mContext.sendBroadcast(intent);

                        // The reply is always true once the toggle path is reached, whatever the
                        // callback did.
                        String json = gson.toJson(true);
                        XlLog.d(SUB_TAG, "resp: " + json);
                        HttpResp.httpRespSucceededMsg(httpResp, secretKey, json);
                    } else {
                        XlLog.d(SUB_TAG, "doPut error");
                    }
                } else if ("/notification/cancel-notification-req"
                        .equals(httpReq.pathAndQuery)) {
                    String taskKey;
                    try {
                        taskKey = gson.fromJson(cipherMessage, String.class);
                    } catch (JsonSyntaxException e) {
                        XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                        httpResp.statusCode = 500;
                        HttpResp.httpRespErrorMsg(httpResp);
                        return true;
                    }
                    if (null != taskKey && null != pxlVersion) {
                        XlLog.d(SUB_TAG, "PXL-Version 2.0 or later");

                        // The reply carries true regardless of what the service does with the
                        // cancel request.
                        mAppNotificationService.cancelNotificationReq(taskKey);

                        String json = gson.toJson(true);
                        XlLog.d(SUB_TAG, "resp: " + json);
                        HttpResp.httpRespSucceededMsg(httpResp, secretKey, json);
                    } else {
                        XlLog.d(SUB_TAG, "doPut error");
                    }
                }
            }

            // Every path returns true, including the JSON error returns above and the
            // missing-header case that sets no response.
            return true;
        }
    }

    /**
     * Handler for HTTP request APP_NOTIFICATION_GET in PXL protocol.
     */
    public class AppNotificationGetHandler extends HttpHandler {
        /** Prefix of sub tag */
        private final String SUB_TAG =
                "[" + AppNotificationGetHandler.class.getSimpleName() + "] ";

        /**
         * Constructor.<br>
         * The App Notification Handler has doGet() which is called upon receiving a HTTP GET
         * request.
         */
        public AppNotificationGetHandler() {
        }

        @Override
        public boolean doGet(HttpReq httpReq, HttpResp httpResp) {
            // Uses the same shared fields as doPut and relies on start() serving this request.
            XlLog.d(SUB_TAG, "doGet RemoteIpAddress " + mWifiServer.getRemoteIpAddress());

            final String deviceAddress = mServerUtil.getDeviceAddress();
            final String pxlUser = mServerUtil.getUserSerialNo();
            final String secretKey = mServerUtil.getSecretKey();
            // Applies the same 403, 501 and 503 checks in the same order as doPut.
            if (!mCallback.isTetheringAllowed()) {
                XlLog.w("remote internet access is not allowed");
                httpResp.statusCode = 403;
                HttpResp.httpRespErrorMsg(httpResp);
            } else if (!mCallback.isAppNotificationsSupported()) {
                XlLog.d(SUB_TAG, "App notification is not supported");
                httpResp.statusCode = 501;
                HttpResp.httpRespErrorMsg(httpResp);
            } else if (mAppNotificationService == null
                    || !XperiaLinkUtility.isNotificationAccessAllowed(mContext)
                    || !mCallback.isAppNotificationsAllowed(deviceAddress, pxlUser)) {
                XlLog.d(SUB_TAG, "App notification is not allowed");
                httpResp.statusCode = 503;
                HttpResp.httpRespErrorMsg(httpResp);
            } else {
                String pxlVersion = httpReq.headers.get("PXL-Version");
                if (pxlVersion != null) {
                    XlLog.d(SUB_TAG, "PXL-Version 2.0 or later");
                    Gson gson = new Gson();
                    // Any other path returns 400; only the sync path is mapped to this handler in
                    // start().
                    if ("/notification/app-notifications-sync-req".equals(httpReq.pathAndQuery)) {
                        AppNotificationsInfo checkedAppNotificationsInfo =
                                mAppNotificationService.getAppNotificationsInfo();

                        // Check or uncheck AppNotification
                        List<String> appList =
                                getAppNotificationPopupCheckedList(deviceAddress, pxlUser);

                        // Only sets appsToNotify to true for packages in the stored list; entries
                        // not in the list keep whatever value the service returned. For example,
                        // with the list ["a"], the entry for "a" is marked true and the entry for
                        // "b" is left unchanged.
                        if (appList != null && checkedAppNotificationsInfo != null) {
                            for (AppNotificationInfo appInfo : checkedAppNotificationsInfo
                                    .appNotificationsInfo) {
                                for (String app : appList) {
                                    if (appInfo.packageName.equals(app)) {
                                        appInfo.appsToNotify = true;
                                    }
                                }
                            }
                        }
                        // When the service returns null, Gson writes the text null, and that is
                        // sent as the reply body.
                        String json = gson.toJson(checkedAppNotificationsInfo);
                        XlLog.d(SUB_TAG, " resp: " + json);
                        HttpResp.httpRespSucceededMsg(httpResp, secretKey, json);
                    } else {
                        httpResp.statusCode = 400;
                        HttpResp.httpRespErrorMsg(httpResp);
                    }
                } else {
                    // Without the PXL-Version header only a log line is written and no status code
                    // or body is set.
                    XlLog.d(SUB_TAG, "doGet error");
                }
            }
            return true;
        }
    }
}
