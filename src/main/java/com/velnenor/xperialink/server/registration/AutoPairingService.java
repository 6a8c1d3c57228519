/*
 * Runs the server side of auto-pairing: commands arrive as start intents and are handled one at a
 * time on a background HandlerThread, against the AutoPairingManagerEx set up in onCreate. Entry,
 * related and unpaired commands block until the manager callback reports prepared or error. Update
 * commands then either register each client found in the pairing data or, during an unpair,
 * unregister devices through a bound XperiaLinkServiceImpl. Almost every path ends in
 * closeAndStopAutoPairing, which nulls the manager, so later commands to the same instance are
 * ignored by onStartCommand.
 */
package com.velnenor.xperialink.server.registration;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.autopairing.sdk.IAutoPairingManagerCallback;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.analytics.Analytics;
import com.velnenor.xperialink.common.json.ClientInfoForAutoPairing;
import com.velnenor.xperialink.common.wrapper.AutoPairingManagerEx;
import com.velnenor.xperialink.server.ServerUtil;
import com.velnenor.xperialink.server.XperiaLinkService;
import com.velnenor.xperialink.server.XperiaLinkServiceImpl;
import com.velnenor.xperialink.server.XperiaLinkServiceUtil;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class AutoPairingService extends Service {
    public static final String ACTION_ENTRY = "com.velnenor.xperialink.server.action.ENTRY";
    public static final String ACTION_RELATED = "com.velnenor.xperialink.server.action.RELATED";
    public static final String ACTION_UPDATE = "com.velnenor.xperialink.server.action.UPDATE";
    public static final String ACTION_CLOSE = "com.velnenor.xperialink.server.action.CLOSE";
    public static final String ACTION_COMPLETED = "com.velnenor.xperialink.server.action.COMPLETED";
    public static final String ACTION_ERROR = "com.velnenor.xperialink.server.action.ERROR";
    public static final String ACTION_UNPAIRED = "com.velnenor.xperialink.server.action.UNPAIRED";

    private static final String SUB_TAG = "[" + AutoPairingService.class.getSimpleName() + "] ";

    /**
     * MSG_HANDLER is the only message type; the FUNC values are what ServiceHandler.mmFunc holds.
     */
    private static final int MSG_HANDLER = 1;
    private static final int FUNC_START_AUTO_PAIRING = 1;
    private static final int FUNC_INSTALLED_AFTER_AUTO_PAIRING = 2;

    private Context mContext = null;
    private AutoPairingManagerEx mAutoPairingManager = null;
    private ManagerCallback mCallBack = new ManagerCallback();

    /**
     * Monitor shared by suspend on the handler thread and resume on the callback thread.
     */
    private Object mObject = new Object();

    private Handler mHandler = null;
    private HandlerThread mHandlerThread = null;
    /**
     * mIsPrepared is written by the callback and read by the handler after it wakes. mIsWaiting
     * starts true and only resume clears it, so once any callback has arrived, suspend returns at
     * once.
     */
    private boolean mIsPrepared = false;
    private boolean mIsWaiting = true;
    /**
     * Set by onStartCommand on ACTION_CLOSE; an entry or related command that sees it after its
     * wait marks the session as failed.
     */
    private boolean mIsClosed = false;

    /**
     * Stays 0 unless preparation failed or a close arrived during an entry/related session; any
     * other value makes ACTION_UPDATE report failure instead of registering.
     */
    private int mRet = 0;
    private XperiaLinkService mService = null;
    /**
     * Set by the handler before requesting all data, so that the resulting ACTION_UPDATE is sent
     * to unregistering in onStartCommand instead of the handler.
     */
    private boolean mIsUnpairOnGoing = false;
    /**
     * Tags from the unpaired broadcast; unregisterDevices reads them and then clears them.
     */
    private ArrayList<String> mGenInfoTagList = null;
    /**
     * Records whether bindService succeeded, so onDestroy unbinds at most once and only when a
     * binding exists.
     */
    private AtomicBoolean mIsBound = new AtomicBoolean(false);

    /**
     * After binding, unregistration runs from onServiceConnected once the local service reference
     * is available.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            mService = ((XperiaLinkServiceImpl.LocalBinder)service).getService();
            unregisterDevices();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            mService = null;
        }

    };

    /**
     * Both outcomes wake a suspended handler; only onPrepared sets mIsPrepared, which is how the
     * woken thread tells success from error.
     */
    private class ManagerCallback implements IAutoPairingManagerCallback {

        @Override
        public void onError(String cause) {
            XlLog.d(SUB_TAG, "onError");

            mIsPrepared = false;
            resume();
        }

        @Override
        public void onPrepared() {
            XlLog.d(SUB_TAG, "onPrepared");

            mIsPrepared = true;
            resume();
        }

    }

    /**
     * Needs mService and mGenInfoTagList set. For each tag it reads the value stored under the tag
     * plus ";bluetooth-settings/mac-address" and unregisters that address, skipping tags with
     * none, then clears the unpair state and stops the service.
     */
    private void unregisterDevices() {
        XlLog.d(SUB_TAG, "unregistration mGenInfoTagList.size:"+ mGenInfoTagList.size());
        for (String tag : mGenInfoTagList) {
            String btAddress = mAutoPairingManager.getAutoPairingData(tag + ";bluetooth-settings/mac-address");
            XlLog.d(SUB_TAG, "unregistration tag [" + tag + "] btAddress:" + btAddress);
            if (btAddress != null) {
                mService.unregisterDevice(btAddress, "0");
            }
        }
        mIsUnpairOnGoing = false;
        mGenInfoTagList = null;
        closeAndStopAutoPairing();
    }

    /**
     * When not yet bound, it binds with BIND_AUTO_CREATE and leaves unregistration to
     * onServiceConnected; otherwise it unregisters right away.
     */
    private void bindServiceAndUnregisterDevices() {
        if (mService == null) {
            Intent serviceIntent = new Intent(mContext, XperiaLinkServiceImpl.class);
            boolean ret = bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            mIsBound.set(ret);
        } else {
            unregisterDevices();
        }
    }

    public void onCreate() {
        XlLog.d(SUB_TAG, "onCreate");

        super.onCreate();

        mContext = getApplicationContext();

        mIsPrepared = false;
        mAutoPairingManager = AutoPairingManagerEx.getManager(mContext);
        // The callback is registered before setup so the prepared or error result of setup can
        // reach mCallBack.
        mAutoPairingManager.registerCallback(mCallBack);
        mAutoPairingManager.setup();

        // A single looper thread runs messages in order, so one command's wait also holds back the
        // commands queued after it.
        mHandlerThread = new HandlerThread("AutoPairingHandlerThread");
        mHandlerThread.start();
        mHandler = new ServiceHandler(mHandlerThread.getLooper());
    }

    public IBinder onBind(Intent intent) {
        XlLog.d(SUB_TAG, "onBind: " + intent);
        return null;
    }

    public boolean onUnbind(Intent intent) {
        XlLog.d(SUB_TAG, "onUnbind: " + intent);
        return true;
    }

    public void onDestroy() {
        XlLog.d(SUB_TAG, "onDestroy");

        // Safe to repeat after closeAndStopAutoPairing, since closeAutoPairingManager checks for
        // null. Quitting the thread discards messages still queued.
        closeAutoPairingManager();

        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }

        if (mIsBound.getAndSet(false)) {
            unbindService(mServiceConnection);
        }

        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and a closed manager means the session is over;
        // both are ignored.
        if (intent == null || mAutoPairingManager == null) {
            return Service.START_STICKY;
        }

        XlLog.d(SUB_TAG, "onStartCommand: start id " + startId + ": " + intent.getAction());

        // Handled on the calling thread, not queued, so it can reach a handler message that is
        // blocked in suspend.
        if(ACTION_CLOSE.equals(intent.getAction())) {
            mIsClosed = true;
        } else if (mIsUnpairOnGoing && ACTION_UPDATE.equals(intent.getAction())) {
            bindServiceAndUnregisterDevices();
        } else {
            handleIntent(intent);
        }

        return Service.START_STICKY;
    }

    private final class ServiceHandler extends Handler {
        /**
         * Records whether the session began with ENTRY or RELATED; ACTION_UPDATE reads it later to
         * decide whether to send the extra setup result.
         */
        private int mmFunc = FUNC_START_AUTO_PAIRING;

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HANDLER) {
                // handleIntent packs the intent as element 0 of an Object array.
                Intent intent = (Intent)((Object[])msg.obj)[0];

                XlLog.d(SUB_TAG, "handleMessage : " + intent.getAction());

                String action = intent.getAction();
                XlLog.d(SUB_TAG, "ACTION : " + action);
                // A new entry or related session clears any earlier close flag before waiting.
                if (ACTION_ENTRY.equals(action) || ACTION_RELATED.equals(action)) {
                    if (ACTION_ENTRY.equals(action)) {
                        mmFunc = FUNC_START_AUTO_PAIRING;
                    } else {
                        mmFunc = FUNC_INSTALLED_AFTER_AUTO_PAIRING;
                    }

                    mIsClosed = false;

                    // Blocks until a callback. If the manager is still not prepared after waking
                    // (error or interrupt), the session is marked failed and the service stops.
                    if (!mIsPrepared) {
                        suspend();

                        if (!mIsPrepared) {
                            mRet = 1;
                            closeAndStopAutoPairing();
                            return;
                        }
                    }

                    // A close that arrived during the wait fails the session. ENTRY makes no
                    // request here, while RELATED asks the manager for all data.
                    if (mIsClosed) {
                        mRet = 1;
                    } else if (mmFunc == FUNC_INSTALLED_AFTER_AUTO_PAIRING){
                        mAutoPairingManager.requestAutoPairingAllData();
                    }
                } else if(ACTION_UPDATE.equals(action)) {
                    // Kept in a local so the whole block uses one reference, even though
                    // closeAutoPairingManager can null the field.
                    AutoPairingManagerEx manager = mAutoPairingManager;
                    if (manager == null) {
                        return;
                    }
                    if (mRet == 0) {
                        XlLog.d(SUB_TAG, "get client data");

                        Bundle extras = intent.getExtras();
                        ArrayList<String> uniqueTagList = extras.getStringArrayList(
                                "com.velnenor.autopairing.extra.UNIQUE_TAG_LIST");

                        // A missing or empty list is logged as the peer being a server, and the
                        // service reports code 4 and stops.
                        if (uniqueTagList == null || uniqueTagList.size() == 0) {
                            XlLog.d(SUB_TAG, "The other device is server");
                            manager.notifySetupResult(4, null);
                            closeAndStopAutoPairing();
                            return;
                        }

                        // Each tag's JSON is parsed. Tags that fail to parse register nothing, but
                        // every tag's data is deleted either way.
                        for (String tag : uniqueTagList) {
                            String json = manager.getAutoPairingData(tag);

                            XlLog.d(SUB_TAG, "registration [" + tag + "] " + json);

                            ClientInfoForAutoPairing clientInfo = getClientInfoFromJson(json);
                            if (clientInfo != null) {
                                ServerUtil util = ServerUtil.getInstance(mContext);
                                util.registerClientInfo(clientInfo);

                                Analytics.getAnalyticsTracker(mContext).sendEvent("[Server] Setup",
                                        "Client product name", clientInfo.productName, null);
                            }

                            XlLog.d(SUB_TAG, "delete data");
                            manager.deleteAutoPairingData(tag, false);
                        }

                        // Only sessions started by ENTRY send this result.
                        if (mmFunc == FUNC_START_AUTO_PAIRING) {
                            manager.notifySetupResult(2, null);
                        }

                        XperiaLinkServiceUtil.notifySharedPrefsUpdated(mContext);
                    } else {
                        // After a failed prepare or a close, nothing is registered and only a
                        // failure result is sent.
                        manager.notifySetupResult(3, null);
                    }

                    closeAndStopAutoPairing();
                } else if(ACTION_ERROR.equals(action) || ACTION_COMPLETED.equals(action)) {
                    closeAndStopAutoPairing();
                } else if(ACTION_UNPAIRED.equals(action)){
                    XlLog.d(SUB_TAG, "unpaired request");
                    Bundle extras = intent.getExtras();
                    ArrayList<String> genInfoTagList = extras.getStringArrayList(
                            "com.velnenor.autopairing.extra.GENERAL_TAG_LIST");
                    // With no tags there is nothing to unregister, so the service stops without
                    // waiting for preparation.
                    if (genInfoTagList == null || genInfoTagList.size() == 0) {
                        XlLog.d(SUB_TAG, "genInfoTagList equals null");
                        closeAndStopAutoPairing();
                        return;
                    }
                    mGenInfoTagList = genInfoTagList;

                    if (!mIsPrepared) {
                        suspend();

                        if (!mIsPrepared) {
                            mRet = 1;
                            closeAndStopAutoPairing();
                            return;
                        }
                    }

                    // The flag must be set before the request so the update that answers it is
                    // treated as unpair data. A nonzero return stops the service.
                    mIsUnpairOnGoing = true;
                    int ret = mAutoPairingManager.requestAutoPairingAllData();
                    if (ret != 0) {
                        XlLog.d(SUB_TAG, "requestAutoPairingAllData() = " + ret);
                        closeAndStopAutoPairing();
                    }
                }
            }
        }
    }

    /**
     * The handler unpacks element 0 of this array, so the two must stay in step.
     */
    private void handleIntent(Intent intent) {
        XlLog.d(SUB_TAG, "handleIntent");

        Object[] obj = new Object[1];
        obj[0] = intent;
        Message msg = mHandler.obtainMessage(MSG_HANDLER, obj);
        msg.sendToTarget();
    }

    /**
     * Nulling the field makes repeated calls do nothing and makes onStartCommand ignore later
     * commands.
     */
    private void closeAutoPairingManager() {
        if (mAutoPairingManager != null) {
            mAutoPairingManager.terminate();
            mAutoPairingManager.unregisterCallback();
            mAutoPairingManager = null;
        }
    }

    private void closeAndStopAutoPairing() {
        closeAutoPairingManager();
        // stopSelf without a start id stops the service even if other start commands were
        // delivered.
        stopSelf();
    }

    /**
     * Returns once resume has cleared mIsWaiting; an interrupt also ends the wait, leaving the
     * caller to check mIsPrepared.
     */
    private void suspend() {
        XlLog.d(SUB_TAG, "suspend");
        synchronized (mObject) {
            try {
                while (mIsWaiting) {
                    mObject.wait();
                }
            } catch (InterruptedException e){
                XlLog.d(SUB_TAG, "interrupted : " + e);
            }
        }
    }

    private void resume() {
        XlLog.d(SUB_TAG, "resume");
        synchronized (mObject) {
            mIsWaiting = false;
            mObject.notifyAll();
        }
    }

    /**
     * Returns null when the JSON is malformed; Gson also returns null for null input.
     */
    private ClientInfoForAutoPairing getClientInfoFromJson(String json) {
        XlLog.d(SUB_TAG, "getClientInfoFromJson");
        Gson gson = new Gson();
        ClientInfoForAutoPairing clientInfo = null;
        try {
            clientInfo = gson.fromJson(json, ClientInfoForAutoPairing.class);
        } catch (JsonSyntaxException e) {
            XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
        }
        return clientInfo;
    }

}
