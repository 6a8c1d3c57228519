package com.velnenor.xperialink.client;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import com.velnenor.xperialink.client.control.ControlClient;
import com.velnenor.xperialink.client.wallpaper.WallpaperUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.analytics.Analytics;
import com.velnenor.xperialink.common.json.ServerStatus;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XperiaLinkServiceImpl extends Service implements XperiaLinkService {

    private static final String SUB_TAG = "[" + XperiaLinkService.class.getSimpleName() + "] ";
    private Map<String, ConnectionInfoImpl> mConnectionInfoMap = new ConcurrentHashMap<String, ConnectionInfoImpl>();
    private Handler mCallServerHandler = null;
    private Handler mSmsServerHandler = null;
    private Handler mAppNotificationServerHandler = null;
    private boolean mIsNotifyAfterGetWallpaper = false;
    private boolean mCanShowCalllogSmsHint = false;
    private boolean mIsSetup = false;
    private boolean mIsConnectionTimeout = false;

    /**
     * Control client event listener
     */
    class ControlClientListener implements ControlClient.OnListener {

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
            // State 13 sets connectionInfoImpl.state to 5. Connect timing is reported to Analytics
            // only outside setup, labelled by the current connection mode: 2 is AP, 0 is BT PAN,
            // and anything else is WiFi.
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
                // This is reset on every state-13 event. When it ends up true, both the state-13
                // broadcast and the later state-3 broadcast are held back, presumably until a
                // wallpaper arrives for this server.
                mIsNotifyAfterGetWallpaper = false;
                // The hold-back applies only when no wallpaper is stored for this server and the
                // server sent a host version.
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
                    // This is tested before version is overwritten below. It catches a server
                    // whose stored version was 0 and that now reports a version, so the call log
                    // and SMS hint can be offered.
                    if ((connectionInfoImpl.version == 0) && (wifiHostApkVersion != null)) {
                        mCanShowCalllogSmsHint = true;
                    }
                    if (wifiHostApkVersion != null) {
                        // wifiHostApkVersion format is major.minor
                        int majorVersion = Integer.parseInt(wifiHostApkVersion
                                .split("\\.")[0]);
                        int minorVersion = Integer.parseInt(wifiHostApkVersion
                                .split("\\.")[1]);
                        // Packs the pair into one int with the major in the high bits. For "3.2"
                        // that is (3 << 8) + 2 = 770. The encoding only orders correctly while
                        // minor stays below 256.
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
                        connectionInfoImpl.ssid = clientStatus.clientStatusResp.ssid;
                        connectionInfoImpl.serverWifiIpAddress = clientStatus.clientStatusResp.ipAddress;
                        connectionInfoImpl.serverCallWifiPortNumber = clientStatus.clientStatusResp.callPortNumber;
                        connectionInfoImpl.serverSmsWifiPortNumber = clientStatus.clientStatusResp.smsPortNumber;
                        connectionInfoImpl.serverContactWifiPortNumber = clientStatus.clientStatusResp.contactPortNumber;
                        connectionInfoImpl.serverWallpaperWifiPortNumber = clientStatus.clientStatusResp.wallpaperPortNumber;
                        connectionInfoImpl.serverAppNotificationWifiPortNumber = clientStatus.clientStatusResp.appNotificationPortNumber;
                    }
                    // Set before the server handlers and requests below, so the broadcast at the
                    // end of this branch sees state 3.
                    connectionInfoImpl.state = 3;

                    // start call server
                    if ((mCallServerHandler != null) && (clientStatus != null)) {
                        XlLog.d(SUB_TAG,
                                "callPortNumber :" + clientStatus.clientStatus.wifiHttpInfo.callPortNumber);
                        // The running server is stopped and any queued start message is dropped
                        // before a fresh start is posted. This keeps only one pending start per
                        // handler when state 11 repeats. Message arg1 carries the port.
                        stopCallServer();
                        mCallServerHandler.removeMessages(1);
                        mCallServerHandler
                        .obtainMessage(
                                1,
                                clientStatus.clientStatus.wifiHttpInfo.callPortNumber,
                                0).sendToTarget();
                    }

                    // start sms server
                    if ((mSmsServerHandler != null) && (clientStatus != null)) {
                        XlLog.d(SUB_TAG,
                                "smsPortNumber :" + clientStatus.clientStatus.wifiHttpInfo.smsPortNumber);
                        stopSmsServer();
                        mSmsServerHandler
                        .removeMessages(1);
                        mSmsServerHandler
                        .obtainMessage(
                                1,
                                clientStatus.clientStatus.wifiHttpInfo.smsPortNumber,
                                0).sendToTarget();
                    }

                    // start AppNotification server
                    if ((mAppNotificationServerHandler != null) && (clientStatus != null)) {
                        XlLog.d(SUB_TAG,
                                "appNotificationPortNumber :" + clientStatus.clientStatus.wifiHttpInfo.appNotificationsPortNumber);
                        stopAppNotificationServer();
                        mAppNotificationServerHandler
                                .removeMessages(1);
                        mAppNotificationServerHandler
                                .obtainMessage(
                                        1,
                                        clientStatus.clientStatus.wifiHttpInfo.appNotificationsPortNumber,
                                        0).sendToTarget();
                    }

                    // refresh ServerStatus information Immediately
                    sendRefreshServerStatusRequest(serverAddress, 200);

                    // A wallpaper port of -1 means none is offered. Note that the state-12 reset
                    // stores 0, not -1.
                    if (connectionInfoImpl.serverWallpaperWifiPortNumber != -1) {
                        sendWallpaperRequest(serverAddress);
                    }

                    // The WiFi lock is skipped when the current connection mode is 0, which the
                    // analytics labels above call BT PAN.
                    if (connectionInfoImpl.getCurrentConnectionMode() != 0) {
                        startWifiLock();
                    }
                } else if (state == 12) {
                    // Ignores a repeated disconnect for an entry already in state 0, so cleanup,
                    // the timeout notification and the broadcast run only once.
                    if (connectionInfoImpl.state == 0) {
                        return;
                    }
                    connectionInfoImpl.state = 0;

                    connectionInfoImpl.serverWifiIpAddress = null;
                    connectionInfoImpl.serverCallWifiPortNumber = 0;
                    connectionInfoImpl.serverSmsWifiPortNumber = 0;
                    connectionInfoImpl.serverContactWifiPortNumber = 0;
                    connectionInfoImpl.serverWallpaperWifiPortNumber = 0;
                    connectionInfoImpl.serverAppNotificationWifiPortNumber = 0;

                    // Shared call and SMS servers and the client are torn down only after the last
                    // connecting or connected server has gone.
                    if (hasConnectingOrConnectedConnection() == false) {
                        removeCallSmsNotification();
                        // stop server
                        cancelClient();
                        stopServer();
                    }
                    // The timeout flag is consumed here, so notification 5 is shown once per
                    // timed-out disconnect.
                    if (mIsConnectionTimeout) {
                        mIsConnectionTimeout = false;
                        showNotification(
                                5,
                                serverAddress);
                    }
                    stopWifiLock();
                }

                // State 3 follows the same wallpaper hold-back as state 13. Every other state is
                // always broadcast.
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

        @Override
        public void onGetServerStatus(String serverAddress,
                ServerStatus serverStatus) {
            XlLog.d(SUB_TAG, "onGetServerStatus: "
                    + serverAddress);
            ConnectionInfoImpl connectionInfoImpl = getConnectionInfoImpl(serverAddress);
            if (connectionInfoImpl != null) {
                // Only while connected (state 3): if the server shows WiFi AP off, BT tethering
                // off and no matched home access point, there is no path left. The error is
                // broadcast and then disconnect() is called.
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
                // At 15 or below, the low-battery notification is shown only while connected and
                // not charging, and is removed otherwise. Above 15 it is left as it is.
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
                // Permissions, battery and signal are copied only while connected. In any other
                // state the broadcast below resends the cached values.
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
                    // Withdrawn permissions clear any UI already shown for that feature.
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
                    if (serverStatus.cellularNetwork.serviceState == android.telephony.ServiceState.STATE_OUT_OF_SERVICE) {
                        // 255 is stored as the signal level whenever the server reports it is out
                        // of service, in place of the reported level.
                        if (connectionInfoImpl.signalStrengthLevel != 255) {
                            connectionInfoImpl.signalStrengthLevel = 255;
                        }
                    } else if (connectionInfoImpl.signalStrengthLevel != serverStatus.cellularNetwork.signalStrengthLevel) {
                        connectionInfoImpl.signalStrengthLevel = serverStatus.cellularNetwork.signalStrengthLevel;
                    }
                }

                // hint
                XperiaLinkHint.saveCalllogSmsHintToSharedPrefs(getApplicationContext(), connectionInfoImpl, mIsSetup, mCanShowCalllogSmsHint);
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
            // Runs even when no entry exists for this address.
            showNotification(
                    0,
                    serverAddress);
        }

        @Override
        public void onPutServerStatusResultUpdate(String serverAddress,
                int connectionModePriority, int currentConnectionMode,
                ServerStatus serverStatus) {

            ConnectionInfoImpl connectionInfoImpl = getConnectionInfoImpl(serverAddress);
            if (connectionInfoImpl != null) {
                // homeNetworkAllowed is forced false whenever the server disallows it. It becomes
                // true again only when the server switches from disallowed to allowed. Otherwise
                // the user's existing choice is kept. For this reason serverHomeNetworkAllowed is
                // updated only after the comparison.
                if (!serverStatus.homeNetwork.serverHomeNetworkAllowed) {
                    connectionInfoImpl.homeNetworkAllowed = false;
                } else if (!connectionInfoImpl.serverHomeNetworkAllowed
                        && serverStatus.homeNetwork.serverHomeNetworkAllowed) {
                    connectionInfoImpl.homeNetworkAllowed = true;
                }
                connectionInfoImpl.smsSupported = serverStatus.feature.smsSupported;
                connectionInfoImpl.callSupported = serverStatus.feature.callSupported;
                // Screen mirroring is marked supported only when both the server and this client
                // support it.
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
                // The key is "bt-nap-present-" plus the address, in the paired-connections
                // preferences file. commit() writes synchronously on the calling thread.
                SharedPreferences sharedPrefs = getSharedPreferences(
                        "xperia_link_paired_connections", Context.MODE_PRIVATE);
                String keyConnectionMode = "bt-nap-present-" + serverAddress;
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean(keyConnectionMode, isBtNapPresent);
                editor.commit();
            }
        }

        @Override
        public boolean isScreenMirroringSupported() {
            return screenMirroringSupported();
        }
    }

    class ControlHandlerCallback implements Handler.Callback {

        private static final String SUB_TAG = "[" + "XperiaLinkService" + "][ControlHandler] ";

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);
            // 257 carries an Object[] of {device address, connect source}. The cast to int unboxes
            // an Integer and fails if obj[1] is anything else.
            if (msg.what == 257) {
                Object[] obj = (Object[]) msg.obj;
                String deviceAddress = (String) obj[0];
                int connectFrom = (int) obj[1];
                internalConnect(deviceAddress, connectFrom);
            } else if (msg.what == 258) {
                boolean isTimeout = (Boolean) msg.obj;
                internalDisconnect(isTimeout);
            } else if (msg.what == 259) {
                String deviceAddress = (String) msg.obj;
                internalGetServerStatus(deviceAddress);
                // After each status fetch, the next one is scheduled 60 s later, which makes this
                // a self-repeating poll.
                sendRefreshServerStatusRequest(deviceAddress,
                        60000L);
            } else if (msg.what == 260) {
                String deviceAddress = (String) msg.obj;
                internalGetServerConnectedSsid(deviceAddress);
            } else if (msg.what == 513) {
                String deviceAddress = (String) msg.obj;
                internalUnregisterDevice(deviceAddress);
            } else if (msg.what == 769) {
                internalServiceStop();
            } else if (msg.what == 261) {
                internalAutoConnect();
            }
            // Always reports the message as handled, including unknown codes.
            return true;
        }
    }

    class ClientCallback implements ClientUtil.Callback {

        @Override
        public String getIpAddress(String deviceAddress) {
            return getIpAddressFromConnectionImpl(deviceAddress);
        }

    }
}
