/*
 * Runs as a long-lived Android service on the phone. It pairs with client devices, keeps a record
 * for each paired client, and runs the control, call, SMS, contact, wallpaper and app-notification
 * servers for them. Registration and the control server make blocking calls on their own
 * HandlerThreads. Control-server callbacks move each ConnectionInfoImpl in mConnectionInfos
 * through CONNECTING, CONNECTED and DISCONNECTED, starting the Wi-Fi servers when the first client
 * connects and stopping them when the last one leaves. Records and settings persist in one private
 * SharedPreferences file keyed by a per-device user id, with most writes on short-lived background
 * threads. Outcomes leave as broadcasts, and readers of the record list must wait for the first
 * parse of preferences.
 */
package com.velnenor.xperialink.server;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.analytics.Analytics;
import com.velnenor.xperialink.common.json.AppNotificationInfo;
import com.velnenor.xperialink.common.json.ClientInfo;
import com.velnenor.xperialink.common.json.ClientStatus;
import com.velnenor.xperialink.common.json.ServerStatus;
import com.velnenor.xperialink.common.json.SmsMessage;
import com.velnenor.xperialink.common.wrapper.AlarmManagerEx;
import com.velnenor.xperialink.common.wrapper.BluetoothAdapterEx;
import com.velnenor.xperialink.common.wrapper.WifiManagerEx;
import com.velnenor.xperialink.server.call.CallClient;
import com.velnenor.xperialink.server.call.CallServer;
import com.velnenor.xperialink.server.call.CallStatusMonitor;
import com.velnenor.xperialink.server.contact.ContactServer;
import com.velnenor.xperialink.server.control.ControlServer;
import com.velnenor.xperialink.server.notification.AppNotificationClient;
import com.velnenor.xperialink.server.notification.AppNotificationServer;
import com.velnenor.xperialink.server.notification.AppNotificationService;
import com.velnenor.xperialink.server.registration.RegistrationClient;
import com.velnenor.xperialink.server.sms.SmsClient;
import com.velnenor.xperialink.server.sms.SmsReceiveMonitor;
import com.velnenor.xperialink.server.sms.SmsServer;
import com.velnenor.xperialink.server.wallpaper.WallpaperServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Xperia Link service.
 */
public class XperiaLinkServiceImpl extends Service implements XperiaLinkService {

    private static final String SUB_TAG = "[XperiaLinkService] ";

    /**
     * Constants for connection info parser timeout. Max blocked time is 5sec.
     */
    private static final long MAX_BLOCK_TIME_UNTIL_CREATING_CONINFO = 5000;

    /**
     * Constants for connection info parser timeout. Wait time per loop is 50ms.
     */
    private static final long WAIT_TIME_FOR_CREATING_CONINFO = 50;

    /**
     * Wait time for missed call detect.
     */
    private static final int WAIT_TIME_FOR_MISSED_CALL = 1500; // 1.5sec

    /**
     * Returned from every bind; LocalBinder gives in-process callers the service itself through
     * the XperiaLinkService interface.
     */
    private final IBinder mBinder = new LocalBinder();

    private BluetoothAdapterEx mBluetoothAdapter = null;
    private RegistrationClient mRegistration = null;
    private Handler mRegistrationHandler = null;
    private HandlerThread mRegistrationThread = null;
    /**
     * Handles MSG_REGISTRATION_START on mRegistrationThread, where RegistrationClient.start runs
     * synchronously and occupies the thread until the exchange ends.
     */
    private RegistrationHandlerCallback mRegistrationHandlerCallback
            = new RegistrationHandlerCallback();
    /**
     * Allows one registration at a time. startRegistration sets it, and stopRegistration or the
     * end of the handler's work clears it. The handler checks it again, so a stop that lands
     * before the queued message runs turns that request into a stop broadcast.
     */
    private AtomicBoolean mIsRegistrationOngoing = new AtomicBoolean(false);

    private ControlServer mControlServer = null;
    private Handler mServerHandler = null;
    private HandlerThread mServerThread = null;
    /**
     * Runs the control server's blocking start on mServerThread and re-posts it after each return,
     * so the server keeps listening.
     */
    private ControlServerHandlerCallback mServerHandlerCallback
            = new ControlServerHandlerCallback();
    /**
     * True while the control server should keep listening. The handler re-posts its start message
     * only while this is set, so clearing it ends the listen loop once the current start call
     * returns.
     */
    private AtomicBoolean mControlServerStarted = new AtomicBoolean(false);
    /**
     * Live records of every paired client, changed from binder, handler and background threads.
     * The copy-on-write list lets the many for-each loops walk a snapshot without locking.
     * contains and remove match by device address plus user serial number through
     * ConnectionInfoImpl.equals.
     */
    private List<ConnectionInfoImpl> mConnectionInfos
            = new CopyOnWriteArrayList<ConnectionInfoImpl>();
    /**
     * Set after the first background parse has filled mConnectionInfos. It is volatile so the wait
     * loop in blockUntilConnectionInfosParsed sees the write made on the parsing thread.
     */
    private volatile boolean mIsConnectionInfosParsed = false;

    /**
     * In-memory copy of the RemoteInternetAccess preference. The tethering checks read it without
     * touching disk; setRemoteInternetAccess updates it first and writes the preference
     * afterwards.
     */
    private AtomicBoolean mRemoteAccessEnabled = new AtomicBoolean(false);
    /**
     * In-memory copy of the TetherWarningDialog preference, loaded by the same background parse
     * and updated by setTetheringWarningDialog.
     */
    private AtomicBoolean mTetheringWarningDialogEnabled = new AtomicBoolean(false);
    private ControlServerCallback mControlServerCallback = new ControlServerCallback();
    /**
     * Tracks live client sessions and reports expiry through ClientSessionMonitorCallback, which
     * ends the connection for that client.
     */
    private ClientSessionMonitor mClientSessionMonitor = null;
    private ClientSessionMonitorCallback mClientSessionMonitorCallback
            = new ClientSessionMonitorCallback();

    /**
     * Set only while internalPutChangeCallStatus is sending to one client, so stopCallClientServer
     * can cancel a send in progress.
     */
    private CallClient mCallClient = null;
    private Handler mCallClientHandler = null;
    private HandlerThread mCallClientHandlerThread = null;
    private CallClientHandlerCallback mCallClientHandlerCallback
            = new CallClientHandlerCallback();
    private CallClientCallback mCallClientCallback = new CallClientCallback();

    /**
     * Non-null only while call events are being watched; together with mSmsReceiveMonitor it
     * guards against starting the Wi-Fi servers twice.
     */
    private CallStatusMonitor mCallStatusMonitor = null;
    private CallStatusMonitorListener mCallStatusMonitorListener
            = new CallStatusMonitorListener();

    private ContactServer mContactServer = null;
    private Handler mContactServerHandler = null;
    private HandlerThread mContactServerHandlerThread = null;
    private ContactServerHandlerCallback mContactServerHandlerCallback
            = new ContactServerHandlerCallback();

    private CallServer mCallServer = null;
    private Handler mCallServerHandler = null;
    private HandlerThread mCallServerHandlerThread = null;
    private CallServerHandlerCallback mCallServerHandlerCallback
            = new CallServerHandlerCallback();

    /**
     * One callback instance shared by the call, SMS, contact, wallpaper and app-notification
     * servers for address lookup and permission checks.
     */
    private ServerCallback mServerCallback = new ServerCallback();

    private SmsServer mSmsServer = null;
    private Handler mSmsServerHandler = null;
    private HandlerThread mSmsServerHandlerThread = null;
    private SmsServerHandlerCallback mSmsServerHandlerCallback
            = new SmsServerHandlerCallback();

    private SmsClient mSmsClient = null;
    private Handler mSmsClientHandler = null;
    private HandlerThread mSmsClientHandlerThread = null;
    private SmsClientHandlerCallback mSmsClientHandlerCallback
            = new SmsClientHandlerCallback();
    private SmsClientCallback mSmsClientCallback = new SmsClientCallback();

    private SmsReceiveMonitor mSmsReceiveMonitor = null;
    private SmsReceiveMonitorListener mSmsReceiveMonitorListener
            = new SmsReceiveMonitorListener();

    private WallpaperServer mWallpaperServer = null;
    private Handler mWallpaperServerHandler = null;
    private HandlerThread mWallpaperServerHandlerThread = null;
    private WallpaperServerHandlerCallback mWallpaperServerHandlerCallback
            = new WallpaperServerHandlerCallback();

    // Phone status: 1 idle, 2 ringing, 3 offhook.
    private int mPreviousPhoneStatus = 1;

    /**
     * Message codes for the registration, control and Wi-Fi server handlers. Each handler compares
     * only against its own codes, so values may repeat across handlers, as
     * SmsServerHandlerCallback.MSG_SMS_SERVER_START does with 1.
     */
    private static final int MSG_REGISTRATION_START = 1;
    private static final int MSG_CONTROL_SERVER_START = 2;
    /**
     * Start code for the contact server handler; arg1 carries the port to listen on.
     */
    private static final int MSG_WIFI_SERVER_START = 3;
    private static final int MSG_CALL_SERVER_START = 4;
    private static final int MSG_WALLPAPER_SERVER_START = 5;
    private static final int MSG_APP_NOTIFICATION_SERVER_START = 6;

    private static final String XPERIALINK_WIFILOCK_TAG = "XperiaLinkServerWifiLock";

    /**
     * Delay, in milliseconds of elapsed realtime, between task removal and the alarm that restarts
     * the service.
     */
    private static final long DELAY_TIME_RESTART_SERVICE = 1000; //1sec

    /**
     * Ports of the local Wi-Fi servers, with -1 meaning unassigned. The ControlServerCallback port
     * getters fill it lazily, onStartCommand restores it from preferences, and
     * initializedWifiServerPortNumber resets it when the last client leaves.
     */
    private WiFiServerPortNumber mWiFiPortNumber = new WiFiServerPortNumber();

    /**
     * Set only during one putAppNotification send, so stopAppNotificationClientServer can cancel
     * it.
     */
    private AppNotificationClient mAppNotificationClient = null;
    private Handler mAppNotificationClientHandler = null;
    private HandlerThread mAppNotificationClientHandlerThread = null;
    private AppNotificationClientHandlerCallback mAppNotificationClientHandlerCallback
            = new AppNotificationClientHandlerCallback();
    private AppNotificationClientCallback mAppNotificationClientCallback
            = new AppNotificationClientCallback();

    private AppNotificationServer mAppNotificationServer = null;
    private Handler mAppNotificationServerHandler = null;
    private HandlerThread mAppNotificationServerHandlerThread = null;
    private AppNotificationServerHandlerCallback mAppNotificationServerHandlerCallback
            = new AppNotificationServerHandlerCallback();

    /**
     * When non-null, used in place of the service obtained from the bound binder.
     */
    private static AppNotificationService sStubService = null;
    private AppNotificationService mAppNotificationService = null;
    /**
     * Tracks whether bindService was called, so unbindService runs only for an active binding and
     * startPostAppNotification binds only once.
     */
    private boolean mIsAppNotificationServiceBound = false;

    /**
     * Registered only while a client is connected and app notifications are supported;
     * stopPostAppNotification unregisters it.
     */
    private BroadcastReceiver mPostAppNotificationReceiver = null;
    /**
     * Listens for this service's own connection-state broadcasts; registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver = null;

    /**
     * Held only while a mode-2 connection is active; startWifiLock and stopWifiLock manage it.
     */
    private WifiManager.WifiLock mWifiLock = null;

    /**
     * Application notification service binder
     */
    private ServiceConnection mAppNotificationServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            // A non-null sStubService wins over the binder; otherwise the binder must be an
            // AppNotificationService.LocalBinder, or the cast throws.
            if (sStubService != null) {
                mAppNotificationService = sStubService;
            } else {
                mAppNotificationService = ((AppNotificationService.LocalBinder)service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            // Cleared so AppNotificationClientHandlerCallback stops asking the service for posted
            // notifications and sends null instead.
            mAppNotificationService = null;
        }
    };

    /**
     * Carries one call event from handlePhoneStatus to internalPutChangeCallStatus. mCallStatus is
     * the MSG_NOTIFY_* code to post, or -1 for none. mId, mDate and mRead come from the call log
     * only when a missed call is found; otherwise they keep the defaults handlePhoneStatus sets.
     */
    private static class CallStatusInfomation {
        public int mCallStatus = -1;
        public int mId = -1;
        public long mDate = 0;
        public boolean mRead = true;
    }

    /**
     * Port number list for wifi server.
     */
    public static class WiFiServerPortNumber {
        /**
         * Every field starts at -1, unassigned. The server start handlers ignore ports that are
         * not positive, and the restart guards in onStartCommand and onClientStatusUpdate require
         * all five to differ from -1.
         */
        public int mCallServerPortNumber = -1;
        public int mSmsServerPortNumber = -1;
        public int mContactServerPortNumber = -1;
        public int mWallpaperServerPortNumber = -1;
        public int mAppNotificationServerPortNumber = -1;
    }

    /**
     * Creates every handler thread before anything can post to it, then parses the stored pairings
     * in the background. The control server is started only when Bluetooth is on, and the receiver
     * for the service's own state broadcasts is registered last.
     */
    @Override
    public void onCreate() {
        XlLog.d(SUB_TAG, "onCreate");
        mBluetoothAdapter = BluetoothAdapterEx.getBluetoothAdapter();
        // Registration and control-server work each get a dedicated HandlerThread because their
        // start calls block until the exchange or session ends.
        mRegistrationThread = new HandlerThread("RegistrationHandlerThread");
        mRegistrationThread.start();
        mRegistrationHandler = new Handler(
                mRegistrationThread.getLooper(), mRegistrationHandlerCallback);
        mServerThread = new HandlerThread("ServerHandlerThread");
        mServerThread.start();
        mServerHandler = new Handler(
                mServerThread.getLooper(), mServerHandlerCallback);
        // startConnectionServer needs mControlServer, mClientSessionMonitor and mServerHandler, so
        // all three exist before any start path can run.
        mControlServer = ControlServer.getControlServer(this);
        mClientSessionMonitor = new ClientSessionMonitor();
        startCallClientHandler();
        startContactServerHandler();
        startCallServerHandler();
        startSmsServerHandler();
        startSmsClientHandler();
        startWallpaperServerHandler();
        // App-notification threads exist only on supported platforms. Later code checks
        // mAppNotificationClientHandler and mAppNotificationServerHandler for null rather than
        // repeating this test.
        if (appNotificationsSupported()) {
            startAppNotificationClientHandler();
            startAppNotificationServerHandler();
        }
        // Until mIsConnectionInfosParsed is set, getConnectionInfo and getConnectionInfos wait.
        // The flag is set before the two settings are read, so a caller released at that moment
        // may still see their default false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                createConnectionInfoListFromSharedPrefs();
                mIsConnectionInfosParsed = true;
                SharedPreferences prefs = getSharedPreferences(
                        "xperia_link_paired_connections", Context.MODE_PRIVATE);
                mRemoteAccessEnabled.set(prefs.getBoolean("RemoteInternetAccess", false));
                mTetheringWarningDialogEnabled.set(prefs.getBoolean("TetherWarningDialog", false));
            }
        }).start();
        // With Bluetooth off nothing starts here; onStartCommand makes the same check before
        // starting the control server.
        if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            XperiaLinkServiceUtil.startConnectionServer(this);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED");
        // When a connection-state broadcast arrives and no record is connecting or connected any
        // more, this follows it with a single all-disconnected broadcast.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    XlLog.d(SUB_TAG, "onReceive: " + action);
                    if ("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED"
                            .equals(action)) {
                        if (!hasConnectingOrConnectedConnection()) {
                            sendAllConnectionStateDisconnectedBroadcast();
                        }
                    }
                }
            };
            registerReceiver(mReceiver, filter);
        }
    }

    /**
     * Runs for every startService call, including the sticky restart with a null intent. Server
     * restoration depends on Bluetooth being on; intent handling always runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XlLog.d(SUB_TAG, "onStartCommand: start id " + startId + ": " + intent);
        // Each start with Bluetooth on makes sure the control server runs. A second call finds
        // mControlServerStarted set and does nothing.
        if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            startConnectionServer();
            // A null intent is what the system passes when it recreates a START_STICKY service,
            // and the restart action comes from the alarm set in onTaskRemoved. Both restore the
            // Wi-Fi servers from ports saved by the previous run.
            if (intent == null
                    || "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_RESTART"
                    .equals(intent.getAction())) {
                new Thread(new Runnable() {
                    public void run() {
                        getWifiServerPortNumberFromSharedPreferences(mWiFiPortNumber);
                        // Servers start only when no monitor runs yet and all five saved ports
                        // exist; a missing key reads as -1 and blocks the restart. The same guard
                        // in onClientStatusUpdate stops the two paths from both starting servers.
                        if (mCallStatusMonitor == null && mSmsReceiveMonitor == null
                                && mWiFiPortNumber.mCallServerPortNumber != -1
                                && mWiFiPortNumber.mSmsServerPortNumber != -1
                                && mWiFiPortNumber.mContactServerPortNumber != -1
                                && mWiFiPortNumber.mWallpaperServerPortNumber != -1
                                && mWiFiPortNumber.mAppNotificationServerPortNumber != -1) {
                            mCallStatusMonitor = CallStatusMonitor.getInstance(
                                    XperiaLinkServiceImpl.this);
                            mCallStatusMonitor.start(mCallStatusMonitorListener);
                            mSmsReceiveMonitor = SmsReceiveMonitor.getInstance(
                                    XperiaLinkServiceImpl.this);
                            mSmsReceiveMonitor.start(mSmsReceiveMonitorListener);
                            // Syncs mPreviousPhoneStatus with the telephony state, so the first
                            // change from CallStatusMonitor is compared against the real current
                            // state and not the default idle.
                            initializedCallStatus();
                            // Each start is queued to that server's own thread with the port in
                            // arg1. The handlers ignore ports that are not positive.
                            mContactServerHandler.obtainMessage(
                                    MSG_WIFI_SERVER_START,
                                    mWiFiPortNumber.mContactServerPortNumber, 0).sendToTarget();
                            mCallServerHandler.obtainMessage(
                                    MSG_CALL_SERVER_START,
                                    mWiFiPortNumber.mCallServerPortNumber, 0).sendToTarget();
                            mSmsServerHandler.obtainMessage(
                                    SmsServerHandlerCallback.MSG_SMS_SERVER_START,
                                    mWiFiPortNumber.mSmsServerPortNumber, 0).sendToTarget();
                            mWallpaperServerHandler.obtainMessage(
                                    MSG_WALLPAPER_SERVER_START,
                                    mWiFiPortNumber.mWallpaperServerPortNumber, 0).sendToTarget();
                            // Null when app notifications are unsupported, because onCreate never
                            // created that thread.
                            if (mAppNotificationServerHandler != null) {
                                mAppNotificationServerHandler.obtainMessage(
                                        MSG_APP_NOTIFICATION_SERVER_START,
                                        mWiFiPortNumber.mAppNotificationServerPortNumber, 0)
                                        .sendToTarget();
                            }
                        } else {
                            XlLog.d(SUB_TAG, "onStartCommand not start server");
                        }
                    }
                }).start();
            }
        }
        // handleIntent does nothing for a null intent, so a sticky restart is handled entirely by
        // the branch above.
        handleIntent(intent);
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        XlLog.d(SUB_TAG, "onBind: " + intent);
        return mBinder;
    }

    /**
     * Tears down in a fixed order. First the receiver and app-notification binding, then
     * registration and the control server, then session monitoring, the hotspot, the threads and
     * the Wi-Fi servers, and last the Wi-Fi lock. The stop helpers check for null, so they do
     * nothing for parts that never started.
     */
    @Override
    public void onDestroy() {
        XlLog.d(SUB_TAG, "onDestroy");
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        stopPostAppNotification();
        stopRegistration();
        stopConnectionServer();
        mClientSessionMonitor.stop();
        stopCallServerHandler();
        // The hotspot is switched off only while some record still counts as connecting or
        // connected.
        if (hasConnectingOrConnectedConnection()) {
            WifiManagerEx wifiManager = WifiManagerEx.getWifiManager(this);
            wifiManager.setWifiApEnabled(null, false);
        }
        // HandlerThread.quit discards queued messages; a start call already blocking on that
        // thread keeps running until it returns.
        if (mRegistrationThread != null) {
            mRegistrationThread.quit();
            mRegistrationThread = null;
        }

        if (mServerThread != null) {
            mServerThread.quit();
            mServerThread = null;
        }

        stopContactServer();
        stopCallClientServer();
        stopSmsClientServer();
        stopWallpaperServer();
        stopAppNotificationClientServer();
        stopCallClientHandler();
        stopContactServerHandler();
        stopSmsServerHandler();
        stopSmsClientHandler();
        stopWallpaperServerHandler();
        stopAppNotificationClientHandler();
        stopAppNotificationServerHandler();
        stopWifiLock();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        XlLog.d(SUB_TAG, "onUnbind: " + intent);
        return true;
    }

    /**
     * Schedules a restart one second after the task is removed. The PendingIntent carries the
     * restart action, which onStartCommand treats like a sticky restart and handleIntent answers
     * by starting the control server. FLAG_UPDATE_CURRENT keeps one pending restart rather than
     * stacking several. ELAPSED_REALTIME does not wake a sleeping device, so the restart may wait
     * until it is awake.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent intent = new Intent(this, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_RESTART");
        PendingIntent service = PendingIntent.getService(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long wakeUpTime = SystemClock.elapsedRealtime();
        AlarmManagerEx alarmManager = AlarmManagerEx.getManager(this);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, wakeUpTime + DELAY_TIME_RESTART_SERVICE,
                service);
    }

    @Override
    public boolean startRegistration(String deviceAddress, String secretKey, String uuid,
            String productName, String userSerialNo) {
        boolean ret = true;
        XlLog.d(SUB_TAG, "startRegistration: " + deviceAddress
                + " : " + uuid + " : " + productName + " : " + userSerialNo);
        // Only one registration may be queued or running. A second call returns false, which
        // handleIntent turns into an OPERATION_FAILURE broadcast.
        if (!mIsRegistrationOngoing.get()) {
            mIsRegistrationOngoing.set(true);
            ClientInfo clientInfo = new ClientInfo();
            clientInfo.btAddress = deviceAddress;
            clientInfo.productName = productName;
            clientInfo.secretKey = secretKey;
            clientInfo.uuid = uuid;
            clientInfo.userSerialNo = userSerialNo;
            // The registration thread does the blocking exchange. This method returns true at
            // once, and the outcome arrives only as a completed, stopped or failed broadcast.
            Message msg = mRegistrationHandler.obtainMessage(MSG_REGISTRATION_START, clientInfo);
            mRegistrationHandler.sendMessage(msg);
        } else {
            XlLog.d(SUB_TAG, "registration is already started");
            ret = false;
        }
        return ret;
    }

    @Override
    public boolean stopRegistration() {
        boolean ret = false;
        XlLog.d(SUB_TAG, "stopRegistration");
        // Clearing the flag first means a message still queued is answered with a stop broadcast.
        // mRegistration is non-null only while RegistrationClient.start runs on the registration
        // thread, so stop reaches the running attempt from another thread.
        if (mIsRegistrationOngoing.get()) {
            mIsRegistrationOngoing.set(false);
            if (mRegistration != null) {
                mRegistration.stop();
            }
            ret = true;
        } else {
            XlLog.d(SUB_TAG, "registration is already stopped");
        }
        return ret;
    }

    @Override
    public boolean startConnectionServer() {
        boolean ret = true;
        XlLog.d(SUB_TAG, "startConnectionServer");
        if (!mControlServerStarted.get()) {
            mControlServerStarted.set(true);
            // Session monitoring starts together with the server, so expired sessions are reported
            // through onSessionExpired. The control server itself starts on mServerHandler, away
            // from the caller's thread.
            mClientSessionMonitor.start(mClientSessionMonitorCallback);
            mServerHandler.obtainMessage(MSG_CONTROL_SERVER_START).sendToTarget();
        } else {
            XlLog.d(SUB_TAG, "server is already started");
            ret = false;
        }
        return ret;
    }

    @Override
    public boolean stopConnectionServer() {
        boolean ret = false;
        XlLog.d(SUB_TAG, "stopConnectionServer");
        if (mControlServerStarted.get()) {
            // The flag is cleared before stop so that, when the blocked start call returns,
            // ControlServerHandlerCallback does not post another start.
            mControlServerStarted.set(false);
            mControlServer.stop();
            ret = true;
        }
        return ret;
    }

    @Override
    public void notifySharedPrefsUpdated() {
        XlLog.d(SUB_TAG, "notifySharedPrefsUpdated");
        // Reparses every stored record on a background thread, replacing entries equal by address
        // and serial with fresh objects. Entries no longer listed in preferences stay in the list,
        // and an empty stored list leaves it untouched.
        new Thread(new Runnable() {
            @Override
            public void run() {
                createConnectionInfoListFromSharedPrefs();
                mIsConnectionInfosParsed = true;
                SharedPreferences prefs = getSharedPreferences(
                        "xperia_link_paired_connections", Context.MODE_PRIVATE);
                mRemoteAccessEnabled.set(prefs.getBoolean("RemoteInternetAccess", false));
                mTetheringWarningDialogEnabled.set(prefs.getBoolean("TetherWarningDialog", false));
            }
        }).start();
    }

    @Override
    public void unregisterDevice(final String deviceAddress, final String userSerialNo) {
        XlLog.d(SUB_TAG, "unregisterDevice: " + deviceAddress + " : " + userSerialNo);
        // The record leaves memory and the broadcast goes out at once, while preference cleanup
        // runs in the background. endConnectionSession runs after the removal, so it finds no
        // record to report on. It still stops the shared servers and the hotspot if nothing else
        // is active.
        if (deviceAddress != null) {
            mConnectionInfos.remove(getConnectionInfoImpl(deviceAddress, userSerialNo));
            sendDeviceUnregisteredBroadcast();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    removeRegisteredDeviceFromSharedPrefs(deviceAddress, userSerialNo);
                }
            }).start();
            endConnectionSession(deviceAddress, userSerialNo);
            mClientSessionMonitor.removeClient(deviceAddress, userSerialNo);
        }
    }

    @Override
    public ConnectionInfo getConnectionInfo(final String deviceAddress, final String userSerialNo) {
        XlLog.d(SUB_TAG, "getConnectionInfo: " + deviceAddress + " : " + userSerialNo);
        if (deviceAddress == null) {
            throw new IllegalArgumentException("invalid parameter to get connection info");
        }
        ConnectionInfoImpl connInfo;
        // May hold the caller for up to about 5 s while the first parse finishes.
        blockUntilConnectionInfosParsed();
        connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
        // A missing serial number or an unknown pair gives null. Otherwise a clone is returned, so
        // changes by the caller never reach the live record.
        return connInfo != null && deviceAddress.equals(connInfo.deviceAddress)
                ? (ConnectionInfo)connInfo.clone() : null;
    }

    @Override
    public List<ConnectionInfo> getConnectionInfos() {
        XlLog.d(SUB_TAG, "getConnectionInfos");
        blockUntilConnectionInfosParsed();
        // Builds a new list of clones from a snapshot. Fields are primitives and Strings, so later
        // changes to a live record and changes to a returned copy do not affect each other.
        List<ConnectionInfo> tmpConnInfos
                = new CopyOnWriteArrayList<ConnectionInfo>();
        for (ConnectionInfoImpl connInfo : mConnectionInfos) {
            tmpConnInfos.add((ConnectionInfo) connInfo.clone());
        }
        return tmpConnInfos;
    }

    @Override
    public void setRemoteInternetAccess(final boolean enable) {
        XlLog.d(SUB_TAG, "setRemoteInternetAccess:" + enable);
        mRemoteAccessEnabled.set(enable);
        // Only disabling reaches the control server. On API 23 and later that call needs the
        // write-settings permission; without it, only the flag and the preference change.
        if (!enable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(getApplicationContext())) {
                    mControlServer.setRemoteAccessDisabled();
                }
            } else {
                mControlServer.setRemoteAccessDisabled();
            }
        }
        // Callers read the flag set above. The preference is written on its own thread with
        // commit, which blocks that thread instead of the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = getSharedPreferences(
                        "xperia_link_paired_connections", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("RemoteInternetAccess", enable);
                edit.commit();
            }
        }).start();
    }

    @Override
    public boolean isRemoteInternetAccess() {
        XlLog.d(SUB_TAG, "isRemoteInternetAccess:" + mRemoteAccessEnabled.get());
        return mRemoteAccessEnabled.get();
    }

    @Override
    public void setTetheringWarningDialog(final boolean enable) {
        XlLog.d(SUB_TAG, "setTetheringWarningDialog:" + enable);
        // The flag changes at once, and the preference write follows on a background thread, as in
        // setRemoteInternetAccess.
        mTetheringWarningDialogEnabled.set(enable);
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = getSharedPreferences(
                        "xperia_link_paired_connections", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("TetherWarningDialog", enable);
                edit.commit();
            }
        }).start();
    }

    @Override
    public boolean isTetheringWarningDialog() {
        XlLog.d(SUB_TAG, "isTetheringWarningDialog:" + mTetheringWarningDialogEnabled.get());
        return mTetheringWarningDialogEnabled.get();
    }

    @Override
    public boolean setConnectionName(final String deviceAddress, final String userSerialNo,
            final String name) {
        XlLog.d(SUB_TAG, "setConnectionName: " + name + " to " + deviceAddress
                + " : " + userSerialNo);
        // A null address or name throws; an unknown device or a null serial returns false. The new
        // name is live in memory and broadcast before the background write to preferences
        // completes.
        if (deviceAddress == null || name == null) {
            throw new IllegalArgumentException("invalid parameter to set connection name");
        }
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
        boolean ret = false;
        if (connInfo != null) {
            connInfo.connectionName = name;
            ret = true;
            sendConnectionNameChangeBroadcast(deviceAddress, userSerialNo, name);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveConnectionNameToSharedPrefs(deviceAddress, userSerialNo, name);
                }
            }).start();
        }
        return ret;
    }

    @Override
    public void allowMessaging(final String deviceAddress, final String userSerialNo,
            final boolean enable) {
        XlLog.d(SUB_TAG, "allowMessaging:" + deviceAddress
                + " : " + userSerialNo + " :" + enable);
        if (deviceAddress == null) {
            throw new IllegalArgumentException("invalid parameter to set device address");
        }
        // Unknown devices are ignored without an error. The key is "messaging-" followed by the id
        // from XperiaLinkUtility.getDeviceUserId, the same key
        // getConnectionInfoImplFromSharedPrefs reads back.
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
        if (connInfo != null) {
            connInfo.messagingAllowed = enable;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = getSharedPreferences(
                            "xperia_link_paired_connections", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    String deviceUserId
                            = XperiaLinkUtility.getDeviceUserId(deviceAddress, userSerialNo);
                    edit.putBoolean("messaging-" + deviceUserId, enable);
                    edit.commit();
                }
            }).start();
        }

    }

    @Override
    public void allowCall(final String deviceAddress, final String userSerialNo,
            final boolean enable) {
        XlLog.d(SUB_TAG, "allowCall:" + deviceAddress + " : " + userSerialNo + " :" + enable);
        if (deviceAddress == null) {
            throw new IllegalArgumentException("invalid parameter to set device address");
        }
        // Same pattern as allowMessaging with the "call-" key. ServerCallback.isCallAllowed also
        // calls this to turn access off when runtime call permissions are missing.
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
        if (connInfo != null) {
            connInfo.callAllowed = enable;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = getSharedPreferences(
                            "xperia_link_paired_connections", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    String deviceUserId
                            = XperiaLinkUtility.getDeviceUserId(deviceAddress, userSerialNo);
                    edit.putBoolean("call-" + deviceUserId, enable);
                    edit.commit();
                }
            }).start();
        }
    }

    @Override
    public void allowAppNotifications(final String deviceAddress, final String userSerialNo,
            final boolean enable) {
        XlLog.d(SUB_TAG, "allowAppNotifications:" + deviceAddress
                + " : " + userSerialNo + " :" + enable);
        if (deviceAddress == null) {
            throw new IllegalArgumentException("invalid parameter to set device address");
        }
        // Same pattern with the "app-notifications-enabled-" key; canPostNotification checks this
        // flag before looking at the package list.
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
        if (connInfo != null) {
            connInfo.appNotificationsAllowed = enable;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = getSharedPreferences(
                            "xperia_link_paired_connections", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    String deviceUserId
                            = XperiaLinkUtility.getDeviceUserId(deviceAddress, userSerialNo);
                    edit.putBoolean("app-notifications-enabled-" + deviceUserId, enable);
                    edit.commit();
                }
            }).start();
        }
    }

    @Override
    public void disallowAppNotifications() {
        XlLog.d(SUB_TAG, "disallowAppNotifications");
        // Clears the permission on every record, in memory and in preferences, from one background
        // thread. The commit and the disallowed broadcast run once per record, so three records
        // give three broadcasts and an empty list gives none.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = getSharedPreferences(
                        "xperia_link_paired_connections", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                for (ConnectionInfoImpl connInfo : mConnectionInfos) {
                    connInfo.appNotificationsAllowed = false;
                    String deviceUserId = XperiaLinkUtility.getDeviceUserId(
                            connInfo.deviceAddress, connInfo.userSerialNo);
                    edit.putBoolean("app-notifications-enabled-" + deviceUserId, false);
                    edit.commit();
                    sendAppNotificationSettingsdisallowedBroadcast();
                }
            }
        }).start();
    }

    @Override
    public void allowScreenMirroring(final String deviceAddress, final String userSerialNo,
            final boolean enable) {
        XlLog.d(SUB_TAG, "allowScreenMirroring:" + deviceAddress
                + " : " + userSerialNo + " :" + enable);
        if (deviceAddress == null) {
            throw new IllegalArgumentException("invalid parameter to set device address");
        }
        // Same pattern with the "mirroring-" key;
        // ControlServerCallback.getScreenMirroringPermission reads the in-memory flag.
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
        if (connInfo != null) {
            connInfo.screenMirroringAllowed = enable;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = getSharedPreferences(
                            "xperia_link_paired_connections", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    String deviceUserId
                            = XperiaLinkUtility.getDeviceUserId(deviceAddress, userSerialNo);
                    edit.putBoolean("mirroring-" + deviceUserId, enable);
                    edit.commit();
                }
            }).start();
        }
    }

    @Override
    public void setApplicationMode(final String appMode) {
        XlLog.d(SUB_TAG, "setApplicationMode");
        // Saves the mode and then stops the service from the background thread. stopSelf leads to
        // onDestroy, which tears every server down.
        new Thread(new Runnable() {
            @Override
            public void run() {
                com.velnenor.xperialink.common.XperiaLinkUtility.saveSettingsApplicationModeToSharedPrefs(
                        getApplicationContext(), appMode);
                stopSelf();
            }
        }).start();
    }

    @Override
    public void setAppNotificationCheckedList(final String deviceAddress,
            final String userSerialNo, final String packageName, final boolean checked) {
        XlLog.d(SUB_TAG, "setAppNotificationChecked");
        if (deviceAddress == null) {
            throw new IllegalArgumentException("invalid parameter to set device address");
        }

        // The package list for a device is stored as a JSON array of package names under
        // "app-notifications-checked-" plus the device user id. Reading, changing and writing it
        // all happen on a new background thread for each call.
        final ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
        if (connInfo != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = getSharedPreferences(
                    "xperia_link_paired_connections", Context.MODE_PRIVATE);
                    String deviceUserId = XperiaLinkUtility.getDeviceUserId(deviceAddress,
                            userSerialNo);
                    String checkedStr = prefs.getString(
                            "app-notifications-checked-" + deviceUserId, null);
                    List<String> checkedPackages = null;
                    Gson gson = new Gson();
                    // A missing key starts from an empty list. Invalid JSON leaves checkedPackages
                    // null, and then nothing is written or posted.
                    if (checkedStr != null) {
                        try {
                            checkedPackages = gson.fromJson(checkedStr, ArrayList.class);
                        } catch (JsonSyntaxException e) {
                            XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                        }
                    } else {
                        checkedPackages = new ArrayList<String>();
                    }
                    if (checkedPackages != null) {
                        boolean isChecked = false;
                        for (String pkg : checkedPackages) {
                            if (packageName.equals(pkg)) {
                                isChecked = true;
                                break;
                            }
                        }
                        // Adding is skipped when the package is already present and removing when
                        // it is absent, so this path never creates duplicates. For example, stored
                        // ["a"] with ("b", true) becomes ["a","b"], and then ("a", false) leaves
                        // ["b"].
                        if (checked) {
                            if (!isChecked) {
                                checkedPackages.add(packageName);
                            }
                        } else {
                            if (isChecked) {
                                checkedPackages.remove(packageName);
                            }
                        }
                        String postedAppNotificationData  = gson.toJson(checkedPackages);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("app-notifications-checked-" + deviceUserId,
                                postedAppNotificationData);
                        edit.commit();
                        // The in-memory copy that canPostNotification reads is updated only after
                        // the commit.
                        connInfo.appNotificationsChecked = postedAppNotificationData;
                        // One pending change message is enough, because handling it resends to
                        // every connected client; changes made while it waits add no message.
                        if (mAppNotificationClientHandler != null) {
                            if (!mAppNotificationClientHandler.hasMessages(
                                    AppNotificationClientHandlerCallback
                                    .MSG_APP_NOTIFICATION_APPS_TO_NOTIFY_CHANGED)) {
                                mAppNotificationClientHandler.obtainMessage(AppNotificationClientHandlerCallback
                                    .MSG_APP_NOTIFICATION_APPS_TO_NOTIFY_CHANGED, null)
                                    .sendToTarget();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Maps start-service actions onto the public methods. A null intent, as from a sticky restart,
     * does nothing here.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            XlLog.d(SUB_TAG, "handleIntent: " + intent.getAction());
            if ("com.sonyericsson.xperialink.server.action.START_REGISTRATION"
                    .equals(intent.getAction())) {
                // A missing extra arrives as null and is passed to startRegistration unchanged.
                String deviceAddress = intent.getStringExtra(
                        "com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                String userSerialNo = intent.getStringExtra(
                        "com.sonyericsson.xperialink.EXTRA_TARGET_USER_SERIAL_NO");
                String secretKey = intent.getStringExtra(
                        "com.sonyericsson.xperialink.EXTRA_TARGET_SECRET_KEY");
                String uuid = intent.getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_UUID");
                String productName = intent.getStringExtra(
                        "com.sonyericsson.xperialink.EXTRA_TARGET_PRODUCT_NAME");
                if (!startRegistration(deviceAddress, secretKey, uuid, productName, userSerialNo)) {
                    //already started
                    sendRegistrationFailBroadcast(deviceAddress, userSerialNo,
                            RegistrationError.OPERATION_FAILURE);
                }
            } else if ("com.sonyericsson.xperialink.server.action.STOP_REGISTRATION"
                    .equals(intent.getAction())) {
                stopRegistration();
            } else if ("com.sonyericsson.xperialink.server.action.ACTION_START_CONNECTION_SERVER"
                    .equals(intent.getAction())) {
                startConnectionServer();
            } else if ("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_RESTART"
                    .equals(intent.getAction())) {
                // Here the restart action only ensures the control server runs; with Bluetooth on,
                // onStartCommand has already started the Wi-Fi server restore for it.
                startConnectionServer();
            } else if ("com.sonyericsson.xperialink.server.action.ACTION_STOP_CONNECTION_SERVER"
                    .equals(intent.getAction())) {
                stopConnectionServer();
                // The service stops itself only when no registration is in progress, so stopping
                // the server does not cut a pairing short.
                if (!mIsRegistrationOngoing.get()) {
                    stopSelf();
                }
            } else if ("com.sonyericsson.xperialink.action.ACTION_NOTIFY_SHARED_PREFS_UPDATED"
                    .equals(intent.getAction())) {
                notifySharedPrefsUpdated();
            } else if ("com.sonyericsson.xperialink.action.ACTION_DISALLOW_APP_NOTIFICATIONS"
                    .equals(intent.getAction())) {
                disallowAppNotifications();
            }
        }
    }

    /**
     * Polls the parse flag every 50 ms until it is set or the counted time passes 5000 ms. Because
     * the test is <=, the worst case is 101 sleeps, about 5050 ms, after which the caller goes on
     * with whatever the list holds. Only sleep time is counted, not the time spent logging.
     */
    private void blockUntilConnectionInfosParsed() {
        long elapaseTime = 0;
        while (elapaseTime <= MAX_BLOCK_TIME_UNTIL_CREATING_CONINFO && !mIsConnectionInfosParsed) {
            SystemClock.sleep(WAIT_TIME_FOR_CREATING_CONINFO);
            elapaseTime += WAIT_TIME_FOR_CREATING_CONINFO;
            XlLog.d(SUB_TAG, "blocked time: " + elapaseTime);
        }
    }

    /**
     * The "cluster-device-address" preference holds the comma-separated device user ids of all
     * paired clients, and each id prefixes that client's other keys.
     */
    private void createConnectionInfoListFromSharedPrefs() {
        XlLog.d(SUB_TAG, "createConnectionInfoListFromSharedPrefs");
        SharedPreferences prefs = getSharedPreferences(
                "xperia_link_paired_connections", Context.MODE_PRIVATE);
        String clustor = prefs.getString("cluster-device-address", "");
        // split with limit 0 drops trailing empty strings, so "a,b," gives [a, b]. An empty string
        // splits into one empty element rather than none, which is why the string itself is
        // compared with "".
        String[] deviceUserIds = clustor.split(",", 0);
        if(clustor.equals("") || deviceUserIds.length == 0) {
            XlLog.d(SUB_TAG, "no paired device in the shared preferences");
            return;
        }
        for (String deviceUserId : deviceUserIds) {
            // Ids whose stored registration is incomplete come back null and are skipped.
            ConnectionInfoImpl connInfo = getConnectionInfoImplFromSharedPrefs(deviceUserId);
            if (connInfo != null) {
                // An equal entry, with the same address and serial, is replaced by the fresh
                // object. That object starts with the field defaults, such as DISCONNECTED state
                // and connectionMode 0, rather than the live values of the entry it replaces.
                if (mConnectionInfos.contains(connInfo)) {
                    mConnectionInfos.remove(connInfo);
                }
                mConnectionInfos.add(connInfo);
            }
        }
    }

    /**
     * Rebuilds one record from the per-device keys, each a fixed prefix followed by deviceUserId.
     * Product name, UUID and secret key are required; if any is missing the method returns null
     * and discards the other values.
     */
    private ConnectionInfoImpl getConnectionInfoImplFromSharedPrefs(String deviceUserId) {
        XlLog.d(SUB_TAG, "getConnectionInfoImplFromSharedPreferences: " + deviceUserId);
        ConnectionInfoImpl connInfo = null;
        SharedPreferences prefs = getSharedPreferences(
                "xperia_link_paired_connections", Context.MODE_PRIVATE);
        String connName = prefs.getString(
                "ConnectionName-" + deviceUserId, "");
        String productName = prefs.getString(
                "ProductName-" + deviceUserId, null);
        String uuid = prefs.getString(
                "UUID-" + deviceUserId, null);
        String secretKey = prefs.getString(
                "SecretKey-" + deviceUserId, null);
        boolean enabledSms = prefs.getBoolean(
                "messaging-" + deviceUserId, false);
        boolean enabledCall = prefs.getBoolean(
                "call-" + deviceUserId, false);
        boolean enabledAppNotifications = prefs.getBoolean(
                "app-notifications-enabled-" + deviceUserId, false);
        boolean enabledScreenMirroring = prefs.getBoolean(
                "mirroring-" + deviceUserId, false);
        boolean clientScreenMirroringSupported = prefs.getBoolean(
                "client-mirroring-" + deviceUserId, false);
        int majorVersion = prefs.getInt(
                "major-version-" + deviceUserId, 0);
        int minorVersion = prefs.getInt(
                "minor-version-" + deviceUserId, 0);
        // Major and minor are packed as (major << 8) + minor, the same layout onClientStatusUpdate
        // uses; 2 and 5 give 512 + 5 = 517.
        int version = ((majorVersion << 8) + minorVersion);
        int callPortNumber =  prefs.getInt(
                "clientCallPortNumber-" + deviceUserId, -1);
        int smsPortNumber = prefs.getInt(
                "clientSmsPortNumber-" + deviceUserId, -1);
        int appNotificationPortNumber = prefs.getInt(
                "clientAppNotificationsPortNumber-" + deviceUserId, -1);
        String wifiIpAddress = prefs.getString(
                "clientIpAddress-" + deviceUserId, null);
        XlLog.d(SUB_TAG, " " + wifiIpAddress);
        String appNotificationChecked = prefs.getString(
                "app-notifications-checked-" + deviceUserId, null);
        // These two keys have no hyphen before the id, matching saveServerInfoToSharedPreferences
        // and removeRegisteredDeviceFromSharedPrefs.
        String clientWifiServerIpAddress = prefs.getString(
                "ClientWifiServerIpAddress" + deviceUserId, null);
        String clientConnectedSsid = prefs.getString(
                "ClientConnectedSsid" + deviceUserId, null);

        if (productName == null || uuid == null || secretKey == null) {
            XlLog.d(SUB_TAG, "invalid registration information is saved");
        } else {
            XlLog.d(SUB_TAG, "majorVersion:" + majorVersion + " minorVersion:" + minorVersion + " version:" + version);
            XlLog.d(SUB_TAG, "callPortNumber:" + callPortNumber + " smsPortNumber:" + smsPortNumber + " appNotificationPortNumber:" + appNotificationPortNumber + " wifiIpAddress:" + wifiIpAddress);
            // The address and serial are recovered from the id by splitting at its first hyphen.
            String deviceAddress = getDeviceAddressFromDeviceUserId(deviceUserId);
            String userSerialNo = getUserSerialNoFromDeviceUserId(deviceUserId);
            XlLog.d(SUB_TAG, "getConnectionInfoImplFromSharedPrefs deviceAddress : "
                    + deviceAddress + " : " + userSerialNo);
            connInfo = new ConnectionInfoImpl(deviceAddress, userSerialNo);
            connInfo.connectionName = connName;
            connInfo.productName = productName;
            connInfo.secretKey = secretKey;
            connInfo.uuid = uuid;
            connInfo.messagingAllowed = enabledSms;
            connInfo.callAllowed = enabledCall;
            connInfo.appNotificationsAllowed = enabledAppNotifications;
            connInfo.screenMirroringAllowed = enabledScreenMirroring;
            connInfo.clientScreenMirroringSupported = clientScreenMirroringSupported;
            connInfo.version = version;
            connInfo.clientCallWifiPortNumber = callPortNumber;
            connInfo.clientSmsWifiPortNumber = smsPortNumber;
            connInfo.clientAppNotificationWifiPortNumber = appNotificationPortNumber;
            connInfo.clientWifiIpAddress = wifiIpAddress;
            connInfo.appNotificationsChecked = appNotificationChecked;
            connInfo.clientWifiServerIpAddress = clientWifiServerIpAddress;
            connInfo.clientConnectedSsid = clientConnectedSsid;
        }
        return connInfo;
    }

    /**
     * Adds the device id to the cluster list only if it is not there yet, and writes the four
     * registration keys. Permission and client keys already in preferences are left as they are.
     */
    private void saveConnectionInfoToSharedPrefs(ConnectionInfoImpl connInfo) {
        XlLog.d(SUB_TAG, "saveRegistrationInfoToSharedPrefs: " + connInfo);
        SharedPreferences prefs = getSharedPreferences(
                "xperia_link_paired_connections", Context.MODE_PRIVATE);
        boolean isExisted = false;
        String clustor = prefs.getString("cluster-device-address", "");
        String[] deviceUserIds = clustor.split(",", 0);
        if (deviceUserIds.length != 0) {
            for (String deviceUserId : deviceUserIds) { //already saved
                XlLog.d(SUB_TAG, "deviceAddress connInfo: " + deviceUserId);
                // Compares each stored id with the one XperiaLinkUtility.getDeviceUserId builds
                // for this record, so the same address with another serial counts as a different
                // device.
                if(deviceUserId != null && deviceUserId.equals
                        (XperiaLinkUtility.getDeviceUserId(connInfo.deviceAddress,
                        connInfo.userSerialNo))) {
                    isExisted = true;
                    break;
                }
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        String deviceUserId = XperiaLinkUtility.getDeviceUserId(
                connInfo.deviceAddress, connInfo.userSerialNo);
        if (!isExisted) {
            // The new entry always gets a comma before it: an empty list becomes ",id" and "a"
            // becomes "a,id".
            editor.putString("cluster-device-address",
                    clustor + "," + deviceUserId);
            XlLog.d(SUB_TAG, "saveConnectionInfoToSharedPrefs clustor putString: "
            + clustor + "," + deviceUserId);
        }
        editor.putString("ProductName-" + deviceUserId, connInfo.productName);
        editor.putString("UUID-" + deviceUserId, connInfo.uuid);
        editor.putString("SecretKey-" + deviceUserId, connInfo.secretKey);
        editor.putString("ConnectionName-" + deviceUserId, connInfo.connectionName);
        editor.commit();
    }

    private void removeRegisteredDeviceFromSharedPrefs(String deviceAddress, String userSerialNo) {
        XlLog.d(SUB_TAG, "removeConnectionDeviceFromSharedPrefs: "
                + deviceAddress + " : " + userSerialNo);
        SharedPreferences prefs = getSharedPreferences(
                "xperia_link_paired_connections", Context.MODE_PRIVATE);
        String tempClustor = "";
        String clustor = prefs.getString("cluster-device-address", "");
        String[] deviceUserIds = clustor.split(",", 0);
        String deviceUserId = XperiaLinkUtility.getDeviceUserId(deviceAddress, userSerialNo);
        if (deviceUserIds.length != 0) {
            // Rebuilds the list without the id, adding a comma after each kept entry; "a,b,c"
            // minus b becomes "a,c,", whose trailing comma the next split drops.
            StringBuilder sb = new StringBuilder();
            for (String tempAddress : deviceUserIds) { //remove device from cluster address
                if (!deviceUserId.equals(tempAddress)) {
                    sb.append(tempAddress + ",");
                }
            }
            tempClustor = sb.toString();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cluster-device-address", tempClustor);
        // Removes every registration, permission, version and home-network key for the device. The
        // client Wi-Fi port and IP keys are handled by removeWifiClientInfoToSharedPreferences on
        // disconnect.
        editor.remove("ProductName-" + deviceUserId);
        editor.remove("UUID-" + deviceUserId);
        editor.remove("SecretKey-" + deviceUserId);
        editor.remove("ConnectionName-" + deviceUserId);
        editor.remove("call-" + deviceUserId);
        editor.remove("messaging-" + deviceUserId);
        editor.remove("app-notifications-enabled-" + deviceUserId);
        editor.remove("mirroring-" + deviceUserId);
        editor.remove("client-mirroring-" + deviceUserId);
        editor.remove("major-version-" + deviceUserId);
        editor.remove("minor-version-" + deviceUserId);
        editor.remove("app-notifications-checked-" + deviceUserId);
        editor.remove("ClientWifiServerIpAddress" + deviceUserId);
        editor.remove("ClientConnectedSsid" + deviceUserId);
        editor.commit();
    }

    /**
     * Returns the live record, not a copy, for the exact address and serial pair. A null for
     * either argument gives null, so callers that pass a null serial never match.
     */
    private ConnectionInfoImpl getConnectionInfoImpl(String deviceAddress, String userSerialNo) {
        XlLog.d(SUB_TAG, "getConnectionInfoImpl: " + deviceAddress + " : " + userSerialNo);
        ConnectionInfoImpl connInfo = null;
        if (deviceAddress == null || userSerialNo == null) {
            return connInfo;
        }
        for (ConnectionInfoImpl info : mConnectionInfos) {
            if (info != null && deviceAddress.equals(info.deviceAddress)
                    && userSerialNo.equals(info.userSerialNo)) {
                connInfo = info;
                break;
            }
        }
        return connInfo;
    }

    /**
     * Runs one registration per MSG_REGISTRATION_START on the registration thread and reports the
     * outcome only through broadcasts.
     */
    class RegistrationHandlerCallback implements Handler.Callback {

        private static final String SUB_TAG = "[XperiaLinkService][RegistrationHandler] ";

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);
            switch (msg.what) {
            case MSG_REGISTRATION_START:
                ClientInfo clientInfo = (ClientInfo)msg.obj;
                // A stopRegistration between queueing and handling clears the flag, and the
                // request ends with a stop broadcast without contacting the client.
                if (!mIsRegistrationOngoing.get()) {
                    XlLog.i(SUB_TAG, "already canceled");
                    sendRegistrationStopBroadcast(clientInfo.btAddress, clientInfo.userSerialNo);
                } else {
                    // Stops any client left from an earlier attempt before a new one is created.
                    if (mRegistration != null) {
                        mRegistration.stop();
                    }
                    mRegistration = RegistrationClient.getRegistrationClient(XperiaLinkServiceImpl.this);
                    // Blocks this thread until the exchange finishes; stopRegistration may call
                    // stop on mRegistration from another thread meanwhile.
                    RegistrationClient.RegistrationResult result
                            = mRegistration.start(clientInfo);
                    mRegistration = null;
                    // The flag clears here whatever the result, so another registration may be
                    // queued as soon as this one returns.
                    mIsRegistrationOngoing.set(false);
                    if (result == RegistrationClient.RegistrationResult.SUCCEEDED) {
                        boolean isAlreadyRegistered = false;
                        ConnectionInfoImpl connInfo
                                = new ConnectionInfoImpl(clientInfo.btAddress, clientInfo.userSerialNo);
                        connInfo.secretKey = clientInfo.secretKey;
                        connInfo.productName = clientInfo.productName;
                        // The connection name starts as the product name until setConnectionName
                        // changes it.
                        connInfo.connectionName = clientInfo.productName;
                        connInfo.uuid = clientInfo.uuid;
                        // Preferences are written synchronously on this thread before the list
                        // changes, so a parse that starts after this point already finds the new
                        // pairing.
                        saveConnectionInfoToSharedPrefs(connInfo);
                        ConnectionInfoImpl oldConnInfo = getConnectionInfoImpl(clientInfo.btAddress, clientInfo.userSerialNo);
                        // An existing record for the same pair is removed first, so the list keeps
                        // one entry per pair; isAlreadyRegistered tells receivers that this was an
                        // update.
                        if (oldConnInfo != null) { //replace old connection info with new one
                            isAlreadyRegistered = true;
                            mConnectionInfos.remove(oldConnInfo);
                            XlLog.d(SUB_TAG, "already registered");
                        }
                        XlLog.d(SUB_TAG, "new device registered");
                        // New pairings start as CONNECTING, which the active-connection checks
                        // count until the client reports its status.
                        connInfo.state = ConnectionInfo.CONNECTION_STATE_CONNECTING;
                        mConnectionInfos.add(connInfo);
                        sendRegistrationCompleteBroadcast(clientInfo.btAddress,
                                clientInfo.userSerialNo, isAlreadyRegistered);
                        // Makes sure the control server listens so the new client can connect; it
                        // does nothing if the server already runs.
                        startConnectionServer();
                        Analytics.getAnalyticsTracker(getApplicationContext()).sendEvent(
                                "[Server] Setup", "Client product name", clientInfo.productName, null);
                    } else if (result == RegistrationClient.RegistrationResult.CANCELED) {
                        sendRegistrationStopBroadcast(clientInfo.btAddress, clientInfo.userSerialNo);
                    } else if (result == RegistrationClient.RegistrationResult.NOT_AVAILABLE) {
                        sendRegistrationFailBroadcast(clientInfo.btAddress, clientInfo.userSerialNo,
                                RegistrationError.BLUETOOTH_ENABLE_FAILURE);
                    } else if (result == RegistrationClient.RegistrationResult.TIMEDOUT
                            || result == RegistrationClient.RegistrationResult.IO_ERROR) {
                        sendRegistrationFailBroadcast(clientInfo.btAddress, clientInfo.userSerialNo,
                                RegistrationError.BLUETOOTH_CONNECTION_ESTABLISH_TIMEOUT);
                    } else if (result == RegistrationClient.RegistrationResult.HTTP_ERROR) {
                        sendRegistrationFailBroadcast(clientInfo.btAddress, clientInfo.userSerialNo,
                                RegistrationError.INVALID_MESSAGE_RECEIVED);
                    }
                }
                break;
            default:
                break;
            }
            return true;
        }

    }

    /**
     * Keeps the control server listening: each MSG_CONTROL_SERVER_START runs the blocking start,
     * and the handler posts the message again after it returns.
     */
    class ControlServerHandlerCallback implements Handler.Callback {

        private static final String SUB_TAG = "[XperiaLinkService][ControlServerHandler] ";

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);
            switch (msg.what) {
            case MSG_CONTROL_SERVER_START:
                // start returns when a session or attempt ends. Any result except CANCELED
                // restarts the server, so a failure does not stop listening; only CANCELED ends
                // the loop here.
                ControlServer.ControlResult result = mControlServer.start(mControlServerCallback);
                if (result != ControlServer.ControlResult.CANCELED) {
                    restartConnectionServer();
                }
                // A result other than SUCCEEDED is reported for the client the control server last
                // saw; sendConnectionStateChangeBroadcastByConnectionResult ignores a null
                // address.
                if (result != ControlServer.ControlResult.SUCCEEDED) {
                    sendConnectionStateChangeBroadcastByConnectionResult(result,
                            mControlServer.getClientAddress(), mControlServer.getClientUserSerialNo());
                }
                break;
            default:
                break;
            }
            return true;
        }

        /**
         * Stops and re-queues only while mControlServerStarted is set. The queued message runs
         * after the current one returns, so the handler never re-enters itself.
         */
        private void restartConnectionServer() {
            XlLog.d(SUB_TAG, "restartConnectionServer: " + mControlServerStarted.get());
            if (mControlServerStarted.get()) {
                mControlServer.stop();
                mServerHandler.obtainMessage(MSG_CONTROL_SERVER_START).sendToTarget();
            }
        }
    }

    /**
     * Called by the control server to report server and client status and to ask about
     * permissions, ports, secrets and connection modes for a given device.
     */
    class ControlServerCallback implements ControlServer.Callback {

        @Override
        public void onServerStatusUpdate(final String deviceAddress, final String userSerialNo,
                final ServerStatus serverStatus, int connectionMode) {
            XlLog.d(SUB_TAG, "onServerStatusUpdate: " + deviceAddress + " : " + userSerialNo
                    + " : "
                    + serverStatus.wifiNetwork.accessPointEnabled
                    + " : "
                    + serverStatus.bluetoothNetwork.btTetheringEnabled);
            // A session is monitored whenever the phone shares its network over the Wi-Fi hotspot
            // or Bluetooth tethering.
            if (serverStatus.wifiNetwork.accessPointEnabled
                    || serverStatus.bluetoothNetwork.btTetheringEnabled) {
                mClientSessionMonitor.addClient(deviceAddress, userSerialNo);
            }
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            if (connInfo != null) {
                connInfo.clientConnectedSsid = serverStatus.homeNetwork.clientSsid;
                connInfo.clientWifiServerIpAddress = serverStatus.homeNetwork.wifiServerIpAddress;
                // The reported mode feeds the three mode checks: 0 counts as Bluetooth, 1 as Wi-Fi
                // and 2 as home network in the hasBt, hasWiFi and hasHome helpers.
                connInfo.connectionMode = connectionMode;
            }
            // Only the home-network SSID and server address are persisted, on a background thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveServerInfoToSharedPreferences(deviceAddress, userSerialNo, serverStatus);
                }
            }).start();
        }

        @Override
        public void onClientStatusUpdate(final String deviceAddress, final String userSerialNo,
                final ClientStatus clientStatus, final ClientStatus serverStatus , String version) {
            XlLog.d(SUB_TAG, "onClientStatusUpdate: " + deviceAddress + " : " + userSerialNo);
            final ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            if (connInfo == null) {
                XlLog.d(SUB_TAG, "onClientStatusUpdate connInfo is null");
                return;
            }
            // The version string is split on dots and packed as (major << 8) + minor; "3.1" gives
            // 768 + 1 = 769. A null version stores 0 in memory and in preferences.
            if (version != null) {
                String[] versions = version.split("\\.");
                int majorVersion = Integer.parseInt(versions[0]);
                int minorVersion = Integer.parseInt(versions[1]);
                connInfo.version = ((majorVersion << 8) + minorVersion);
                saveXperiaLinkVersionToSharedPreferences(deviceAddress, userSerialNo,
                    majorVersion, minorVersion);
            } else {
                connInfo.version = 0;
                saveXperiaLinkVersionToSharedPreferences(deviceAddress, userSerialNo, 0, 0);
            }
            // On connect, the service sends analytics, marks the record CONNECTED and shows the
            // linked notification as a foreground service. Every connect uses notification id 1,
            // so later connects replace that one notification rather than adding another.
            if (clientStatus.connected) {
                XlLog.d(SUB_TAG, "clientDevice : " + clientStatus.clientDevice);
                sendGAXperiaLinkConnectedEvent(connInfo, clientStatus);
                connInfo.state = ConnectionInfo.CONNECTION_STATE_CONNECTED;
                startForeground(1,
                        createConnectedNotification());
                // Wi-Fi details exist only for clients that report them. Without them, this path
                // copies no client addresses and starts no Wi-Fi servers.
                if (clientStatus.wifiHttpInfo != null) {
                    connInfo.clientWifiIpAddress = clientStatus.wifiHttpInfo.ipAddress;
                    connInfo.clientCallWifiPortNumber = clientStatus.wifiHttpInfo.callPortNumber;
                    connInfo.clientSmsWifiPortNumber = clientStatus.wifiHttpInfo.smsPortNumber;
                    connInfo.clientAppNotificationWifiPortNumber = clientStatus.wifiHttpInfo.appNotificationsPortNumber;
                    connInfo.clientScreenMirroringSupported = clientStatus.screenMirroringSupported;
                    // Saves the client details and the current server ports, and reloads this
                    // record's app package list. The saved ports are what onStartCommand restores
                    // after a sticky restart.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            saveClientInfoToSharedPreferences(
                                    deviceAddress, userSerialNo, clientStatus);
                            saveWifiServerPortNumberToSharedPreferences(mWiFiPortNumber);
                            readAppNotificationsCheckedFromSharedPreferences(connInfo);
                        }
                    }).start();
                    // Servers start only on a connect where all five ports are already assigned,
                    // that is, after the control server has asked for each through the port
                    // getters. From then on the non-null monitors block repeats until the last
                    // client leaves.
                    if (mCallStatusMonitor == null && mSmsReceiveMonitor == null
                            && mWiFiPortNumber.mCallServerPortNumber != -1
                            && mWiFiPortNumber.mSmsServerPortNumber != -1
                            && mWiFiPortNumber.mContactServerPortNumber != -1
                            && mWiFiPortNumber.mWallpaperServerPortNumber != -1
                            && mWiFiPortNumber.mAppNotificationServerPortNumber != -1) {
                        XlLog.d(SUB_TAG, "CallServerPortNumber:"
                                + mWiFiPortNumber.mCallServerPortNumber);
                        XlLog.d(SUB_TAG, "SmsServerPortNumber:"
                                + mWiFiPortNumber.mSmsServerPortNumber);
                        XlLog.d(SUB_TAG, "ContactServerPortNumber:"
                                + mWiFiPortNumber.mContactServerPortNumber);
                        XlLog.d(SUB_TAG, "WallPaperServerPortNumber:"
                                + mWiFiPortNumber.mWallpaperServerPortNumber);
                        XlLog.d(SUB_TAG, "AppNotificationServerPortNumber:"
                                + mWiFiPortNumber.mAppNotificationServerPortNumber);
                        mCallStatusMonitor = CallStatusMonitor.getInstance(
                                XperiaLinkServiceImpl.this);
                        mCallStatusMonitor.start(mCallStatusMonitorListener);
                        mSmsReceiveMonitor = SmsReceiveMonitor.getInstance(
                                XperiaLinkServiceImpl.this);
                        mSmsReceiveMonitor.start(mSmsReceiveMonitorListener);
                        initializedCallStatus();
                        mContactServerHandler.obtainMessage(
                                MSG_WIFI_SERVER_START,
                                mWiFiPortNumber.mContactServerPortNumber, 0).sendToTarget();
                        mCallServerHandler.obtainMessage(
                                MSG_CALL_SERVER_START,
                                mWiFiPortNumber.mCallServerPortNumber, 0).sendToTarget();
                        mSmsServerHandler.obtainMessage(
                                SmsServerHandlerCallback.MSG_SMS_SERVER_START,
                                mWiFiPortNumber.mSmsServerPortNumber, 0).sendToTarget();
                        mWallpaperServerHandler.obtainMessage(
                                MSG_WALLPAPER_SERVER_START,
                                mWiFiPortNumber.mWallpaperServerPortNumber, 0).sendToTarget();
                        if (mAppNotificationServerHandler != null) {
                            mAppNotificationServerHandler.obtainMessage(
                                    MSG_APP_NOTIFICATION_SERVER_START,
                                    mWiFiPortNumber.mAppNotificationServerPortNumber, 0)
                                    .sendToTarget();
                        }
                    } else {
                        XlLog.d(SUB_TAG, "onCreate do not start wifi server");
                    }
                }
                // Session monitoring is added for every connected client, whether or not it is
                // tethered.
                mClientSessionMonitor.addClient(deviceAddress, userSerialNo);
                if (appNotificationsSupported()) {
                    startPostAppNotification();
                }
                // Mode 2 is what hasHomeConnectingOrConnectedConnection counts; a full Wi-Fi lock
                // is held while any such record is connected.
                if(connInfo.connectionMode == 2) {
                    startWifiLock();
                }
            } else {
                // On disconnect, the shared servers, ports, notification forwarding and foreground
                // state are cleared only when this was the last active record. The client's own
                // Wi-Fi details are cleared every time.
                connInfo.state = ConnectionInfo.CONNECTION_STATE_DISCONNECTED;
                mClientSessionMonitor.removeClient(deviceAddress, userSerialNo);
                if (!hasConnectingOrConnectedConnection()) {
                    XlLog.d(SUB_TAG, "stop all server");
                    stopCallClientServer();
                    stopContactServer();
                    stopSmsClientServer();
                    stopWallpaperServer();
                    stopAppNotificationClientServer();
                    initializedWifiServerPortNumber();
                    stopPostAppNotification();
                    stopForeground(true);
                }
                initializedWifiClientInfo(deviceAddress, userSerialNo, connInfo);
                // The Wi-Fi lock is released once no mode-2 record remains active.
                if (!hasHomeConnectingOrConnectedConnection()) {
                    stopWifiLock();
                }
                // A client-side error is broadcast as its mapped ConnectionError, and the plain
                // state broadcast below is skipped.
                if (clientStatus.errorCode != 0) {
                    XlLog.w("error happens on the client side: " + clientStatus.errorCode
                            + " : " + clientStatus.errorMessage);
                    sendConnectionStateChangeBroadcastByConnectionResult(
                            toControlResult(clientStatus.errorCode), deviceAddress, userSerialNo);
                    return;
                }
            }
            // Reached for a connect and for an error-free disconnect, carrying the record's new
            // state.
            sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state, connInfo.userSerialNo);
        }

        /**
         * Marks a known record disconnected and broadcasts the mapped error. An unknown pair or a
         * null address is only logged.
         */
        @Override
        public void onError(String deviceAddress, String userSerialNo, ControlServer.ControlResult result) {
            XlLog.d(SUB_TAG, "onError: " + result);
            if (deviceAddress != null) {
                ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
                if (connInfo != null) {
                    connInfo.state = ConnectionInfo.CONNECTION_STATE_DISCONNECTED;
                    sendConnectionStateChangeBroadcastByConnectionResult(result,
                            deviceAddress, userSerialNo);
                }
            } else {
                XlLog.d(SUB_TAG, "onError: device address is null");
            }
        }

        /**
         * A keep-alive for a connected record restarts its session timer. A known record in any
         * other state is marked CONNECTED and added to monitoring, without a state broadcast.
         */
        @Override
        public void onConnectionLived(String deviceAddress, String userSerialNo) {
            XlLog.d(SUB_TAG, "onConnectionLived: " + deviceAddress + " : " + userSerialNo);
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            if (connInfo != null && connInfo.state == ConnectionInfo.CONNECTION_STATE_CONNECTED) {
                mClientSessionMonitor.restartMonitoring(deviceAddress, userSerialNo);
            } else if (connInfo != null) {
                connInfo.state = ConnectionInfo.CONNECTION_STATE_CONNECTED;
                mClientSessionMonitor.addClient(deviceAddress, userSerialNo);
            }
        }

        /**
         * Goes through the public getConnectionInfo, so it may wait for the first parse; any
         * registered pair passes, whatever its state.
         */
        @Override
        public boolean accessCheck(String deviceAddress, String userSerialNo) {
            XlLog.d(SUB_TAG, "accessCheck: " + deviceAddress + " : " + userSerialNo);
            return getConnectionInfo(deviceAddress, userSerialNo) != null;
        }

        /**
         * On API 23 and later, a missing write-settings permission first turns remote access off,
         * persisting that too, so the answer is then false.
         */
        @Override
        public boolean isTetheringPermitted() {
            boolean ret = false;
            XlLog.d(SUB_TAG, "isTetheringPermitted: " + mRemoteAccessEnabled.get());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !Settings.System.canWrite(getApplicationContext())) {
                setRemoteInternetAccess(false);
            }
            if (mRemoteAccessEnabled.get()) {
                ret = true;
            }
            return ret;
        }

        /**
         * Tethering is kept while any record is connecting or connected.
         */
        @Override
        public boolean isTetheringKeeped() {
            XlLog.d(SUB_TAG, "isTetheringKeeped");
            return hasConnectingOrConnectedConnection();
        }

        @Override
        public String getSecretKey(String deviceAddress, String userSerialNo) {
            XlLog.d(SUB_TAG, "getSecretKey: " + deviceAddress + " : " + userSerialNo);
            String secretKey = null;
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            if (connInfo != null) {
                secretKey = connInfo.secretKey;
            }
            return secretKey;
        }

        /**
         * Assigns the SMS port on first request from
         * XperiaLinkUtility.getAvailableWifiPortNumber(49835), then returns the same value until
         * initializedWifiServerPortNumber resets it to -1.
         */
        @Override
        public int getSmsPortNumber() {
            if (mWiFiPortNumber.mSmsServerPortNumber == -1) {
                mWiFiPortNumber.mSmsServerPortNumber = com.velnenor.xperialink.common.XperiaLinkUtility
                        .getAvailableWifiPortNumber(49835);
            }
            XlLog.d(SUB_TAG, "getSmsPortNumber: " + mWiFiPortNumber.mSmsServerPortNumber);
            return mWiFiPortNumber.mSmsServerPortNumber;
        }

        /**
         * Same lazy assignment for the call port, using 49805.
         */
        @Override
        public int getCallPortNumber() {
            if (mWiFiPortNumber.mCallServerPortNumber == -1) {
                mWiFiPortNumber.mCallServerPortNumber = com.velnenor.xperialink.common.XperiaLinkUtility
                        .getAvailableWifiPortNumber(49805);
            }
            XlLog.d(SUB_TAG, "getCallPortNumber: " + mWiFiPortNumber.mCallServerPortNumber);
            return mWiFiPortNumber.mCallServerPortNumber;
        }

        /**
         * Same lazy assignment for the contact port, using 49815.
         */
        @Override
        public int getContactPortNumber() {
            if (mWiFiPortNumber.mContactServerPortNumber == -1) {
                mWiFiPortNumber.mContactServerPortNumber = com.velnenor.xperialink.common.XperiaLinkUtility
                        .getAvailableWifiPortNumber(49815);
            }
            XlLog.d(SUB_TAG, "getContactPortNumber: " + mWiFiPortNumber.mContactServerPortNumber);
            return mWiFiPortNumber.mContactServerPortNumber;
        }

        /**
         * Same lazy assignment for the wallpaper port, using 49845.
         */
        @Override
        public int getWallpaperPortNumber() {
            if (mWiFiPortNumber.mWallpaperServerPortNumber == -1) {
                mWiFiPortNumber.mWallpaperServerPortNumber = com.velnenor.xperialink.common.XperiaLinkUtility
                        .getAvailableWifiPortNumber(49845);
            }
            XlLog.d(SUB_TAG, "getWallpaperPortNumber: " + mWiFiPortNumber.mWallpaperServerPortNumber);
            return mWiFiPortNumber.mWallpaperServerPortNumber;
        }

        /**
         * Same lazy assignment for the app-notification port, using 49865.
         */
        @Override
        public int getAppNotificationsPortNumber() {
            if (mWiFiPortNumber.mAppNotificationServerPortNumber == -1) {
                mWiFiPortNumber.mAppNotificationServerPortNumber = com.velnenor.xperialink.common.XperiaLinkUtility
                        .getAvailableWifiPortNumber(49865);
            }
            XlLog.d(SUB_TAG, "getAppNotificationPortNumber: " + mWiFiPortNumber.mAppNotificationServerPortNumber);
            return mWiFiPortNumber.mAppNotificationServerPortNumber;
        }

        /**
         * The permission getters read the in-memory flags and deny unknown pairs.
         */
        @Override
        public boolean getCallPermission(String deviceAddress, String userSerialNo) {
            XlLog.d(SUB_TAG, "getCallPermission: ");
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            return connInfo != null ? connInfo.callAllowed : false;
        }

        @Override
        public boolean getSmsPermission(String deviceAddress, String userSerialNo) {
            XlLog.d(SUB_TAG, "getSmsPermission: ");
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            return connInfo != null ? connInfo.messagingAllowed : false;
        }

        @Override
        public boolean getAppNotificationsPermission(String deviceAddress, String userSerialNo) {
            XlLog.d(SUB_TAG, "getAppNotificationsPermission: ");
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            return connInfo != null ? connInfo.appNotificationsAllowed : false;
        }

        @Override
        public boolean getScreenMirroringPermission(String deviceAddress, String userSerialNo) {
            XlLog.d(SUB_TAG, "getScreenMirroringPermission: ");
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            return connInfo != null ? connInfo.screenMirroringAllowed : false;
        }

        @Override
        public boolean isSmsSupported() {
            XlLog.d(SUB_TAG, "smsSupported");
            return smsSupported();
        }

        @Override
        public boolean isCallSupported() {
            XlLog.d(SUB_TAG, "callSupported");
            return callSupported();
        }

        @Override
        public boolean isAppNotificationsSupported() {
            XlLog.d(SUB_TAG, "appNotificationsSupported");
            return appNotificationsSupported();
        }

        @Override
        public boolean isScreenMirroringSupported() {
            XlLog.d(SUB_TAG, "screenMirroringSupported");
            return screenMirroringSupported();
        }

        @Override
        public boolean isBtTetheringSupported() {
            return btTetheringSupported();
        }

        @Override
        public void onRemoteAccessDisabledWithoutBtTetherOff() {
            sendRemoteAccessDisabledWithoutBtTetherOffBroadcast();
        }

        @Override
        public boolean hasBtConnection(){
            return hasBtConnectingOrConnectedConnection();
        }

        @Override
        public boolean hasWiFiConnection(){
            return hasWiFiConnectingOrConnectedConnection();
        }

        @Override
        public boolean isHomeNetworkAllowed(String deviceAddress, String userSerialNo) {
            // Unknown pairs report false; otherwise the record's homeNetworkAllowed field, which
            // defaults to true.
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            return connInfo != null ? connInfo.homeNetworkAllowed : false;
        }

        @Override
        public int getConnectionMode(String deviceAddress, String userSerialNo) {
            // Unknown pairs default to mode 1, the value hasWiFiConnectingOrConnectedConnection
            // counts.
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            return connInfo != null ? connInfo.connectionMode : 1;
        }

        @Override
        public String getClientWifiServerIpAddress(String deviceAddress, String userSerialNo) {
            String clientWifiServerIpAddress = null;
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            if (connInfo != null) {
                clientWifiServerIpAddress = connInfo.clientWifiServerIpAddress;
            }
            return clientWifiServerIpAddress;
        }

        @Override
        public String getClientConnectedSsid(String deviceAddress, String userSerialNo) {
            String clientConnectedSsid = null;
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            if (connInfo != null) {
                clientConnectedSsid = connInfo.clientConnectedSsid;
            }
            return clientConnectedSsid;
        }
    }

    /**
     * An expired session is handled like a client Wi-Fi failure: the record goes DISCONNECTED with
     * CLIENT_WIFI_ERROR, and shared resources are released if it was the last one.
     */
    class ClientSessionMonitorCallback implements ClientSessionMonitor.Callback {
        @Override
        public void onSessionExpired(String deviceAddress, String userSerialNo) {
            XlLog.d(SUB_TAG, "onSessionExpired: " + deviceAddress);
            endConnectionSession(deviceAddress, userSerialNo);
        }
    }

    /**
     * Used by the call, SMS, contact, wallpaper and app-notification servers to map requests to a
     * client and to check that client's permissions.
     */
    private class ServerCallback implements ServerUtil.Callback {

        @Override
        public void onUpdateAppNotificationCheckedList(final String deviceAddress, final String userSerialNo,
                final String packageName, final boolean checked) {
            // Requests from a server go through the same path as local changes, including the
            // background preference update and the coalesced change message.
            setAppNotificationCheckedList(deviceAddress, userSerialNo, packageName, checked);
        }

        @Override
        public String getDeviceAddress(String ipAddress, String userSerialNo) {
            // Wi-Fi requests are matched by client IP and serial, and only a CONNECTED record
            // yields an address.
            return getDeviceAddressFromIpAddress(ipAddress, userSerialNo);
        }

        @Override
        public boolean accessCheck(String deviceAddress, String userSerialNo) {
            // Stricter than ControlServerCallback.accessCheck: the pair must be CONNECTED, and
            // there is no wait for parsing.
            return accessCheckFromDeviceAddress(deviceAddress, userSerialNo);
        }

        @Override
        public String getSecretKey(String deviceAddress, String userSerialNo) {
            return getSecretKeyFromDeviceAddress(deviceAddress, userSerialNo);
        }

        @Override
        public boolean isTetheringAllowed() {
            XlLog.d(SUB_TAG, "isTetheringAllowed: " + mRemoteAccessEnabled.get());
            return mRemoteAccessEnabled.get();
        }

        @Override
        public boolean isCallAllowed(String deviceAddress, String userSerialNo) {
            boolean allow = false;
            // On API 23 and later, missing runtime call permissions turn this device's call access
            // off, in memory and preferences, before the flag is read, so the answer becomes
            // false.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!XperiaLinkUtility.hasCallRuntimePermissions(getApplicationContext())) {
                    allowCall(deviceAddress, userSerialNo, false);
                }
            }
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            if (connInfo != null && connInfo.callAllowed) {
                allow = true;
            }
            return allow;
        }

        @Override
        public boolean isCallSupported() {
            XlLog.d(SUB_TAG, "isCallSupported");
            return callSupported();
        }

        @Override
        public boolean isSmsAllowed(String deviceAddress, String userSerialNo) {
            boolean allow = false;
            // Same runtime-permission check for SMS, turning messaging access off when it fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!XperiaLinkUtility.hasSmsRuntimePermissions(getApplicationContext())) {
                    allowMessaging(deviceAddress, userSerialNo, false);
                }
            }
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            if (connInfo != null && connInfo.messagingAllowed) {
                allow = true;
            }
            return allow;
        }

        @Override
        public boolean isSmsSupported(String deviceAddress) {
            XlLog.d(SUB_TAG, "isSmsSupported: " + deviceAddress);
            return smsSupported();
        }

        @Override
        public boolean isAppNotificationsAllowed(String deviceAddress, String userSerialNo) {
            // App notifications have no runtime-permission check; only the stored flag counts.
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            return connInfo != null && connInfo.appNotificationsAllowed;
        }

        @Override
        public boolean isAppNotificationsSupported() {
            XlLog.d(SUB_TAG, "isAppNotificationsSupported");
            return appNotificationsSupported();
        }
    }

    private boolean smsSupported() {
        return XperiaLinkUtility.smsSupported(getApplicationContext());
    }

    private boolean callSupported() {
        return XperiaLinkUtility.callSupported(getApplicationContext());
    }

    private boolean appNotificationsSupported() {
        return XperiaLinkUtility.appNotificationsSupported();
    }

    private boolean screenMirroringSupported() {
        return com.velnenor.xperialink.common.XperiaLinkUtility.screenMirroringSupported(
                getApplicationContext(), 0);
    }

    private boolean btTetheringSupported() {
        return com.velnenor.xperialink.common.XperiaLinkUtility.btTetheringSupported(getApplicationContext());
    }

    /**
     * Used for expired sessions and for unregistering. Reports the record, if still present, as
     * disconnected with CLIENT_WIFI_ERROR. When no active record remains, it turns the hotspot
     * off, stops the shared servers, resets the ports and leaves the foreground.
     */
    private void endConnectionSession(String deviceAddress, String userSerialNo) {
        XlLog.d(SUB_TAG, "endConnectionSession: " + deviceAddress);
        ConnectionInfoImpl targetConnInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
        if (targetConnInfo != null) {
            XlLog.d(SUB_TAG, "targetConnInfo != null");
            targetConnInfo.state = ConnectionInfo.CONNECTION_STATE_DISCONNECTED;
            sendConnectionStateChangeBroadcast(deviceAddress, ConnectionInfo.CONNECTION_STATE_DISCONNECTED,
                    targetConnInfo.userSerialNo, ConnectionError.CLIENT_WIFI_ERROR);
        }
        if (!hasConnectingOrConnectedConnection()) {
            XlLog.d(SUB_TAG, "!hasConnectedSession");
            WifiManagerEx wifiManager = WifiManagerEx.getWifiManager(this);
            // The hotspot is turned off with its current configuration, and only if it is on.
            if (wifiManager.isWifiApEnabled()) {
                XlLog.d(SUB_TAG, "disable tethering due to all session expired");
                wifiManager.setWifiApEnabled(wifiManager.getWifiApConfiguration(), false);
            }
            stopCallClientServer();
            stopContactServer();
            stopSmsClientServer();
            stopWallpaperServer();
            stopAppNotificationClientServer();
            initializedWifiServerPortNumber();
            stopPostAppNotification();
            stopForeground(true);
        }
    }

    /**
     * Both CONNECTING and CONNECTED count as active; this drives server teardown, hotspot shutdown
     * and the all-disconnected broadcast.
     */
    private boolean hasConnectingOrConnectedConnection() {
        boolean ret = false;
        for (ConnectionInfoImpl connInfo : mConnectionInfos) {
            if (connInfo != null
                    && (connInfo.state == ConnectionInfo.CONNECTION_STATE_CONNECTING
                        || connInfo.state == ConnectionInfo.CONNECTION_STATE_CONNECTED)){
                ret = true;
                break;
            }
        }
        XlLog.d(SUB_TAG, "hasConnectingOrConnectedConnection: " + ret);
        return ret;
    }

    /**
     * Same check limited to connectionMode 0.
     */
    private boolean hasBtConnectingOrConnectedConnection() {
        boolean ret = false;
        for (ConnectionInfoImpl connInfo : mConnectionInfos) {
            if (connInfo != null
                    && (connInfo.state == ConnectionInfo.CONNECTION_STATE_CONNECTING
                        || connInfo.state == ConnectionInfo.CONNECTION_STATE_CONNECTED)
                        && connInfo.connectionMode == 0) {
                ret = true;
                break;
            }
        }
        XlLog.d(SUB_TAG, "hasBtConnectingOrConnectedConnection: " + ret);
        return ret;
    }

    /**
     * Same check limited to connectionMode 1.
     */
    private boolean hasWiFiConnectingOrConnectedConnection() {
        boolean ret = false;
        for (ConnectionInfoImpl connInfo : mConnectionInfos) {
            if (connInfo != null
                    && (connInfo.state == ConnectionInfo.CONNECTION_STATE_CONNECTING
                        || connInfo.state == ConnectionInfo.CONNECTION_STATE_CONNECTED)
                        && connInfo.connectionMode == 1) {
                ret = true;
                break;
            }
        }
        XlLog.d(SUB_TAG, "hasWiFiConnectingOrConnectedConnection: " + ret);
        return ret;
    }

    /**
     * Same check limited to connectionMode 2; it decides whether the Wi-Fi lock is kept.
     */
    private boolean hasHomeConnectingOrConnectedConnection() {
        boolean ret = false;
        for (ConnectionInfoImpl connInfo : mConnectionInfos) {
            if (connInfo != null
                    && (connInfo.state == ConnectionInfo.CONNECTION_STATE_CONNECTING
                        || connInfo.state == ConnectionInfo.CONNECTION_STATE_CONNECTED)
                        && connInfo.connectionMode == 2) {
                ret = true;
                break;
            }
        }
        XlLog.d(SUB_TAG, "hasHomeConnectingOrConnectedConnection: " + ret);
        return ret;
    }

    private void saveConnectionNameToSharedPrefs(String deviceAddress,
            String userSerialNo, String name) {
        XlLog.d(SUB_TAG, "saveConnectionNameToSharedPrefs: "
                + deviceAddress + " : " + userSerialNo + " : " + name);
        SharedPreferences prefs = getSharedPreferences(
                "xperia_link_paired_connections", Context.MODE_PRIVATE);
        String deviceUserId = XperiaLinkUtility.getDeviceUserId(deviceAddress, userSerialNo);
        String key = "ConnectionName-" + deviceUserId;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, name);
        editor.commit();
    }

    /**
     * Reloads the stored package list into the record, so canPostNotification filters by the
     * latest list after a connect.
     */
    private void readAppNotificationsCheckedFromSharedPreferences(ConnectionInfoImpl connInfo) {
        SharedPreferences prefs = getSharedPreferences(
        "xperia_link_paired_connections", Context.MODE_PRIVATE);
        String deviceUserId = XperiaLinkUtility.getDeviceUserId(connInfo.deviceAddress,
                connInfo.userSerialNo);
        connInfo.appNotificationsChecked = prefs.getString(
                "app-notifications-checked-" + deviceUserId, null);
    }

    private void sendConnectionNameChangeBroadcast(String deviceAddress,
            String userSerialNo, String name) {
        XlLog.d(SUB_TAG, "sendConnectionNameChangeBroadcast: " + deviceAddress
                + " : " + name);
        Intent intent = new Intent("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED");
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_USER_SERIAL_NO", userSerialNo);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_NAME", name);
        sendBroadcast(intent);
    }

    private void sendRegistrationCompleteBroadcast(String targetDeviceAddress, String userSerialNo,
            boolean alreadyRegistered) {
        XlLog.d(SUB_TAG, "sendRegistrationCompleteBroadcast: " + targetDeviceAddress);
        Intent intent = new Intent("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REGISTRATION_COMPLETED");
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", targetDeviceAddress);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_USER_SERIAL_NO", userSerialNo);
        // The already-registered extra is always present, true or false, so receivers need no
        // default.
        if(alreadyRegistered) {
            intent.putExtra("com.sonyericsson.xperialink.EXTRA_REGISTRATION_UPDATE_ALREADY_REGISTERED_DEVICE",
            true);
        } else {
            intent.putExtra("com.sonyericsson.xperialink.EXTRA_REGISTRATION_UPDATE_ALREADY_REGISTERED_DEVICE",
            false);
        }
        sendBroadcast(intent);
    }

    private void sendRegistrationStopBroadcast(String targetDeviceAddress, String userSerialNo) {
        XlLog.d(SUB_TAG, "sendRegistrationStopBroadcast: "
                + targetDeviceAddress + " : " + userSerialNo);
        Intent intent = new Intent("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REGISTRATION_STOPPED");
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", targetDeviceAddress);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_USER_SERIAL_NO", userSerialNo);
        sendBroadcast(intent);
    }

    private void sendRegistrationFailBroadcast(String targetDeviceAddress, String userSerialNo,
            RegistrationError error) {
        XlLog.d(SUB_TAG, "sendRegistrationFailBroadcast: "
                + targetDeviceAddress + " : " + userSerialNo + " : " + error);
        Intent intent = new Intent("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REGISTRATION_FAILED");
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", targetDeviceAddress);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_USER_SERIAL_NO", userSerialNo);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_REGISTRATION_ERROR", (Parcelable) error);
        sendBroadcast(intent);
    }

    /**
     * Overload without an error extra, used for ordinary state changes.
     */
    private void sendConnectionStateChangeBroadcast(String clientAddress, int connState, String userSerialNo) {
        sendConnectionStateChangeBroadcast(clientAddress, connState, userSerialNo, null);
    }

    private void sendConnectionStateChangeBroadcast(String clientAddress, int connState,
            String userSerialNo, ConnectionError error) {
        XlLog.d(SUB_TAG, "sendConnectionStateChangeBroadcast: "
                + clientAddress + " : " + userSerialNo + " : " + connState);
        Intent intent = new Intent("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED");
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", clientAddress);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_USER_SERIAL_NO", userSerialNo);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE", connState);
        // getConnectionInfo returns a clone, so clearing its key changes only the copy placed in
        // the intent; the live record keeps the key. An unknown pair puts a null extra.
        ConnectionInfo connInfo = getConnectionInfo(clientAddress, userSerialNo);
        if (connInfo instanceof ConnectionInfoImpl) {
            // The broadcast copy does not carry the pairing key.
            ((ConnectionInfoImpl) connInfo).secretKey = null;
        }
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO", connInfo);
        if (error != null) {
            intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_ERROR", (Parcelable) error);
        }
        sendBroadcast(intent);
    }

    private void sendAllConnectionStateDisconnectedBroadcast() {
        XlLog.d(SUB_TAG, "sendAllConnectionStateDisconnectedBroadcast: ");
        Intent intent = new Intent(
                "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_ALL_CONNECTION_STATE_DISCONNECTED");
        sendBroadcast(intent);
    }

    private void sendDeviceUnregisteredBroadcast() {
        XlLog.d(SUB_TAG, "sendDeviceUnregisteredBroadcast");
        Intent intent = new Intent("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED");
        sendBroadcast(intent);
    }

    private void sendRemoteAccessDisabledWithoutBtTetherOffBroadcast() {
        XlLog.d(SUB_TAG, "sendRemoteAccessDisabledWithoutBtTetherOffBroadcast");
        Intent intent = new Intent(
                "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REMOTE_DISABLED_WITHOUT_BT_TETHER_OFF");
        sendBroadcast(intent);
    }

    private void sendAppNotificationSettingsdisallowedBroadcast() {
        XlLog.d(SUB_TAG, "sendAppNotificationSettingsdisallowedBroadcast");
        Intent intent = new Intent(
                "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_APP_NOTIFICATION_SETTINGS_DISALLOWED");
        sendBroadcast(intent);
    }

    /**
     * Matches on the client Wi-Fi IP saved at connect and on the serial; both must be non-null.
     * After a disconnect the IP is null, so a cleared record never matches.
     */
    private ConnectionInfoImpl getConnectionInfoImplFromIpAddress(
            String ipAddress, String userSerialNo) {
        XlLog.d(SUB_TAG, "getConnectionInfoImplFromIpAddress: " + ipAddress
                + " : " + userSerialNo);
        ConnectionInfoImpl connInfo = null;
        if (mConnectionInfos != null && mConnectionInfos.size() > 0) {
            XlLog.d(SUB_TAG, "mConnectionInfos.size(): " + mConnectionInfos.size());
            for (ConnectionInfoImpl connInfoTemp :  mConnectionInfos) {
                XlLog.d(SUB_TAG, "connInfo: " + connInfoTemp);
                if (ipAddress != null && ipAddress.equals(connInfoTemp.clientWifiIpAddress)) {
                    if (userSerialNo != null && userSerialNo.equals(connInfoTemp.userSerialNo)) {
                        connInfo = connInfoTemp;
                        break;
                    }
                }
            }
        }
        return connInfo;
    }

    /**
     * Sends one notification, or null, to each CONNECTED client in turn on the app-notification
     * client thread. A client whose checked list lacks the package gets null instead. REMOVED and
     * APPS_TO_NOTIFY_CHANGED messages always send null.
     */
    private void putAppNotification(AppNotificationInfo appNotificationInfo) {
        if (mConnectionInfos != null && mConnectionInfos.size() > 0) {
            for (ConnectionInfoImpl connInfo : mConnectionInfos) {
                if (connInfo.state == ConnectionInfo.CONNECTION_STATE_CONNECTED) {
                    AppNotificationInfo info = appNotificationInfo;
                    if (info != null && !canPostNotification(connInfo, info.packageName)) {
                        info = null;
                    }
                    mAppNotificationClient = AppNotificationClient.getInstance(getApplicationContext(),
                            connInfo.deviceAddress, connInfo.secretKey, connInfo.userSerialNo);
                    AppNotificationClient.NotificationResult result
                            = mAppNotificationClient.putAppNotification(info,
                            connInfo.clientAppNotificationWifiPortNumber,
                            mAppNotificationClientCallback);
                    XlLog.d(SUB_TAG, "result : " + result);
                    mAppNotificationClient = null;
                }
            }
        }
    }

    /**
     * Each server and client feature gets its own HandlerThread, so a blocking start or send for
     * one does not hold up the others.
     */
    private void startCallServerHandler() {
        XlLog.d(SUB_TAG, "startCallServerHandler");
        mCallServerHandlerThread = new HandlerThread("CallServerHandlerThread");
        mCallServerHandlerThread.start();
        mCallServerHandler = new Handler(
                mCallServerHandlerThread.getLooper(), mCallServerHandlerCallback);
    }

    private void stopCallServerHandler() {
        XlLog.d(SUB_TAG, "stopCallServerHandler");
        if (mCallServerHandlerThread != null) {
            mCallServerHandlerThread.quit();
            mCallServerHandlerThread = null;
            mCallServerHandler = null;
        }
    }

    private class CallServerHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            XlLog.d(SUB_TAG, "[" + CallServerHandlerCallback.class.getSimpleName() + "]handleMessage : " + message.what);
            if (message.what == MSG_CALL_SERVER_START) {
                // The instance is stored even when the port is not positive, so
                // stopCallClientServer can stop it later; start happens only for a positive port.
                mCallServer = CallServer.getInstance(getApplicationContext());

                XlLog.d(SUB_TAG, "message.arg1: " + message.arg1);
                int portNumber = message.arg1;

                if (portNumber > 0) {
                    mCallServer.start(portNumber, mServerCallback);
                }
            }
            return true;
        }
    }

    private void startCallClientHandler() {
        XlLog.d(SUB_TAG, "startCallClientHandler");
        mCallClientHandlerThread = new HandlerThread("CallClientHandlerThread");
        mCallClientHandlerThread.start();
        mCallClientHandler = new Handler(
                mCallClientHandlerThread.getLooper(), mCallClientHandlerCallback);
    }

    private void startContactServerHandler() {
        XlLog.d(SUB_TAG, "startContactServerHandler");
        mContactServerHandlerThread = new HandlerThread("ContactServerHandlerThread");
        mContactServerHandlerThread.start();
        mContactServerHandler = new Handler(
                mContactServerHandlerThread.getLooper(), mContactServerHandlerCallback);
    }

    private void startSmsServerHandler() {
        XlLog.d(SUB_TAG, "startSmsServerHandler");
        mSmsServerHandlerThread = new HandlerThread("SmsServerHandlerThread");
        mSmsServerHandlerThread.start();
        mSmsServerHandler = new Handler(
                mSmsServerHandlerThread.getLooper(), mSmsServerHandlerCallback);
    }

    private void startSmsClientHandler() {
        XlLog.d(SUB_TAG, "startSmsClientHandler");
        mSmsClientHandlerThread = new HandlerThread("SmsClientHandlerThread");
        mSmsClientHandlerThread.start();
        mSmsClientHandler = new Handler(
                mSmsClientHandlerThread.getLooper(), mSmsClientHandlerCallback);
    }

    private void startWallpaperServerHandler() {
        XlLog.d(SUB_TAG, "startWallpaperServerHandler");
        mWallpaperServerHandlerThread = new HandlerThread("mWallpaperServerHandlerThread");
        mWallpaperServerHandlerThread.start();
        mWallpaperServerHandler = new Handler(
                mWallpaperServerHandlerThread.getLooper(), mWallpaperServerHandlerCallback);
    }

    /**
     * Lets CallClient look up the client's current Wi-Fi IP at send time; the answer is null once
     * the client has disconnected.
     */
    private class CallClientCallback implements CallClient.Callback {

        @Override
        public String getIpAddress(String deviceAddress, String userSerialNo) {
            String wifiIp = null;
            ConnectionInfoImpl deviceInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            if (deviceInfo != null) {
                wifiIp = deviceInfo.clientWifiIpAddress;
            }
            return wifiIp;
        }
    }

    /**
     * Moves call-state changes onto the call client thread. The status uses the codes
     * handlePhoneStatus compares: 1 idle, 2 ringing, 3 offhook.
     */
    private class CallStatusMonitorListener implements CallStatusMonitor.CallStatusListener {

        @Override
        public void onCallStatusChanged(int status, String phoneNumber) {
            XlLog.d(SUB_TAG, "onCallStatusChanged status:" + status + " phone:" + phoneNumber);
            if (mCallClientHandler != null) {
                mCallClientHandler.obtainMessage(
                        CallClientHandlerCallback.MSG_RECEIVE_CHANGE_CALL_STATUS, status, 0, phoneNumber)
                        .sendToTarget();
            }
        }
    }

    /**
     * Turns raw state changes into client notifications in two steps.
     * MSG_RECEIVE_CHANGE_CALL_STATUS decides the event from the previous and new status and posts
     * one MSG_NOTIFY code back to this same handler. Handling that code sends it to each permitted
     * client.
     */
    private class CallClientHandlerCallback implements Handler.Callback {
        private static final int MSG_RECEIVE_CHANGE_CALL_STATUS = 1;
        private static final int MSG_NOTIFY_CALL_STATUS_RINGING = 2;
        private static final int MSG_NOTIFY_CALL_STATUS_MISSED = 3;
        private static final int MSG_NOTIFY_CALL_STATUS_OFFHOOK = 4;
        private static final int MSG_NOTIFY_CALL_STATUS_IDLE = 5;

        /**
         * Lock object isMissedCall waits on; the observer notifies it when the call log changes.
         */
        private Object object = new Object();

        /**
         * Built with a null Handler, so onChange does not run on this handler's thread, which is
         * blocked in wait while the observer is registered.
         */
        ContentObserver mContentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                XlLog.d(SUB_TAG, "onChange : " + uri);
                // Only a change to the calls URI itself wakes the waiter.
                if (uri.equals(CallLog.Calls.CONTENT_URI)) {
                    synchronized (object) {
                        object.notifyAll();
                    }
                }
            }
        };

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "[" + CallClientHandlerCallback.class.getSimpleName() + "]handleMessage : " + msg.what);
            if (msg.what == MSG_RECEIVE_CHANGE_CALL_STATUS) {
                int status = msg.arg1;
                String phoneNumber = (String)msg.obj;
                CallStatusInfomation information = handlePhoneStatus(status, phoneNumber);
                // The event is re-posted instead of sent inline, so the send runs as its own
                // message after the status bookkeeping below.
                if (information != null && information.mCallStatus != -1) {
                    Object[] obj = {information, phoneNumber};
                    mCallClientHandler.obtainMessage(information.mCallStatus,
                            obj).sendToTarget();
                }
                // The previous status advances on every change, whether or not a notification was
                // produced.
                mPreviousPhoneStatus = status;
                if (mCallServer != null) {
                    mCallServer.setCallStatus(status);
                }
            } else if (msg.what == MSG_NOTIFY_CALL_STATUS_RINGING) {
                Object[] obj = (Object[])msg.obj;
                CallStatusInfomation information = (CallStatusInfomation)obj[0];
                String phoneNumber = (String)obj[1];
                // The MSG_NOTIFY code sets the status sent to clients: ringing 2, offhook 3,
                // missed 4, idle 1.
                internalPutChangeCallStatus(MSG_NOTIFY_CALL_STATUS_RINGING,
                        2, phoneNumber, information);
            } else if (msg.what == MSG_NOTIFY_CALL_STATUS_MISSED) {
                Object[] obj = (Object[])msg.obj;
                CallStatusInfomation information = (CallStatusInfomation)obj[0];
                String phoneNumber = (String)obj[1];
                internalPutChangeCallStatus(MSG_NOTIFY_CALL_STATUS_MISSED,
                        4, phoneNumber, information);
            } else if (msg.what == MSG_NOTIFY_CALL_STATUS_OFFHOOK) {
                Object[] obj = (Object[])msg.obj;
                CallStatusInfomation information = (CallStatusInfomation)obj[0];
                String phoneNumber = (String)obj[1];
                internalPutChangeCallStatus(MSG_NOTIFY_CALL_STATUS_OFFHOOK,
                        3, phoneNumber, information);
            } else if (msg.what == MSG_NOTIFY_CALL_STATUS_IDLE) {
                Object[] obj = (Object[])msg.obj;
                CallStatusInfomation information = (CallStatusInfomation)obj[0];
                String phoneNumber = (String)obj[1];
                internalPutChangeCallStatus(MSG_NOTIFY_CALL_STATUS_IDLE,
                        1, phoneNumber, information);
            }
            return true;
        }

        /**
         * Sends one status to each CONNECTED record that allows calls while the phone supports
         * them, one client after another on this thread. mCallClient is set only during a send, so
         * stopCallClientServer can cancel it.
         */
        private void internalPutChangeCallStatus(int msg, int status, String phoneNumber,
                CallStatusInfomation information) {
            CallClient.CallResult result = CallClient.CallResult.NOT_PAIRED_DEVICE;
            if (information == null) {
                return;
            }
            if (mConnectionInfos != null && mConnectionInfos.size() > 0) {
                for (ConnectionInfoImpl connInfo : mConnectionInfos) {
                    if (connInfo.state == ConnectionInfo.CONNECTION_STATE_CONNECTED
                            && connInfo.callAllowed && callSupported()) {
                        mCallClient = CallClient.getInstance(getApplicationContext(),
                                connInfo.deviceAddress, connInfo.secretKey, connInfo.userSerialNo);
                        result = mCallClient.putChangeCallStatus(status,
                                phoneNumber, information.mId, information.mDate, information.mRead,
                                connInfo.clientCallWifiPortNumber, mCallClientCallback);
                        XlLog.d(SUB_TAG, "PutChangeCallStatus : deviceAddress: "
                                + connInfo.deviceAddress + " result: " + result);
                        mCallClient = null;
                    }
                }
            }
        }

        /**
         * Decides the event from the previous and new status. Idle to ringing and offhook to
         * ringing give RINGING, and ringing to offhook gives OFFHOOK. Ringing to idle gives MISSED
         * or IDLE depending on the call log, and offhook to idle gives IDLE. Any other pair, such
         * as idle to offhook, leaves -1 and nothing is sent.
         */
        private CallStatusInfomation handlePhoneStatus(int status, String phoneNumber) {
            int ret = -1;
            CallStatusInfomation information = new CallStatusInfomation();
            information.mId = 0; // not used.
            information.mDate = System.currentTimeMillis();
            information.mRead = true;

            if (mPreviousPhoneStatus == 1) {
                if (status == 2) {
                    ret = MSG_NOTIFY_CALL_STATUS_RINGING;
                }
            } else if (mPreviousPhoneStatus == 2) {
                if (status == 3) {
                    ret = MSG_NOTIFY_CALL_STATUS_OFFHOOK;
                } else if (status == 1) {
                    if (isMissedCall(information)) {
                        ret = MSG_NOTIFY_CALL_STATUS_MISSED;
                    } else {
                        ret = MSG_NOTIFY_CALL_STATUS_IDLE;
                    }
                }
            } else if (mPreviousPhoneStatus == 3) {
                if (status == 2) {
                    ret = MSG_NOTIFY_CALL_STATUS_RINGING;
                } else if (status == 1) {
                    ret = MSG_NOTIFY_CALL_STATUS_IDLE;
                }
            }
            XlLog.d(SUB_TAG, "handlePhoneStatus status:" + status + " ret:" + ret);
            information.mCallStatus = ret;
            return information;
        }

        /**
         * Waits up to 1.5 s for the call log to change, so an entry written just after the state
         * change is seen. It then reads only the newest entry by _ID. If that entry is
         * MISSED_TYPE, it fills the id, date and read flag into information.
         */
        private boolean isMissedCall(CallStatusInfomation information) {
            XlLog.d(SUB_TAG, "isMissedCall");
            boolean ret = false;

            ContentResolver cr = getContentResolver();
            cr.registerContentObserver(CallLog.Calls.CONTENT_URI, false, mContentObserver);

            synchronized (object) {
                try {
                    // Returns early when the observer notifies, otherwise after the timeout. An
                    // interrupt is only logged and the check continues.
                    object.wait(WAIT_TIME_FOR_MISSED_CALL);
                } catch(InterruptedException e) {
                    XlLog.w("interrupted ", e);
                }
            }
            cr.unregisterContentObserver(mContentObserver);

            String[] projection = new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER,
                    CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.NEW
            };
            // Sorting by _ID descending with limit 1 asks the provider for just the newest row.
            String sortAndLimitOrder = CallLog.Calls._ID + " DESC limit 1";
            Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI, projection, null, null, sortAndLimitOrder);

            int type = -1;
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                XlLog.d(SUB_TAG, " type: " + type);
            }

            if (type == CallLog.Calls.MISSED_TYPE) {
                ret = true;

                information.mDate = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                information.mId = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
                // A NEW value of 0 means the call has already been seen, so mRead is true.
                information.mRead = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.NEW)) == 0;
            }

            if (cursor != null) {
                cursor.close();
            }

            return ret;
        }
    }

    private class ContactServerHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            XlLog.d(SUB_TAG, "[" + ContactServerHandlerCallback.class.getSimpleName() + "]handleMessage : " + message.what);
            // Same pattern as the call server: the instance is kept, and start needs a positive
            // port in arg1.
            if (message.what == MSG_WIFI_SERVER_START) {
                mContactServer = ContactServer.getInstance(getApplicationContext());
                XlLog.d(SUB_TAG, "message.arg1: " + message.arg1);
                if (message.arg1 > 0) {
                    mContactServer.start(message.arg1, mServerCallback);
                }
            }
            return true;
        }
    }

    private class SmsServerHandlerCallback implements Handler.Callback {

        /**
         * Private to this handler, so the 1 does not clash with codes on other handlers.
         */
        private static final int MSG_SMS_SERVER_START = 1;

        @Override
        public boolean handleMessage(Message message) {
            XlLog.d(SUB_TAG, "[" + SmsServerHandlerCallback.class.getSimpleName() + "]handleMessage : " + message.what);
            if (message.what == MSG_SMS_SERVER_START) {
                mSmsServer = SmsServer.getInstance(getApplicationContext());
                XlLog.d(SUB_TAG, "message.arg1: " + message.arg1);
                int portNumber  = message.arg1;
                if (portNumber > 0) {
                    mSmsServer.start(portNumber, mServerCallback);
                }
            }
            return true;
        }
    }

    private class WallpaperServerHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            XlLog.d(SUB_TAG, "[" + WallpaperServerHandlerCallback.class.getSimpleName() + "]handleMessage : " + message.what);
            // Same pattern: the wallpaper server starts only for a positive port in arg1.
            if (message.what == MSG_WALLPAPER_SERVER_START) {
                mWallpaperServer = WallpaperServer.getInstance(getApplicationContext());
                XlLog.d(SUB_TAG, "message.arg1: " + message.arg1);
                if (message.arg1 > 0) {
                    mWallpaperServer.start(message.arg1, mServerCallback);
                }
            }
            return true;
        }
    }

    /**
     * POSTED carries an index into the bound AppNotificationService. If the service is not bound,
     * null is sent, just as for REMOVED and APPS_TO_NOTIFY_CHANGED.
     */
    private class AppNotificationClientHandlerCallback implements Handler.Callback {
        private static final int MSG_APP_NOTIFICATION_POSTED = 1;
        private static final int MSG_APP_NOTIFICATION_REMOVED = 2;
        private static final int MSG_APP_NOTIFICATION_APPS_TO_NOTIFY_CHANGED = 3;

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "[" + AppNotificationClientHandlerCallback.class.getSimpleName() + "]handleMessage : " + msg.what);
            if (msg.what == MSG_APP_NOTIFICATION_POSTED) {
                Integer index = (Integer)msg.obj;
                AppNotificationInfo info = null;
                if (mAppNotificationService != null) {
                    info = mAppNotificationService.getPostedAppNotificationInfo(index);
                }
                putAppNotification(info);
            } else if (msg.what == MSG_APP_NOTIFICATION_REMOVED || msg.what == MSG_APP_NOTIFICATION_APPS_TO_NOTIFY_CHANGED) {
                putAppNotification(null);
            }
            return true;
        }
    }

    private class AppNotificationServerHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            XlLog.d(SUB_TAG, "[" + AppNotificationServerHandlerCallback.class.getSimpleName()
                    + "]handleMessage : " + message.what);
            // Same pattern: the app-notification server starts only for a positive port in arg1.
            if (message.what == MSG_APP_NOTIFICATION_SERVER_START) {
                mAppNotificationServer = AppNotificationServer
                        .getInstance(getApplicationContext());
                XlLog.d(SUB_TAG, "message.arg1: " + message.arg1);
                int portNumber = message.arg1;
                if (portNumber > 0) {
                    mAppNotificationServer.start(portNumber, mServerCallback);
                }
            }
            return true;
        }
    }

    /**
     * Maps TelephonyManager states onto the 1 idle, 2 ringing, 3 offhook codes; any other value
     * leaves mPreviousPhoneStatus as it was.
     */
    private void initializedCallStatus() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        int state = tm.getCallState();

        if (state == TelephonyManager.CALL_STATE_IDLE) {
            mPreviousPhoneStatus = 1;
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            mPreviousPhoneStatus = 3;
        } else if (state == TelephonyManager.CALL_STATE_RINGING) {
            mPreviousPhoneStatus = 2;
        }
    }

    /**
     * Forwards one received SMS to each CONNECTED record that allows messaging while SMS is
     * supported, one client at a time. mSmsClient is set only during a send, so
     * stopSmsClientServer can cancel it.
     */
    private class SmsClientHandlerCallback implements Handler.Callback {

        private static final int MSG_SMS_RECEIVE_STATUS = 1;

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "[" + SmsClientHandlerCallback.class.getSimpleName() + "]handleMessage : " + msg.what);
            if (msg.what == MSG_SMS_RECEIVE_STATUS) {
                SmsMessage message = (SmsMessage)msg.obj;
                if (mConnectionInfos != null && mConnectionInfos.size() > 0) {
                    for (ConnectionInfoImpl connInfo : mConnectionInfos) {
                        if (connInfo.state == ConnectionInfo.CONNECTION_STATE_CONNECTED
                                && connInfo.messagingAllowed && smsSupported()) {
                            mSmsClient = SmsClient.getInstance(getApplicationContext(),
                                    connInfo.deviceAddress, connInfo.secretKey, connInfo.userSerialNo);
                            SmsClient.SmsResult result = mSmsClient.putReceiveMessage(
                                    message.phoneNumber, message.body, message.date,
                                    connInfo.clientSmsWifiPortNumber, mSmsClientCallback);
                            XlLog.d(SUB_TAG, "result : " + result);
                            mSmsClient = null;
                        }
                    }
                }
            }
            return true;
        }
    }

    private class SmsReceiveMonitorListener implements SmsReceiveMonitor.SmsStatusListener {

        @Override
        public void onSmsReceived(String phoneNumber, String message, long date) {
            XlLog.d(SUB_TAG, "onSmsReceived : phoneNumber :" + phoneNumber
                    + " message :" + message + " date :" + date);
            SmsMessage smsMessage = new SmsMessage();
            smsMessage.phoneNumber = phoneNumber;
            smsMessage.body = message;
            smsMessage.date = date;
            // Dropped when the SMS client thread is gone, as after onDestroy.
            if (mSmsClientHandler != null) {
                mSmsClientHandler.obtainMessage(
                        SmsClientHandlerCallback.MSG_SMS_RECEIVE_STATUS,
                        smsMessage).sendToTarget();
            }

        }
    }

    private class SmsClientCallback implements SmsClient.Callback {

        @Override
        public String getIpAddress(String deviceAddress, String userSerialNo) {
            String wifiIp = null;
            ConnectionInfoImpl deviceInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            if (deviceInfo != null) {
                wifiIp = deviceInfo.clientWifiIpAddress;
            }
            return wifiIp;
        }
    }

    private String getDeviceAddressFromIpAddress(String ipAddress, String userSerialNo) {
        ConnectionInfoImpl connInfo = getConnectionInfoImplFromIpAddress(ipAddress, userSerialNo);
        // Only a CONNECTED record yields an address, so servers ignore requests from a stale IP.
        return connInfo != null && connInfo.state == ConnectionInfo.CONNECTION_STATE_CONNECTED
                ? connInfo.deviceAddress : null;
    }

    private boolean accessCheckFromDeviceAddress(String deviceAddress, String userSerialNo) {
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
        return connInfo != null && connInfo.state == ConnectionInfo.CONNECTION_STATE_CONNECTED;
    }

    private String getSecretKeyFromDeviceAddress(String deviceAddress, String userSerialNo) {
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
        return connInfo != null ? connInfo.secretKey : null;
    }

    /**
     * Writes the version parts synchronously; getConnectionInfoImplFromSharedPrefs packs them
     * again when it rebuilds the record.
     */
    private void saveXperiaLinkVersionToSharedPreferences(String deviceAddress,
            String userSerialNo, int majorVersion, int minorVersion) {
        XlLog.d(SUB_TAG, "saveXperiaLinkVersionToSharedPreferences: " + deviceAddress
                + " major: " + majorVersion + " minor: " + minorVersion);

        SharedPreferences prefs = getSharedPreferences(
                "xperia_link_paired_connections", Context.MODE_PRIVATE);
        String deviceUserId = XperiaLinkUtility.getDeviceUserId(deviceAddress, userSerialNo);
        String keyMajor = "major-version-" + deviceUserId;
        String keyMinor = "minor-version-" + deviceUserId;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(keyMajor, majorVersion);
        editor.putInt(keyMinor, minorVersion);
        editor.commit();
    }

    /**
     * With these keys removed, a later sticky restart reads -1 for every port and skips restoring
     * the servers.
     */
    private void removeWifiServerPortNumberToSharedPreferences() {
        XlLog.d(SUB_TAG, "removeWifiServerPortNumberToSharedPreferences");
        SharedPreferences prefs = getSharedPreferences(
                "xperia_link_paired_connections", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("SmsServerPortNumber");
        edit.remove("CallServerPortNumber");
        edit.remove("ContactServerPortNumber");
        edit.remove("WallpaperServerPortNumber");
        edit.remove("AppNotificationsServerPortNumber");
        edit.commit();
    }

    /**
     * Values are read from mWiFiPortNumber, the object every caller passes. Unassigned ports are
     * stored as -1, which onStartCommand treats as missing.
     */
    private void saveWifiServerPortNumberToSharedPreferences(
            WiFiServerPortNumber portNumber) {
        XlLog.d(SUB_TAG, "saveWifiServerPortNumberToSharedPreferences");
        if (portNumber != null) {
            SharedPreferences prefs = getSharedPreferences(
                    "xperia_link_paired_connections", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(
                    "CallServerPortNumber",
                    mWiFiPortNumber.mCallServerPortNumber);
            edit.putInt(
                    "SmsServerPortNumber",
                    mWiFiPortNumber.mSmsServerPortNumber);
            edit.putInt(
                    "ContactServerPortNumber",
                    mWiFiPortNumber.mContactServerPortNumber);
            edit.putInt(
                    "WallpaperServerPortNumber",
                    mWiFiPortNumber.mWallpaperServerPortNumber);
            edit.putInt(
                    "AppNotificationsServerPortNumber",
                    mWiFiPortNumber.mAppNotificationServerPortNumber);
            edit.commit();
            XlLog.d(SUB_TAG, "saveWifiServer call:" + mWiFiPortNumber.mCallServerPortNumber);
            XlLog.d(SUB_TAG, "saveWifiServer sms:" + mWiFiPortNumber.mSmsServerPortNumber);
            XlLog.d(SUB_TAG, "saveWifiServer contact:" + mWiFiPortNumber.mContactServerPortNumber);
            XlLog.d(SUB_TAG, "saveWifiServer wallpaper:" + mWiFiPortNumber.mWallpaperServerPortNumber);
            XlLog.d(SUB_TAG, "saveWifiServer notification:" + mWiFiPortNumber.mAppNotificationServerPortNumber);
        }
    }

    /**
     * Missing keys read as -1, meaning unassigned.
     */
    private void getWifiServerPortNumberFromSharedPreferences(WiFiServerPortNumber portNumber) {
        SharedPreferences prefs = getSharedPreferences(
                "xperia_link_paired_connections", Context.MODE_PRIVATE);
        portNumber.mCallServerPortNumber = prefs.getInt(
                "CallServerPortNumber", -1);
        portNumber.mSmsServerPortNumber = prefs.getInt(
                "SmsServerPortNumber", -1);
        portNumber.mContactServerPortNumber = prefs.getInt(
                "ContactServerPortNumber", -1);
        portNumber.mWallpaperServerPortNumber = prefs.getInt(
                "WallpaperServerPortNumber", -1);
        portNumber.mAppNotificationServerPortNumber = prefs.getInt(
                "AppNotificationsServerPortNumber", -1);
        XlLog.d(SUB_TAG, "getWifiServer call:" + portNumber.mCallServerPortNumber);
        XlLog.d(SUB_TAG, "getWifiServer sms:" + portNumber.mSmsServerPortNumber);
        XlLog.d(SUB_TAG, "getWifiServer contact:" + portNumber.mContactServerPortNumber);
        XlLog.d(SUB_TAG, "getWifiServer wallpaper:" + portNumber.mWallpaperServerPortNumber);
        XlLog.d(SUB_TAG, "getWifiServer notification:" + portNumber.mAppNotificationServerPortNumber);
    }

    /**
     * Memory resets at once, so the next connect's port getters assign fresh ports; preference
     * removal follows in the background.
     */
    private void initializedWifiServerPortNumber() {
        XlLog.d(SUB_TAG, "initializedWifiServerPortNumber");
        mWiFiPortNumber.mCallServerPortNumber = -1;
        mWiFiPortNumber.mSmsServerPortNumber = -1;
        mWiFiPortNumber.mContactServerPortNumber = -1;
        mWiFiPortNumber.mWallpaperServerPortNumber = -1;
        mWiFiPortNumber.mAppNotificationServerPortNumber = -1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                removeWifiServerPortNumberToSharedPreferences();
            }
        }).start();
    }

    /**
     * Called only after wifiHttpInfo was checked for null in onClientStatusUpdate.
     */
    private void saveClientInfoToSharedPreferences(String deviceAddress,
            String userSerialNo, ClientStatus clientStatus) {
        XlLog.d(SUB_TAG, "saveClientInfoToSharedPreferences");
        SharedPreferences prefs = getSharedPreferences(
                "xperia_link_paired_connections", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        String deviceUserId = XperiaLinkUtility.getDeviceUserId(deviceAddress, userSerialNo);
        edit.putInt(
                "clientSmsPortNumber-" + deviceUserId,
                clientStatus.wifiHttpInfo.smsPortNumber);
        edit.putInt(
                "clientCallPortNumber-" + deviceUserId,
                clientStatus.wifiHttpInfo.callPortNumber);
        edit.putInt(
                "clientAppNotificationsPortNumber-" + deviceUserId,
                clientStatus.wifiHttpInfo.appNotificationsPortNumber);
        edit.putString(
                "clientIpAddress-" + deviceUserId,
                clientStatus.wifiHttpInfo.ipAddress);
        edit.putBoolean(
            "client-mirroring-" + deviceUserId,
            clientStatus.screenMirroringSupported);
        edit.commit();
    }

    /**
     * Keys carry no hyphen before the id, matching the reader and the unregister cleanup.
     */
    private void saveServerInfoToSharedPreferences(
            String deviceAddress, String userSerialNo, ServerStatus serverStatus) {
        XlLog.d(SUB_TAG, "saveServerInfoToSharedPreferences");
        SharedPreferences prefs = getSharedPreferences(
                "xperia_link_paired_connections", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        String deviceUserId = XperiaLinkUtility.getDeviceUserId(deviceAddress, userSerialNo);
        edit.putString(
                "ClientWifiServerIpAddress" + deviceUserId,
                serverStatus.homeNetwork.wifiServerIpAddress);
        edit.putString(
                "ClientConnectedSsid" + deviceUserId,
                serverStatus.homeNetwork.clientSsid);
        edit.commit();
    }

    private void removeWifiClientInfoToSharedPreferences(String deviceAddress, String userSerialNo) {
        XlLog.d(SUB_TAG, "removeWifiClientInfoToSharedPreferences");
        SharedPreferences prefs = getSharedPreferences(
                "xperia_link_paired_connections", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        String deviceUserId = XperiaLinkUtility.getDeviceUserId(deviceAddress, userSerialNo);
        edit.remove("clientSmsPortNumber-" + deviceUserId);
        edit.remove("clientCallPortNumber-" + deviceUserId);
        edit.remove("clientAppNotificationsPortNumber-" + deviceUserId);
        edit.remove("clientIpAddress-" + deviceUserId);
        edit.commit();
    }

    /**
     * Setting -1 and null makes the record unreachable over Wi-Fi: IP lookups fail, and the client
     * callbacks return no address.
     */
    private void initializedWifiClientInfo(final String deviceAddress,
            final String userSerialNo, ConnectionInfoImpl connInfo) {
        XlLog.d(SUB_TAG, "initializedWifiClientInfo");
        if (connInfo == null) {
            XlLog.d(SUB_TAG, "initializedWifiClientInfo connInfo is null");
            return;
        }
        connInfo.clientCallWifiPortNumber = -1;
        connInfo.clientSmsWifiPortNumber = -1;
        connInfo.clientAppNotificationWifiPortNumber = -1;
        connInfo.clientWifiIpAddress = null;

        new Thread(new Runnable() {
            @Override
            public void run() {
                removeWifiClientInfoToSharedPreferences(deviceAddress, userSerialNo);
            }
        }).start();
    }

    /**
     * Stops monitoring first, then cancels any send in progress, then stops the server. Nulling
     * mCallStatusMonitor reopens the start guard in onClientStatusUpdate and onStartCommand.
     */
    private void stopCallClientServer() {
        if (mCallStatusMonitor != null) {
            mCallStatusMonitor.stop();
            mCallStatusMonitor = null;
        }
        if (mCallClient != null) {
            mCallClient.cancel();
            mCallClient = null;
        }
        if (mCallServer != null) {
            mCallServer.stop();
            mCallServer = null;
        }
    }

    private void stopContactServer() {
        if (mContactServer != null) {
            mContactServer.stop();
            mContactServer = null;
        }
    }

    private void stopWallpaperServer() {
        if (mWallpaperServer != null) {
            mWallpaperServer.stop();
            mWallpaperServer = null;
        }
    }

    /**
     * Same order for SMS; nulling mSmsReceiveMonitor is the other half of the start guard.
     */
    private void stopSmsClientServer() {
        if (mSmsReceiveMonitor != null) {
            mSmsReceiveMonitor.stop();
            mSmsReceiveMonitor = null;
        }
        if (mSmsClient != null) {
            mSmsClient.cancel();
            mSmsClient = null;
        }
        if (mSmsServer != null) {
            mSmsServer.stop();
            mSmsServer = null;
        }
    }

    /**
     * Cancels a send in progress and stops the server; the binding and receiver are handled by
     * stopPostAppNotification.
     */
    private void stopAppNotificationClientServer() {
        if (mAppNotificationClient != null) {
            mAppNotificationClient.cancel();
            mAppNotificationClient = null;
        }
        if (mAppNotificationServer != null) {
            mAppNotificationServer.stop();
            mAppNotificationServer = null;
        }
    }

    /**
     * The handler stop helpers quit the thread and null both fields; quit discards queued
     * messages.
     */
    private void stopCallClientHandler() {
        if (mCallClientHandlerThread != null) {
            mCallClientHandlerThread.quit();
            mCallClientHandlerThread = null;
            mCallClientHandler = null;
        }
    }

    private void stopContactServerHandler() {
        if (mContactServerHandlerThread != null) {
            mContactServerHandlerThread.quit();
            mContactServerHandlerThread = null;
            mContactServerHandler = null;
        }
    }

    private void stopSmsServerHandler() {
        if (mSmsServerHandlerThread != null) {
            mSmsServerHandlerThread.quit();
            mSmsServerHandlerThread = null;
            mSmsServerHandler = null;
        }
    }

    private void stopSmsClientHandler() {
        if (mSmsClientHandlerThread != null) {
            mSmsClientHandlerThread.quit();
            mSmsClientHandlerThread = null;
            mSmsClientHandler = null;
        }
    }

    private void stopWallpaperServerHandler() {
        if (mWallpaperServerHandlerThread != null) {
            mWallpaperServerHandlerThread.quit();
            mWallpaperServerHandlerThread = null;
            mWallpaperServerHandler = null;
        }
    }

    private class AppNotificationClientCallback implements AppNotificationClient.Callback {

        @Override
        public String getIpAddress(String deviceAddress, String userSerialNo) {
            String wifiIp = null;
            ConnectionInfoImpl deviceInfo = getConnectionInfoImpl(deviceAddress, userSerialNo);
            if (deviceInfo != null) {
                wifiIp = deviceInfo.clientWifiIpAddress;
            }
            return wifiIp;
        }
    }

    private void startAppNotificationClientHandler() {
        XlLog.d(SUB_TAG, "startAppNotificationClientHandler");
        mAppNotificationClientHandlerThread = new HandlerThread("AppNotificationClientHandlerThread");
        mAppNotificationClientHandlerThread.start();
        mAppNotificationClientHandler = new Handler(
                mAppNotificationClientHandlerThread.getLooper(),
                mAppNotificationClientHandlerCallback);
    }

    private void startAppNotificationServerHandler() {
        XlLog.d(SUB_TAG, "startAppNotificationServerHandler");
        mAppNotificationServerHandlerThread = new HandlerThread("AppNotificationServerHandlerThread");
        mAppNotificationServerHandlerThread.start();
        mAppNotificationServerHandler = new Handler(
                mAppNotificationServerHandlerThread.getLooper(),
                mAppNotificationServerHandlerCallback);
    }

    private void stopAppNotificationClientHandler() {
        if (mAppNotificationClientHandlerThread != null) {
            mAppNotificationClientHandlerThread.quit();
            mAppNotificationClientHandlerThread = null;
            mAppNotificationClientHandler = null;
        }
    }

    private void stopAppNotificationServerHandler() {
        if (mAppNotificationServerHandlerThread != null) {
            mAppNotificationServerHandlerThread.quit();
            mAppNotificationServerHandlerThread = null;
            mAppNotificationServerHandler = null;
        }
    }

    /**
     * Registers for posted and removed broadcasts once and binds AppNotificationService once; the
     * null check and the bound flag make later connects do nothing more.
     */
    private void startPostAppNotification() {
        XlLog.d(SUB_TAG, "startPostAppNotification");
        if (mPostAppNotificationReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(
                    "com.velnenor.xperialink.server.ACTION_XPERIA_LINK_APP_NOTIFICATION_POSTED_INTENT");
            filter.addAction(
                    "com.velnenor.xperialink.server.ACTION_XPERIA_LINK_APP_NOTIFICATION_REMOVED_INTENT");
            mPostAppNotificationReceiver = new AppNotificationServiceReceiver();
            registerReceiver(mPostAppNotificationReceiver, filter);
        }
        if (!mIsAppNotificationServiceBound) {
            Intent intent = new Intent(this, AppNotificationService.class);
            intent.setAction(
                    "com.velnenor.xperialink.server.ACTION_XPERIA_LINK_BIND_APP_NOTIFICATION_SERVICE_INTENT");
            bindService(intent, mAppNotificationServiceConnection, Context.BIND_AUTO_CREATE);
            mIsAppNotificationServiceBound = true;
        }
    }

    /**
     * Undoes startPostAppNotification in reverse, each step only if it was done.
     */
    private void stopPostAppNotification() {
        XlLog.d(SUB_TAG, "stopPostAppNotification");
        if (mPostAppNotificationReceiver != null) {
            unregisterReceiver(mPostAppNotificationReceiver);
            mPostAppNotificationReceiver = null;
        }
        if (mIsAppNotificationServiceBound) {
            unbindService(mAppNotificationServiceConnection);
            mIsAppNotificationServiceBound = false;
        }
    }

    private class AppNotificationServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "AppNotificationServiceReceiver onReceive: " + action);
            if ("com.velnenor.xperialink.server.ACTION_XPERIA_LINK_APP_NOTIFICATION_POSTED_INTENT"
                    .equals(action)) {
                if (mAppNotificationClientHandler != null) {
                    int index = intent.getIntExtra("EXTRA_APP_NOTIFICATION_INDEX", 0);
                    // A pending POSTED message is replaced by the newest index, so a burst
                    // delivers only the latest posted notification.
                    if (mAppNotificationClientHandler.hasMessages(
                            AppNotificationClientHandlerCallback.MSG_APP_NOTIFICATION_POSTED)) {
                        mAppNotificationClientHandler.removeMessages(
                                AppNotificationClientHandlerCallback.MSG_APP_NOTIFICATION_POSTED);
                    }
                    mAppNotificationClientHandler.obtainMessage(
                            AppNotificationClientHandlerCallback.MSG_APP_NOTIFICATION_POSTED,
                            Integer.valueOf(index)).sendToTarget();
                }
            } else if ("com.velnenor.xperialink.server.ACTION_XPERIA_LINK_APP_NOTIFICATION_REMOVED_INTENT"
                    .equals(action)) {
                if (mAppNotificationClientHandler != null) {
                    // One pending REMOVED message is kept, and later ones add nothing, since each
                    // sends the same null update.
                    if (!mAppNotificationClientHandler.hasMessages(
                            AppNotificationClientHandlerCallback.MSG_APP_NOTIFICATION_REMOVED)) {
                        mAppNotificationClientHandler.obtainMessage(
                                AppNotificationClientHandlerCallback.MSG_APP_NOTIFICATION_REMOVED,
                                null).sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * A package may be sent only if the record allows app notifications and its JSON list names
     * the package. No list, invalid JSON or a null package gives false.
     */
    private boolean canPostNotification(ConnectionInfoImpl connInfo, String packageName) {
        XlLog.d(SUB_TAG, "canPostNotification : " + connInfo.appNotificationsChecked
                + " : " + packageName);
        boolean ret = false;
        if (connInfo.isAppNotificationsAccessAllowed()
                && connInfo.appNotificationsChecked != null) {
            Gson gson = new Gson();
            List<String> checked = null;
            try {
                checked = gson.fromJson(connInfo.appNotificationsChecked, ArrayList.class);
            } catch (JsonSyntaxException e) {
                XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
            }
            if (packageName != null && checked != null) {
                for (String pkg : checked) {
                    if (packageName.equals(pkg)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Device user ids are split at the first hyphen: "X-10" gives address "X" and serial "10".
     */
    private String getDeviceAddressFromDeviceUserId(String deviceUserId) {
        String deviceAddress;
        int index = deviceUserId.indexOf("-");
        if(index != -1) {
            deviceAddress = deviceUserId.substring(0, index);
        } else {
            deviceAddress = deviceUserId;
        }
        return deviceAddress;
    }

    private String getUserSerialNoFromDeviceUserId(String deviceUserId) {
        String userSerialNo;
        int index = deviceUserId.indexOf("-");
        if(index != -1) {
            userSerialNo = deviceUserId.substring(index + 1);
        } else {
            // With no hyphen, the serial defaults to "0".
            userSerialNo = "0";
        }
        return userSerialNo;
    }

    /**
     * Sends one analytics event for the client type and one for each feature permission, valued
     * Allowed, Not allowed or Not Supported.
     */
    private void sendGAXperiaLinkConnectedEvent(ConnectionInfoImpl connInfo, ClientStatus clientStatus) {
        String client_type = "Xperia";
        // The client type comes from clientStatus.clientDevice values 3 and 2; otherwise from
        // comparing the stored secret key with a fixed literal.
        if (clientStatus.clientDevice == 3) {
            client_type = "Xperia_phone";
        } else if (clientStatus.clientDevice == 2) {
            client_type = "BRAVIA";
        } else {
            if (connInfo.secretKey.equals("IkfBOXRyZR8mLPDuMMCZJH==")) {
                client_type = "VAIO";
            }
        }
            Analytics.getAnalyticsTracker(getApplicationContext()).sendEvent(
                "[Server] Connect", "Client product type", client_type, null);
        String permission_call = "Not Supported";
        if (callSupported()) {
            if (connInfo.isCallAccessAllowed()) {
                permission_call = "Allowed";
            } else {
                permission_call = "Not allowed";
            }
        }
        Analytics.getAnalyticsTracker(getApplicationContext()).sendEvent(
                "[Server] Connect", "Permission Call log", permission_call, null);

        String permission_message = "Not Supported";
        if (smsSupported()) {
            if (connInfo.isMessagingAccessAllowed()) {
                permission_message = "Allowed";
            } else {
                permission_message = "Not allowed";
            }
        }
        Analytics.getAnalyticsTracker(getApplicationContext()).sendEvent(
                "[Server] Connect", "Permission SMS", permission_message, null);

        String permission_mirroring = "Not Supported";
        // Mirroring and notifications also need client support. For notifications, that support
        // comes from the version check in isClientAppNotificationSupported.
        if (screenMirroringSupported() && connInfo.isClientScreenMirroringSupported()) {
            if (connInfo.isScreenMirroringAccessAllowed()) {
                permission_mirroring = "Allowed";
            } else {
                permission_mirroring = "Not allowed";
            }
        }
        Analytics.getAnalyticsTracker(getApplicationContext()).sendEvent(
                "[Server] Connect", "Permission Screen Mirroring", permission_mirroring, null);

        String permission_app_notification = "Not Supported";
        if (appNotificationsSupported() && connInfo.isClientAppNotificationSupported()) {
            if (connInfo.isAppNotificationsAccessAllowed()) {
                permission_app_notification = "Allowed";
            } else {
                permission_app_notification = "Not allowed";
            }
        }
        Analytics.getAnalyticsTracker(getApplicationContext()).sendEvent(
                "[Server] Connect", "Permission App Notifications", permission_app_notification, null);
    }

    /**
     * Maps client error codes to ControlResult. 0 is success, and 65535 or any code not listed
     * becomes OTHER_ERROR.
     */
    private ControlServer.ControlResult toControlResult(int errorCode) {
        return errorCode == 0 ? ControlServer.ControlResult.SUCCEEDED :
               errorCode == 257 ? ControlServer.ControlResult.WIFI_NOT_AVAILABLE :
               errorCode == 258 ? ControlServer.ControlResult.WIFI_SSID_NOT_FOUND :
               errorCode == 259 ? ControlServer.ControlResult.WIFI_CONNECT_TIMEOUT :
               errorCode == 65281 ? ControlServer.ControlResult.CANCELED :
               errorCode == 65535 ? ControlServer.ControlResult.OTHER_ERROR :
               errorCode == 513 ? ControlServer.ControlResult.BLUETOOTH_PAIRING_FAILED :
               ControlServer.ControlResult.OTHER_ERROR;
    }

    /**
     * Each mapped result broadcasts DISCONNECTED with its ConnectionError. SUCCEEDED, any unlisted
     * result and a null address send nothing.
     */
    private void sendConnectionStateChangeBroadcastByConnectionResult(
            ControlServer.ControlResult controlResult, String clientAddress, String userSerialNo) {
        XlLog.d(SUB_TAG, "sendConnectionStateChangeBroadcastByConnectionResult: " + controlResult
                + " : " + clientAddress + " : " + userSerialNo);
        if (clientAddress != null){
            if (controlResult == ControlServer.ControlResult.CANCELED) {
                sendConnectionStateChangeBroadcast(clientAddress, ConnectionInfo.CONNECTION_STATE_DISCONNECTED,
                        userSerialNo, ConnectionError.CONNECTION_CANCELED);
            } else if (controlResult == ControlServer.ControlResult.BLUETOOTH_NOT_AVAILABLE) {
                sendConnectionStateChangeBroadcast(clientAddress, ConnectionInfo.CONNECTION_STATE_DISCONNECTED,
                        userSerialNo, ConnectionError.BLUETOOTH_ENABLE_FAILURE);
            } else if (controlResult == ControlServer.ControlResult.HTTP_ERROR) {
                sendConnectionStateChangeBroadcast(clientAddress, ConnectionInfo.CONNECTION_STATE_DISCONNECTED,
                        userSerialNo, ConnectionError.INVALID_MESSAGE_RECEIVED);
            } else if (controlResult == ControlServer.ControlResult.IO_ERROR) {
                sendConnectionStateChangeBroadcast(clientAddress, ConnectionInfo.CONNECTION_STATE_DISCONNECTED,
                        userSerialNo, ConnectionError.OTHER_ERROR);
            } else if (controlResult == ControlServer.ControlResult.TETHERING_NOT_AVAILABLE) {
                sendConnectionStateChangeBroadcast(clientAddress, ConnectionInfo.CONNECTION_STATE_DISCONNECTED,
                        userSerialNo, ConnectionError.SERVER_TETHERING_ERROR);
            } else if (controlResult == ControlServer.ControlResult.WIFI_NOT_AVAILABLE) {
                sendConnectionStateChangeBroadcast(clientAddress, ConnectionInfo.CONNECTION_STATE_DISCONNECTED,
                        userSerialNo, ConnectionError.CLIENT_WIFI_ERROR);
            } else if (controlResult == ControlServer.ControlResult.WIFI_SSID_NOT_FOUND) {
                sendConnectionStateChangeBroadcast(clientAddress, ConnectionInfo.CONNECTION_STATE_DISCONNECTED,
                        userSerialNo, ConnectionError.WIFI_SSID_NOT_FOUND);
            } else if (controlResult == ControlServer.ControlResult.WIFI_CONNECT_TIMEOUT) {
                sendConnectionStateChangeBroadcast(clientAddress, ConnectionInfo.CONNECTION_STATE_DISCONNECTED,
                        userSerialNo, ConnectionError.WIFI_CONNECTION_ESTABLISH_TIMEOUT);
            } else if (controlResult == ControlServer.ControlResult.BLUETOOTH_PAIRING_FAILED) {
                sendConnectionStateChangeBroadcast(clientAddress, ConnectionInfo.CONNECTION_STATE_DISCONNECTED,
                        userSerialNo, ConnectionError.BLUETOOTH_PAIRING_FAILED);
            } else  if (controlResult == ControlServer.ControlResult.OTHER_ERROR) {
                sendConnectionStateChangeBroadcast(clientAddress, ConnectionInfo.CONNECTION_STATE_DISCONNECTED,
                        userSerialNo, ConnectionError.OTHER_ERROR);
            }
        }
    }

    /**
     * Tapping the notification opens SettingsActivity; FLAG_UPDATE_CURRENT reuses one
     * PendingIntent across connects.
     */
    private Notification createConnectedNotification() {
        XlLog.d(SUB_TAG, "createConnectedNotification");
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), SettingsActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.xl_common_notif_icn)
                .setContentTitle(getString(R.string.xl_server_strings_app_name_txt))
                .setContentText(getString(R.string.xl_common_strings_notif_xl_linked_txt))
                .setTicker(getString(R.string.xl_common_strings_notif_xl_linked_txt))
                .setContentIntent(pi).build();

        return notification;
    }

    /**
     * Creates the lock once and acquires it only when not held, so repeated mode-2 connects leave
     * a single acquire.
     */
    private void startWifiLock() {
        XlLog.d(SUB_TAG, "startWifiLock");
        if (mWifiLock == null) {
            mWifiLock = WifiManagerEx.getWifiManager(this).createWifiLock(
                    WifiManager.WIFI_MODE_FULL, XPERIALINK_WIFILOCK_TAG);
        }
        if (mWifiLock != null) {
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
                XlLog.d(SUB_TAG, "startWifiLock : acquire");
            }
        }
    }

    private void stopWifiLock() {
        // Releases and drops the lock, so the next startWifiLock creates a new one.
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
            mWifiLock = null;
            XlLog.d(SUB_TAG, "stopWifiLock : release");
        }
    }

    /**
     * Mutable per-client record behind the ConnectionInfo API. The service keeps live instances in
     * mConnectionInfos and gives callers clones.
     */
    static class ConnectionInfoImpl extends ConnectionInfo
            implements Cloneable {
        private static final String SUB_TAG = "[ConnectionInfo] ";

        /**
         * Rebuilds parcelled records as ConnectionInfoImpl, so receivers of broadcasts get the
         * same type back.
         */
        public static final Parcelable.Creator<ConnectionInfo> CREATOR
                = new Parcelable.Creator<ConnectionInfo>() {
            @Override
            public ConnectionInfo createFromParcel(Parcel in) {
                return new ConnectionInfoImpl(in);
            }

            @Override
            public ConnectionInfo[] newArray(int size) {
                return new ConnectionInfoImpl[size];
            }
        };

        String deviceAddress = null;
        String productName = null;
        String uuid = null;
        String secretKey = null;
        String userSerialNo = null;
        int state = ConnectionInfo.CONNECTION_STATE_DISCONNECTED;
        String connectionName = null;
        String clientWifiIpAddress = null;
        /**
         * Client ports default to 0 here, while initializedWifiClientInfo sets -1 after a
         * disconnect.
         */
        int clientCallWifiPortNumber = 0;
        int clientSmsWifiPortNumber = 0;
        int clientAppNotificationWifiPortNumber = 0;
        boolean messagingAllowed = false;
        boolean callAllowed = false;
        boolean appNotificationsAllowed = false;
        boolean screenMirroringAllowed = false;
        boolean clientScreenMirroringSupported = false;
        int version = 0;
        /**
         * 0, 1 or 2 as counted by the hasBt, hasWiFi and hasHome helpers; defaults to 0.
         */
        int connectionMode = 0;
        boolean homeNetworkAllowed = true;
        /**
         * JSON array of package names, the same string stored under "app-notifications-checked-".
         */
        String appNotificationsChecked = null;
        String clientWifiServerIpAddress = null;
        String clientConnectedSsid = null;

        /**
         * Reads fields in exactly the order writeToParcel writes them; a change to either must be
         * mirrored in the other.
         */
        ConnectionInfoImpl(Parcel in) {
            deviceAddress = in.readString();
            productName = in.readString();
            uuid = in.readString();
            secretKey = in.readString();
            userSerialNo = in.readString();
            state = in.readInt();
            connectionName = in.readString();
            clientWifiIpAddress = in.readString();
            clientCallWifiPortNumber = in.readInt();
            clientSmsWifiPortNumber = in.readInt();
            clientAppNotificationWifiPortNumber = in.readInt();

            // Each boolean travels as a one-element array. readBooleanArray needs an array of the
            // written length, so one array is reused for all six.
            boolean[] bools = new boolean[1];
            in.readBooleanArray(bools);
            messagingAllowed = bools[0];

            in.readBooleanArray(bools);
            callAllowed = bools[0];

            in.readBooleanArray(bools);
            screenMirroringAllowed = bools[0];

            in.readBooleanArray(bools);
            appNotificationsAllowed = bools[0];

            in.readBooleanArray(bools);
            clientScreenMirroringSupported = bools[0];

            version = in.readInt();
            connectionMode = in.readInt();

            in.readBooleanArray(bools);
            homeNetworkAllowed = bools[0];
            appNotificationsChecked = in.readString();
            clientWifiServerIpAddress = in.readString();
            clientConnectedSsid = in.readString();
        }

        ConnectionInfoImpl(String deviceAddress, String userSerialNo) {
            this.deviceAddress = deviceAddress;
            this.userSerialNo = userSerialNo;
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public String getClientDeviceAddress() {
            return deviceAddress;
        }

        @Override
        public String getClientUserSerialNo() {
            return userSerialNo;
        }

        @Override
        public String getClientProductName() {
            return productName;
        }

        @Override
        public String getConnectionName() {
            return connectionName;
        }

        @Override
        public String getDefaultConnectionName() {
            return productName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The secret key is written too; sendConnectionStateChangeBroadcast clears it on its copy
         * before the record goes into an intent.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(deviceAddress);
            dest.writeString(productName);
            dest.writeString(uuid);
            dest.writeString(secretKey);
            dest.writeString(userSerialNo);
            dest.writeInt(state);
            dest.writeString(connectionName);
            dest.writeString(clientWifiIpAddress);
            dest.writeInt(clientCallWifiPortNumber);
            dest.writeInt(clientSmsWifiPortNumber);
            dest.writeInt(clientAppNotificationWifiPortNumber);
            dest.writeBooleanArray(new boolean[]{messagingAllowed});
            dest.writeBooleanArray(new boolean[]{callAllowed});
            dest.writeBooleanArray(new boolean[]{screenMirroringAllowed});
            dest.writeBooleanArray(new boolean[]{appNotificationsAllowed});
            dest.writeBooleanArray(new boolean[]{clientScreenMirroringSupported});

            dest.writeInt(version);
            dest.writeInt(connectionMode);
            dest.writeBooleanArray(new boolean[]{homeNetworkAllowed});
            dest.writeString(appNotificationsChecked);
            dest.writeString(clientWifiServerIpAddress);
            dest.writeString(clientConnectedSsid);
        }

        /**
         * Identity is the address and serial pair. A record with either field null equals only
         * itself. contains and remove on mConnectionInfos rely on this.
         */
        @Override
        public boolean equals(Object object) {
            boolean ret = true;
            if (this == object) {
                return ret;
            }
            if (object instanceof ConnectionInfoImpl) {
                ConnectionInfoImpl info = (ConnectionInfoImpl)object;
                if (deviceAddress !=null && info.deviceAddress != null
                        && info.deviceAddress.equals(deviceAddress)) {
                    if (userSerialNo != null && info.userSerialNo != null
                            && info.userSerialNo.equals(userSerialNo)) {
                        return ret;
                    }
                }
            }
            ret = false;
            return ret;
        }

        /**
         * Object.clone makes a shallow copy; the fields are primitives and Strings, so assigning
         * fields on the copy leaves the original unchanged.
         */
        @Override
        public Object clone() {
            Object obj = null;
            try {
                obj = super.clone();
            } catch (CloneNotSupportedException e) {
                XlLog.e(SUB_TAG, "failed to clone");
            }
            return obj;
        }

        /**
         * Hashes the address only, which keeps it consistent with equals, since equal records
         * share an address.
         */
        @Override
        public int hashCode() {
            return deviceAddress.hashCode();
        }

        boolean isMessagingAccessAllowed() {
            XlLog.d(SUB_TAG, "isMessagingAccessAllowed: " + messagingAllowed);
            return messagingAllowed;
        }

        boolean isCallAccessAllowed() {
            XlLog.d(SUB_TAG, "isCallAccessAllowed: " + callAllowed);
            return callAllowed;
        }

        boolean isAppNotificationsAccessAllowed() {
            XlLog.d(SUB_TAG, "isAppNotificationsAccessAllowed: " + appNotificationsAllowed);
            return appNotificationsAllowed;
        }

        boolean isScreenMirroringAccessAllowed() {
            XlLog.d(SUB_TAG, "isScreenMirroringAccessAllowed: " + screenMirroringAllowed);
            return screenMirroringAllowed;
        }

        boolean isClientScreenMirroringSupported() {
            XlLog.d(SUB_TAG, "isClientScreenMirroringSupported: " + clientScreenMirroringSupported);
            return clientScreenMirroringSupported;
        }

        /**
         * Compares the packed version with the value versionCheck gives for "3.0".
         */
        boolean isClientAppNotificationSupported() {
            XlLog.d(SUB_TAG, "isClientAppNotificationSupported: " + version);
            boolean ret = false;
            int supportVersion = com.velnenor.xperialink.common.XperiaLinkUtility.versionCheck("3.0");
            if (version >= supportVersion) {
                ret = true;
            }
            return ret;
        }

        @Override
        public int getXperiaLinkVersion() {
            XlLog.d(SUB_TAG, "getXperiaLinkVersion: " + version);
            return version;
        }
    }

    /**
     * Lets in-process clients call the service directly after binding, through the
     * XperiaLinkService interface.
     */
    public class LocalBinder extends Binder {
        public XperiaLinkService getService() {
            return XperiaLinkServiceImpl.this;
        }
    }
}
