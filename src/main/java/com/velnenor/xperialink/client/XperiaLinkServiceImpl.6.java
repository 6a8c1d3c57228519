package com.velnenor.xperialink.client;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import com.velnenor.xperialink.client.call.CallClient;
import com.velnenor.xperialink.client.call.CallNotification;
import com.velnenor.xperialink.client.call.CallServer;
import com.velnenor.xperialink.client.contact.ContactClient;
import com.velnenor.xperialink.client.control.ControlClient;
import com.velnenor.xperialink.client.notification.AppNotificationClient;
import com.velnenor.xperialink.client.notification.AppNotificationServer;
import com.velnenor.xperialink.client.sms.RejectMessageWindow;
import com.velnenor.xperialink.client.sms.SmsClient;
import com.velnenor.xperialink.client.sms.SmsServer;
import com.velnenor.xperialink.client.wallpaper.WallpaperClient;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.wrapper.AlarmManagerEx;
import com.velnenor.xperialink.common.wrapper.WifiManagerEx;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of {@link com.velnenor.xperialink.client.XperiaLinkService} interface.
 * @see com.velnenor.xperialink.client.XperiaLinkService
 */
public class XperiaLinkServiceImpl extends Service implements XperiaLinkService {
    private static final String SUB_TAG =
            "[" + XperiaLinkService.class.getSimpleName() + "] ";

    /**
     * Removes the notification of the given type. Type 0 also disposes the helper and clears it,
     * so the next startServiceForeground builds a new XperiaLinkNotification.
     */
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
     * Creates the notification helper on demand, then runs the service in the foreground under
     * notification id 1. The notification shows battery and signal details for the given device's
     * connection.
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

    private void stopServiceForeground() {
        XlLog.d(SUB_TAG, "stopServiceForeground");
        // true also removes the foreground notification.
        stopForeground(true);
    }

    /**
     * Requests a server status refresh only while the connection is in state 3. With delayTime > 0
     * the request goes through an alarm. Otherwise it is sent to this service at once. A delay of
     * 0 or less means immediate.
     */
    private void sendRefreshServerStatusRequest(String deviceAddress, long delayTime) {
        XlLog.d(SUB_TAG, "sendRefreshServerStatusRequest: " + deviceAddress);
        // The connection map must be populated before the lookup below. Otherwise a not-yet-parsed
        // connection would read as disconnected and the refresh would be skipped.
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
                // For example, a delayTime of 5000 fires about 5 s from now in elapsed realtime.
                long triggetAtTime = SystemClock.elapsedRealtime() + delayTime;
                AlarmManagerEx alarmManager = AlarmManagerEx.getManager(this);
                alarmManager.set(
                        3, triggetAtTime, pendingIntent);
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
        // Sent only while the connection is in state 3. Unlike the status refresh, this neither
        // waits for the connection list to be parsed nor offers a delay.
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
     * Schedules ACTION_STOP_SERVICE 10000 ms (10 s) from now. Calling this again replaces the
     * pending alarm, so the stop is pushed back rather than queued twice.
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
        alarmManager.set(3, triggetAtTime, pendingIntent);
    }

    /**
     * Returns true if any configured network's SSID equals ssid exactly. The comparison uses the
     * SSID string as stored in WifiConfiguration, with no quote or case handling. A null list or a
     * null ssid yields false.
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
     * Returns the first entry whose server Wi-Fi IP address equals ipAddress, or null when none
     * matches or ipAddress is null. Entries with a null value are skipped. Iterating a
     * ConcurrentHashMap does not lock it, so entries added or removed during the loop may or may
     * not be seen.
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
     * Each start method creates a new HandlerThread and binds a Handler to its looper with a
     * callback that lives as long as the service. The thread must be started before getLooper,
     * which otherwise would have no looper to return.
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
     * quit drops messages still queued on the thread. Both thread and handler are cleared, so a
     * null handler means that component is not running.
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
     * Stops the server and clears its field. A second call does nothing.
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
     * Cancels the client and clears its field. A second call does nothing.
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
     * Clears every call and SMS related UI: the active call notification, the missed call and SMS
     * notifications, and the reject message window.
     */
    private void removeCallSmsNotification() {
        removeCallNotification();
        removeMissedCallNotification();
        removeSmsNotification();
        removeRejectMessageWindow();
    }

    /**
     * Cancels every client, each one null-safe, so this works after a partial start.
     */
    private void cancelClient() {
        cancelContactClient();
        cancelCallClient();
        cancelSmsClient();
        cancelWallpaperClient();
        cancelAppNotificationClient();
    }

    /**
     * Stops every server, each one null-safe.
     */
    private void stopServer() {
        stopCallServer();
        stopSmsServer();
        stopAppNotificationServer();
    }

    /**
     * Returns null for an unknown device address.
     */
    private String getIpAddressFromConnectionImpl(String deviceAddress) {
        ConnectionInfoImpl connInfo = mConnectionInfoMap.get(deviceAddress);
        return connInfo != null ? connInfo.serverWifiIpAddress : null;
    }

    /**
     * Keyed by device address. Read from the handler threads as well as the service thread, hence
     * the concurrent map.
     */
    private Map<String, ConnectionInfoImpl> mConnectionInfoMap = new ConcurrentHashMap<String, ConnectionInfoImpl>();

    private CallServer mCallServer = null;

    /**
     * Handler for the call server.
     */
    private Handler mCallServerHandler = null;
    private HandlerThread mCallServerHandlerThread = null;
    private CallServerHandlerCallback mCallServerHandlerCallback = new CallServerHandlerCallback();

    private ContactClient mContactClient = null;

    /**
     * Handler for the contact client.
     */
    private Handler mContactClientHandler = null;
    private HandlerThread mContactClientHandlerThread = null;
    private ContactClientHandlerCallback mContactClientHandlerCallback = new ContactClientHandlerCallback();

    private CallClient mCallClient = null;

    /**
     * Handler for the call client.
     */
    private Handler mCallClientHandler = null;
    private HandlerThread mCallClientHandlerThread = null;
    private CallClientHandlerCallback mCallClientHandlerCallback = new CallClientHandlerCallback();

    private SmsClient mSmsClient = null;

    /**
     * Handler for the Sms client.
     */
    private Handler mSmsClientHandler = null;
    private HandlerThread mSmsClientHandlerThread = null;
    private SmsClientHandlerCallback mSmsClientHandlerCallback = new SmsClientHandlerCallback();

    private SmsServer mSmsServer = null;

    /**
     * Handler for the Sms server.
     */
    private Handler mSmsServerHandler = null;
    private HandlerThread mSmsServerHandlerThread = null;
    private SmsServerHandlerCallback mSmsServerHandlerCallback = new SmsServerHandlerCallback();

    private WallpaperClient mWallpaperClient = null;

    /**
     * Handler for the Wallpaper client.
     */
    private Handler mWallpaperClientHandler = null;
    private HandlerThread mWallpaperClientHandlerThread = null;
    private WallpaperClientHandlerCallback mWallpaperClientHandlerCallback = new WallpaperClientHandlerCallback();

    private AppNotificationServer mAppNotificationServer = null;

    /**
     * Handler for the app notification server.
     */
    private Handler mAppNotificationServerHandler = null;
    private HandlerThread mAppNotificationServerHandlerThread = null;
    private AppNotificationServerHandlerCallback mAppNotificationServerHandlerCallback = new AppNotificationServerHandlerCallback();

    private AppNotificationClient mAppNotificationClient = null;

    /**
     * Handler for the app notification client.
     */
    private Handler mAppNotificationClientHandler = null;
    private HandlerThread mAppNotificationClientHandlerThread = null;
    private AppNotificationClientHandlerCallback mAppNotificationClientHandlerCallback = new AppNotificationClientHandlerCallback();

    private CallNotification mCallNotification = null;

    private RejectMessageWindow mRejectMessageWindow = null;

    private PowerManager.WakeLock mWakeLock = null;

    private String mConnectingDeviceAddress = null;

    private XperiaLinkNotification mXperiaLinkNotification = null;

    /**
     * Variable for Wifi perfomance
     */
    private WifiManager.WifiLock mWifiLock = null;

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
     * Any earlier pending disconnect is cancelled first, so at most one timed disconnect is
     * outstanding. The next time value always replaces the previous one.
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
        // Elapsed-realtime based, so wall-clock changes do not shift it. For example, a time of
        // 30000 fires 30 s after this call.
        long onTime = SystemClock.elapsedRealtime() + time;
        AlarmManagerEx alarmManager = AlarmManagerEx.getManager(this);
        alarmManager.set(3, onTime, pendingIntent);
   }

    /**
     * The Intent here carries no extra, yet it still matches the alarm set in disconnectInSleep.
     * PendingIntent matching ignores extras and compares action, component and request code (0).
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
     * The wake lock is acquired only when no connection is being tracked yet. A second device
     * replaces the recorded address without another acquire, so one later stopWakeLock for that
     * newer address releases the lock.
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
     * Releases the wake lock only when deviceAddress matches the address that startWakeLock last
     * recorded, and then clears that address. A call for any other device does nothing.
     * deviceAddress must not be null while an address is recorded, because equals is called on it.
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
     * The lock is released and dropped only if it is currently held. If it is not held, the
     * existing lock object is kept and reused by the next startWifiLock call.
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
     * Maps a ControlClient failure to the public ConnectionError. Any result not listed here,
     * including null, maps to null, so callers must handle a null error.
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
     * Versions are stored per device under "major-version-<address>" and
     * "minor-version-<address>", overwriting earlier values. commit writes synchronously, so the
     * values are on disk when this returns.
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

}
