package com.velnenor.xperialink.client;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import com.velnenor.xperialink.client.sms.RejectMessageWindow;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.json.SmsMessage;
import com.velnenor.xperialink.common.wrapper.BluetoothAdapterEx;
import com.velnenor.xperialink.common.wrapper.BluetoothDeviceEx;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class XperiaLinkServiceImpl extends Service implements XperiaLinkService {

    /**
     * The tag uses the interface name, so logs from this class appear under XperiaLinkService.
     */
    private static final String SUB_TAG = "[" + XperiaLinkService.class.getSimpleName() + "] ";
    private Handler mControlHandler = null;

    /**
     * A concurrent map, because the parser thread fills it while the binder and handler threads
     * read it.
     */
    private Map<String, ConnectionInfoImpl> mConnectionInfoMap =
            new ConcurrentHashMap<String, ConnectionInfoImpl>();
    private volatile boolean mIsConnectionInfosParsed = false;

    private Handler mDeviceSearcherHandler = null;

    private Handler mScreenMirroringHandler = null;

    private boolean mWasStopServiceRequrested = false;

    private Handler mContactClientHandler = null;
    private int mContactClientStatus = 0;

    private Handler mSmsClientHandler = null;

    private Handler mAppNotificationClientHandler = null;

    private RejectMessageWindow mRejectMessageWindow = null;

    /**
     * -1 is the state until some handler reports one.
     */
    private int mScreenMirroringState = -1;
    private String mScreenMirroringDeviceAddr = null;

    private XperiaLinkNotification mXperiaLinkNotification = null;

    @Override
    public void toggleAppsToNotifyRequest(String packageName) {
        if (null != mAppNotificationClientHandler) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            XlLog.d(SUB_TAG, "toggleAppsToNotifyRequest: " + packageName);
            if (connInfo != null) {
                Object[] appNotificationObject = {
                        connInfo.deviceAddress, packageName
                };
                // Any queued toggle request is dropped first so that only the latest one is sent.
                // Earlier, different package names still waiting in the queue are discarded too,
                // not just repeats of this one.
                mAppNotificationClientHandler
                        .removeMessages(4);
                mAppNotificationClientHandler
                        .obtainMessage(4,
                                appNotificationObject)
                        .sendToTarget();
            }
        }
    }

    @Override
    public void cancelNotification(String key) {
        if (null != mAppNotificationClientHandler) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            XlLog.d(SUB_TAG, "cancelNotification: " + key);
            if (connInfo != null) {
                Object[] appNotificationObject = {
                        connInfo.deviceAddress, key
                };
                // As with toggles, only the newest cancel request survives in the queue, whatever
                // its key.
                mAppNotificationClientHandler
                        .removeMessages(5);
                mAppNotificationClientHandler
                        .obtainMessage(5,
                                appNotificationObject)
                        .sendToTarget();
            }
        }
    }

    @Override
    public void getContactInfo(String phoneNumber) {
    }

    @Override
    public void getContactPhoto(String phoneNumber) {
        if (null != mContactClientHandler) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            // The log shows the connection object, not the phone number being looked up.
            XlLog.d(SUB_TAG, "getContactPhoto: " + connInfo);
            if (connInfo != null) {
                Bundle contactBundle = new Bundle();
                contactBundle.putString("device_address",
                        connInfo.deviceAddress);
                contactBundle.putString("phone_number", phoneNumber);
                // Remove 'get Contact Photo' Message that are already in Queue.
                mContactClientHandler.removeMessages(3);
                mContactClientHandler.obtainMessage(3,
                        contactBundle).sendToTarget();
            }
        }
    }

    @Override
    public void cancelGetContactPhoto() {
        if (null != mContactClientHandler) {
            // Drops queued photo requests. The contact client is cancelled only when its status is
            // 3, which is the same code as the photo request message.
            mContactClientHandler.removeMessages(3);
            if (mContactClientStatus == 3) {
                cancelContactClient();
            }
        }
    }

    @Override
    public void changeReadStatus(List<SmsMessage> messages) {
        if (null != mSmsClientHandler) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            XlLog.d(SUB_TAG, "changeReadStatus: " + connInfo);
            if (connInfo != null) {
                Object[] obj = {
                        connInfo.deviceAddress, messages
                };
                // A pending read status update is replaced, so an earlier list of messages that
                // has not yet been sent is lost.
                mSmsClientHandler.removeMessages(4);
                mSmsClientHandler.obtainMessage(4, obj)
                        .sendToTarget();
            }
        }
    }

    @Override
    public void removeSmsNotification() {
        if (null != mXperiaLinkNotification) {
            mXperiaLinkNotification.removeNotification(2);
        }
    }

    @Override
    public void removeMissedCallNotification() {
        if (null != mXperiaLinkNotification) {
            mXperiaLinkNotification
                    .removeNotification(1);
        }
    }

    @Override
    public void removeAppNotification() {
        if (null != mXperiaLinkNotification) {
            mXperiaLinkNotification.removeNotification(3);
        }
    }

    @Override
    public void setConnectionMode(final int connectionMode, final String deviceAddress) {
        XlLog.d(SUB_TAG, "setConnectionMode : " + connectionMode);
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
        if (connInfo != null) {
            connInfo.connectionMode = connectionMode;
            // The in memory value changes at once, and the preference write happens on a new
            // thread. A reader of shared preferences can briefly see the old mode, and two quick
            // calls may persist in either order.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveConnectionModeToSharedPreferences(deviceAddress, connectionMode);
                }
            }).start();
        }
    }

    @Override
    public boolean existPairedDevice(String deviceAddress) {
        XlLog.d(SUB_TAG, "existPaiedDevice : " + deviceAddress);
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
        // The paired device check applies only to connection mode 0. Unknown addresses and every
        // other mode report true.
        if (connInfo != null && connInfo.getConnectionMode() == 0) {
            BluetoothAdapterEx mBluetoothAdapter = BluetoothAdapterEx.getBluetoothAdapter();
            BluetoothDeviceEx device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
            XlLog.d(SUB_TAG, "getBondState : " + device.getBondState());

            Set<BluetoothDeviceEx> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // A null or empty bonded set counts as not paired.
            if (pairedDevices == null || pairedDevices.size() == 0 || !pairedDevices.contains(device)) {
                XlLog.d(SUB_TAG, "paired device is not exist");
                return false;
            }
        }
        return true;
    }

    @Override
    public void notifySharedPrefsUpdated() {
        XlLog.d(SUB_TAG, "notifySharedPrefsUpdated");
        // Parsing runs off the calling thread. The flag is set only after the map is filled, and
        // it is volatile so blockUntilConnectionInfosParsed on another thread sees the write.
        new Thread(new Runnable() {
            @Override
            public void run() {
                createConnectionInfoListFromSharedPrefs();
                mIsConnectionInfosParsed = true;
            }
        }).start();
    }

    @Override
    public void allowHomeNetwork(final boolean enable, final String deviceAddress) {
        XlLog.d(SUB_TAG, "allowHomeNetwork : " + enable);
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
        if (connInfo != null) {
            connInfo.homeNetworkAllowed = enable;
            // Same pattern as setConnectionMode: update memory first, then persist in the
            // background, with no ordering between successive writes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveAllowedHomeNetworkToSharedPreferences(deviceAddress, enable);
                }
            }).start();
        }
    }

    @Override
    public void allowConnectionTimeout(final boolean enable, final String deviceAddress) {
        XlLog.d(SUB_TAG, "allowConnectionTimeout : " + enable);
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
        if (connInfo != null) {
            connInfo.timeoutAllowed = enable;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveAllowedConnectionTimeoutToSharedPreferences(deviceAddress, enable);
                }
            }).start();
        }
    }

    @Override
    public void allowNotificationPopup(final boolean enable, final String deviceAddress) {
        XlLog.d(SUB_TAG, "allowNotificationPopup : " + enable);
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
        if (connInfo != null) {
            connInfo.notificationPopupAllowed = enable;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveAllowedNotificationPopupToSharedPreferences(deviceAddress, enable);
                }
            }).start();
        }
    }

    @Override
    public boolean hasConnection() {
        return hasConnectingOrConnectedConnection();
    }

    @Override
    public void startScreenMirroring(String deviceAddress, int startFrom) {
        XlLog.d(SUB_TAG, "startScreenMirroring: " + deviceAddress + " : " + startFrom);
        // startFrom is autoboxed into the Object array, so the handler must unbox it as an
        // Integer.
        Object[] obj = {
                deviceAddress, startFrom
        };
        // Unlike the notification methods, this has no null check on the handler. A call before
        // the handler exists throws.
        mScreenMirroringHandler.obtainMessage(0,
                obj).sendToTarget();
    }

    @Override
    public void getScreenMirroringPermission(String deviceAddress) {
        XlLog.d(SUB_TAG, "getScreenMirroringPermission: " + deviceAddress);
        mScreenMirroringHandler.obtainMessage(1,
                deviceAddress).sendToTarget();
    }

    @Override
    public int getScreenMirroringState() {
        return mScreenMirroringState;
    }

    @Override
    public String getScreenMirroringDeviceAddress() {
        return mScreenMirroringDeviceAddr;
    }

    @Override
    public void setApplicationMode(final String appMode) {
        XlLog.d(SUB_TAG, "setApplicationMode");
        new Thread(new Runnable() {
            @Override
            public void run() {
                XperiaLinkUtility.saveSettingsApplicationModeToSharedPrefs(
                        getApplicationContext(), appMode);
            }
        }).start();
    }

    private boolean disconnect(boolean isTimeout) {
        XlLog.d(SUB_TAG, "disconnect : " + isTimeout);
        // Only one disconnect stays queued, and it carries the latest timeout flag.
        mControlHandler.removeMessages(258);
        mControlHandler.obtainMessage(258, isTimeout).sendToTarget();
        return true;
    }

    private void getHomeNetworkStatus(String deviceAddress) {
        XlLog.d(SUB_TAG, "getHomeNetworkStatus: " + deviceAddress);

        mScreenMirroringHandler.obtainMessage(
                2, deviceAddress).sendToTarget();
    }

    private void startDeviceSearch(String deviceAddress) {
        XlLog.d(SUB_TAG, "startDeviceSearch: " + deviceAddress);
        mDeviceSearcherHandler.obtainMessage(0,
                deviceAddress).sendToTarget();
    }

    private void stopDeviceSearch(String deviceAddress) {
        XlLog.d(SUB_TAG, "stopDeviceSearch: " + deviceAddress);
        // A null address means stop everything, so pending start requests for any device are
        // removed before the stop is queued. With an address set, queued starts are kept.
        if (null == deviceAddress) {
            mDeviceSearcherHandler.removeMessages(0);
        }
        mDeviceSearcherHandler.obtainMessage(1,
                deviceAddress).sendToTarget();
    }

    private void getServerStatus(String deviceAddress) {
        XlLog.d(SUB_TAG, "getServerStatus: " + deviceAddress);
        // Collapses repeated status requests into the most recent address.
        mControlHandler.removeMessages(259);
        mControlHandler.obtainMessage(259, deviceAddress)
                .sendToTarget();
    }

    private void getServerConnectedSsid(String deviceAddress) {
        XlLog.d(SUB_TAG, "getServerConnectedSsid: " + deviceAddress);
        mControlHandler.removeMessages(260);
        mControlHandler.obtainMessage(260, deviceAddress)
                .sendToTarget();
    }

    private void startAutoConnect() {
        XlLog.d(SUB_TAG, "startAutoConnect");
        // Repeated auto connect triggers collapse into one queued message.
        mControlHandler.removeMessages(261);
        mControlHandler.obtainMessage(261).sendToTarget();
    }

    private void handleIntent(Intent intent) {
        if (null != intent) {
            XlLog.d(SUB_TAG, "handleIntent: " + intent.getAction());
            final String action = intent.getAction();
            // If registration cannot start, a failure broadcast is sent at once so the requester
            // is not left waiting.
            if ("com.sonyericsson.xperialink.client.action.START_REGISTRATION".equals(action)) {
                String secretKey = intent
                        .getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_SECRET_KEY");
                String uuid = intent.getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_UUID");
                if (!startRegistration(secretKey, uuid)) {
                    sendRegistrationFailBroadcast(XperiaLinkService.RegistrationError.OPERATION_FAILURE);
                }
            } else if ("com.sonyericsson.xperialink.client.action.STOP_REGISTRATION".equals(action)) {
                stopRegistration();
            } else if ("com.sonyericsson.xperialink.client.action.CONNECT".equals(action)) {
                String deviceAddress = intent
                        .getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                int connectFrom = intent.getIntExtra("com.sonyericsson.xperialink.client.EXTRA_CONNECT_FROM",
                        0);
                connect(deviceAddress, connectFrom);
            } else if ("com.sonyericsson.xperialink.client.action.DISCONNECT".equals(action)) {
                boolean isTimeout =
                        intent.getBooleanExtra("com.sonyericsson.xperialink.client.EXTRA_IS_DISCONNECTED_REASON_TIMEOUT", false);
                disconnect(isTimeout);
            } else if ("com.sonyericsson.xperialink.client.action.GET_SERVER_STATUS".equals(action)) {
                String deviceAddress = intent
                        .getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                getServerStatus(deviceAddress);
            } else if ("com.sonyericsson.xperialink.client.action.ACTION_SERVER_CONNECTED_SSID_REQ".equals(action)) {
                String deviceAddress = intent
                        .getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                getServerConnectedSsid(deviceAddress);
            } else if ("com.sonyericsson.xperialink.client.action.START_DEVICE_SEARCH".equals(action)) {
                String deviceAddress = intent
                        .getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                startDeviceSearch(deviceAddress);
            } else if ("com.sonyericsson.xperialink.client.action.STOP_DEVICE_SEARCH".equals(action)) {
                String deviceAddress = intent
                        .getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                stopDeviceSearch(deviceAddress);
            } else if ("com.sonyericsson.xperialink.client.action.START_SCREEN_MIRRORING".equals(action)) {
                String deviceAddress = intent
                        .getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                int startFrom = intent.getIntExtra(
                        "com.sonyericsson.xperialink.client.EXTRA_SCREEN_MIRRORING_START_FROM",
                        0);
                startScreenMirroring(deviceAddress, startFrom);
            } else if ("com.sonyericsson.xperialink.client.action.ACTION_UNREGISTER_DEVICE".equals(action)) {
                String deviceAddress = intent
                        .getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                unregisterDevice(deviceAddress);
            } else if ("com.sonyericsson.xperialink.client.action.ACTION_STOP_SERVICE".equals(action)) {
                stopServiceSelf();
            } else if ("com.velnenor.xperialink.client.action.ACTION_REJECT_INCOMING_CALL".equals(action)) {
                String deviceAddress = intent
                        .getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                String phoneNumber = intent
                        .getStringExtra("com.sonyericsson.xperialink.client.extra.PHONE_NUMBER");
                String contactName = intent
                        .getStringExtra("com.sonyericsson.xperialink.client.extra.CONTACT_NAME");
                boolean rejectMessageWindowRequired = intent.getBooleanExtra(
                        "com.sonyericsson.xperialink.client.extra.EXTRA_REJECT_MESSAGE_WINDOW", false);
                // The call is rejected before any reply window is shown. The window is created
                // lazily on first use and then reused for later rejections.
                rejectIncomingCall(deviceAddress, phoneNumber);
                if (rejectMessageWindowRequired) {
                    if (null == mRejectMessageWindow) {
                        mRejectMessageWindow = RejectMessageWindow
                                .getInstance(getApplicationContext());
                    }
                    mRejectMessageWindow.showRejectMessage(deviceAddress, phoneNumber, contactName);
                }
            } else if ("com.velnenor.xperialink.client.action.ACTION_SEND_MESSAGE".equals(action)) {
                String deviceAddress = intent
                        .getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                String phoneNumber = intent
                        .getStringExtra("com.sonyericsson.xperialink.client.extra.PHONE_NUMBER");
                String message = intent
                        .getStringExtra("com.sonyericsson.xperialink.client.extra.EXTRA_MESSAGE_BODY");
                boolean sendMessageToastRequired = intent.getBooleanExtra(
                        "com.sonyericsson.xperialink.client.extra.EXTRA_SEND_MESSAGE_TOAST_REQUIRED", false);
                sendMessage(deviceAddress, phoneNumber, message, sendMessageToastRequired);
            } else if ("com.sonyericsson.xperialink.client.action.GET_SERVER_WALL_PAPER".equals(action)) {
                String deviceAddress = intent
                        .getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                getWallpaper(deviceAddress);
            } else if ("com.sonyericsson.xperialink.client.action.ACTION_NOTIFY_SHARED_PREFS_UPDATED"
                    .equals(intent.getAction())) {
                notifySharedPrefsUpdated();
            } else if ("com.sonyericsson.xperialink.client.action.ACTION_START_AUTO_CONNECTITON"
                    .equals(intent.getAction())) {
                startAutoConnect();
            }

            // The stop pending request is sent once for the life of this instance, on the first
            // handled intent that is not a stop service action. Later intents never send it again,
            // even if a stop was requested in between.
            if (!mWasStopServiceRequrested &&
                    !"com.sonyericsson.xperialink.client.action.ACTION_STOP_SERVICE".equals(action)) {
                sendServiceStopPendingRequest();
                mWasStopServiceRequrested = true;
            }
        }
    }

    private void stopServiceSelf() {
        XlLog.d(SUB_TAG, "stopServiceSelf");
        // Repeated stop requests collapse into one queued message.
        mControlHandler.removeMessages(769);
        mControlHandler.obtainMessage(769).sendToTarget();
    }

    /**
     * Waits on the calling thread, up to roughly 5000 ms in 50 ms steps, until the flag is set by
     * the notifySharedPrefsUpdated worker. It returns after the timeout whether or not parsing
     * finished, so callers must still handle a missing or partial connection info map.
     */
    private void blockUntilConnectionInfosParsed() {
        final long TIME_OUT = 5000L;
        final long SLEEP_TIME = 50L;
        long elapaseTime = 0L;
        // The loop checks the bound before sleeping and only then adds 50, so it can run 101 times
        // (0, 50, ... 5000 all pass) and block about 5050 ms in total. The count is of sleep
        // calls, not wall time, so the real wait can be longer.
        while (elapaseTime <= TIME_OUT && !mIsConnectionInfosParsed) {
            SystemClock.sleep(SLEEP_TIME);
            elapaseTime += SLEEP_TIME;
            XlLog.d(SUB_TAG, "blocked time: " + elapaseTime);
        }
    }

    /**
     * Reads the comma separated address list and adds one entry per address that has stored
     * settings. Entries already in the map are overwritten but never removed, so an address
     * dropped from the preference list stays in the map.
     */
    private void createConnectionInfoListFromSharedPrefs() {
        XlLog.d(SUB_TAG, "createConnectionInfoListFromSharedPrefs");
        String clustor =
                getSharedPreferences("xperia_link_paired_connections", 0)
                        .getString("cluster-device-address", "");
        // A limit of 0 drops trailing empty strings, so "a,b," gives two addresses. An empty
        // preference still splits to a one element array holding "", which is why the empty string
        // check comes first.
        String[] deviceAddresses = clustor.split(",", 0);
        if (clustor.equals("") || deviceAddresses.length == 0) {
            XlLog.d(SUB_TAG, "no paired device in the shared preferences");
            return;
        }
        // Duplicate addresses in the list resolve to one map key, and the last one parsed wins.
        for (String deviceAddress : deviceAddresses) {
            ConnectionInfoImpl connInfo = getConnectionInfoImplFromSharedPrefs(deviceAddress);
            if (null != connInfo) {
                mConnectionInfoMap.put(deviceAddress, connInfo);
            }
        }
    }

}
