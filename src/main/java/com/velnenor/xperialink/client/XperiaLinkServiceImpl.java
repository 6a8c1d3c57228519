/*
 * Keeps a record for each paired server device, drives one link at a time through a control
 * client, and relays call, SMS, contact, wallpaper and app-notification traffic for that link.
 * Most public calls post messages to dedicated HandlerThreads, so network work runs off the
 * caller's thread and each kind of request is handled in order on its own thread; many calls first
 * remove an older queued request of the same kind. Records are loaded from shared preferences on a
 * background thread at creation, and readers wait on a volatile flag for that load to finish.
 * Control-client callbacks move each record through numeric states and send broadcasts, and once
 * no record is connecting or connected, the clients, servers and notifications are torn down.
 * Alarms call back into the service through its own intents to refresh server status, to
 * disconnect after the screen has been off, and to stop the service once nothing is running.
 */
package com.velnenor.xperialink.client;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;
import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.ClientUtil.Result;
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
import com.velnenor.xperialink.client.wallpaper.WallpaperUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.analytics.Analytics;
import com.velnenor.xperialink.common.json.AppNotificationInfo;
import com.velnenor.xperialink.common.json.CallRecord;
import com.velnenor.xperialink.common.json.Conversation;
import com.velnenor.xperialink.common.json.HomeNetwork;
import com.velnenor.xperialink.common.json.SendSmsMessage;
import com.velnenor.xperialink.common.json.ServerInfo;
import com.velnenor.xperialink.common.json.ServerStatus;
import com.velnenor.xperialink.common.json.SmsMessage;
import com.velnenor.xperialink.common.wrapper.AlarmManagerEx;
import com.velnenor.xperialink.common.wrapper.BluetoothAdapterEx;
import com.velnenor.xperialink.common.wrapper.BluetoothDeviceEx;
import com.velnenor.xperialink.common.wrapper.WfdManagerEx;
import com.velnenor.xperialink.common.wrapper.WifiManagerEx;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of {@link com.velnenor.xperialink.client.XperiaLinkService} interface.
 *
 * Connection state lives in the per-address ConnectionInfoImpl entries of mConnectionInfoMap; at
 * most one control client exists at a time, and starting a new connect tears down any entry still
 * connecting or connected first.
 *
 * Service side of the link to a paired device: Handler callbacks that run SMS and call requests
 * against a connection looked up by device address, plus the callback the SMS server uses for
 * lookups and incoming messages.
 * @see com.velnenor.xperialink.client.XperiaLinkService
 */
public class XperiaLinkServiceImpl extends Service implements XperiaLinkService {

    /**
     * Handler for SmsServer. Starts the server on the port given in arg1.
     */
    class SmsServerHandlerCallback implements Handler.Callback {
        /**
         * What code for a start request; arg1 of the same message carries the port, which the
         * control listener takes from the SMS port in the client status once a link reaches state
         * 11.
         */
        private static final int MSG_SMS_SERVER_START = 1;

        private static final String SUB_TAG = "[Sms][SmsServerHandler] ";

        /**
         * Creates the SMS server singleton and starts it on arg1, but only while mSmsServer is
         * null, so a second start message is ignored until stopSmsServer clears the field. The
         * control listener calls stopSmsServer before it posts a new start, which lets a reconnect
         * restart the server on a new port. A port of zero or less creates the instance without
         * starting it, and that instance still blocks later starts until it is stopped.
         * Incoming-message events then reach mSmsServerCallback.
         */
        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);
            if (mSmsServer == null && msg.what == MSG_SMS_SERVER_START) {
                mSmsServer = SmsServer.getInstance(XperiaLinkServiceImpl.this);
                XlLog.d(SUB_TAG, "msg.arg1: " + msg.arg1);
                int serverPort = msg.arg1;
                if (serverPort > 0) {
                    mSmsServer.start(serverPort, mSmsServerCallback);
                }
            }
            return true;
        }
    }

    /**
     * Handler for CallServer. Starts the server on the port given in arg1.
     */
    class CallServerHandlerCallback implements Handler.Callback {
        /**
         * What code for a start request; arg1 of the message carries the call port the server
         * reported in the client status at state 11.
         */
        private static final int MSG_WIFI_SERVER_START = 1;

        private static final String SUB_TAG = "[Call][CallServerHandler] ";

        /**
         * Same pattern as the SMS server handler. A start is honoured only while mCallServer is
         * null, and a port above zero starts listening with mCallServerCallback. A port of zero or
         * less leaves an unstarted instance in the field until stopCallServer runs. Call status
         * changes then arrive through CallServerCallback.onCallStatusChanged.
         */
        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);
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

    /**
     * Passed to every call, SMS, contact, wallpaper and app-notification client request so the
     * client can look up the server's Wi-Fi IP at the moment it runs, not one captured when the
     * request was queued.
     */
    class ClientCallback implements ClientUtil.Callback {
        @Override
        public String getIpAddress(String deviceAddress) {
            // The IP comes from the record the control listener fills at state 11 and clears at
            // state 12, so a request run after a disconnect gets null here.
            return getIpAddressFromConnectionImpl(deviceAddress);
        }
    }

    /**
     * Binder that hands this service to local clients.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the running service itself, so bound callers and intents sent to onStartCommand
         * work on the same fields, handlers and map.
         */
        public XperiaLinkService getService() {
            return XperiaLinkServiceImpl.this;
        }
    }

    private static final int BT_ENABLE_PENDING_TIMEOUT = 10000;
    private static final long MAX_BLOCK_TIME_UNTIL_CREATING_CONINFO = 5000L;
    /**
     * What codes for mControlHandler messages, handled one at a time by ControlHandlerCallback on
     * the control thread. The values are distinct, so removeMessages for one kind leaves the other
     * kinds queued.
     */
    private static final int MSG_CONTROL_CONNECT = 257;
    private static final int MSG_CONTROL_DISCONNECT = 258;
    private static final int MSG_CONTROL_GET_CONNECTED_SSID = 260;
    private static final int MSG_CONTROL_GET_SERVER_STATUS = 259;
    /**
     * Posted to the registration handler, not the control handler, so its value only needs to be
     * unique there.
     */
    private static final int MSG_REGISTRATION_START = 1;
    private static final int MSG_SERVICE_STOP = 769;
    private static final int MSG_START_AUTO_CONNECT = 261;
    private static final int MSG_UNREGISTER_DEVICE = 513;
    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300000). mReceiver gives this delay to
     * disconnectInSleep when the screen turns off.
     */
    private static final long SCREEN_OFF_DISCONNECT_REQUEST_INTERVAL = 300000L;
    private static final long SERVICE_STOP_REQUEST_INTERVAL = 10000L;
    /**
     * Level stored when the server reports its cellular service as out of service; it replaces the
     * reported strength and equals the initial signalStrengthLevel of a new record.
     */
    private static final int SIGNAL_STRENGTH_LEVEL_OUT_OF_SERVICE = 255;
    private static final long WAIT_TIME_FOR_CREATING_CONINFO = 50L;
    private static final String XPERIALINK_WAKELOCK_TAG = "XperiaLinkClientWakeLock";
    private static final String XPERIALINK_WIFILOCK_TAG = "XperiaLinkClientWifiLock";
    private static final String SUB_TAG = "[" + XperiaLinkService.class.getSimpleName() + "] ";

    /**
     * Created once per service instance and returned from every onBind.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Registration in progress. It is replaced each time a start message is handled, and
     * stopRegistration stops it while its blocking start runs on the registration thread.
     */
    private DeviceRegistration mRegistration = null;
    private Handler mRegistrationHandler = null;
    private HandlerThread mRegistrationThread = null;
    private RegistrationHandlerCallback mRegistrationHandlerCallback =
            new RegistrationHandlerCallback();

    /**
     * Set by startRegistration before the start message is posted, and cleared by the registration
     * handler after DeviceRegistration.start returns, so it covers both the queued and the running
     * phase. startRegistration, stopRegistration and internalServiceStop all read it.
     */
    private AtomicBoolean mIsRegistrationOngoing = new AtomicBoolean(false);

    /** Control client instance. */
    private ControlClient mControlClient = null;
    /** Connected SSID client instance. */
    private ConnectedSsidClient mConnectedSsidClient = null;
    /**
     * Connect, disconnect, server-status, connected-SSID, unregister, stop-service and
     * auto-connect work all run on this one thread in posting order, so internalConnect and
     * internalDisconnect never run at the same time.
     */
    private Handler mControlHandler = null;
    private HandlerThread mControlThread = null;
    private ControlHandlerCallback mControlHandlerCallback = new ControlHandlerCallback();

    /**
     * Live link records keyed by device address. A ConcurrentHashMap lets the broadcast receivers
     * on the main thread, every handler thread and the loading threads read and replace entries
     * without a lock. Outside callers get clones from getConnectionInfo, while code in this class
     * changes the stored records directly.
     */
    private Map<String, ConnectionInfoImpl> mConnectionInfoMap = new ConcurrentHashMap<>();
    /**
     * Becomes true once the first load from shared preferences has filled the map. It is volatile
     * so that blockUntilConnectionInfosParsed, polling on another thread, sees the write and the
     * entries put before it.
     */
    private volatile boolean mIsConnectionInfosParsed = false;

    /** An instance for the device searcher. */
    private DeviceSearcher mDeviceSearcher = null;
    /**
     * Handler whose callback also listens for search results, so starts, stops and results all go
     * through DeviceSearcherHandlerCallback.
     */
    private Handler mDeviceSearcherHandler = null;
    private HandlerThread mDeviceSearcherThread = null;
    private DeviceSearcherHandlerCallback mDeviceSearcherHandlerCallback =
            new DeviceSearcherHandlerCallback();

    /**
     * Client that asks the server for mirroring permission and home-network status; its answers
     * arrive in ScreenMirroringListener.
     */
    private ScreenMirroringClient mScreenMirroring = null;
    private Handler mScreenMirroringHandler = null;
    private HandlerThread mScreenMirroringThread = null;
    private ScreenMirroringHandlerCallback mScreenMirroringHandlerCallback =
            new ScreenMirroringHandlerCallback();

    /** Flag for service stop status. */
    private boolean mWasStopServiceRequrested = false;

    /**
     * Listens for call status pushed by the server. The call server handler creates it, and
     * stopCallServer clears it; the control listener calls stopCallServer before each new start.
     */
    private CallServer mCallServer = null;
    /**
     * Handler for the call server.
     */
    private Handler mCallServerHandler = null;
    private HandlerThread mCallServerHandlerThread = null;
    /**
     * Answers the call server's lookups by IP address and by device address, and queues a contact
     * lookup for each call status change.
     */
    private CallServerCallback mCallServerCallback = new CallServerCallback();
    private CallServerHandlerCallback mCallServerHandlerCallback = new CallServerHandlerCallback();

    /** Contact client instance. */
    private ContactClient mContactClient = null;
    /**
     * Handler for the contact client.
     */
    private Handler mContactClientHandler = null;
    private HandlerThread mContactClientHandlerThread = null;
    private ContactClientHandlerCallback mContactClientHandlerCallback =
            new ContactClientHandlerCallback();
    /**
     * Holds the what code of the contact message being handled, or 0 when idle.
     * cancelGetContactPhoto cancels the client only when this is 3, so a photo cancel does not
     * abort a call or SMS lookup that is running.
     */
    private int mContactClientStatus = 0;

    /**
     * Set only while a call request runs on the call client thread and nulled when it ends, so
     * cancelCallClient, called from another thread, aborts just that running request.
     */
    private CallClient mCallClient = null;
    /**
     * Handler for the call client.
     */
    private Handler mCallClientHandler = null;
    private HandlerThread mCallClientHandlerThread = null;
    /** Common callback class. */
    private ClientCallback mClientCallback = new ClientCallback();
    private CallClientHandlerCallback mCallClientHandlerCallback = new CallClientHandlerCallback();

    /**
     * Same life cycle as mCallClient: set for the length of one SMS request and nulled after it,
     * which is how cancelSmsClient reaches the running request.
     */
    private SmsClient mSmsClient = null;
    /**
     * Handler for the Sms client.
     */
    private Handler mSmsClientHandler = null;
    private HandlerThread mSmsClientHandlerThread = null;
    private SmsClientHandlerCallback mSmsClientHandlerCallback = new SmsClientHandlerCallback();

    /**
     * SMS server started at state 11 on the port from the client status, and stopped when the last
     * link ends.
     */
    private SmsServer mSmsServer = null;
    /**
     * Handler for the Sms server.
     */
    private Handler mSmsServerHandler = null;
    private HandlerThread mSmsServerHandlerThread = null;
    /**
     * Gives the SMS server its lookups and forwards received messages to the contact thread.
     */
    private SmsServerCallback mSmsServerCallback = new SmsServerCallback();
    private SmsServerHandlerCallback mSmsServerHandlerCallback = new SmsServerHandlerCallback();

    /**
     * Set only while one wallpaper fetch runs; cancelWallpaperClient uses it to abort that fetch.
     */
    private WallpaperClient mWallpaperClient = null;
    /**
     * Handler for the Wallpaper client.
     */
    private Handler mWallpaperClientHandler = null;
    private HandlerThread mWallpaperClientHandlerThread = null;
    private WallpaperClientHandlerCallback mWallpaperClientHandlerCallback =
            new WallpaperClientHandlerCallback();

    /**
     * App-notification server started at state 11 with the port from the client status; it reports
     * posted notifications through mAppNotificationServerCallback.
     */
    private AppNotificationServer mAppNotificationServer = null;
    /**
     * Handler for the app notification server.
     */
    private Handler mAppNotificationServerHandler = null;
    private HandlerThread mAppNotificationServerHandlerThread = null;
    private AppNotificationServerCallback mAppNotificationServerCallback =
            new AppNotificationServerCallback();
    private AppNotificationServerHandlerCallback mAppNotificationServerHandlerCallback =
            new AppNotificationServerHandlerCallback();

    /**
     * Holds the app-notification client during a request; the change and sync branches null it
     * afterwards, and cancelAppNotificationClient uses it to abort a request.
     */
    private AppNotificationClient mAppNotificationClient = null;
    /**
     * Handler for the app notification client.
     */
    private Handler mAppNotificationClientHandler = null;
    private HandlerThread mAppNotificationClientHandlerThread = null;
    private AppNotificationClientHandlerCallback mAppNotificationClientHandlerCallback =
            new AppNotificationClientHandlerCallback();

    /**
     * Popup helpers created on first use. The popup methods check them against each other so that
     * an incoming-call popup takes priority over SMS and app popups.
     */
    private CallNotification mCallNotification = null;
    private RejectMessageWindow mRejectMessageWindow = null;
    private SmsNotification mSmsNotification = null;

    /**
     * Single callback slots for the UI. Each register call overwrites its slot, and the handler
     * threads read the slots without locking, so these callbacks run on handler threads.
     */
    private XperiaLinkCallRecordsCallback mCallRecordsCallback = null;
    private XperiaLinkConversationCallback mSmsConversationCallback = null;
    private XperiaLinkMessagingCallback mSmsMessagingCallback = null;
    private XperiaLinkContactInfoCallback mContactInfoCallback = null;
    private AppNotificationPopup mAppNotificationPopup = null;
    private XperiaLinkAppNotificationsCallback mAppNotificationsCallback = null;
    /** Reference object for XperiaLinkAutoConnect. */
    private XperiaLinkAutoConnect mAutoConnect = null;

    /**
     * Screen-bright wake lock held while a connect or disconnect is in progress. It is null when
     * PowerManager is unavailable, and the lock helpers then do nothing.
     */
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Address that caused the wake lock to be taken. startWakeLock acquires only while this is
     * null, and stopWakeLock releases only for a matching address, so one address owns the lock at
     * a time.
     */
    private String mConnectingDeviceAddress = null;

    /**
     * When true, the control listener holds back the state-5 and state-3 broadcasts for a new link
     * until the wallpaper handler has fetched the server's wallpaper, and that handler then sends
     * them.
     */
    private boolean mIsNotifyAfterGetWallpaper = false;

    /**
     * Address last reported as connected. The disconnect analytics, foreground stop and wake-lock
     * release in sendConnectionStateChangeBroadcast run only for a state-0 broadcast about this
     * address.
     */
    private String mConnectedDeviceAddress = null;

    /** Whether the call log / SMS hint can be shown. */
    private boolean mCanShowCalllogSmsHint = false;

    /** Setup status flag. */
    private boolean mIsSetup = false;

    /** True while waiting for Bluetooth to be enabled. */
    private boolean mIsPendingEnableBt = false;

    /**
     * -1 until the first display sink broadcast arrives, then the raw state extra from the latest
     * one.
     */
    private int mScreenMirroringState = -1;
    /** Target device address for screen mirroring. */
    private String mScreenMirroringDeviceAddr = null;

    /**
     * Monitor for internalConnect's wait, on the control thread, for Bluetooth to turn on;
     * mBtStateReceiver calls notifyAll on it from the main thread. Both sides synchronize on it,
     * as wait and notifyAll require.
     */
    private Object mBtObject = new Object();

    /** Connect from flag. */
    private int mConnectFrom = 0;

    /**
     * Start Screen Mirroring from XperiaLink
     **/
    private boolean mIsScreenMirroringStartFromXL = false;

    /** Screen mirroring start source. */
    private int mScreenMirroringStartFrom = 0;

    /**
     * Set when the sink reports state 1. The start handling for state 5 and the clean-up for state
     * 0 run only when this and mIsScreenMirroringStartFromXL are both set.
     */
    private boolean mStartScreenMirroringSearch = false;

    /**
     * Label for the mirroring analytics event. It is chosen from the link state and mode when
     * mirroring starts, and reused by the end timing at state 0.
     */
    private String mScreenMirroringGALabel = null;

    /**
     * Notification key to act on once mirroring starts. pendingIntentActionRequest sends it and
     * clears it, and a state-0 sink report after a session this service started clears it too.
     */
    private String mPendingIntentActionKey = null;

    /** Notification helper instance. */
    private XperiaLinkNotification mXperiaLinkNotification = null;

    /** Whether the current disconnect was caused by a timeout. */
    private boolean mIsConnectionTimeout = false;

    /**
     * Variable for Wifi perfomance
     */
    private WifiManager.WifiLock mWifiLock = null;

    /**
     * Watches Wi-Fi changes while a link runs over Wi-Fi (current modes 1 and 2) or over Bluetooth
     * (mode 0), and posts a disconnect when the link's Wi-Fi network is lost, removed or replaced.
     * It runs on the main thread, so it only posts work to the control handler.
     */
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
                // Only a record in state 3 whose current mode is 1 or 2 is checked here; records
                // in other states or on Bluetooth are left alone.
                if (connInfo != null
                        && (connInfo.getCurrentConnectionMode() == 1
                        || connInfo
                        .getCurrentConnectionMode() == 2)) {
                    // When the network drops, two separate checks can each post a disconnect:
                    // Wi-Fi switched off, or the link's SSID no longer in the configured list.
                    // disconnect removes a queued disconnect before it posts, so the second post
                    // replaces the first if the first has not run yet.
                    if (!networkInfo.isConnected()
                            && connInfo.state == 3) {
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
                        // A null SSID, as when none can be read, does not count as another
                        // network; only a readable name that differs from the link's SSID triggers
                        // the disconnect.
                        String ssid = XperiaLinkUtility.getCurrentSsid(getApplicationContext());
                        if (ssid != null && !connInfo.ssid.equals(ssid)) {
                            XlLog.w("connected to another network");
                            if (mControlClient != null) {
                                // Marks Wi-Fi as previously enabled on the control client and then
                                // disconnects. Both steps happen only when a control client
                                // exists; with no client this branch does nothing.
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

    /**
     * Ends a Wi-Fi link when a Wi-Fi Direct connection comes up on a device that cannot do screen
     * mirroring. On a device with mirroring support, a P2P connection is allowed to run beside the
     * link.
     */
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
                // networkInfo comes from the P2P broadcast extra. The disconnect needs all of
                // these: P2P connected, link state 3, current mode 1 or 2, no mirroring support,
                // and an existing control client.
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

    /**
     * Ends a link whose current mode is 0 when the Bluetooth PAN profile reports disconnected; a
     * missing state extra defaults to disconnected.
     */
    private BroadcastReceiver mBtPanStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "mBtPanStateReceiver onReceive: " + action);
            ConnectionInfoImpl connInfo =
                    getConnectingOrConnectedConnectionInfoImpl();
            if ("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                int newState = intent.getIntExtra(
                        BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (connInfo != null && connInfo.state == 3
                        && newState == BluetoothProfile.STATE_DISCONNECTED
                        && connInfo.getCurrentConnectionMode() == 0) {
                    disconnect();
                }
            }
        }
    };

    /**
     * Wakes internalConnect, which waits on mBtObject after asking Bluetooth to turn on, as soon
     * as the adapter reports STATE_ON. The pending flag means only an enable this service started
     * is answered.
     */
    private BroadcastReceiver mBtStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "mBtStateReceiver onReceive : " + action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                XlLog.d(SUB_TAG, "changed state to " + state);
                if (state == BluetoothAdapter.STATE_ON && mIsPendingEnableBt) {
                    XlLog.d(SUB_TAG, "bluetooth has been just enabled");
                    // Clearing the flag before notifying keeps a second STATE_ON broadcast from
                    // notifying again; notifyAll must run inside the monitor.
                    mIsPendingEnableBt = false;
                    synchronized (mBtObject) {
                        mBtObject.notifyAll();
                    }
                }
            }
        }
    };

    /**
     * Screen and user-switch events. Screen off schedules a delayed disconnect, screen on cancels
     * it, and moving this user to the background disconnects at once.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "onReceive: " + action);
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                ConnectionInfoImpl info = getConnectingOrConnectedConnectionInfoImpl();
                // Only a connecting or connected record with its timeout setting on schedules the
                // disconnect; with no such record nothing is scheduled.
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

    /**
     * Tracks the display sink state broadcast. When a session this service started reaches state
     * 5, it logs the start, sends any pending notification action and tells the app callback.
     * State 0 after such a session clears the flags, the pending key and the saved address. State
     * 1 arms the start handling.
     */
    private BroadcastReceiver mScreenMirroringReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "mScreenMirroringReceiver onReceive: " + action);
            if ("com.velnenor.tvout.wifidisplay.intent.action.WIFI_DISPLAY_SINK_STATE_CHANGED"
                    .equals(action)) {
                mScreenMirroringState = intent.getIntExtra(
                        "com.velnenor.tvout.wifidisplay.intent.extra.WIFI_DISPLAY_STATE",
                        -1);
                XlLog.d(SUB_TAG, "MirroringState : " + mScreenMirroringState);

                // The BT address extra is read only for states other than 0 and 1, so the last
                // target address survives the idle and searching reports and stays available to
                // internalConnect.
                if (mScreenMirroringState != 0
                        && mScreenMirroringState != 1) {
                    mScreenMirroringDeviceAddr = intent.getStringExtra(
                            "com.velnenor.tvout.wifidisplay.intent.extra.BT_DEVICE_ADDRESS");
                }
                if (mScreenMirroringState == 5) {
                    if (mIsScreenMirroringStartFromXL && mStartScreenMirroringSearch) {
                        // The label starts as not connected and changes only for a record in state
                        // 3 on mode 0 or mode 2; a connected record on mode 1 keeps the
                        // not-connected label.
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
                        // The event action names the start source: 0 in mScreenMirroringStartFrom
                        // means the device screen, and any other value means the app notification.
                        Analytics.getAnalyticsTracker(getApplicationContext())
                                .sendEvent("[Client] Screen Mirroring",
                                        mScreenMirroringStartFrom == 0
                                                ? "Screen Mirroring started from Device Screen"
                                                : "Screen Mirroring started from App Notifiation",
                                        mScreenMirroringGALabel, null);
                        Analytics.startUserTimings(getApplicationContext(),
                                "[Client] Screen Mirroring", "started", mScreenMirroringGALabel);
                        // A notification action saved with setPendingIntentActionKey is sent only
                        // now, after mirroring has started.
                        pendingIntentActionRequest();
                        if (mAppNotificationsCallback != null) {
                            mAppNotificationsCallback.onScreenMirroringStarted();
                        }
                    }
                } else if (mScreenMirroringState == 0) {
                    if (mIsScreenMirroringStartFromXL && mStartScreenMirroringSearch) {
                        mIsScreenMirroringStartFromXL = false;
                        mStartScreenMirroringSearch = false;
                        mPendingIntentActionKey = null;
                        // Clears the saved mirroring address on a background thread, so the
                        // receiver does not wait on the preference commit.
                        removeScreenMirroringAddressFromSharedPrefs();
                        if (mAppNotificationsCallback != null) {
                            mAppNotificationsCallback.onScreenMirroringFinished();
                        }
                    }
                    // The timing end runs for every state-0 report, including sessions not started
                    // from this service.
                    Analytics.endUserTimings(getApplicationContext(),
                            "[Client] Screen Mirroring", "started", mScreenMirroringGALabel);
                } else if (mScreenMirroringState == 1) {
                    mStartScreenMirroringSearch = true;
                }
                XlLog.d(SUB_TAG, "mScreenMirroringDeviceAddr : " + mScreenMirroringDeviceAddr);
            }
        }
    };

    /**
     * Turns a successful connected-SSID answer into the response broadcast with no error. Failures
     * are broadcast by internalGetServerConnectedSsid itself.
     */
    class ConnectedSsidClientListener implements ConnectedSsidClient.OnListener {
        @Override
        public void onGetServerConnectedSsid(String deviceAddress, HomeNetwork homeNetwork) {
            sendGetServerConnectedSsidRespBroadcast(deviceAddress, homeNetwork.serverConnectedSsid,
                    null);
        }
    }

    /** Listener for control client. */
    private ControlClientListener mControlClientListener = new ControlClientListener();
    /** Listener for connected ssid client. */
    private ConnectedSsidClientListener mConnectedSsidClientListener
            = new ConnectedSsidClientListener();
    private ScreenMirroringListener mScreenMirroringListener = new ScreenMirroringListener();

    /**
     * Builds every worker thread and handler before any receiver is registered, since the
     * receivers and the public calls post to those handlers. The record load then starts on its
     * own thread, so the first readers may block in blockUntilConnectionInfosParsed for up to
     * about five seconds.
     */
    @Override
    public void onCreate() {
        XlLog.d(SUB_TAG, "onCreate");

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
        // The handler callback is also the searcher's result listener, so search results come back
        // through onSearchResult.
        mDeviceSearcher = DeviceSearcher.getDeviceSearcher(this,
                mDeviceSearcherHandlerCallback);

        mScreenMirroringThread = new HandlerThread("ScreenMirroringHandlerThread");
        mScreenMirroringThread.start();
        mScreenMirroringHandler = new Handler(mScreenMirroringThread.getLooper(),
                mScreenMirroringHandlerCallback);
        mScreenMirroring = ScreenMirroringClient.getScreenMirroring(this);
        mScreenMirroring.setOnListener(mScreenMirroringListener);

        // Each helper starts one HandlerThread and builds its Handler. The public sync, send and
        // cancel calls post to these handlers, and several of them check the handler for null
        // first.
        startCallServerThread();
        startSmsServerThread();
        startContactClientThread();
        startCallClientThread();
        startSmsClientThread();
        startWallpaperClientThread();
        startAppNotificationServerThread();
        startAppNotificationClientThread();

        // Network and radio-state changes let mWiFiStateReceiver end a Wi-Fi link that lost its
        // network, or disable Wi-Fi networks again during a Bluetooth link.
        IntentFilter wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mWiFiStateReceiver, wifiIntentFilter);

        IntentFilter wifiP2PIntentFilter = new IntentFilter();
        wifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        registerReceiver(mWiFiP2PStateReceiver, wifiP2PIntentFilter);

        IntentFilter btPanIntentFilter = new IntentFilter();
        // The PAN action is matched by its string value rather than a public constant.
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

        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held, and
        // ON_AFTER_RELEASE resets the screen timeout when the lock is released. startWakeLock
        // takes the lock for the length of a connect or disconnect.
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(
                Context.POWER_SERVICE);
        if (pm != null) {
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, "XperiaLinkClientWakeLock");
        }

        // Parse the stored connection infos on another thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                createConnectionInfoListFromSharedPrefs();
                // Set after the whole map is filled, so a reader that sees true also sees every
                // entry. An empty preference list still sets it, and readers then find an empty
                // map.
                mIsConnectionInfosParsed = true;
            }
        }).start();
    }

    /**
     * Every start intent goes through handleIntent. START_NOT_STICKY tells the system not to
     * recreate the service after it is killed unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XlLog.d(SUB_TAG, "onStartCommand: " + startId + ": " + intent);

        handleIntent(intent);

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        XlLog.d(SUB_TAG, "onBind: " + intent);
        return mBinder;
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        XlLog.d(SUB_TAG, "onUnbind: " + intent);
        return true;
    }

    /**
     * Tears down in roughly the reverse order of onCreate. It stops registration, then unregisters
     * every receiver so no more events post to the handlers. It then quits the worker threads,
     * cancels clients and stops servers, and finally drops popups, auto connect, locks and
     * analytics.
     */
    @Override
    public void onDestroy() {
        XlLog.d(SUB_TAG, "onDestroy");

        // Returns false and does nothing when no registration is marked ongoing.
        stopRegistration();

        unregisterReceiver(mWiFiStateReceiver);
        unregisterReceiver(mWiFiP2PStateReceiver);
        unregisterReceiver(mBtPanStateReceiver);
        unregisterReceiver(mBtStateReceiver);
        unregisterReceiver(mReceiver);
        unregisterReceiver(mScreenMirroringReceiver);

        // quit() ends each looper, and messages still queued on it are not processed.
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
            mDeviceSearcherHandler.obtainMessage(DeviceSearcherHandlerCallback.MSG_STOP_DEVICE_SEARCH, null).sendToTarget();

            mDeviceSearcherThread.quit();
            try {
                // join waits at most 500 ms for the searcher thread to end, so destroy is not held
                // up by a searcher that is still busy.
                mDeviceSearcherThread.join(500);
            } catch (InterruptedException e) {
                XlLog.d(SUB_TAG, "DeviceSearcherThread is interrupted.");
            }
            mDeviceSearcherThread = null;
            mDeviceSearcher = null;
        }

        // Same bounded 500 ms wait for the mirroring thread before its client reference is
        // dropped.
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

        // Removes call and SMS popups and notifications while the helper objects are still set;
        // the helpers are nulled further down.
        removeCallSmsNotification();

        // Client cancels and server stops run before the threads stop, so a request blocked on one
        // of those threads can return before its looper is told to quit.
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

        // Passing the holder's own address makes the address check in stopWakeLock match, so any
        // held wake lock is released; with no holder the call does nothing.
        stopWakeLock(mConnectingDeviceAddress);

        stopWifiLock();

        Analytics.quit();
    }

    /**
     * The flag set here stops a second registration from being queued until the handler clears it
     * after DeviceRegistration.start returns. A second call in that window returns false, and
     * handleIntent turns that into an OPERATION_FAILURE broadcast. The UUID and key travel in
     * msg.obj as { uuid, secretKey }, the order in which the handler reads them back.
     */
    @Override
    public boolean startRegistration(String secretKey, String uuid) {
        XlLog.d(SUB_TAG, "startRegistration: " + uuid);
        boolean isSucceeded = true;

        if (!mIsRegistrationOngoing.get()) {
            mIsRegistrationOngoing.set(true);
            Object[] obj = new Object[] {uuid, secretKey};
            Message msg = mRegistrationHandler.obtainMessage(MSG_REGISTRATION_START, obj);
            msg.sendToTarget();
        } else {
            XlLog.d(SUB_TAG, "registration is already started");
            isSucceeded = false;
        }

        return isSucceeded;
    }

    /**
     * Acts only while the ongoing flag is set. The stop call ends the registration's blocking
     * start on the registration thread, and that handler sends the stopped broadcast if start
     * reports CANCELED.
     */
    @Override
    public boolean stopRegistration() {
        XlLog.d(SUB_TAG, "stopRegistration");
        boolean isSucceeded = true;

        if (mIsRegistrationOngoing.get()) {
            mRegistration.stop();
        } else {
            XlLog.d(SUB_TAG, "registration is already stopped");
            isSucceeded = false;
        }

        return isSucceeded;
    }

    /**
     * Drops any connect request still queued, so the newest target wins, then posts { address,
     * source } to the control thread. It always returns true; success or failure is reported later
     * through the connection state broadcast.
     */
    @Override
    public boolean connect(String deviceAddress, int connectFrom) {
        XlLog.d(SUB_TAG, "connect: " + deviceAddress);

        Object[] obj = new Object[] {deviceAddress, connectFrom};
        // Start connection ASAP.
        // So remove previous connection request, if it exsits.
        mControlHandler.removeMessages(MSG_CONTROL_CONNECT);
        mControlHandler.obtainMessage(MSG_CONTROL_CONNECT, obj).sendToTarget();

        return true;
    }

    /**
     * Posts a user disconnect (timeout flag false) after removing any queued disconnect. It
     * returns true at once, and the outcome is reported by state broadcasts.
     */
    @Override
    public boolean disconnect() {
        XlLog.d(SUB_TAG, "disconnect");

        mControlHandler.removeMessages(MSG_CONTROL_DISCONNECT);
        mControlHandler.obtainMessage(MSG_CONTROL_DISCONNECT, false)
                .sendToTarget();

        return true;
    }

    /**
     * Updates the live record right away and broadcasts the new name with that record, then writes
     * the name to shared preferences on a new thread so the caller does not wait for the commit.
     * Returns false for an unknown address, and throws for a null address or name.
     */
    @Override
    public boolean setConnectionName(String deviceAddress, final String name) {
        XlLog.d(SUB_TAG, "setConnectionName: " + name + " to " + deviceAddress);
        boolean ret = false;
        if (deviceAddress == null || name == null) {
            throw new IllegalArgumentException("invalid parameter to set connection name");
        }

        final ConnectionInfoImpl connInfo = mConnectionInfoMap.get(deviceAddress);
        if (connInfo != null) {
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

    /**
     * Accepts only skin ids 0, 1, 2 and 3; any other id throws, as does a null address. The
     * broadcast carries the new id itself, the record is updated next, and the id is saved to
     * preferences on a new thread.
     */
    @Override
    public boolean setWidgetSkin(String deviceAddress, final int skinId) {
        XlLog.d(SUB_TAG, "setWidgetSkin: " + deviceAddress + " : " + skinId);
        boolean ret = false;
        if (deviceAddress == null) {
            throw new IllegalArgumentException("invalid parameter");
        }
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

    /**
     * Waits for the initial load, then returns a clone so the caller cannot change the stored
     * record. Returns null for an unknown address and throws for a null one.
     */
    @Override
    public ConnectionInfo getConnectionInfo(String deviceAddress) {
        XlLog.d(SUB_TAG, "getConnectionInfo: " + deviceAddress);
        if (deviceAddress == null) {
            throw new IllegalArgumentException("invalid parameter to get connection info");
        }

        blockUntilConnectionInfosParsed();
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);

        return (connInfo != null) ? (ConnectionInfo) connInfo.clone() : null;
    }

    /**
     * Waits for the initial load, then copies every record by clone into a new list. The order
     * follows the map's iteration and is not fixed.
     */
    @Override
    public List<ConnectionInfo> getConnectionInfos() {
        XlLog.d(SUB_TAG, "getConnectionInfos");

        blockUntilConnectionInfosParsed();

        List<ConnectionInfo> tmpConnInfos = new ArrayList<ConnectionInfo>();
        Set<Map.Entry<String, ConnectionInfoImpl>> set = mConnectionInfoMap.entrySet();
        for (Map.Entry<String, ConnectionInfoImpl> entry : set) {
            ConnectionInfoImpl connInfo = entry.getValue();
            tmpConnInfos.add((ConnectionInfo) connInfo.clone());
        }
        return tmpConnInfos;
    }

    /**
     * Queues the removal on the control thread so that it cannot run in the middle of a connect or
     * disconnect.
     */
    @Override
    public void unregisterDevice(String deviceAddress) {
        XlLog.d(SUB_TAG, "unregisterDevice: " + deviceAddress);

        mControlHandler.obtainMessage(MSG_UNREGISTER_DEVICE, deviceAddress)
                .sendToTarget();
    }

    /**
     * Queues the reject on the call client thread, with the address and number in a Bundle. A null
     * address is ignored without notice, while a null number is passed through.
     */
    @Override
    public void rejectIncomingCall(String deviceAddress, String phoneNumber) {
        if (deviceAddress != null) {
            Bundle extras = new Bundle();
            extras.putString("device_address", deviceAddress);
            extras.putString("phone_number", phoneNumber);
            mCallClientHandler.obtainMessage(CallClientHandlerCallback.MSG_REJECT_CALL_REQUEST, extras)
                    .sendToTarget();
        }
    }

    /**
     * Needs both an address and a number; the message body may be null. The toast flag makes the
     * SMS handler show a success toast, and only for a result of SUCCEEDED.
     */
    @Override
    public void sendMessage(String deviceAddress, String phoneNumber, String message,
            boolean sendMessageToastRequired) {
        if (deviceAddress != null && phoneNumber != null) {
            Bundle extras = new Bundle();
            extras.putString("device_address", deviceAddress);
            extras.putString("sms_message", message);
            extras.putString("phone_number", phoneNumber);
            extras.putBoolean("send_message_toast_required", sendMessageToastRequired);
            mSmsClientHandler.obtainMessage(SmsClientHandlerCallback.MSG_SEND_SMS_REQUEST, extras).sendToTarget();
        }
    }

    /**
     * Queues a wallpaper fetch. The handler writes the wallpaper to storage and broadcasts an
     * update when the result has data.
     */
    @Override
    public void getWallpaper(String deviceAddress) {
        XlLog.d(SUB_TAG, "getWallpaper: " + deviceAddress);
        if (deviceAddress != null) {
            Bundle extras = new Bundle();
            extras.putString("device_address", deviceAddress);
            mWallpaperClientHandler.obtainMessage(WallpaperClientHandlerCallback.MSG_GET_WALL_PAPER, extras).sendToTarget();
        }
    }

    @Override
    public void registerCallRecordsCallback(XperiaLinkCallRecordsCallback callback) {
        mCallRecordsCallback = callback;
    }

    /**
     * Any non-null argument clears the slot, whichever callback is currently registered; a null
     * argument leaves the slot as it is. The other unregister methods below follow the same rule.
     */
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

    /**
     * Only the connecting or connected record is synced. A queued sync is removed before the new
     * one is posted, so a burst of calls leaves a single pending sync, and the type and value are
     * passed unchanged to the call client.
     */
    @Override
    public void syncCallRecords(int type, int value) {
        if (mCallClientHandler != null) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            XlLog.d(SUB_TAG, "syncCallRecords: " + connInfo);
            if (connInfo != null) {
                final Bundle extras = new Bundle();
                extras.putString("device_address", connInfo.deviceAddress);
                extras.putInt("type_records", type);
                extras.putInt("value_records", value);
                mCallClientHandler.removeMessages(CallClientHandlerCallback.MSG_SYNC_CALL_RECORDS);
                mCallClientHandler.obtainMessage(CallClientHandlerCallback.MSG_SYNC_CALL_RECORDS, extras)
                        .sendToTarget();
            }
        }
    }

    /**
     * Drops a queued sync and cancels the call client if a request is running. Reject requests
     * share mCallClient, so a running reject is cancelled as well.
     */
    @Override
    public void cancelSyncCallRecords() {
        if (mCallClientHandler != null) {
            mCallClientHandler.removeMessages(CallClientHandlerCallback.MSG_SYNC_CALL_RECORDS);
            cancelCallClient();
        }
    }

    /**
     * Same remove-then-post pattern as syncCallRecords, on the SMS client thread; the result
     * reaches the conversation callback.
     */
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
                mSmsClientHandler.removeMessages(SmsClientHandlerCallback.MSG_SYNC_SMS_CONVERSATION_LIST);
                mSmsClientHandler.obtainMessage(SmsClientHandlerCallback.MSG_SYNC_SMS_CONVERSATION_LIST, extras)
                        .sendToTarget();
            }
        }
    }

    /**
     * Cancels whatever SMS request is running, which may be a send or a read-status change rather
     * than the conversation sync.
     */
    @Override
    public void cancelSyncConversations() {
        if (mSmsClientHandler != null) {
            mSmsClientHandler.removeMessages(SmsClientHandlerCallback.MSG_SYNC_SMS_CONVERSATION_LIST);
            cancelSmsClient();
        }
    }

    /**
     * Requests the messages of one thread id for the current link; an older queued request for
     * messages is dropped first.
     */
    @Override
    public void syncMessages(int threadId) {
        if (mSmsClientHandler != null) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            XlLog.d(SUB_TAG, "syncMessages: " + connInfo);
            if (connInfo != null) {
                Bundle extras = new Bundle();
                extras.putString("device_address", connInfo.deviceAddress);
                extras.putInt("thread_id", threadId);
                mSmsClientHandler.removeMessages(SmsClientHandlerCallback.MSG_GET_SMS_MESSAGING_LIST);
                mSmsClientHandler.obtainMessage(SmsClientHandlerCallback.MSG_GET_SMS_MESSAGING_LIST, extras)
                        .sendToTarget();
            }
        }
    }

    @Override
    public void cancelSyncMessages() {
        if (mSmsClientHandler != null) {
            mSmsClientHandler.removeMessages(SmsClientHandlerCallback.MSG_GET_SMS_MESSAGING_LIST);
            cancelSmsClient();
        }
    }

    /**
     * The second array slot is null because a sync carries no notification info; the shared
     * handler branch reads that slot only for a change message.
     */
    @Override
    public void syncAppNotifications() {
        if (mAppNotificationClientHandler != null) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            XlLog.d(SUB_TAG, "syncAppNotifications: " + connInfo);
            if (connInfo != null) {
                Object[] appNotificationObject = new Object[] {
                        connInfo.deviceAddress,
                        null};
                mAppNotificationClientHandler.removeMessages(AppNotificationClientHandlerCallback.MSG_SYNC_APP_NOTIFICATIONS);
                mAppNotificationClientHandler.obtainMessage(AppNotificationClientHandlerCallback.MSG_SYNC_APP_NOTIFICATIONS, appNotificationObject)
                        .sendToTarget();
            }
        }
    }

    @Override
    public void cancelSyncAppNotifications() {
        if (mAppNotificationClientHandler != null) {
            mAppNotificationClientHandler.removeMessages(AppNotificationClientHandlerCallback.MSG_SYNC_APP_NOTIFICATIONS);
            cancelAppNotificationClient();
        }
    }

    /**
     * The key is held here until mirroring reaches state 5, when the mirroring receiver sends it
     * through pendingIntentActionRequest.
     */
    @Override
    public void setPendingIntentActionKey(String pendingIntentActionKey) {
        XlLog.d(SUB_TAG, "setPendingIntentActionKey : " + pendingIntentActionKey);
        mPendingIntentActionKey = pendingIntentActionKey;
    }

    @Override
    public String getPendingIntentActionKey() {
        return mPendingIntentActionKey;
    }

    /**
     * Sends the stored key only when a link exists, and clears it right after queuing so it is
     * acted on once. With no link, the key stays stored for a later call.
     */
    @Override
    public void pendingIntentActionRequest() {
        if (mAppNotificationClientHandler != null) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            XlLog.d(SUB_TAG, "pendingIntentActionRequest: " + mPendingIntentActionKey);
            if (connInfo != null && mPendingIntentActionKey != null) {
                Object[] appNotificationObject = new Object[] {
                        connInfo.deviceAddress,
                        mPendingIntentActionKey};
                mAppNotificationClientHandler.removeMessages(AppNotificationClientHandlerCallback.MSG_PENDING_INTENT_ACTION_REQ);
                mAppNotificationClientHandler.obtainMessage(AppNotificationClientHandlerCallback.MSG_PENDING_INTENT_ACTION_REQ, appNotificationObject)
                        .sendToTarget();
                mPendingIntentActionKey = null;
            }
        }
    }

    /**
     * Asks the server to flip whether notifications from one package are forwarded. A queued
     * toggle is replaced by the new one, so two quick toggles for different packages leave only
     * the second one queued.
     */
    @Override
    public void toggleAppsToNotifyRequest(String packageName) {
        if (null != mAppNotificationClientHandler) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            XlLog.d(SUB_TAG, "toggleAppsToNotifyRequest: " + packageName);
            if (connInfo != null) {
                Object[] appNotificationObject = {
                        connInfo.deviceAddress, packageName
                };
                mAppNotificationClientHandler
                        .removeMessages(AppNotificationClientHandlerCallback.MSG_TOGGLE_APPS_TO_NOTIFY_REQ);
                mAppNotificationClientHandler
                        .obtainMessage(AppNotificationClientHandlerCallback.MSG_TOGGLE_APPS_TO_NOTIFY_REQ,
                                appNotificationObject)
                        .sendToTarget();
            }
        }
    }

    /**
     * Asks the server to dismiss the notification with this key; as with the toggle, only the
     * newest queued cancel is kept.
     */
    @Override
    public void cancelNotification(String key) {
        if (null != mAppNotificationClientHandler) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            XlLog.d(SUB_TAG, "cancelNotification: " + key);
            if (connInfo != null) {
                Object[] appNotificationObject = {
                        connInfo.deviceAddress, key
                };
                mAppNotificationClientHandler
                        .removeMessages(AppNotificationClientHandlerCallback.MSG_CANCEL_NOTIFICATION_REQ);
                mAppNotificationClientHandler
                        .obtainMessage(AppNotificationClientHandlerCallback.MSG_CANCEL_NOTIFICATION_REQ,
                                appNotificationObject)
                        .sendToTarget();
            }
        }
    }

    @Override
    public void getContactInfo(String phoneNumber) {
    }

    /**
     * Queues a photo lookup for the number on the contact thread. An older queued photo lookup is
     * removed first, while queued call and SMS lookups, which use other what codes, stay in the
     * queue.
     */
    @Override
    public void getContactPhoto(String phoneNumber) {
        if (null != mContactClientHandler) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            XlLog.d(SUB_TAG, "getContactPhoto: " + connInfo);
            if (connInfo != null) {
                Bundle contactBundle = new Bundle();
                contactBundle.putString("device_address",
                        connInfo.deviceAddress);
                contactBundle.putString("phone_number", phoneNumber);
                // Remove 'get Contact Photo' Message that are already in Queue.
                mContactClientHandler.removeMessages(ContactClientHandlerCallback.MSG_LOG_GET_CONTACT_INFO);
                mContactClientHandler.obtainMessage(ContactClientHandlerCallback.MSG_LOG_GET_CONTACT_INFO,
                        contactBundle).sendToTarget();
            }
        }
    }

    /**
     * Removes a queued photo lookup, and cancels the client only while the contact thread is
     * running a photo lookup (status 3), so a running call or SMS lookup is not interrupted.
     */
    @Override
    public void cancelGetContactPhoto() {
        if (null != mContactClientHandler) {
            mContactClientHandler.removeMessages(ContactClientHandlerCallback.MSG_LOG_GET_CONTACT_INFO);
            if (mContactClientStatus == 3) {
                cancelContactClient();
            }
        }
    }

    /**
     * Sends read-status changes for the given messages. An older queued change is dropped, so its
     * messages are not sent unless they are included again. The handler logs a null or empty list
     * as an error.
     */
    @Override
    public void changeReadStatus(List<SmsMessage> messages) {
        if (null != mSmsClientHandler) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            XlLog.d(SUB_TAG, "changeReadStatus: " + connInfo);
            if (connInfo != null) {
                Object[] obj = {
                        connInfo.deviceAddress, messages
                };
                mSmsClientHandler.removeMessages(SmsClientHandlerCallback.MSG_GET_SMS_CHANGE_READ_STATUS);
                mSmsClientHandler.obtainMessage(SmsClientHandlerCallback.MSG_GET_SMS_CHANGE_READ_STATUS, obj)
                        .sendToTarget();
            }
        }
    }

    /**
     * Notification type 2 is the one the contact handler shows for an incoming SMS.
     */
    @Override
    public void removeSmsNotification() {
        if (null != mXperiaLinkNotification) {
            mXperiaLinkNotification.removeNotification(2);
        }
    }

    /**
     * Type 1 is the notification the contact handler shows for call status 2.
     */
    @Override
    public void removeMissedCallNotification() {
        if (null != mXperiaLinkNotification) {
            mXperiaLinkNotification
                    .removeNotification(1);
        }
    }

    /**
     * Type 3 is shown when a changed app notification arrives with info.
     */
    @Override
    public void removeAppNotification() {
        if (null != mXperiaLinkNotification) {
            mXperiaLinkNotification.removeNotification(3);
        }
    }

    /**
     * Changes the stored preferred mode, not the mode of a running link, and saves it on a new
     * thread; an unknown address is ignored.
     */
    @Override
    public void setConnectionMode(final int connectionMode, final String deviceAddress) {
        XlLog.d(SUB_TAG, "setConnectionMode : " + connectionMode);
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
        if (connInfo != null) {
            connInfo.connectionMode = connectionMode;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveConnectionModeToSharedPreferences(deviceAddress, connectionMode);
                }
            }).start();
        }
    }

    /**
     * Only records in mode 0 need a Bluetooth bond: for those it returns false when the bonded set
     * is empty or does not contain the device. Any other mode, and any unknown address, returns
     * true.
     */
    @Override
    public boolean existPairedDevice(String deviceAddress) {
        XlLog.d(SUB_TAG, "existPaiedDevice : " + deviceAddress);
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
        if (connInfo != null && connInfo.getConnectionMode() == 0) {
            BluetoothAdapterEx mBluetoothAdapter = BluetoothAdapterEx.getBluetoothAdapter();
            BluetoothDeviceEx device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
            XlLog.d(SUB_TAG, "getBondState : " + device.getBondState());

            Set<BluetoothDeviceEx> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices == null || pairedDevices.size() == 0 || !pairedDevices.contains(device)) {
                XlLog.d(SUB_TAG, "paired device is not exist");
                return false;
            }
        }
        return true;
    }

    /**
     * Reloads records from preferences on a new thread. Each stored address gets a new record
     * object put over the old one, so runtime fields such as state, IP and ports start again from
     * their defaults. Addresses missing from preferences are not removed. The flag is already true
     * after the first load, so readers do not wait for this reload.
     */
    @Override
    public void notifySharedPrefsUpdated() {
        XlLog.d(SUB_TAG, "notifySharedPrefsUpdated");
        new Thread(new Runnable() {
            @Override
            public void run() {
                createConnectionInfoListFromSharedPrefs();
                mIsConnectionInfosParsed = true;
            }
        }).start();
    }

    /**
     * Updates the record's home-network setting at once and saves it on a new thread; the value is
     * read on the next connect. onPutServerStatusResultUpdate may later override it from the
     * server's setting.
     */
    @Override
    public void allowHomeNetwork(final boolean enable, final String deviceAddress) {
        XlLog.d(SUB_TAG, "allowHomeNetwork : " + enable);
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
        if (connInfo != null) {
            connInfo.homeNetworkAllowed = enable;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveAllowedHomeNetworkToSharedPreferences(deviceAddress, enable);
                }
            }).start();
        }
    }

    /**
     * Controls whether a screen-off schedules a timed disconnect for this link; saved on a new
     * thread.
     */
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

    /**
     * Read by canShowNotificationPopup on API 23 and above; on older versions popups are shown
     * regardless of this setting.
     */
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

    /**
     * Posts the request to the mirroring thread, where a null address or start source stops it
     * before any broadcast.
     */
    @Override
    public void startScreenMirroring(String deviceAddress, int startFrom) {
        XlLog.d(SUB_TAG, "startScreenMirroring: " + deviceAddress + " : " + startFrom);
        Object[] obj = {
                deviceAddress, startFrom
        };
        mScreenMirroringHandler.obtainMessage(ScreenMirroringHandlerCallback.MSG_START_SCREEN_MIRRORING,
                obj).sendToTarget();
    }

    /**
     * Queues a permission query; the answer comes back through
     * ScreenMirroringListener.onScreenMirroringUpdate as a broadcast.
     */
    @Override
    public void getScreenMirroringPermission(String deviceAddress) {
        XlLog.d(SUB_TAG, "getScreenMirroringPermission: " + deviceAddress);
        mScreenMirroringHandler.obtainMessage(ScreenMirroringHandlerCallback.MSG_GET_SCREEN_MIRRORING_PERMISSION,
                deviceAddress).sendToTarget();
    }

    /**
     * Latest sink state seen by the mirroring receiver, or -1 if none has arrived.
     */
    @Override
    public int getScreenMirroringState() {
        return mScreenMirroringState;
    }

    @Override
    public String getScreenMirroringDeviceAddress() {
        return mScreenMirroringDeviceAddr;
    }

    /**
     * Saved on a new thread through the utility's preference helper.
     */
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

    /**
     * Used for the DISCONNECT intent, including the alarm from disconnectInSleep, which sets the
     * timeout extra to true. The flag later decides whether a timeout notification is shown when
     * the link reaches state 12.
     */
    private boolean disconnect(boolean isTimeout) {
        XlLog.d(SUB_TAG, "disconnect : " + isTimeout);
        mControlHandler.removeMessages(MSG_CONTROL_DISCONNECT);
        mControlHandler.obtainMessage(MSG_CONTROL_DISCONNECT, isTimeout).sendToTarget();
        return true;
    }

    /**
     * Asks the server, on the mirroring thread, whether its home network is available.
     * internalConnect uses this when the target is being mirrored, and the answer continues the
     * connect in onScreenMirroringHomeNetworkUpdate.
     */
    private void getHomeNetworkStatus(String deviceAddress) {
        XlLog.d(SUB_TAG, "getHomeNetworkStatus: " + deviceAddress);

        mScreenMirroringHandler.obtainMessage(
                ScreenMirroringHandlerCallback.MSG_GET_HOME_NETWORK_STATUS, deviceAddress).sendToTarget();
    }

    /**
     * The request goes to the search thread; a null address is rejected there with a warning.
     */
    private void startDeviceSearch(String deviceAddress) {
        XlLog.d(SUB_TAG, "startDeviceSearch: " + deviceAddress);
        mDeviceSearcherHandler.obtainMessage(DeviceSearcherHandlerCallback.MSG_START_DEVICE_SEARCH,
                deviceAddress).sendToTarget();
    }

    /**
     * A null address also drops queued start messages before the stop is posted, so a stop-all is
     * not followed by a search that was still queued; the handler then cancels every search.
     */
    private void stopDeviceSearch(String deviceAddress) {
        XlLog.d(SUB_TAG, "stopDeviceSearch: " + deviceAddress);
        if (null == deviceAddress) {
            mDeviceSearcherHandler.removeMessages(DeviceSearcherHandlerCallback.MSG_START_DEVICE_SEARCH);
        }
        mDeviceSearcherHandler.obtainMessage(DeviceSearcherHandlerCallback.MSG_STOP_DEVICE_SEARCH,
                deviceAddress).sendToTarget();
    }

    /**
     * A queued status request is replaced by this one; after it runs, the handler schedules the
     * next refresh one minute later.
     */
    private void getServerStatus(String deviceAddress) {
        XlLog.d(SUB_TAG, "getServerStatus: " + deviceAddress);
        mControlHandler.removeMessages(MSG_CONTROL_GET_SERVER_STATUS);
        mControlHandler.obtainMessage(MSG_CONTROL_GET_SERVER_STATUS, deviceAddress)
                .sendToTarget();
    }

    /**
     * A queued SSID request is replaced by this one; the work reads preferences directly, so it
     * does not depend on a live record.
     */
    private void getServerConnectedSsid(String deviceAddress) {
        XlLog.d(SUB_TAG, "getServerConnectedSsid: " + deviceAddress);
        mControlHandler.removeMessages(MSG_CONTROL_GET_CONNECTED_SSID);
        mControlHandler.obtainMessage(MSG_CONTROL_GET_CONNECTED_SSID, deviceAddress)
                .sendToTarget();
    }

    /**
     * A queued auto-connect request is replaced so that only one runs; internalAutoConnect then
     * skips if a link already exists.
     */
    private void startAutoConnect() {
        XlLog.d(SUB_TAG, "startAutoConnect");
        mControlHandler.removeMessages(MSG_START_AUTO_CONNECT);
        mControlHandler.obtainMessage(MSG_START_AUTO_CONNECT).sendToTarget();
    }

    /**
     * Dispatches start intents by action to the public methods. Actions are compared with equals
     * against string literals, so an unknown action does nothing except the stop scheduling at the
     * end. A null intent is ignored entirely.
     */
    private void handleIntent(Intent intent) {
        if (null != intent) {
            XlLog.d(SUB_TAG, "handleIntent: " + intent.getAction());
            final String action = intent.getAction();
            if ("com.sonyericsson.xperialink.client.action.START_REGISTRATION".equals(action)) {
                String secretKey = intent
                        .getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_SECRET_KEY");
                String uuid = intent.getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_UUID");
                // A refused start is reported at once as an OPERATION_FAILURE broadcast.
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
                // The reject is queued before the window is shown, and the window helper is
                // created on first use.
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

            // After any action other than stop, the first such intent schedules the 10-second stop
            // check. The flag stops more alarms from being set until internalServiceStop stops the
            // service or the service is destroyed. The stop action itself is left out, so its own
            // handling decides whether to reschedule.
            if (!mWasStopServiceRequrested &&
                    !"com.sonyericsson.xperialink.client.action.ACTION_STOP_SERVICE".equals(action)) {
                sendServiceStopPendingRequest();
                mWasStopServiceRequrested = true;
            }
        }
    }

    /**
     * A queued stop request is replaced, so at most one waits on the control thread.
     */
    private void stopServiceSelf() {
        XlLog.d(SUB_TAG, "stopServiceSelf");
        mControlHandler.removeMessages(MSG_SERVICE_STOP);
        mControlHandler.obtainMessage(MSG_SERVICE_STOP).sendToTarget();
    }

    /**
     * Sleeps in 50 ms steps until the load flag is set or the elapsed count passes 5000 ms. The
     * count is checked before each sleep, so with no load the loop runs 101 times and returns
     * after about 5050 ms, and callers then go on with whatever the map holds. It blocks the
     * calling thread, which for the public getters can be the main thread.
     */
    private void blockUntilConnectionInfosParsed() {
        final long TIME_OUT = 5000L;
        final long SLEEP_TIME = 50L;
        long elapaseTime = 0L;
        while (elapaseTime <= TIME_OUT && !mIsConnectionInfosParsed) {
            SystemClock.sleep(SLEEP_TIME);
            elapaseTime += SLEEP_TIME;
            XlLog.d(SUB_TAG, "blocked time: " + elapaseTime);
        }
    }

    /**
     * Reads the comma-separated address list and puts one record into the map for each address
     * that has a saved secret key. split with limit 0 drops trailing empty pieces, and an empty
     * piece at the front, as in ",AA", is skipped because an empty address gives null.
     */
    private void createConnectionInfoListFromSharedPrefs() {
        XlLog.d(SUB_TAG, "createConnectionInfoListFromSharedPrefs");
        String clustor =
                getSharedPreferences("xperia_link_paired_connections", 0)
                        .getString("cluster-device-address", "");
        String[] deviceAddresses = clustor.split(",", 0);
        // An empty list string splits into one empty piece, so the equals check catches it and
        // returns early.
        if (clustor.equals("") || deviceAddresses.length == 0) {
            XlLog.d(SUB_TAG, "no paired device in the shared preferences");
            return;
        }
        for (String deviceAddress : deviceAddresses) {
            ConnectionInfoImpl connInfo = getConnectionInfoImplFromSharedPrefs(deviceAddress);
            if (null != connInfo) {
                mConnectionInfoMap.put(deviceAddress, connInfo);
            }
        }
    }

    /**
     * Builds a new record, in state 0, from the per-address keys. Returns null for a null or empty
     * address, or when no secret key was saved. Missing keys fall back to per-key defaults: mode
     * 1, with home network, timeout and NAP present on, and the other flags off.
     */
    private ConnectionInfoImpl getConnectionInfoImplFromSharedPrefs(
            String deviceAddress) {
        XlLog.d(SUB_TAG,
                "getConnectionInfoImplFromSharedPreferences: " + deviceAddress);
        if (deviceAddress == null || "".equals(deviceAddress)) {
            return null;
        }
        SharedPreferences sp = getSharedPreferences("xperia_link_paired_connections", Context.MODE_PRIVATE);
        String connectionName = sp.getString("ConnectionName-"
                + deviceAddress, "");
        String productName = sp.getString("ProductName-"
                + deviceAddress, null);
        String uuid = sp.getString("UUID-" + deviceAddress,
                null);
        String secretKey = sp.getString("SecretKey-"
                + deviceAddress, null);
        int widgetSkinId = sp.getInt("WidgetSkin-"
                + deviceAddress, 0);
        boolean messagingAllowed = sp.getBoolean("messaging-"
                + deviceAddress, false);
        boolean callAllowed = sp.getBoolean("call-"
                + deviceAddress, false);
        boolean appNotificationsAllowed = sp.getBoolean("app-notifications-enabled-"
                +deviceAddress, false);
        boolean screenMirroringAllowed = sp.getBoolean("mirroring-"
                + deviceAddress, false);

        //versioning
        int majorVersion = sp.getInt("major-version-"
                + deviceAddress, 0);
        int minorVersion = sp.getInt("minor-version-"
                + deviceAddress, 0);
        // Major and minor are packed into one int with major in the high byte: major 2 and minor 3
        // give (2 << 8) + 3 = 515.
        int version = (majorVersion << 8) + minorVersion;

        boolean smsSupported = sp.getBoolean("sms-supported-"
                + deviceAddress, false);
        boolean callSupported = sp.getBoolean("call-supported-"
                + deviceAddress, false);
        boolean appNotificationsSupported = sp.getBoolean("app-notifications-supported-"
                +deviceAddress, false);
        boolean screenMirroringSupported = sp.getBoolean("screen-mirroring-supported-"
                +deviceAddress, false);

        //network information
        int connectionMode = sp.getInt("connection-mode-" + deviceAddress, 1);
        boolean btTetheringSupported = sp.getBoolean("bluetooth-tethering-supported-"
                + deviceAddress, false);
        boolean homeNetworkAllowed = sp.getBoolean("home-network-" + deviceAddress, true);
        boolean serverHomeNetworkAllowed = sp.getBoolean(
                "server-home-network-" + deviceAddress, false);

        boolean timeoutAllowed = sp.getBoolean("connection-timeout-" + deviceAddress, true);
        boolean notificationPopupAllowed =
            sp.getBoolean("notification-popup-" + deviceAddress, false);
        boolean isBtNapPresent = sp.getBoolean("bt-nap-present-" + deviceAddress, true);
        // A record without a saved key is treated as broken registration data and left out of the
        // map.
        if (secretKey == null) {
            XlLog.d(SUB_TAG, "invalid registration information is saved");
            return null;
        } else {

            XlLog.d(SUB_TAG, "majorVersion:" + majorVersion + " minorVersion:" + minorVersion + " version:" + version);
            ConnectionInfoImpl connInfo = new ConnectionInfoImpl(deviceAddress);
            connInfo.connectionName = connectionName;
            connInfo.productName = productName;
            connInfo.secretKey = secretKey;
            connInfo.uuid = uuid;
            connInfo.widgetSkinId = widgetSkinId;
            connInfo.messagingAllowed = messagingAllowed;
            connInfo.callAllowed = callAllowed;
            connInfo.appNotificationsAllowed = appNotificationsAllowed;
            connInfo.screenMirroringAllowed = screenMirroringAllowed;

            connInfo.version = version;
            connInfo.smsSupported = smsSupported;
            connInfo.callSupported = callSupported;
            connInfo.appNotificationsSupported = appNotificationsSupported;
            connInfo.screenMirroringSupported = screenMirroringSupported;
            connInfo.connectionMode = connectionMode;
            connInfo.btTetheringSupported = btTetheringSupported;
            connInfo.homeNetworkAllowed = homeNetworkAllowed;
            connInfo.serverHomeNetworkAllowed = serverHomeNetworkAllowed;
            connInfo.timeoutAllowed = timeoutAllowed;
            connInfo.notificationPopupAllowed = notificationPopupAllowed;
            connInfo.isBtNapPresent = isBtNapPresent;
            // Calls allowConnectionTimeout with the loaded value. That method looks the address up
            // in the map and, if a record is already there, sets its timeout flag and saves the
            // same value on a new thread.
            allowConnectionTimeout(timeoutAllowed, deviceAddress);
            return connInfo;
        }
    }

    /**
     * Writes every field of a record under keys suffixed with its address, and adds the address to
     * the list key if it is missing. Version keys are not written here; they are saved when a link
     * reaches state 11.
     */
    private void saveConnectionInfoToSharedPrefs(ConnectionInfoImpl connInfo) {
        XlLog.d(SUB_TAG, "saveRegistrationInfoToSharedPrefs: " + connInfo);
        SharedPreferences sp = getSharedPreferences("xperia_link_paired_connections", Context.MODE_PRIVATE);
        boolean isExisted = false;
        String clustor = sp.getString("cluster-device-address", "");
        String[] deviceAddresses = clustor.split(",", 0);
        if (deviceAddresses.length != 0) {
            for (String deviceAddress : deviceAddresses) {
                if (deviceAddress != null && deviceAddress.equals(connInfo.deviceAddress)) {
                    isExisted = true;
                    break;
                }
            }
        }
        Editor editor = sp.edit();
        if (!isExisted) {
            // The address is appended after a comma even when the list is empty, giving ",AA"; the
            // loader skips the empty first piece.
            editor.putString("cluster-device-address", clustor + "," + connInfo.getServerAddress());
        }
        String deviceAddress = connInfo.deviceAddress;
        editor.putString("ConnectionName-" + deviceAddress, connInfo.connectionName);
        editor.putString("ProductName-" + deviceAddress, connInfo.productName);
        editor.putString("SecretKey-" + deviceAddress, connInfo.secretKey);
        editor.putString("UUID-" + deviceAddress, connInfo.uuid);
        editor.putInt("WidgetSkin-" + deviceAddress, connInfo.widgetSkinId);
        editor.putBoolean("messaging-" + deviceAddress, connInfo.messagingAllowed);
        editor.putBoolean("call-" + deviceAddress, connInfo.callAllowed);
        editor.putBoolean("app-notifications-enabled-" + deviceAddress, connInfo.appNotificationsAllowed);
        editor.putBoolean("mirroring-" + deviceAddress, connInfo.screenMirroringAllowed);

        editor.putBoolean("sms-supported-" + deviceAddress, connInfo.smsSupported);
        editor.putBoolean("call-supported-" + deviceAddress, connInfo.callSupported);
        editor.putBoolean("app-notifications-supported-" + deviceAddress, connInfo.appNotificationsSupported);
        editor.putBoolean("screen-mirroring-supported-" + deviceAddress, connInfo.screenMirroringSupported);
        editor.putInt("connection-mode-" + deviceAddress, connInfo.connectionMode);
        editor.putBoolean("bluetooth-tethering-supported-" + deviceAddress, connInfo.btTetheringSupported);
        editor.putBoolean("home-network-" + deviceAddress, connInfo.homeNetworkAllowed);
        editor.putBoolean("server-home-network-" + deviceAddress, connInfo.serverHomeNetworkAllowed);
        editor.putBoolean("bt-nap-present-" + deviceAddress, connInfo.isBtNapPresent);
        editor.putBoolean("connection-timeout-" + deviceAddress, connInfo.timeoutAllowed);
        editor.putBoolean("notification-popup-" + deviceAddress, connInfo.notificationPopupAllowed);

        // commit writes synchronously and blocks the calling thread, here the registration thread.
        editor.commit();
    }

    /**
     * Rebuilds the address list without the removed address and deletes every per-address key,
     * including the version keys. Each kept address is followed by a comma, so removing A from
     * "A,B" stores "B,", which split reads back as just B. The settings file also loses the
     * auto-connect address when it matches, and loses the mirroring dialog and address keys
     * whatever the device.
     */
    private void removeRegisteredDeviceFromSharedPrefs(String deviceAddress) {
        XlLog.d(SUB_TAG, "removeConnectionDeviceFromSharedPrefs: "
                + deviceAddress);
        SharedPreferences sp = getSharedPreferences("xperia_link_paired_connections", Context.MODE_PRIVATE);
        String clustor = sp.getString("cluster-device-address", "");
        String[] deviceAddresses = clustor.split(",", 0);
        String tempClustor = "";
        if (deviceAddresses.length != 0) {
            StringBuilder sb = new StringBuilder();
            for (String tempAddress : deviceAddresses) {
                if (!deviceAddress.equals(tempAddress)) {
                    sb.append(tempAddress + ",");
                }
            }
            tempClustor = sb.toString();
        }
        Editor editor = sp.edit();
        editor.putString("cluster-device-address", tempClustor);
        editor.remove("ConnectionName-" + deviceAddress);
        editor.remove("ProductName-" + deviceAddress);
        editor.remove("WidgetSkin-" + deviceAddress);
        editor.remove("SecretKey-" + deviceAddress);
        editor.remove("UUID-" + deviceAddress);
        editor.remove("messaging-" + deviceAddress);
        editor.remove("call-" + deviceAddress);
        editor.remove("mirroring-" + deviceAddress);
        editor.remove("app-notifications-enabled-" + deviceAddress);
        editor.remove("major-version-" + deviceAddress);
        editor.remove("minor-version-" + deviceAddress);
        editor.remove("sms-supported-" + deviceAddress);
        editor.remove("call-supported-" + deviceAddress);
        editor.remove("screen-mirroring-supported-" + deviceAddress);
        editor.remove("app-notifications-supported-" + deviceAddress);
        editor.remove("connection-mode-" + deviceAddress);
        editor.remove("bluetooth-tethering-supported-" + deviceAddress);
        editor.remove("home-network-" + deviceAddress);
        editor.remove("server-home-network-" + deviceAddress);
        editor.remove("bt-nap-present-" + deviceAddress);
        editor.remove("connection-timeout-" + deviceAddress);
        editor.remove("notification-popup-" + deviceAddress);
        editor.commit();

        sp = getSharedPreferences("xperia_link_settings", Context.MODE_PRIVATE);
        editor = sp.edit();
        String autoConnectDeviceAddress = sp.getString("auto_connect_device_address", "");
        if (deviceAddress.equals(autoConnectDeviceAddress)) {
            editor.remove("auto_connect_device_address");
        }
        editor.remove("screen_mirroring_dialog_checked");
        editor.remove("screen_mirroring_device_address");
        editor.commit();
    }


    /**
     * Runs on a background thread started by setConnectionName, so the blocking commit only holds
     * that thread.
     */
    private void saveConnectionNameToSharedPrefs(String deviceAddress, String connectionName) {
        XlLog.d(SUB_TAG, "saveConnectionNameToSharedPrefs: " + deviceAddress + " : " + connectionName);
        SharedPreferences sp = getSharedPreferences("xperia_link_paired_connections", Context.MODE_PRIVATE);
        String key = "ConnectionName-" + deviceAddress;
        Editor editor = sp.edit();
        editor.putString(key, connectionName);
        editor.commit();
    }

    /**
     * Runs on a background thread started by setWidgetSkin; only the skin key for this address
     * changes.
     */
    private void saveWidgetSkinToSharedPrefs(String deviceAddress, int skinId) {
        XlLog.d(SUB_TAG, "saveWidgetSkinToSharedPrefs; " + deviceAddress + " : " + skinId);
        SharedPreferences sp = getSharedPreferences("xperia_link_paired_connections", Context.MODE_PRIVATE);
        String key = "WidgetSkin-" + deviceAddress;
        Editor editor = sp.edit();
        editor.putInt(key, skinId);
        editor.commit();
    }

    /**
     * Runs on a background thread after a mirroring session starts; state 0 later removes the key
     * again.
     */
    private void saveScreenMirroringAddressToSharedPrefs(String screenMirroringAddress) {
        XlLog.d(SUB_TAG, "saveScreenMirroringAddressToSharedPrefs: " + screenMirroringAddress);
        SharedPreferences sp = getSharedPreferences("xperia_link_settings", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("screen_mirroring_device_address", screenMirroringAddress);
        editor.commit();
    }

    /**
     * The removal runs on a new thread so the mirroring receiver, on the main thread, does not
     * wait for the commit.
     */
    private void removeScreenMirroringAddressFromSharedPrefs() {
        XlLog.d(SUB_TAG, "removeScreenMirroringAddressFromSharedPrefs");
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = XperiaLinkServiceImpl.this.getSharedPreferences("xperia_link_settings", Context.MODE_PRIVATE);
                Editor editor = sp.edit();
                editor = sp.edit();
                editor.remove("screen_mirroring_device_address");
                editor.commit();
            }
        }).start();
    }

    /**
     * Scans the records and matches each one's server address instead of calling map.get, so it
     * finds a record even if its map key differs from its address. Returns null for a null or
     * unknown address, and returns the live record, not a copy.
     */
    private ConnectionInfoImpl getConnectionInfoImpl(String deviceAddress) {
        XlLog.d(SUB_TAG, "getConnectionInfoImpl: " + deviceAddress);
        if (deviceAddress == null) {
            return null;
        }

        Set<Map.Entry<String, ConnectionInfoImpl>> set = mConnectionInfoMap.entrySet();
        Iterator<Map.Entry<String, ConnectionInfoImpl>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, ConnectionInfoImpl> e = it.next();
            ConnectionInfoImpl value = e.getValue();
            if (value != null && deviceAddress.equals(value.getServerAddress())) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the first record in state 2, 3 or 5, the states this class counts as connecting or
     * connected; if more than one matches, which one is returned depends on map order. It does not
     * wait for the initial load, so it can return null just after onCreate.
     */
    private ConnectionInfoImpl getConnectingOrConnectedConnectionInfoImpl() {
        XlLog.d(SUB_TAG, "getConnectedConnectionInfoImpl");
        Set<Map.Entry<String, ConnectionInfoImpl>> set = mConnectionInfoMap.entrySet();
        for (Map.Entry<String, ConnectionInfoImpl> e : set) {
            ConnectionInfoImpl value = e.getValue();
            if (value.state == 2 || value.state == 3
                    || value.state == 5) {
                return value;
            }
        }
        return null;
    }


	/**
	 * Same state test as getConnectingOrConnectedConnectionInfoImpl, reporting only whether a
	 * match exists.
	 */
	private boolean hasConnectingOrConnectedConnection() {
		boolean ret = false;
		Set<Map.Entry<String, ConnectionInfoImpl>> set = mConnectionInfoMap
				.entrySet();
		for (Map.Entry<String, ConnectionInfoImpl> e : set) {
			ConnectionInfoImpl connInfo = e.getValue();
			if (connInfo != null
					&& (connInfo.state == 2
							|| connInfo.state == 3 || connInfo.state == 5)) {
				ret = true;
				break;
			}
		}
		XlLog.d(SUB_TAG, "hasConnectingOrConnectedConnection: " + ret);
		return ret;
	}

    /**
     * The already-registered flag tells receivers whether an existing record was replaced rather
     * than a new device added.
     */
    private void sendRegistrationCompleteBroadcast(String deviceAddress, boolean alreadyRegisteredDevice) {
        XlLog.d(SUB_TAG, "sendRegistrationCompleteBroadcast: " + deviceAddress);
        Intent intent = new Intent(
                "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REGISTRATION_COMPLETED");
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
        if (alreadyRegisteredDevice) {
            intent.putExtra("com.sonyericsson.xperialink.EXTRA_REGISTRATION_UPDATE_ALREADY_REGISTERED_DEVICE", true);
        } else {
            intent.putExtra("com.sonyericsson.xperialink.EXTRA_REGISTRATION_UPDATE_ALREADY_REGISTERED_DEVICE", false);
        }
        sendBroadcast(intent);
    }

	private void sendRegistrationStopBroadcast() {
		XlLog.d(SUB_TAG, "sendRegistrationStopBroadcast");
		Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_REGISTRATION_STOPPED");
		sendBroadcast(intent);
	}

    /**
     * The cast selects the Parcelable overload of putExtra for the error value.
     */
    private void sendRegistrationFailBroadcast(RegistrationError reason) {
        XlLog.d(SUB_TAG, "sendRegistrationFailBroadcast: " + reason);
        Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_REGISTRATION_FAILED");
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_REGISTRATION_ERROR", (Parcelable) reason);
        sendBroadcast(intent);
    }

	/**
	 * Shorthand for a state broadcast without an error extra.
	 */
	private void sendConnectionStateChangeBroadcast(String deviceAddress,
			int connectionState) {
		sendConnectionStateChangeBroadcast(deviceAddress, connectionState, null);
	}

    /**
     * Sends the state broadcast, limited to this package, with a cloned record, then runs side
     * effects by state. State 3 records the connected address, releases the wake lock and logs
     * connect analytics. State 0 for the connected address logs the disconnect, leaves the
     * foreground and releases the wake lock. Whatever the state, if no record is left connecting
     * or connected, notifications are removed and every client and server is stopped.
     */
    private void sendConnectionStateChangeBroadcast(String deviceAddress,
            int connectionState, ConnectionError connectionError) {
        XlLog.d(SUB_TAG, "sendConnectionStateChangeBroadcast: " + deviceAddress
                + " : " + connectionState);
        // Blocks until the initial load and returns a clone, so the extra shows the record as it
        // is at this moment; it is null for an unknown address.
        ConnectionInfo connInfo = getConnectionInfo(deviceAddress);
        Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED");
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE", connectionState);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO", connInfo);
        intent.setPackage(getPackageName());
        if (connectionError != null) {
            intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_ERROR", (Parcelable) connectionError);
        }
        sendBroadcast(intent);
        if (connectionState == 3) {
            mConnectedDeviceAddress = deviceAddress;
            // The wake lock taken for the connect is released once the link is connected.
            stopWakeLock(deviceAddress);
            String hitName = "Connect from activity";
            if (mConnectFrom == 1) {
                hitName = "Connect from widget";
            } else if (mConnectFrom == 2) {
                hitName = "Auto Connect";
            }
            Analytics.getAnalyticsTracker(getApplicationContext()).
                    sendEvent("[Client] Connect", "Connect", hitName, null);
            Analytics.getAnalyticsTracker(getApplicationContext()).
                    sendEvent("[Client] Multi User", "Multi user", XperiaLinkUtility.getUserSerialNo(), null);
            Analytics.sendAutoConnectSettingEvent(getApplicationContext(), deviceAddress);
            Analytics.sendHomeNetworkSettingEvent(getApplicationContext(), deviceAddress);
            Analytics.sendConnectionModeEvent(getApplicationContext(), connInfo.getCurrentConnectionMode());
            Analytics.endUserTimings(getApplicationContext(), "[Client] Connection", "disconnected", null);
            Analytics.startUserTimings(getApplicationContext(), "[Client] Connection", "connected", null);
        } else if (connectionState == 0) {
            // Only a disconnect of the address recorded as connected stops the foreground; a
            // failed connect to another address leaves the running link alone.
            if(mConnectedDeviceAddress != null && mConnectedDeviceAddress.equals(deviceAddress)) {
                String hitName = "Disconnected user";
                if (connectionError != null) {
                    hitName = "Disconnected error";
                }
                Analytics.getAnalyticsTracker(getApplicationContext()).
                        sendEvent("[Client] Disconnect", "Disconnected", hitName, null);
                Analytics.endUserTimings(getApplicationContext(), "[Client] Disconnect", "disconnecting", null);
                Analytics.endUserTimings(getApplicationContext(), "[Client] Connection", "connected", null);
                Analytics.startUserTimings(getApplicationContext(), "[Client] Connection", "disconnected", null);
                stopServiceForeground();
                stopWakeLock(deviceAddress);
                mConnectedDeviceAddress = null;
            }
        }
        // This clean-up runs after every state broadcast, so a state 4 for the last link, or an
        // error broadcast for a device that never connected, also stops the servers when nothing
        // else is active.
        ConnectionInfoImpl connectingOrConnectedConnInfo = getConnectingOrConnectedConnectionInfoImpl();
        if (connectingOrConnectedConnInfo == null) {
            removeNotification(4);
            removeNotification(0);
            removeCallSmsNotification();
            cancelClient();
            stopServer();
        }
    }

	/**
	 * Sends the same state-changed action as sendConnectionStateChangeBroadcast but skips its
	 * per-state side effects. Instead it puts the service in the foreground and records the
	 * address as connected. It is used for state 5, before state 3 is broadcast.
	 */
	private void sendWifiConnectionStateBroadcast(String deviceAddress,
			int connectionState) {
		XlLog.d(SUB_TAG, "sendWifiConnectionStateBroadcast: " + deviceAddress
				+ " : " + connectionState);
		Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED");
		intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
		intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE", connectionState);
		intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO", getConnectionInfo(deviceAddress));
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		startServiceForeground(deviceAddress);

        mConnectedDeviceAddress = deviceAddress;
    }

    private void sendConnectionNameChangeBroadcast(
            String deviceAddress, String connectionName, ConnectionInfo connectionInfo) {
        XlLog.d(SUB_TAG, "sendConnectionNameChangeBroadcast: " + deviceAddress + " : " + connectionName);
        Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED");
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_NAME", connectionName);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO", connectionInfo);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Send Widget changed broadcast.
     * @param deviceAddress target device address.
     * @param skinId Skin id value.
     */
    private void sendWidgetSkinChangedBroadcast(
            final String deviceAddress, final int skinId) {
        XlLog.d(SUB_TAG, "sendWidgetSkinChangedBroadcast: " + deviceAddress + " : " + skinId);
        Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_WIDGET_SKIN_CHANGED");
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_WIDGET_SKIN", skinId);
        sendBroadcast(intent);
    }

    /**
     * Send ACTION_XPERIA_LINK_DEVICE_UNREGISTERED Broadcast.
     * @param deviceAddress Device address
     */
    private void sendDeviceUnregisteredBroadcast(
            final String deviceAddress) {
        XlLog.d(SUB_TAG, "sendDeviceUnregisteredBroadcast: " + deviceAddress);
        Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED");
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
        sendBroadcast(intent);
    }

    /**
     * Send broadcast for response of getting the server status.
     * @param serverAddress target device address
     * @param callAllowed true if Telephony Call is allowed.
     * @param messagingAllowed true if Messaging is allowed.
     * @param appNotificationsAllowed true if Application Notifications is allowed.
     * @param screenMirroringAllowed true if Screen Mirroring is allowed.
     * @param batteryLevel battery level of the server.
     * @param batteryBeingCharged true if the battery is being charged.
     * @param signalStrengthLevel signal strength indication
     */
    private void sendGetServerStatusRespBroadcast(
            final String serverAddress,
            final boolean callAllowed,
            final boolean messagingAllowed,
            final boolean appNotificationsAllowed,
            final boolean screenMirroringAllowed,
            final int batteryLevel,
            final boolean batteryBeingCharged,
            final int signalStrengthLevel) {
        XlLog.d(SUB_TAG, "sendGetServerStatusRespBroadcast: " + serverAddress
                + ":  callAllowed: " + callAllowed
                + " messagingAllowed: " + messagingAllowed
                + " screenMirroringAllowed: " + screenMirroringAllowed
                + " appNotificationsAllowed: " + appNotificationsAllowed);
        XlLog.d(SUB_TAG, "sendGetServerStatusRespBroadcast: " + serverAddress
                + ":  batteryBeingCharged: " + batteryBeingCharged
                + " batteryLevel: " + batteryLevel
                + " signalStrengthLevel: " +  signalStrengthLevel);
        // Writes the reported values into the live record before sending it, so later
        // getConnectionInfo calls also return them; nothing is sent for an unknown address.
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(serverAddress);
        if (connInfo != null) {
            Intent respAction = new Intent("com.sonyericsson.xperialink.client.action.GET_SERVER_STATUS_RESP");
            connInfo.callAllowed = callAllowed;
            connInfo.messagingAllowed = messagingAllowed;
            connInfo.appNotificationsAllowed = appNotificationsAllowed;
            connInfo.screenMirroringAllowed = screenMirroringAllowed;
            connInfo.batteryBeingCharged = batteryBeingCharged;
            connInfo.batteryLevel = batteryLevel;
            connInfo.signalStrengthLevel = signalStrengthLevel;
            respAction.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO", connInfo);
            respAction.setPackage(getPackageName());
            sendBroadcast(respAction);
        }
    }

    /**
     * Send broadcast for response of getting the server connected ssid.
     * @param serverAddress target device address
     * @param serverConnectedSsid server connected ssid
     * @param error the error if any
     */
    private void sendGetServerConnectedSsidRespBroadcast(
            final String serverAddress,
            final String serverConnectedSsid,
            final ConnectionError error) {
        // On failure it is sent with a null SSID and an error; on success the listener sends an
        // SSID and a null error. Receivers can tell the two apart by the error extra.
        XlLog.d(SUB_TAG, "sendGetServerConnectedSsidRespBroadcast: " + serverAddress
                + ":  serverConnectedSsid: " + serverConnectedSsid);
        Intent respAction = new Intent("com.sonyericsson.xperialink.client.action.ACTION_SERVER_CONNECTED_SSID_RESP");
        respAction.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", serverAddress);
        respAction.putExtra("com.sonyericsson.xperialink.client.EXTRA_SERVER_CONNECTED_SSID", serverConnectedSsid);
        respAction.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_ERROR", (Parcelable) error);
        sendBroadcast(respAction);
    }

    /**
     * Helper method to send search result broadcast.
     * @param deviceAddress device address of target BT device.
     * @param isFound true if found else false.
     */
    private void sendSearchResultBroadcast(String deviceAddress, boolean isFound) {
        // Reports a search outcome for any address; onSearchResult always reports an address with
        // no record as not found.
        Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_DEVICE_SEARCH_RESP");
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.sonyericsson.xperialink.client.EXTRA_DEVICE_FOUND", isFound);
        sendBroadcast(intent);
    }

    /**
     * Helper method to start screen mirroring.
     * @param deviceAddress device address of target WFD device.
     * @param startFrom Screen Mirroring start source.
     */
    private void sendStartScreenMirroringBroadcast(final String deviceAddress,
            final int startFrom) {
        // Records the start source for the analytics event sent when the sink reaches state 5,
        // then takes the start path of the overload below by passing a null result.
        mScreenMirroringStartFrom = startFrom;
        sendStartScreenMirroringBroadcast(deviceAddress, null);
    }

    /**
     * Helper method to start screen mirroring, or to send the error broadcast.
     * @param deviceAddress device address of target WFD device.
     * @param result error result, or null to start screen mirroring.
     */
    private void sendStartScreenMirroringBroadcast(final String deviceAddress,
            final ScreenMirroringClient.MirroringResult result) {
        // A non-null result means an earlier step failed, and only the error is broadcast. A null
        // result sets the display device type to 1 and starts the session; if setting the type
        // fails, the error broadcast reports mirroring as not available. On success the session is
        // marked as started here and the target address is saved on a new thread.
        XlLog.d(SUB_TAG, "sendScreenMirroringBroadcast : " + deviceAddress + " : " + result);
        if (result != null) {
            Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_SCREEN_MIRRORING_ERROR");
            intent.putExtra("ErrorMsg", result);
            sendBroadcast(intent);
        } else {
            WfdManagerEx mgr = WfdManagerEx.getManager(getApplicationContext());
            if (!mgr.setDeviceType(1)) {
                XlLog.d(SUB_TAG, "failed setDeviceType");
                Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_SCREEN_MIRRORING_ERROR");
                intent.putExtra("ErrorMsg",
                        ScreenMirroringClient.MirroringResult.SCREEN_MIRRORING_NOT_AVAILABLE);
                sendBroadcast(intent);
            } else {
                mIsScreenMirroringStartFromXL = true;
                mgr.start(deviceAddress);
                XlLog.d(SUB_TAG, "wfdManager start");
                // Save the address off the calling thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        XperiaLinkServiceImpl.this.saveScreenMirroringAddressToSharedPrefs(deviceAddress);
                    }
                }).start();
            }
        }
    }

    /**
     * Returns true if the specified address is the paired device.
     * @param serverAddress target device address
     * @return true if the specified address is the paired device.
     */
    private boolean isPairedDevice(String serverAddress) {
        // Waits for the initial load, so a connect right after service creation does not see an
        // empty map and report the device as not paired.
        blockUntilConnectionInfosParsed();

        ConnectionInfoImpl connInfo = getConnectionInfoImpl(serverAddress);
        return connInfo != null;
    }

    /**
     * Helper method to start Connect.
     * @param deviceAddress target device mac address.
     * @param connectFrom The start source.
     */
    private void internalConnect(final String deviceAddress, final int connectFrom) {
        // Runs on the control thread. An unknown address fails with NOT_PAIRED_DEVICE. A record
        // already past states 0 and 1 only has its state broadcast again, and in state 3 its
        // control client is made sure of and told the client is active. Otherwise any other active
        // link is torn down, the location permission and Bluetooth pairing are checked for the
        // source, and the record moves to state 2 before the control client connects or a
        // home-network check is sent.
        if (!isPairedDevice(deviceAddress)) {
            sendConnectionStateChangeBroadcast(deviceAddress, 0,
                    ConnectionError.NOT_PAIRED_DEVICE);
        } else {
            // Uses map.get by key here, while isPairedDevice matched by server address; the two
            // agree when keys equal addresses, as they do for records loaded from preferences or
            // registered.
            ConnectionInfoImpl connInfo = mConnectionInfoMap.get(deviceAddress);
            XlLog.d(SUB_TAG, "internalConnect: " + connInfo + " : " + connectFrom);
            if (connInfo != null) {
                mIsSetup = false;
                // Source 3 marks the connect as part of setup. Setup connects skip the connecting
                // timing, and the hint saved on the first status reply uses the flag.
                if (connectFrom == 3) {
                    mIsSetup = true;
                }
                if (!mIsSetup) {
                    Analytics.startUserTimings(getApplicationContext(), "[Client] Connect",
                            "connecting", null);
                }
                String secretKey = connInfo.secretKey;
                // States other than 0 and 1 mean a link for this record is already in progress or
                // up, so no new connect starts.
                if (connInfo.state != 0 && connInfo.state != 1) {
                    sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state);
                    if (connInfo.state == 3) {
                        if (mControlClient == null) {
                            mControlClient = ControlClient.getControlClient(this, deviceAddress, secretKey);
                            mControlClient.setOnListener(mControlClientListener);
                        }
                        mControlClient.putClientStatus(true);
                    }
                } else {
                    // Only one control client exists, so a new link first ends any record still
                    // connecting (states 2 or 5, through cancelConnect) or connected (through
                    // disconnect), marking it 4 and broadcasting that. The client reference is
                    // then dropped even when no active record was found.
                    if (mControlClient != null) {
                        ConnectionInfoImpl tmpConnInfo = getConnectingOrConnectedConnectionInfoImpl();
                        if (tmpConnInfo != null) {
                            XlLog.d(SUB_TAG, "Connecting/Connected device is existed");
                            int state = tmpConnInfo.state;
                            tmpConnInfo.state = 4;
                            sendConnectionStateChangeBroadcast(tmpConnInfo.deviceAddress,
                                    4);
                            if (state == 2 || state == 5) {
                                mControlClient.cancelConnect();
                            } else {
                                mControlClient.disconnect();
                            }
                        }
                        mControlClient = null;
                    }
                    // Connection mode 1 needs the location permission
                    if (connInfo.getConnectionMode() == 1
                            && Build.VERSION.SDK_INT >= 23
                            && getApplicationContext().checkSelfPermission(
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        // On API 23 and above, mode 1 without coarse location permission stops
                        // here. Widget and auto connects get their own errors; a connect from any
                        // other source returns with no broadcast, leaving the record in its
                        // earlier state.
                        if (connectFrom == 1) {
                            sendConnectionStateChangeBroadcast(deviceAddress, 0,
                                    ConnectionError.WIDGET_CONNECTION_FAILED_WITH_PERMISSION);
                        } else if (connectFrom == 2) {
                            sendConnectionStateChangeBroadcast(deviceAddress, 0,
                                    ConnectionError.AUTO_CONNECTION_FAILED);
                        }
                    } else {
                        // Enable Bluetooth first when connecting from the widget
                        if (connectFrom == 1) {
                            // The wait below happens on the control thread, so mBtStateReceiver
                            // can still run on the main thread and notify it. After a timeout or
                            // an interrupt the connect goes on whether or not Bluetooth came up.
                            final BluetoothAdapterEx mBluetoothAdapter =
                                    BluetoothAdapterEx.getBluetoothAdapter();
                            if (!mBluetoothAdapter.isEnabled()) {
                                // Wait up to 10 seconds for Bluetooth to be enabled
                                mBluetoothAdapter.enable();
                                synchronized (mBtObject) {
                                    try {
                                        XlLog.d(SUB_TAG, "waiting for bluetooth enabled...");
                                        mIsPendingEnableBt = true;
                                        mBtObject.wait(10000L);
                                    } catch (InterruptedException e) {
                                        XlLog.d(SUB_TAG, "interrupted : ", e);
                                    }
                                }
                                mIsPendingEnableBt = false;
                            }
                        }
                        // Widget and auto connections fail when Bluetooth pairing is needed
                        // but the device isn't paired
                        if ((connectFrom == 1
                                || connectFrom == 2)
                                && !existPairedDevice(deviceAddress)
                                && XperiaLinkUtility.isBtPairingNeeded()) {
                            // When pairing is needed and the device is not bonded, widget and auto
                            // connects fail with a source-specific error instead of continuing.
                            // Other sources skip this check.
                            if (connectFrom == 1) {
                                sendConnectionStateChangeBroadcast(deviceAddress, 0,
                                        ConnectionError.WIDGET_CONNECTION_FAILED);
                            } else if (connectFrom == 2) {
                                sendConnectionStateChangeBroadcast(deviceAddress, 0,
                                        ConnectionError.AUTO_CONNECTION_FAILED);
                            }
                        } else {
                            // State 2 is broadcast before the control client connects, so
                            // listeners see connecting even if the connect fails at once.
                            mCanShowCalllogSmsHint = false;
                            mConnectFrom = connectFrom;
                            connInfo.state = 2;
                            sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state);
                            XlLog.d(SUB_TAG, "mScreenMirroringDeviceAddr : "
                                    + mScreenMirroringDeviceAddr);
                            // The connect waits for a home-network check when a widget or activity
                            // connect targets a mode-1 record whose device is the current
                            // mirroring target while the sink is not idle. Without home network
                            // allowed, that case fails with SCREEN_MIRRORING_CONNECTED. All other
                            // cases connect directly.
                            if (!((connectFrom == 1
                                    || connectFrom == 0)
                                    && connInfo.connectionMode
                                    == 1
                                    && deviceAddress.equals(mScreenMirroringDeviceAddr)
                                    && mScreenMirroringState != 0)) {
                                // A running search for this address is stopped first, and a wake
                                // lock is taken for the length of the connect; it is released when
                                // state 3 is broadcast or when this address disconnects.
                                stopDeviceSearch(deviceAddress);
                                mControlClient = ControlClient.getControlClient(this, deviceAddress, secretKey);
                                mControlClient.setOnListener(mControlClientListener);
                                mControlClient.connect(connInfo.connectionMode,
                                        connInfo.homeNetworkAllowed,
                                        connInfo.btTetheringSupported,
                                        connInfo.isBtNapPresent);
                                startWakeLock(deviceAddress);
                            } else {
                                if (connInfo.homeNetworkAllowed) {
                                    getHomeNetworkStatus(deviceAddress);
                                } else {
                                    connInfo.state = 0;
                                    sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state,
                                            ConnectionError.SCREEN_MIRRORING_CONNECTED);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Helper method to start Disconnect.
     * @param isTimeout true if the disconnect is caused by a timeout.
     */
    private void internalDisconnect(boolean isTimeout) {
        // Ends the connecting or connected record. Without a control client it returns at once,
        // whatever the records say. States 2 and 5 are cancelled; any other active state is
        // disconnected, with the timeout flag saved for the state-12 handling. In both cases the
        // record is marked 4 and a wake lock is held until the final state arrives.
        ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
        XlLog.d(SUB_TAG, "internalDisconnect: " + connInfo + " : isTimeout : " + isTimeout);
        if (mControlClient == null) {
            return;
        }
        if (connInfo != null) {
            if (connInfo.state == 2 || connInfo.state == 5) {
                connInfo.state = 4;
                sendConnectionStateChangeBroadcast(connInfo.deviceAddress, connInfo.state);
                mControlClient.cancelConnect();
            } else {
                connInfo.state = 4;
                sendConnectionStateChangeBroadcast(connInfo.deviceAddress, connInfo.state);
                Analytics.startUserTimings(getApplicationContext(), "[Client] Disconnect",
                        "disconnecting", null);
                mIsConnectionTimeout = isTimeout;
                mControlClient.disconnect();
            }
            startWakeLock(connInfo.deviceAddress);
        }
    }

    /**
     * Helper method to get the server status.
     * @param deviceAddress device address of target device.
     */
    private void internalGetServerStatus(String deviceAddress) {
        // Runs a blocking status fetch only when the address is paired, the control client targets
        // it, and the record is connected. On success over a Wi-Fi link it compares the current
        // SSID with the link's: a mismatch uses up one keep-alive step and a match resets the
        // counter. A failure also uses up one step. When reduceKeepAliveCounter returns false, the
        // record drops to 0 and a state broadcast tells why.
        XlLog.d(SUB_TAG, "internalGetServerStatus: " + deviceAddress);
        if (!isPairedDevice(deviceAddress)) {
            XlLog.d(SUB_TAG, "the given address is not paired.");
        } else if (mControlClient == null
                || !mControlClient.getTargetDevice().equals(deviceAddress)) {
            XlLog.d(SUB_TAG, "not ready to get server status.");
        } else {
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
            if (connInfo == null || connInfo.state == 3) {
                ControlClient.ControlResult result = ControlClient.ControlResult.OTHER_ERROR;
                result = mControlClient.getServerStatus();
                // The record is looked up again after the blocking fetch, since the map entry may
                // have been replaced or removed while it ran.
                connInfo = getConnectionInfoImpl(deviceAddress);
                if (connInfo != null) {
                    if (result == ControlClient.ControlResult.SUCCEEDED) {
                        // On a Wi-Fi connection, count down the keep-alive while the SSID differs
                        if (connInfo.state == 3
                                && (connInfo.currentConnectionMode
                                == 1
                                || connInfo.currentConnectionMode
                                == 2)) {
                            String currentSsid =
                                    XperiaLinkUtility.getCurrentSsid(getApplicationContext());
                            if (!connInfo.ssid.equals(currentSsid)) {
                                if (!mControlClient.reduceKeepAliveCounter()) {
                                    connInfo.state = 0;
                                    sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state);
                                }
                            } else {
                                mControlClient.resetKeepAliveCounter();
                            }
                        }
                    } else {
                        XlLog.d(SUB_TAG, "failed to get server status: " + result);
                        if (connInfo.state == 3) {
                            if (!mControlClient.reduceKeepAliveCounter()) {
                                connInfo.state = 0;
                                // The failure reason picks the error: Bluetooth not available maps
                                // to a suddenly closed Bluetooth link, a Bluetooth timeout maps to
                                // an establish timeout, and anything else maps to a suddenly
                                // closed Wi-Fi link.
                                if (result == ControlClient.ControlResult.BLUETOOTH_NOT_AVAILABLE) {
                                    sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state,
                                            ConnectionError.BLUETOOTH_CONNECTION_SUDDENLY_CLOSED);
                                } else if (result == ControlClient.ControlResult.BLUETOOTH_CONNECT_TIMEOUT) {
                                    sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state,
                                            ConnectionError.BLUETOOTH_CONNECTION_ESTABLISH_TIMEOUT);
                                } else {
                                    sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state,
                                            ConnectionError.WIFI_CONNECTION_SUDDENLY_CLOSED);
                                }
                            }
                        }
                    }
                }
            } else {
                XlLog.w("connection already dismissed: " + deviceAddress);
            }
        }
    }

    /**
     * Helper method to get the server connected ssid.
     * @param deviceAddress device address of target device.
     */
    private void internalGetServerConnectedSsid(String deviceAddress) {
        // Reads the record straight from shared preferences, so it works for a device with no live
        // record and without waiting for the load. The ConnectedSsidClient call blocks; success is
        // sent by the listener, and any other result is broadcast as a Bluetooth establish timeout
        // with a null SSID.
        ConnectionInfoImpl connInfo = getConnectionInfoImplFromSharedPrefs(deviceAddress);
        if (connInfo == null) {
            XlLog.d(SUB_TAG, "internalGetServerConnectedSsid: connInfo == null");
        } else {
            String secretKey = connInfo.secretKey;
            mConnectedSsidClient = ConnectedSsidClient.getConnectedSsidClient(
                    this, deviceAddress, secretKey);
            mConnectedSsidClient.setOnListener(mConnectedSsidClientListener);
            ConnectedSsidClient.ConnectedSsidResult result = mConnectedSsidClient.getServerConnectedSsid();
            if (ConnectedSsidClient.ConnectedSsidResult.SUCCEEDED != result) {
                XlLog.d(SUB_TAG, "internalGetServerConnectedSsid: " + result);
                sendGetServerConnectedSsidRespBroadcast(deviceAddress, null,
                        ConnectionError.BLUETOOTH_CONNECTION_ESTABLISH_TIMEOUT);
            }
        }
    }

    /**
     * Helper method to start auto connect when no connection is ongoing.
     */
    private void internalAutoConnect() {
        // Skips when any link is connecting or connected; otherwise keeps the auto-connect
        // instance so that internalServiceStop and onDestroy can check and cancel it.
        XlLog.d(SUB_TAG, "internalAutoConnect");
        if (hasConnectingOrConnectedConnection()) {
            return;
        }
        mAutoConnect = XperiaLinkAutoConnect.getInstance();
        mAutoConnect.autoConnect(this);
    }

    /**
     * Helper method to unregister a device.
     * @param deviceAddress device address of target BT device.
     */
    private void internalUnregisterDevice(final String deviceAddress) {
        // A record in state 3 or 5 is disconnected first, and a missing control client is created
        // just to send that disconnect. The record is set to 0 before the call and no state
        // broadcast is sent; instead the foreground, notifications, auto connect, popups, clients
        // and servers are torn down directly. The record is then removed whatever its state, and
        // the preference clean-up runs on a new thread.
        XlLog.d(SUB_TAG, "internalUnregisterDevice: " + deviceAddress);
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
        if (connInfo != null &&
                (connInfo.state == 3 || connInfo.state == 5)) {
            if (mControlClient == null) {
                mControlClient = ControlClient.getControlClient(this, deviceAddress, connInfo.secretKey);
            }
            connInfo.state = 0;
            mControlClient.disconnect();
            stopServiceForeground();
            removeNotification(4);
            removeNotification(0);
            mControlClient = null;
            if (mAutoConnect != null) {
                mAutoConnect.cancel();
                mAutoConnect = null;
            }
            removeCallSmsNotification();
            cancelClient();
            stopServer();
        }
        mConnectionInfoMap.remove(deviceAddress);
        stopWakeLock(deviceAddress);
        sendDeviceUnregisteredBroadcast(deviceAddress);
        WallpaperUtil.removeWallpaper(this, deviceAddress);

        new Thread(new Runnable() {
            @Override
            public void run() {
                XperiaLinkServiceImpl.this.removeRegisteredDeviceFromSharedPrefs(deviceAddress);
            }
        }).start();
    }

    /**
     * Helper method to stop service by myself.
     */
    private void internalServiceStop() {
        // Stops the service only when every record is in state 0 or 1 and no registration, device
        // search or auto connect is running. Otherwise it sets a new 10-second alarm, so the check
        // repeats until the service is idle.
        XlLog.d(SUB_TAG, "internalServiceStop");
        boolean stop = true;
        Set<Map.Entry<String, ConnectionInfoImpl>> set = mConnectionInfoMap.entrySet();
        Iterator<Map.Entry<String, ConnectionInfoImpl>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ConnectionInfoImpl> entry = iterator.next();
            ConnectionInfoImpl connInfo = entry.getValue();
            if (connInfo != null && connInfo.state != 0 && connInfo.state != 1) {
                stop = false;
                break;
            }
        }
        boolean autoConnectOnGoing = false;
        if (mAutoConnect != null) {
            autoConnectOnGoing = mAutoConnect.isRunning();
        }

        if (stop && !mIsRegistrationOngoing.get() && !mDeviceSearcher.isSearching()
                && !autoConnectOnGoing) {
            stopSelf();
            mWasStopServiceRequrested = false;
        } else {
            XlLog.d(SUB_TAG, "  don't stop service by myself at this time");
            sendServiceStopPendingRequest();
        }
    }

    /**
     * Fetches the contact photo for a phone number from the server.
     * @param connInfo connection information of the server.
     * @param phoneNumber phone number of the contact.
     * @return the decoded photo, or null if none.
     */
    private Bitmap internalGetContactPhoto(ConnectionInfoImpl connInfo, String phoneNumber) {
        // Blocking fetch run on the contact thread. The client is kept in mContactClient while it
        // runs, so cancelContactClient can abort it from another thread. Returns null when the
        // record is null, the request fails, or the photo is empty; the port is the contact port
        // stored at state 11.
        Bitmap contactPhoto = null;
        if (connInfo != null) {
            String secretKey = connInfo.secretKey;
            String deviceAddress = connInfo.deviceAddress;
            int portNumber = connInfo.serverContactWifiPortNumber;
            ContactClient.Contact contact = new ContactClient.Contact();
            mContactClient = ContactClient.getInstance(getApplicationContext(), deviceAddress, secretKey);
            ClientUtil.Result contactResult = mContactClient.getContactInfo(
                    phoneNumber,
                    portNumber,
                    contact,
                    mClientCallback);
            if (contactResult == ClientUtil.Result.SUCCEEDED &&
                    contact.photo != null && contact.photo.length > 0) {
                BitmapFactory.Options bitmapOpt = new BitmapFactory.Options();
                contactPhoto = BitmapFactory.decodeByteArray(contact.photo,
                        0, contact.photo.length, bitmapOpt);
            }
            mContactClient = null;
        }
        return contactPhoto;
    }

    /**
     * Show notification.
     * @param ntfType notification type.
     * @param deviceAddress device address.
     */
    private void showNotification(final int ntfType, final String deviceAddress) {
        // Creates the notification helper on first use and passes it a cloned record. Getting the
        // clone waits for the initial load, and the clone is null for an unknown address.
        XlLog.d(SUB_TAG, "showNotification: " + ntfType);
        if (mXperiaLinkNotification == null) {
            mXperiaLinkNotification = new XperiaLinkNotification(this);
        }
        ConnectionInfo connectionInfo = getConnectionInfo(deviceAddress);
        mXperiaLinkNotification.showNotification(ntfType, connectionInfo);
    }

    private void removeNotification(int ntfType) {
        XlLog.d(SUB_TAG, "removeNotification: " + ntfType);

        if (mXperiaLinkNotification != null) {
            mXperiaLinkNotification.removeNotification(ntfType);
            if (ntfType == 0) {
                // Type 0 also disposes the notification helper.
                mXperiaLinkNotification.dispose();
                mXperiaLinkNotification = null;
            }
        }
    }

    /**
     * Notification id 1 carries the battery and signal content built from a cloned record;
     * sendWifiConnectionStateBroadcast calls this when a link reaches state 5.
     */
    private void startServiceForeground(String deviceAddress) {
        XlLog.d(SUB_TAG, "startServiceForeground: " + deviceAddress);

        if (mXperiaLinkNotification == null) {
            mXperiaLinkNotification = new XperiaLinkNotification(this);
        }

        ConnectionInfo connInfo = getConnectionInfo(deviceAddress);
        startForeground(1,
                mXperiaLinkNotification.getBatteryAndSignalNotification(connInfo));
    }

    /**
     * Passing true removes the foreground notification as well as leaving the foreground state.
     */
    private void stopServiceForeground() {
        XlLog.d(SUB_TAG, "stopServiceForeground");
        stopForeground(true);
    }

    /**
     * Schedules or sends a GET_SERVER_STATUS intent to this service, but only while the record is
     * in state 3, which is what ends the one-minute refresh loop after a disconnect. With a delay
     * it sets an alarm at elapsedRealtime plus the delay: 200 ms after state 11, or 60000 ms after
     * each fetch. The same action, component and request code 0 give an equal PendingIntent, so
     * setting it again replaces the earlier alarm.
     */
    private void sendRefreshServerStatusRequest(String deviceAddress, long delayTime) {
        XlLog.d(SUB_TAG, "sendRefreshServerStatusRequest: " + deviceAddress);
        blockUntilConnectionInfosParsed();
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
        if (connInfo != null && connInfo.state == 3) {
            XlLog.d(SUB_TAG, "  connection is still lived");
            Intent intent = new Intent(this, XperiaLinkServiceImpl.class);
            intent.setAction("com.sonyericsson.xperialink.client.action.GET_SERVER_STATUS");
            intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
            if (delayTime > 0) {
                // Send command after a specified delay.
                PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                long triggetAtTime = SystemClock.elapsedRealtime() + delayTime;
                AlarmManagerEx alarmManager = AlarmManagerEx.getManager(this);
                alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME, triggetAtTime, pendingIntent);
            } else {
                // Send command immediately.
                startService(intent);
            }
        } else {
            XlLog.d(SUB_TAG, "  connection has been already disconnected");
            XlLog.d(SUB_TAG, "  not request to refresh server status");
        }
    }

    /**
     * Send the request to get the server wallpaper.
     * @param deviceAddress Device address of the connection.
     */
    private void sendWallpaperRequest(String deviceAddress) {
        // Sends the wallpaper action to this service through startService instead of posting
        // directly, so it passes through handleIntent like any other request; only a record in
        // state 3 gets one.
        XlLog.d(SUB_TAG, "sendWallpaperRequest: " + deviceAddress);
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
        if (connInfo != null && connInfo.state == 3) {
            // Send command immediately.
            Intent intent = new Intent(this, XperiaLinkServiceImpl.class);
            intent.setAction("com.sonyericsson.xperialink.client.action.GET_SERVER_WALL_PAPER");
            intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
            startService(intent);
        }
    }

    /**
     * Sets a one-shot alarm 10 seconds ahead that sends ACTION_STOP_SERVICE back to this service.
     * Calling it again builds an equal PendingIntent, which replaces the earlier alarm rather than
     * adding a second one.
     */
    private void sendServiceStopPendingRequest() {
        XlLog.d(SUB_TAG, "sendServiceStopRequest");
        Intent intent = new Intent(this, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.client.action.ACTION_STOP_SERVICE");
        // Stop service after the specified delay.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        long triggetAtTime = SystemClock.elapsedRealtime() + 10000L;
        AlarmManagerEx alarmManager = AlarmManagerEx.getManager(this);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggetAtTime, pendingIntent);
    }

    /**
     * Compares each configured network's SSID string with the given one exactly; a null list
     * counts as not configured.
     */
    private boolean isTargetWifiNetworkConfigured(String ssid) {
        XlLog.d(SUB_TAG, "isTargetWifiNetworkConfigured: " + ssid);
        boolean result = false;
        WifiManagerEx wifiManager = WifiManagerEx.getWifiManager(this);
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();

        // Loop through the list of configured Wi-Fi networks.
        if (configurations != null) {
            for (WifiConfiguration config : configurations) {
                if (config != null && config.SSID != null) {
                    if (config.SSID.equals(ssid)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the first record whose server Wi-Fi IP equals the address. The servers use it to map
     * an incoming request's source IP to a device; a null address matches nothing.
     */
    private ConnectionInfoImpl getConnectionInfoImplFromIpAddress(String ipAddress) {
        ConnectionInfoImpl connectionInfoImpl = null;
        Set<Map.Entry<String, ConnectionInfoImpl>> set = mConnectionInfoMap.entrySet();

        for (Map.Entry<String, ConnectionInfoImpl> entry : set) {
            ConnectionInfoImpl connInfo = entry.getValue();
            if (connInfo == null) {
                continue;
            }

            XlLog.d(SUB_TAG, "connInfo.serverWifiIpAdress :" + connInfo.serverWifiIpAddress);
            XlLog.d(SUB_TAG, "ipAddress :" + ipAddress);

            if (ipAddress != null && ipAddress.equals(connInfo.serverWifiIpAddress)) {
                connectionInfoImpl = connInfo;
                break;
            }
        }

        return connectionInfoImpl;
    }

    /**
     * Each start helper makes a named HandlerThread and binds a Handler with its callback to that
     * thread's looper, so the callback runs on that thread.
     */
    private void startCallServerThread() {
        XlLog.d(SUB_TAG, "startCallServerThread");
        mCallServerHandlerThread = new HandlerThread("CallServerHandlerThread");
        mCallServerHandlerThread.start();
        mCallServerHandler = new Handler(mCallServerHandlerThread.getLooper(), mCallServerHandlerCallback);
    }

    private void startSmsServerThread() {
        XlLog.d(SUB_TAG, "startSmsServerThread");
        mSmsServerHandlerThread = new HandlerThread("SmsServerHandlerThread");
        mSmsServerHandlerThread.start();
        mSmsServerHandler = new Handler(mSmsServerHandlerThread.getLooper(), mSmsServerHandlerCallback);
    }

    private void startContactClientThread() {
        XlLog.d(SUB_TAG, "startContactClientThread");
        mContactClientHandlerThread = new HandlerThread("ContactClientHandlerThread");
        mContactClientHandlerThread.start();
        mContactClientHandler = new Handler(mContactClientHandlerThread.getLooper(), mContactClientHandlerCallback);
    }

    private void startCallClientThread() {
        XlLog.d(SUB_TAG, "startCallClientThread");
        mCallClientHandlerThread = new HandlerThread("CallClientHandlerThread");
        mCallClientHandlerThread.start();
        mCallClientHandler = new Handler(mCallClientHandlerThread.getLooper(), mCallClientHandlerCallback);
    }

    private void startSmsClientThread() {
        XlLog.d(SUB_TAG, "startSmsClientThread");
        mSmsClientHandlerThread = new HandlerThread("SmsClientHandlerThread");
        mSmsClientHandlerThread.start();
        mSmsClientHandler = new Handler(mSmsClientHandlerThread.getLooper(), mSmsClientHandlerCallback);
    }

    private void startWallpaperClientThread() {
        XlLog.d(SUB_TAG, "startWallpaperClientThread");
        mWallpaperClientHandlerThread = new HandlerThread("mWallpaperClientHandlerThread");
        mWallpaperClientHandlerThread.start();
        mWallpaperClientHandler = new Handler(mWallpaperClientHandlerThread.getLooper(),
                mWallpaperClientHandlerCallback);
    }

    private void startAppNotificationServerThread() {
        XlLog.d(SUB_TAG, "startAppNotificationServerThread");
        mAppNotificationServerHandlerThread = new HandlerThread("AppNotificationServerHandlerThread");
        mAppNotificationServerHandlerThread.start();
        mAppNotificationServerHandler = new Handler(mAppNotificationServerHandlerThread.getLooper(),
                mAppNotificationServerHandlerCallback);
    }

    private void startAppNotificationClientThread() {
        XlLog.d(SUB_TAG, "startAppNotificationClientThread");
        mAppNotificationClientHandlerThread = new HandlerThread("AppNotificationClientHandlerThread");
        mAppNotificationClientHandlerThread.start();
        mAppNotificationClientHandler = new Handler(mAppNotificationClientHandlerThread.getLooper(),
                mAppNotificationClientHandlerCallback);
    }

    /**
     * Each stop helper quits the thread, dropping queued messages, and nulls the handler; public
     * calls that check the handler for null then stop posting.
     */
    private void stopCallServerThread() {
        if (mCallServerHandlerThread != null) {
            mCallServerHandlerThread.quit();
            mCallServerHandlerThread = null;
            mCallServerHandler = null;
        }
    }

    private void stopSmsServerThread() {
        if (mSmsServerHandlerThread != null) {
            mSmsServerHandlerThread.quit();
            mSmsServerHandlerThread = null;
            mSmsServerHandler = null;
        }
    }

    private void stopContactClientThread() {
        if (mContactClientHandlerThread != null) {
            mContactClientHandlerThread.quit();
            mContactClientHandlerThread = null;
            mContactClientHandler = null;
        }
    }

    private void stopCallClientThread() {
        if (mCallClientHandlerThread != null) {
            mCallClientHandlerThread.quit();
            mCallClientHandlerThread = null;
            mCallClientHandler = null;
        }
    }

    private void stopSmsClientThread() {
        if (mSmsClientHandlerThread != null) {
            mSmsClientHandlerThread.quit();
            mSmsClientHandlerThread = null;
            mSmsClientHandler = null;
        }
    }

    private void stopWallpaperClientThread() {
        if (mWallpaperClientHandlerThread != null) {
            mWallpaperClientHandlerThread.quit();
            mWallpaperClientHandlerThread = null;
            mWallpaperClientHandler = null;
        }
    }

    private void stopAppNotificationServerThread() {
        if (mAppNotificationServerHandlerThread != null) {
            mAppNotificationServerHandlerThread.quit();
            mAppNotificationServerHandlerThread = null;
            mAppNotificationServerHandler = null;
        }
    }

    private void stopAppNotificationClientThread() {
        if (mAppNotificationClientHandlerThread != null) {
            mAppNotificationClientHandlerThread.quit();
            mAppNotificationClientHandlerThread = null;
            mAppNotificationClientHandler = null;
        }
    }

    /**
     * Each server stop helper stops the server and clears the field, which lets the next start
     * message create and start a new one.
     */
    private void stopCallServer() {
        if (mCallServer != null) {
            mCallServer.stop();
            mCallServer = null;
        }
    }

    private void stopAppNotificationServer() {
        if (mAppNotificationServer != null) {
            mAppNotificationServer.stop();
            mAppNotificationServer = null;
        }
    }

    private void stopSmsServer() {
        if (mSmsServer != null) {
            mSmsServer.stop();
            mSmsServer = null;
        }
    }

    /**
     * Each cancel helper cancels the client running a request, if any, and clears the field; with
     * no request running it does nothing.
     */
    private void cancelContactClient() {
        if (mContactClient != null) {
            mContactClient.cancel();
            mContactClient = null;
        }
    }

    private void cancelCallClient() {
        if (mCallClient != null) {
            mCallClient.cancel();
            mCallClient = null;
        }
    }

    private void cancelSmsClient() {
        if (mSmsClient != null) {
            mSmsClient.cancel();
            mSmsClient = null;
        }
    }

    private void cancelWallpaperClient() {
        if (mWallpaperClient != null) {
            mWallpaperClient.cancel();
            mWallpaperClient = null;
        }
    }

    private void cancelAppNotificationClient() {
        if (mAppNotificationClient != null) {
            mAppNotificationClient.cancel();
            mAppNotificationClient = null;
        }
    }

    private void removeCallNotification() {
        if (mCallNotification != null) {
            mCallNotification.removeCallNotification();
        }
    }

    private void removeRejectMessageWindow() {
        if (mRejectMessageWindow != null) {
            mRejectMessageWindow.removeRejectMessage();
        }
    }

    /**
     * Removes the incoming-call popup, the missed-call and SMS notifications and the reject
     * window; app-notification popups are left in place.
     */
    private void removeCallSmsNotification() {
        removeCallNotification();
        removeMissedCallNotification();
        removeSmsNotification();
        removeRejectMessageWindow();
    }

    /**
     * Called when the last link ends and on destroy, so no client request outlives the link.
     */
    private void cancelClient() {
        cancelContactClient();
        cancelCallClient();
        cancelSmsClient();
        cancelWallpaperClient();
        cancelAppNotificationClient();
    }

    /**
     * Stops all three servers; they restart at the next state 11.
     */
    private void stopServer() {
        stopCallServer();
        stopSmsServer();
        stopAppNotificationServer();
    }

    /**
     * Uses map.get by key, unlike the scan in getConnectionInfoImpl. Returns null for an unknown
     * address, or before state 11 has set the IP.
     */
    private String getIpAddressFromConnectionImpl(String deviceAddress) {
        ConnectionInfoImpl connInfo = mConnectionInfoMap.get(deviceAddress);
        return connInfo != null ? connInfo.serverWifiIpAddress : null;
    }

    /**
     * Check if this device supports screen mirroring.
     *
     * @return True if the device can provide screen mirroring service,
     * otherwise false.
     */
    private boolean screenMirroringSupported() {
        return XperiaLinkUtility.screenMirroringSupported(getApplicationContext(),
                1);
    }

    /**
     * Cancels any earlier timed disconnect first, then sets an alarm that sends DISCONNECT with
     * the timeout extra set to true after the given delay. With the five-minute delay from
     * mReceiver, a screen-off at time t disconnects at t + 300000 ms on the elapsed clock unless
     * the screen comes back on first.
     */
    private void disconnectInSleep(long time) {
        cancelDisconnectInSleep();

        // Disconnect after the given time unless cancelled before.
        XlLog.d(SUB_TAG, "disconnect by myself in sleep.");
        Intent intent = new Intent(this, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.client.action.DISCONNECT");
        intent.putExtra("com.sonyericsson.xperialink.client.EXTRA_IS_DISCONNECTED_REASON_TIMEOUT", true);
        PendingIntent pendingIntent = PendingIntent.getService(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long onTime = SystemClock.elapsedRealtime() + time;
        AlarmManagerEx alarmManager = AlarmManagerEx.getManager(this);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, onTime, pendingIntent);
   }

    /**
     * Builds the DISCONNECT intent without the timeout extra. Extras do not count when
     * PendingIntents are matched, so this finds the alarm set by disconnectInSleep.
     */
    private void cancelDisconnectInSleep() {
        XlLog.d(SUB_TAG, "cancel disconnect in sleep.");
        Intent intent = new Intent(this, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.client.action.DISCONNECT");
        PendingIntent pendingIntent = PendingIntent.getService(this,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManagerEx alarmManager = AlarmManagerEx.getManager(this);
        alarmManager.cancel(pendingIntent);
   }


    /**
     * The lock is acquired only when no address holds it. A second address replaces the holder
     * without acquiring again, so a later stopWakeLock for the first address no longer releases
     * the lock.
     */
    private void startWakeLock(String deviceAddress) {
        if (mConnectingDeviceAddress == null) {
            if (mWakeLock != null) {
                if (!mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                }
            }
        }
        mConnectingDeviceAddress = deviceAddress;
    }

    /**
     * Releases the lock only for the current holder; any other address, or no holder, leaves the
     * lock as it is.
     */
    private void stopWakeLock(String deviceAddress) {
        if (mConnectingDeviceAddress != null) {
            if (deviceAddress.equals(mConnectingDeviceAddress)) {
                if (mWakeLock != null) {
                    if (mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                }
                mConnectingDeviceAddress = null;
            }
        }
    }

    
    /**
     * Acquires a Wi-Fi lock, creating it first if needed.
     */
    private void startWifiLock() {
        // Creates a full-mode Wi-Fi lock on first use and acquires it once; called when a link
        // over Wi-Fi reaches state 11.
        XlLog.d(SUB_TAG, "startWifiLock");
        if (mWifiLock == null) {
            mWifiLock = WifiManagerEx.getWifiManager(this)
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "XperiaLinkClientWifiLock");
        }
        if (mWifiLock != null) {
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
                XlLog.d(SUB_TAG, "startWifiLock : acquire");
            }
        }
    }
    
    /**
     * The lock is released and nulled only when it is held, so the next startWifiLock creates a
     * new one.
     */
    private void stopWifiLock() {
        if (mWifiLock != null) {
            if (mWifiLock.isHeld()) {
                mWifiLock.release();
                mWifiLock = null;
                XlLog.d(SUB_TAG, "stopWifiLock : release");
            }
        }
    }

    /**
     * Maps control results to connection errors. Results without a mapping, such as CANCELED or
     * OTHER_ERROR, give null, and the state broadcast then carries no error extra.
     */
    private ConnectionError toConnectionError(ControlClient.ControlResult errorResult) {
        ConnectionError ret = null;

        if (errorResult == ControlClient.ControlResult.NOT_PAIRED_DEVICE) {
            ret = ConnectionError.NOT_PAIRED_DEVICE;
        } else if (errorResult == ControlClient.ControlResult.BLUETOOTH_NOT_AVAILABLE) {
            ret = ConnectionError.BLUETOOTH_ENABLE_FAILURE;
        } else if (errorResult == ControlClient.ControlResult.BLUETOOTH_CONNECT_TIMEOUT) {
            ret = ConnectionError.BLUETOOTH_CONNECTION_ESTABLISH_TIMEOUT;
        } else if (errorResult == ControlClient.ControlResult.BLUETOOTH_CONNECTION_CLOSED) {
            ret = ConnectionError.BLUETOOTH_CONNECTION_SUDDENLY_CLOSED;
        } else if (errorResult == ControlClient.ControlResult.BLUETOOTH_PAIRING_FAILED) {
            ret = ConnectionError.BLUETOOTH_PAIRING_FAILED;
        } else if (errorResult == ControlClient.ControlResult.TETHERING_NOT_AVAILABLE) {
            ret = ConnectionError.SERVER_TETHERING_ERROR;
        } else if (errorResult == ControlClient.ControlResult.TETHERING_NOT_PERMITTED) {
            ret = ConnectionError.SERVER_TETHERING_NOT_ALLOWED;
        } else if (errorResult == ControlClient.ControlResult.WIFI_NOT_AVAILABLE) {
            ret = ConnectionError.CLIENT_WIFI_ERROR;
        } else if (errorResult == ControlClient.ControlResult.WIFI_CONNECT_TIMEOUT) {
            ret = ConnectionError.WIFI_CONNECTION_ESTABLISH_TIMEOUT;
        } else if (errorResult == ControlClient.ControlResult.WIFI_CONNECT_TIMEOUT_BY_AUTHENTICATION_ERROR) {
            ret = ConnectionError.WIFI_CONNECTION_ESTABLISH_TIMEOUT_BY_AUTHENTICATION_ERROR;
        } else if (errorResult == ControlClient.ControlResult.WIFI_SSID_NOT_FOUND) {
            ret = ConnectionError.WIFI_SSID_NOT_FOUND;
        } else if (errorResult == ControlClient.ControlResult.INVALID_MESSAGE_RECEIVED) {
            ret = ConnectionError.INVALID_MESSAGE_RECEIVED;
        }

        XlLog.d(SUB_TAG, "toConnectionError: " + errorResult + " --> " + ret);

        return ret;
    }

    /**
     * Stored as separate major and minor keys; the loader combines them into one version value.
     */
    private void saveXperiaLinkVersionToSharedPreferences(String deviceAddress, int majorVersion, int minorVersion) {
        XlLog.d(SUB_TAG, "saveXperiaLinkVersionToSharedPreferences: " + deviceAddress + " major: " + majorVersion + " minor: " + minorVersion);

        SharedPreferences sharedPrefs = getSharedPreferences("xperia_link_paired_connections", MODE_PRIVATE);
        String keyMajor = "major-version-" + deviceAddress;
        String keyMinor = "minor-version-" + deviceAddress;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(keyMajor, majorVersion);
        editor.putInt(keyMinor, minorVersion);

        editor.commit();
    }

	// -------------------- Shared preferences

	private void saveServerStatusToSharedPreferences(String deviceAddress, ServerStatus serverStatus,
			boolean screenMirroringSupported) {
		// Saves the server's feature flags, its tethering support and its home-network setting
		// under the "server-home-network-" key. The mirroring flag is passed in because it also
		// depends on whether this device supports mirroring.
		XlLog.d(SUB_TAG, "saveServerStatusToSharedPreferences: " + deviceAddress + " serverStatus: " + serverStatus);
		SharedPreferences sharedPrefs = getSharedPreferences("xperia_link_paired_connections", MODE_PRIVATE);
		String keySmsSupported = "sms-supported-" + deviceAddress;
		String keyCallSupported = "call-supported-" + deviceAddress;
		String keyAppNotificationsSupported = "app-notifications-supported-" + deviceAddress;
		String keyScreenMirroringSupported = "screen-mirroring-supported-" + deviceAddress;
		String keyBtTetheringSupported = "bluetooth-tethering-supported-" + deviceAddress;
		String keyConnectionMode = "server-home-network-" + deviceAddress;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(keySmsSupported, serverStatus.feature.smsSupported);
		editor.putBoolean(keyCallSupported, serverStatus.feature.callSupported);
		editor.putBoolean(keyAppNotificationsSupported, serverStatus.feature.notifSupported);
		editor.putBoolean(keyScreenMirroringSupported, screenMirroringSupported);
		editor.putBoolean(keyBtTetheringSupported, serverStatus.bluetoothNetwork.btTetheringSupported);
		editor.putBoolean(keyConnectionMode, serverStatus.homeNetwork.serverHomeNetworkAllowed);
		editor.commit();
	}

	/**
	 * Saves the preferred mode chosen by the server reply or by setConnectionMode.
	 */
	private void saveConnectionModeToSharedPreferences(String deviceAddress, int connectionMode) {
		XlLog.d(SUB_TAG, "saveConnectionModeToSharedPreferences: " + deviceAddress
				+ " connectionMode: " + connectionMode);
		SharedPreferences sharedPrefs = getSharedPreferences("xperia_link_paired_connections", MODE_PRIVATE);
		String keyConnectionMode = "connection-mode-" + deviceAddress;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(keyConnectionMode, connectionMode);
		editor.commit();
	}

	/**
	 * Called on a new thread from allowHomeNetwork and directly from the server-status listener.
	 */
	private void saveAllowedHomeNetworkToSharedPreferences(String deviceAddress, boolean enable) {
		XlLog.d(SUB_TAG, "saveAllowedHomeNetworkToSharedPreferences: " + deviceAddress + " enable: " + enable);
		SharedPreferences sharedPrefs = getSharedPreferences("xperia_link_paired_connections", MODE_PRIVATE);
		String keyConnectionMode = "home-network-" + deviceAddress;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(keyConnectionMode, enable);
		editor.commit();
	}

	private void saveAllowedConnectionTimeoutToSharedPreferences(String deviceAddress, boolean enable) {
		XlLog.d(SUB_TAG, "saveAllowedConnectionTimeoutToSharedPreferences: " + deviceAddress + " enable: " + enable);
		SharedPreferences sharedPrefs = getSharedPreferences("xperia_link_paired_connections", MODE_PRIVATE);
		String keyTimeoutSetting = "connection-timeout-" + deviceAddress;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(keyTimeoutSetting, enable);
		editor.commit();
	}

	private void saveAllowedNotificationPopupToSharedPreferences(String deviceAddress, boolean enable) {
		XlLog.d(SUB_TAG, "saveAllowedNotificationPopupToSharedPreferences: " + deviceAddress + " enable: " + enable);
		SharedPreferences sharedPrefs = getSharedPreferences("xperia_link_paired_connections", MODE_PRIVATE);
		String keyNotificationPopup = "notification-popup-" + deviceAddress;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(keyNotificationPopup, enable);
		editor.commit();
	}

	// -------------------- Broadcasts

	private void sendUpdateWallpaperBroadcast(String deviceAddress) {
		// Tells listeners the stored wallpaper for this address has changed; sent only after a
		// successful write.
		XlLog.d(SUB_TAG, "sendSetWallpaperBroadcast: " + deviceAddress);
		Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_UPDATE_WALLPAPER");
		intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
		sendBroadcast(intent);
	}

	// -------------------- Notification popups

	private void showCallNotificationPopup(String deviceAddress, String phoneNumber, String contactName, Bitmap contactPhoto, ConnectionInfoImpl connInfo) {
		// The call popup takes priority: when popups are allowed, it removes the reject window and
		// any SMS or app popup on screen before showing the call. mCallNotification must already
		// be set, which the contact handler does before calling this.
		if (canShowNotificationPopup()) { // hide/remove other popups.
			if (mRejectMessageWindow != null) {
				mRejectMessageWindow.removeRejectMessage();
				mRejectMessageWindow = null;
			}
			if (mSmsNotification != null && mSmsNotification.isSmsNotification()) {
				mSmsNotification.removeSmsNotification();
			}
			if (mAppNotificationPopup != null && mAppNotificationPopup.isAppNotificationPopup()) {
				mAppNotificationPopup.removeAppNotificationPopup();
			}
			mCallNotification.showCallNotification(deviceAddress, phoneNumber, contactName, contactPhoto, connInfo.smsSupported, connInfo.callSupported);
		}
	}

	/**
	 * Shown only when popups are allowed and no call popup is on screen; an app popup on screen is
	 * removed first. The caller creates mSmsNotification before calling this.
	 */
	private void showSMSNotificationPopup(String deviceAddress, String phoneNumber, String contactName, String message, Bitmap contactPhoto, long date) {
		if (canShowNotificationPopup() && (mCallNotification ==  null || !mCallNotification.isCallNotification())) {
			if (mAppNotificationPopup != null && mAppNotificationPopup.isAppNotificationPopup()) {
				mAppNotificationPopup.removeAppNotificationPopup();
			}
			mSmsNotification.showNotification(phoneNumber, contactName, contactPhoto, message, date);
			XlLog.d(SUB_TAG, "Receive SMS Message :  deviceAddress: " + deviceAddress + " phoneNumber: " + phoneNumber + " message: " + message);
		}
	}

	/**
	 * Same rules as the SMS popup: skipped while a call popup is on screen, and an SMS popup on
	 * screen is removed first.
	 */
	private void showAppNotificationPopup(AppNotificationInfo notificationInfo) {
		if (canShowNotificationPopup() && (mCallNotification ==  null || !mCallNotification.isCallNotification())) {
			if (mAppNotificationPopup == null) {
				mAppNotificationPopup = AppNotificationPopup.getInstance(getApplicationContext());
			}
			if (mSmsNotification != null && mSmsNotification.isSmsNotification()) {
				mSmsNotification.removeSmsNotification();
			}
			mAppNotificationPopup.showAppNotificationPopup(notificationInfo);
		}
	}

	/**
	 * Below API 23 popups are always allowed. From 23 on, a connecting or connected record must
	 * allow popups and the app must hold the overlay permission.
	 */
	private boolean canShowNotificationPopup() {
		boolean ret = false;
		ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
		if (Build.VERSION.SDK_INT < 23 || (connInfo != null && connInfo.notificationPopupAllowed && Settings.canDrawOverlays(this))) {
			ret = true;
		}
		return ret;
	}

	// -------------------- Handlers

	class AppNotificationClientHandlerCallback implements Handler.Callback {

		/**
		 * What codes for the app-notification thread; 1 comes from the server callback and the
		 * rest from the public request methods. Each carries { address, second value } in msg.obj.
		 */
		private static final int MSG_APP_NOTIFICATION_CHANGED = 1;

		private static final int MSG_SYNC_APP_NOTIFICATIONS = 2;

		private static final int MSG_PENDING_INTENT_ACTION_REQ = 3;

		private static final int MSG_TOGGLE_APPS_TO_NOTIFY_REQ = 4;

		private static final int MSG_CANCEL_NOTIFICATION_REQ = 5;

		/**
		 * Every branch gets the secret key and notification port from the record and does nothing
		 * without a key. A change message shows a popup and notification type 3 for non-null info,
		 * then tells the app callback. A sync fetches the whole list and reports either the list
		 * or the error. The action, toggle and cancel branches each send one request. Returns true
		 * only for a successful sync.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			XlLog.d(SUB_TAG, "[NotificationClient] handleMessage: " + msg.what);
			boolean ret = false;
			if (msg.what == MSG_APP_NOTIFICATION_CHANGED || msg.what == MSG_SYNC_APP_NOTIFICATIONS) {
				Object[] obj = (Object[])msg.obj;
				String deviceAddress = (String)obj[0];
				AppNotificationInfo appNotificationInfo = (AppNotificationInfo)obj[1];
				String secretKey = null;
				int portNumber = 0;
				ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
				if (connInfo != null) {
					secretKey = connInfo.secretKey;
					portNumber = connInfo.serverAppNotificationWifiPortNumber;
				}
				if (deviceAddress != null && secretKey != null) {
					mAppNotificationClient = AppNotificationClient.getInstance(getApplicationContext(), deviceAddress, secretKey);
					if (msg.what == MSG_APP_NOTIFICATION_CHANGED) {
						XlLog.d(SUB_TAG, "AppNotificationInfo : " + appNotificationInfo);
						if (appNotificationInfo != null) {
							showAppNotificationPopup(appNotificationInfo);
							showNotification(3, deviceAddress);
						}
						if (mAppNotificationsCallback != null) {
							mAppNotificationsCallback.onAppNotificationPosted();
						}
					} else { // msg.what == MSG_SYNC_APP_NOTIFICATIONS
						List<AppNotificationInfo> appNotificationsInfo = new ArrayList<AppNotificationInfo>();
						// Blocks this thread until the server answers; cancelSyncAppNotifications
						// can abort it through mAppNotificationClient.
						ClientUtil.Result notificationResult = mAppNotificationClient.syncAppNotificationsRequest(appNotificationsInfo, portNumber, mClientCallback);
						XlLog.d(SUB_TAG, "[AppNotificationClient] handleMessage result: " + notificationResult);
						
						if (notificationResult == ClientUtil.Result.SUCCEEDED) {
							XlLog.d(SUB_TAG, "[AppNotificationClient] Success : " + deviceAddress + " : " + notificationResult);
							ret = true;
							if (mAppNotificationsCallback != null) {
								mAppNotificationsCallback.onAppNotificationsUpdated(appNotificationsInfo);
							}
						} else {
							XlLog.d(SUB_TAG, "[NotificationClient] error : " + deviceAddress + " : " + notificationResult);
							if (mAppNotificationsCallback != null) {
								mAppNotificationsCallback.onError(notificationResult);
							}
						}
					}
					mAppNotificationClient = null;
				} else {
					XlLog.d(SUB_TAG, "[NotificationClient] could not create instance");
					XlLog.d(SUB_TAG, "[NotificationClient] deviceAddress: " + deviceAddress + " secretKey present: " + (secretKey != null));
				}
			} else if (msg.what == MSG_PENDING_INTENT_ACTION_REQ) {

				Object[] obj = (Object[]) msg.obj;
				String deviceAddress = (String) obj[0];
				String key = (String) obj[1];
				String secretKey = null;
				int portNumber = 0;
				ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
				if (connInfo != null) {
					secretKey = connInfo.secretKey;
					portNumber = connInfo.serverAppNotificationWifiPortNumber;
				}
				if (deviceAddress != null && secretKey != null) {
					mAppNotificationClient = AppNotificationClient.getInstance(getApplicationContext(), deviceAddress,
									secretKey);
					mAppNotificationClient.putPendingIntentActionRequest(key, portNumber, mClientCallback);
				}
			} else if (msg.what == MSG_TOGGLE_APPS_TO_NOTIFY_REQ) {
				
				Object[] obj = (Object[]) msg.obj;
				String deviceAddress = (String) obj[0];
				String packageName = (String) obj[1];
				String secretKey = null;
				int portNumber = 0;
				ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
				if (connInfo != null) {
					secretKey = connInfo.secretKey;
					portNumber = connInfo.serverAppNotificationWifiPortNumber;
				}
				if (deviceAddress != null && secretKey != null) {
					mAppNotificationClient = AppNotificationClient.getInstance(getApplicationContext(), deviceAddress, secretKey);
					mAppNotificationClient.putToggleAppsToNotifyRequest(packageName, portNumber, mClientCallback);
				}
				
			} else if (msg.what == MSG_CANCEL_NOTIFICATION_REQ) {
				
				Object[] obj = (Object[])msg.obj;
				String deviceAddress = (String)obj[0];
				String key = (String)obj[1];
				String secretKey = null;
				int portNumber = 0;
				ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
				if (connInfo != null){
					secretKey = connInfo.secretKey;
					portNumber = connInfo.serverAppNotificationWifiPortNumber;
				}	
				if (deviceAddress != null && secretKey != null) {
					mAppNotificationClient = AppNotificationClient.getInstance(getApplicationContext(), deviceAddress, secretKey);
					mAppNotificationClient.putCancelNotificationRequest(key, portNumber, mClientCallback);
				}
				
			}
			return ret;
		}
	}

	/**
	 * Starts the app-notification server once per stop, on the port in arg1, following the same
	 * create-if-null rule as the SMS and call server handlers.
	 */
	class AppNotificationServerHandlerCallback implements Handler.Callback {

		private static final String SUB_TAG = "[Notification][AppNotificationServerHandler] ";

		private static final int MSG_APP_NOTIFICATION_SERVER_START = 1;

		@Override
		public boolean handleMessage(Message msg) {
			XlLog.d(SUB_TAG, "handleMessage: " + msg.what);

			if (mAppNotificationServer == null && msg.what == MSG_APP_NOTIFICATION_SERVER_START) {
				mAppNotificationServer = AppNotificationServer.getInstance(XperiaLinkServiceImpl.this);
				XlLog.d(SUB_TAG, "msg.arg1: " + msg.arg1);
				int portNumber = msg.arg1;
				if (portNumber > 0) {
					mAppNotificationServer.start(portNumber, mAppNotificationServerCallback);
				}
			}
			return true;
		}
	}

	/**
	 * Gives the app-notification server its lookups: device address by source IP, secret key by
	 * address, and an access check. Changed notifications are passed to the client thread for
	 * display.
	 */
	class AppNotificationServerCallback implements AppNotificationServer.Callback {

		@Override
		public String getDeviceAddress(String ipAddress) {
			ConnectionInfoImpl connInfo = getConnectionInfoImplFromIpAddress(ipAddress);
			return (connInfo != null) ? connInfo.deviceAddress : null;
		}

		@Override
		public boolean accessCheck(String deviceAddress, String userSerialNo) {
			ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
			// Only a connected device (state 3) of the same user is granted access
			return (connInfo != null && connInfo.state == 3 && userSerialNo != null && userSerialNo.equals(XperiaLinkUtility.getUserSerialNo()));
		}

		@Override
		public String getSecretKey(String deviceAddress) {
			ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
			return (connInfo != null) ? connInfo.secretKey : null;
		}

		/**
		 * Runs on the server's thread and only queues the work, so the server is not held up by
		 * popup or notification handling.
		 */
		@Override
		public void onAppNotificationChanged(String deviceAddress, AppNotificationInfo appNotificationInfo) {
			XlLog.d(SUB_TAG, "onAppNotificationChanged : " + deviceAddress);
			Object[] appNotificationObject = { deviceAddress, appNotificationInfo };
			mAppNotificationClientHandler
					.obtainMessage(AppNotificationClientHandlerCallback.MSG_APP_NOTIFICATION_CHANGED,
							appNotificationObject)
					.sendToTarget();
		}
	}

	/**
	 * Fetches the server's wallpaper at the settings image size, writes it and broadcasts an
	 * update. When the control listener held back the connect broadcasts, it then sends state 5
	 * through sendWifiConnectionStateBroadcast, then state 3, then a status reply built from the
	 * stored values, in that order.
	 */
	class WallpaperClientHandlerCallback implements Handler.Callback {

		private static final String SUB_TAG = "[Ctrl][WallpaperClientHandler] ";

		private static final int MSG_GET_WALL_PAPER = 1;

		private static final String KEY_DEVICE_ADDRESS = "device_address";

		@Override
		public boolean handleMessage(Message msg) {
			XlLog.d(SUB_TAG, "handleMessage: msg.what : " + msg.what);

			if (msg.what == MSG_GET_WALL_PAPER) {
				String deviceAddress = ((Bundle)msg.obj).getString(KEY_DEVICE_ADDRESS);
				ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
				if (connInfo != null) {
					String secretKey = connInfo.secretKey;
					int portNumber = connInfo.serverWallpaperWifiPortNumber;
					WallpaperClient.Wallpaper wallpaper = new WallpaperClient.Wallpaper();
					mWallpaperClient = WallpaperClient.getInstance(getApplicationContext(), deviceAddress,
							secretKey);
					// The target width and height come from dimension resources, truncated to
					// whole pixels.
					ClientUtil.Result wallpaperResult = mWallpaperClient.getWallpaper(portNumber, wallpaper,
							(int) getResources().getDimension(R.dimen.settings_device_view_phone_screen_image_width),
							(int) getResources().getDimension(R.dimen.settings_device_view_phone_screen_image_height),
							mClientCallback);
					if (wallpaperResult == ClientUtil.Result.SUCCEEDED && wallpaper.photo != null
							&& wallpaper.photo.length > 0) {
						if (WallpaperUtil.writeWallpaper(getApplicationContext(), wallpaper.photo,
								deviceAddress)) {
							sendUpdateWallpaperBroadcast(deviceAddress);
						}
					}
					mWallpaperClient = null;

					// The held-back broadcasts go out whether or not the fetch succeeded. The flag
					// is not cleared here; the control listener resets it at the next state 13.
					if (mIsNotifyAfterGetWallpaper) {
						connInfo.state = 5;
						sendWifiConnectionStateBroadcast(deviceAddress, connInfo.state);
						connInfo.state = 3;
						sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state);
						XlLog.d(SUB_TAG,"batteryLevel : " + connInfo.batteryLevel);
						XlLog.d(SUB_TAG,"signalStrengthLevel : " + connInfo.signalStrengthLevel);
						sendGetServerStatusRespBroadcast(deviceAddress, connInfo.callAllowed, connInfo.messagingAllowed, connInfo.appNotificationsAllowed, connInfo.screenMirroringAllowed, connInfo.batteryLevel, connInfo.batteryBeingCharged, connInfo.signalStrengthLevel);
					}
				}
			}
			return false;
		}
	}

    /**
     * Server-side lookups for incoming SMS: a source IP maps to a record, and only a connected
     * record whose user serial matches this user passes the access check.
     */
    class SmsServerCallback implements SmsServer.Callback {

        @Override
        public String getDeviceAddress(String ipAddress) {
            String deviceAddress = null;
            ConnectionInfoImpl connInfo = getConnectionInfoImplFromIpAddress(ipAddress);
            if (connInfo != null) {
                deviceAddress = connInfo.deviceAddress;
            }
            return deviceAddress;
        }

        @Override
        public boolean accessCheck(String deviceAddress, String userSerialNo) {
            boolean result = false;
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
            if (connInfo != null
                    && connInfo.state == 3
                    && userSerialNo != null) {
                String userNo = userSerialNo.toString();
                if (userNo.equals(XperiaLinkUtility.getUserSerialNo())) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public String getSecretKey(String deviceAddress) {
            String secretKey = null;
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
            if (connInfo != null) {
                secretKey = connInfo.secretKey;
            }
            return secretKey;
        }

        /**
         * Messages without a number are dropped. A queued SMS contact lookup is replaced by the
         * newest one, so in a burst only the latest queued message is shown; a lookup already
         * running still completes.
         */
        @Override
        public void onSmsReceived(String deviceAddress, SmsMessage smsMessage) {
            XlLog.d(SUB_TAG, "onSmsReceived: "
                    + " phoneNumber : " + smsMessage.phoneNumber + " message : "
                    + smsMessage.body);
            if (smsMessage.phoneNumber != null) {
                Object[] smsObject = new Object[2];
                smsObject[0] = deviceAddress;
                smsObject[1] = smsMessage;
                mContactClientHandler.removeMessages(ContactClientHandlerCallback.MSG_SMS_GET_CONTACT_INFO);
                mContactClientHandler.obtainMessage(ContactClientHandlerCallback.MSG_SMS_GET_CONTACT_INFO,
                        smsObject).sendToTarget();
            }
        }
    }

    /**
     * Runs SMS client requests: send, conversation sync, message list and read status. Each branch
     * gets the key and SMS port from the record, holds the client in mSmsClient while the blocking
     * call runs so it can be cancelled, and clears the field afterwards.
     */
    class SmsClientHandlerCallback implements Handler.Callback {

        private static final int MSG_SEND_SMS_REQUEST = 1;
        private static final int MSG_SYNC_SMS_CONVERSATION_LIST = 2;
        private static final int MSG_GET_SMS_MESSAGING_LIST = 3;
        private static final int MSG_GET_SMS_CHANGE_READ_STATUS = 4;
        private static final String KEY_DEVICE_ADDRESS = "device_address";
        private static final String KEY_THREAD_ID = "thread_id";
        private static final String KEY_SMS_MESSAGE = "sms_message";
        private static final String KEY_PHONE_NUMBER = "phone_number";
        private static final String KEY_TYPE_CONVERSATIONS = "type_conversations";
        private static final String KEY_VALUE_CONVERSATIONS = "value_conversations";
        private static final String KEY_SEND_MESSAGE_TOAST_REQUIRED = "send_message_toast_required";

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "[SmsClient] handleMessage msg.what: " + msg.what);
            if (msg.what == MSG_SEND_SMS_REQUEST) {
                Bundle bundle = (Bundle)msg.obj;
                String deviceAddress = bundle.getString(KEY_DEVICE_ADDRESS);
                String smsMessage = bundle.getString(KEY_SMS_MESSAGE);
                String phoneNumber = bundle.getString(KEY_PHONE_NUMBER);
                boolean sendMessageToastRequired = bundle.getBoolean(KEY_SEND_MESSAGE_TOAST_REQUIRED);

                Result smsResult = null;
                ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
                if (connInfo != null) {
                    String secretKey = connInfo.secretKey;
                    int portNumber = connInfo.serverSmsWifiPortNumber;

                    mSmsClient = SmsClient.getInstance(
                            XperiaLinkServiceImpl.this.getApplicationContext(), deviceAddress, secretKey);
                    SendSmsMessage sendSmsMessage = new SendSmsMessage();
                    smsResult = mSmsClient.sendMessage(smsMessage, phoneNumber, portNumber,
                            sendSmsMessage, mClientCallback);
                    // These results all add the sent message to the messaging callback; for the
                    // three error results in the inner check, the message is marked with status 4
                    // first. INVALID_MESSAGE_RECEIVED and SMS_NOT_SUPPORTED add nothing.
                    if (smsResult == Result.SUCCEEDED
                            || smsResult == Result.SMS_NOT_DELIVERED
                            || smsResult == Result.SMS_MESSAGE_QUEUED
                            || smsResult == Result.SERVICE_UNAVAILABLE
                            || smsResult == Result.NOT_PAIRED_DEVICE
                            || smsResult == Result.IO_ERROR) {
                        if (smsResult == Result.SUCCEEDED && sendMessageToastRequired) {
                            Toast.makeText(getApplicationContext(),
                                    getApplicationContext().getString(
                                            R.string.xl_client_strings_reject_with_msg_window_toast_send_success_txt),
                                            Toast.LENGTH_LONG).show();
                        }
                        if(smsResult == Result.SERVICE_UNAVAILABLE
                           || smsResult == Result.NOT_PAIRED_DEVICE
                           || smsResult == Result.IO_ERROR){
                           sendSmsMessage.smsMessage.status = 4;
                        }

                        if (mSmsMessagingCallback != null) {
                            mSmsMessagingCallback.onMessageAdded(sendSmsMessage.smsMessage, null);
                        }
                    }

                    // A separate set of results is broadcast as an SMS error, so undelivered and
                    // queued messages are both added to the list above and reported here.
                    if (smsResult == Result.SMS_NOT_DELIVERED
                            || smsResult == Result.SMS_MESSAGE_QUEUED
                            || smsResult == Result.INVALID_MESSAGE_RECEIVED
                            || smsResult == Result.NOT_PAIRED_DEVICE
                            || smsResult == Result.SERVICE_UNAVAILABLE
                            || smsResult == Result.SMS_NOT_SUPPORTED
                            || smsResult == Result.IO_ERROR) {
                        Intent intent = new Intent(
                                "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_SMS_CLIENT_ERROR");
                        intent.putExtra("ErrorMsg", smsResult);
                        sendBroadcast(intent);
                    }
                    mSmsClient = null;
                }
            } else if (msg.what == MSG_SYNC_SMS_CONVERSATION_LIST) {
                Bundle bundle = (Bundle)msg.obj;
                String deviceAddress = bundle.getString(KEY_DEVICE_ADDRESS);
                int type = bundle.getInt(KEY_TYPE_CONVERSATIONS);
                int value = bundle.getInt(KEY_VALUE_CONVERSATIONS);

                Result smsListResult = null;
                ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
                if (connInfo != null) {
                    String secretKey = connInfo.secretKey;
                    int portNumber = connInfo.serverSmsWifiPortNumber;

                    XlLog.d(SUB_TAG, "[SmsClient]smssupport: " + connInfo.smsSupported);

                    mSmsClient = SmsClient.getInstance(
                            XperiaLinkServiceImpl.this.getApplicationContext(),
                            deviceAddress, secretKey);
                    List<Conversation> conversationList = new ArrayList<Conversation>();
                    smsListResult = mSmsClient.syncConversations(type, value, portNumber,
                            conversationList, mClientCallback);
                    if (smsListResult == Result.SUCCEEDED) {
                        XlLog.d(SUB_TAG, "[SmsClient] success : " + (deviceAddress
                                + " : " + smsListResult));
                        if (mSmsConversationCallback != null) {
                            mSmsConversationCallback.onConversationUpdated(conversationList);
                        }
                    } else {
                        XlLog.d(SUB_TAG, "[SmsClient] error : " + (deviceAddress
                                + " : " + smsListResult));
                        if (mSmsConversationCallback != null) {
                            mSmsConversationCallback.onError(smsListResult);
                        }
                    }
                    mSmsClient = null;
                }

            } else if (msg.what == MSG_GET_SMS_MESSAGING_LIST) {
                Bundle bundle = (Bundle)msg.obj;
                String deviceAddress = bundle.getString(KEY_DEVICE_ADDRESS);
                int threadId = bundle.getInt(KEY_THREAD_ID);

                Result smsListResult = null;
                ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
                if (connInfo != null) {
                    String secretKey = connInfo.secretKey;
                    int portNumber = connInfo.serverSmsWifiPortNumber;

                    mSmsClient = SmsClient.getInstance(XperiaLinkServiceImpl.this.getApplicationContext(),
                            deviceAddress, secretKey);
                    List<SmsMessage> msgList = new ArrayList<SmsMessage>();
                    smsListResult = mSmsClient.syncMessageRecords(threadId, portNumber, msgList,
                            mClientCallback);
                    if (msgList != null && smsListResult == Result.SUCCEEDED) {
                        XlLog.d(SUB_TAG, "[SmsClient] success : " + (deviceAddress
                                + " : " + smsListResult));
                        if (mSmsMessagingCallback != null) {
                            mSmsMessagingCallback.onMessageUpdated(msgList);
                        }
                    } else {
                        XlLog.d(SUB_TAG, "[SmsClient] error : " + (deviceAddress
                                + " : " + smsListResult));
                        if (mSmsMessagingCallback != null) {
                            mSmsMessagingCallback.onError(smsListResult);
                        }
                    }
                    mSmsClient = null;
                }
            } else if (msg.what == MSG_GET_SMS_CHANGE_READ_STATUS) {
                Object[] obj = (Object[])msg.obj;
                String deviceAddress = (String)obj[0];
                @SuppressWarnings("unchecked")
                List<SmsMessage> messages = (List<SmsMessage>)obj[1];
                // A null or empty list is logged and skipped without contacting the server.
                if (messages != null && messages.size() != 0) {
                    XlLog.d(SUB_TAG, "[SmsClient] size :" + messages.size());

                    Result smsSendResult = null;
                    ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
                    if (connInfo != null) {
                        String secretKey = connInfo.secretKey;
                        int portNumber = connInfo.serverSmsWifiPortNumber;

                        mSmsClient = SmsClient.getInstance(
                                XperiaLinkServiceImpl.this.getApplicationContext(), deviceAddress,
                                secretKey);
                        smsSendResult = mSmsClient.changeReadStatus(messages, portNumber,
                                mClientCallback);
                        if (smsSendResult == Result.SUCCEEDED) {
                            XlLog.d(SUB_TAG, "[SmsClient] changeMessageRecords success");
                        }
                        mSmsClient = null;
                    }
                } else {
                    XlLog.d(SUB_TAG, "[SmsClient] error");
                }
            }
            return false;
        }
    }

    /**
     * Runs the call client's reject and call-record sync requests. Only IO_ERROR,
     * CALL_NOT_SUPPORTED and SERVICE_UNAVAILABLE from a reject are broadcast as errors; other
     * reject failures are only logged. A sync reports its list or its error to the call-records
     * callback.
     */
    class CallClientHandlerCallback implements Handler.Callback {

        private static final int MSG_REJECT_CALL_REQUEST = 1;
        private static final int MSG_SYNC_CALL_RECORDS = 2;
        private static final String KEY_DEVICE_ADDRESS = "device_address";
        private static final String KEY_PHONE_NUMBER = "phone_number";
        private static final String KEY_TYPE_RECORDS = "type_records";
        private static final String KEY_VALUE_RECORDS = "value_records";

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "[CallClient] handleMessage: " + msg.what);
            boolean ret = false;
            if (msg.what == MSG_REJECT_CALL_REQUEST) {
                Bundle bundle = (Bundle)msg.obj;
                String deviceAddress = bundle.getString(KEY_DEVICE_ADDRESS);
                String phoneNumber = bundle.getString(KEY_PHONE_NUMBER);
                String secretKey = null;
                int portNumber = 0;

                ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
                if (connInfo != null) {
                    secretKey = connInfo.secretKey;
                    portNumber = connInfo.serverCallWifiPortNumber;
                }
                if (deviceAddress != null && secretKey != null) {
                    mCallClient = CallClient.getInstance(
                            XperiaLinkServiceImpl.this.getApplicationContext(),
                            deviceAddress, secretKey);
                    Result callResult = mCallClient.putRejectRequest(phoneNumber, portNumber,
                            mClientCallback);
                    XlLog.d(SUB_TAG, "[CallClient] handleMessage result: " + callResult);
                    if (callResult == Result.SUCCEEDED) {
                        ret = true;
                        XlLog.d(SUB_TAG, "Succeeded reject call");
                    } else if ((callResult == Result.IO_ERROR)
                            || (callResult == Result.CALL_NOT_SUPPORTED)
                            || (callResult == Result.SERVICE_UNAVAILABLE)) {
                        Intent intent = new Intent(
                                "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CALL_CLIENT_ERROR");
                        intent.putExtra("ErrorMsg", callResult);
                        sendBroadcast(intent);
                    }
                    mCallClient = null;
                } else {
                    XlLog.d(SUB_TAG, "[CallClient] could not create instance");
                    XlLog.d(SUB_TAG, "[CallClient] deviceAddress: " + deviceAddress
                            + " secretKey: " + (secretKey == null ? "null" : "***"));
                }
            } else if (msg.what == MSG_SYNC_CALL_RECORDS) {
                Bundle bundle = (Bundle)msg.obj;
                String deviceAddress = bundle.getString(KEY_DEVICE_ADDRESS);
                int type = bundle.getInt(KEY_TYPE_RECORDS);
                int value = bundle.getInt(KEY_VALUE_RECORDS);
                String secretKey = null;
                int portNumber = 0;

                ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
                if (connInfo != null) {
                    secretKey = connInfo.secretKey;
                    portNumber = connInfo.serverCallWifiPortNumber;
                }
                if (deviceAddress != null && secretKey != null) {
                    mCallClient = CallClient.getInstance(
                            XperiaLinkServiceImpl.this.getApplicationContext(),
                            deviceAddress, secretKey);
                    List<CallRecord> records = new ArrayList<CallRecord>();
                    Result callResult = mCallClient.syncCallRecordsRequest(type, value, portNumber,
                            records, mClientCallback);
                    XlLog.d(SUB_TAG, "[CallClient] handleMessage result: " + callResult);
                    if (callResult == Result.SUCCEEDED) {
                        XlLog.d(SUB_TAG, "[CallClient] success : " + (deviceAddress + " : "
                                + callResult));
                        ret = true;
                        if (mCallRecordsCallback != null) {
                            mCallRecordsCallback.onCallRecordsUpdated(records);
                        }
                    } else {
                        XlLog.d(SUB_TAG, "[CallClient] error : " + (deviceAddress + " : "
                                + callResult));
                        if (mCallRecordsCallback != null) {
                            mCallRecordsCallback.onError(callResult);
                        }
                    }
                    mCallClient = null;
                } else {
                    XlLog.d(SUB_TAG, "[CallClient] could not create instance");
                    XlLog.d(SUB_TAG, "[CallClient] deviceAddress: " + deviceAddress
                            + " secretKey: " + (secretKey == null ? "null" : "***"));

                }
            }
            return ret;
        }
    }

    /**
     * Looks up contact details and photos on one thread for call events (1), SMS events (2) and
     * photo requests (3); the code being handled is kept in mContactClientStatus until the message
     * ends.
     */
    class ContactClientHandlerCallback implements Handler.Callback {
        private static final int MSG_DEFAULT = 0;
        private static final int MSG_CALL_GET_CONTACT_INFO = 1;
        private static final int MSG_SMS_GET_CONTACT_INFO = 2;
        private static final int MSG_LOG_GET_CONTACT_INFO = 3;

        private static final String KEY_PHONE_NUMBER = "phone_number";
        private static final String KEY_DEVICE_ADDRESS = "device_address";

        private void setStatus(int status) {
            mContactClientStatus = status;
        }

        /**
         * Setting the status first lets cancelGetContactPhoto know which kind of lookup is
         * running; it is reset to 0 at the end of every message.
         */
        @Override
        public boolean handleMessage(Message msg) {
            setStatus(msg.what);
            XlLog.d(SUB_TAG, "handleMessage: msg.what : " + msg.what);

            if (msg.what == MSG_CALL_GET_CONTACT_INFO) {
                Object[] obj = (Object[]) msg.obj;
                String deviceAddress = (String) obj[0];
                CallRecord callLogRecord = (CallRecord) obj[1];

                if (!TextUtils.isEmpty(deviceAddress) && callLogRecord != null) {
                    int phoneStatus = callLogRecord.type;
                    String phoneNumber = callLogRecord.phoneNumber;
                    String contactName = callLogRecord.contactName;
                    long date = callLogRecord.date;
                    XlLog.d(SUB_TAG, "handleMessage phoneStatus: " + phoneStatus
                           + " deviceAddress: " + deviceAddress + " phoneNumber: " + phoneNumber
                           + " contactName: " + contactName);

                    if (mCallNotification == null) {
                        mCallNotification = CallNotification.getInstance(getApplicationContext());
                    }

                    ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);

                    if (connInfo != null) {
                        // Call status 1 shows the call popup with a photo. Status 2 removes the
                        // popup, shows notification type 1 and passes the record to the
                        // call-records callback. Statuses 3 and 0 only remove the popup, and other
                        // statuses do nothing.
                        if (phoneStatus == 1) {
                            Bitmap contactPhoto = internalGetContactPhoto(connInfo, phoneNumber);
                            showCallNotificationPopup(deviceAddress, phoneNumber, contactName,
                                    contactPhoto, connInfo);
                        } else if (phoneStatus == 2) {
                            Bitmap contactPhoto = internalGetContactPhoto(connInfo, phoneNumber);
                            mCallNotification.removeCallNotification();
                            showNotification(1, deviceAddress);

                            if (callLogRecord.type == 2) {
                                if (mCallRecordsCallback != null) {
                                    mCallRecordsCallback.onCallRecordAdded(callLogRecord, contactPhoto);
                                }
                            }
                        } else if (phoneStatus == 3
                                   || phoneStatus == 0) {
                            mCallNotification.removeCallNotification();
                        }
                    }
                }

            } else if (msg.what == MSG_SMS_GET_CONTACT_INFO) {
                Object[] obj = (Object[]) msg.obj;
                String deviceAddress = (String) obj[0];
                SmsMessage smsMessage = (SmsMessage) obj[1];

                if (!TextUtils.isEmpty(deviceAddress) && smsMessage != null) {
                    String phoneNumber = smsMessage.phoneNumber;
                    String contactName = smsMessage.contactName;
                    String message = smsMessage.body;
                    long date = smsMessage.date;

                    XlLog.d(SUB_TAG, "handleMessage : " + " deviceAddress: " + deviceAddress
                            + " phoneNumber: " + phoneNumber + " contactName: " + contactName);

                    ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);

                    if (connInfo != null) {
                        // The photo fetch blocks before the popup and notification, so a slow
                        // server delays the SMS popup.
                        Bitmap contactPhoto = internalGetContactPhoto(connInfo, phoneNumber);
                        if (mSmsNotification == null) {
                            mSmsNotification = SmsNotification.getInstance(getApplicationContext());
                        }
                        showSMSNotificationPopup(deviceAddress, phoneNumber, contactName, message,
                                contactPhoto, date);
                        showNotification(2,
                                deviceAddress);

                        if (mSmsMessagingCallback != null) {
                            mSmsMessagingCallback.onMessageAdded(smsMessage, contactPhoto);
                        }

                        if (mSmsConversationCallback != null) {
                            mSmsConversationCallback.onConversationAdded();
                        }

                    }
                }

            } else if (msg.what == MSG_LOG_GET_CONTACT_INFO) {
                Bundle bundle = (Bundle) msg.obj;

                if (bundle != null) {
                    String deviceAddress = bundle.getString(KEY_DEVICE_ADDRESS);
                    String phoneNumber = bundle.getString(KEY_PHONE_NUMBER);

                    XlLog.d(SUB_TAG, "handleMessage : " + " deviceAddress: " + deviceAddress
                            + " phoneNumber: " + phoneNumber);

                    ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);

                    if (connInfo != null) {
                        Bitmap contactPhoto = internalGetContactPhoto(connInfo, phoneNumber);

                        if (mContactInfoCallback != null) {
                            mContactInfoCallback.onContactPhotoAdded(phoneNumber, contactPhoto);
                        }

                    }
                }

            }

            setStatus(MSG_DEFAULT);

            return false;
        }
    }

    /**
     * Handles start and stop requests on the search thread and also receives the searcher's
     * results. Results change the state only of idle records (0 or 1): found becomes 1 and not
     * found becomes 0. Every known address also gets a search-result broadcast.
     */
    class DeviceSearcherHandlerCallback implements Handler.Callback, DeviceSearcher.OnListener {
        private static final String SUB_TAG = "[XperiaLinkService][DeviceSearcherHandler] ";

        private static final int MSG_START_DEVICE_SEARCH = 0;
        private static final int MSG_STOP_DEVICE_SEARCH = 1;
        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);
            if (msg.what == MSG_START_DEVICE_SEARCH) {
                String deviceAddress = (String) msg.obj;

                if (deviceAddress == null) {
                    XlLog.w("invalid device address to start a device search");
                    return false;
                }

                // On API levels above 19, a search for the saved auto-connect device waits 100 ms
                // before it starts.
                if (Build.VERSION.SDK_INT > 19) {
                    String autoConnectDeviceAddress = getSharedPreferences(
                        "xperia_link_settings",
                        MODE_PRIVATE).getString(
                        "auto_connect_device_address", "");

                    if (deviceAddress.equals(autoConnectDeviceAddress)) {
                        SystemClock.sleep(100);
                    }
                }

                mDeviceSearcher.start();
                mDeviceSearcher.search(deviceAddress);
            } else if (msg.what == MSG_STOP_DEVICE_SEARCH) {
                String deviceAddress = (String) msg.obj;

                if (deviceAddress != null) {
                    mDeviceSearcher.cancelSearch(deviceAddress);
                } else {
                    mDeviceSearcher.cancelSearch();
                }
            }

            return true;
        }

        @Override
        public void onSearchResult(boolean result, String deviceAddress) {
            XlLog.d(SUB_TAG, "onSearchResult: " + deviceAddress + " : " + result);
            ConnectionInfoImpl connInfo = mConnectionInfoMap.get(deviceAddress);

            if (connInfo == null) {
                sendSearchResultBroadcast(deviceAddress, false);
            } else {
                if (connInfo.state == 0
                        || connInfo.state == 1) {
                    if (result) {
                        connInfo.state = 1;
                    } else {
                        connInfo.state = 0;
                    }

                    sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state);
                }
                sendSearchResultBroadcast(deviceAddress, result);
            }
        }

    }

    /**
     * Handles mirroring start, permission and home-network requests on the mirroring thread. A
     * null input or an unknown record ends the request by returning false, with no broadcast.
     */
    class ScreenMirroringHandlerCallback implements Handler.Callback {
        private static final String SUB_TAG = "[XperiaLinkService][ScreenMirroringHandler] ";

        private static final int MSG_START_SCREEN_MIRRORING = 0;
        private static final int MSG_GET_SCREEN_MIRRORING_PERMISSION = 1;
        private static final int MSG_GET_HOME_NETWORK_STATUS = 2;
        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);

            if (msg.what == MSG_START_SCREEN_MIRRORING) {
                Object[] obj = (Object[]) msg.obj;
                String deviceAddress = (String) obj[0];
                Integer startFrom = (Integer) obj[1];

                if (deviceAddress == null || startFrom == null) {
                    XlLog.w("invalid device address to start a screen mirroring");
                    return false;
                }

                sendStartScreenMirroringBroadcast(deviceAddress, startFrom.intValue());

            } else if (msg.what == MSG_GET_SCREEN_MIRRORING_PERMISSION) {
                String deviceAddress = (String) msg.obj;
                if (deviceAddress == null) {
                    XlLog.w("invalid device address to get screen mirroring permission");
                    return false;
                }

                ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
                if (connInfo == null) {
                    return false;
                }

                mScreenMirroring.start();
                mScreenMirroring.getScreenMirroringPermission(deviceAddress, connInfo.secretKey);

            } else if (msg.what == MSG_GET_HOME_NETWORK_STATUS) {
                String deviceAddress = (String) msg.obj;
                if (deviceAddress == null) {
                    XlLog.w("invalid device address to get homeNetwork status");
                    return false;
                }

                ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
                if (connInfo == null) {
                    return false;
                }

                mScreenMirroring.start();
                mScreenMirroring.getHomeNetworkStatus(deviceAddress, connInfo.secretKey);
            }

            return true;
        }
    }

    /**
     * Answers from ScreenMirroringClient. Permission replies become an error broadcast or a
     * permission broadcast; home-network replies finish or fail the connect that internalConnect
     * put off.
     */
    class ScreenMirroringListener implements ScreenMirroringClient.OnListener {

        /**
         * A denied permission goes out as the mirroring error broadcast; a granted one goes out as
         * a package-limited broadcast carrying a cloned record.
         */
        @Override
        public void onScreenMirroringUpdate(String deviceAddress, boolean status) {
            XlLog.d(SUB_TAG, "onScreenMirroringUpdate : " + status);
            if (!status) {
                sendStartScreenMirroringBroadcast(deviceAddress,
                        ScreenMirroringClient.MirroringResult.SCREEN_MIRRORING_NOT_ALLOWED);
            } else {
                ConnectionInfo connInfo = getConnectionInfo(deviceAddress);
                Intent intent = new Intent(
                        "com.sonyericsson.xperialink.client.action.ACTION_GET_SCREEN_MIRRORING_PERMISSION");
                intent.putExtra(
                        "com.sonyericsson.xperialink.client.EXTRA_SCREEN_MIRRORING_ALLOWED",
                        status);
                intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO",
                        connInfo);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        }

        /**
         * Continues a connect that internalConnect held for a mirrored device. When the home
         * network is available, it creates the control client, connects with the record's settings
         * and takes the wake lock; otherwise the record goes to 0 with SCREEN_MIRRORING_CONNECTED.
         * The record used is the connecting one, which internalConnect has just set to 2.
         */
        @Override
        public void onScreenMirroringHomeNetworkUpdate(String deviceAddress, boolean status) {
            XlLog.d(SUB_TAG, "onScreenMirroringHomeNetworkUpdate : " + status);

            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();

            if (connInfo != null) {
                if (!status) {
                    connInfo.state = 0;
                    sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state,
                            ConnectionError.SCREEN_MIRRORING_CONNECTED);
                } else {
                    mControlClient = ControlClient.getControlClient(XperiaLinkServiceImpl.this, deviceAddress, connInfo.secretKey);
                    mControlClient.setOnListener(mControlClientListener);
                    mControlClient.connect(connInfo.connectionMode, connInfo.homeNetworkAllowed,
                                           connInfo.btTetheringSupported, connInfo.isBtNapPresent);
                    startWakeLock(deviceAddress);
                }
            }
        }

        @Override
        public void onGetScreenMirroringStatusError(String deviceAddress,
                ScreenMirroringClient.MirroringResult result) {
            sendStartScreenMirroringBroadcast(deviceAddress, result);
        }

        /**
         * A failed home-network check ends the held connect with OTHER_ERROR.
         */
        @Override
        public void onGetHomeNetworkStatusError(String deviceAddress,
                ScreenMirroringClient.MirroringResult result) {
            ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
            if (connInfo != null) {
                connInfo.state = 0;
                sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state,
                                                   ConnectionError.OTHER_ERROR);
            }

        }
    }

    /**
     * Call server lookups: device address from source IP, access only for a connected record of
     * the same user, and the secret key.
     */
    class CallServerCallback implements CallServer.Callback {

        @Override
        public String getDeviceAddress(String ipAddress) {
            ConnectionInfoImpl connInfo = getConnectionInfoImplFromIpAddress(ipAddress);

            if (connInfo != null) {
                return connInfo.deviceAddress;
            } else {
                return null;
            }

        }

        @Override
        public boolean accessCheck(String deviceAddress, String userSerialNo) {
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);

            return connInfo != null
                    && connInfo.state == 3
                    && (userSerialNo != null && userSerialNo.equals(XperiaLinkUtility
                    .getUserSerialNo()));
        }

        @Override
        public String getSecretKey(String deviceAddress) {
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
            if (connInfo != null) {
                return connInfo.secretKey;
            } else {
                return null;
            }
        }
        
        @Override
        public void onCallStatusChanged(String deviceAddress, CallRecord record) {
            XlLog.d(SUB_TAG, "onCallStatusChanged: deviceAddress: " + deviceAddress);
            if (record != null) {
                Object[] recordObject = new Object[] {
                        deviceAddress, record };

                XlLog.d(SUB_TAG, "phoneStatus: " + record.type);
                XlLog.d(SUB_TAG, "contactName: " + record.contactName);
                XlLog.d(SUB_TAG, "deviceAddress: " + deviceAddress);
                XlLog.d(SUB_TAG, "phoneNumber: " + record.phoneNumber);
                XlLog.d(SUB_TAG, "date: " + record.date);

                // Only the newest pending call status is kept: earlier queued ones are dropped, so
                // the handler shows just the latest one.
                mContactClientHandler.removeMessages(
                        ContactClientHandlerCallback.MSG_CALL_GET_CONTACT_INFO);
                mContactClientHandler.obtainMessage(
                        ContactClientHandlerCallback.MSG_CALL_GET_CONTACT_INFO,
                        recordObject).sendToTarget();

            }
        }
    }

    /**
     * Control client event listener
     */
    class ControlClientListener implements ControlClient.OnListener {

        /**
         * Moves a record through the link steps the control client reports. State 13 logs the
         * connect timing and either broadcasts state 5 or waits for the wallpaper. State 11 stores
         * the version and ports, sets state 3, restarts the servers, and schedules a status
         * refresh and a wallpaper fetch. State 12 resets the record to 0 and cleans up when no
         * link is left. The record's state is broadcast at the end of every path except 13, and a
         * held-back state 3 is skipped.
         */
        @Override
        public void onStateUpdate(String serverAddress, int state,
                ControlClient.ClientStatusInfo clientStatus,
                String wifiHostApkVersion) {
            XlLog.d(SUB_TAG, "onStateUpdate: " + serverAddress + " : " + state
                    + "\n  " + clientStatus);

            ConnectionInfoImpl connectionInfoImpl = mConnectionInfoMap
                    .get(serverAddress);
            if (connectionInfoImpl == null) {
                return;
            }
            if (state == 13) {
                if (!mIsSetup) {
                    String connectionType = "Connected WiFi";
                    if (connectionInfoImpl.getCurrentConnectionMode() == 2) {
                        connectionType = "Connected AP";
                    } else if (connectionInfoImpl.getCurrentConnectionMode() == 0) {
                        connectionType = "Connected BT PAN";
                    }
                    Analytics.endUserTimings(getApplicationContext(),
                            "[Client] Connect", "connecting", connectionType);
                }
                // The connect broadcasts are held back only when no wallpaper is stored for this
                // server and the server sent a host version.
                mIsNotifyAfterGetWallpaper = false;
                if (!WallpaperUtil.hasWallpaper(getApplicationContext(), serverAddress)
                        && (wifiHostApkVersion != null))
                    mIsNotifyAfterGetWallpaper = true;

                // broadcast
                if (!mIsNotifyAfterGetWallpaper) {
                    connectionInfoImpl.state = 5;
                    sendWifiConnectionStateBroadcast(serverAddress,
                            connectionInfoImpl.state);
                }
            } else {
                if (state == 11) {
                    XperiaLinkHint.saveBTTetheringHintToSharedPrefs(getApplicationContext(), connectionInfoImpl);
                    // A record that had version 0 and now reports a version turns on the call log
                    // and SMS hint.
                    if ((connectionInfoImpl.version == 0) && (wifiHostApkVersion != null)) {
                        mCanShowCalllogSmsHint = true;
                    }
                    if (wifiHostApkVersion != null) {
                        // wifiHostApkVersion format is major.minor
                        int majorVersion = Integer.parseInt(wifiHostApkVersion
                                .split("\\.")[0]);
                        int minorVersion = Integer.parseInt(wifiHostApkVersion
                                .split("\\.")[1]);
                        // Parses "major.minor": "2.3" splits into 2 and 3, which pack to (2 << 8)
                        // + 3 = 515, the same packing the loader uses; the value is saved at once.
                        connectionInfoImpl.version = (majorVersion << 8)
                                + minorVersion;
                        saveXperiaLinkVersionToSharedPreferences(serverAddress,
                                majorVersion, minorVersion);
                    } else {
                        // no version received: stored as version 0
                        connectionInfoImpl.version = 0;
                        saveXperiaLinkVersionToSharedPreferences(serverAddress, 0,
                                0);
                    }

                    // save clientStatus informations
                    if (clientStatus != null) {
                        // The IP and per-service ports come from the status response; clients read
                        // them later through the record and mClientCallback.
                        connectionInfoImpl.ssid = clientStatus.clientStatusResp.ssid;
                        connectionInfoImpl.serverWifiIpAddress = clientStatus.clientStatusResp.ipAddress;
                        connectionInfoImpl.serverCallWifiPortNumber = clientStatus.clientStatusResp.callPortNumber;
                        connectionInfoImpl.serverSmsWifiPortNumber = clientStatus.clientStatusResp.smsPortNumber;
                        connectionInfoImpl.serverContactWifiPortNumber = clientStatus.clientStatusResp.contactPortNumber;
                        connectionInfoImpl.serverWallpaperWifiPortNumber = clientStatus.clientStatusResp.wallpaperPortNumber;
                        connectionInfoImpl.serverAppNotificationWifiPortNumber = clientStatus.clientStatusResp.appNotificationPortNumber;
                    }
                    connectionInfoImpl.state = 3;

                    // start call server
                    if ((mCallServerHandler != null) && (clientStatus != null)) {
                        XlLog.d(SUB_TAG,
                                "callPortNumber :" + clientStatus.clientStatus.wifiHttpInfo.callPortNumber);
                        // Each server is stopped, and any queued start removed, before a new start
                        // is posted, since the server handlers only start while their field is
                        // null. The start port comes from the wifiHttpInfo part of the status, not
                        // from the response ports stored above.
                        stopCallServer();
                        mCallServerHandler.removeMessages(CallServerHandlerCallback.MSG_WIFI_SERVER_START);
                        mCallServerHandler
                        .obtainMessage(
                                CallServerHandlerCallback.MSG_WIFI_SERVER_START,
                                clientStatus.clientStatus.wifiHttpInfo.callPortNumber,
                                0).sendToTarget();
                    }

                    // start sms server
                    if ((mSmsServerHandler != null) && (clientStatus != null)) {
                        XlLog.d(SUB_TAG,
                                "smsPortNumber :" + clientStatus.clientStatus.wifiHttpInfo.smsPortNumber);
                        stopSmsServer();
                        mSmsServerHandler
                        .removeMessages(SmsServerHandlerCallback.MSG_SMS_SERVER_START);
                        mSmsServerHandler
                        .obtainMessage(
                                SmsServerHandlerCallback.MSG_SMS_SERVER_START,
                                clientStatus.clientStatus.wifiHttpInfo.smsPortNumber,
                                0).sendToTarget();
                    }

                    // start AppNotification server
                    if ((mAppNotificationServerHandler != null) && (clientStatus != null)) {
                        XlLog.d(SUB_TAG,
                                "appNotificationPortNumber :" + clientStatus.clientStatus.wifiHttpInfo.appNotificationsPortNumber);
                        stopAppNotificationServer();
                        mAppNotificationServerHandler
                                .removeMessages(AppNotificationServerHandlerCallback.MSG_APP_NOTIFICATION_SERVER_START);
                        mAppNotificationServerHandler
                                .obtainMessage(
                                        AppNotificationServerHandlerCallback.MSG_APP_NOTIFICATION_SERVER_START,
                                        clientStatus.clientStatus.wifiHttpInfo.appNotificationsPortNumber,
                                        0).sendToTarget();
                    }

                    // refresh ServerStatus information Immediately
                    sendRefreshServerStatusRequest(serverAddress, 200);

                    // A wallpaper port of -1 skips the fetch; any other value, including 0, sends
                    // the request.
                    if (connectionInfoImpl.serverWallpaperWifiPortNumber != -1) {
                        sendWallpaperRequest(serverAddress);
                    }

                    // Modes other than 0 run over Wi-Fi, so a Wi-Fi lock is held until state 12.
                    if (connectionInfoImpl.getCurrentConnectionMode() != 0) {
                        startWifiLock();
                    }
                } else if (state == 12) {
                    // A record already at 0 returns without a broadcast, so a repeated state 12
                    // does nothing.
                    if (connectionInfoImpl.state == 0) {
                        return;
                    }
                    connectionInfoImpl.state = 0;

                    // Clearing the IP and ports makes later client lookups return null and port 0
                    // for this record.
                    connectionInfoImpl.serverWifiIpAddress = null;
                    connectionInfoImpl.serverCallWifiPortNumber = 0;
                    connectionInfoImpl.serverSmsWifiPortNumber = 0;
                    connectionInfoImpl.serverContactWifiPortNumber = 0;
                    connectionInfoImpl.serverWallpaperWifiPortNumber = 0;
                    connectionInfoImpl.serverAppNotificationWifiPortNumber = 0;

                    if (hasConnectingOrConnectedConnection() == false) {
                        removeCallSmsNotification();
                        // stop server
                        cancelClient();
                        stopServer();
                    }
                    // A disconnect started by the screen-off timer shows notification type 5 once;
                    // the flag is cleared here.
                    if (mIsConnectionTimeout) {
                        mIsConnectionTimeout = false;
                        showNotification(
                                5,
                                serverAddress);
                    }
                    stopWifiLock();
                }

                // State 3 is held back while the wallpaper fetch is pending. Other states are
                // always broadcast, and for a reported state other than 11 or 12 that is the
                // record's current state, unchanged.
                if ((connectionInfoImpl.state) == 3) {
                    if (!mIsNotifyAfterGetWallpaper) {
                        sendConnectionStateChangeBroadcast(serverAddress,
                                connectionInfoImpl.state);
                    }
                } else {
                    sendConnectionStateChangeBroadcast(serverAddress,
                            connectionInfoImpl.state);
                }
            }
        }

        /**
         * Sets the record to 0 and broadcasts: CANCELED with no error, any other failure with the
         * mapped error, and SUCCEEDED with only a warning logged. Unknown addresses are ignored.
         */
        @Override
        public void onError(String serverAddress, ControlClient.ControlResult controlResult) {
            XlLog.d(SUB_TAG, "onError: " + serverAddress + " : "
                    + controlResult);
            ConnectionInfoImpl connectionInfoImpl = mConnectionInfoMap
                    .get(serverAddress);
            if (connectionInfoImpl != null) {
                connectionInfoImpl.state = 0;
                // error broadcast
                if (controlResult == ControlClient.ControlResult.SUCCEEDED) {
                    // invalid usage
                    XlLog.w("invalid control result even when error happens");
                } else if (controlResult == ControlClient.ControlResult.CANCELED) {
                    // error cancel
                    sendConnectionStateChangeBroadcast(serverAddress,
                            0);
                } else {
                    sendConnectionStateChangeBroadcast(serverAddress,
                            0,
                            toConnectionError(controlResult));
                }
            }
        }

        /**
         * Applies a status reply. A connected link whose server has no access point, no Bluetooth
         * tethering and no matched home network is reported and disconnected. For state 3 it
         * copies the permissions, battery and signal, and removes popups for features no longer
         * allowed. Notification type 0 is shown even for an unknown address.
         */
        @Override
        public void onGetServerStatus(String serverAddress,
                ServerStatus serverStatus) {
            XlLog.d(SUB_TAG, "onGetServerStatus: "
                    + serverAddress);
            ConnectionInfoImpl connectionInfoImpl = getConnectionInfoImpl(serverAddress);
            if (connectionInfoImpl != null) {
                if (connectionInfoImpl.state == 3
                        && (!serverStatus.wifiNetwork.accessPointEnabled)
                        && (!serverStatus.bluetoothNetwork.btTetheringEnabled)
                        && (!serverStatus.homeNetwork.isAccessPointMatched)) {
                    // tethering was disabled on the server side
                    XlLog.w("tethering was disabled on the server side");
                    // broadcast error
                    Intent intent = new Intent(
                            "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONTROL_CLIENT_ERROR");
                    intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_ERROR",
                            (Parcelable) XperiaLinkService.ConnectionError.WIFI_CONNECTION_SUDDENLY_CLOSED);
                    sendBroadcast(intent);
                    // Disconnect internally
                    disconnect();
                }
                // At 15 or below, the low-battery notification is shown only when the battery is
                // not charging and the link is connected; charging or not connected removes it.
                // Example: level 15, not charging, state 3 shows it, while level 16 leaves any
                // notification already shown in place.
                if (serverStatus.battery.batteryLevel <= 15) {
                    if ((serverStatus.battery.batteryBeingCharged == false)
                            && (connectionInfoImpl.state == 3)) {
                        showNotification(
                                4,
                                serverAddress);
                    } else {
                        // remove low battery notification while charging or
                        // not connected
                        removeNotification(4);
                    }
                }
                if (connectionInfoImpl.state == 3) {
                    if (connectionInfoImpl.callAllowed != serverStatus.permission.callAllowed) {
                        connectionInfoImpl.callAllowed = serverStatus.permission.callAllowed;
                    }
                    if (connectionInfoImpl.messagingAllowed != serverStatus.permission.messagingAllowed) {
                        connectionInfoImpl.messagingAllowed = serverStatus.permission.messagingAllowed;
                    }
                    if (connectionInfoImpl.appNotificationsAllowed != serverStatus.permission.notifAllowed) {
                        connectionInfoImpl.appNotificationsAllowed = serverStatus.permission.notifAllowed;
                    }
                    if (connectionInfoImpl.screenMirroringAllowed != serverStatus.permission.mirrorAllowed) {
                        connectionInfoImpl.screenMirroringAllowed = serverStatus.permission.mirrorAllowed;
                    }
                    if (!connectionInfoImpl.callAllowed) {
                        removeCallNotification();
                        removeRejectMessageWindow();
                    }

                    if (!connectionInfoImpl.messagingAllowed) {
                        removeSmsNotification();
                    }

                    if (!connectionInfoImpl.appNotificationsAllowed) {
                        removeAppNotification();
                    }
                    if (connectionInfoImpl.batteryLevel != serverStatus.battery.batteryLevel) {
                        connectionInfoImpl.batteryLevel = serverStatus.battery.batteryLevel;
                    }
                    if (connectionInfoImpl.batteryBeingCharged != serverStatus.battery.batteryBeingCharged) {
                        connectionInfoImpl.batteryBeingCharged = serverStatus.battery.batteryBeingCharged;
                    }
                    // An out-of-service report stores 255 in place of the reported strength.
                    if (serverStatus.cellularNetwork.serviceState == android.telephony.ServiceState.STATE_OUT_OF_SERVICE) {
                        if (connectionInfoImpl.signalStrengthLevel != 255) {
                            connectionInfoImpl.signalStrengthLevel = 255;
                        }
                    } else if (connectionInfoImpl.signalStrengthLevel != serverStatus.cellularNetwork.signalStrengthLevel) {
                        connectionInfoImpl.signalStrengthLevel = serverStatus.cellularNetwork.signalStrengthLevel;
                    }
                }

                // hint
                XperiaLinkHint.saveCalllogSmsHintToSharedPrefs(getApplicationContext(), connectionInfoImpl, mIsSetup, mCanShowCalllogSmsHint);
                // The setup flag lasts only until the first status reply, which passes it to the
                // hint helper.
                mIsSetup = false;

                // broadcast
                sendGetServerStatusRespBroadcast(
                        serverAddress,
                        connectionInfoImpl.callAllowed,
                        connectionInfoImpl.messagingAllowed,
                        connectionInfoImpl.appNotificationsAllowed,
                        connectionInfoImpl.screenMirroringAllowed,
                        connectionInfoImpl.batteryLevel,
                        connectionInfoImpl.batteryBeingCharged,
                        connectionInfoImpl.signalStrengthLevel);
            }
            showNotification(
                    0,
                    serverAddress);
        }

        /**
         * Stores the server's features and the mode chosen for the link. Home network is turned
         * off when the server disallows it, turned on when the server now allows it but did not
         * before, and otherwise keeps the user's setting. Example: stored server flag false, reply
         * true, user setting false gives true. Mirroring needs support on both the server and this
         * device. The chosen priority becomes the stored mode.
         */
        @Override
        public void onPutServerStatusResultUpdate(String serverAddress,
                int connectionModePriority, int currentConnectionMode,
                ServerStatus serverStatus) {

            ConnectionInfoImpl connectionInfoImpl = getConnectionInfoImpl(serverAddress);
            if (connectionInfoImpl != null) {
                if (!serverStatus.homeNetwork.serverHomeNetworkAllowed) {
                    connectionInfoImpl.homeNetworkAllowed = false;
                } else if (!connectionInfoImpl.serverHomeNetworkAllowed
                        && serverStatus.homeNetwork.serverHomeNetworkAllowed) {
                    connectionInfoImpl.homeNetworkAllowed = true;
                }
                connectionInfoImpl.smsSupported = serverStatus.feature.smsSupported;
                connectionInfoImpl.callSupported = serverStatus.feature.callSupported;
                if (serverStatus.feature.mirrorSupported
                        && screenMirroringSupported()) {
                    connectionInfoImpl.screenMirroringSupported = true;
                } else {
                    connectionInfoImpl.screenMirroringSupported = false;
                }
                connectionInfoImpl.appNotificationsSupported = serverStatus.feature.notifSupported;
                connectionInfoImpl.btTetheringSupported = serverStatus.bluetoothNetwork.btTetheringSupported;
                connectionInfoImpl.serverHomeNetworkAllowed = serverStatus.homeNetwork.serverHomeNetworkAllowed;
                connectionInfoImpl.currentConnectionMode = currentConnectionMode;
                connectionInfoImpl.connectionMode = connectionModePriority;
                saveAllowedHomeNetworkToSharedPreferences(serverAddress, connectionInfoImpl.homeNetworkAllowed);
                saveServerStatusToSharedPreferences(serverAddress, serverStatus, connectionInfoImpl.screenMirroringSupported);
                saveConnectionModeToSharedPreferences(serverAddress, connectionModePriority);
            }
        }

        /**
         * Records whether the server's Bluetooth NAP service is present and saves it, so the next
         * connect passes it to the control client.
         */
        @Override
        public void onUpdateBtNapPresent(String serverAddress,
                boolean isBtNapPresent) {
            ConnectionInfoImpl connectionInfoImpl = getConnectionInfoImpl(serverAddress);
            if (connectionInfoImpl != null) {
                connectionInfoImpl.isBtNapPresent = isBtNapPresent;
                XlLog.d(SUB_TAG, "save isBtUuidPresent ToSharedPreferences: "
                        + serverAddress
                        + " isBtNapPresent: "
                        + isBtNapPresent);
                SharedPreferences sharedPrefs = getSharedPreferences(
                        "xperia_link_paired_connections", Context.MODE_PRIVATE);
                String keyConnectionMode = "bt-nap-present-" + serverAddress;
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean(keyConnectionMode, isBtNapPresent);
                editor.commit();
            }
        }

        /**
         * Lets the control client ask whether this device can do screen mirroring.
         */
        @Override
        public boolean isScreenMirroringSupported() {
            return screenMirroringSupported();
        }
    }

    /**
     * Dispatches control messages on the control thread. After a status request it schedules the
     * next one a minute later, and that refresh stops by itself once the record leaves state 3.
     */
    class ControlHandlerCallback implements Handler.Callback {

        private static final String SUB_TAG = "[" + "XperiaLinkService" + "][ControlHandler] ";

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);
            if (msg.what == MSG_CONTROL_CONNECT) {
                Object[] obj = (Object[]) msg.obj;
                String deviceAddress = (String) obj[0];
                // obj[1] was boxed as an Integer in connect; the cast unboxes it.
                int connectFrom = (int) obj[1];
                internalConnect(deviceAddress, connectFrom);
            } else if (msg.what == MSG_CONTROL_DISCONNECT) {
                // msg.obj was boxed as a Boolean by the disconnect methods.
                boolean isTimeout = (Boolean) msg.obj;
                internalDisconnect(isTimeout);
            } else if (msg.what == MSG_CONTROL_GET_SERVER_STATUS) {
                String deviceAddress = (String) msg.obj;
                internalGetServerStatus(deviceAddress);
                sendRefreshServerStatusRequest(deviceAddress,
                        60000L);
            } else if (msg.what == MSG_CONTROL_GET_CONNECTED_SSID) {
                String deviceAddress = (String) msg.obj;
                internalGetServerConnectedSsid(deviceAddress);
            } else if (msg.what == MSG_UNREGISTER_DEVICE) {
                String deviceAddress = (String) msg.obj;
                internalUnregisterDevice(deviceAddress);
            } else if (msg.what == MSG_SERVICE_STOP) {
                internalServiceStop();
            } else if (msg.what == MSG_START_AUTO_CONNECT) {
                internalAutoConnect();
            }
            return true;
        }
    }

    /**
     * Runs a registration on its own thread and receives its result. Handling a start stops any
     * earlier registration, runs a blocking start, and sends a broadcast for each kind of failure.
     * serverInfoRegistered is called with the registered server's data.
     */
    class RegistrationHandlerCallback implements Handler.Callback, DeviceRegistration.Callback {
        private static final String SUB_TAG = "[XperiaLinkService][RegistrationHandler] ";

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);

            switch (msg.what) {
            case MSG_REGISTRATION_START:
                // msg.obj holds { uuid, secretKey }
                String uuid;
                String secretKey;
                Object[] objects = (Object[])msg.obj;
                uuid = (String)objects[0];
                secretKey = (String)objects[1];

                XlLog.d(SUB_TAG, "uuid: " + uuid);
                XlLog.d(SUB_TAG, "secretKey received");

                // Any earlier registration object is stopped before a new one is made.
                if (mRegistration != null) {
                    mRegistration.stop();
                }
                mRegistration = DeviceRegistration.getRegistration(0, XperiaLinkServiceImpl.this);
                // Blocks this thread until registration ends. The ongoing flag is cleared only
                // afterwards, whatever the result, so a new start is accepted again.
                DeviceRegistration.RegistrationResult result = mRegistration.start(secretKey, this);
                mIsRegistrationOngoing.set(false);
                // SUCCEEDED sends nothing here, since the completion broadcast comes from
                // serverInfoRegistered; results not listed below send no broadcast.
                if (result != DeviceRegistration.RegistrationResult.SUCCEEDED) {
                    if (result == DeviceRegistration.RegistrationResult.CANCELED) {
                        sendRegistrationStopBroadcast();
                    } else if (result == DeviceRegistration.RegistrationResult.TIMEDOUT) {
                        sendRegistrationFailBroadcast(RegistrationError.BLUETOOTH_CONNECTION_ESTABLIS_TIMEOUT);
                    } else if (result == DeviceRegistration.RegistrationResult.IO_ERROR) {
                        sendRegistrationFailBroadcast(RegistrationError.OTHER_ERROR);
                    } else if (result == DeviceRegistration.RegistrationResult.NOT_AVAILABLE) {
                        sendRegistrationFailBroadcast(RegistrationError.BLUETOOTH_ENABLE_FAILURE);
                    } else if (result == DeviceRegistration.RegistrationResult.HTTP_ERROR) {
                        sendRegistrationFailBroadcast(RegistrationError.INVALID_MESSAGE_RECEIVED);
                    }
                }
                break;
            }
            return true;
        }

        /**
         * Builds a new record for the server and puts it in the map, replacing any old record for
         * that address along with its runtime state. Mode 1 is chosen when Bluetooth pairing is
         * not needed, otherwise the field default of 0 stays. Popups are turned on when the
         * overlay permission is already granted on API 23 and above. The record is saved, and the
         * completion broadcast says whether the address was already known.
         */
        @Override
        public void serverInfoRegistered(String secretKey, ServerInfo serverInfo) {
            ConnectionInfoImpl connInfo;
            connInfo = new ConnectionInfoImpl(serverInfo.btAddress);
            connInfo.connectionName = serverInfo.productName;
            connInfo.productName = serverInfo.productName;
            connInfo.secretKey = secretKey;
            connInfo.btTetheringSupported = serverInfo.btTetheringSupported;
            if (!XperiaLinkUtility.isBtPairingNeeded()) {
                connInfo.connectionMode = 1;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(XperiaLinkServiceImpl.this)) {
                    connInfo.notificationPopupAllowed = true;
                }
            }

            XlLog.d(SUB_TAG, "new device registered");
            boolean isAlreadyRegistered = false;
            if (mConnectionInfoMap.get(serverInfo.btAddress) != null) {
                isAlreadyRegistered = true;
            }
            mConnectionInfoMap.put(serverInfo.btAddress, connInfo);
            saveConnectionInfoToSharedPrefs(connInfo);
            sendRegistrationCompleteBroadcast(serverInfo.btAddress, isAlreadyRegistered);

            Analytics.sendSetupFeatureEvent(getApplicationContext());
        }

    }

    /**
     * Mutable record behind the ConnectionInfo read view. The service writes the package-private
     * fields directly, while callers get clones or parcelled copies.
     */
    static class ConnectionInfoImpl extends ConnectionInfo implements Cloneable {
        private static final String SUB_TAG = "[ConnectionInfo] ";

        String deviceAddress = null;
        String productName = null;
        String uuid = null;
        String secretKey = null;
        /**
         * State 0 is set on disconnects and errors, 1 when a search finds the device, 2 when a
         * connect starts and 4 when a disconnect starts. The control listener sets 5 and 3, and 3
         * is what the servers' access checks require.
         */
        int state = 0;
        int widgetSkinId = 0;
        String connectionName = null;
        String ssid = null;
        String serverWifiIpAddress = null;
        /**
         * Port fields are 0 until the control listener copies them from the client status at state
         * 11, and they go back to 0 at state 12.
         */
        int serverCallWifiPortNumber = 0;
        int serverSmsWifiPortNumber = 0;
        int serverContactWifiPortNumber = 0;
        int serverWallpaperWifiPortNumber = 0;
        int serverAppNotificationWifiPortNumber = 0;
        boolean messagingAllowed = false;
        boolean callAllowed = false;
        boolean appNotificationsAllowed = false;
        boolean screenMirroringAllowed = false;
        /**
         * -1 until a status reply sets a level.
         */
        int batteryLevel = -1;
        boolean batteryBeingCharged = false;
        int signalStrengthLevel = 255;
        int version = 0;
        boolean smsSupported = false;
        boolean callSupported = false;
        boolean appNotificationsSupported = false;
        boolean screenMirroringSupported = false;
        /**
         * connectionMode is the preferred mode saved in preferences; currentConnectionMode is the
         * mode the running link uses, set from the server's reply. The analytics labels treat 0 as
         * Bluetooth PAN and 2 as access point.
         */
        int connectionMode = 0;
        int currentConnectionMode = 0;
        boolean btTetheringSupported = false;
        boolean homeNetworkAllowed = true;
        boolean serverHomeNetworkAllowed = true;
        boolean timeoutAllowed = true;
        boolean notificationPopupAllowed = false;
        boolean isBtNapPresent = true;

        ConnectionInfoImpl(String deviceAddress) {
            this.deviceAddress = deviceAddress;
        }

        public @Override int describeContents() {
            return 0;
        }

        /**
         * Writes the fields in a fixed order that the Parcel constructor reads back one for one,
         * so a field added here must be added at the same place there. Each boolean is written as
         * a one-element array.
         */
        public @Override void writeToParcel(Parcel dest, int flags) {
            dest.writeString(deviceAddress);
            dest.writeString(productName);
            dest.writeString(uuid);
            dest.writeString(secretKey);
            dest.writeInt(state);
            dest.writeInt(widgetSkinId);
            dest.writeString(connectionName);
            dest.writeString(ssid);
            dest.writeString(serverWifiIpAddress);
            dest.writeInt(serverCallWifiPortNumber);
            dest.writeInt(serverSmsWifiPortNumber);
            dest.writeInt(serverContactWifiPortNumber);
            dest.writeInt(serverWallpaperWifiPortNumber);
            dest.writeInt(serverAppNotificationWifiPortNumber);
            dest.writeBooleanArray(new boolean[] {messagingAllowed});
            dest.writeBooleanArray(new boolean[] {callAllowed});
            dest.writeBooleanArray(new boolean[] {appNotificationsAllowed});
            dest.writeBooleanArray(new boolean[] {screenMirroringAllowed});
            dest.writeInt(batteryLevel);
            dest.writeBooleanArray(new boolean[] {batteryBeingCharged});
            dest.writeInt(signalStrengthLevel);
            dest.writeInt(version);
            dest.writeBooleanArray(new boolean[] {smsSupported});
            dest.writeBooleanArray(new boolean[] {callSupported});
            dest.writeBooleanArray(new boolean[] {appNotificationsSupported});
            dest.writeBooleanArray(new boolean[] {screenMirroringSupported});
            dest.writeInt(connectionMode);
            dest.writeInt(currentConnectionMode);
            dest.writeBooleanArray(new boolean[] {btTetheringSupported});
            dest.writeBooleanArray(new boolean[] {homeNetworkAllowed});
            dest.writeBooleanArray(new boolean[] {serverHomeNetworkAllowed});
            dest.writeBooleanArray(new boolean[] {timeoutAllowed});
            dest.writeBooleanArray(new boolean[] {notificationPopupAllowed});
            dest.writeBooleanArray(new boolean[] {isBtNapPresent});
        }

        /**
         * Creates ConnectionInfoImpl instances typed as ConnectionInfo, so a parcelled record
         * reads back as this class.
         */
        public static final Parcelable.Creator<ConnectionInfo> CREATOR
        = new Parcelable.Creator<ConnectionInfo>() {
            public ConnectionInfo createFromParcel(Parcel in) {
                return new ConnectionInfoImpl(in);
            }

            public ConnectionInfo[] newArray(int size) {
                return new ConnectionInfoImpl[size];
            }
        };

        ConnectionInfoImpl(Parcel in) {
            deviceAddress = in.readString();
            productName = in.readString();
            uuid = in.readString();
            secretKey = in.readString();
            state = in.readInt();
            widgetSkinId = in.readInt();
            connectionName = in.readString();
            ssid = in.readString();
            serverWifiIpAddress = in.readString();
            serverCallWifiPortNumber = in.readInt();
            serverSmsWifiPortNumber = in.readInt();
            serverContactWifiPortNumber = in.readInt();
            serverWallpaperWifiPortNumber = in.readInt();
            serverAppNotificationWifiPortNumber = in.readInt();
            // One array is reused for every boolean. readBooleanArray fills it in place and needs
            // the written length to equal the array length, here 1.
            boolean[] bools = new boolean[1];
            in.readBooleanArray(bools);
            messagingAllowed = bools[0];
            in.readBooleanArray(bools);
            callAllowed = bools[0];
            in.readBooleanArray(bools);
            appNotificationsAllowed = bools[0];
            in.readBooleanArray(bools);
            screenMirroringAllowed = bools[0];
            batteryLevel = in.readInt();
            in.readBooleanArray(bools);
            batteryBeingCharged = bools[0];
            signalStrengthLevel = in.readInt();
            version = in.readInt();
            in.readBooleanArray(bools);
            smsSupported = bools[0];
            in.readBooleanArray(bools);
            callSupported = bools[0];
            in.readBooleanArray(bools);
            appNotificationsSupported = bools[0];
            in.readBooleanArray(bools);
            screenMirroringSupported = bools[0];
            connectionMode = in.readInt();
            currentConnectionMode = in.readInt();
            in.readBooleanArray(bools);
            btTetheringSupported = bools[0];
            in.readBooleanArray(bools);
            homeNetworkAllowed = bools[0];
            in.readBooleanArray(bools);
            serverHomeNetworkAllowed = bools[0];
            in.readBooleanArray(bools);
            timeoutAllowed = bools[0];
            in.readBooleanArray(bools);
            notificationPopupAllowed = bools[0];
            in.readBooleanArray(bools);
            isBtNapPresent = bools[0];
        }

        @Override
        int getState() {
            return state;
        }

        @Override
        int getWidgetSkinId() {
            return widgetSkinId;
        }

        @Override
        String getConnectionName() {
            return connectionName;
        }

        @Override
        String getDefaultConnectionName() {
            return productName;
        }

        /**
         * The server address is the device address the record was created with.
         */
        @Override
        String getServerAddress() {
            return deviceAddress;
        }

        /**
         * Gives the name, address, state, product, SSID, IP, ports and mode for logs; the secret
         * key is left out.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("ConnInfo: ");
            sb.append("name: ");
            sb.append(connectionName);
            sb.append("[");
            sb.append(deviceAddress);
            sb.append("]");
            sb.append(", state: ");
            sb.append(state);
            sb.append(", product: ");
            sb.append(productName);
            sb.append(", ssid: ");
            sb.append(ssid);
            sb.append(", server ip addr: ");
            sb.append(serverWifiIpAddress);
            sb.append(", server call port number: ");
            sb.append(serverCallWifiPortNumber);
            sb.append(", server sms port number: ");
            sb.append(serverSmsWifiPortNumber);
            sb.append(", server contact port number: ");
            sb.append(serverContactWifiPortNumber);
            sb.append(", server wallpaper port number");
            sb.append(serverWallpaperWifiPortNumber);
            sb.append(", connectionMode: ");
            sb.append(connectionMode);
            return sb.toString();
        }

        /**
         * Records are equal when their device addresses are equal, matching hashCode; all other
         * fields are ignored.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof ConnectionInfoImpl) {
                ConnectionInfoImpl connInfo = (ConnectionInfoImpl) obj;
                if (connInfo.deviceAddress.equals(deviceAddress)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Makes a shallow copy; the fields declared here are primitives and strings, so the copy
         * shares nothing that a caller could change in the stored record. Returns null if cloning
         * is refused.
         */
        @Override
        public Object clone() {
            Object obj;
            try {
                obj = super.clone();
            } catch (CloneNotSupportedException e) {
                XlLog.e(SUB_TAG, "failed to clone");
                obj = null;
            }
            return obj;
        }

        /**
         * Uses only the address, so it agrees with equals.
         */
        @Override
        public int hashCode() {
            return deviceAddress.hashCode();
        }

        @Override
        boolean isMessagingAccessAllowed() {
            return messagingAllowed;
        }

        @Override
        boolean isCallAccessAllowed() {
            return callAllowed;
        }

        @Override
        boolean isAppNotificationsAccessAllowed() {
            return appNotificationsAllowed;
        }

        @Override
        boolean isScreenMirroringAccessAllowed() {
            return screenMirroringAllowed;
        }

        @Override
        int getBatteryLevel() {
            return batteryLevel;
        }

        @Override
        boolean isBatteryBeingCharged() {
            return batteryBeingCharged;
        }

        @Override
        int getSignalStrengthLevel() {
            return signalStrengthLevel;
        }

        @Override
        int getXperiaLinkVersion() {
            XlLog.d(SUB_TAG, "getXperiaLinkVersion: " + version);
            return version;
        }

        @Override
        boolean isCallSupported() {
            XlLog.d(SUB_TAG, "isCallSupported: " + callSupported);
            return callSupported;
        }

        @Override
        boolean isSmsSupported() {
            XlLog.d(SUB_TAG, "isSmsSupported: " + smsSupported);
            return smsSupported;
        }

        @Override
        boolean isScreenMirroringSupported() {
            XlLog.d(SUB_TAG, "isScreenMirroringSupported: " + screenMirroringSupported);
            return screenMirroringSupported;
        }

        @Override
        boolean isAppNotificationsSupported() {
            XlLog.d(SUB_TAG, "isAppNotificationsSupported: " + appNotificationsSupported);
            return appNotificationsSupported;
        }

        @Override
        int getConnectionMode() {
            XlLog.d(SUB_TAG, "getConnectionMode: " + connectionMode);
            return connectionMode;
        }

        @Override
        int getCurrentConnectionMode() {
            XlLog.d(SUB_TAG, "getCurrentConnectionMode: " + currentConnectionMode);
            return currentConnectionMode;
        }

        @Override
        boolean isBtTetheringSupported() {
            XlLog.d(SUB_TAG, "isBtTetheringSupported: " + btTetheringSupported);
            return btTetheringSupported;
        }

        @Override
        boolean isHomeNetworkAllowed() {
            XlLog.d(SUB_TAG, "isHomeNetworkAllowed: " + homeNetworkAllowed);
            return homeNetworkAllowed;
        }

        @Override
        boolean isServerHomeNetworkAllowed() {
            XlLog.d(SUB_TAG, "isServerHomeNetworkAllowed: " + serverHomeNetworkAllowed);
            return serverHomeNetworkAllowed;
        }

        @Override
        boolean isConnectionTimeoutAllowed() {
            XlLog.d(SUB_TAG, "isConnectionTimeoutAllowed: " + timeoutAllowed);
            return timeoutAllowed;
        }

        @Override
        boolean isNotificationPopupAllowed() {
            XlLog.d(SUB_TAG, "isNotificationPopupAllowed: " + notificationPopupAllowed);
            return notificationPopupAllowed;
        }
    }

}
