package com.velnenor.xperialink.client;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import com.velnenor.xperialink.client.call.CallNotification;
import com.velnenor.xperialink.client.control.ConnectedSsidClient;
import com.velnenor.xperialink.client.mirroring.ScreenMirroringClient;
import com.velnenor.xperialink.client.notification.AppNotificationPopup;
import com.velnenor.xperialink.client.registration.DeviceRegistration;
import com.velnenor.xperialink.client.sms.RejectMessageWindow;
import com.velnenor.xperialink.client.sms.SmsNotification;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.analytics.Analytics;
import com.velnenor.xperialink.common.json.HomeNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class XperiaLinkServiceImpl extends Service implements XperiaLinkService {

    private static final String SUB_TAG = "[" + XperiaLinkService.class.getSimpleName() + "] ";

    private final IBinder mBinder = new LocalBinder();

    // Registration.
    private DeviceRegistration mRegistration = null;
    private Handler mRegistrationHandler = null;
    private HandlerThread mRegistrationThread = null;
    private RegistrationHandlerCallback mRegistrationHandlerCallback
            = new RegistrationHandlerCallback();
    private AtomicBoolean mIsRegistrationOngoing = new AtomicBoolean(false);

    // Connection(Control).
    private Handler mControlHandler = null;
    private HandlerThread mControlThread = null;
    private ControlHandlerCallback mControlHandlerCallback = new ControlHandlerCallback();
    private Map<String, ConnectionInfoImpl> mConnectionInfoMap
            = new ConcurrentHashMap<String, ConnectionInfoImpl>();
    private volatile boolean mIsConnectionInfosParsed = false;

    // Device searcher.
    private DeviceSearcher mDeviceSearcher = null;
    private Handler mDeviceSearcherHandler = null;
    private HandlerThread mDeviceSearcherThread = null;
    private DeviceSearcherHandlerCallback mDeviceSearcherHandlerCallback
            = new DeviceSearcherHandlerCallback();

    // Screen mirroring.
    private ScreenMirroringClient mScreenMirroring = null;
    private Handler mScreenMirroringHandler = null;
    private HandlerThread mScreenMirroringThread = null;
    private ScreenMirroringHandlerCallback mScreenMirroringHandlerCallback
            = new ScreenMirroringHandlerCallback();

    // Stop service.
    private boolean mWasStopServiceRequrested = false;

    // Call.
    private Handler mCallClientHandler = null;

    // SMS.
    private Handler mSmsClientHandler = null;

    // Wallpaper.
    private Handler mWallpaperClientHandler = null;

    // App Notifications.
    private Handler mAppNotificationClientHandler = null;

    // Notification UI.
    private CallNotification mCallNotification = null;

    private RejectMessageWindow mRejectMessageWindow = null;

    private SmsNotification mSmsNotification = null;

    // Callback.
    private XperiaLinkCallRecordsCallback mCallRecordsCallback = null;
    private XperiaLinkConversationCallback mSmsConversationCallback = null;
    private XperiaLinkMessagingCallback mSmsMessagingCallback = null;
    private XperiaLinkContactInfoCallback mContactInfoCallback = null;
    private AppNotificationPopup mAppNotificationPopup = null;
    private XperiaLinkAppNotificationsCallback mAppNotificationsCallback = null;

    // AutoConnect
    private XperiaLinkAutoConnect mAutoConnect = null;

    // WakeLock
    private PowerManager.WakeLock mWakeLock = null;
    private String mConnectingDeviceAddress = null;

    // PendingIntentActionKey
    private String mPendingIntentActionKey = null;

    class ConnectedSsidClientListener implements ConnectedSsidClient.OnListener {
        @Override
        public void onGetServerConnectedSsid(String deviceAddress, HomeNetwork homeNetwork) {
            // homeNetwork is dereferenced without a check, so the listener must never be given
            // null.
            sendGetServerConnectedSsidRespBroadcast(deviceAddress, homeNetwork.serverConnectedSsid,
                    null);
        }
    }

    private ControlClientListener mControlClientListener = new ControlClientListener();
    private ConnectedSsidClientListener mConnectedSsidClientListener
            = new ConnectedSsidClientListener();
    private ScreenMirroringListener mScreenMirroringListener = new ScreenMirroringListener();

    @Override
    public void onCreate() {
        XlLog.d(SUB_TAG, "onCreate");

        // Each feature gets its own HandlerThread so slow work in one (registration, control,
        // search, mirroring) cannot hold up messages for the others.
        mRegistrationThread = new HandlerThread("RegistrationHandlerThread");
        mRegistrationThread.start();
        mRegistrationHandler = new Handler(mRegistrationThread.getLooper(),
                mRegistrationHandlerCallback);

        mControlThread = new HandlerThread("ConnectionHandlerThread");
        mControlThread.start();
        mControlHandler = new Handler(mControlThread.getLooper(), mControlHandlerCallback);

        mDeviceSearcherThread = new HandlerThread("DeviceSearcherHandlerThread");
        mDeviceSearcherThread.start();
        mDeviceSearcherHandler = new Handler(mDeviceSearcherThread.getLooper(),
                mDeviceSearcherHandlerCallback);
        // The searcher gets the same callback as its handler; it must be created after the thread
        // has started because the handler needs a live looper.
        mDeviceSearcher = DeviceSearcher.getDeviceSearcher(this,
                mDeviceSearcherHandlerCallback);

        mScreenMirroringThread = new HandlerThread("ScreenMirroringHandlerThread");
        mScreenMirroringThread.start();
        mScreenMirroringHandler = new Handler(mScreenMirroringThread.getLooper(),
                mScreenMirroringHandlerCallback);
        mScreenMirroring = ScreenMirroringClient.getScreenMirroring(this);
        mScreenMirroring.setOnListener(mScreenMirroringListener);

        startCallServerThread();
        startSmsServerThread();
        startContactClientThread();
        startCallClientThread();
        startSmsClientThread();
        startWallpaperClientThread();
        startAppNotificationServerThread();
        startAppNotificationClientThread();

        IntentFilter wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mWiFiStateReceiver, wifiIntentFilter);

        IntentFilter wifiP2PIntentFilter = new IntentFilter();
        wifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        registerReceiver(mWiFiP2PStateReceiver, wifiP2PIntentFilter);

        IntentFilter btPanIntentFilter = new IntentFilter();
        btPanIntentFilter.addAction("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED");
        registerReceiver(mBtPanStateReceiver, btPanIntentFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBtStateReceiver, filter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
        registerReceiver(mReceiver, intentFilter);

        IntentFilter mirroringIntentFilter = new IntentFilter();
        mirroringIntentFilter.addAction(
                "com.velnenor.tvout.wifidisplay.intent.action.WIFI_DISPLAY_SINK_STATE_CHANGED");
        registerReceiver(mScreenMirroringReceiver, mirroringIntentFilter);

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(
                Context.POWER_SERVICE);
        // When PowerManager is missing mWakeLock stays null, so code that uses the wake lock must
        // check for null.
        if (pm != null) {
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, "XperiaLinkClientWakeLock");
        }

        // Parse the stored connection infos on another thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                createConnectionInfoListFromSharedPrefs();
                mIsConnectionInfosParsed = true;
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XlLog.d(SUB_TAG, "onStartCommand: " + startId + ": " + intent);

        handleIntent(intent);

        // START_NOT_STICKY: if the process is killed the system will not restart the service on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        XlLog.d(SUB_TAG, "onBind: " + intent);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        XlLog.d(SUB_TAG, "onUnbind: " + intent);
        // Returning true asks for onRebind on the next bind instead of a fresh onBind.
        return true;
    }

    @Override
    public void onDestroy() {
        XlLog.d(SUB_TAG, "onDestroy");

        // Registration is stopped first so it does not keep running on a thread that is about to
        // quit.
        stopRegistration();

        // Every receiver registered in onCreate is unregistered here; adding a receiver there
        // means adding its unregister call here, or teardown leaks it.
        unregisterReceiver(mWiFiStateReceiver);
        unregisterReceiver(mWiFiP2PStateReceiver);
        unregisterReceiver(mBtPanStateReceiver);
        unregisterReceiver(mBtStateReceiver);
        unregisterReceiver(mReceiver);
        unregisterReceiver(mScreenMirroringReceiver);

        if (mRegistrationThread != null) {
            mRegistrationThread.quit();
            mRegistrationThread = null;
        }

        if (mControlThread != null) {
            mControlThread.quit();
            mControlThread = null;
        }

        if (mDeviceSearcherThread != null) {
            // Post a last message to the device searcher before its looper quits.
            mDeviceSearcherHandler.obtainMessage(1, null).sendToTarget();

            mDeviceSearcherThread.quit();
            try {
                // The join is limited to 500 ms so onDestroy cannot hang on a stuck thread; after
                // the timeout the thread may still be running.
                mDeviceSearcherThread.join(500);
            } catch (InterruptedException e) {
                XlLog.d(SUB_TAG, "DeviceSearcherThread is interrupted.");
            }
            mDeviceSearcherThread = null;
            mDeviceSearcher = null;
        }

        if (mScreenMirroringThread != null) {
            mScreenMirroringThread.quit();
            try {
                mScreenMirroringThread.join(500);
            } catch (InterruptedException e) {
                XlLog.d(SUB_TAG, "ScreenMirroringThread is interrupted.");
            }
            mScreenMirroringThread = null;
            mScreenMirroring = null;
        }

        removeCallSmsNotification();

        cancelClient();
        stopServer();

        stopCallServerThread();
        stopSmsServerThread();
        stopContactClientThread();
        stopCallClientThread();
        stopSmsClientThread();
        stopWallpaperClientThread();
        stopAppNotificationServerThread();
        stopAppNotificationClientThread();

        // The flag is reset so a new instance of the service starts with no pending stop request.
        mWasStopServiceRequrested = false;

        if (mCallNotification != null) {
            mCallNotification = null;
        }

        mRejectMessageWindow = null;

        if (mSmsNotification != null) {
            mSmsNotification = null;
        }

        if (mAppNotificationPopup != null) {
            mAppNotificationPopup = null;
        }

        if (mAutoConnect != null) {
            mAutoConnect.cancel();
            mAutoConnect = null;
        }

        // The wake lock is released for the device that was connecting when the service went down.
        stopWakeLock(mConnectingDeviceAddress);

        stopWifiLock();

        Analytics.quit();
    }

    @Override
    public boolean startRegistration(String secretKey, String uuid) {
        XlLog.d(SUB_TAG, "startRegistration: " + uuid);
        boolean isSucceeded = true;

        // The get and set are two separate steps, so two callers racing here could both see false
        // and queue two registrations; compareAndSet would make the check atomic.
        if (!mIsRegistrationOngoing.get()) {
            mIsRegistrationOngoing.set(true);
            Object[] obj = new Object[] {uuid, secretKey};
            Message msg = mRegistrationHandler.obtainMessage(1, obj);
            msg.sendToTarget();
        } else {
            XlLog.d(SUB_TAG, "registration is already started");
            isSucceeded = false;
        }

        return isSucceeded;
    }

    @Override
    public boolean stopRegistration() {
        XlLog.d(SUB_TAG, "stopRegistration");
        boolean isSucceeded = true;

        // mRegistration is only dereferenced while the flag is set; the registration thread must
        // have assigned it by then, or stop() throws a NullPointerException.
        if (mIsRegistrationOngoing.get()) {
            mRegistration.stop();
        } else {
            XlLog.d(SUB_TAG, "registration is already stopped");
            isSucceeded = false;
        }

        return isSucceeded;
    }

    @Override
    public boolean connect(String deviceAddress, int connectFrom) {
        XlLog.d(SUB_TAG, "connect: " + deviceAddress);

        Object[] obj = new Object[] {deviceAddress, connectFrom};
        // Start connection ASAP.
        // So remove previous connection request, if it exsits.
        mControlHandler.removeMessages(257);
        mControlHandler.obtainMessage(257, obj).sendToTarget();

        return true;
    }

    @Override
    public boolean disconnect() {
        XlLog.d(SUB_TAG, "disconnect");

        mControlHandler.removeMessages(258);
        // The argument false goes with the disconnect message; like connect, only the newest
        // queued disconnect is kept.
        mControlHandler.obtainMessage(258, false)
                .sendToTarget();

        return true;
    }

    @Override
    public boolean setConnectionName(String deviceAddress, final String name) {
        XlLog.d(SUB_TAG, "setConnectionName: " + name + " to " + deviceAddress);
        boolean ret = false;
        // Null arguments throw, but an unknown address only returns false.
        if (deviceAddress == null || name == null) {
            throw new IllegalArgumentException("invalid parameter to set connection name");
        }

        final ConnectionInfoImpl connInfo = mConnectionInfoMap.get(deviceAddress);
        if (connInfo != null) {
            // The stored entry is changed in place and broadcast before the save, so readers see
            // the new name even if the background save has not run yet.
            connInfo.connectionName = name;
            ret = true;

            // Broadcast immediately.
            sendConnectionNameChangeBroadcast(deviceAddress, name, connInfo);

            // Save connection name on another thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveConnectionNameToSharedPrefs(deviceAddress, name);
                }
            }).start();
        }

        return ret;
    }

    @Override
    public boolean setWidgetSkin(String deviceAddress, final int skinId) {
        XlLog.d(SUB_TAG, "setWidgetSkin: " + deviceAddress + " : " + skinId);
        boolean ret = false;
        if (deviceAddress == null) {
            throw new IllegalArgumentException("invalid parameter");
        }
        // Only skin ids 0 to 3 are accepted; any other value throws before the map or the
        // broadcast is touched.
        if (skinId != 3
                && skinId != 0
                && skinId != 1
                && skinId != 2) {
            throw new IllegalArgumentException("invalid parameter");
        }

        final ConnectionInfoImpl connInfo = mConnectionInfoMap.get(deviceAddress);
        if (connInfo != null) {
            ret = true;

            // Broadcast immediately.
            sendWidgetSkinChangedBroadcast(deviceAddress, skinId);

            connInfo.widgetSkinId = skinId;

            // Save widget skin on another thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveWidgetSkinToSharedPrefs(deviceAddress, skinId);
                }
            }).start();
        }
        return ret;
    }

    @Override
    public ConnectionInfo getConnectionInfo(String deviceAddress) {
        XlLog.d(SUB_TAG, "getConnectionInfo: " + deviceAddress);
        if (deviceAddress == null) {
            throw new IllegalArgumentException("invalid parameter to get connection info");
        }

        // Callers block until the background parse started in onCreate has filled
        // mConnectionInfoMap, so an early call never sees a half-loaded or empty map just because
        // loading has not finished.
        blockUntilConnectionInfosParsed();
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);

        // A clone is returned so callers cannot change the stored entry; a null result means the
        // address is unknown.
        return (connInfo != null) ? (ConnectionInfo) connInfo.clone() : null;
    }

    @Override
    public List<ConnectionInfo> getConnectionInfos() {
        XlLog.d(SUB_TAG, "getConnectionInfos");

        blockUntilConnectionInfosParsed();

        // Entries are cloned one by one; iterating the ConcurrentHashMap does not fail if another
        // thread changes it at the same time. An empty map gives an empty list, never null.
        List<ConnectionInfo> tmpConnInfos = new ArrayList<ConnectionInfo>();
        Set<Map.Entry<String, ConnectionInfoImpl>> set = mConnectionInfoMap.entrySet();
        for (Map.Entry<String, ConnectionInfoImpl> entry : set) {
            ConnectionInfoImpl connInfo = entry.getValue();
            tmpConnInfos.add((ConnectionInfo) connInfo.clone());
        }
        return tmpConnInfos;
    }

    @Override
    public void unregisterDevice(String deviceAddress) {
        XlLog.d(SUB_TAG, "unregisterDevice: " + deviceAddress);

        // Unregistering goes through the control thread, so it is handled in order with queued
        // connect and disconnect requests.
        mControlHandler.obtainMessage(513, deviceAddress)
                .sendToTarget();
    }

    @Override
    public void rejectIncomingCall(String deviceAddress, String phoneNumber) {
        // Requests without a device address are dropped quietly; no message is queued.
        if (deviceAddress != null) {
            Bundle extras = new Bundle();
            extras.putString("device_address", deviceAddress);
            extras.putString("phone_number", phoneNumber);
            mCallClientHandler.obtainMessage(1, extras)
                    .sendToTarget();
        }
    }

    @Override
    public void sendMessage(String deviceAddress, String phoneNumber, String message,
            boolean sendMessageToastRequired) {
        // A message needs both an address and a number, but the text itself may be null.
        if (deviceAddress != null && phoneNumber != null) {
            Bundle extras = new Bundle();
            extras.putString("device_address", deviceAddress);
            extras.putString("sms_message", message);
            extras.putString("phone_number", phoneNumber);
            extras.putBoolean("send_message_toast_required", sendMessageToastRequired);
            mSmsClientHandler.obtainMessage(1, extras).sendToTarget();
        }
    }

    @Override
    public void getWallpaper(String deviceAddress) {
        XlLog.d(SUB_TAG, "getWallpaper: " + deviceAddress);
        if (deviceAddress != null) {
            Bundle extras = new Bundle();
            extras.putString("device_address", deviceAddress);
            mWallpaperClientHandler.obtainMessage(1, extras).sendToTarget();
        }
    }

    @Override
    public void registerCallRecordsCallback(XperiaLinkCallRecordsCallback callback) {
        mCallRecordsCallback = callback;
    }

    @Override
    public void unregisterCallRecordsCallback(XperiaLinkCallRecordsCallback callback) {
        if (callback != null) {
            mCallRecordsCallback = null;
        }
    }

    @Override
    public void registerConversationCallback(XperiaLinkConversationCallback callback) {
        mSmsConversationCallback = callback;
    }

    @Override
    public void unregisterConversationCallback(XperiaLinkConversationCallback callback) {
        if (callback != null) {
            mSmsConversationCallback = null;
        }
    }

    @Override
    public void registerMessagingCallback(XperiaLinkMessagingCallback callback) {
        mSmsMessagingCallback = callback;
    }

    @Override
    public void unregisterMessagingCallback(XperiaLinkMessagingCallback callback) {
        if (callback != null) {
            mSmsMessagingCallback = null;
        }
    }

    @Override
    public void registerContactInfoCallback(XperiaLinkContactInfoCallback callback) {
        mContactInfoCallback = callback;
    }

    @Override
    public void unregisterContactInfoCallback(XperiaLinkContactInfoCallback callback) {
        if (callback != null) {
            mContactInfoCallback = null;
        }
    }

    @Override
    public void registerAppNotificationCallback(XperiaLinkAppNotificationsCallback callback) {
        mAppNotificationsCallback = callback;
    }

    @Override
    public void unregisterAppNotificationCallback(
            XperiaLinkAppNotificationsCallback callback) {
        if (callback != null) {
            mAppNotificationsCallback = null;
        }
    }

    @Override
    public void syncCallRecords(int type, int value) {
        if (mCallClientHandler != null) {
            // Sync goes only to the device that is connecting or connected; if there is none,
            // nothing happens.
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            XlLog.d(SUB_TAG, "syncCallRecords: " + connInfo);
            if (connInfo != null) {
                final Bundle extras = new Bundle();
                extras.putString("device_address", connInfo.deviceAddress);
                extras.putInt("type_records", type);
                extras.putInt("value_records", value);
                // Only the newest sync request is kept in the queue; older ones of the same type
                // are dropped.
                mCallClientHandler.removeMessages(2);
                mCallClientHandler.obtainMessage(2, extras)
                        .sendToTarget();
            }
        }
    }

    @Override
    public void cancelSyncCallRecords() {
        if (mCallClientHandler != null) {
            mCallClientHandler.removeMessages(2);
            // Removing the queued message only stops syncs that have not started; cancelCallClient
            // handles one that is already running.
            cancelCallClient();
        }
    }

    @Override
    public void syncConversations(int type, int value) {
        if (mSmsClientHandler != null) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            XlLog.d(SUB_TAG, "syncConversations: " + connInfo);
            if (connInfo != null) {
                Bundle extras = new Bundle();
                extras.putString("device_address", connInfo.deviceAddress);
                extras.putInt("type_conversations", type);
                extras.putInt("value_conversations", value);
                mSmsClientHandler.removeMessages(2);
                mSmsClientHandler.obtainMessage(2, extras)
                        .sendToTarget();
            }
        }
    }

    @Override
    public void cancelSyncConversations() {
        if (mSmsClientHandler != null) {
            mSmsClientHandler.removeMessages(2);
            cancelSmsClient();
        }
    }

    @Override
    public void syncMessages(int threadId) {
        if (mSmsClientHandler != null) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            XlLog.d(SUB_TAG, "syncMessages: " + connInfo);
            if (connInfo != null) {
                Bundle extras = new Bundle();
                extras.putString("device_address", connInfo.deviceAddress);
                extras.putInt("thread_id", threadId);
                // What 3 means on the SMS handler is separate from the conversation sync on 2, so
                // cancelling one leaves the other queued.
                mSmsClientHandler.removeMessages(3);
                mSmsClientHandler.obtainMessage(3, extras)
                        .sendToTarget();
            }
        }
    }

    @Override
    public void cancelSyncMessages() {
        if (mSmsClientHandler != null) {
            mSmsClientHandler.removeMessages(3);
            cancelSmsClient();
        }
    }

    @Override
    public void syncAppNotifications() {
        if (mAppNotificationClientHandler != null) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            XlLog.d(SUB_TAG, "syncAppNotifications: " + connInfo);
            if (connInfo != null) {
                // The second slot is null for a full sync; pendingIntentActionRequest puts the
                // action key in that slot.
                Object[] appNotificationObject = new Object[] {
                        connInfo.deviceAddress,
                        null};
                mAppNotificationClientHandler.removeMessages(2);
                mAppNotificationClientHandler.obtainMessage(2, appNotificationObject)
                        .sendToTarget();
            }
        }
    }

    @Override
    public void cancelSyncAppNotifications() {
        if (mAppNotificationClientHandler != null) {
            mAppNotificationClientHandler.removeMessages(2);
            cancelAppNotificationClient();
        }
    }

    @Override
    public void setPendingIntentActionKey(String pendingIntentActionKey) {
        XlLog.d(SUB_TAG, "setPendingIntentActionKey : " + pendingIntentActionKey);
        mPendingIntentActionKey = pendingIntentActionKey;
    }

    @Override
    public String getPendingIntentActionKey() {
        return mPendingIntentActionKey;
    }

    @Override
    public void pendingIntentActionRequest() {
        if (mAppNotificationClientHandler != null) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            XlLog.d(SUB_TAG, "pendingIntentActionRequest: " + mPendingIntentActionKey);
            // The request is only sent when a key has been set; the key is cleared after queuing,
            // so each key is sent once.
            if (connInfo != null && mPendingIntentActionKey != null) {
                Object[] appNotificationObject = new Object[] {
                        connInfo.deviceAddress,
                        mPendingIntentActionKey};
                mAppNotificationClientHandler.removeMessages(3);
                mAppNotificationClientHandler.obtainMessage(3, appNotificationObject)
                        .sendToTarget();
                mPendingIntentActionKey = null;
            }
        }
    }

}
