package com.velnenor.xperialink.client;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import com.velnenor.xperialink.client.call.CallClient;
import com.velnenor.xperialink.client.call.CallNotification;
import com.velnenor.xperialink.client.call.CallServer;
import com.velnenor.xperialink.client.contact.ContactClient;
import com.velnenor.xperialink.client.control.ConnectedSsidClient;
import com.velnenor.xperialink.client.control.ControlClient;
import com.velnenor.xperialink.client.mirroring.ScreenMirroringClient;
import com.velnenor.xperialink.client.notification.AppNotificationClient;
import com.velnenor.xperialink.client.notification.AppNotificationPopup;
import com.velnenor.xperialink.client.notification.AppNotificationServer;
import com.velnenor.xperialink.client.registration.DeviceRegistration;
import com.velnenor.xperialink.client.sms.RejectMessageWindow;
import com.velnenor.xperialink.client.sms.SmsClient;
import com.velnenor.xperialink.client.sms.SmsNotification;
import com.velnenor.xperialink.client.sms.SmsServer;
import com.velnenor.xperialink.client.wallpaper.WallpaperClient;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.analytics.Analytics;
import com.velnenor.xperialink.common.wrapper.WifiManagerEx;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class XperiaLinkServiceImpl extends Service implements XperiaLinkService {

    /**
     * Handler for SmsServer. Starts the server on the port given in arg1.
     */
    class SmsServerHandlerCallback implements Handler.Callback {
        private static final int MSG_SMS_SERVER_START = 1;

        private static final String SUB_TAG = "[Sms][SmsServerHandler] ";

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);
            // Creates and starts the server at most once; later start messages are ignored while
            // mSmsServer is set, and a port of 0 or less leaves the instance created but not
            // started.
            if (mSmsServer == null && msg.what == MSG_SMS_SERVER_START) {
                mSmsServer = SmsServer.getInstance(XperiaLinkServiceImpl.this);
                XlLog.d(SUB_TAG, "msg.arg1: " + msg.arg1);
                int serverPort = msg.arg1;
                if (serverPort > 0) {
                    mSmsServer.start(serverPort, mSmsServerCallback);
                }
            }
            // Always reports the message as handled, including unknown what values.
            return true;
        }
    }

    /**
     * Handler for CallServer. Starts the server on the port given in arg1.
     */
    class CallServerHandlerCallback implements Handler.Callback {
        private static final int MSG_WIFI_SERVER_START = 1;

        private static final String SUB_TAG = "[Call][CallServerHandler] ";

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);
            // Same at-most-once rule as the SMS handler; a port of 0 or less keeps the instance
            // but never starts it, and later start messages cannot retry.
            if (mCallServer == null && msg.what == MSG_WIFI_SERVER_START) {
                mCallServer = CallServer.getInstance(XperiaLinkServiceImpl.this);
                XlLog.d(SUB_TAG, "msg.arg1: " + msg.arg1);
                int serverPort = msg.arg1;
                if (serverPort > 0) {
                    mCallServer.start(serverPort, mCallServerCallback);
                }
            }
            return true;
        }
    }

    class ClientCallback implements ClientUtil.Callback {
        @Override
        public String getIpAddress(String deviceAddress) {
            return getIpAddressFromConnectionImpl(deviceAddress);
        }
    }

    /**
     * Binder that hands this service to local clients.
     */
    public class LocalBinder extends Binder {
        public XperiaLinkService getService() {
            return XperiaLinkServiceImpl.this;
        }
    }

    /**
     * Ten seconds, in ms, to wait for Bluetooth to turn on after an enable request.
     */
    private static final int BT_ENABLE_PENDING_TIMEOUT = 10000;
    /**
     * Upper bound, in ms, for blocking until connection infos are created; with the 50 ms wait
     * step below that is at most 100 polls.
     */
    private static final long MAX_BLOCK_TIME_UNTIL_CREATING_CONINFO = 5000L;
    private static final int MSG_CONTROL_CONNECT = 257;
    private static final int MSG_CONTROL_DISCONNECT = 258;
    private static final int MSG_CONTROL_GET_CONNECTED_SSID = 260;
    private static final int MSG_CONTROL_GET_SERVER_STATUS = 259;
    private static final int MSG_REGISTRATION_START = 1;
    private static final int MSG_SERVICE_STOP = 769;
    private static final int MSG_START_AUTO_CONNECT = 261;
    private static final int MSG_UNREGISTER_DEVICE = 513;
    /**
     * 300000 ms is 5 minutes.
     */
    private static final long SCREEN_OFF_DISCONNECT_REQUEST_INTERVAL = 300000L;
    private static final long SERVICE_STOP_REQUEST_INTERVAL = 10000L;
    private static final int SIGNAL_STRENGTH_LEVEL_OUT_OF_SERVICE = 255;
    private static final long WAIT_TIME_FOR_CREATING_CONINFO = 50L;
    private static final String XPERIALINK_WAKELOCK_TAG = "XperiaLinkClientWakeLock";
    private static final String XPERIALINK_WIFILOCK_TAG = "XperiaLinkClientWifiLock";
    private static final String SUB_TAG = "[" + XperiaLinkService.class.getSimpleName() + "] ";

    private final IBinder mBinder = new LocalBinder();
    private DeviceRegistration mRegistration = null;
    private Handler mRegistrationHandler = null;
    private HandlerThread mRegistrationThread = null;
    private RegistrationHandlerCallback mRegistrationHandlerCallback =
            new RegistrationHandlerCallback();

    /**
     * Atomic so that a registration cannot be started twice from different threads.
     */
    private AtomicBoolean mIsRegistrationOngoing = new AtomicBoolean(false);

    private ControlClient mControlClient = null;
    private ConnectedSsidClient mConnectedSsidClient = null;
    private Handler mControlHandler = null;
    private HandlerThread mControlThread = null;
    private ControlHandlerCallback mControlHandlerCallback = new ControlHandlerCallback();

    /**
     * Concurrent because receivers and several handler threads read it; mIsConnectionInfosParsed
     * is volatile for the same reason.
     */
    private Map<String, ConnectionInfoImpl> mConnectionInfoMap = new ConcurrentHashMap<>();
    private volatile boolean mIsConnectionInfosParsed = false;

    private DeviceSearcher mDeviceSearcher = null;
    private Handler mDeviceSearcherHandler = null;
    private HandlerThread mDeviceSearcherThread = null;
    private DeviceSearcherHandlerCallback mDeviceSearcherHandlerCallback =
            new DeviceSearcherHandlerCallback();

    private ScreenMirroringClient mScreenMirroring = null;
    private Handler mScreenMirroringHandler = null;
    private HandlerThread mScreenMirroringThread = null;
    private ScreenMirroringHandlerCallback mScreenMirroringHandlerCallback =
            new ScreenMirroringHandlerCallback();

    private boolean mWasStopServiceRequrested = false;

    private CallServer mCallServer = null;
    private Handler mCallServerHandler = null;
    private HandlerThread mCallServerHandlerThread = null;
    private CallServerCallback mCallServerCallback = new CallServerCallback();
    private CallServerHandlerCallback mCallServerHandlerCallback = new CallServerHandlerCallback();

    private ContactClient mContactClient = null;
    private Handler mContactClientHandler = null;
    private HandlerThread mContactClientHandlerThread = null;
    private ContactClientHandlerCallback mContactClientHandlerCallback =
            new ContactClientHandlerCallback();
    private int mContactClientStatus = 0;

    private CallClient mCallClient = null;
    private Handler mCallClientHandler = null;
    private HandlerThread mCallClientHandlerThread = null;
    private ClientCallback mClientCallback = new ClientCallback();
    private CallClientHandlerCallback mCallClientHandlerCallback = new CallClientHandlerCallback();

    private SmsClient mSmsClient = null;
    private Handler mSmsClientHandler = null;
    private HandlerThread mSmsClientHandlerThread = null;
    private SmsClientHandlerCallback mSmsClientHandlerCallback = new SmsClientHandlerCallback();

    private SmsServer mSmsServer = null;
    private Handler mSmsServerHandler = null;
    private HandlerThread mSmsServerHandlerThread = null;
    private SmsServerCallback mSmsServerCallback = new SmsServerCallback();
    private SmsServerHandlerCallback mSmsServerHandlerCallback = new SmsServerHandlerCallback();

    private WallpaperClient mWallpaperClient = null;
    private Handler mWallpaperClientHandler = null;
    private HandlerThread mWallpaperClientHandlerThread = null;
    private WallpaperClientHandlerCallback mWallpaperClientHandlerCallback =
            new WallpaperClientHandlerCallback();

    private AppNotificationServer mAppNotificationServer = null;
    private Handler mAppNotificationServerHandler = null;
    private HandlerThread mAppNotificationServerHandlerThread = null;
    private AppNotificationServerCallback mAppNotificationServerCallback =
            new AppNotificationServerCallback();
    private AppNotificationServerHandlerCallback mAppNotificationServerHandlerCallback =
            new AppNotificationServerHandlerCallback();

    private AppNotificationClient mAppNotificationClient = null;
    private Handler mAppNotificationClientHandler = null;
    private HandlerThread mAppNotificationClientHandlerThread = null;
    private AppNotificationClientHandlerCallback mAppNotificationClientHandlerCallback =
            new AppNotificationClientHandlerCallback();

    private CallNotification mCallNotification = null;
    private RejectMessageWindow mRejectMessageWindow = null;
    private SmsNotification mSmsNotification = null;

    private XperiaLinkCallRecordsCallback mCallRecordsCallback = null;
    private XperiaLinkConversationCallback mSmsConversationCallback = null;
    private XperiaLinkMessagingCallback mSmsMessagingCallback = null;
    private XperiaLinkContactInfoCallback mContactInfoCallback = null;
    private AppNotificationPopup mAppNotificationPopup = null;
    private XperiaLinkAppNotificationsCallback mAppNotificationsCallback = null;
    private XperiaLinkAutoConnect mAutoConnect = null;

    private PowerManager.WakeLock mWakeLock = null;

    private String mConnectingDeviceAddress = null;

    private boolean mIsNotifyAfterGetWallpaper = false;

    private String mConnectedDeviceAddress = null;

    private boolean mCanShowCalllogSmsHint = false;

    private boolean mIsSetup = false;

    private boolean mIsPendingEnableBt = false;

    private int mScreenMirroringState = -1;
    private String mScreenMirroringDeviceAddr = null;

    /**
     * Monitor used to wait for, and be woken on, Bluetooth turning on.
     */
    private Object mBtObject = new Object();

    private int mConnectFrom = 0;

    /**
     * Start Screen Mirroring from XperiaLink
     **/
    private boolean mIsScreenMirroringStartFromXL = false;

    private int mScreenMirroringStartFrom = 0;

    private boolean mStartScreenMirroringSearch = false;

    private String mScreenMirroringGALabel = null;

    private String mPendingIntentActionKey = null;

    private XperiaLinkNotification mXperiaLinkNotification = null;

    private boolean mIsConnectionTimeout = false;

    private WifiManager.WifiLock mWifiLock = null;

    private BroadcastReceiver mWiFiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "mWiFiStateReceiver onReceive: " + action);
            ConnectionInfoImpl connInfo =
                    getConnectingOrConnectedConnectionInfoImpl();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                XlLog.i(SUB_TAG, "networkInfo = " + networkInfo);
                if (mControlClient != null) {
                    // cancel getting wifi server status if it's
                    // scheduled.
                    mControlClient.cancelGetServerStatus();
                }
                if (connInfo != null
                        && (connInfo.getCurrentConnectionMode() == 1
                        || connInfo
                        .getCurrentConnectionMode() == 2)) {
                    // Acts only on an established connection (state 3) in Wi-Fi modes 1 or 2;
                    // Bluetooth PAN (mode 0) is handled by the PAN and Wi-Fi state receivers
                    // instead.
                    if (!networkInfo.isConnected()
                            && connInfo.state == 3) {
                        // Both checks run independently, so when Wi-Fi is off and the network
                        // entry is also gone, disconnect() is called twice.
                        if (!WifiManagerEx.getWifiManager(context).isWifiEnabled()) {
                            XlLog.w("wifi is disabled");
                            disconnect();
                        }
                        if (!isTargetWifiNetworkConfigured(connInfo.ssid)) {
                            XlLog.w("wifi connection is deleted by user");
                            disconnect();
                        }
                    } else if (networkInfo.isConnected()
                            && connInfo.state == 3) {
                        String ssid = XperiaLinkUtility.getCurrentSsid(getApplicationContext());
                        // A null SSID means the current network could not be read, and it is not
                        // counted as a switch to another network.
                        if (ssid != null && !connInfo.ssid.equals(ssid)) {
                            XlLog.w("connected to another network");
                            if (mControlClient != null) {
                                // Marks Wi-Fi as enabled before disconnecting; disconnect() is
                                // skipped entirely when mControlClient is null.
                                mControlClient.setWasWifiEnabled(true);
                                disconnect();
                            }
                        }
                    }
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
                XlLog.i(SUB_TAG, "state = " + state);
                // If wifi is re-enabled while XL is still in BtPan, disable
                // wifi.
                if (state == WifiManager.WIFI_STATE_ENABLED && connInfo != null
                        && connInfo.state == 3
                        && connInfo.getConnectionMode() == 0) {
                    XlLog.d(SUB_TAG, "wifi has been just enabled");
                    mControlClient.disableAllWiFiNetwork();
                }
            }
        }
    };

    private BroadcastReceiver mWiFiP2PStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "mWiFiP2PStateReceiver onReceive: " + action);
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = (NetworkInfo) intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                XlLog.d(SUB_TAG, "networkInfo = : " + networkInfo);
                // networkInfo is dereferenced before the null checks, so a broadcast without the
                // extra throws. The disconnect happens only when mirroring is unsupported, which
                // suggests P2P cannot run beside the Wi-Fi link in that case.
                if (networkInfo.isConnected() && connInfo != null
                        && connInfo.state == 3
                        && (connInfo.getCurrentConnectionMode() == 1
                        || connInfo.getCurrentConnectionMode() == 2)
                        && !screenMirroringSupported() && mControlClient != null) {
                    mControlClient.setWasWifiEnabled(true);
                    disconnect();
                }
            }
        }
    };

    private BroadcastReceiver mBtPanStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "mBtPanStateReceiver onReceive: " + action);
            ConnectionInfoImpl connInfo =
                    getConnectingOrConnectedConnectionInfoImpl();
            // The PAN profile action is matched by its literal string.
            if ("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                int newState = intent.getIntExtra(
                        BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                // A PAN drop ends the session only when PAN (mode 0) is the current transport; the
                // extra defaults to disconnected, so a broadcast without it also triggers
                // disconnect().
                if (connInfo != null && connInfo.state == 3
                        && newState == BluetoothProfile.STATE_DISCONNECTED
                        && connInfo.getCurrentConnectionMode() == 0) {
                    disconnect();
                }
            }
        }
    };

    private BroadcastReceiver mBtStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "mBtStateReceiver onReceive : " + action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                XlLog.d(SUB_TAG, "changed state to " + state);
                // Wakes threads waiting on mBtObject for Bluetooth to come on; the pending flag is
                // cleared before notifyAll so a woken waiter sees it as false.
                if (state == BluetoothAdapter.STATE_ON && mIsPendingEnableBt) {
                    XlLog.d(SUB_TAG, "bluetooth has been just enabled");
                    mIsPendingEnableBt = false;
                    synchronized (mBtObject) {
                        mBtObject.notifyAll();
                    }
                }
            }
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "onReceive: " + action);
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                ConnectionInfoImpl info = getConnectingOrConnectedConnectionInfoImpl();
                // Only connections that allow a timeout get the delayed disconnect, set to 300000
                // ms (5 minutes) after screen off.
                if (info != null && info.isConnectionTimeoutAllowed()) {
                    // set a timer to close connection after a certain time
                    disconnectInSleep(SCREEN_OFF_DISCONNECT_REQUEST_INTERVAL);
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // cancel the disconnect scheduled when the screen went off
                cancelDisconnectInSleep();
            } else if ("android.intent.action.USER_BACKGROUND".equals(action)) {
                // disconnect when this user is switched to the background
                XlLog.d(SUB_TAG, "the user is moved to background");
                disconnect();
            }
        }
    };

    private BroadcastReceiver mScreenMirroringReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "mScreenMirroringReceiver onReceive: " + action);
            if ("com.velnenor.tvout.wifidisplay.intent.action.WIFI_DISPLAY_SINK_STATE_CHANGED"
                    .equals(action)) {
                // Defaults to -1 when the extra is absent, which matches none of the states
                // handled below (0, 1 and 5), so such a broadcast only updates
                // mScreenMirroringState and logs.
                mScreenMirroringState = intent.getIntExtra(
                        "com.velnenor.tvout.wifidisplay.intent.extra.WIFI_DISPLAY_STATE",
                        -1);
                XlLog.d(SUB_TAG, "MirroringState : " + mScreenMirroringState);

                // The sink address is only taken from broadcasts in states other than 0 and 1, so
                // the last known device address survives the idle and searching states.
                if (mScreenMirroringState != 0
                        && mScreenMirroringState != 1) {
                    mScreenMirroringDeviceAddr = intent.getStringExtra(
                            "com.velnenor.tvout.wifidisplay.intent.extra.BT_DEVICE_ADDRESS");
                }
                if (mScreenMirroringState == 5) {
                    // Analytics and the pending action run only when mirroring was started from
                    // this app and a search state (1) was seen first, so a sink started elsewhere
                    // goes unreported.
                    if (mIsScreenMirroringStartFromXL && mStartScreenMirroringSearch) {
                        // Looked up by the address recorded from an earlier broadcast; the state
                        // and mode checks below dereference connInfo without a null check, so the
                        // address must map to a known connection.
                        ConnectionInfoImpl connInfo =
                                getConnectionInfoImpl(mScreenMirroringDeviceAddr);
                        mScreenMirroringGALabel = "Not Connected";
                        if (connInfo.state == 3) {
                            if (connInfo.currentConnectionMode == 0) {
                                mScreenMirroringGALabel = "Connected BT PAN";
                            } else if (connInfo.currentConnectionMode == 2) {
                                mScreenMirroringGALabel = "Connected AP";
                            }
                        }
                        Analytics.getAnalyticsTracker(getApplicationContext())
                                .sendEvent("[Client] Screen Mirroring",
                                        mScreenMirroringStartFrom == 0
                                                ? "Screen Mirroring started from Device Screen"
                                                : "Screen Mirroring started from App Notifiation",
                                        mScreenMirroringGALabel, null);
                        Analytics.startUserTimings(getApplicationContext(),
                                "[Client] Screen Mirroring", "started", mScreenMirroringGALabel);
                        pendingIntentActionRequest();
                        if (mAppNotificationsCallback != null) {
                            mAppNotificationsCallback.onScreenMirroringStarted();
                        }
                    }
                } else if (mScreenMirroringState == 0) {
                    // Clears the start flags only for a session that passed the same two checks;
                    // endUserTimings below runs in every case, using whatever label the last
                    // started session set.
                    if (mIsScreenMirroringStartFromXL && mStartScreenMirroringSearch) {
                        mIsScreenMirroringStartFromXL = false;
                        mStartScreenMirroringSearch = false;
                        mPendingIntentActionKey = null;
                        removeScreenMirroringAddressFromSharedPrefs();
                        if (mAppNotificationsCallback != null) {
                            mAppNotificationsCallback.onScreenMirroringFinished();
                        }
                    }
                    Analytics.endUserTimings(getApplicationContext(),
                            "[Client] Screen Mirroring", "started", mScreenMirroringGALabel);
                } else if (mScreenMirroringState == 1) {
                    // State 1 arms the start check for the next state 5, so the flag marks that a
                    // search preceded the start.
                    mStartScreenMirroringSearch = true;
                }
                XlLog.d(SUB_TAG, "mScreenMirroringDeviceAddr : " + mScreenMirroringDeviceAddr);
            }
        }
    };

}
