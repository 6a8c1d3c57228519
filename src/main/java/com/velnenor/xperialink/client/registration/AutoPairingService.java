/*
 * Drives one client-side auto-pairing exchange as a started service. onStartCommand handles CLOSE
 * and an unpair-time UPDATE on the caller's thread and queues every other intent onto a single
 * HandlerThread, where ServiceHandler runs the steps. ENTRY waits until the manager callback
 * reports prepared, then publishes a JSON record with this device's Bluetooth address and a fresh
 * random key. A later UPDATE reads the peer's general-tag data, stores it as server info and
 * reports a result code. UNPAIRED stores the peer's tags and requests all data; the following
 * UPDATE binds to the local service to unregister each listed address. Finished and failed paths
 * end in closeAndStopAutoPairing.
 */
package com.velnenor.xperialink.client.registration;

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
import android.util.Base64;

import com.google.gson.Gson;
import com.velnenor.autopairing.sdk.IAutoPairingManagerCallback;
import com.velnenor.xperialink.client.ClientUtil;
import com.velnenor.xperialink.client.XperiaLinkService;
import com.velnenor.xperialink.client.XperiaLinkServiceImpl;
import com.velnenor.xperialink.client.XperiaLinkServiceUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkConstants;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.analytics.Analytics;
import com.velnenor.xperialink.common.json.ClientInfoForAutoPairing;
import com.velnenor.xperialink.common.json.ServerInfo;
import com.velnenor.xperialink.common.wrapper.AutoPairingManagerEx;
import com.velnenor.xperialink.common.wrapper.BluetoothAdapterEx;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AutoPairingService start auto pairing operate.
 */
public class AutoPairingService extends Service {
    private static final String SUB_TAG = "[" + AutoPairingService.class.getSimpleName() + "] ";
    public static final String ACTION_ENTRY = "com.velnenor.xperialink.client.action.ENTRY";
    public static final String ACTION_COMPLETED = "com.velnenor.xperialink.client.action.COMPLETED";
    public static final String ACTION_UPDATE = "com.velnenor.xperialink.client.action.UPDATE";
    public static final String ACTION_CLOSE = "com.velnenor.xperialink.client.action.CLOSE";
    public static final String ACTION_ERROR = "com.velnenor.xperialink.client.action.ERROR";
    public static final String ACTION_UNPAIRED = "com.velnenor.xperialink.client.action.UNPAIRED";

    /**
     * The only message code ServiceHandler acts on; messages with any other what value are
     * ignored.
     */
    private static final int MSG_HANDLER = 1;

    // For AutoPairingManagerEx.
    private Context mContext = null;
    /**
     * Set in onCreate and nulled by closeAutoPairingManager. Once it is null, onStartCommand
     * ignores every further intent for this instance.
     */
    private AutoPairingManagerEx mAutoPairingManager = null;
    private ManagerCallback mCallBack = new ManagerCallback();

    // For synchronization for waiting for prepared.
    private Object mObject = new Object();
    private Handler mHandler = null;
    private HandlerThread mHandlerThread = null;
    /**
     * Written by ManagerCallback and read on the handler thread after suspend returns. It is true
     * only after onPrepared and false after onError.
     */
    private boolean mIsPrepared = false;
    private boolean mIsWaiting = false;
    /**
     * Set by resume and never cleared here. Once the manager has reported either outcome, later
     * suspend calls return at once, and the outcome is read from mIsPrepared alone.
     */
    private boolean mIsSetupDone = false;
    /**
     * Set by a CLOSE intent and cleared when ENTRY starts. If CLOSE arrives while ENTRY waits in
     * suspend, ENTRY skips adding the pairing data and leaves mRet at 1.
     */
    private boolean mIsClosed = false;

    // Variables which are set at each transaction.
    private String mDeviceAddress = null;
    /**
     * The key from generateKey, kept so that UPDATE can pass the same key and address to
     * ClientUtil.
     */
    private String mSecretKey = null;
    /**
     * Last result of addAutoPairingData, where 0 means the data was added. It starts at 1 and is
     * reset to 1 on failure, so an UPDATE without a successful ENTRY reports 3 instead of
     * registering.
     */
    private int mRet = 1;

    // Temporary variable for unregisterDevice.
    private XperiaLinkService mService = null;
    /**
     * True from an accepted UNPAIRED request until unregisterDevices finishes. While it is set,
     * onStartCommand sends UPDATE to the unregister path instead of the handler.
     */
    private boolean mIsUnpairOnGoing = false;
    private ArrayList<String> mGenInfoTagList = null;
    /**
     * Atomic getAndSet in onDestroy unbinds at most once, and only if bindService reported
     * success.
     */
    private AtomicBoolean mIsBound = new AtomicBoolean(false);

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            // The cast expects the bound service's local binder type. Unregistering starts as soon
            // as the connection exists.
            mService = XperiaLinkServiceImpl.LocalBinder.class.cast(iBinder).getService();
            unregisterDevices();

        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            mService = null;
        }
    };

    /**
     * For each stored general tag, reads the address under the tag's
     * "bluetooth-settings/mac-address" key and unregisters it; tags without an address are
     * skipped. It then clears the unpair state and closes the manager and service. It needs
     * mService, mAutoPairingManager and mGenInfoTagList set.
     */
    private void unregisterDevices() {
        XlLog.d(SUB_TAG, "unregistration mGenInfoTagList.size:" + mGenInfoTagList.size());
        for (String tag : mGenInfoTagList) {
            String btAddress = mAutoPairingManager.getAutoPairingData(tag + ";bluetooth-settings/mac-address");
            XlLog.d(SUB_TAG, "unregistration tag [" + tag + "] btAddress:" + btAddress);
            if (btAddress != null) {
                mService.unregisterDevice(btAddress);
            }
        }
        mIsUnpairOnGoing = false;
        mGenInfoTagList = null;
        closeAndStopAutoPairing();
    }

    /**
     * Binds only when no service reference exists yet, leaving onServiceConnected to continue the
     * work. If a reference is already held, it unregisters directly on the calling thread.
     */
    private void bindServiceAndUnregisterDevices() {
        if (mService == null) {
            Intent intent  = new Intent(mContext, XperiaLinkServiceImpl.class);
            boolean isBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            mIsBound.set(isBound);
        } else {
            unregisterDevices();
        }
    }

    @Override
    public void onCreate() {
        XlLog.d(SUB_TAG, "onCreate");
        super.onCreate();
        mContext = getApplicationContext();
        mIsPrepared = false;
        mAutoPairingManager = AutoPairingManagerEx.getManager(mContext);
        mAutoPairingManager.registerCallback(mCallBack);
        // Setup finishes later through ManagerCallback, which is why the ENTRY and UNPAIRED steps
        // call suspend before using the manager.
        mAutoPairingManager.setup();
        // A single handler thread processes queued intents one at a time and in order. suspend can
        // therefore block this thread without blocking the main thread.
        mHandlerThread = new HandlerThread("AutoPairingHandlerThread");
        mHandlerThread.start();
        mHandler = new ServiceHandler(mHandlerThread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        XlLog.d(SUB_TAG, "onBind: " + intent);
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        XlLog.d(SUB_TAG, "onUnbind: " + intent);
        return true;
    }

    @Override
    public void onDestroy() {
        XlLog.d(SUB_TAG, "onDestroy");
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && mAutoPairingManager != null) {
            XlLog.d(SUB_TAG, "onStartCommand: start id " + startId + ": " + intent.getAction());
            // Handled here instead of queued, so it can take effect while the handler thread is
            // blocked in suspend.
            if (ACTION_CLOSE.equals(intent.getAction())) {
                mIsClosed = true;
            } else if (mIsUnpairOnGoing &&
                    ACTION_UPDATE.equals(intent.getAction())) {
                bindServiceAndUnregisterDevices();
            } else {
                handleIntent(intent);
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which the null
        // check above ignores.
        return START_STICKY;
    }

    private void handleIntent(Intent intent) {
        XlLog.d(SUB_TAG, "handleIntent");
        // The intent travels as the first element of a one-element array, and handleMessage
        // unwraps obj[0].
        Object[] obj = {intent};
        Message msg = mHandler.obtainMessage(MSG_HANDLER, obj);
        msg.sendToTarget();
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_HANDLER) {
                Object[] obj = (Object[])msg.obj;
                Intent intent = (Intent)obj[0];
                XlLog.d(SUB_TAG, "handleMessage : " + intent.getAction());
                String action = intent.getAction();

                if (ACTION_ENTRY.equals(action)) {
                    mIsClosed = false;
                    // The inner check after suspend catches onError, or an interrupt before any
                    // callback. In both cases the manager is closed and no data is added.
                    if (!mIsPrepared) {
                        suspend();
                        if (!mIsPrepared) {
                            mRet = 1;
                            closeAndStopAutoPairing();
                            return;
                        }
                    }

                    // The same address goes into the JSON and into the unique tag, so UPDATE can
                    // delete exactly this entry later.
                    mDeviceAddress = BluetoothAdapterEx.getBluetoothAdapter().getAddress();
                    mSecretKey = generateKey();
                    String appData = getJsonFromClientInfo(mSecretKey, mDeviceAddress);
                    if (!mIsClosed) {
                        // The third argument is passed as false here and again in the matching
                        // delete call.
                        mRet = mAutoPairingManager.addAutoPairingData("com.velnenor.xperialink.AUTO_PAIRING_UNIQUE_TAG" + mDeviceAddress, appData, false);
                        XlLog.d(SUB_TAG, "addAutoPairingData : " + mRet);
                    } else {
                        mRet = 1;
                    }

                } else if (ACTION_UPDATE.equals(action)) {
                    int result;
                    AutoPairingManagerEx manager = mAutoPairingManager;
                    if (manager == null) {
                        return;
                    }
                    // Registration happens only after a successful ENTRY. Example: mRet is 0, and
                    // the peer sends one general tag and no unique tags, so its name and address
                    // are stored, result 2 is reported and this device's entry is deleted.
                    if (mRet == 0) {
                        XlLog.d(SUB_TAG, "get server data");
                        Bundle b = intent.getExtras();
                        ArrayList<String> uniqueTagList = b.getStringArrayList("com.velnenor.autopairing.extra.UNIQUE_TAG_LIST");
                        ArrayList<String> genInfoTagList = b.getStringArrayList("com.velnenor.autopairing.extra.GENERAL_TAG_LIST");
                        // A non-empty unique tag list reports 4 and stores nothing. A missing or
                        // empty general list reports 3.
                        if (uniqueTagList != null && uniqueTagList.size() > 0) {
                            // Other device is not server.
                            XlLog.d(SUB_TAG, "The other device is client");
                            manager.notifySetupResult(4, null);
                            closeAndStopAutoPairing();
                            return;
                        } else if (genInfoTagList == null || genInfoTagList.isEmpty()) {
                            XlLog.d(SUB_TAG, "genInfoTagList equals null");
                            manager.notifySetupResult(3, null);
                            closeAndStopAutoPairing();
                            return;
                        }

                        // get information for register
                        String tag = genInfoTagList.get(0);
                        ServerInfo serverInfo = new ServerInfo();
                        serverInfo.productName = manager.getAutoPairingData(tag + ";device-information/product-name");
                        XlLog.d(SUB_TAG, "productName:" + serverInfo.productName);
                        serverInfo.btAddress = manager.getAutoPairingData(tag + ";bluetooth-settings/mac-address");
                        XlLog.d(SUB_TAG, "btAddress:" + serverInfo.btAddress);

                        XlLog.d(SUB_TAG, "registration");
                        // The peer's name and address are stored together with the address and key
                        // this device published in ENTRY.
                        ClientUtil cu = ClientUtil.getInstance(mContext, mDeviceAddress, mSecretKey);
                        cu.registerServerInfo(serverInfo);
                        XperiaLinkServiceUtil.notifySharedPrefsUpdated(mContext);
                        Analytics.setSetupFeature("Setup One-touch setup");
                        Analytics.sendSetupFeatureEvent(mContext);

                        result = 2;

                        XlLog.d(SUB_TAG, "delete data");
                        // Removes this device's published entry under the same tag built in ENTRY.
                        manager.deleteAutoPairingData("com.velnenor.xperialink.AUTO_PAIRING_UNIQUE_TAG" + mDeviceAddress, false);
                    } else {
                        result = 3;
                    }
                    // Reached with 2 after registration or with 3 when ENTRY did not succeed.
                    // Either way the service stops afterwards.
                    manager.notifySetupResult(result, null);
                    closeAndStopAutoPairing();
                } else if (ACTION_ERROR.equals(action) || ACTION_COMPLETED.equals(action)) {
                    closeAndStopAutoPairing();
                } else if (ACTION_UNPAIRED.equals(action)) {
                    XlLog.d(SUB_TAG, "unpaired request");
                    Bundle b = intent.getExtras();
                    ArrayList<String> genInfoTagList = b.getStringArrayList("com.velnenor.autopairing.extra.GENERAL_TAG_LIST");
                    if (genInfoTagList == null || genInfoTagList.size() == 0) {
                        XlLog.d(SUB_TAG, "genInfoTagList equals null");
                        closeAndStopAutoPairing();
                        return;
                    }
                    // Kept in a field because the addresses are read only after the requested data
                    // arrives in a later UPDATE intent.
                    mGenInfoTagList = genInfoTagList;
                    mIsUnpairOnGoing = true;
                    if (!mIsPrepared) {
                        suspend();
                        if (!mIsPrepared) {
                            mRet = 1;
                            closeAndStopAutoPairing();
                            return;
                        }
                    }

                    // This intent is unpairing request from target device.
                    // First, need to request all data from autopairingmanager.
                    // After getting all data, AutopairingService receive the intent.
                    int ret = mAutoPairingManager.requestAutoPairingAllData();
                    // A non-zero return stops the service. On 0, the flow continues when the
                    // receiver forwards the response-all-data broadcast as an UPDATE.
                    if (ret != 0) {
                        // Failed to request
                        XlLog.d(SUB_TAG, "requestAutoPairingAllData() = " + ret);
                        closeAndStopAutoPairing();
                    }
                }
            }
        }
    }

    /**
     * Both outcomes wake any waiter, and mIsPrepared tells which one happened. A callback must
     * arrive on a thread other than the handler thread, since that thread may be blocked in
     * suspend.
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

    private void closeAutoPairingManager() {
        if (mAutoPairingManager != null) {
            mAutoPairingManager.terminate();
            mAutoPairingManager.unregisterCallback();
            mAutoPairingManager = null;
        }
    }

    /**
     * Common exit. After it, the manager is null, so onStartCommand ignores later intents until
     * the service is recreated.
     */
    private void closeAndStopAutoPairing() {
        closeAutoPairingManager();
        stopSelf();
    }

    /**
     * Blocks the calling thread until resume() runs, or returns at once if it already ran. The
     * while loop guards against spurious wakeups, and an interrupt ends the wait early, leaving
     * mIsPrepared as it was.
     */
    private void suspend() {
        XlLog.d(SUB_TAG, "suspend");
        synchronized (mObject) {
            mIsWaiting = true;
            try {
                while (mIsWaiting && !mIsSetupDone) {
                    mObject.wait();
                }
            } catch (InterruptedException e) {
                XlLog.d(SUB_TAG, "interrupted : " + e);
            }
        }
    }

    /**
     * Sets mIsSetupDone as well as clearing mIsWaiting, so a suspend that starts after this call
     * does not block.
     */
    private void resume() {
        XlLog.d(SUB_TAG, "resume");
        synchronized (mObject) {
            mIsWaiting = false;
            mIsSetupDone = true;
            mObject.notifyAll();
        }
    }

    /**
     * Draws 16 bytes from SecureRandom and Base64-encodes them without line breaks, giving a
     * 24-character key (6 groups of 4, including padding).
     */
    private String generateKey() {
        XlLog.d(SUB_TAG, "generateKey");

        SecureRandom rnd = new SecureRandom();
        byte[] sharedSecretBytes = new byte[16];
        rnd.nextBytes(sharedSecretBytes);
        String secretKey = Base64.encodeToString(sharedSecretBytes, Base64.NO_WRAP);
        return secretKey;
    }

    /**
     * Serialises the client record with Gson. The key and address passed in are the same values
     * that UPDATE later hands to ClientUtil.
     */
    private String getJsonFromClientInfo(String secretKey, String deviceAddress) {
        XlLog.d(SUB_TAG, "getJsonFromClientInfo");

        ClientInfoForAutoPairing clientInfoForAutoPairing = new ClientInfoForAutoPairing();
        clientInfoForAutoPairing.btAddress = deviceAddress;
        clientInfoForAutoPairing.productName = XperiaLinkUtility.getProductName();
        clientInfoForAutoPairing.secretKey = secretKey;
        clientInfoForAutoPairing.version = XperiaLinkUtility
                .versionCheck("3.2");
        UUID uuid = XperiaLinkConstants.REGISTRATION_SERVICE_UUID;
        clientInfoForAutoPairing.uuid = uuid.toString();
        Gson gson = new Gson();
        String json = gson.toJson(clientInfoForAutoPairing);

        return json;
    }
}
