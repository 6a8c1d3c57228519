package com.velnenor.xperialink.client;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcelable;
import com.velnenor.xperialink.client.contact.ContactClient;
import com.velnenor.xperialink.client.control.ConnectedSsidClient;
import com.velnenor.xperialink.client.control.ControlClient;
import com.velnenor.xperialink.client.mirroring.ScreenMirroringClient;
import com.velnenor.xperialink.client.wallpaper.WallpaperUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.analytics.Analytics;
import com.velnenor.xperialink.common.wrapper.BluetoothAdapterEx;
import com.velnenor.xperialink.common.wrapper.WfdManagerEx;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connection state lives in the per-address ConnectionInfoImpl entries of mConnectionInfoMap; at
 * most one control client exists at a time, and starting a new connect tears down any entry still
 * connecting or connected first.
 */
public class XperiaLinkServiceImpl extends Service implements XperiaLinkService {
    /** Sub tag of logging. */
    private static final String SUB_TAG = "[" + XperiaLinkService.class.getSimpleName() + "] ";
    /** Flag for register. */
    private AtomicBoolean mIsRegistrationOngoing = new AtomicBoolean(false);
    /** Control client instance. */
    private ControlClient mControlClient = null;
    /** Connected SSID client instance. */
    private ConnectedSsidClient mConnectedSsidClient = null;
    /** List of connection information. */
    private Map<String, ConnectionInfoImpl> mConnectionInfoMap =
            new ConcurrentHashMap<String, ConnectionInfoImpl>();
    /** An instance for the device searcher. */
    private DeviceSearcher mDeviceSearcher = null;
    /** Flag for service stop status. */
    private boolean mWasStopServiceRequrested = false;
    /** Contact client instance. */
    private ContactClient mContactClient = null;
    /** Common callback class. */
    private ClientCallback mClientCallback = new ClientCallback();
    /** Reference object for XperiaLinkAutoConnect. */
    private XperiaLinkAutoConnect mAutoConnect = null;
    /** Whether the call log / SMS hint can be shown. */
    private boolean mCanShowCalllogSmsHint = false;
    /** Setup status flag. */
    private boolean mIsSetup = false;
    /** True while waiting for Bluetooth to be enabled. */
    private boolean mIsPendingEnableBt = false;
    /** Screen mirroring state. */
    private int mScreenMirroringState = -1;
    /** Target device address for screen mirroring. */
    private String mScreenMirroringDeviceAddr = null;
    /** Object to wait for bluetooth has been enabled. */
    private Object mBtObject = new Object();
    /** Connect from flag. */
    private int mConnectFrom = 0;
    /** Screen mirroring start from XPERIA Link flag. */
    private boolean mIsScreenMirroringStartFromXL = false;
    /** Screen mirroring start source. */
    private int mScreenMirroringStartFrom = 0;
    /** Notification helper instance. */
    private XperiaLinkNotification mXperiaLinkNotification = null;
    /** Whether the current disconnect was caused by a timeout. */
    private boolean mIsConnectionTimeout = false;
    /** Listener for control client. */
    private ControlClientListener mControlClientListener = new ControlClientListener();
    /** Listener for connected ssid client. */
    private ConnectedSsidClientListener mConnectedSsidClientListener =
            new ConnectedSsidClientListener();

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
        // Status for an unknown address is dropped; the cached entry is updated in place and then
        // sent as the broadcast extra.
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
        // Stored before the request so the source is known when the mirroring state changes.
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
        XlLog.d(SUB_TAG, "sendScreenMirroringBroadcast : " + deviceAddress + " : " + result);
        // A non-null result means an error broadcast only; null starts mirroring.
        if (result != null) {
            Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_SCREEN_MIRRORING_ERROR");
            intent.putExtra("ErrorMsg", result);
            sendBroadcast(intent);
        } else {
            WfdManagerEx mgr = WfdManagerEx.getManager(getApplicationContext());
            // If setting device type 1 fails, the request is reported as
            // SCREEN_MIRRORING_NOT_AVAILABLE and mirroring is not started.
            if (!mgr.setDeviceType(1)) {
                XlLog.d(SUB_TAG, "failed setDeviceType");
                Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_SCREEN_MIRRORING_ERROR");
                intent.putExtra("ErrorMsg",
                        ScreenMirroringClient.MirroringResult.SCREEN_MIRRORING_NOT_AVAILABLE);
                sendBroadcast(intent);
            } else {
                // Set before start so state callbacks can tell this session was started here.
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
        // Waits until the stored connection infos are loaded, so an address is not wrongly
        // reported as unpaired during startup.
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
        if (!isPairedDevice(deviceAddress)) {
            sendConnectionStateChangeBroadcast(deviceAddress, 0,
                    ConnectionError.NOT_PAIRED_DEVICE);
        } else {
            ConnectionInfoImpl connInfo = mConnectionInfoMap.get(deviceAddress);
            XlLog.d(SUB_TAG, "internalConnect: " + connInfo + " : " + connectFrom);
            if (connInfo != null) {
                // Reset on every connect so a previous setup connect (source 3) does not leak into
                // this one; setup connects skip the connect timing.
                mIsSetup = false;
                if (connectFrom == 3) {
                    mIsSetup = true;
                }
                if (!mIsSetup) {
                    Analytics.startUserTimings(getApplicationContext(), "[Client] Connect",
                            "connecting", null);
                }
                String secretKey = connInfo.secretKey;
                // States 0 and 1 are the only ones that start a new connection; any other state
                // just re-broadcasts the current state, and state 3 also re-reports client status
                // on the existing or a recreated control client.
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
                    // Only one control client is kept, so any device still connecting or connected
                    // is dropped before a new connect: states 2 and 5 are cancelled, other states
                    // are disconnected.
                    if (mControlClient != null) {
                        ConnectionInfoImpl tmpConnInfo = getConnectingOrConnectedConnectionInfoImpl();
                        if (tmpConnInfo != null) {
                            XlLog.d(SUB_TAG, "Connecting/Connected device is existed");
                            int state = tmpConnInfo.state;
                            // The old device is marked 4 and announced before the cancel or
                            // disconnect call, so listeners see the transition even if that call
                            // blocks.
                            tmpConnInfo.state = 4;
                            sendConnectionStateChangeBroadcast(tmpConnInfo.deviceAddress,
                                    4);
                            if (state == 2 || state == 5) {
                                mControlClient.cancelConnect();
                            } else {
                                mControlClient.disconnect();
                            }
                        }
                        // Dropped even when no connecting or connected entry was found, so a fresh
                        // client is always created below.
                        mControlClient = null;
                    }
                    // Connection mode 1 needs the location permission
                    if (connInfo.getConnectionMode() == 1
                            && Build.VERSION.SDK_INT >= 23
                            && getApplicationContext().checkSelfPermission(
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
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
                            final BluetoothAdapterEx mBluetoothAdapter =
                                    BluetoothAdapterEx.getBluetoothAdapter();
                            if (!mBluetoothAdapter.isEnabled()) {
                                // Wait up to 10 seconds for Bluetooth to be enabled
                                mBluetoothAdapter.enable();
                                // Waits on mBtObject for at most 10000 ms; if Bluetooth is still
                                // off after the timeout or an interrupt, the connect continues
                                // anyway and may fail later.
                                synchronized (mBtObject) {
                                    try {
                                        XlLog.d(SUB_TAG, "waiting for bluetooth enabled...");
                                        mIsPendingEnableBt = true;
                                        mBtObject.wait(10000L);
                                    } catch (InterruptedException e) {
                                        XlLog.d(SUB_TAG, "interrupted : ", e);
                                    }
                                }
                                // Cleared outside the lock, so it is reset whether the wait ended
                                // by notify, timeout or interrupt.
                                mIsPendingEnableBt = false;
                            }
                        }
                        // Widget and auto connections fail when Bluetooth pairing is needed
                        // but the device isn't paired
                        if ((connectFrom == 1
                                || connectFrom == 2)
                                && !existPairedDevice(deviceAddress)
                                && XperiaLinkUtility.isBtPairingNeeded()) {
                            if (connectFrom == 1) {
                                sendConnectionStateChangeBroadcast(deviceAddress, 0,
                                        ConnectionError.WIDGET_CONNECTION_FAILED);
                            } else if (connectFrom == 2) {
                                sendConnectionStateChangeBroadcast(deviceAddress, 0,
                                        ConnectionError.AUTO_CONNECTION_FAILED);
                            }
                        } else {
                            mCanShowCalllogSmsHint = false;
                            mConnectFrom = connectFrom;
                            // State 2 is set and broadcast before the control client is created,
                            // so a disconnect issued meanwhile sees a connecting entry.
                            connInfo.state = 2;
                            sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state);
                            XlLog.d(SUB_TAG, "mScreenMirroringDeviceAddr : "
                                    + mScreenMirroringDeviceAddr);
                            // Skip opening a control connection when a widget or manual Wi-Fi
                            // connect (mode 1) targets the device already used for screen
                            // mirroring and mirroring is not in state 0; the existing mirroring
                            // link is reused instead.
                            if (!((connectFrom == 1
                                    || connectFrom == 0)
                                    && connInfo.connectionMode
                                    == 1
                                    && deviceAddress.equals(mScreenMirroringDeviceAddr)
                                    && mScreenMirroringState != 0)) {
                                stopDeviceSearch(deviceAddress);
                                mControlClient = ControlClient.getControlClient(this, deviceAddress, secretKey);
                                mControlClient.setOnListener(mControlClientListener);
                                mControlClient.connect(connInfo.connectionMode,
                                        connInfo.homeNetworkAllowed,
                                        connInfo.btTetheringSupported,
                                        connInfo.isBtNapPresent);
                                // The wake lock is keyed by address and is released per address in
                                // internalUnregisterDevice.
                                startWakeLock(deviceAddress);
                            } else {
                                // With home network allowed, the status query continues the
                                // connect; otherwise the attempt ends at state 0 with
                                // SCREEN_MIRRORING_CONNECTED so the caller knows why.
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
        ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
        XlLog.d(SUB_TAG, "internalDisconnect: " + connInfo + " : isTimeout : " + isTimeout);
        // Without a control client there is nothing to cancel or disconnect, so the entry's state
        // is left untouched.
        if (mControlClient == null) {
            return;
        }
        if (connInfo != null) {
            // A connect still in progress (2 or 5) is cancelled rather than disconnected; both
            // paths move the state to 4 first.
            if (connInfo.state == 2 || connInfo.state == 5) {
                connInfo.state = 4;
                sendConnectionStateChangeBroadcast(connInfo.deviceAddress, connInfo.state);
                mControlClient.cancelConnect();
            } else {
                connInfo.state = 4;
                sendConnectionStateChangeBroadcast(connInfo.deviceAddress, connInfo.state);
                Analytics.startUserTimings(getApplicationContext(), "[Client] Disconnect",
                        "disconnecting", null);
                // Stored so the disconnect completion can tell a timeout from a user disconnect.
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
        XlLog.d(SUB_TAG, "internalGetServerStatus: " + deviceAddress);
        if (!isPairedDevice(deviceAddress)) {
            XlLog.d(SUB_TAG, "the given address is not paired.");
        } else if (mControlClient == null
                || !mControlClient.getTargetDevice().equals(deviceAddress)) {
            XlLog.d(SUB_TAG, "not ready to get server status.");
        } else {
            ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
            // A null entry still queries the server; the entry is re-read afterwards because the
            // query may change or remove it.
            if (connInfo == null || connInfo.state == 3) {
                ControlClient.ControlResult result = ControlClient.ControlResult.OTHER_ERROR;
                result = mControlClient.getServerStatus();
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
                            // Throws if connInfo.ssid is null, because equals is called on the
                            // stored SSID.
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
                            // A failed query only ends the connection once the keep-alive counter
                            // is used up; the error sent depends on the result: Bluetooth lost,
                            // Bluetooth timeout, or Wi-Fi otherwise.
                            if (!mControlClient.reduceKeepAliveCounter()) {
                                connInfo.state = 0;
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
        // Read from shared preferences, not the in-memory map, so this works for devices that have
        // not been loaded.
        ConnectionInfoImpl connInfo = getConnectionInfoImplFromSharedPrefs(deviceAddress);
        if (connInfo == null) {
            XlLog.d(SUB_TAG, "internalGetServerConnectedSsid: connInfo == null");
        } else {
            String secretKey = connInfo.secretKey;
            mConnectedSsidClient = ConnectedSsidClient.getConnectedSsidClient(
                    this, deviceAddress, secretKey);
            mConnectedSsidClient.setOnListener(mConnectedSsidClientListener);
            ConnectedSsidClient.ConnectedSsidResult result = mConnectedSsidClient.getServerConnectedSsid();
            // Only a failure is answered here; a success is reported through
            // mConnectedSsidClientListener, and every failure is reported as a Bluetooth establish
            // timeout.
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
        XlLog.d(SUB_TAG, "internalAutoConnect");
        // Auto connect never runs while any device is connecting or connected.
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
        XlLog.d(SUB_TAG, "internalUnregisterDevice: " + deviceAddress);
        ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
        // A connected (3) or state-5 device is torn down first; a client is created on demand only
        // to send the disconnect.
        if (connInfo != null &&
                (connInfo.state == 3 || connInfo.state == 5)) {
            if (mControlClient == null) {
                mControlClient = ControlClient.getControlClient(this, deviceAddress, connInfo.secretKey);
            }
            // Set to 0 directly with no broadcast; the unregistered broadcast below replaces the
            // state update.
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
        // The entry is removed and the broadcast sent whatever the state was, including for an
        // address that was never registered.
        mConnectionInfoMap.remove(deviceAddress);
        stopWakeLock(deviceAddress);
        sendDeviceUnregisteredBroadcast(deviceAddress);
        WallpaperUtil.removeWallpaper(this, deviceAddress);

        // The shared-preference removal runs on its own thread, so it can finish after the
        // broadcast has been sent.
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
        XlLog.d(SUB_TAG, "internalServiceStop");
        boolean stop = true;
        Set<Map.Entry<String, ConnectionInfoImpl>> set = mConnectionInfoMap.entrySet();
        Iterator<Map.Entry<String, ConnectionInfoImpl>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ConnectionInfoImpl> entry = iterator.next();
            ConnectionInfoImpl connInfo = entry.getValue();
            // Any entry in a state other than 0 or 1 counts as active and keeps the service alive.
            if (connInfo != null && connInfo.state != 0 && connInfo.state != 1) {
                stop = false;
                break;
            }
        }
        boolean autoConnectOnGoing = false;
        if (mAutoConnect != null) {
            autoConnectOnGoing = mAutoConnect.isRunning();
        }

        // Stops only when nothing is connected, registering, searching or auto-connecting;
        // otherwise the stop is queued again with sendServiceStopPendingRequest.
        if (stop && !mIsRegistrationOngoing.get() && !mDeviceSearcher.isSearching()
                && !autoConnectOnGoing) {
            stopSelf();
            // Cleared after stopSelf so a later stop request is handled again from the start.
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
        Bitmap contactPhoto = null;
        if (connInfo != null) {
            String secretKey = connInfo.secretKey;
            String deviceAddress = connInfo.deviceAddress;
            int portNumber = connInfo.serverContactWifiPortNumber;
            ContactClient.Contact contact = new ContactClient.Contact();
            // The contact client is held in the field only for the duration of this call and
            // cleared afterwards.
            mContactClient = ContactClient.getInstance(getApplicationContext(), deviceAddress, secretKey);
            ClientUtil.Result contactResult = mContactClient.getContactInfo(
                    phoneNumber,
                    portNumber,
                    contact,
                    mClientCallback);
            // A photo is decoded only when the query succeeded and returned bytes; an empty array
            // gives null.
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
        XlLog.d(SUB_TAG, "showNotification: " + ntfType);
        // The notification helper is created once on first use.
        if (mXperiaLinkNotification == null) {
            mXperiaLinkNotification = new XperiaLinkNotification(this);
        }
        ConnectionInfo connectionInfo = getConnectionInfo(deviceAddress);
        mXperiaLinkNotification.showNotification(ntfType, connectionInfo);
    }
}
