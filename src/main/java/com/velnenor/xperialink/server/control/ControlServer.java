package com.velnenor.xperialink.server.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.common.BluetoothServer;
import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkConstants;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.http.HttpHandler;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.Battery;
import com.velnenor.xperialink.common.json.BluetoothNetwork;
import com.velnenor.xperialink.common.json.CellularNetwork;
import com.velnenor.xperialink.common.json.ClientStatus;
import com.velnenor.xperialink.common.json.HomeNetwork;
import com.velnenor.xperialink.common.json.ServerStatus;
import com.velnenor.xperialink.common.json.WifiNetwork;
import com.velnenor.xperialink.common.wrapper.BluetoothAdapterEx;
import com.velnenor.xperialink.common.wrapper.BluetoothDeviceEx;
import com.velnenor.xperialink.common.wrapper.BluetoothPanProfileEx;
import com.velnenor.xperialink.common.wrapper.WifiManagerEx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Serves the control protocol over one Bluetooth connection at a time. Each accepted connection
 * carries a single HTTP-style request, which is routed by path prefix to a registered handler,
 * answered, and then closed. Bodies are encrypted with the secret key of the connected client and
 * user.
 */
public class ControlServer {
    private static final String SUB_TAG = "[" + ControlServer.class.getSimpleName() + "] ";

    /** Stub ControlServer instance. */
    private static ControlServer sStubControlServer = null;

    /** Bluetooth server for control messages. */
    private BluetoothServer mBtServer = null;

    /** Android context. */
    private Context mContext = null;

    /** WifiManager. */
    private WifiManagerEx mWifiManager = null;

    /** BluetoothPanProfile. */
    private BluetoothPanProfileEx mBluetoothPanProfile = null;

    private DeviceStatusManager mDeviceStatusManager = null;

    /** {@code true} if we are waiting for activation of the Wi-Fi tethering mode. */
    private boolean mIsPendingEnableWifiAp = false;

    /** Rem. Wi-Fi state. */
    private boolean mWasWifiEnabled = false;

    /** intent filter */
    private IntentFilter mIntentFilter = null;

    /** Callback to the user. */
    private Callback mCallback = null;

    /** Represents whether start() has been stopped. */
    private boolean mStopped;

    /**
     * List of control message handlers.
     *
     * <p>
     * The keys and values are a path string and the corresponding control message handler.
     */
    private List<Pair<String, HttpHandler>> mHandlerList = new ArrayList<Pair<String, HttpHandler>>();

    /** Secret key of the connected client. */
    private String mSecretKey = null;

    /** Indicate user select's serial NO. */
    private String mUserSerialNo = null;

    /** To distinguish which device Wi-Fi belong to */
    private Map<String, String> mClientConnectedSsid = new HashMap<String, String>();

    /**
     * Keyed by the remote Bluetooth address, like mClientConnectedSsid. isIdenticalNetwork() reads
     * both maps, so they must be filled before it runs.
     */
    private Map<String, String> mClientWifiServerIpAddress = new HashMap<String, String>();

    /**
     * Types passed to sendNotification(): SUCCEEDED reports that waiting recovered after failures,
     * and FAILED reports that the retry limit was reached.
     */
    private static final int WAIT_FOR_CONNECT_FAILED_TYPE_SUCCEEDED = 1;
    private static final int WAIT_FOR_CONNECT_FAILED_TYPE_FAILED = 2;
    /**
     * Pause in milliseconds after each failed waitForConnect. Thirty failures therefore add at
     * least 30 s of sleeping before the FAILED notification.
     */
    private static final int WAIT_FOR_CONNECT_FAILED_WAIT = 1000;
    private static final int WAIT_FOR_CONNECT_FAILED_STOP_NUM = 30;
    /**
     * Upper bound in milliseconds, here 10 s, for waiting on the AP-enabled broadcast in
     * toggleWifiTethering().
     */
    private static final int WIFI_AP_ENABLE_PENDING_TIMEOUT = 10000;

    /** Bluetooth adapter used for device discovery. */
    private com.velnenor.xperialink.common.wrapper.BluetoothAdapterEx mBluetoothAdapter = null;

    // Counter of failed waitForConnect attempts
    private int mRetryCounter = 0;

    /**
     * Default constructor.
     */
    protected ControlServer() {
    }

    /**
     * Creates a control server.
     *
     * @param context The Android context
     */
    ControlServer(Context context) {
        XlLog.d(SUB_TAG, "Constructor");

        mContext = context;
        mBtServer = BluetoothServer.getBluetoothServer(
                "XperiaLink Control Service", XperiaLinkConstants.CONTROL_SERVICE_UUID, mContext);
        // With auto enable off, a disabled adapter makes start() return BLUETOOTH_NOT_AVAILABLE
        // instead of turning Bluetooth on.
        mBtServer.setAutoEnable(false);
        mWifiManager = WifiManagerEx.getWifiManager(mContext);
        mDeviceStatusManager = DeviceStatusManager.getInstance(mContext);
        mIntentFilter = new IntentFilter();
        // The receiver registered in ServerStatusHandler uses this filter to wake
        // toggleWifiTethering() when the access point comes up.
        mIntentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

        mBluetoothAdapter = BluetoothAdapterEx.getBluetoothAdapter();
        mRetryCounter = 0;
    }

    /**
     * Gets a control server instance.
     *
     * @param context The Android context
     * @return The control server
     */
    public static ControlServer getControlServer(Context context) {
        XlLog.d(SUB_TAG, "getControlServer");
        // A stub instance, when set, replaces a freshly built server for every caller.
        return null != sStubControlServer ? sStubControlServer : new ControlServer(context);
    }

    /**
     * Gets this client address.
     *
     * @return This address
     */
    public String getClientAddress() {
        return null != mBtServer ? mBtServer.getRemoteDeviceAddress() : null;
    }

    /**
     * Holds the value taken from the PXL-User header of the last request, or "0" if the header was
     * absent. It is null until the first request is parsed.
     */
    public String getClientUserSerialNo() {
        return mUserSerialNo;
    }

    /**
     * Sets a control message handler with the specified path.
     *
     * @param path The path of a control message
     * @param handler The control message handler
     */
    public void setHandler(String path, HttpHandler handler) {
        // Handlers are kept in insertion order and matched by prefix. The first registered path
        // that is a prefix of the request path, and whose handler accepts the method, wins.
        // Duplicate paths are allowed, but only the earliest one that handles the request is used.
        mHandlerList.add(new Pair<String, HttpHandler>(path, handler));
    }

    /**
     * Waits for connections with control clients and handles their control messages
     * until stopped or a connection error occurs.
     *
     * @param callback The callback that will receive control events from the control client
     * @return The result of this control server operation
     */
    public ControlResult start(Callback callback) {
        XlLog.d(SUB_TAG, "start");

        // register client's status handler
        setHandler("/ctrl/client-status", new ClientStatusHandler());
        // Handlers are registered on every call and cleared only at the end of the loop. An early
        // return for disabled Bluetooth leaves them in the list, so a later call appends a second
        // set after the first one.
        setHandler("/ctrl/server-status", new ServerStatusHandler());
        setHandler("/ctrl/start-discovery-req", new StartDiscoveryHandler());
        setHandler("/ctrl/secure-pairing-req", new SecurePairingHandler());

        setHandler("/ctrl/device-search", new DeviceSearcherHandler());
        setHandler("/ctrl/server-connected-ssid", new ServerConnectedSsidHandler());
        setHandler("/ctrl/screen-mirroring-permission", new ScreenMirroringHandler());
        // The same handler class serves two paths. Its doGet() tells them apart by comparing the
        // exact path.
        setHandler("/ctrl/home-network-status", new ScreenMirroringHandler());

        // Check whether Bluetooth is enabled.
        if (!mBtServer.isEnabled()) {
            XlLog.e(SUB_TAG, "bluetooth is not enabled.");
            return ControlResult.BLUETOOTH_NOT_AVAILABLE;
        }

        // Get BluetoothPAN profile
        mBluetoothPanProfile = BluetoothPanProfileEx.getInstance(mContext);

        ControlResult ret;
        mCallback = callback;
        ret = ControlResult.OTHER_ERROR;
        // Cleared before the loop so an earlier stop() does not end this run. A stop() arriving
        // after this point ends it.
        mStopped = false;

        while (!mStopped) {

            // The -1 argument asks waitForConnect to wait without a limit. The branches below
            // treat 1 as connected, 2 as keep waiting, 3 as a Bluetooth error, 4 as an I/O error
            // and 5 as canceled.
            int waitResult = mBtServer.waitForConnect(-1);
            XlLog.d(SUB_TAG, "waitForConnect ret = " + waitResult);

            if (waitResult == BluetoothServer.SUCCEEDED) {

                // A success after earlier failures is reported once, and the counter restarts from
                // zero.
                if (mRetryCounter != 0) {
                    sendNotification(WAIT_FOR_CONNECT_FAILED_TYPE_SUCCEEDED, mRetryCounter);
                    mRetryCounter = 0;
                }
                // stop() may run while waitForConnect is blocked. Rechecking here avoids serving a
                // request after a stop.
                if(!mStopped) {
                    mDeviceStatusManager.start();
                    String deviceAddress = mBtServer.getRemoteDeviceAddress();
                    handleRequest(deviceAddress);

                    // Exactly one request is served per connection. The connection is closed and
                    // the loop waits for the next one.
                    mBtServer.close();
                } else {
                    //Need to close profile proxy before exiting
                    mBluetoothPanProfile.closeProfileProxy();
                    break;
                }
            } else if(waitResult == BluetoothServer.TIMEDOUT) {
                /*
                 * Keep waiting for the next connection.
                 */
                continue;
            } else {
                // Every outcome other than 1 and 2 leaves the loop, so the PAN profile proxy is
                // released first. An unlisted code keeps the result OTHER_ERROR.
                mBluetoothPanProfile.closeProfileProxy();
                // mRetryCounter is not reset on these errors. It carries over into later calls to
                // start() until a connection succeeds or the limit below is reached.
                if(waitResult == BluetoothServer.NOT_AVAILABLE) {
                    /*
                     * Bluetooth transmission error: count the failure and
                     * wait before leaving the loop.
                     */
                    mRetryCounter++;
                    SystemClock.sleep(WAIT_FOR_CONNECT_FAILED_WAIT);

                    ret = ControlResult.BLUETOOTH_NOT_AVAILABLE;
                } else if(waitResult == BluetoothServer.IO_ERROR) {
                    /*
                     * IO error: count the failure and wait before leaving the loop.
                     */
                    mRetryCounter++;
                    SystemClock.sleep(WAIT_FOR_CONNECT_FAILED_WAIT);

                    ret = ControlResult.IO_ERROR;
                } else if(waitResult == BluetoothServer.CANCELED) {
                    /*
                     * Waiting was canceled. exit the while loop.
                     */
                    ret = ControlResult.CANCELED;
                }
                break;
            }
        }
        // A stop request overrides whatever error ended the loop.
        if (mStopped) {
            ret = ControlResult.CANCELED;
        }
        // The limit counts failures across calls to start(), because each error returns after a
        // single increment. At 30 failures the counter is reset so counting starts again.
        if (mRetryCounter >= WAIT_FOR_CONNECT_FAILED_STOP_NUM) {
            /*
             * Connecting with the remote device failed too many times, give up.
             */
            sendNotification(WAIT_FOR_CONNECT_FAILED_TYPE_FAILED, mRetryCounter);
            mRetryCounter = 0;
            ret = ControlResult.CANCELED;
        }

        XlLog.d(SUB_TAG, "exiting start...");
        // Closed again on every exit path, including after stop() has already closed it.
        mBtServer.close();
        mDeviceStatusManager.stop();
        mHandlerList.clear();
        return ret;
    }

    public void stop() {
        XlLog.d(SUB_TAG, "stop");
        // Setting mStopped before close lets start() see the flag when the blocked waitForConnect
        // returns.
        mDeviceStatusManager.stop();
        mStopped = true;
        if (mBtServer != null) {
            mBtServer.close();
        }
    }

    private void sendNotification(int type, int retryCounter) {
    }

    /**
     * Reads one control message from the client and sends the response.
     * @param clientAddress The bt mac address of the client device
     */
    private void handleRequest(String clientAddress) {
        XlLog.d(SUB_TAG, "handleRequest: " + clientAddress);

        HttpReq httpReq = null;
        HttpResp httpResp = new HttpResp();

        try {
            InputStream is = mBtServer.getInputStream();
            OutputStream os = mBtServer.getOutputStream();

            // The first read takes up to 2048 bytes; readWhole reads on to the announced length.
            byte[] requestMessageBytes = new byte[2048];

            int readlen;
            readlen = is.read(requestMessageBytes);
            XlLog.d(SUB_TAG, "readlen: " + readlen);

            // A return of -1 means the stream ended before any data arrived.
            if (readlen == -1) {
                mCallback.onError(mBtServer.getRemoteDeviceAddress(), mUserSerialNo, ControlResult.IO_ERROR);
                return;
            }

            String requestMessage = HttpReq.readWhole(is, requestMessageBytes, readlen);

            XlLog.d(SUB_TAG, "request message: [" + requestMessage + "]");

            BufferedReader reader = new BufferedReader(new StringReader(requestMessage));
            httpReq = HttpReq.parse(reader);
            if (httpReq == null) {
                XlLog.w("received an invalid request");
                mCallback.onError(mBtServer.getRemoteDeviceAddress(), mUserSerialNo, ControlResult.HTTP_ERROR);
                return;
            }

            mUserSerialNo = httpReq.headers.get("PXL-User");
            if (mUserSerialNo == null) {
                // A missing PXL-User header is treated as user "0". That value is used to look up
                // the key and to run the access check.
                mUserSerialNo = "0";
            }
            // The key is fetched before dispatch because every handler encrypts and decrypts with
            // mSecretKey. It is replaced on each request.
            mSecretKey = mCallback.getSecretKey(clientAddress, mUserSerialNo);

            XlLog.d(SUB_TAG, "method=[" + httpReq.method + "], path=[" + httpReq.pathAndQuery + "]");

            // An unregistered client gets a 403 and no handler runs. The key fetched above is
            // still stored in mSecretKey.
            if (!mCallback.accessCheck(clientAddress, mUserSerialNo)) {
                XlLog.w("unregistered device is being connected");
                String msg = MessageUtil.composeStatusCodeOnlyResponse(403);
                if (null != msg) {
                    os.write(msg.getBytes("UTF-8"));
                    os.flush();
                }
                mCallback.onError(clientAddress, mUserSerialNo, ControlResult.NOT_PAIRED_DEVICE);
                return;
            }

            boolean handled = false;
            for (Pair<String, HttpHandler> pathAndHandler : mHandlerList) {
                // Matching is by prefix, so a path such as "/ctrl/server-status?x" also reaches
                // the server-status handler.
                if (!httpReq.pathAndQuery.startsWith(pathAndHandler.first)) {
                    // do non-match request nothing
                    continue;
                }

                // Only PUT, GET and HEAD are dispatched. Any other method leaves handled false and
                // ends in a 400.
                if (httpReq.method.equals("PUT")) {
                    handled = pathAndHandler.second.doPut(httpReq, httpResp);
                } else if (httpReq.method.equals("GET")) {
                    handled = pathAndHandler.second.doGet(httpReq, httpResp);
                } else if (httpReq.method.equals("HEAD")) {
                    handled = pathAndHandler.second.doHead(httpReq, httpResp);
                }
                // A handler that does not take this method returns false, so later entries with a
                // matching prefix still get a chance.
                if (!handled) {
                    // do non-match request nothing
                    continue;
                }

                // send control message response
                String msg = httpResp.compose();
                // A handler that returned true but produced no composable response is answered
                // with a 500.
                if (null == msg) {
                    msg = MessageUtil.composeStatusCodeOnlyResponse(500);
                }

                if (null != msg) {
                    os.write(msg.getBytes("UTF-8"));
                    os.flush();
                }
                break;
            } // end for

            // Sent when no registered path matched or no matching handler accepted the method.
            if (!handled) {
                // send 400 bad request
                String msg = MessageUtil.composeStatusCodeOnlyResponse(400);
                if (null != msg) {
                    os.write(msg.getBytes("UTF-8"));
                    os.flush();
                }
            }

        } catch (IOException e) {
            XlLog.w("bluetooth I/O error", e);
            // I/O errors are reported through the callback and are not rethrown. start() still
            // closes the connection and waits again.
            mCallback.onError(mBtServer.getRemoteDeviceAddress(), mUserSerialNo, ControlResult.IO_ERROR);
            return;
        }

        XlLog.d(SUB_TAG, "handleRequest: exiting...");
    }

    /**
     * Updates battery properties.
     *
     * @param battery The battery properties
     */
    private void updateBattery(Battery battery) {
        // The unboxing casts assume that DeviceStatusManager holds a Boolean and an Integer under
        // these keys.
        battery.batteryBeingCharged =
                (Boolean) mDeviceStatusManager.getPropertyValue("batteryBeingCharged");
        battery.batteryLevel =
                (Integer) mDeviceStatusManager.getPropertyValue("batteryLevel");
    }

    /**
     * Updates cellular network properties.
     *
     * @param cellularNetwork The cellular network properties
     */
    private void updateCellularNetwork(CellularNetwork cellularNetwork) {
        XlLog.d(SUB_TAG, "updateCellularNetwork: ");
        cellularNetwork.serviceState = (Integer)  mDeviceStatusManager
                .getPropertyValue("serviceState");
        cellularNetwork.signalStrengthLevel = (Integer) mDeviceStatusManager
                .getPropertyValue("signalStrength:level");
    }

    /**
     * Enabling the access point turns station Wi-Fi off first. Whether it was on is remembered in
     * mWasWifiEnabled, so disabling the access point or failing to start it turns Wi-Fi back on.
     */
    private boolean toggleWifiTethering(boolean enable) {
        XlLog.d(SUB_TAG, "toggleWifiTethering: " + enable
                + " wifi:  " + mWifiManager.getWifiState()
                + " wifi ap:  " + mWifiManager.getWifiApState());

        WifiConfiguration wifiApConfig = mWifiManager.getWifiApConfiguration();

        if (enable) {
            if (mWifiManager.isWifiEnabled()) {
                XlLog.d(SUB_TAG, "disable wifi to enable tethering");
                mWasWifiEnabled = true;
                mWifiManager.setWifiEnabled(false);
            }

            if (!mWifiManager.isWifiApEnabled()) {
                XlLog.d(SUB_TAG, "enable wifi tethering");
                // If the request to enable the access point is refused, Wi-Fi is restored at once
                // and false is returned without waiting.
                if (!mWifiManager.setWifiApEnabled(wifiApConfig, enable)) {
                    if (mWasWifiEnabled) {
                        mWasWifiEnabled = false;
                        mWifiManager.setWifiEnabled(true);
                    }
                    return false;
                }
                // The flag is set while holding the monitor, and the receiver notifies on the same
                // ControlServer instance. The wait ends on that notification or after
                // WIFI_AP_ENABLE_PENDING_TIMEOUT.
                synchronized (this) {
                    try {
                        XlLog.d(SUB_TAG, "waiting for tethering enabled");
                        mIsPendingEnableWifiAp = true;
                        wait(WIFI_AP_ENABLE_PENDING_TIMEOUT);
                    } catch (InterruptedException ignore) {
                        XlLog.d(SUB_TAG, "interrupted connection activation");
                        return false;
                    }
                }
            } else {
                // An access point that is already on counts as success. Wi-Fi may still have been
                // switched off just above.
                return true;
            }

            // The access point state is checked again because the wait also ends on a timeout. The
            // pending flag is cleared here so a late broadcast does not notify.
            if (!mWifiManager.isWifiApEnabled()) {
                XlLog.d(SUB_TAG, "wifi tethering could not been enabled");
                mIsPendingEnableWifiAp = false;
                if (mWasWifiEnabled) {
                    mWasWifiEnabled = false;
                    mWifiManager.setWifiEnabled(true);
                }
                return false;
            }


        } else {
            // The result of turning the access point off is not checked. This branch always
            // returns true.
            mWifiManager.setWifiApEnabled(wifiApConfig, false);
            if (mWasWifiEnabled) {
                mWasWifiEnabled = false;
                mWifiManager.setWifiEnabled(true);
            }
        }
        return true;

    }

    /**
     * Returns false only when asked to disable on API 17 (JELLY_BEAN_MR1), where tethering is left
     * untouched. setRemoteAccessDisabled() relies on this false. Enabling skips the call if
     * tethering is already on.
     */
    private boolean toggleBluetoothTethering(boolean enable, boolean forceDisable) {
        XlLog.d(SUB_TAG, "toggleBtTethering: enable = " + enable + " forceDisable = " + forceDisable );

        if (enable) {
            if (!mBluetoothPanProfile.isTetheringOn()) {
                XlLog.d(SUB_TAG, "enable bluetooth tethering");
                mBluetoothPanProfile.setBluetoothTethering(enable);
            }
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return false;
            }
            if (null != mBluetoothPanProfile) {
                if (!forceDisable){
                    // Without forceDisable, tethering is turned off only when no PAN device is
                    // connected, so other clients keep their link.
                    List<BluetoothDeviceEx> stateConnectedDevices = mBluetoothPanProfile.getConnectedDevices();
                    if (stateConnectedDevices.size() == 0) {
                        mBluetoothPanProfile.setBluetoothTethering(enable);
                    }
                } else {
                    mBluetoothPanProfile.setBluetoothTethering(enable);
                }
            }
        }
        return true;
    }

    /**
     * Turns off both kinds of tethering. If Bluetooth tethering could not be turned off while a
     * Bluetooth client is connected, the callback is told so it can handle that case.
     */
    public void setRemoteAccessDisabled() {
        toggleWifiTethering(false);
        boolean ret = toggleBluetoothTethering(false, true);
        if(!ret) {
            if (mCallback != null ) {
                if (mCallback.hasBtConnection()) {
                    mCallback.onRemoteAccessDisabledWithoutBtTetherOff();
                }
            }
        }
    }

    /**
     * Always returns true. An ongoing discovery is left running and is not restarted.
     */
    private boolean startDiscovery() {
        if (!mBluetoothAdapter.isDiscovering()) {
            XlLog.d(SUB_TAG, "startDiscovery");
            mBluetoothAdapter.startDiscovery();
        }
       return true;
    }

    private void stopDiscovery() {
        if (mBluetoothAdapter.isDiscovering()) {
            XlLog.d(SUB_TAG, "cancelDiscovery");
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Gives the UTF-8 byte count that Content-Length needs, not the char count. For example, "aé"
     * has 2 chars but 3 bytes. It returns 0 if UTF-8 is unsupported.
     */
    private static int getLength(String body) {
        int ret = 0;
        try {
            ret = body.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            XlLog.e(SUB_TAG, "UnsupportedEncoding");
        }
        return ret;
    }

    /**
     * Wakes toggleWifiTethering() once the access point reports enabled, but only while a wait is
     * pending. It is registered only around that call.
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "onReceive in : " + action);
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                // If the extra is missing, the default 14 is used, which is not the enabled state
                // tested below.
                final int state = intent.getIntExtra("wifi_state", 14);
                XlLog.d(SUB_TAG, "wifi state: " + state);

                // 13: Wi-Fi AP enabled
                if (state == 13
                        && mIsPendingEnableWifiAp) {
                    XlLog.d(SUB_TAG, "wifi tethering has been just enabled");
                    mIsPendingEnableWifiAp = false;
                    synchronized (ControlServer.this) {
                        ControlServer.this.notifyAll();
                    }
                }
            }
            XlLog.d(SUB_TAG, "onReceive out : " + action);
        }
    }

    // define control message handler
    public class ClientStatusHandler extends HttpHandler {
        /**
         * Handles PUT /ctrl/client-status. On connect, it replies with the server IP address and
         * service ports. On disconnect, it drops the cached network data for this client. It then
         * decides whether tethering may stay on.
         */
        private final String SUB_TAG =
                "[" + ControlServer.class.getSimpleName() + "]"
                + "[" + ClientStatusHandler.class.getSimpleName() + "] ";

        /*
         * (non-Javadoc)
         * @see com.velnenor.xperialink.common.http.HttpHandler#doPut(com.velnenor.xperialink.common.http.HttpReq,
         * com.velnenor.xperialink.common.http.HttpResp)
         */
        @Override
        public boolean doPut(HttpReq httpReq, HttpResp httpResp) {
            XlLog.d(SUB_TAG, "doPut");

            // decode body part.
            String decryptedBody =
                    CipherUtil.getCipherStringForControlMessage(Cipher.DECRYPT_MODE, mSecretKey, httpReq.body);
            XlLog.d(SUB_TAG, "  ctrl message req: " + decryptedBody);

            Gson gson = new Gson();
            ClientStatus clientStatus;
            try {
                clientStatus = gson.fromJson(decryptedBody, ClientStatus.class);
            } catch (JsonSyntaxException e) {
                XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                // Returning true counts the request as handled, so no 400 is sent. The response
                // keeps whatever status it already had.
                return true;
            }

            ClientStatus respClientStatus = new ClientStatus();
            String pxlVersion = httpReq.headers.get("PXL-Version");

            // Modes as used in this file: 0 means Bluetooth tethering, 1 means the Wi-Fi access
            // point, and 2 means both devices are on the same Wi-Fi network.
            int connectionMode = mCallback.getConnectionMode(mBtServer.getRemoteDeviceAddress(), mUserSerialNo);

            // The presence of the PXL-Version header marks a client of version 2.0 or later. Its
            // value is not checked.
            if (null != clientStatus && null != pxlVersion) {
                XlLog.d(SUB_TAG, "PXL-Version 2.0 or later");
                if (clientStatus.connected) {
                    respClientStatus.wifiHttpInfo.ipAddress =
                            XperiaLinkUtility.getServerIpAddress(connectionMode, mContext);
                    respClientStatus.wifiHttpInfo.callPortNumber = mCallback.getCallPortNumber();
                    respClientStatus.wifiHttpInfo.smsPortNumber = mCallback.getSmsPortNumber();
                    respClientStatus.wifiHttpInfo.contactPortNumber = mCallback.getContactPortNumber();
                    respClientStatus.wifiHttpInfo.wallpaperPortNumber = mCallback.getWallpaperPortNumber();
                    respClientStatus.wifiHttpInfo.appNotificationsPortNumber =
                            mCallback.getAppNotificationsPortNumber();


                    String respJson = gson.toJson(respClientStatus);
                    XlLog.d(SUB_TAG, "  contrl message resp: " + respJson);
                    String encryptedBody =
                            CipherUtil.getCipherStringForControlMessage(Cipher.ENCRYPT_MODE, mSecretKey, respJson);

                    // Only a connected client of version 2.0 or later receives an encrypted body.
                    // Other paths send just the status line.
                    httpResp.headers.put("Content-Type", "application/octet-stream");
                    httpResp.headers.put("Content-Length",
                            Integer.toString(getLength(encryptedBody)));
                    httpResp.headers.put("PXL-Version",
                            "3.2");

                    httpResp.body = encryptedBody;

                } else {
                    // Cleared before the callback so disconnect reports carry no HTTP info. The
                    // cached SSID and IP are dropped so the next isIdenticalNetwork() check for
                    // this client starts empty.
                    clientStatus.wifiHttpInfo = null;
                    mClientConnectedSsid.remove(mBtServer.getRemoteDeviceAddress());
                    mClientWifiServerIpAddress.remove(mBtServer.getRemoteDeviceAddress());
                }
            } else if (null != clientStatus) {
                clientStatus.wifiHttpInfo = null;
                XlLog.d(SUB_TAG, "PXL-Version 1.0 :" + clientStatus.connected);
            }

            if (null != clientStatus) {
                // notify to user
                mCallback.onClientStatusUpdate(
                        mBtServer.getRemoteDeviceAddress(), mUserSerialNo, clientStatus, respClientStatus, pxlVersion);
                if (!mCallback.isTetheringPermitted()) {
                    XlLog.w("remote internet access is not permitted");
                    httpResp.version = "HTTP/1.1";
                    httpResp.statusCode = 503;
                    return true;
                }
                // When tethering is not kept, it is turned off for the current mode. When it is
                // kept, it is turned off only once no connection of that type remains. Mode 2
                // changes nothing.
                if (!mCallback.isTetheringKeeped()) {
                    if (connectionMode == 0) {
                        // Do not force disable the Bluetooth tethering.
                        // If there are other Bluetooth clients using tethering.
                        // Keep it on for them.
                        toggleBluetoothTethering(false, false);
                    } else if (connectionMode == 1){
                        toggleWifiTethering(false);
                    }
                }
                else {
                    if (connectionMode == 0 &&
                            !mCallback.hasBtConnection()) {
                        toggleBluetoothTethering(false, false);
                    } else if (connectionMode == 1 &&
                            !mCallback.hasWiFiConnection()) {
                        toggleWifiTethering(false);
                    }
                }
            }

            httpResp.version = "HTTP/1.1";
            httpResp.statusCode = 200;

            return true;
        } // end doPut
    } // ClientStatusHandler

    /**
     * PUT chooses and starts the tethering mode and returns the resulting status. GET reports the
     * current status, permissions and feature support.
     */
    public class ServerStatusHandler extends HttpHandler {
        private final String SUB_TAG =
                "[" + ControlServer.class.getSimpleName() + "]"
                + "[" + ServerStatusHandler.class.getSimpleName() + "] ";

        /*
         * (non-Javadoc)
         * @see com.velnenor.xperialink.common.http.HttpHandler#doPut(com.velnenor.xperialink.common.http.HttpReq,
         * com.velnenor.xperialink.common.http.HttpResp)
         */
        @Override
        public boolean doPut(HttpReq httpReq, HttpResp httpResp) {
            XlLog.d(SUB_TAG, "doPut");

            // decode body part.
            String decryptedBody =
                    CipherUtil.getCipherStringForControlMessage(Cipher.DECRYPT_MODE, mSecretKey, httpReq.body);
            XlLog.d(SUB_TAG, "  control message req: " + decryptedBody);

            Gson gson = new Gson();
            ServerStatus serverStatus;
            try {
                serverStatus = gson.fromJson(decryptedBody, ServerStatus.class);
            } catch (JsonSyntaxException e) {
                XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                return true;
            }
            String pxlVersion = httpReq.headers.get("PXL-Version");

            XlLog.d(SUB_TAG, " pxlVersion: " + pxlVersion);

            if (!mCallback.isTetheringPermitted()) {
                XlLog.w("remote internet access is not permitted");
                httpResp.version = "HTTP/1.1";
                // No tethering change is made when remote access is not permitted.
                httpResp.statusCode = 503; // 503 Service Unavailable
            } else if (null != serverStatus) {
                // receive request.
                serverStatus.bluetoothNetwork.btTetheringSupported = mCallback.isBtTetheringSupported();
                // True only above API 18 (JELLY_BEAN_MR2).
                serverStatus.bluetoothNetwork.btPairingNeededFromJBMR1Client = (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2);

                // The maps are filled before isIdenticalNetwork() below, which reads them for this
                // client.
                mClientConnectedSsid.put(mBtServer.getRemoteDeviceAddress(), serverStatus.homeNetwork.clientSsid);
                mClientWifiServerIpAddress.put(mBtServer.getRemoteDeviceAddress(), serverStatus.homeNetwork.wifiServerIpAddress);
                boolean isTetheringEnabled = false;
                //Initialize using Wi-Fi for Tethering
                int connectionMode = 1;

                boolean isAccessPointMatched = isIdenticalNetwork();
                XlLog.d(SUB_TAG, "IsAccessPointMatched: " + isAccessPointMatched);
                // On a shared Wi-Fi network no tethering is started, and mode 2 is reported.
                if (isAccessPointMatched) {
                    XlLog.d(SUB_TAG, "wifi connected to accesspoint");
                    connectionMode = 2;
                } else {
                    // bluetooth network settings
                    if (serverStatus.bluetoothNetwork.btTetheringEnabled && serverStatus.bluetoothNetwork.btTetheringSupported) {
                        connectionMode = 0; // use bluetooth for tethering
                    } else if (serverStatus.bluetoothNetwork.btTetheringEnabled) {
                        // Reject BT tethering and request the Wi-Fi access point instead.
                        serverStatus.bluetoothNetwork.btTetheringEnabled = false;
                        serverStatus.wifiNetwork.accessPointEnabled = true;
                    }

                    if (connectionMode == 0) {
                        isTetheringEnabled = toggleBluetoothTethering(
                                serverStatus.bluetoothNetwork.btTetheringEnabled, false);
                    } else {
                        // Registered before the toggle so the enabled broadcast cannot arrive
                        // before anyone is listening. It is removed as soon as the toggle returns.
                        WifiStateReceiver receiver = new WifiStateReceiver();
                        mContext.registerReceiver(receiver, mIntentFilter);
                        isTetheringEnabled = toggleWifiTethering(serverStatus.wifiNetwork.accessPointEnabled);
                        mContext.unregisterReceiver(receiver);
                    }
                }

                // A 500 is returned when tethering did not come up and no shared network exists.
                // The error callback fires only if the client actually asked for tethering.
                if (!isTetheringEnabled && !isAccessPointMatched) {
                    // HTTP Response: 500 INTERNAL SERVER ERROR
                    httpResp.version = "HTTP/1.1";
                    httpResp.statusCode = 500;
                    if (serverStatus.wifiNetwork.accessPointEnabled
                        || serverStatus.bluetoothNetwork.btTetheringEnabled) {
                        mCallback.onError(mBtServer.getRemoteDeviceAddress(), mUserSerialNo, ControlResult.TETHERING_NOT_AVAILABLE);
                    }
                } else {
                    // notify to user
                    mCallback.onServerStatusUpdate(mBtServer.getRemoteDeviceAddress(), mUserSerialNo, serverStatus, connectionMode);

                    // update server status
                    updateHomeNetwork(serverStatus.homeNetwork, mBtServer.getRemoteDeviceAddress());
                    boolean updatedWifiNetwork = updateWifiNetwork(serverStatus.wifiNetwork);

                    updateBluetoothState(serverStatus.bluetoothNetwork, mBtServer.getRemoteDeviceAddress());

                    // battery status is not sent in this response
                    serverStatus.battery = null;

                    if (!updatedWifiNetwork) {
                        // HTTP Response: 500 INTERNAL SERVER ERROR
                        httpResp.version = "HTTP/1.1";
                        httpResp.statusCode = 500;
                    } else {
                        // update function status for PXL-Version 2.0 or later
                        if (null != pxlVersion) {
                            // functions
                            serverStatus.feature.smsSupported = mCallback.isSmsSupported();
                            serverStatus.feature.callSupported = mCallback.isCallSupported();
                            serverStatus.feature.notifSupported = mCallback.isAppNotificationsSupported();
                            serverStatus.feature.mirrorSupported = mCallback.isScreenMirroringSupported();

                            // Permissions are left out of the PUT reply. GET fills them.
                            serverStatus.permission = null;

                            // response headers
                            httpResp.headers.put("PXL-Version",
                                    "3.2");
                        }

                        // send response
                        httpResp.version = "HTTP/1.1";
                        httpResp.statusCode = 200;

                        String json = gson.toJson(serverStatus);
                        // the response carries the access point password, so only its size is logged
                        XlLog.d(SUB_TAG, "  contrl message resp length: " + json.length());
                        String encryptedBody =
                                CipherUtil.getCipherStringForControlMessage(Cipher.ENCRYPT_MODE, mSecretKey, json);

                        httpResp.headers.put("Content-Type",
                                "application/octet-stream");
                        httpResp.headers.put("Content-Length",
                                Integer.toString(getLength(encryptedBody)));
                        httpResp.body = encryptedBody;
                    }
                }
            }

            return true;
        }

        @Override
        public boolean doGet(HttpReq httpReq, HttpResp httpResp) {

            XlLog.d(SUB_TAG, "doGet");

            Gson gson = new Gson();
            ServerStatus serverStatus = new ServerStatus();

            // GET refreshes this client's SSID and IP from the callback, so the network checks
            // below use stored values and not the last PUT.
            mClientConnectedSsid.put(mBtServer.getRemoteDeviceAddress(), mCallback.getClientConnectedSsid(mBtServer.getRemoteDeviceAddress(), mUserSerialNo));
            mClientWifiServerIpAddress.put(mBtServer.getRemoteDeviceAddress(), mCallback.getClientWifiServerIpAddress(mBtServer.getRemoteDeviceAddress(), mUserSerialNo));

            // update server status
            updateHomeNetwork(serverStatus.homeNetwork, mBtServer.getRemoteDeviceAddress());
            boolean updatedWifiNetwork = updateWifiNetwork(serverStatus.wifiNetwork);
            updateBluetoothState(serverStatus.bluetoothNetwork, mBtServer.getRemoteDeviceAddress());
            updateBattery(serverStatus.battery);
            updateCellularNetwork(serverStatus.cellularNetwork);

            if (!updatedWifiNetwork) {
                // HTTP Response: 500 INTERNAL SERVER ERROR
                httpResp.version = "HTTP/1.1";
                httpResp.statusCode = 500;

            } else {
                serverStatus.permission.messagingAllowed =
                        mCallback.getSmsPermission(mBtServer.getRemoteDeviceAddress(), mUserSerialNo);
                serverStatus.feature.smsSupported = mCallback.isSmsSupported();

                serverStatus.permission.callAllowed =
                        mCallback.getCallPermission(mBtServer.getRemoteDeviceAddress(), mUserSerialNo);
                serverStatus.feature.callSupported = mCallback.isCallSupported();

                serverStatus.permission.notifAllowed =
                        mCallback.getAppNotificationsPermission(mBtServer.getRemoteDeviceAddress(), mUserSerialNo);
                serverStatus.feature.notifSupported = mCallback.isAppNotificationsSupported();

                serverStatus.permission.mirrorAllowed =
                        mCallback.getScreenMirroringPermission(mBtServer.getRemoteDeviceAddress(), mUserSerialNo);
                serverStatus.feature.mirrorSupported = mCallback.isScreenMirroringSupported();

                // send response
                httpResp.version = "HTTP/1.1";
                httpResp.statusCode = 200;

                String json = gson.toJson(serverStatus);
                // the response carries the access point password, so only its size is logged
                XlLog.d(SUB_TAG, "  contrl message resp length: " + json.length());
                String encryptedBody =
                        CipherUtil.getCipherStringForControlMessage(Cipher.ENCRYPT_MODE, mSecretKey, json);

                httpResp.headers.put("Content-Type",
                        "application/octet-stream");
                httpResp.headers.put("Content-Length",
                        Integer.toString(getLength(encryptedBody)));
                httpResp.body = encryptedBody;

                // Reported only when a full status reply was built.
                mCallback.onConnectionLived(mBtServer.getRemoteDeviceAddress(), mUserSerialNo);
            }


            return true;
        }

        /**
         * Both the SSID and the IP paths require Wi-Fi to be connected. The SSID is compared only
         * when the client sent no IP. When an IP is present, only the IP decides.
         */
        private boolean isIdenticalNetwork() {
            XlLog.d(SUB_TAG, "isIdenticalNetwork : " + mBtServer.getRemoteDeviceAddress());

            String clientSsid = mClientConnectedSsid.get(mBtServer.getRemoteDeviceAddress());
            String clientWifiIpAddress = mClientWifiServerIpAddress.get(mBtServer.getRemoteDeviceAddress());

            boolean isIdenticalSsid = clientSsid != null
                                   && clientWifiIpAddress == null
                                   && clientSsid.equals(XperiaLinkUtility.getCurrentSsid(mContext));
            boolean isIdenticalWifiIpAddr = clientWifiIpAddress != null
                                         && clientWifiIpAddress.equals(XperiaLinkUtility.getWifiServerAddress(mContext));

            return XperiaLinkUtility.isWifiNetworkConnected(mContext)
                    && (isIdenticalSsid || isIdenticalWifiIpAddr);
        }

        private boolean updateWifiNetwork(WifiNetwork wifiNetwork) {

            boolean isAccessPointMatched = isIdenticalNetwork();

            XlLog.d(SUB_TAG, "updateWifiNetwork isAccessPointMatched : " + isAccessPointMatched);


            // When both devices share a network, the access point fields keep their defaults and
            // the method returns true.
            if (null != mWifiManager && !isAccessPointMatched) {
                wifiNetwork.accessPointEnabled = mWifiManager.isWifiApEnabled();
                XlLog.d(SUB_TAG, "wifiNetwork.accessPointEnabled : " + wifiNetwork.accessPointEnabled);

                if (wifiNetwork.accessPointEnabled) {
                    WifiConfiguration wifiApConf = mWifiManager.getWifiApConfiguration();
                    // An active access point with no configuration makes the caller answer 500.
                    if (null == wifiApConf) {
                        return false;
                    }

                    wifiNetwork.accessPointSsid = wifiApConf.SSID;
                    wifiNetwork.accessPointPassword = wifiApConf.preSharedKey;
                }
            }
            return true;
        }

        private void updateBluetoothState(BluetoothNetwork bluetoothNetwork, String deviceAddress) {

            // Checks whether the address appears anywhere in the string form of the
            // connected-device list.
            boolean isDeviceConnected = mBluetoothPanProfile.getConnectedDevices().toString().contains(deviceAddress);
            boolean remoteAccessEnabled = mCallback.isTetheringPermitted();

            XlLog.d(SUB_TAG, " : isTetheringOn : " + mBluetoothPanProfile.isTetheringOn()
                        + " : remoteAccessEnabled : " + remoteAccessEnabled
                        + " : connectedDevice : " + isDeviceConnected);

            // Only sets the flag to true. Otherwise the value already in bluetoothNetwork is left
            // as it is.
            if (remoteAccessEnabled && mBluetoothPanProfile.isTetheringOn() && isDeviceConnected) {
                bluetoothNetwork.btTetheringEnabled = true;
            }

            XlLog.d(SUB_TAG, "btTetheringEnabled : " +  bluetoothNetwork.btTetheringEnabled);
        }

        private void updateHomeNetwork(
                HomeNetwork homeNetwork, String deviceAddress) {
            boolean isAccessPointMatched = isIdenticalNetwork();

            XlLog.d(SUB_TAG, "updateHomeNetwork isAccessPointMatched : " + isAccessPointMatched);

            homeNetwork.isAccessPointMatched = isAccessPointMatched;
            homeNetwork.serverHomeNetworkAllowed = mCallback.isHomeNetworkAllowed(deviceAddress, mUserSerialNo);

            boolean remoteAccessEnabled = mCallback.isTetheringPermitted();

            if (!remoteAccessEnabled) {
                // A network match is reported only while remote access is permitted.
                homeNetwork.isAccessPointMatched = false;
            }
        }
    }

    // define control message handler
    /**
     * The Class StartDiscoveryHandler.
     */
    public class StartDiscoveryHandler extends HttpHandler {
        /** The Constant SUB_TAG. */
        private final String SUB_TAG =
                "[" + ControlServer.class.getSimpleName() + "]"
                + "[" + StartDiscoveryHandler.class.getSimpleName() + "] ";

        /*
         * (non-Javadoc)
         * @see com.velnenor.xperialink.common.http.HttpHandler#doPut(com.velnenor.xperialink.common.http.HttpReq,
         * com.velnenor.xperialink.common.http.HttpResp)
         */
        @Override
        public boolean doPut(HttpReq httpReq, HttpResp httpResp) {
            XlLog.d(SUB_TAG, "doPut");

            String decryptedBody =
                    CipherUtil.getCipherStringForControlMessage(Cipher.DECRYPT_MODE, mSecretKey, httpReq.body);
            XlLog.d(SUB_TAG, "  ctrl message req: " + decryptedBody);

            // decode body part.
            Gson gson = new Gson();
            Boolean startPairing = null;
            try {
                startPairing = gson.fromJson(decryptedBody, Boolean.class);
            } catch (JsonSyntaxException e) {
                XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                return true;
            }

            String pxlVersion = httpReq.headers.get("PXL-Version");

            // Acts only for version 2.0 or later clients whose body decodes to true. Otherwise it
            // answers 200 with no body.
            if (null != pxlVersion && null != startPairing && startPairing) {
                XlLog.d(SUB_TAG, "PXL-Version 2.0 or later");
                boolean result = startDiscovery();
                XlLog.d(SUB_TAG, "result : " + result);
                if (result) {

                    boolean respStartDiscovery = true;

                    String respJson = gson.toJson(respStartDiscovery);
                    XlLog.d(SUB_TAG, "  contrl message resp: " + respJson);
                    String encryptedBody =
                            CipherUtil.getCipherStringForControlMessage(Cipher.ENCRYPT_MODE, mSecretKey, respJson);

                    httpResp.headers.put("Content-Type", "application/octet-stream");
                    httpResp.headers.put("Content-Length", Integer.toString(getLength(encryptedBody)));
                    httpResp.headers.put("PXL-Version", "3.2");
                    httpResp.body = encryptedBody;
                }
                // Discovery is cancelled before this request finishes, whether or not a body was
                // prepared.
                stopDiscovery();
            }


            httpResp.version = "HTTP/1.1";
            httpResp.statusCode = 200;
            return true;
        } // end doPut
    } // StartDiscoveryHandler

    /**
     * The Class SecurePairingHandler.
     */
    public class SecurePairingHandler extends HttpHandler {
        /** The Constant SUB_TAG. */
        private final String SUB_TAG =
                "[" + ControlServer.class.getSimpleName() + "]"
                + "[" + SecurePairingHandler.class.getSimpleName() + "] ";

        /*(non-Javadoc)
         * @see com.velnenor.xperialink.common.http.HttpHandler#doHead(com.velnenor.xperialink.common.http.HttpReq,
         * com.velnenor.xperialink.common.http.HttpResp)
         */
        @Override
        public boolean doHead(HttpReq httpReq, HttpResp httpResp) {
            XlLog.d(SUB_TAG, "doHead");

            httpResp.version = "HTTP/1.1";
            httpResp.statusCode = 200;
            return true;
        }
    } // SecurePairingHandler

    public class DeviceSearcherHandler extends HttpHandler {
        private final String SUB_TAG = "[" + ControlServer.class.getSimpleName() + "]" +
                "[" + DeviceSearcherHandler.class.getSimpleName() + "] ";

        @Override
        public boolean doHead(HttpReq httpReq, HttpResp httpResp) {
            XlLog.d(SUB_TAG, "doHead");

            httpResp.version = "HTTP/1.1";
            httpResp.statusCode = 200;
            return true;
        }
    }

    public class ScreenMirroringHandler extends HttpHandler {
        private final String SUB_TAG = "[" + ControlServer.class.getSimpleName() + "]" +
                "[" + ScreenMirroringHandler.class.getSimpleName() + "] ";

        @Override
        public boolean doGet(HttpReq httpReq, HttpResp httpResp) {
            XlLog.d(SUB_TAG, "doGet");

            Gson gson = new Gson();
            boolean resp = false;

            // Exact comparison, unlike the prefix routing. A path carrying a query string matches
            // neither branch and gets false.
            if ("/ctrl/screen-mirroring-permission".equals(httpReq.pathAndQuery)) {
                resp = mCallback.getScreenMirroringPermission(
                        mBtServer.getRemoteDeviceAddress(), mUserSerialNo);
            } else if ("/ctrl/home-network-status".equals(httpReq.pathAndQuery)) {
                // decode body part.
                String decryptedBody =
                        CipherUtil.getCipherStringForControlMessage(Cipher.DECRYPT_MODE, mSecretKey, httpReq.body);
                XlLog.d(SUB_TAG, "  control message req: " + decryptedBody);

                HomeNetwork homeNetwork = null;
                try {
                    homeNetwork = gson.fromJson(decryptedBody, HomeNetwork.class);
                } catch (JsonSyntaxException e) {
                    XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                    return true;
                }
                // True only when this device is on Wi-Fi and its address equals the one the client
                // sent. A missing body or field gives false.
                if (XperiaLinkUtility.isWifiNetworkConnected(mContext)
                        && null != homeNetwork && null != homeNetwork.wifiServerIpAddress) {
                    if (homeNetwork.wifiServerIpAddress.equals(XperiaLinkUtility.getWifiServerAddress(mContext))) {
                        resp = true;
                    }
                }
            }

            httpResp.version = "HTTP/1.1";
            httpResp.statusCode = 200;

            String json = gson.toJson(resp);
            XlLog.d(SUB_TAG, "  contrl message resp: " + json);
            String encryptedBody =
                    CipherUtil.getCipherStringForControlMessage(Cipher.ENCRYPT_MODE, mSecretKey, json);

            httpResp.headers.put("Content-Type", "application/octet-stream");
            httpResp.headers.put("Content-Length", Integer.toString(getLength(encryptedBody)));
            httpResp.body = encryptedBody;

            return true;
        }
    }

    public class ServerConnectedSsidHandler extends HttpHandler {
        private final String SUB_TAG = "[" + ControlServer.class.getSimpleName() + "]" +
                "[" + ServerConnectedSsidHandler.class.getSimpleName() + "] ";

        @Override
        public boolean doGet(HttpReq httpReq, HttpResp httpResp) {
            // The reply carries only serverConnectedSsid. Other HomeNetwork fields keep their
            // defaults.
            Gson gson = new Gson();
            XlLog.d(SUB_TAG, "doGet");
            HomeNetwork homeNetwork = new HomeNetwork();
            homeNetwork.serverConnectedSsid = XperiaLinkUtility.getCurrentSsid(mContext);

            httpResp.version = "HTTP/1.1";
            httpResp.statusCode = 200;

            String json = gson.toJson(homeNetwork);
            XlLog.d(SUB_TAG, "  contrl message resp: " + json);
            String encryptedBody =
                    CipherUtil.getCipherStringForControlMessage(Cipher.ENCRYPT_MODE, mSecretKey, json);

            httpResp.headers.put("Content-Type", "application/octet-stream");
            httpResp.headers.put("Content-Length", Integer.toString(getLength(encryptedBody)));
            httpResp.body = encryptedBody;
            return true;
        }
    }

    /**
     * A callback interface at a user of ControlServer when a control message is received.
     *
     * <p>
     * When a control server receives a control message from a control client,
     * the control server informs a control event to the user through the instance traced {@link ControlServer.Callback}.
     * The trace of the callback is supplied to a ControlServer instance by the user.
     * The parameter {@code callback} of {@link ControlServer#start(ControlServer.Callback)}
     * is of the type {@link ControlServer.Callback}.
     *
     * <p>
     * The pairs of a control message and an event callback interface is shown as follows:
     * <ul>
     * <li>/ctrl/client-status: {@link ControlServer.Callback#onClientStatusUpdate(String, String, ClientStatus, ClientStatus, String)}
     * <li>/ctrl/server-status: {@link ControlServer.Callback#onServerStatusUpdate(String, String, ServerStatus, int)}
     * </ul>
     */
    public interface Callback {
        /**
         * Is called when the client status is updated.
         * @param clientAddress The bt mac address of the client device
         * @param userSerialNo The user serial no of the client
         * @param clientStatus The client status
         * @param respClientStatus The client status sent back in the response
         * @param pxlVersion indicate paring version number
         */
        public void onClientStatusUpdate(String clientAddress, String userSerialNo, 
                ClientStatus clientStatus, ClientStatus respClientStatus, String pxlVersion);

        /**
         * Is called when the server status is updated.
         * @param clientAddress The bt mac address of the client device
         * @param userSerialNo The user serial no of the client
         * @param serverStatus The server status
         * @param connectionMode The server connection mode
         */
        public void onServerStatusUpdate(String clientAddress, String userSerialNo, ServerStatus serverStatus, int connectionMode);

        /**
         * Is called when an error occurs.
         * @param clientAddress The bt mac address of the client device
         * @param userSerialNo The user serial no of the client
         * @param errorType The error type
         */
        public void onError(String clientAddress, String userSerialNo, ControlResult errorType);

        /**
         * Is called when the client has read the server status.
         * This is to keep connection.
         */
        public void onConnectionLived(String clientAddress, String userSerialNo);

        /**
         * Gets the app notifications permission.
         * @param clientAddress The bt mac address of the client device
         * @param userSerialNo The user serial no of the client
         */
        public boolean getAppNotificationsPermission(String clientAddress, String userSerialNo);

        /**
         * Check if app notifications are supported.
         * @return true, if successful
         */
        public boolean isAppNotificationsSupported();


        /**
         * Gets the call permission.
         * @param clientAddress The bt mac address of the client device
         * @param userSerialNo The user serial no of the client
         */
        public boolean getCallPermission(String clientAddress, String userSerialNo);

        /**
         * Check if call is supported.
         * @return true, if successful
         */
        public boolean isCallSupported();

        /**
         * Gets the sms permission.
         * @param clientAddress The bt mac address of the client device
         * @param userSerialNo The user serial no of the client
         */
        public boolean getSmsPermission(String clientAddress, String userSerialNo);

        /**
         * Check if sms is supported.
         * @return true, if successful
         */
        public boolean isSmsSupported();

        /**
         * Check access to the connected client
         * @param targetClientAddr The bt mac address of the client device
         * @param userSerialNo The user serial no of the client
         * @return true, if successful
         */
        public boolean accessCheck(String targetClientAddr, String userSerialNo);

        /**
         * Get screen mirroring permission.
         * @param clientAddress The bt mac address of the client device
         * @param userSerialNo The user serial no of the client
         * @return true, if screen mirroring is allowed
         */
        public boolean getScreenMirroringPermission(String clientAddress, String userSerialNo);

        /**
         * Check if screen mirroring is supported.
         * @return true, if successful
         */
        public boolean isScreenMirroringSupported();

        /**
         * Check if home network is allowed.
         * @param clientAddress The bt mac address of the client device
         * @param userSerialNo The user serial no of the client
         * @return true, if successful
         */
        public boolean isHomeNetworkAllowed(String clientAddress, String userSerialNo);

        /**
         * Check if bt tethering is supported.
         * @return true, if successful
         */
        public boolean isBtTetheringSupported();

        /**
         * Check if there is a Wi-Fi connection.
         * @return true, if successful
         */
        public boolean hasWiFiConnection();

        /**
         * Check if there is a Bluetooth connection.
         * @return true, if successful
         */
        public boolean hasBtConnection();


        /**
         * Gets the call port number.
         *
         * @return the call port number
         */
        public int getCallPortNumber();

        /**
         * Get sms port number.
         * @return the sms port number
         */
        public int getSmsPortNumber();

        /**
         * Gets the contact port number.
         *
         * @return the contact port number
         */
        public int getContactPortNumber();

        /**
         * Gets the SecretKey string.
         *
         * @param clientAddress The mac address of the client device
         * @param userSerialNo The user serial no of the client
         *
         * @return the secret key string
         */
        public String getSecretKey(String clientAddress, String userSerialNo);

        /**
         * Gets the connection mode.
         *
         * @param clientAddress The mac address of the client device
         * @param userSerialNo The user serial no of the client
         *
         * @return the connection mode
         */
        public int getConnectionMode(String clientAddress, String userSerialNo);

        /**
         * Indicates whether tethering should be kept on.
         *
         * @return true, if tethering should be kept on
         */
        public boolean isTetheringKeeped();

        /**
         * Is remote access permitted.
         * @return true, if remote access is permitted
         */
        public boolean isTetheringPermitted();

        /**
         * Called when remote access is disabled but Bluetooth tethering
         * could not be turned off.
         */
        public void onRemoteAccessDisabledWithoutBtTetherOff();

        /**
         * Gets the wallpaper port number.
         *
         * @return the wallpaper port number
         */
        public int getWallpaperPortNumber();

        /**
         * Gets the App notifications port number
         *
         * @return the App notifications port number
         */
        public int getAppNotificationsPortNumber();

        /**
         * Gets the connected device SSID when server works as a station.
         *
         * @param clientAddress The mac address of the client device
         * @param userSerialNo The user serial no of the client
         *
         * @return the client SSID
         */
        String getClientConnectedSsid(String clientAddress, String userSerialNo);

        /**
         * Gets the connected device Ip address by Wifi when server works as a station.
         *
         * @param clientAddress The mac address of the client device
         * @param userSerialNo The user serial no of the client
         *
         * @return the client Ip address
         */
        String getClientWifiServerIpAddress(String clientAddress, String userSerialNo);
    }
    /**
     * Control result.
     */
    public enum ControlResult {
        /** This operation successfully ended. */
        SUCCEEDED,
        /** Bluetooth is not available. */
        BLUETOOTH_NOT_AVAILABLE,
        /** Got a request from unpaired device. */
        NOT_PAIRED_DEVICE,
        /** Got an invalid control message. */
        HTTP_ERROR,
        /** An I/O error occurred. */
        IO_ERROR,
        /** Tethering is not available. */
        TETHERING_NOT_AVAILABLE,
        /** Wi-Fi is not available. */
        WIFI_NOT_AVAILABLE,
        /** The SSID of the client is not found. */
        WIFI_SSID_NOT_FOUND,
        /** Wi-Fi connection request was timed out. */
        WIFI_CONNECT_TIMEOUT,
        /** Other error */
        OTHER_ERROR,
        /** The operation was canceled. */
        CANCELED,

        /**
         * Not set anywhere in this class.
         */
        BLUETOOTH_PAIRING_FAILED,
    }
}
