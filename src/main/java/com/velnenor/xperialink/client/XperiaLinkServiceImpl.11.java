package com.velnenor.xperialink.client;

import android.app.Service;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import com.velnenor.xperialink.client.registration.DeviceRegistration;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.analytics.Analytics;
import com.velnenor.xperialink.common.json.ServerInfo;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class XperiaLinkServiceImpl extends Service implements XperiaLinkService {
    private DeviceRegistration mRegistration = null;
    /**
     * Atomic because it is read and set from more than one thread; this file only clears it, after
     * start() returns.
     */
    private AtomicBoolean mIsRegistrationOngoing = new AtomicBoolean(false);
    /**
     * Concurrent map because callbacks and service calls may use it from different threads; keys
     * are Bluetooth addresses.
     */
    private Map<String, ConnectionInfoImpl> mConnectionInfoMap = new ConcurrentHashMap<String, ConnectionInfoImpl>();

    /**
     * Runs registration on the handler's thread; also receives the registration result callback
     * that stores the new device.
     */
    class RegistrationHandlerCallback implements Handler.Callback, DeviceRegistration.Callback {
        private static final String SUB_TAG = "[XperiaLinkService][RegistrationHandler] ";

        @Override
        public boolean handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);

            switch (msg.what) {
            // msg.obj must be an Object[] of at least two Strings, or the casts below throw.
            case 1:
                // msg.obj holds { uuid, secretKey }
                String uuid;
                String secretKey;
                Object[] objects = (Object[])msg.obj;
                uuid = (String)objects[0];
                secretKey = (String)objects[1];

                XlLog.d(SUB_TAG, "uuid: " + uuid);
                XlLog.d(SUB_TAG, "secretKey received");

                // Only one registration may run: any earlier one is stopped before a new one is
                // created.
                if (mRegistration != null) {
                    mRegistration.stop();
                }
                mRegistration = DeviceRegistration.getRegistration(0, XperiaLinkServiceImpl.this);
                // start() runs the whole registration before returning; serverInfoRegistered may
                // be called during it, before the result is checked.
                DeviceRegistration.RegistrationResult result = mRegistration.start(secretKey, this);
                // Cleared whatever the outcome so a new registration can be requested.
                mIsRegistrationOngoing.set(false);
                // SUCCEEDED needs no broadcast here because serverInfoRegistered has already sent
                // the completion broadcast. A result not listed below sends nothing.
                if (result != DeviceRegistration.RegistrationResult.SUCCEEDED) {
                    if (result == DeviceRegistration.RegistrationResult.CANCELED) {
                        sendRegistrationStopBroadcast();
                    } else if (result == DeviceRegistration.RegistrationResult.TIMEDOUT) {
                        // Each failure result maps to one RegistrationError; CANCELED reports a
                        // stop rather than a failure.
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

        @Override
        public void serverInfoRegistered(String secretKey, ServerInfo serverInfo) {
            ConnectionInfoImpl connInfo;
            connInfo = new ConnectionInfoImpl(serverInfo.btAddress);
            // The connection name starts as the product name and may be renamed later;
            // getDefaultConnectionName still returns productName.
            connInfo.connectionName = serverInfo.productName;
            connInfo.productName = serverInfo.productName;
            connInfo.secretKey = secretKey;
            connInfo.btTetheringSupported = serverInfo.btTetheringSupported;
            // connectionMode stays 0 when Bluetooth pairing is needed and becomes 1 when it is
            // not.
            if (!XperiaLinkUtility.isBtPairingNeeded()) {
                connInfo.connectionMode = 1;
            }
            // Settings.canDrawOverlays exists only from API 23 (M); on earlier versions the popup
            // flag stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(XperiaLinkServiceImpl.this)) {
                    connInfo.notificationPopupAllowed = true;
                }
            }

            XlLog.d(SUB_TAG, "new device registered");
            // Checked before put, because put replaces the old entry and the broadcast must tell
            // whether this device was registered before.
            boolean isAlreadyRegistered = false;
            if (mConnectionInfoMap.get(serverInfo.btAddress) != null) {
                isAlreadyRegistered = true;
            }
            // Re-registering the same address replaces the old record, losing its earlier settings
            // in memory; the saved copy is then overwritten.
            mConnectionInfoMap.put(serverInfo.btAddress, connInfo);
            saveConnectionInfoToSharedPrefs(connInfo);
            sendRegistrationCompleteBroadcast(serverInfo.btAddress, isAlreadyRegistered);

            // Application context is used so the analytics call does not hold on to the service.
            Analytics.sendSetupFeatureEvent(getApplicationContext());
        }

    }

    /**
     * Binder class
     */
    public class LocalBinder extends Binder {
        /**
         * In-process binding only: the caller gets the service object itself, not a proxy.
         */
        public XperiaLinkService getService() {
            return XperiaLinkServiceImpl.this;
        }
    }

    /**
     * Per-device connection record, keyed by Bluetooth address and passed across process
     * boundaries as a Parcelable.
     */
    static class ConnectionInfoImpl extends ConnectionInfo implements Cloneable {
        private static final String SUB_TAG = "[ConnectionInfo] ";

        String deviceAddress = null;
        String productName = null;
        String uuid = null;
        String secretKey = null;
        int state = 0;
        int widgetSkinId = 0;
        String connectionName = null;
        String ssid = null;
        String serverWifiIpAddress = null;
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
         * -1 and 255 are the starting values for battery and signal before the server reports real
         * ones.
         */
        int batteryLevel = -1;
        boolean batteryBeingCharged = false;
        int signalStrengthLevel = 255;
        int version = 0;
        boolean smsSupported = false;
        boolean callSupported = false;
        boolean appNotificationsSupported = false;
        boolean screenMirroringSupported = false;
        int connectionMode = 0;
        int currentConnectionMode = 0;
        boolean btTetheringSupported = false;
        /**
         * Home network, server home network, timeout and BT NAP flags default to true; the other
         * capability and permission flags default to false.
         */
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
         * Field order here is the wire format: the Parcel constructor reads in exactly this
         * sequence, so any field added, removed or moved must change both methods identically or
         * every later value is read into the wrong field.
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
            // Each boolean travels as a one-element array; readBooleanArray on the other side
            // expects the same array length, so a plain writeInt here would desynchronise the
            // stream.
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
         * Declared as a Creator of the base type but always builds ConnectionInfoImpl, so
         * unparcelled objects keep every field written above.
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

        /**
         * Mirror of writeToParcel, reading the same fields in the same order.
         */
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
            // One shared single-slot array is refilled for every boolean; each value must be
            // copied out before the next read overwrites it.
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

        @Override
        String getServerAddress() {
            return deviceAddress;
        }

        @Override
        public String toString() {
            // Only some fields are logged; secretKey and uuid are left out of the text.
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
         * Identity is the device address alone, so two entries for one device compare equal even
         * when their state, name or ports differ. A null deviceAddress on the other object throws
         * here.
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
         * Shallow copy: String fields are shared, which is harmless because Strings are immutable
         * and all other fields are primitives. Returns null if cloning fails, so callers must
         * check.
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
         * Hashes only deviceAddress to stay consistent with equals; the address must be non-null.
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
