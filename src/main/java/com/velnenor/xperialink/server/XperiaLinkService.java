/*
 * Defines the contract for a link server: the intent action and extra keys used to command it, the
 * action and extra keys for the events it reports, two parcelable error enums, an abstract
 * per-connection snapshot, and the methods an implementation offers. XperiaLinkServiceUtil reaches
 * an implementation in one of two ways. It calls these methods directly when it holds an
 * in-process instance. Otherwise it packs the same arguments into an Intent built from these
 * action and extra keys and starts the service class with it. Both routes must therefore stay in
 * step.
 */
package com.velnenor.xperialink.server;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The XperiaLinkService provide core features.
 *
 */
public interface XperiaLinkService {

    /**
     * Command actions that XperiaLinkServiceUtil sets on Intents it sends to the service class.
     * They match by exact string, and their prefixes differ from one another, so any edit must be
     * made here and in every receiver together.
     */
    public static final String ACTION_START_REGISTRATION = "com.sonyericsson.xperialink.server.action.START_REGISTRATION";
    public static final String ACTION_STOP_REGISTRATION = "com.sonyericsson.xperialink.server.action.STOP_REGISTRATION";
    public static final String ACTION_START_CONNECTION_SERVER = "com.sonyericsson.xperialink.server.action.ACTION_START_CONNECTION_SERVER";
    public static final String ACTION_STOP_CONNECTION_SERVER = "com.sonyericsson.xperialink.server.action.ACTION_STOP_CONNECTION_SERVER";
    public static final String ACTION_DISALLOW_APP_NOTIFICATIONS = "com.sonyericsson.xperialink.action.ACTION_DISALLOW_APP_NOTIFICATIONS";
    public static final String ACTION_NOTIFY_SHARED_PREFS_UPDATED = "com.sonyericsson.xperialink.action.ACTION_NOTIFY_SHARED_PREFS_UPDATED";

    /**
     * Extras carried by ACTION_START_REGISTRATION, one for each String argument of
     * startRegistration, in the same order XperiaLinkServiceUtil writes them into the Bundle.
     */
    public static final String EXTRA_TARGET_DEVICE_ADDRESS = "com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS";
    public static final String EXTRA_TARGET_SECRET_KEY = "com.sonyericsson.xperialink.EXTRA_TARGET_SECRET_KEY";
    public static final String EXTRA_TARGET_UUID = "com.sonyericsson.xperialink.EXTRA_TARGET_UUID";
    public static final String EXTRA_TARGET_PRODUCT_NAME = "com.sonyericsson.xperialink.EXTRA_TARGET_PRODUCT_NAME";
    public static final String EXTRA_TARGET_USER_SERIAL_NO = "com.sonyericsson.xperialink.EXTRA_TARGET_USER_SERIAL_NO";

    /**
     * Action strings for server, registration and connection events, kept separate from the
     * command actions above.
     */
    public static final String ACTION_XPERIA_LINK_SERVER_STARTED = "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_SERVER_STARTED";
    public static final String ACTION_XPERIA_LINK_SERVER_STOPPED = "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_SERVER_STOPPED";
    public static final String ACTION_XPERIA_LINK_REGISTRATION_COMPLETED = "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REGISTRATION_COMPLETED";
    public static final String ACTION_XPERIA_LINK_REGISTRATION_FAILED = "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REGISTRATION_FAILED";
    public static final String ACTION_XPERIA_LINK_REGISTRATION_STOPPED = "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REGISTRATION_STOPPED";
    public static final String ACTION_XPERIA_LINK_SERVER_STATE_CHANGED = "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_SERVER_STATE_CHANGED";
    public static final String ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED = "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED";
    public static final String ACTION_XPERIA_LINK_ALL_CONNECTION_STATE_DISCONNECTED = "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_ALL_CONNECTION_STATE_DISCONNECTED";
    public static final String ACTION_XPERIA_LINK_DEVICE_UNREGISTERED = "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED";
    public static final String ACTION_XPERIA_LINK_RESTART = "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_RESTART";
    public static final String ACTION_XPERIA_LINK_REMOTE_DISABLED_WITHOUT_BT_TETHER_OFF = "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REMOTE_DISABLED_WITHOUT_BT_TETHER_OFF";
    public static final String ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED = "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED";
    public static final String ACTION_XPERIA_LINK_APP_NOTIFICATION_SETTINGS_DISALLOWED = "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_APP_NOTIFICATION_SETTINGS_DISALLOWED";

    /**
     * Extra keys that go with the event actions, for state values, errors, a ConnectionInfo and a
     * connection name.
     */
    public static final String EXTRA_SERVER_STATE = "com.sonyericsson.xperialink.EXTRA_SERVER_STATE";
    public static final String EXTRA_SERVER_ERROR = "com.sonyericsson.xperialink.EXTRA_SERVER_ERROR";
    public static final String EXTRA_REGISTRATION_ERROR = "com.sonyericsson.xperialink.EXTRA_REGISTRATION_ERROR";
    public static final String EXTRA_CONNECTION_INFO = "com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO";
    public static final String EXTRA_CONNECTION_STATE = "com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE";
    public static final String EXTRA_CONNECTION_ERROR = "com.sonyericsson.xperialink.EXTRA_CONNECTION_ERROR";

    // Flag to update an already registered device.
    public static final String EXTRA_REGISTRATION_UPDATE_ALREADY_REGISTERED_DEVICE = "com.sonyericsson.xperialink.EXTRA_REGISTRATION_UPDATE_ALREADY_REGISTERED_DEVICE";
    public static final String EXTRA_REGISTRATION_RESP_BY_NFC_FROM_CLIENT_TYPE = "com.sonyericsson.xperialink.EXTRA_REGISTRATION_RESP_BY_NFC_FROM_CLIENT_TYPE";

    public static final String EXTRA_CONNECTION_NAME = "com.sonyericsson.xperialink.EXTRA_CONNECTION_NAME";

    /**
     * Parcelled by constant name rather than by ordinal. Reordering constants is therefore
     * harmless, but renaming or removing one breaks values that are parcelled across that change.
     */
    public enum RegistrationError implements Parcelable {
        BLUETOOTH_ENABLE_FAILURE, BLUETOOTH_CONNECTION_ESTABLISH_TIMEOUT, BLUETOOTH_CONNECTION_SUDDENLY_CLOSED, INVALID_MESSAGE_RECEIVED, OTHER_ERROR, OPERATION_FAILURE;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes only name(). The matching read in CREATOR must take back exactly one string.
            dest.writeString(name());
        }

        public static final Parcelable.Creator<RegistrationError> CREATOR =
                new Parcelable.Creator<RegistrationError>() {
                    @Override
                    public RegistrationError createFromParcel(Parcel in) {
                        // valueOf throws IllegalArgumentException on a name with no constant and
                        // NullPointerException on a null string, so a sender and receiver with
                        // different constant sets fail here.
                        return RegistrationError.valueOf(in.readString());
                    }

                    @Override
                    public RegistrationError[] newArray(int size) {
                        return new RegistrationError[size];
                    }
                };
    }

    /**
     * Parcelled by name in the same way as RegistrationError, with the same rules for renaming and
     * reordering.
     */
    public enum ConnectionError implements Parcelable {
        NOT_PAIRED_DEVICE, BLUETOOTH_ENABLE_FAILURE, BLUETOOTH_CONNECTION_ESTABLISH_TIMEOUT, BLUETOOTH_CONNECTION_SUDDENLY_CLOSED, BLUETOOTH_PAIRING_FAILED,
        SERVER_TETHERING_ERROR, CLIENT_WIFI_ERROR, WIFI_SSID_NOT_FOUND, WIFI_CONNECTION_ESTABLISH_TIMEOUT,
        CONNECTION_CANCELED, INVALID_MESSAGE_RECEIVED, OTHER_ERROR;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name());
        }

        public static final Parcelable.Creator<ConnectionError> CREATOR =
                new Parcelable.Creator<ConnectionError>() {
                    @Override
                    public ConnectionError createFromParcel(Parcel in) {
                        return ConnectionError.valueOf(in.readString());
                    }

                    @Override
                    public ConnectionError[] newArray(int size) {
                        return new ConnectionError[size];
                    }
                };
    }

    /**
     * Read-only view of one registered client connection. The state comes from getState, the
     * granted permissions and client capabilities come from the is* flags, and the identity comes
     * from the address, product name and user serial number.
     */
    public abstract static class ConnectionInfo implements Parcelable {
        /**
         * Values returned by getState, from 0 to 4. These five constants are the only states
         * defined here.
         */
        public static final int CONNECTION_STATE_DISCONNECTED = 0;
        public static final int CONNECTION_STATE_AVAILABLE = 1;
        public static final int CONNECTION_STATE_CONNECTING = 2;
        public static final int CONNECTION_STATE_CONNECTED = 3;
        public static final int CONNECTION_STATE_DISCONNECTING = 4;

        public abstract int getState();

        /**
         * Package-private abstract accessors. Only classes in this package can implement or call
         * them; code outside it sees only getState.
         */
        abstract int getXperiaLinkVersion();

        abstract boolean isCallAccessAllowed();

        abstract boolean isMessagingAccessAllowed();

        abstract boolean isAppNotificationsAccessAllowed();

        abstract boolean isScreenMirroringAccessAllowed();

        abstract boolean isClientAppNotificationSupported();

        abstract boolean isClientScreenMirroringSupported();

        abstract String getConnectionName();

        abstract String getDefaultConnectionName();

        abstract String getClientDeviceAddress();

        abstract String getClientProductName();

        abstract String getClientUserSerialNo();
    }

    /**
     * Gives one ConnectionInfo for each known connection. getConnectionInfo picks out a single one
     * by the same address and user serial pair.
     */
    public List<ConnectionInfo> getConnectionInfos();

    public void setApplicationMode(String applicationId);

    /**
     * Connections are keyed by device address together with user serial number, so one address can
     * carry several connections, one for each user.
     */
    public ConnectionInfo getConnectionInfo(String deviceAddress, String userSerialNo);

    /**
     * The four allow* setters share the address and user serial key and turn one permission of
     * that connection on or off.
     */
    public void allowMessaging(String deviceAddress, String userSerialNo, boolean allow);

    public void allowCall(String deviceAddress, String userSerialNo, boolean allow);

    public void allowAppNotifications(String deviceAddress, String userSerialNo, boolean allow);

    public void allowScreenMirroring(String deviceAddress, String userSerialNo, boolean allow);

    /**
     * Takes no device key, unlike allowAppNotifications, and shares its name with the
     * ACTION_DISALLOW_APP_NOTIFICATIONS command.
     */
    public void disallowAppNotifications();

    public void setAppNotificationCheckedList(String deviceAddress, String userSerialNo, String packageName, boolean checked);

    public boolean isTetheringWarningDialog();

    public void setTetheringWarningDialog(boolean value);

    public boolean isRemoteInternetAccess();

    public void setRemoteInternetAccess(boolean enable);

    /**
     * Returns whether the name was set, and uses the same address and user serial key as the other
     * per-connection calls.
     */
    public boolean setConnectionName(String deviceAddress, String userSerialNo, String name);

    public void unregisterDevice(String deviceAddress, String userSerialNo);

    /**
     * The same five values arrive either through this call or as EXTRA_TARGET_* extras of
     * ACTION_START_REGISTRATION, depending on which route XperiaLinkServiceUtil takes.
     * XperiaLinkServiceUtil ignores the boolean result.
     */
    public boolean startRegistration(String deviceAddress, String secretKey, String uuid, String productName, String userSerialNo);

    public boolean stopRegistration();

    /**
     * Each start and stop call returns a boolean that XperiaLinkServiceUtil discards on its
     * direct-call route. The Intent route produces no result at all.
     */
    public boolean startConnectionServer();

    public boolean stopConnectionServer();

    /**
     * Reached directly or through ACTION_NOTIFY_SHARED_PREFS_UPDATED, so both paths need to
     * trigger the same handling.
     */
    public void notifySharedPrefsUpdated();
}
