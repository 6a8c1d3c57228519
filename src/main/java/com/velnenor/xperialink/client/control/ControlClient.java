/*
 * Drives a client's link to a paired server device: status messages go to the server over a
 * Bluetooth socket, and response bodies are decrypted with a shared key. Three data paths can then
 * be brought up: Bluetooth PAN tethering, the server's Wi-Fi access point, or a shared home
 * network. connect starts a ConnectThread that walks a chain of Connector objects; each asks the
 * server through putServerStatus whether its path is usable, then either connects or hands on to
 * the next. disconnect starts a DisconnectThread that undoes the path recorded in
 * mCurrentConnectionMode and reports the outcome with putClientStatus. Waits for Wi-Fi and PAN
 * state changes block on this object's monitor or on mBtObject, and the broadcast receivers wake
 * them, so a receiver must be registered before each wait. Results reach the caller only through
 * OnListener callbacks.
 */
package com.velnenor.xperialink.client.control;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothUuid;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ParcelUuid;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.common.BluetoothClient;
import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkConstants;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.ClientStatus;
import com.velnenor.xperialink.common.json.ServerStatus;
import com.velnenor.xperialink.common.wrapper.BluetoothAdapterEx;
import com.velnenor.xperialink.common.wrapper.BluetoothDeviceEx;
import com.velnenor.xperialink.common.wrapper.BluetoothPanProfileEx;
import com.velnenor.xperialink.common.wrapper.ConnectivityManagerEx;
import com.velnenor.xperialink.common.wrapper.WifiManagerEx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

/**
 * This class provides functions for the control operations.
 */
public class ControlClient {

    private static final String SUB_TAG = "[ControlClient] ";

    /**
     * Milliseconds connectToBluetoothPan waits for the PAN receiver. The retry count and interval
     * below bound the IP-address poll that follows at 20 × 500 = 10000 ms.
     */
    private static final int BT_TETHERING_UPDATE_PENDING_TIMEOUT = 20000;
    private static final int BT_TETHERING_UPDATE_IP_ADDRESS_RETRY_COUNT = 20;
    private static final int BT_TETHERING_UPDATE_IP_ADDRESS_INTERVAL_TIME = 500;
    /**
     * Milliseconds setWifiEnabled waits for WifiStateReceiver to confirm a toggle.
     */
    private static final int WIFI_TOGGLE_PENDING_TIMEOUT = 15000;
    /**
     * Milliseconds connectToWifiAp waits for the device to associate with the server's access
     * point.
     */
    private static final int WIFI_NETWORK_UPDATE_PENDING_TIMEOUT = 60000;

    /**
     * Event codes passed to onStateUpdate. The connectors send STATUS_CONNECTED_WIFI once the data
     * path is up but before the server has accepted the client status, and STATUS_CONNECTED after
     * it has.
     */
    public static final int STATUS_CONNECTED = 0x000B;
    public static final int STATUS_DISCONNECTED = 0x000C;
    public static final int STATUS_CONNECTED_WIFI = 0x000D;

    /**
     * Listener that receives notifications for control state changes.
     */
    public interface OnListener {
        /**
         * Called when the state of control has been changed.
         *
         * @param targetDevice the target device address.
         * @param event the status.
         * @param clientStatusInfo the resultant information of client.
         * @param version the version reported by the server.
         */
        void onStateUpdate(String targetDevice, int event, ClientStatusInfo clientStatusInfo, String version);

        /**
         * Called when an error occurred in control operation.
         *
         * @param targetDevice the target device address.
         * @param result the result.
         */
        void onError(String targetDevice, ControlResult result);

        /**
         * Called when the status of the server is retrieved.
         *
         * @param targetDevice the target device address.
         * @param serverStatus {@link ServerStatus}
         */
        void onGetServerStatus(String targetDevice, ServerStatus serverStatus);

        /**
         * Called when the PUT server status result is updated.
         *
         * @param targetDevice the target device address.
         * @param connectionMode the connection mode of the client to be connected.
         * @param currentConnectionMode this change the current connection mode according to
         * remoteSettings that has fetched.
         * @param serverStatus the server status.
         */
        void onPutServerStatusResultUpdate(String targetDevice , int connectionMode, int currentConnectionMode,
                ServerStatus serverStatus);

        /**
         * Called when the supportability of screen mirroring is come in.
         *
         * @return true if the screen mirroring is supported. false if the screen mirroring is not supported.
         */
        boolean isScreenMirroringSupported();

        /**
         * Called when the state of Bluetooth network is updated.
         *
         * @param targetDevice the target device address.
         * @param btNapPresent whether the remote device offers the NAP service.
         */
        void onUpdateBtNapPresent(String targetDevice, boolean btNapPresent);
    }

    /**
     * Bluetooth address of the server; every status exchange and every PAN connect targets it.
     */
    private String mTargetDevice = null;
    /**
     * Version header from the latest response that was read for it, passed along with every
     * onStateUpdate.
     */
    private String mVersion = null;
    private OnListener mOnListener;
    /**
     * Socket used only by getServerStatus. It is kept in a field so cancelGetServerStatus can
     * close it from another thread and unblock the pending read.
     */
    private BluetoothClient mClient = null;

    private Context mContext = null;
    private WifiManagerEx mWifiManager = null;
    private BluetoothAdapterEx mBluetoothAdapter = null;
    private BluetoothPanProfileEx mBluetoothPanProfile = null;

    /**
     * The waiting thread sets a pending flag before it waits, and the matching receiver clears it
     * before waking that thread. A broadcast therefore wakes only a waiter that asked for that
     * particular change.
     */
    private boolean mIsPendingEnableWifi = false;
    private boolean mIsPendingDisableWifi = false;
    private boolean mIsPendingConnectWifi = false;
    private boolean mIsPendingConnectBt = false;

    /**
     * Id of the Wi-Fi configuration chosen for the server's access point; -1 means none has been
     * chosen during this connect.
     */
    private int mNetworkId = -1;
    /**
     * Stored by WifiStateReceiver when the awaited network reports connected; connectToWifiAp
     * reads it after its wait.
     */
    private NetworkInfo mNetworkInfo = null;
    private IntentFilter mIntentFilter = null;
    private IntentFilter mBluetoothIntentFilter = null;
    /**
     * Receivers are created and registered on demand and set back to null once unregistered. These
     * fields are read and written under mLockObject.
     */
    private WifiStateReceiver mReceiver = null;
    private BtPanStateReceiver mBtPanReceiver = null;

    private Gson mGson = null;
    /**
     * Busy flags for the two worker threads: connect cancels a running disconnect and disconnect
     * cancels a running connect before either starts.
     */
    private boolean mConnecting = false;
    private boolean mDisconnecting = false;

    /**
     * Written by the thread running getServerStatus and read by whichever thread calls
     * cancelGetServerStatus.
     */
    private volatile boolean mGetServerStatusOngoing = false;

    private ConnectThread mConnectThread = null;
    private DisconnectThread mDisconnectThread = null;

    /**
     * Wi-Fi state captured when connect starts; teardown switches Wi-Fi off again only when this
     * is false.
     */
    private boolean mWasWifiEnabled = false;
    /**
     * Shared key used to build requests and to decrypt response bodies.
     */
    private String mSecretKey = null;
    /**
     * Keep-alive budget. reduceKeepAliveCounter disconnects when it reaches zero, and
     * resetKeepAliveCounter puts it back to 5.
     */
    private int mKeepAliveCounter = 5;
    /**
     * Guards receiver registration, which the caller thread, the connect thread and the disconnect
     * thread all perform.
     */
    private Object mLockObject = new Object();
    /**
     * Set by cancelGetServerStatus so the IOException caused by closing the socket is reported as
     * CANCELED rather than as a timeout.
     */
    private AtomicBoolean mIsCancelGetServerStatus = new AtomicBoolean(false);
    /**
     * Monitor for the PAN connect wait; BtPanStateReceiver and the SecurityException path notify
     * on it.
     */
    private Object mBtObject = new Object();

    // 0: Bluetooth tethering, 1: Wi-Fi tethering, 2: home network
    private int mCurrentConnectionMode = 1;
    /**
     * Pairing run in progress, kept so ConnectThread.interrupt can cancel it; null outside
     * BtPanConnector.pairing.
     */
    private PairingClient mPairingClient = null;

    /**
     * Unquoted SSID of the access point being joined, checked against scan results by
     * WifiStateReceiver.
     */
    private String mSsid = null;
    /**
     * True when the server's SSID was already configured on this device. Such a configuration is
     * reused, and removeNetwork never deletes it.
     */
    private boolean mExistConfiguredWifi = false;

    /**
     * When set, getControlClient hands out this instance and ignores its arguments.
     */
    private static ControlClient sStubController = null;

    /**
     * Gets a {@link ControlClient} instance.
     * @return instance created
     */
    public static ControlClient getControlClient(Context context, String targetDeviceAddress, String secretKey) {
        XlLog.d(SUB_TAG, "getControlClient");

        // Without a stored instance, every call builds a new ControlClient. Busy flags and
        // receivers belong to each instance, so callers must keep the one they received.
        ControlClient controlClient = null;

        if (sStubController != null) {
            XlLog.d(SUB_TAG, "return sStubController");
            controlClient = sStubController;
        } else {
            XlLog.d(SUB_TAG, "new ControlClient");
            controlClient = new ControlClient(context, targetDeviceAddress, secretKey);
        }

        return controlClient;
    }

    /**
     * Only prepares intent filters and platform wrappers; no receiver is registered until a
     * connect, disconnect or Wi-Fi restart needs one. The PAN profile wrapper obtained here is
     * closed again by cancelConnect, handleError and the end of DisconnectThread.
     */
    ControlClient(Context context, String targetDeviceAddress, String secretKey) {
        XlLog.d(SUB_TAG, "constructor");
        mContext = context;
        mTargetDevice = targetDeviceAddress;
        mSecretKey = secretKey;
        mGson = new Gson();
        mWifiManager = WifiManagerEx.getWifiManager(mContext);
        // These three actions are exactly those WifiStateReceiver handles; this filter is reused
        // each time that receiver is registered.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        mIntentFilter.addAction("android.net.wifi.STATE_CHANGE");
        mIntentFilter.addAction("android.net.wifi.SCAN_RESULTS");

        mBluetoothIntentFilter = new IntentFilter();
        mBluetoothIntentFilter.addAction("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED");
        mBluetoothAdapter = BluetoothAdapterEx.getBluetoothAdapter();
        mBluetoothPanProfile = BluetoothPanProfileEx.getInstance(mContext);
    }

    /**
     * Connects to target server with automatic selection of connection mode.
     *
     * @param connectionMode the connection mode of the client to be connected.
     * @param isHomeNetworkAllowed the whether the connecting device grants the permission to connect
     * to the same home network.
     * @param isBtTetheringSupported whether Bluetooth tethering is supported.
     * @param isBtNapPresent See {@link BluetoothUuid}
     */
    public void connect(int connectionMode, boolean isHomeNetworkAllowed, boolean isBtTetheringSupported,
            boolean isBtNapPresent) {
        XlLog.d(SUB_TAG, "connect: " + mConnecting);
        // Stops a running disconnect first so its teardown cannot undo the new link;
        // cancelDisconnect waits at most 500 ms for that thread.
        cancelDisconnect();

        // A call made while a connect is running is ignored. ConnectThread.run clears mConnecting
        // when the chain finishes, and cancelConnect clears it too.
        if (!mConnecting) {
            // Per-connect state is reset: no network is chosen yet, the one-shot Wi-Fi teardown is
            // armed again, and the current Wi-Fi state is captured so teardown can restore it.
            mNetworkId = -1;
            mIsDisconnectedFromWifiAp = false;
            mWasWifiEnabled = mWifiManager.isWifiEnabled();

            mConnecting = true;
            mConnectThread = null;

            if (mConnectThread == null) {
                mConnectThread = new ConnectThread(connectionMode, isHomeNetworkAllowed, isBtTetheringSupported,
                        isBtNapPresent);
                mConnectThread.start();
            }
        }
    }

    /**
     * Cancels connecting to target server.
     */
    public void cancelConnect() {
        // Does nothing unless a connect is running.
        if (mConnecting) {
            XlLog.d(SUB_TAG, "canceling connect...");

            if (mConnectThread != null) {
                // ConnectThread.interrupt also sets its cancel flag and cancels any pairing. The
                // join is bounded at 500 ms, so the teardown below can overlap a thread that is
                // still finishing.
                mConnectThread.interrupt();
                try {
                    mConnectThread.join(500L);
                } catch (InterruptedException e) {
                    // ignore
                }
                mConnectThread = null;
            }

            // Teardown runs whether or not the thread stopped. The Wi-Fi step runs at most once
            // per connect, and the PAN step drops every connected PAN device on devices the
            // utility reports as supporting it.
            disconnectFromWifiAp();
            disconnectFromBluetoothPan();
            mConnecting = false;

            mBluetoothPanProfile.closeProfileProxy();

            // The platform's "Receiver not registered" error is logged and tolerated; any other
            // IllegalArgumentException is rethrown after the field is cleared. The other
            // unregister blocks in this class follow the same pattern.
            synchronized (mLockObject) {
                if (mBtPanReceiver != null) {
                    try {
                        mContext.unregisterReceiver(mBtPanReceiver);
                    } catch (IllegalArgumentException e) {
                        if (!e.getMessage().contains("Receiver not registered")) {
                            mBtPanReceiver = null;
                            throw e;
                        } else {
                            XlLog.w("xperia link service is already dead");
                        }
                    }
                    mBtPanReceiver = null;
                }
            }
        }
    }

    /**
     * Disconnects from target server.
     */
    public void disconnect() {
        XlLog.d(SUB_TAG, "disconnect");

        // Any running connect is stopped and its partial setup torn down before the disconnect
        // thread starts.
        cancelConnect();

        // A disconnect already running is left alone; DisconnectThread.run clears mDisconnecting
        // at its end, and cancelDisconnect clears it too.
        if (!mDisconnecting) {
            mDisconnecting = true;
            mDisconnectThread = null;
            if (mDisconnectThread == null) {
                mDisconnectThread = new DisconnectThread();
                mDisconnectThread.start();
            }
        }
    }

    /**
     * Called only from connect. After at most 500 ms of waiting, the flag is cleared even if the
     * thread is still running.
     */
    private void cancelDisconnect() {
        if (mDisconnecting) {
            XlLog.d(SUB_TAG, "canceling disconnect...");

            if (mDisconnectThread != null) {
                mDisconnectThread.interrupt();
                try {
                    mDisconnectThread.join(500L);
                } catch (InterruptedException e) {
                    // ignore
                }
                mDisconnectThread = null;
            }
            mDisconnecting = false;
        }
    }

    /**
     * Server-side endpoints learned from a put-client-status response; a port of -1 or a null
     * address means the server sent none.
     */
    public static class ClientStatusResp {
        public String ssid = null;
        /**
         * nullable
         */
        public String ipAddress = null;
        public int callPortNumber = -1;
        public int smsPortNumber = -1;
        public int contactPortNumber = -1;
        public int wallpaperPortNumber = -1;
        public int appNotificationPortNumber = -1;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("ClientStatusResp: ");
            builder.append("ipAddress: ").append(ipAddress)
                   .append(", ssid: ").append(ssid)
                   .append(", callPortNumber: ").append(callPortNumber)
                   .append(", smsPortNumber: ").append(smsPortNumber)
                   .append(", contactPortNumber: ").append(contactPortNumber);
            return builder.toString();
        }
    }

    /**
     * Passed to onStateUpdate before putClientStatus fills it, so the listener holds the same
     * object that is later updated in place.
     */
    public static class ClientStatusInfo {
        public ClientStatus clientStatus;
        public ClientStatusResp clientStatusResp = new ClientStatusResp();

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("ClientStatusInfo: ");
            builder.append("clientStatus: ").append(clientStatus).append(", ").append(clientStatusResp);
            return builder.toString();
        }
    }

    /**
     * Tells connection status to the target server.
     *
     * @return the result.
     */
    private ControlResult putClientStatus(boolean isSucceeded, int errorCode, ClientStatusInfo clientStatusInfo) {
        XlLog.d(SUB_TAG, "putClientStatus: " + isSucceeded + " : " + errorCode);
        ClientStatus clientStatus = new ClientStatus();
        clientStatus.connected = isSucceeded;
        clientStatus.screenMirroringSupported = mOnListener.isScreenMirroringSupported();
        clientStatus.clientDevice = XperiaLinkUtility.getClientDevice(mContext);
        // On failure the code is sent only when it is non-zero. The public overload passes 0, so
        // its failure report carries no code.
        if (isSucceeded == false) {
            if (errorCode != 0) {
                clientStatus.errorCode = errorCode;
            }
        } else if (isSucceeded == true && errorCode == 0) {
            clientStatus.wifiHttpInfo.ipAddress = XperiaLinkUtility.getClientIpAddress(mCurrentConnectionMode,
                        mContext);
            clientStatus.wifiHttpInfo.callPortNumber = XperiaLinkUtility
                    .getAvailableWifiPortNumber(49795);
            clientStatus.wifiHttpInfo.smsPortNumber = XperiaLinkUtility
                    .getAvailableWifiPortNumber(49825);
            clientStatus.wifiHttpInfo.appNotificationsPortNumber = XperiaLinkUtility
                    .getAvailableWifiPortNumber(49855);
            // If any one of the three ports cannot be obtained, the whole wifiHttpInfo block is
            // dropped, so the server never receives a partial set of endpoints.
            if (clientStatus.wifiHttpInfo.callPortNumber == -1
                    || clientStatus.wifiHttpInfo.smsPortNumber == -1
                    || clientStatus.wifiHttpInfo.appNotificationsPortNumber == -1) {
                clientStatus.wifiHttpInfo = null;
            }
        }
        if (clientStatus.wifiHttpInfo != null) {
            XlLog.d(SUB_TAG, "putClientStatus: " + clientStatus.wifiHttpInfo.ipAddress);
        }

        // Sends without letting the socket helper switch Bluetooth on.
        return putClientStatus(clientStatus, false, clientStatusInfo);
    }
    public ControlResult putClientStatus(boolean isSucceeded) {
            // Success passes a fresh ClientStatusInfo only so the response gets parsed; the filled
            // object is not returned. Failure passes null, which skips parsing.
            return (isSucceeded) ?
                    putClientStatus(isSucceeded, 0, new ClientStatusInfo())
                    :
                    putClientStatus(isSucceeded, 0, null);
    }

    /**
     * Gets the status of the server.
     *
     * @return the result.
     */
    public ControlResult getServerStatus() {
        XlLog.d(SUB_TAG, "getServerStatus");
        ControlResult result = ControlResult.SUCCEEDED;
        mGetServerStatusOngoing = true;

        // Refused while a connect or disconnect is running, because both of those exchange status
        // with the server over the same link.
        if (!mConnecting && !mDisconnecting) {

            try {
                mIsCancelGetServerStatus.set(false);
                // A fresh socket is opened for each call and stored in mClient so a cancel can
                // close it. Bluetooth is not switched on automatically.
                mClient = BluetoothClient.getBluetoothClient(mTargetDevice,
                        XperiaLinkConstants.CONTROL_SERVICE_UUID, mContext);
                mClient.setAutoEnable(false);
                int ret = mClient.connect();
                if (ret != BluetoothClient.SUCCEEDED) {
                    // The finally block still runs on this early return, closing the socket and
                    // clearing the ongoing flag.
                    result = toControlResult(ret);
                    return result;
                }
                InputStream is = mClient.getInputStream();
                OutputStream os = mClient.getOutputStream();
                String requestMessage = MessageUtil.composeGetServerStatusRequest();
                XlLog.d(SUB_TAG, "request message: [" + requestMessage + "]");

                try {
                    os.write(requestMessage.getBytes("UTF-8"));
                    os.flush();

                    // Reads the HTTP response on to its announced length. A first read that
                    // returns -1 is handled as an I/O error.
                    byte[] respMessageBytes = new byte[2024];
                    // Blocks until the server answers. Closing mClient from cancelGetServerStatus
                    // makes this call throw IOException.
                    int readlen = is.read(respMessageBytes);
                    XlLog.d(SUB_TAG, "readlen : " + readlen);
                    if (readlen < 0) {
                        throw new IOException("connection closed");
                    }
                    String responseMessage = HttpReq.readWhole(is, respMessageBytes, readlen);
                    XlLog.d(SUB_TAG, "response message: [" + responseMessage + "]");

                    HttpResp httpResp = HttpResp.parse(new BufferedReader(new StringReader(responseMessage)));
                    if (httpResp == null) {
                        result = ControlResult.INVALID_MESSAGE_RECEIVED;
                        XlLog.w("received invalid response to get server status");
                        return result;
                    }
                    // These three codes end with OTHER_ERROR; any other code, 200 or not, goes on
                    // to decryption.
                    if (httpResp.statusCode == 500 || httpResp.statusCode == 403 || httpResp.statusCode == 400) {
                        result = ControlResult.OTHER_ERROR;
                        XlLog.w("failed to get server status with invalid status code: " + httpResp.statusCode);
                        return result;
                    } else {
                        // The body is decrypted with the shared key before it is parsed as JSON;
                        // malformed JSON surfaces as the JsonSyntaxException caught below.
                        String decryptedBody = CipherUtil.getCipherStringForControlMessage(
                                Cipher.DECRYPT_MODE, mSecretKey, httpResp.body);
                        XlLog.d(SUB_TAG, "  control message resp received");
                        ServerStatus resp = mGson.fromJson(decryptedBody, ServerStatus.class);
                        // A null parse result is reported as an invalid message, and the listener
                        // is not called.
                        if (resp == null) {
                            result = ControlResult.INVALID_MESSAGE_RECEIVED;
                            return result;
                        }
                        if (mOnListener != null) {
                            mOnListener.onGetServerStatus(mTargetDevice, resp);
                        }

                        result = ControlResult.SUCCEEDED;
                    }
                } catch (IOException e) {
                    // The cancel flag tells a socket closed on purpose apart from a real I/O
                    // failure, which is reported as a Bluetooth timeout.
                    if (mIsCancelGetServerStatus.get()) {
                        XlLog.d(SUB_TAG, "canceled bluetooth connection", e);
                        result = ControlResult.CANCELED;
                        mClient = null;
                        return result;
                    } else {
                        XlLog.w("bluetooth I/O error", e);
                        result = ControlResult.BLUETOOTH_CONNECT_TIMEOUT;
                        return result;
                    }
                } catch (JsonSyntaxException e) {
                    XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                    result = ControlResult.OTHER_ERROR;
                    return result;
                }
            } finally {
                XlLog.d(SUB_TAG, "getServerStatus: exiting...");
                if (mClient != null) {
                    mClient.close();
                }
                mClient = null;
                mGetServerStatusOngoing = false;
            }
        } else {
            result = ControlResult.OTHER_ERROR;
        }

        return result;
    }

    /**
     * Cancels getting the remote settings from the target server.
     */
    public void cancelGetServerStatus() {
        XlLog.d(SUB_TAG, "cancelGetServerStatus: " + mGetServerStatusOngoing);
        if (mGetServerStatusOngoing) {
            // The flag is set before the socket is closed because the reader thread checks it as
            // soon as the close makes its read fail.
            mIsCancelGetServerStatus.set(true);
            if (mClient != null) {
                mClient.close();
            }
            // Also grants one more keep-alive step. Example: with the counter at 1, a cancel
            // raises it to 2, so the next reduceKeepAliveCounter call does not disconnect.
            mKeepAliveCounter++;
        }
    }

    /**
     * Gets the target device address.
     *
     * @return the target device address
     */
    public String getTargetDevice() {
        XlLog.d(SUB_TAG, "getTargetDevice: " + mTargetDevice);
        return mTargetDevice;
    }

    /**
     * Sets the listener that receives notifications the control client.
     *
     * @param listener the listener
     */
    public void setOnListener(OnListener listener) {
        // Must be set before connect or putClientStatus is used, because
        // isScreenMirroringSupported and onUpdateBtNapPresent are called on it without a null
        // check.
        mOnListener = listener;
    }

    /**
     * Sets the whether Wi-Fi was enabled before.
     *
     * @param wasEnabled the result
     */
    public void setWasWifiEnabled(boolean wasEnabled) {
        // Overrides the state captured by connect; it decides whether teardown switches Wi-Fi off.
        mWasWifiEnabled = wasEnabled;
    }

    /**
     * Resets the counter.
     */
    public void resetKeepAliveCounter() {
        XlLog.d(SUB_TAG, "resetKeepAliveCounter: from " + mKeepAliveCounter
                + " to 5");

        mKeepAliveCounter = 5;
    }

    /**
     * Reduces the counter.
     *
     * @return false if the counter is reached to zero.
     */
    public boolean reduceKeepAliveCounter() {
        XlLog.d(SUB_TAG, "reduceKeepAliveCounter: from " + mKeepAliveCounter + " to " + (mKeepAliveCounter - 1));

        boolean ret = true;
        mKeepAliveCounter--;
        // Example: starting from the reset value 5, the fifth call without a reset reaches 0. It
        // then resets the counter to 5, starts a disconnect and returns false.
        if (mKeepAliveCounter == 0) {
            resetKeepAliveCounter();
            disconnect();
            ret = false;
        }

        return ret;
    }

    /**
     * Disables all configured Wi-Fi networks and remembers the one that is currently connected.
     */
    public void disableAllWiFiNetwork() {
        XlLog.d(SUB_TAG, "disableAllWiFiNetwork");
        List<WifiConfiguration> currentConfigs = mWifiManager.getConfiguredNetworks();

        if (currentConfigs != null) {
            for (WifiConfiguration currentConfig : currentConfigs) {
                XlLog.d(SUB_TAG, "configured ssid: " + currentConfig.SSID);
                // Every configured network is disabled here and re-enabled later by
                // restoreNetwork. The one marked CURRENT is remembered so restoreNetwork can make
                // it the active network again.
                mWifiManager.disableNetwork(currentConfig.networkId);
                if (currentConfig.status == WifiConfiguration.Status.CURRENT) {
                    // If no network is current, the id remembered by an earlier call is kept.
                    mWifiCurrentNetworkId = currentConfig.networkId;
                }
            }
        }
    }

    /**
     * Maps a result to the numeric code sent with a failed client status. Results without their
     * own branch, for example BLUETOOTH_NOT_AVAILABLE or
     * WIFI_CONNECT_TIMEOUT_BY_AUTHENTICATION_ERROR, send 65535. SUCCEEDED sends nothing.
     */
    private void putClientErrorStatus(ControlResult controlResult) {
        XlLog.d(SUB_TAG, "putClientErrorStatus: " + controlResult);
        int errorCode;
        if (controlResult == ControlResult.SUCCEEDED) {
            XlLog.w("invalid operation to put error status");

        } else if (controlResult == ControlResult.WIFI_NOT_AVAILABLE) {
            errorCode = 257;
            putClientStatus(false, errorCode, null);

        } else if (controlResult == ControlResult.WIFI_SSID_NOT_FOUND) {
            errorCode = 258;
            putClientStatus(false, errorCode, null);

        } else if (controlResult == ControlResult.WIFI_CONNECT_TIMEOUT) {
            errorCode = 259;
            putClientStatus(false, errorCode, null);

        } else if (controlResult == ControlResult.CANCELED) {
            errorCode = 65281;
            putClientStatus(false, errorCode, null);

        } else if (controlResult == ControlResult.BLUETOOTH_PAIRING_FAILED) {
            errorCode = 513;
            putClientStatus(false, errorCode, null);

        } else {
            errorCode = 65535;
            putClientStatus(false, errorCode, null);
        }
    }

    private ControlResult putClientStatus(ClientStatus clientStatus, boolean enableBt, ClientStatusInfo clientStatusInfo) {
        XlLog.d(SUB_TAG, "putClientStatus: " + clientStatus.connected + " : thread=" + Thread.currentThread().getId());
        ControlResult result = ControlResult.SUCCEEDED;
        BluetoothClient client = null;

        try {
            // Each exchange opens its own Bluetooth connection, closed in the finally block;
            // enableBt decides whether the socket helper may switch Bluetooth on.
            client = BluetoothClient.getBluetoothClient(mTargetDevice, XperiaLinkConstants.CONTROL_SERVICE_UUID,
                    mContext);
            client.setAutoEnable(enableBt);
            int ret = client.connect();
            if (ret != BluetoothClient.SUCCEEDED) {
                // Closed and nulled here so the finally block does not close it a second time.
                client.close();
                client = null;
                result = toControlResult(ret);
                return result;
            }

            InputStream is = client.getInputStream();
            OutputStream os = client.getOutputStream();
            String requestMessage = MessageUtil.composePutClientStatusRequest(clientStatus, mSecretKey);
            XlLog.d(SUB_TAG, "request message: [" + requestMessage + "]");

            try {
                os.write(requestMessage.getBytes("UTF-8"));
                os.flush();

                byte[] respMessageBytes = new byte[2024];
                int readlen = is.read(respMessageBytes);
                if (readlen < 0) {
                    throw new IOException("connection closed");
                }
                String responseMessage = HttpReq.readWhole(is, respMessageBytes, readlen);
                XlLog.d(SUB_TAG, "response message: [" + responseMessage + "]");

                HttpResp httpResp = HttpResp.parse(new BufferedReader(new StringReader(responseMessage)));
                if (httpResp == null) {
                    result = ControlResult.INVALID_MESSAGE_RECEIVED;
                    XlLog.w("received invalid response to put client status");
                    return result;
                }
                // Unlike getServerStatus, a 403 is reported separately as NOT_PAIRED_DEVICE.
                if (httpResp.statusCode == 500 || httpResp.statusCode == 400) {
                    result = ControlResult.OTHER_ERROR;
                    XlLog.w("failed to put client status with invalid status code: " + httpResp.statusCode);
                    return result;
                } else if (httpResp.statusCode == 403) {
                    result = ControlResult.NOT_PAIRED_DEVICE;
                    XlLog.w("failed to put server status due to not paired server" + httpResp.statusCode);
                    return result;
                } else {
                    XlLog.d(SUB_TAG, "clientStatus.connected: "
                            + clientStatus.connected);
                    XlLog.d(SUB_TAG, "httpResp.headers: "
                            + httpResp.headers);

                    // The body is read only for a connected report; a disconnect report ends with
                    // SUCCEEDED without parsing anything.
                    if (httpResp.headers != null && clientStatus.connected) {
                        mVersion = httpResp.headers.get("PXL-Version");
                        XlLog.d(SUB_TAG, "version " + mVersion);
                        // Without a version header the body is not decrypted. The info object then
                        // keeps the status that was sent, with every port at -1 and no address.
                        if (mVersion == null || clientStatusInfo == null) {
                            if (clientStatusInfo != null) {
                                clientStatusInfo.clientStatus = clientStatus;
                                clientStatusInfo.clientStatusResp.ipAddress = null;
                                clientStatusInfo.clientStatusResp.callPortNumber = -1;
                                clientStatusInfo.clientStatusResp.smsPortNumber = -1;
                                clientStatusInfo.clientStatusResp.contactPortNumber = -1;
                                clientStatusInfo.clientStatusResp.wallpaperPortNumber = -1;
                                clientStatusInfo.clientStatusResp.appNotificationPortNumber = -1;
                            }
                        } else {
                            String decryptedBody = CipherUtil.getCipherStringForControlMessage(
                                    Cipher.DECRYPT_MODE, mSecretKey, httpResp.body);


                            ClientStatus clientStatusResponse = mGson.fromJson(decryptedBody, ClientStatus.class);
                                if (clientStatusResponse == null) {
                                    XlLog.d(SUB_TAG, "ControlResult.INVALID_MESSAGE_RECEIVED");
                                    result = ControlResult.INVALID_MESSAGE_RECEIVED;
                                    return result;
                                }

                                // A response without wifiHttpInfo leaves the info object unfilled
                                // but still counts as success.
                                if (clientStatusResponse.wifiHttpInfo != null) {
                                    // fall back to the Wi-Fi server address when the server sends none
                                    if (clientStatusResponse.wifiHttpInfo.ipAddress == null) {
                                        // The Bluetooth client is local to this call and closed in finally.
                                        clientStatusInfo.clientStatusResp.ipAddress = XperiaLinkUtility
                                                .getWifiServerAddress(mContext);
                                    } else {
                                        clientStatusInfo.clientStatusResp.ipAddress = clientStatusResponse.wifiHttpInfo.ipAddress;
                                    }
                                    XlLog.d(SUB_TAG, "Server's ip address: "
                                            + clientStatusInfo.clientStatusResp.ipAddress);

                                    clientStatusInfo.clientStatusResp.callPortNumber = clientStatusResponse.wifiHttpInfo.callPortNumber;
                                    clientStatusInfo.clientStatusResp.smsPortNumber = clientStatusResponse.wifiHttpInfo.smsPortNumber;
                                    clientStatusInfo.clientStatusResp.contactPortNumber = clientStatusResponse.wifiHttpInfo.contactPortNumber;
                                    clientStatusInfo.clientStatusResp.wallpaperPortNumber = clientStatusResponse.wifiHttpInfo.wallpaperPortNumber;
                                    clientStatusInfo.clientStatusResp.appNotificationPortNumber = clientStatusResponse.wifiHttpInfo.appNotificationsPortNumber;
                                    clientStatusInfo.clientStatus = clientStatus;

                                    XlLog.d(SUB_TAG, "Server's port number:");
                                    XlLog.d(SUB_TAG, "  call port number: "
                                            + clientStatusResponse.wifiHttpInfo.callPortNumber);
                                    XlLog.d(SUB_TAG, "  sms port number: "
                                            + clientStatusResponse.wifiHttpInfo.smsPortNumber);
                                    XlLog.d(SUB_TAG, "  contact port number: "
                                            + clientStatusResponse.wifiHttpInfo.contactPortNumber);
                                    XlLog.d(SUB_TAG, "  wallpaper port number: "
                                            + clientStatusResponse.wifiHttpInfo.wallpaperPortNumber);
                                    XlLog.d(SUB_TAG, "  app notification port number: "
                                            + clientStatusResponse.wifiHttpInfo.appNotificationsPortNumber);
                                } else {
                                    XlLog.d(SUB_TAG, "Server's is not available");
                                }
                        }
                    }

                    result = ControlResult.SUCCEEDED;
                }
            } catch (IOException e) {
                XlLog.w("bluetooth I/O error", e);
                result = ControlResult.BLUETOOTH_CONNECT_TIMEOUT;
                return result;
            } catch (JsonSyntaxException e) {
                XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                result = ControlResult.OTHER_ERROR;
                return result;
            }
        } finally {
            if (client != null) {
                client.close();
            }
            XlLog.d(SUB_TAG, "putClientStatus: exiting... : thread=" + Thread.currentThread().getId());
        }

        return result;
    }

    private ControlResult putServerStatus(ServerStatus serverStatus, boolean enableBt) {
        XlLog.d(SUB_TAG, "putServerStatus" + Thread.currentThread().getId());
        ControlResult result = ControlResult.SUCCEEDED;

        // Battery and permission are never sent, whatever the caller set.
        serverStatus.battery = null;
        serverStatus.permission = null;
        BluetoothClient client = null;

        try {
            client = BluetoothClient.getBluetoothClient(mTargetDevice, XperiaLinkConstants.CONTROL_SERVICE_UUID,
                    mContext);
            client.setAutoEnable(enableBt);
            int ret = client.connect();
            if (ret != BluetoothClient.SUCCEEDED) {
                client.close();
                client = null;
                result = toControlResult(ret);
                return result;
            }
            InputStream is = client.getInputStream();
            OutputStream os = client.getOutputStream();
            String requestMessage = MessageUtil.composePutServerStatusRequest(serverStatus, mSecretKey);
            XlLog.d(SUB_TAG, "request message: [" + requestMessage + "]");

            try {
                os.write(requestMessage.getBytes("UTF-8"));
                os.flush();

                byte[] respMessageBytes = new byte[2024];
                int readlen = is.read(respMessageBytes);
                if (readlen < 0) {
                    throw new IOException("connection closed");
                }
                String responseMessage = HttpReq.readWhole(is, respMessageBytes, readlen);
                XlLog.d(SUB_TAG, "response message: [" + responseMessage + "]");

                HttpResp httpResp = HttpResp.parse(new BufferedReader(new StringReader(responseMessage)));
                if (httpResp == null) {
                    result = ControlResult.INVALID_MESSAGE_RECEIVED;
                    XlLog.w("received invalid response to put server status");
                    return result;
                }
                // Each rejection code has its own result: 500 tethering not available, 403 not
                // paired, 503 tethering not permitted, 400 other error. Any other code is handled
                // as success.
                if (httpResp.statusCode == 500) {
                    XlLog.w("failed to put server status due to internal server error" + httpResp.statusCode);
                    result = ControlResult.TETHERING_NOT_AVAILABLE;
                    return result;
                }
                if (httpResp.statusCode == 403) {
                    XlLog.w("failed to put server status due to not paired server" + httpResp.statusCode);
                    result = ControlResult.NOT_PAIRED_DEVICE;
                    return result;
                }
                if (httpResp.statusCode == 503) {
                    XlLog.w("failed to put server status due to remote internet access not permitted: "
                            + httpResp.statusCode);
                    result = ControlResult.TETHERING_NOT_PERMITTED;
                    return result;
                }
                if (httpResp.statusCode == 400) {
                    result = ControlResult.OTHER_ERROR;
                    XlLog.w("unexpected status code: " + httpResp.statusCode);
                    return result;
                }

                // Read from every accepted response, replacing the earlier value.
                mVersion = httpResp.headers.get("PXL-Version");
                XlLog.d(SUB_TAG, "mVersion " + mVersion);
                String decryptedBody = CipherUtil.getCipherStringForControlMessage(
                        Cipher.DECRYPT_MODE, mSecretKey, httpResp.body);
                XlLog.d(SUB_TAG, "  control message resp received");

                ServerStatus resp = mGson.fromJson(decryptedBody, ServerStatus.class);
                if (resp == null) {
                    result = ControlResult.INVALID_MESSAGE_RECEIVED;
                    return result;
                }

                // Selected response fields are copied into the caller's object, which makes
                // serverStatus an in/out parameter; connectors read the server's decisions, such
                // as btTetheringEnabled and the access point SSID and password, from it
                // afterwards. Fields not copied here, such as homeNetwork.clientSsid, keep what
                // the caller sent.
                serverStatus.homeNetwork.isAccessPointMatched = resp.homeNetwork.isAccessPointMatched;
                serverStatus.homeNetwork.serverHomeNetworkAllowed = resp.homeNetwork.serverHomeNetworkAllowed;

                serverStatus.bluetoothNetwork.btTetheringEnabled = resp.bluetoothNetwork.btTetheringEnabled;
                serverStatus.bluetoothNetwork.btTetheringSupported = resp.bluetoothNetwork.btTetheringSupported;
                serverStatus.bluetoothNetwork.btPairingNeededFromJBMR1Client = resp.bluetoothNetwork.btPairingNeededFromJBMR1Client;

                serverStatus.wifiNetwork.accessPointEnabled = resp.wifiNetwork.accessPointEnabled;
                serverStatus.wifiNetwork.accessPointSsid = resp.wifiNetwork.accessPointSsid;
                serverStatus.wifiNetwork.accessPointPassword = resp.wifiNetwork.accessPointPassword;

                serverStatus.feature.smsSupported = resp.feature.smsSupported;
                serverStatus.feature.callSupported = resp.feature.callSupported;
                serverStatus.feature.mirrorSupported = resp.feature.mirrorSupported;
                serverStatus.feature.notifSupported = resp.feature.notifSupported;

                XlLog.d(SUB_TAG, "btTetheringEnabled: " + serverStatus.bluetoothNetwork.btTetheringEnabled);
                XlLog.d(SUB_TAG, "accessPointEnabled: " + serverStatus.wifiNetwork.accessPointEnabled);
                XlLog.d(SUB_TAG, "accessPointSsid: " + serverStatus.wifiNetwork.accessPointSsid);
                // The password is logged only as a placeholder.
                XlLog.d(SUB_TAG, "accessPointPassword: "
                        + (serverStatus.wifiNetwork.accessPointPassword != null ? "<hidden>" : null));

                XlLog.d(SUB_TAG, "smsSupported: " + serverStatus.feature.smsSupported);
                XlLog.d(SUB_TAG, "callSupported: " + serverStatus.feature.callSupported);
                XlLog.d(SUB_TAG, "mirrorSupported: " + serverStatus.feature.mirrorSupported);
                XlLog.d(SUB_TAG, "notifSupported: " + serverStatus.feature.notifSupported);

                result = ControlResult.SUCCEEDED;
            } catch (IOException e) {
                XlLog.w("bluetooth I/O error", e);
                result = ControlResult.BLUETOOTH_CONNECT_TIMEOUT;
                return result;
            } catch (JsonSyntaxException e) {
                XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                result = ControlResult.OTHER_ERROR;
                return result;
            }
        } finally {
            if (client != null) {
                client.close();
            }
            XlLog.d(SUB_TAG, "putServerStatus: exiting... : thread=" + Thread.currentThread().getId());
        }

        return result;
    }

    /**
     * Translates a BluetoothClient connect code. Only NOT_AVAILABLE and the value 4 are mapped;
     * every other value leaves the SUCCEEDED default.
     */
    private ControlResult toControlResult(int btResult) {
        ControlResult controlResult = ControlResult.SUCCEEDED;
        if (btResult == BluetoothClient.NOT_AVAILABLE) {
            controlResult = ControlResult.BLUETOOTH_NOT_AVAILABLE;
        } else if (btResult == 4) {
            controlResult = ControlResult.BLUETOOTH_CONNECT_TIMEOUT;
        }

        return controlResult;
    }


    private ControlResult setWifiEnabled(boolean enabled) {
        XlLog.d(SUB_TAG, "setWifiEnabled: " + enabled);

        ControlResult result;

        // Wi-Fi state 1: disabled
        if ((enabled && mWifiManager.isWifiEnabled())
                || (!enabled && mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED)) {
            // already in the desired state
            result = ControlResult.SUCCEEDED;

        } else {
            // The platform call only starts the change. The wait below ends when WifiStateReceiver
            // sees the target state or after 15 s, and it can be woken early only while that
            // receiver is registered.
            if (mWifiManager.setWifiEnabled(enabled)) {

                synchronized (this) {
                    try {
                        if (enabled) {
                            mIsPendingEnableWifi = true;
                        } else {
                            mIsPendingDisableWifi = true;
                        }

                        // No wait happens for an enable that has already completed; a disable
                        // always waits.
                        if ((!mWifiManager.isWifiEnabled() && mIsPendingEnableWifi)
                                || mIsPendingDisableWifi) {
                            wait(WIFI_TOGGLE_PENDING_TIMEOUT);
                        }
                    } catch (InterruptedException e) {
                        XlLog.d(SUB_TAG, "interrupted toggling wifi", e);
                    }
                }
            }
            // Both flags are cleared however the wait ended, so the receiver ignores a broadcast
            // that arrives too late.
            mIsPendingEnableWifi = false;
            mIsPendingDisableWifi = false;

            // The outcome is judged from the actual Wi-Fi state, so a timed-out wait still
            // succeeds if the change completed. A rejected platform call also lands here directly.
            if ((enabled && mWifiManager.isWifiEnabled())
                    || (!enabled && mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED)) {
                result = ControlResult.SUCCEEDED;

            } else {
                result = ControlResult.WIFI_NOT_AVAILABLE;
                XlLog.w("fail to enable Wi-Fi");
            }
        }
        return result;
    }

    private void wifiRestart() {
        XlLog.d(SUB_TAG, "wifiRestart");
        synchronized (mLockObject) {
            // The receiver stays registered for the whole toggle so both setWifiEnabled waits can
            // be woken early.
            if (mReceiver == null) {
                mReceiver = new WifiStateReceiver();
                mContext.registerReceiver(mReceiver, mIntentFilter);
            }
        }

        // The enable runs only when the disable was confirmed.
        ControlResult result = setWifiEnabled(false);
        if (result == ControlResult.SUCCEEDED) {
            setWifiEnabled(true);
        }
        synchronized (mLockObject) {
            if (mReceiver != null) {
                try {
                    mContext.unregisterReceiver(mReceiver);
                } catch (IllegalArgumentException e) {
                    if (!e.getMessage().contains("Receiver not registered")) {
                        mReceiver = null;
                        throw e;
                    } else {
                        XlLog.w("xperia link service is already dead");
                    }
                }
                mReceiver = null;
            }
        }
    }

    private ControlResult connectToWifiAp(String ssid, String password) {
        XlLog.d(SUB_TAG, "connectToWifiAp: " + ssid);

        ControlResult result;

        if (!mWifiManager.isWifiEnabled()) {
            result = ControlResult.WIFI_NOT_AVAILABLE;
            XlLog.w("Wi-Fi is not enabled");

        } else {
            // Kept for the scan-result check in WifiStateReceiver.
            mSsid = ssid;
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // Wi-Fi configurations hold the SSID and passphrase in double quotes, and the quoted
            // form is what gets compared with the configured SSIDs below.
            wifiConfig.SSID = "\"" + ssid + "\"";

            // With a password the network is set up for WPA or WPA2 with a pre-shared key, using
            // TKIP or CCMP; without one it is an open network.
            if (password != null) {
                wifiConfig.preSharedKey = "\"" + password + "\"";

                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            } else {
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }

            mExistConfiguredWifi = false;
            List<WifiConfiguration> currentConfigs = mWifiManager.getConfiguredNetworks();
            if (currentConfigs != null) {
                for (WifiConfiguration currentConfig : currentConfigs) {
                    // Only the first configuration with the same SSID is used. If it is already
                    // the current network, the method returns at once without waiting.
                    if (wifiConfig.SSID.equals(currentConfig.SSID)) {
                        mExistConfiguredWifi = true;
                        mNetworkId = currentConfig.networkId;

                        XlLog.d(SUB_TAG, "status: " + currentConfig.status);

                        if (currentConfig.status == WifiConfiguration.Status.CURRENT) {
                            result = ControlResult.SUCCEEDED;
                            return result;
                        }
                        break;
                    }
                }
            }
            // A new configuration is added only when none matched. On API levels above KITKAT all
            // networks are disabled first, which also records the current one for restoreNetwork.
            if (!mExistConfiguredWifi) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    disableAllWiFiNetwork();
                }
                // addNetwork returns -1 on failure, which is handled at the end.
                mNetworkId = mWifiManager.addNetwork(wifiConfig);
            }
            XlLog.d(SUB_TAG, "mNetworkId : " + mNetworkId);
            if (mNetworkId != -1) {
                // Enabling with true disables every other configured network, so the device
                // associates with this one.
                if (mWifiManager.enableNetwork(mNetworkId, true)) {
                    XlLog.d(SUB_TAG, "connect to the client's access point: " + mNetworkId);

                    synchronized (this) {
                        try {
                            mIsPendingConnectWifi = true;
                            // Waits up to 60 s. WifiStateReceiver wakes it early when mNetworkId
                            // reports connected, or when Wi-Fi goes to the disabled or unknown
                            // state.
                            wait(WIFI_NETWORK_UPDATE_PENDING_TIMEOUT);
                        } catch (InterruptedException e) {
                            result = ControlResult.OTHER_ERROR;
                            XlLog.w("interrupted connect to server", e);
                            mIsPendingConnectWifi = false;
                            return result;
                        }
                    }

                    mIsPendingConnectWifi = false;
                    // Success requires the network info stored by the receiver to report
                    // connected.
                    if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
                        result = ControlResult.SUCCEEDED;
                        XlLog.d(SUB_TAG, "successfully connected to server");

                    } else {
                        XlLog.w("could not connect (timeout)");
                        // Deletes the configuration only if this call added it.
                        removeNetwork();

                        // A reused configuration that fails is reported as an
                        // authentication-related timeout, and a newly added one as a plain
                        // timeout.
                        if (mExistConfiguredWifi) {
                            result = ControlResult.WIFI_CONNECT_TIMEOUT_BY_AUTHENTICATION_ERROR;
                        } else {
                            result = ControlResult.WIFI_CONNECT_TIMEOUT;
                        }
                    }

                } else {

                    XlLog.w("failed to enable Wi-Fi network: " + mNetworkId);
                    removeNetwork();
                    result = ControlResult.WIFI_NOT_AVAILABLE;
                }

            } else {
                XlLog.w("failed to add Wi-Fi network configuration: "
                        + mNetworkId + " config: " + wifiConfig);
                result = ControlResult.WIFI_NOT_AVAILABLE;
            }
        }

        return result;
    }

    private ControlResult connectToBluetoothPan(String targetDevice) {
        XlLog.d(SUB_TAG, "connectToBluetoothPan: " + targetDevice);

        ControlResult result;
        boolean isConnect = false;

        // The address is matched as a substring of the text form of the connected-device list; a
        // match means PAN is already up.
        if (mBluetoothPanProfile.getConnectedDevices().toString().contains(targetDevice)) {
            result = ControlResult.SUCCEEDED;

        } else {
            // Any other PAN connection is dropped before connecting to the target.
            disconnectFromBluetoothPan();
            try {
                isConnect = mBluetoothPanProfile.connect(mBluetoothAdapter.getRemoteDevice(targetDevice));
            } catch (SecurityException e) {
                XlLog.d(SUB_TAG, "SecurityException : " + e);
                // Wakes any thread waiting on mBtObject before returning.
                synchronized (mBtObject) {
                    mBtObject.notifyAll();
                }
                result = ControlResult.BLUETOOTH_NOT_AVAILABLE;
                return result;
            }
            XlLog.d(SUB_TAG, "isConnect : " + isConnect);
            // Default result, kept if every IP poll below fails.
            result = ControlResult.BLUETOOTH_NOT_AVAILABLE;
            if (isConnect) {

                synchronized (mBtObject) {
                    try {
                        mIsPendingConnectBt = true;
                        // Waits up to 20 s; BtPanStateReceiver wakes it on the connected state.
                        // The profile state is queried afterwards either way, so a timed-out wait
                        // can still succeed.
                        mBtObject.wait(BT_TETHERING_UPDATE_PENDING_TIMEOUT);
                    } catch (InterruptedException e) {
                        result = ControlResult.OTHER_ERROR;
                        XlLog.w("interrupted connect to server", e);
                        mIsPendingConnectBt = false;
                        return result;
                    }
                }

                mIsPendingConnectBt = false;
                // profile state 2: connected
                if (mBluetoothPanProfile.getConnectionState(mBluetoothAdapter.getRemoteDevice(targetDevice)) == 2) {
                    NetworkInfo networkInfo;

                    // Polls up to 20 times, 500 ms apart, about 10 s in all, until a client
                    // address exists and the Bluetooth network is either connected or not
                    // reported. An interrupt during a sleep does not end the loop.
                    int retry = BT_TETHERING_UPDATE_IP_ADDRESS_RETRY_COUNT;

                    while (retry > 0) {
                        try {
                            Thread.sleep(BT_TETHERING_UPDATE_IP_ADDRESS_INTERVAL_TIME);
                        } catch (InterruptedException e) {
                        }
                        // network type 7: Bluetooth
                        networkInfo = ConnectivityManagerEx.getConnectivityManagerEx(mContext).getNetworkInfo(7);
                        if (XperiaLinkUtility.getClientIpAddress(mCurrentConnectionMode,
                                mContext) != null) {
                            // A missing network info entry is accepted as connected as long as an
                            // address is present.
                            if (networkInfo == null) {
                                result = ControlResult.SUCCEEDED;
                                XlLog.d(SUB_TAG, "Bluetooth PAN Connected");
                                break;
                            } else if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                                result = ControlResult.SUCCEEDED;
                                XlLog.d(SUB_TAG, "Bluetooth PAN Connected");
                                break;
                            } else {
                                XlLog.d(SUB_TAG, "retry : network state is : " + networkInfo.getState());
                                retry--;
                            }
                        } else {
                            XlLog.d(SUB_TAG, "retry : ip address is null ");
                            retry--;
                        }
                    }
                } else {
                    result = ControlResult.BLUETOOTH_CONNECT_TIMEOUT;
                    XlLog.d(SUB_TAG, "Bluetooth PAN unConnected");
                }
            } else {
                XlLog.w("failed to enable Bluetooth PAN network");
                result = ControlResult.BLUETOOTH_NOT_AVAILABLE;
            }
        }
        return result;
    }

    private boolean mIsDisconnectedFromWifiAp = false;

    private void disconnectFromWifiAp() {
        XlLog.d(SUB_TAG, "disconnectFromWifiAp: " + mNetworkId);

        // One-shot guard: once set, this flag is cleared only when a new connect starts, so later
        // calls before then do nothing.
        if (!mIsDisconnectedFromWifiAp) {
            mIsDisconnectedFromWifiAp = true;
            boolean shouldWifiRestart = false;

            // Only a network chosen during this connect is dropped. On LOLLIPOP, on devices that
            // fail the utility's device check, Wi-Fi is restarted afterwards.
            if (mNetworkId != -1) {
                mWifiManager.disableNetwork(mNetworkId);
                removeNetwork();
                if (!XperiaLinkUtility.isXperia(mContext)) {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                        shouldWifiRestart = true;
                    }
                }
            }

            // Networks disabled for the tethered link are re-enabled before any change to Wi-Fi
            // power.
            restoreNetwork();

            // If Wi-Fi was off when connect began, it is switched off again and the restart is
            // skipped. This call does not wait for confirmation.
            if (!mWasWifiEnabled) {
                shouldWifiRestart = false;
                mWifiManager.setWifiEnabled(false);
            }

            if (shouldWifiRestart) {
                wifiRestart();
            }
        }
    }

    private void disconnectFromBluetoothPan() {
        XlLog.d(SUB_TAG, "disconnectFromBluetoothPan");
        // Disconnects every connected PAN device, not only the target, and does nothing on devices
        // the utility reports as lacking support.
        if (XperiaLinkUtility.isXlBtTetheringSupportedDevice(mContext)) {
            List<BluetoothDeviceEx> bluetoothDevices = mBluetoothPanProfile.getConnectedDevices();
            if (bluetoothDevices != null) {
                for (BluetoothDeviceEx bluetoothDevice : bluetoothDevices) {
                    mBluetoothPanProfile.disconnect(bluetoothDevice);
                }
            }
        }
    }

    private void removeNetwork() {
        // Configurations that existed before connect are left alone; only one added by
        // connectToWifiAp is deleted.
        if (mExistConfiguredWifi == false) {
            mWifiManager.removeNetwork(mNetworkId);
        }
    }

    private boolean isPairedDevice(String targetDevice) {
        XlLog.d(SUB_TAG, "isPairedDevice : " + targetDevice);
        boolean ret = false;
        // Exact, case-sensitive comparison against the bonded set; a null or empty set gives
        // false.
        Set<BluetoothDeviceEx> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices != null && pairedDevices.size() != 0) {
            for (BluetoothDeviceEx device : pairedDevices) {
                if (device.getAddress().equals(targetDevice)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    private boolean isBtPairingNeededDevice(boolean isJBMR1BtPairingNeededDevice) {
        boolean isNeeded;

        // When the utility reports that pairing is needed on this device, the answer is whether
        // the server is not yet bonded. Otherwise the caller's flag decides: ConnectThread.run
        // passes false, and pairing passes the server's reply.
        if (XperiaLinkUtility.isBtPairingNeeded()) {
            isNeeded = (!isPairedDevice(mTargetDevice));
        } else {
            isNeeded = isJBMR1BtPairingNeededDevice;
        }

        return isNeeded;
    }

    /**
     * Network that was current when disableAllWiFiNetwork last found one; -1 until then.
     */
    private int mWifiCurrentNetworkId = -1;

    private void restoreNetwork() {
        XlLog.d(SUB_TAG, "restoreNetwork");
        int networkId = -1;
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration configured : configuredNetworks) {
                // The current network is skipped, and every other configuration is re-enabled.
                if (configured.status == WifiConfiguration.Status.CURRENT) {
                    continue;
                }

                // Above KITKAT each enable also disables the others, so after the loop only the
                // last one enabled is active; networkId records which one that is.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    mWifiManager.enableNetwork(configured.networkId, true);
                    networkId = configured.networkId;
                } else {
                    mWifiManager.enableNetwork(configured.networkId, false);
                }

            }
            XlLog.d(SUB_TAG, "networkId : " + networkId
                    + " mWifiCurrentNetworkId : " + mWifiCurrentNetworkId);

            // revert to the previously connected network
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
                    && mWifiCurrentNetworkId != -1
                    && networkId != mWifiCurrentNetworkId) {
                // Example: with configurations 3 and 5 and 3 remembered, the loop leaves 5 active,
                // so 3 is enabled again with the others disabled to make it the active network.
                mWifiManager.enableNetwork(mWifiCurrentNetworkId, true);
            }
        }
    }

    /**
     * Runs one connection attempt on its own thread. mmCancel, set by interrupt, is checked
     * between steps so a cancel ends the chain with CANCELED.
     */
    private class ConnectThread extends Thread {

        private boolean mmCancel = false;
        private String mmSsid = null;
        /**
         * Requested mode, rewritten by the connectors as they fall back: 0 for Bluetooth
         * tethering, 1 for Wi-Fi tethering.
         */
        private int mmConnectionMode = 1;
        private boolean mmIsHomeNetworkAllowed = false;
        private boolean mmIsBtTetheringSupported = false;
        private boolean mmIsBtNapPresent = false;
        /**
         * Pairing-request receiver, registered only on JELLY_BEAN_MR1 and lower.
         */
        private BluetoothDeviceStateReceiver mmBtDeviceReceiver = null;

        public ConnectThread(int connectionMode, boolean isHomeNetworkAllowed,
                boolean isBtTetheringSupported, boolean isBtNapPresent) {
            super("ControlClient#ConnectThread");
            XlLog.d(SUB_TAG, "ConnectThread");
            mmConnectionMode = connectionMode;
            mmIsHomeNetworkAllowed = isHomeNetworkAllowed;
            mmIsBtTetheringSupported = isBtTetheringSupported;
            mmIsBtNapPresent = isBtNapPresent;
        }

        @Override
        public void interrupt() {
            XlLog.d(SUB_TAG, "ConnectThread interrupt");
            // The flag is set before the pairing cancel and the thread interrupt, so any step that
            // wakes up sees it.
            mmCancel = true;
            if (mPairingClient != null) {
                mPairingClient.cancelPairing();
            }
            super.interrupt();
        }

        @Override
        public void run() {

            BtPanConnector btPanConnector = new BtPanConnector();
            HomeConnector homeConnector = new HomeConnector();
            WifiConnector wifiConnector = new WifiConnector();

            Connector connector;
            // Order of attempts: when pairing is needed, PAN first, then home network, then Wi-Fi;
            // otherwise home network, then PAN, then Wi-Fi. setNext returns its argument, so the
            // chained calls link each connector to the next.
            if (isBtPairingNeededDevice(false)) {
                XlLog.d(SUB_TAG, "connector = btPanConnector");
                connector = btPanConnector;
                connector.setNext(homeConnector)
                         .setNext(wifiConnector);
            } else {
                XlLog.d(SUB_TAG, "connector = homeConnector");
                connector = homeConnector;
                connector.setNext(btPanConnector)
                         .setNext(wifiConnector);
            }

            // Runs the whole chain synchronously. Each connector either connects, reports an error
            // or hands on to the next.
            connector.connect();
            // Cleared only after the chain finishes, so connect calls made during the attempt are
            // ignored.
            mConnecting = false;
            XlLog.d(SUB_TAG, "ConnectThread#run: exit");
        }

        private ControlResult connectToWiFi(ServerStatus serverStatus) {

            // Any PAN connection is dropped before Wi-Fi is switched on.
            disconnectFromBluetoothPan();

            ControlResult result = setWifiEnabled(true);

            // A cancel that arrives while Wi-Fi is being enabled takes precedence over the enable
            // result.
            if (mmCancel) {
                result = ControlResult.CANCELED;
            } else if (result == ControlResult.SUCCEEDED) {
                // SSID and password come from the server reply that putServerStatus copied into
                // serverStatus.
                result = result == ControlResult.SUCCEEDED ?
                        connectToWifiAp(
                                serverStatus.wifiNetwork.accessPointSsid,
                                serverStatus.wifiNetwork.accessPointPassword) :
                               result;

                // Stored quoted, in the form Wi-Fi configurations use, and later reported as the
                // ssid in ClientStatusResp.
                mmSsid = "\"" + serverStatus.wifiNetwork.accessPointSsid + "\"";
            }
            return result;
        }

        private void handleError(ControlResult result) {
            // Both data paths are torn down first. The server then gets an error status only for
            // the results listed below; NOT_PAIRED_DEVICE, INVALID_MESSAGE_RECEIVED and the
            // tethering results reach the listener only.
            disconnectFromWifiAp();
            disconnectFromBluetoothPan();

            if (result == ControlResult.CANCELED
                || result == ControlResult.WIFI_NOT_AVAILABLE
                || result == ControlResult.WIFI_SSID_NOT_FOUND
                || result == ControlResult.WIFI_CONNECT_TIMEOUT
                || result == ControlResult.WIFI_CONNECT_TIMEOUT_BY_AUTHENTICATION_ERROR
                || result == ControlResult.BLUETOOTH_NOT_AVAILABLE
                || result == ControlResult.BLUETOOTH_CONNECT_TIMEOUT
                || result == ControlResult.BLUETOOTH_PAIRING_FAILED
                || result == ControlResult.OTHER_ERROR) {
                putClientErrorStatus(result);
            }

            mBluetoothPanProfile.closeProfileProxy();

            if (mOnListener != null) {
                mOnListener.onError(mTargetDevice, result);
            }
        }

        /**
         * One link in the chain. canConnect asks the server and returns true to take the attempt.
         * A false result with mmmResult BLUETOOTH_PAIRING_FAILED or CANCELED ends the chain with
         * an error; any other false result passes to next.
         */
        private abstract class Connector {

            /**
             * Status exchanged with the server and filled in place by putServerStatus.
             */
            protected ServerStatus mmmServerStatus;
            /**
             * Outcome of the latest step, read by connect and doConnect.
             */
            protected ControlResult mmmResult = ControlResult.SUCCEEDED;
            private Connector next;

            public void connect() {
                if (canConnect()) {
                    // A cancel recorded during canConnect is reported instead of connecting.
                    if (mmmResult == ControlResult.CANCELED) {
                        handleError(mmmResult);
                    } else {
                        doConnect();
                    }
                } else if (mmmResult == ControlResult.BLUETOOTH_PAIRING_FAILED
                        || mmmResult == ControlResult.CANCELED) {
                    handleError(mmmResult);
                } else {
                    // next is null for the last connector. WifiConnector ends both chains and
                    // never returns false, so this line is not reached from it.
                    next.connect();
                }
            }

            public Connector setNext(Connector connector) {
                next = connector;
                return connector;
            }

            protected abstract boolean canConnect();

            protected abstract void doConnect();
        }

        private class BtPanConnector extends Connector {

            protected boolean canConnect() {
                XlLog.d(SUB_TAG, "BtPanConnector canConnect");

                boolean isNext = false;
                mmmServerStatus = new ServerStatus();

                mmmServerStatus.bluetoothNetwork.btTetheringSupported = mmIsBtTetheringSupported;

                // Tried only when mode 0 was requested, the caller reported tethering support, and
                // the utility reports this device as supporting it.
                if (mmConnectionMode == 0
                        && mmmServerStatus.bluetoothNetwork.btTetheringSupported == true
                        && XperiaLinkUtility.isXlBtTetheringSupportedDevice(mContext)) {
                    // Asks the server to switch Bluetooth tethering on.
                    mmmServerStatus.bluetoothNetwork.btTetheringEnabled = true;

                    mmmServerStatus.battery = null;

                    isNext = checkbtTetheringEnabled();
                    if (isNext) {
                        isNext = pairing();
                    }
                }

                // On any refusal the mode falls back to 1 and the PAN receiver, if registered, is
                // removed; the next connectors then see mode 1.
                if (!isNext) {
                    mmConnectionMode = 1;
                    synchronized (mLockObject) {
                        if (mBtPanReceiver != null) {
                            try {
                                mContext.unregisterReceiver(mBtPanReceiver);
                            } catch (IllegalArgumentException e) {
                                if (!e.getMessage().contains("Receiver not registered")) {
                                    mBtPanReceiver = null;
                                    throw e;
                                } else {
                                    XlLog.w("xperia link service is already dead");
                                }
                            }
                            mBtPanReceiver = null;
                        }
                    }
                }
                return isNext;
            }

            protected void doConnect() {
                XlLog.d(SUB_TAG, "BtPanConnector doConnect");

                if (mmmResult != ControlResult.SUCCEEDED) {
                    handleError(mmmResult);
                } else {
                    mmmResult = connectToBluetoothPan(mTargetDevice);

                    // The auto-confirm pairing receiver registered in pairing is removed once the
                    // PAN attempt ends.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1
                            && mmBtDeviceReceiver != null) {
                        try {
                            mContext.unregisterReceiver(mmBtDeviceReceiver);
                        } catch (IllegalArgumentException e) {
                            if (!e.getMessage().contains("Receiver not registered")) {
                                mmBtDeviceReceiver = null;
                                throw e;
                            } else {
                                XlLog.w("xperia link service is already dead");
                            }
                        }
                        mmBtDeviceReceiver = null;
                    }

                    if (mmmResult == ControlResult.SUCCEEDED) {
                        ClientStatusInfo clientStatusInfo = new ClientStatusInfo();

                        if (mOnListener != null) {
                            // The first update comes before the server is told, carrying an empty
                            // info object that putClientStatus then fills.
                            mOnListener.onStateUpdate(mTargetDevice, STATUS_CONNECTED_WIFI,
                                    clientStatusInfo, mVersion);
                        }

                        mmmResult = putClientStatus(true, 0, clientStatusInfo);

                        // A cancel during the status exchange overrides its result.
                        if (mmCancel) {
                            handleError(ControlResult.CANCELED);

                        } else {
                            if (mmmResult == ControlResult.SUCCEEDED) {
                                if (mOnListener != null) {
                                    // mmSsid holds whatever an earlier step stored; this connector
                                    // does not set it.
                                    clientStatusInfo.clientStatusResp.ssid = mmSsid;
                                    mOnListener.onStateUpdate(mTargetDevice, STATUS_CONNECTED,
                                            clientStatusInfo, mVersion);
                                }
                            } else {
                                handleError(mmmResult);
                            }
                        }

                    } else {
                        handleError(mmmResult);
                    }

                    // The PAN receiver is removed on both the success and the failure path.
                    synchronized (mLockObject) {
                        if (mBtPanReceiver != null) {
                            try {
                                mContext.unregisterReceiver(mBtPanReceiver);
                            } catch (IllegalArgumentException e) {
                                if (!e.getMessage().contains("Receiver not registered")) {
                                    mBtPanReceiver = null;
                                    throw e;
                                } else {
                                    XlLog.w("xperia link service is already dead");
                                }
                            }
                            mBtPanReceiver = null;
                        }
                    }
                }
            }

            private boolean checkbtTetheringEnabled() {
                XlLog.d(SUB_TAG, "BtPanConnector checkbtTetheringEnabled");

                boolean isNext = false;

                // Bluetooth may be switched on for this exchange; the server's answer lands in
                // mmmServerStatus.
                mmmResult = putServerStatus(mmmServerStatus, true);
                if (mmmResult == ControlResult.SUCCEEDED) {
                    // Without NAP, the supported flag is set back to the caller's value before it
                    // is reported.
                    if (!mmIsBtNapPresent) {
                        mmmServerStatus.bluetoothNetwork.btTetheringSupported
                                = mmIsBtTetheringSupported;
                    }

                    // Only a server that actually enabled tethering moves the client to mode 0.
                    // The PAN receiver is registered here so the later connect wait can be woken.
                    if (mmmServerStatus.bluetoothNetwork.btTetheringEnabled) {
                        mCurrentConnectionMode = 0;
                        mmConnectionMode = 0;
                        synchronized (mLockObject) {
                            if (mBtPanReceiver == null) {
                                mBtPanReceiver = new BtPanStateReceiver();
                                mContext.registerReceiver(
                                        mBtPanReceiver, mBluetoothIntentFilter);
                            }
                        }

                        isNext = true;
                    }

                    // The listener hears the server's reply even when tethering stays off.
                    if (mOnListener != null) {
                        mOnListener.onPutServerStatusResultUpdate(mTargetDevice,
                                mmConnectionMode, mCurrentConnectionMode, mmmServerStatus);
                    }
                }

                // A cancel overrides success and makes canConnect end the chain.
                if (mmCancel) {
                    mmmResult = ControlResult.CANCELED;
                    isNext = false;
                }

                return isNext;
            }

            private boolean pairing() {
                XlLog.d(SUB_TAG, "BtPanConnector pairing");

                boolean isNext = false;
                // Configured Wi-Fi networks are disabled, and the current one remembered, before
                // pairing and PAN.
                disableAllWiFiNetwork();

                if (isBtPairingNeededDevice(
                        mmmServerStatus.bluetoothNetwork.btPairingNeededFromJBMR1Client)) {
                    mPairingClient = PairingClient.getPairingClient(
                            mContext, mTargetDevice, mSecretKey);
                    // Blocks until pairing finishes; the field lets ConnectThread.interrupt cancel
                    // it in the meantime.
                    PairingClient.PairingResult ret = mPairingClient.executePairing();
                    mPairingClient = null;

                    // A CANCELED pairing is not treated as a failure here; the mmCancel check
                    // below decides.
                    if (ret != PairingClient.PairingResult.SUCCEEDED
                            && ret != PairingClient.PairingResult.CANCELED) {
                        mmmResult = ControlResult.BLUETOOTH_PAIRING_FAILED;
                        return isNext;
                    }
                }

                if (mmCancel) {
                    mmmResult = ControlResult.CANCELED;
                    isNext = false;

                } else {
                    BluetoothDeviceEx btDevice = mBluetoothAdapter.getRemoteDevice(mTargetDevice);
                    ParcelUuid[] uuid = btDevice.getUuids();
                    // When the remote UUIDs are known and lack NAP, the listener is told and PAN
                    // is skipped. When the UUIDs are null, PAN is tried anyway.
                    if (uuid != null && !BluetoothUuid.containsAnyUuid(uuid, new ParcelUuid[] {BluetoothUuid.NAP})) {
                        mOnListener.onUpdateBtNapPresent(mTargetDevice, false);
                        mmIsBtNapPresent = false;
                    } else {
                        // On JELLY_BEAN_MR1 and lower, a receiver confirms pairing requests from
                        // the server automatically during the PAN connect.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            IntentFilter btDeviceIntentFilter = new IntentFilter();
                            btDeviceIntentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
                            mmBtDeviceReceiver = new BluetoothDeviceStateReceiver(mTargetDevice);
                            mContext.registerReceiver(mmBtDeviceReceiver, btDeviceIntentFilter);
                        }
                        isNext = true;
                    }
                }
                return isNext;
            }
        }

        private class HomeConnector extends Connector {

            protected boolean canConnect() {
                XlLog.d(SUB_TAG, "HomeConnector canConnect");
                boolean isNext = false;
                mmmServerStatus = new ServerStatus();

                // accessPointEnabled is set in the request only when the mode is 1, either as
                // requested or after BtPanConnector fell back.
                if (mmConnectionMode == 1) {
                    mmmServerStatus.wifiNetwork.accessPointEnabled = true;
                }

                // Tried only when home-network use is allowed and this device is on Wi-Fi. The
                // client's SSID and the Wi-Fi server address go to the server, and the server
                // answers whether they match.
                if (mmIsHomeNetworkAllowed
                        && XperiaLinkUtility.isWifiNetworkConnected(mContext)) {
                    mmmServerStatus.homeNetwork.clientSsid
                            = XperiaLinkUtility.getCurrentSsid(mContext);
                    mmmServerStatus.homeNetwork.wifiServerIpAddress
                            = XperiaLinkUtility.getWifiServerAddress(mContext);
                    mmmServerStatus.battery = null;

                    mmmResult = putServerStatus(mmmServerStatus, true);
                    if (mmmResult == ControlResult.SUCCEEDED) {
                        if (!mmIsBtNapPresent) {
                            mmmServerStatus.bluetoothNetwork.btTetheringSupported = false;
                        }
                        // clientSsid is the value this client sent, since putServerStatus does not
                        // overwrite it. A match with a non-null SSID selects mode 2.
                        if (mmmServerStatus.homeNetwork.isAccessPointMatched
                                && mmmServerStatus.homeNetwork.clientSsid != null) {
                            mCurrentConnectionMode = 2;

                            isNext = true;
                        }
                        if (mOnListener != null) {
                            mOnListener.onPutServerStatusResultUpdate(mTargetDevice,
                                    mmConnectionMode, mCurrentConnectionMode, mmmServerStatus);
                        }
                    }
                }
                return isNext;
            }

            protected void doConnect() {
                XlLog.d(SUB_TAG, "HomeConnector doConnect");

                // Home mode needs no network change; the status exchange alone completes the
                // connect.
                if (mmmResult != ControlResult.SUCCEEDED) {
                    handleError(mmmResult);
                } else {
                    // The home SSID, as the utility returned it, is what the listener receives.
                    mmSsid = mmmServerStatus.homeNetwork.clientSsid;
                    if (mmmResult == ControlResult.SUCCEEDED) {

                        ClientStatusInfo clientStatusInfo = new ClientStatusInfo();

                        if (mOnListener != null) {
                            mOnListener.onStateUpdate(mTargetDevice, STATUS_CONNECTED_WIFI,
                                    clientStatusInfo, mVersion);
                        }

                        mmmResult = putClientStatus(true, 0, clientStatusInfo);

                        if (mmCancel) {
                            handleError(ControlResult.CANCELED);
                        } else {
                            if (mmmResult == ControlResult.SUCCEEDED) {
                                if (mOnListener != null) {
                                    clientStatusInfo.clientStatusResp.ssid = mmSsid;
                                    mOnListener
                                            .onStateUpdate(mTargetDevice, STATUS_CONNECTED,
                                                    clientStatusInfo, mVersion);
                                }
                            } else {
                                handleError(mmmResult);
                            }
                        }
                    } else {
                        handleError(mmmResult);
                    }
                }
            }
        }

        private class WifiConnector extends Connector {

            /**
             * Always takes the attempt, even when the server refused, so the refusal reaches
             * handleError through doConnect and the chain ends here.
             */
            protected boolean canConnect() {
                XlLog.d(SUB_TAG, "WifiConnector canConnect");
                mmmServerStatus = new ServerStatus();
                // Asks the server to start its access point.
                mmmServerStatus.wifiNetwork.accessPointEnabled = true;
                mmmServerStatus.battery = null;
                mmmResult = putServerStatus(mmmServerStatus, true);
                if (mmmResult == ControlResult.SUCCEEDED) {
                    mCurrentConnectionMode = 1;
                    mmConnectionMode = 1;
                    if (!mmIsBtNapPresent) {
                        mmmServerStatus.bluetoothNetwork.btTetheringSupported = false;
                    }
                    if (mOnListener != null) {
                        mOnListener.onPutServerStatusResultUpdate(mTargetDevice,
                                mmConnectionMode, mCurrentConnectionMode, mmmServerStatus);
                    }
                }
                return true;
            }

            protected void doConnect() {
                XlLog.d(SUB_TAG, "WifiConnector doConnect");
                if (mmmResult != ControlResult.SUCCEEDED) {
                    handleError(mmmResult);
                } else {

                    // Registered before connectToWiFi because setWifiEnabled and connectToWifiAp
                    // wait for this receiver's broadcasts.
                    synchronized (mLockObject) {
                        if (mReceiver == null) {
                            mReceiver = new WifiStateReceiver();
                            mContext.registerReceiver(mReceiver, mIntentFilter);
                        }
                    }

                    mmmResult = connectToWiFi(mmmServerStatus);

                    if (mmmResult == ControlResult.SUCCEEDED) {
                        ClientStatusInfo clientStatusInfo = new ClientStatusInfo();
                        if (mOnListener != null) {
                            mOnListener.onStateUpdate(mTargetDevice, STATUS_CONNECTED_WIFI,
                                    clientStatusInfo, mVersion);
                        }
                        mmmResult = putClientStatus(true, 0,
                                clientStatusInfo);
                        if (mmCancel) {
                            handleError(ControlResult.CANCELED);
                        } else if (mmmResult == ControlResult.SUCCEEDED) {
                            if (mOnListener != null) {
                                clientStatusInfo.clientStatusResp.ssid = mmSsid;
                                mOnListener.onStateUpdate(mTargetDevice,
                                        STATUS_CONNECTED, clientStatusInfo, mVersion);
                            }
                        } else {
                            handleError(mmmResult);
                        }
                    } else {
                        handleError(mmmResult);
                    }
                }

                // Unregistered on every path, including the early error.
                synchronized (mLockObject) {
                    if (mReceiver != null) {
                        try {
                            mContext.unregisterReceiver(mReceiver);
                        } catch (IllegalArgumentException e) {
                            if (!e.getMessage().contains("Receiver not registered")) {
                                mReceiver = null;
                                throw e;
                            } else {
                                XlLog.w("xperia link service is already dead");
                            }
                        }
                        mReceiver = null;
                    }
                }
            }
        }
    }

    private class DisconnectThread extends Thread {
        public DisconnectThread() {
            super("ControlClient#DisconnectThread");
            XlLog.d(SUB_TAG, "ControlClient#DisconnectThread");
        }

        @Override
        public void run() {
            ControlResult result = ControlResult.SUCCEEDED;
            boolean shouldWifiRestart = false;

            // Undoes only the path recorded in mCurrentConnectionMode: a PAN disconnect for 0,
            // access point teardown for 1, and no network change for 2.
            if (mCurrentConnectionMode == 0) {
                mBluetoothPanProfile.disconnect(mBluetoothAdapter.getRemoteDevice(mTargetDevice));
            } else if (mCurrentConnectionMode == 1) {
                synchronized (mLockObject) {
                    // Needed so the setWifiEnabled(false) call below can be woken early.
                    if (mReceiver == null) {
                        mReceiver = new WifiStateReceiver();
                        mContext.registerReceiver(mReceiver, mIntentFilter);
                    }
                }

                if (mNetworkId != -1) {
                    mWifiManager.disableNetwork(mNetworkId);
                    removeNetwork();

                    if (!XperiaLinkUtility.isXperia(mContext)) {
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                            shouldWifiRestart = true;
                        }
                    }
                }

                // Switching Wi-Fi off replaces any restart. If the switch-off is not confirmed,
                // the whole disconnect is reported as an error.
                if (!mWasWifiEnabled) {
                    shouldWifiRestart = false;
                    result = setWifiEnabled(false);
                }
            }

            // Networks are re-enabled in every mode except home network.
            if (mCurrentConnectionMode != 2) {
                restoreNetwork();
            }

            if (shouldWifiRestart) {
                wifiRestart();
            }
            synchronized (mLockObject) {
                if (mReceiver != null) {
                    try {
                        mContext.unregisterReceiver(mReceiver);
                    } catch (IllegalArgumentException e) {
                        if (!e.getMessage().contains("Receiver not registered")) {
                            mReceiver = null;
                            throw e;
                        } else {
                            XlLog.w("xperia link service is already dead");
                        }
                    }
                    mReceiver = null;
                }
            }

            // On success the server is told the client disconnected, then the listener; on failure
            // an error code is sent instead.
            if (result == ControlResult.SUCCEEDED) {
                putClientStatus(false);

                if (mOnListener != null) {
                    mOnListener.onStateUpdate(mTargetDevice, STATUS_DISCONNECTED, null, mVersion);
                }

            } else {
                putClientErrorStatus(result);

                if (mOnListener != null) {
                    mOnListener.onError(mTargetDevice, result);
                }
            }

            // The busy flag is cleared only after the server and listener have been told.
            mDisconnecting = false;
            mBluetoothPanProfile.closeProfileProxy();
            XlLog.d(SUB_TAG, "DisconnectThread#run: exit");

        }

    }

    /**
     * Wakes the threads waiting in setWifiEnabled and connectToWifiAp, acting only while the
     * matching pending flag is set.
     */
    class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "onReceive in: " + action);

            if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
                // Wi-Fi state 1: disabled, 3: enabled, 4: unknown
                int state = intent.getIntExtra("wifi_state", 4);
                XlLog.d(SUB_TAG, "wifi state: " + state);
                // An enable is confirmed only by state 3 while one is pending.
                if (state == 3 && mIsPendingEnableWifi) {
                    XlLog.d(SUB_TAG, "wifi has been just enabled");
                    mIsPendingEnableWifi = false;
                    synchronized (ControlClient.this) {
                        ControlClient.this.notifyAll();
                    }

                } else if (state == 1 || state == 4) {
                    XlLog.d(SUB_TAG, "wifi has been just disabled/error");
                    // A disabled or unknown state wakes a pending disable first; otherwise it cuts
                    // a pending connect wait short.
                    if (mIsPendingDisableWifi) {
                        mIsPendingDisableWifi = false;
                        synchronized (ControlClient.this) {
                            ControlClient.this.notifyAll();
                        }

                    } else if (mIsPendingConnectWifi) {
                        mIsPendingConnectWifi = false;
                        synchronized (ControlClient.this) {
                            ControlClient.this.notifyAll();
                        }
                    }
                }

            } else if ("android.net.wifi.STATE_CHANGE".equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                XlLog.d(SUB_TAG, "connectivity network info: " + networkInfo);
                XlLog.d(SUB_TAG, "wifi info: " + wifiInfo);
                // Only a connected state for the network this client chose counts. mNetworkInfo is
                // stored before the wake so the waiter can read it.
                if (networkInfo != null
                        && wifiInfo != null
                        && (mNetworkId == wifiInfo.getNetworkId())
                        && networkInfo.isConnected()
                        && mIsPendingConnectWifi) {
                    XlLog.d(SUB_TAG, "wifi has been just connected to server");
                    mNetworkInfo = networkInfo;
                    mIsPendingConnectWifi = false;
                    synchronized (ControlClient.this) {
                        ControlClient.this.notifyAll();
                    }
                }
            } else if ("android.net.wifi.SCAN_RESULTS".equals(action)) {
                // While the server's SSID is missing from the scan results, another scan is
                // started, and this repeats on each result broadcast.
                boolean ssidExit = false;

                if (mWifiManager.getScanResult() != null) {
                    for (ScanResult result : mWifiManager.getScanResult()) {
                        if (result.SSID.equals(mSsid)) {
                            ssidExit = true;
                        }
                    }

                    if (!ssidExit) {
                        mWifiManager.startScan();
                    }
                }
            }

            XlLog.d(SUB_TAG, "onReceive out: " + action);
        }
    }

    /**
     * Holds only the target address and confirms pairing requests coming from that device,
     * comparing addresses case-insensitively.
     */
    private static class BluetoothDeviceStateReceiver extends BroadcastReceiver {

        private final String mmTargetDevice;

        BluetoothDeviceStateReceiver(String targetDevice) {
            mmTargetDevice = targetDevice;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            XlLog.d(SUB_TAG, "BluetoothDeviceStateReceiver onReceive : " + action);

            if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

                if (device != null && mmTargetDevice != null
                        && mmTargetDevice.equalsIgnoreCase(device.getAddress())) {
                    device.setPairingConfirmation(true);
                }
            }
        }
    }

    /**
     * Wakes the connectToBluetoothPan wait on mBtObject when the PAN profile reports state 2 while
     * a connect is pending. Other states leave the waiter to its timeout.
     */
    class BtPanStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "BtPanStateReceiver onReceive : " + action);

            if ("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                if (mIsPendingConnectBt) {
                    int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                    XlLog.d(SUB_TAG, "state : " + state);
                    // profile state 2: connected
                    if (state == 2) {
                        mIsPendingConnectBt = false;
                        synchronized (mBtObject) {
                            mBtObject.notifyAll();
                        }
                    }
                }
            }
        }
    }

    /**
     * Outcome of a control operation. handleError and putClientErrorStatus decide which of these
     * reach the server as error codes.
     */
    public enum ControlResult {
        SUCCEEDED,
        CANCELED,
        NOT_PAIRED_DEVICE,
        BLUETOOTH_NOT_AVAILABLE,
        BLUETOOTH_CONNECT_TIMEOUT,
        BLUETOOTH_CONNECTION_CLOSED,
        BLUETOOTH_PAIRING_FAILED,
        INVALID_MESSAGE_RECEIVED,
        TETHERING_NOT_AVAILABLE,
        TETHERING_NOT_PERMITTED,
        WIFI_NOT_AVAILABLE,
        WIFI_SSID_NOT_FOUND,
        WIFI_CONNECT_TIMEOUT,
        WIFI_CONNECT_TIMEOUT_BY_AUTHENTICATION_ERROR,
        OTHER_ERROR
    }
}
