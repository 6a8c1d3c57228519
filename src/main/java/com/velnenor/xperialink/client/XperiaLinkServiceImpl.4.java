package com.velnenor.xperialink.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Parcelable;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.analytics.Analytics;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class XperiaLinkServiceImpl extends Service implements XperiaLinkService {

	private static final String SUB_TAG = "["
			+ XperiaLinkService.class.getSimpleName() + "] ";
	/**
	 * Entries are read by scanning the map on the service's own thread while other threads may
	 * change it. ConcurrentHashMap lets that scan run without throwing
	 * ConcurrentModificationException.
	 */
	private Map<String, ConnectionInfoImpl> mConnectionInfoMap = new ConcurrentHashMap<String, ConnectionInfoImpl>();
	private String mConnectedDeviceAddress = null;
	private int mConnectFrom = 0;

    private ConnectionInfoImpl getConnectionInfoImplFromSharedPrefs(
            String deviceAddress) {
        XlLog.d(SUB_TAG,
                "getConnectionInfoImplFromSharedPreferences: " + deviceAddress);
        // Returns null for a null or empty address before any preferences are read.
        if (deviceAddress == null || "".equals(deviceAddress)) {
            return null;
        }
        // All per-device keys live in one preferences file, each named with a fixed prefix
        // followed by the address. Save and remove must use the same prefixes.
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
        // Major and minor are packed into one int with the major number in the high byte, so major
        // 2 and minor 1 give (2 << 8) + 1 = 513. Values compare correctly only while minor stays
        // below 256.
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
        // A missing secret key is the one condition that rejects a stored entry. All other keys
        // fall back to defaults, so a partially written entry still loads as long as the key
        // exists.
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
            // Loading an entry also applies its stored timeout setting, so this read has a side
            // effect on the connection identified by the address.
            allowConnectionTimeout(timeoutAllowed, deviceAddress);
            return connInfo;
        }
    }

    private void saveConnectionInfoToSharedPrefs(ConnectionInfoImpl connInfo) {
        XlLog.d(SUB_TAG, "saveRegistrationInfoToSharedPrefs: " + connInfo);
        SharedPreferences sp = getSharedPreferences("xperia_link_paired_connections", Context.MODE_PRIVATE);
        boolean isExisted = false;
        // The cluster list is a comma-separated string of addresses. With no entry it is empty,
        // and split then returns a single empty element rather than an empty array.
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
        // New addresses are appended after a leading comma, so the stored string can begin with an
        // empty element. Readers split on commas and compare each element, so empty elements never
        // match a real address.
        if (!isExisted) {
            // The membership test compares against deviceAddress, but the appended value is
            // getServerAddress(). If the two differ, the same device can be appended again on
            // every save.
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

        // commit() writes synchronously and returns only after the data is stored, so the caller
        // can read the entry back straight after this call.
        editor.commit();
    }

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
                // Every element except the removed address is rewritten, each followed by a
                // trailing comma. This keeps the list comma-separated in the same form that save
                // and load expect.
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
        // The version keys are removed here even though save never writes them, so version data
        // stored elsewhere under this address is cleared too.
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
        // The auto-connect setting is cleared only when it points at the device being removed. The
        // screen-mirroring keys below are cleared whichever device they refer to.
        if (deviceAddress.equals(autoConnectDeviceAddress)) {
            editor.remove("auto_connect_device_address");
        }
        editor.remove("screen_mirroring_dialog_checked");
        editor.remove("screen_mirroring_device_address");
        editor.commit();
    }


    private void saveConnectionNameToSharedPrefs(String deviceAddress, String connectionName) {
        XlLog.d(SUB_TAG, "saveConnectionNameToSharedPrefs: " + deviceAddress + " : " + connectionName);
        SharedPreferences sp = getSharedPreferences("xperia_link_paired_connections", Context.MODE_PRIVATE);
        String key = "ConnectionName-" + deviceAddress;
        Editor editor = sp.edit();
        editor.putString(key, connectionName);
        editor.commit();
    }

    private void saveWidgetSkinToSharedPrefs(String deviceAddress, int skinId) {
        XlLog.d(SUB_TAG, "saveWidgetSkinToSharedPrefs; " + deviceAddress + " : " + skinId);
        SharedPreferences sp = getSharedPreferences("xperia_link_paired_connections", Context.MODE_PRIVATE);
        String key = "WidgetSkin-" + deviceAddress;
        Editor editor = sp.edit();
        editor.putInt(key, skinId);
        editor.commit();
    }

    private void saveScreenMirroringAddressToSharedPrefs(String screenMirroringAddress) {
        XlLog.d(SUB_TAG, "saveScreenMirroringAddressToSharedPrefs: " + screenMirroringAddress);
        SharedPreferences sp = getSharedPreferences("xperia_link_settings", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("screen_mirroring_device_address", screenMirroringAddress);
        editor.commit();
    }

    private void removeScreenMirroringAddressFromSharedPrefs() {
        XlLog.d(SUB_TAG, "removeScreenMirroringAddressFromSharedPrefs");
        // The removal runs on a new thread, so this method returns before the key is gone. A read
        // made straight after the call may still see the old address.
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
            // The lookup matches on getServerAddress() of each stored value, not on the map key. A
            // scan is needed because the two can differ.
            if (value != null && deviceAddress.equals(value.getServerAddress())) {
                return value;
            }
        }
        return null;
    }

    private ConnectionInfoImpl getConnectingOrConnectedConnectionInfoImpl() {
        XlLog.d(SUB_TAG, "getConnectedConnectionInfoImpl");
        Set<Map.Entry<String, ConnectionInfoImpl>> set = mConnectionInfoMap.entrySet();
        for (Map.Entry<String, ConnectionInfoImpl> e : set) {
            ConnectionInfoImpl value = e.getValue();
            // States 2, 3 and 5 count as connecting or connected. This set must stay the same as
            // in hasConnectingOrConnectedConnection. Unlike that method, this one does not skip
            // null values.
            if (value.state == 2 || value.state == 3
                    || value.state == 5) {
                return value;
            }
        }
        return null;
    }


	private boolean hasConnectingOrConnectedConnection() {
		boolean ret = false;
		Set<Map.Entry<String, ConnectionInfoImpl>> set = mConnectionInfoMap
				.entrySet();
		for (Map.Entry<String, ConnectionInfoImpl> e : set) {
			ConnectionInfoImpl connInfo = e.getValue();
			// Null values are skipped here, so a null entry never counts as an active connection.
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

    private void sendRegistrationCompleteBroadcast(String deviceAddress, boolean alreadyRegisteredDevice) {
        XlLog.d(SUB_TAG, "sendRegistrationCompleteBroadcast: " + deviceAddress);
        Intent intent = new Intent(
                "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REGISTRATION_COMPLETED");
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
        // The extra is always present. It is true only for a device that was already registered,
        // so receivers can read it with either default.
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

    private void sendRegistrationFailBroadcast(RegistrationError reason) {
        XlLog.d(SUB_TAG, "sendRegistrationFailBroadcast: " + reason);
        Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_REGISTRATION_FAILED");
        // The error is cast to Parcelable so that the Parcelable overload of putExtra is chosen.
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_REGISTRATION_ERROR", (Parcelable) reason);
        sendBroadcast(intent);
    }

	private void sendConnectionStateChangeBroadcast(String deviceAddress,
			int connectionState) {
		sendConnectionStateChangeBroadcast(deviceAddress, connectionState, null);
	}

    private void sendConnectionStateChangeBroadcast(String deviceAddress,
            int connectionState, ConnectionError connectionError) {
        XlLog.d(SUB_TAG, "sendConnectionStateChangeBroadcast: " + deviceAddress
                + " : " + connectionState);
        // The connection info is looked up before the broadcast, so it reflects state at send
        // time. It may be null when the address is unknown.
        ConnectionInfo connInfo = getConnectionInfo(deviceAddress);
        Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED");
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE", connectionState);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO", connInfo);
        if (connectionError != null) {
            intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_ERROR", (Parcelable) connectionError);
        }
        sendBroadcast(intent);
        // State 3 marks the device as the connected one and releases the wake lock. It also
        // records analytics: the entry point taken from mConnectFrom (1 widget, 2 auto connect,
        // otherwise activity) and connection timings.
        if (connectionState == 3) {
            mConnectedDeviceAddress = deviceAddress;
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
            // This dereferences connInfo, so reaching state 3 assumes getConnectionInfo returned
            // an entry for this address.
            Analytics.sendConnectionModeEvent(getApplicationContext(), connInfo.getCurrentConnectionMode());
            // The "disconnected" timing ends and the "connected" timing starts. The state-0 branch
            // reverses this, so the two timings alternate.
            Analytics.endUserTimings(getApplicationContext(), "[Client] Connection", "disconnected", null);
            Analytics.startUserTimings(getApplicationContext(), "[Client] Connection", "connected", null);
        } else if (connectionState == 0) {
            // Disconnect handling runs only for the device recorded as connected. A state-0 report
            // for any other address sends the broadcast but does not touch the foreground state,
            // the wake lock or the analytics.
            if(mConnectedDeviceAddress != null && mConnectedDeviceAddress.equals(deviceAddress)) {
                String hitName = "Disconnected user";
                // Any non-null error makes this count as an error disconnect. Otherwise it is
                // treated as a user disconnect.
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
        // This check runs after every state change, whatever the new state. Once no entry remains
        // in state 2, 3 or 5, notifications are removed and the client and server are stopped.
        ConnectionInfoImpl connectingOrConnectedConnInfo = getConnectingOrConnectedConnectionInfoImpl();
        if (connectingOrConnectedConnInfo == null) {
            removeNotification(4);
            removeNotification(0);
            removeCallSmsNotification();
            cancelClient();
            stopServer();
        }
    }

	private void sendWifiConnectionStateBroadcast(String deviceAddress,
			int connectionState) {
		XlLog.d(SUB_TAG, "sendWifiConnectionStateBroadcast: " + deviceAddress
				+ " : " + connectionState);
		Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED");
		intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
		intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE", connectionState);
		intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO", getConnectionInfo(deviceAddress));
		sendBroadcast(intent);
		// Unlike the general state broadcast, this path always enters the foreground and records
		// the device as connected, whatever connectionState holds.
		startServiceForeground(deviceAddress);

        mConnectedDeviceAddress = deviceAddress;
    }

    private void sendConnectionNameChangeBroadcast(
            String deviceAddress, String connectionName, ConnectionInfo connectionInfo) {
        XlLog.d(SUB_TAG, "sendConnectionNameChangeBroadcast: " + deviceAddress + " : " + connectionName);
        Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED");
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_NAME", connectionName);
        // The caller supplies the connection info here, so the broadcast carries exactly what was
        // passed in rather than a fresh lookup.
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO", connectionInfo);
        sendBroadcast(intent);
    }
}
