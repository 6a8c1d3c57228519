package com.velnenor.xperialink.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.xperialink.common.json.SmsMessage;

import java.util.List;

/**
 * Interface of the client service. This service is intended for interacting with
 * (the) Remote Connectable Device, The operation includes, Connect/Disconnect with the
 * Remote Connectable device, making registrations/De-registrations, synchronizing
 * Calls, Messages and Application Notifications and communicating with server.
 */
public interface XperiaLinkService {

    /**
     * This enum represents error code for Registration errors.
     */
    public enum RegistrationError implements Parcelable {
        /**
         * Client Device's Bluetooth could not be enabled.
         */
        BLUETOOTH_ENABLE_FAILURE,

        /**
         * Registration timed out.
         */
        BLUETOOTH_CONNECTION_ESTABLIS_TIMEOUT,

        /**
         * Registration connection error occurred.
         */
        BLUETOOTH_CONNECTION_SUDDENLY_CLOSED,

        /**
         * Incorrect or invalid message received.
         */
        INVALID_MESSAGE_RECEIVED,

        /**
         * Registration failed with not known error.
         */
        OTHER_ERROR,

        /**
         * Operation failed.
         */
        OPERATION_FAILURE;

        /**
         * See {@link Parcelable#describeContents()}
         */
        @Override
        public int describeContents() {
            // No value carries a file descriptor, since only a string is written, so no content
            // flags are reported.
            return 0;
        }

        /**
         * See {@link Parcelable#writeToParcel(Parcel, int)}
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The constant's name is written, not its ordinal, so reordering or inserting
            // constants keeps old parcels readable. Renaming a constant, including the spelling of
            // BLUETOOTH_CONNECTION_ESTABLIS_TIMEOUT, changes what is written and breaks readers
            // built with the old name. This must stay a single writeString to match the single
            // readString in createFromParcel.
            dest.writeString(name());
        }

        /**
         * See {@link android.os.Parcelable.Creator}
         */
        public static final Parcelable.Creator<RegistrationError> CREATOR = new Parcelable.Creator<RegistrationError>() {
            // This creator must stay public static final and be named CREATOR, because the Android
            // framework finds it by that name when it unparcels the type.
            @Override
            public RegistrationError[] newArray(int size) {
                // The slots start out null and are filled by the framework. A size of 0 gives an
                // empty array, and a negative size throws NegativeArraySizeException.
                return new RegistrationError[size];
            }

            // This reads back exactly the one string written by writeToParcel, so the parcel
            // position stays aligned for any fields that follow.
            @Override
            public RegistrationError createFromParcel(Parcel in) {
                // The constant is rebuilt by its name, so any string other than an existing
                // constant name makes valueOf throw IllegalArgumentException, and a null string
                // makes it throw NullPointerException. Both sides of a parcel must share the same
                // set of names, because a sender with a constant the receiver lacks will make
                // unparcelling fail instead of falling back to OTHER_ERROR.
                return RegistrationError.valueOf(in.readString());
            }
        };

    }

    /**
     * This enum represents error code for Connection errors.
     */
    public enum ConnectionError implements Parcelable {

        /**
         * Remote Connectable Device is not previously paired.
         */
        NOT_PAIRED_DEVICE,

        /**
         * Client Device's Bluetooth could not be enabled.
         */
        BLUETOOTH_ENABLE_FAILURE,

        /**
         * Bluetooth connection establishment timed out.
         */
        BLUETOOTH_CONNECTION_ESTABLISH_TIMEOUT,

        /**
         * Bluetooth connection suddenly got closed.
         */
        BLUETOOTH_CONNECTION_SUDDENLY_CLOSED,

        /**
         * Bluetooth pairing failed.
         */
        BLUETOOTH_PAIRING_FAILED,

        /**
         * Connection request from widget failed.
         */
        WIDGET_CONNECTION_FAILED,

        /**
         * Connection request from widget failed due to permission.
         */
        WIDGET_CONNECTION_FAILED_WITH_PERMISSION,

        /**
         * Auto connection failed.
         */
        AUTO_CONNECTION_FAILED,

        /**
         * Server tethering is not allowed.
         */
        SERVER_TETHERING_NOT_ALLOWED,

        /**
         * Server tethering failed with an error.
         */
        SERVER_TETHERING_ERROR,

        /**
         * Wi-Fi error on client device.
         */
        CLIENT_WIFI_ERROR,

        /**
         * Wi-Fi SSID could not be found.
         */
        WIFI_SSID_NOT_FOUND,

        /**
         * Wi-Fi connection establishment timed out.
         */
        WIFI_CONNECTION_ESTABLISH_TIMEOUT,

        /**
         * Wi-Fi connection establishment timed out due to authentication failure.
         */
        WIFI_CONNECTION_ESTABLISH_TIMEOUT_BY_AUTHENTICATION_ERROR,

        /**
         * Wi-Fi Connection suddenly got closed.
         */
        WIFI_CONNECTION_SUDDENLY_CLOSED,

        /**
         * Can not connect while connecting to ScreenMirroring.
         */
        SCREEN_MIRRORING_CONNECTED,

        /**
         * Incorrect or invalid message received.
         */
        INVALID_MESSAGE_RECEIVED,

        /**
         * Connection failed with not known error.
         */
        OTHER_ERROR,

        /**
         * Operation failed.
         */
        OPERATION_FAILURE;

        /**
         * See {@link Parcelable#describeContents()}
         */
        @Override
        public int describeContents() {
            // Only the constant's name is written, with no file descriptor, so the result is
            // always 0.
            return 0;
        }

        /**
         * See {@link Parcelable#writeToParcel(Parcel, int)}
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The name is written rather than the ordinal, so the order of the constants above can
            // change freely, but a renamed constant no longer matches what older readers expect.
            // The write and the read in createFromParcel must stay symmetric: exactly one string
            // per value.
            dest.writeString(name());
        }

        /**
         * See {@link android.os.Parcelable.Creator}
         */
        public static final Parcelable.Creator<ConnectionError> CREATOR = new Parcelable.Creator<ConnectionError>() {
            // This must stay public static final and be named CREATOR, because the Android
            // framework looks the creator up by that name.
            @Override
            public ConnectionError[] newArray(int size) {
                // The array elements start out null until the framework fills them. A size of 0 is
                // allowed and a negative size throws.
                return new ConnectionError[size];
            }

            // This reads the one string written by writeToParcel, so later reads from the same
            // parcel stay aligned.
            @Override
            public ConnectionError createFromParcel(Parcel in) {
                // Matching works by name, as for RegistrationError, so an unknown or missing
                // string makes valueOf throw instead of mapping to OTHER_ERROR. Adding a new
                // constant is only safe once every process that reads these parcels knows it.
                return ConnectionError.valueOf(in.readString());
            }
        };

    }

    /**
     * This class represent a particular connection state. Can be obtained by
     * {@link XperiaLinkService#getConnectionInfos()} or
     * {@link XperiaLinkService#getConnectionInfo(String)}
     */
    public static abstract class ConnectionInfo implements Parcelable {

        /**
         * Connection is in available state.
         */
        public static final int CONNECTION_STATE_AVAILABLE = 1;

        /**
         * Connection is in connecting state.
         */
        public static final int CONNECTION_STATE_CONNECTING = 2;

        /**
         * Connection is in connected state.
         */
        public static final int CONNECTION_STATE_CONNECTED = 3;

        /**
         * Connection is in disconnecting state.
         */
        public static final int CONNECTION_STATE_DISCONNECTING = 4;

        /**
         * Connection is in connected-wifi state.
         */
        public static final int CONNECTION_STATE_CONNECTED_WIFI = 5;

        /**
         * Connection is in disconnected state.
         */
        public static final int CONNECTION_STATE_DISCONNECTED = 0;

        /**
         * Widget skin is set to flowting.
         */
        public static final int WIDGET_SKIN_FLOWTING = 0;

        /**
         * Widget skin is set to high light color.
         */
        public static final int WIDGET_SKIN_HIGH_LIGHT_COLOR = 1;

        /**
         * Widget skin is set to texture.
         */
        public static final int WIDGET_SKIN_TEXTURE = 2;

        /**
         * Widget skin is set to black.
         */
        public static final int WIDGET_SKIN_BLACK = 3;

        /**
         * Provides Remote Connectable Device battery level.
         *
         * @return Battery level of Remote Connectable Device.
         */
        abstract int getBatteryLevel();

        /**
         * Gives version of Remote Connectable Device.
         *
         * @return Version of Remote Connectable Device.
         */
        abstract int getXperiaLinkVersion();

        /**
         * Provides Connected Remote Connectable Device's signal strength level.
         *
         * @return Remote Connectable Device signal strength level.
         */
        abstract int getSignalStrengthLevel();

        /**
         * Provides connection mode level.
         *
         * @return Connection mode level.
         */
        abstract int getConnectionMode();

        /**
         * Provides current connection mode level.
         *
         * @return Current connection mode level.
         */
        abstract int getCurrentConnectionMode();

        /**
         * Provides Remote Connectable Device connection name.
         *
         * @return The name of Remote Connectable Device.
         */
        abstract String getConnectionName();

        /**
         * Provides Remote Connectable Device default connection name.
         *
         * @return The default name of Remote Connectable Device.
         */
        abstract String getDefaultConnectionName();

        /**
         * Provides Remote Connectable Device address.
         *
         * @return The address of Remote Connectable Device.
         */
        abstract String getServerAddress();

        /**
         * Provides whether Remote Connectable Device battery is being charged.
         *
         * @return Whether Remote Connectable Device battery is being charged.
         */
        abstract boolean isBatteryBeingCharged();

        /**
         * Provides state of a connection established with a Remote Connectable Device.
         *
         * @return State of connection with Remote Connectable Device.
         */
        abstract int getState();

        /**
         * Provides whether calls synchronization is supported by Remote Connectable
         * Device or not.
         *
         * @return If, calls synchronization is supported by Remote Connectable Device or
         *         not.
         */
        abstract boolean isCallSupported();

        /**
         * Provides whether SMS synchronization is supported by Remote Connectable Device
         * or not.
         *
         * @return Whether SMS synchronization feature is supported by Remote Connectable
         *         Device or not.
         */
        abstract boolean isSmsSupported();

        /**
         * Provides whether SMS synchronization is allowed by Remote Connectable Device
         * User.
         *
         * @return Whether SMS synchronization is allowed by Remote Connectable Device
         *         User or not.
         */
        abstract boolean isMessagingAccessAllowed();

        /**
         * Provides whether notification synchronization is supported by Remote
         * Connectable Device or not.
         *
         * @return Whether Notification synchronization is supported by Remote
         *         Connectable Device or not.
         */
        abstract boolean isAppNotificationsSupported();

        /**
         * Provides whether screen mirroring to its connected client is supported by
         * Remote Connectable Device or not.
         *
         * @return Whether screen mirroring to its connected client is supported by
         *         Remote Connectable Device or not.
         */
        abstract boolean isScreenMirroringSupported();

        /**
         * Provides whether Notification synchronization is allowed by Remote Connectable
         * Device User.
         *
         * @return Whether Notification synchronization is allowed by Remote Connectable
         *         Device User or not.
         */
        abstract boolean isAppNotificationsAccessAllowed();

        /**
         * Provides whether Screen Mirroring is allowed by Remote Connectable Device
         * User.
         *
         * @return Whether Screen Mirroring is allowed by Remote Connectable Device User
         *         or not.
         */
        abstract boolean isScreenMirroringAccessAllowed();

        /**
         * Provides whether calls synchronization is allowed by Remote Connectable Device
         * User.
         *
         * @return Whether calls synchronization is allowed by Remote Connectable Device
         *         User or not.
         */
        abstract boolean isCallAccessAllowed();

        /**
         * Provides whether home network is allowed.
         *
         * @return Whether home network is allowed or not.
         */
        abstract boolean isHomeNetworkAllowed();

        /**
         * Provides whether connection timeout is allowed.
         *
         * @return Whether connection timeout is allowed or not.
         */
        abstract boolean isConnectionTimeoutAllowed();

        /**
         * Provides whether notification popup is allowed.
         *
         * @return Whether notification popup is allowed or not.
         */
        abstract boolean isNotificationPopupAllowed();

        /**
         * Provides whether server support BT tethering or not.
         *
         * @return Whether server support BT tethering or not.
         */
        abstract boolean isBtTetheringSupported();

        /**
         * Provides whether server allows home network or not.
         *
         * @return Whether server allows home network or not.
         */
        abstract boolean isServerHomeNetworkAllowed();

        /**
         * Provides widget skin Id which is set on the server.
         *
         * @return widget skin Id which is set on the server.
         */
        abstract int getWidgetSkinId();

    }

    /**
     * Action used in broadcasted intent when connection state of a connected Remote
     * Connectable Device to client device changes. For example, when it is connected or
     * disconnected. EXTRA_DEVICE_ADDRESS corresponds to selected Remote Connectable
     * device address and EXTRA_CONNECTION_STATE will corresponds to any of the
     * followings:
     * <ul>
     * <li>{@link ConnectionInfo#CONNECTION_STATE_AVAILABLE}</li>
     * <li>{@link ConnectionInfo#CONNECTION_STATE_CONNECTING}</li>
     * <li>{@link ConnectionInfo#CONNECTION_STATE_CONNECTED}</li>
     * <li>{@link ConnectionInfo#CONNECTION_STATE_DISCONNECTED}</li>
     * </ul>
     */
    public static final String ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED =
            "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED";

    /**
     * Action used in broadcasted intent when permission settings for CALL, SMS, Screen
     * Mirroring and Application Notification synchronization are changed.
     **/
    public static final String ACTION_XPERIA_LINK_PERMISSION_CHANGED =
            "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_PERMISSION_CHANGED";

    /**
     * Action used in broadcasted intent when the connection name of a Remote
     * Connectable Device is changed.
     */
    public static final String ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED =
            "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED";

    /**
     * Action used in broadcasted intent when the widget skin of a Remote Connectable
     * Device is changed.
     */
    public static final String ACTION_XPERIA_LINK_WIDGET_SKIN_CHANGED =
            "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_WIDGET_SKIN_CHANGED";

    /**
     * Action used in broadcasted intent for error occurred while executing operations
     * for SmsClient.
     **/
    public static final String ACTION_XPERIA_LINK_SMS_CLIENT_ERROR =
            "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_SMS_CLIENT_ERROR";

    /**
     * Action used in broadcasted intent for error occurred while executing operations
     * for CallRecordsClient.
     **/
    public static final String ACTION_XPERIA_LINK_CALL_CLIENT_ERROR =
            "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CALL_CLIENT_ERROR";

    /**
     * Action used in broadcasted intent for error occurred during Screen Mirroring.
     **/
    public static final String ACTION_XPERIA_LINK_SCREEN_MIRRORING_ERROR =
            "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_SCREEN_MIRRORING_ERROR";

    /**
     * Action used in broadcasted intent for error occurred while executing operations
     * for ControlClient.
     **/
    public static final String ACTION_XPERIA_LINK_CONTROL_CLIENT_ERROR =
            "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONTROL_CLIENT_ERROR";

    /**
     * <p>
     * This is an intent action, sent to start a remote device search.
     * </p>
     */
    public static final String ACTION_START_DEVICE_SEARCH =
            "com.sonyericsson.xperialink.client.action.START_DEVICE_SEARCH";

    /**
     * <p>
     * This is an intent action, sent as response to a remote device search.
     * </p>
     */
    public static final String ACTION_DEVICE_SEARCH_RESP =
            "com.sonyericsson.xperialink.client.action.ACTION_DEVICE_SEARCH_RESP";

    /**
     * <p>
     * This is an intent action, sent to stop a remote device search.
     * </p>
     */
    public static final String ACTION_STOP_DEVICE_SEARCH =
            "com.sonyericsson.xperialink.client.action.STOP_DEVICE_SEARCH";

    /**
     * <p>
     * This is an intent action, sent to make query about a particular server's
     * connection status.
     * </p>
     */
    public static final String ACTION_GET_SERVER_STATUS =
            "com.sonyericsson.xperialink.client.action.GET_SERVER_STATUS";

    /**
     * <p>
     * This is an intent action, sent as a response to
     * {@link XperiaLinkService#ACTION_GET_SERVER_STATUS}.
     * </p>
     */
    public static final String ACTION_GET_SERVER_STATUS_RESP =
            "com.sonyericsson.xperialink.client.action.GET_SERVER_STATUS_RESP";

    /**
     * <p>
     * This is an intent action, sent to get the wallpaper of a particular server.
     * </p>
     */
    public static final String ACTION_GET_SERVER_WALL_PAPER =
            "com.sonyericsson.xperialink.client.action.GET_SERVER_WALL_PAPER";

    /**
     * <p>
     * Action used in broadcasted intent, to get current connection states of Remote
     * Connectable Devices.
     * </p>
     */
    public static final String ACTION_GET_CONNECTION_INFOS =
            "com.sonyericsson.xperialink.client.action.ACTION_GET_CONNECTION_INFOS";

    /**
     * <p>
     * Action used in broadcasted intent, to get connection state of a particular
     * Remote Connectable Device.
     * </p>
     */
    public static final String ACTION_GET_CONNECTION_INFO =
            "com.sonyericsson.xperialink.client.action.ACTION_GET_CONNECTION_INFO";

    /**
     * <p>
     * This is an intent action, sent to set a particular server's connection name.
     * </p>
     */
    public static final String ACTION_SET_CONNECTION_NAME =
            "com.sonyericsson.xperialink.client.action.ACTION_SET_CONNECTION_NAME";

    /**
     * <p>
     * This is an intent action, sent to notify that shared preferences were updated.
     * </p>
     */
    public static final String ACTION_NOTIFY_SHARED_PREFS_UPDATED =
            "com.sonyericsson.xperialink.client.action.ACTION_NOTIFY_SHARED_PREFS_UPDATED";

    /**
     * <p>
     * This is an intent action, sent to start Screen Mirroring.
     * </p>
     */
    public static final String ACTION_START_SCREEN_MIRRORING =
            "com.sonyericsson.xperialink.client.action.START_SCREEN_MIRRORING";

    /**
     * <p>
     * This is an intent action, sent to check if Remote Connectable Device allows
     * Screen Mirroring connection.
     * </p>
     */
    public static final String ACTION_GET_SCREEN_MIRRORING_PERMISSION =
            "com.sonyericsson.xperialink.client.action.ACTION_GET_SCREEN_MIRRORING_PERMISSION";

    /**
     * <p>
     * This is an intent action, sent to update the wallpaper of a Remote Connectable
     * Device.
     * </p>
     */
    public static final String ACTION_XPERIA_LINK_UPDATE_WALLPAPER =
            "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_UPDATE_WALLPAPER";

    /**
     * <p>
     * This is an intent action, sent to start auto connection.
     * </p>
     */
    public static final String ACTION_START_AUTO_CONNECTITON =
            "com.sonyericsson.xperialink.client.action.ACTION_START_AUTO_CONNECTITON";

    /**
     * <p>
     * This is an intent action, sent to request the SSID the server is connected to.
     * </p>
     */
    public static final String ACTION_SERVER_CONNECTED_SSID_REQ =
            "com.sonyericsson.xperialink.client.action.ACTION_SERVER_CONNECTED_SSID_REQ";

    /**
     * <p>
     * This is an intent action, sent as response with the SSID the server is connected
     * to.
     * </p>
     */
    public static final String ACTION_SERVER_CONNECTED_SSID_RESP =
            "com.sonyericsson.xperialink.client.action.ACTION_SERVER_CONNECTED_SSID_RESP";

    /**
     * Action used in broadcasted intent when registration is completed.
     **/
    public static final String ACTION_XPERIA_LINK_REGISTRATION_COMPLETED =
            "com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REGISTRATION_COMPLETED";

    /**
     * <p>
     * This is an intent action, sent when a Remote Connectable Device is unregistered.
     * </p>
     */
    public static final String ACTION_XPERIA_LINK_DEVICE_UNREGISTERED =
            "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED";

    /**
     * <p>
     * This is an intent action, sent to reboot Bluetooth.
     * </p>
     */
    public static final String ACTION_XPERIA_LINK_REBOOT_BLUETOOTH =
            "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_REBOOT_BLUETOOTH";

    /**
     * <p>
     * This is an intent action, sent when registration is stopped.
     * </p>
     */
    public static final String ACTION_XPERIA_LINK_REGISTRATION_STOPPED =
            "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_REGISTRATION_STOPPED";

    /**
     * <p>
     * This is an intent action, sent when registration failed.
     * </p>
     */
    public static final String ACTION_XPERIA_LINK_REGISTRATION_FAILED =
            "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_REGISTRATION_FAILED";

    /**
     * <p>
     * This is an intent action, sent to stop the service.
     * </p>
     */
    public static final String ACTION_STOP_SERVICE =
            "com.sonyericsson.xperialink.client.action.ACTION_STOP_SERVICE";

    /**
     * <p>
     * This is an intent action, sent request to client service to unregister
     * the remote device.
     * </p>
     */
    public static final String ACTION_UNREGISTER_DEVICE =
            "com.sonyericsson.xperialink.client.action.ACTION_UNREGISTER_DEVICE";

    /**
     * <p>
     * This is an intent action, sent to reject an incoming call.
     * </p>
     */
    public static final String ACTION_REJECT_INCOMING_CALL =
            "com.velnenor.xperialink.client.action.ACTION_REJECT_INCOMING_CALL";

    /**
     * <p>
     * This is an intent action, sent to send a message.
     * </p>
     */
    public static final String ACTION_SEND_MESSAGE =
            "com.velnenor.xperialink.client.action.ACTION_SEND_MESSAGE";

    /**
     * <p>
     * This is an intent action, sent to connect to a Remote Connectable Device.
     * </p>
     */
    public static final String ACTION_CONNECT =
            "com.sonyericsson.xperialink.client.action.CONNECT";

    /**
     * <p>
     * This is an intent action, sent to disconnect from a Remote Connectable Device.
     * </p>
     */
    public static final String ACTION_DISCONNECT =
            "com.sonyericsson.xperialink.client.action.DISCONNECT";

    /**
     * <p>
     * This is an intent action, sent to start registration.
     * </p>
     */
    public static final String ACTION_START_REGISTRATION =
            "com.sonyericsson.xperialink.client.action.START_REGISTRATION";

    /**
     * <p>
     * This is an intent action, sent to stop registration.
     * </p>
     */
    public static final String ACTION_STOP_REGISTRATION =
            "com.sonyericsson.xperialink.client.action.STOP_REGISTRATION";

    /**
     * This is the extra field that tells whether a toast is required after sending a
     * message.
     */

    public static final String EXTRA_SEND_MESSAGE_TOAST_REQUIRED =
            "com.sonyericsson.xperialink.client.extra.EXTRA_SEND_MESSAGE_TOAST_REQUIRED";

    /**
     * This is the extra field in an intent containing SMS message body.
     */

    public static final String EXTRA_MESSAGE_BODY =
            "com.sonyericsson.xperialink.client.extra.EXTRA_MESSAGE_BODY";

    /**
     * This is the extra field in an intent related to the reject message window.
     */

    public static final String EXTRA_REJECT_MESSAGE_WINDOW =
            "com.sonyericsson.xperialink.client.extra.EXTRA_REJECT_MESSAGE_WINDOW";

    /**
     * This is the extra field in an intent containing a phone number.
     */

    public static final String EXTRA_PHONE_NUMBER =
            "com.sonyericsson.xperialink.client.extra.PHONE_NUMBER";

    /**
     * This is the extra field in an intent containing a contact name.
     */

    public static final String EXTRA_CONTACT_NAME =
            "com.sonyericsson.xperialink.client.extra.CONTACT_NAME";

    /**
     * This is the extra field for Remote Connectable Device Battery level, type int.
     */
    public static final String EXTRA_BATTERY_LEVEL =
            "com.sonyericsson.xperialink.client.extra.BATTERY_LEVEL";

    /**
     * This is the extra field, that tells whether Remote Connectable Device battery is
     * being charged. Type boolean
     */
    public static final String EXTRA_BATTERY_BEING_CHARGED =
            "com.sonyericsson.xperialink.client.extra.BATTERY_BEING_CHARGED";

    /**
     * <p>
     * This extra field contains Remote Connectable Device address.
     * </p>
     */
    public static final String EXTRA_DEVICE_ADDRESS =
            "com.sonyericsson.xperialink.EXTRA_DEVICE_ADDRESS";

    /**
     * <p>
     * This extra field contains the connection state of a Remote Connectable Device.
     * </p>
     */
    public static final String EXTRA_CONNECTION_STATE =
            "com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE";

    /**
     * <p>
     * This extra field contains the connection name of a Remote Connectable Device.
     * </p>
     */
    public static final String EXTRA_CONNECTION_NAME =
            "com.sonyericsson.xperialink.EXTRA_CONNECTION_NAME";

    /**
     * <p>
     * This extra field contains the widget skin of a Remote Connectable Device.
     * </p>
     */
    public static final String EXTRA_WIDGET_SKIN = "com.sonyericsson.xperialink.EXTRA_WIDGET_SKIN";

    /**
     * <p>
     * This extra field tells from where Screen Mirroring was started.
     * </p>
     *
     * @see XperiaLinkService#startScreenMirroring(String, int)
     */
    public static final String EXTRA_SCREEN_MIRRORING_START_FROM =
            "com.sonyericsson.xperialink.client.EXTRA_SCREEN_MIRRORING_START_FROM";

    /**
     * <p>
     * This extra field tells whether registration updates an already registered
     * Remote Connectable device.
     * </p>
     *
     * @see XperiaLinkService#startRegistration(String, String)
     */
    public static final String EXTRA_REGISTRATION_UPDATE_ALREADY_REGISTERED_DEVICE =
            "com.sonyericsson.xperialink.EXTRA_REGISTRATION_UPDATE_ALREADY_REGISTERED_DEVICE";

    /**
     * <p>
     * This extra field tells whether calls are allowed.
     * </p>
     */
    public static final String EXTRA_CALL_ALLOWED =
            "com.sonyericsson.xperialink.client.EXTRA_CALL_ALLOWED";

    /**
     * <p>
     * This extra field tells whether messaging is allowed.
     * </p>
     */
    public static final String EXTRA_MESSAGING_ALLOWED =
            "com.sonyericsson.xperialink.client.EXTRA_MESSAGING_ALLOWED";

    /**
     * <p>
     * This extra field tells whether Screen Mirroring is allowed.
     * </p>
     */
    public static final String EXTRA_SCREEN_MIRRORING_ALLOWED =
            "com.sonyericsson.xperialink.client.EXTRA_SCREEN_MIRRORING_ALLOWED";

    /**
     * <p>
     * This is the extra field in an intent containing remote connection request's
     * error code, for example:
     * <ul>
     * <li>{@link ConnectionError#BLUETOOTH_CONNECTION_ESTABLISH_TIMEOUT}</li>
     * <li>{@link ConnectionError#BLUETOOTH_CONNECTION_SUDDENLY_CLOSED}</li>
     * <li>{@link ConnectionError#BLUETOOTH_ENABLE_FAILURE}</li>
     * <li>{@link ConnectionError#WIDGET_CONNECTION_FAILED}</li>
     * <li>{@link ConnectionError#AUTO_CONNECTION_FAILED}</li>
     * <li>{@link ConnectionError#OPERATION_FAILURE}</li>
     * </ul>
     * </p>
     **/
    public static final String EXTRA_CONNECTION_ERROR =
            "com.sonyericsson.xperialink.EXTRA_CONNECTION_ERROR";

    /**
     * <p>
     * This is the extra field in an intent containing registration request's
     * error code.
     * <ul>
     * <li>{@link RegistrationError#BLUETOOTH_ENABLE_FAILURE}</li>
     * <li>{@link RegistrationError#BLUETOOTH_CONNECTION_ESTABLIS_TIMEOUT}</li>
     * <li>{@link RegistrationError#BLUETOOTH_CONNECTION_SUDDENLY_CLOSED}</li>
     * <li>{@link RegistrationError#INVALID_MESSAGE_RECEIVED}</li>
     * <li>{@link RegistrationError#OTHER_ERROR}</li>
     * <li>{@link RegistrationError#OPERATION_FAILURE}</li>
     * </ul>
     * </p>
     **/
    public static final String EXTRA_REGISTRATION_ERROR =
            "com.sonyericsson.xperialink.EXTRA_REGISTRATION_ERROR";

    /**
     * <p>
     * This is the extra field in an intent telling from where a connection was
     * requested.
     * </p>
     *
     * @see XperiaLinkService#connect(String, int)
     **/
    public static final String EXTRA_CONNECT_FROM =
            "com.sonyericsson.xperialink.client.EXTRA_CONNECT_FROM";

    /**
     * This is the extra field in an intent containing an error.
     */
    public static final String EXTRA_ERROR = "com.sonyericsson.xperialink.client.extra.ERROR";

    /**
     * <p>
     * This is the extra field in an intent telling whether a device was found.
     * </p>
     */
    public static final String EXTRA_DEVICE_FOUND =
            "com.sonyericsson.xperialink.client.EXTRA_DEVICE_FOUND";

    /**
     * <p>
     * This is the extra field that contains secret key for remote device.
     * </p>
     */
    public static final String EXTRA_SECRET_KEY = "com.sonyericsson.xperialink.EXTRA_SECRET_KEY";

    /**
     * <p>
     * This is the extra field that contains UUID for remote device.
     * </p>
     */
    public static final String EXTRA_TARGET_UUID =
            "com.sonyericsson.xperialink.EXTRA_TARGET_UUID";

    /**
     * <p>
     * This is the extra field that contains address for remote device.
     * </p>
     */
    public static final String EXTRA_TARGET_DEVICE_ADDRESS =
            "com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS";

    /**
     * <p>
     * This is the extra field that contains secret key for remote device.
     * </p>
     */
    public static final String EXTRA_TARGET_SECRET_KEY =
            "com.sonyericsson.xperialink.EXTRA_TARGET_SECRET_KEY";

    /**
     * <p>
     * This is the extra field in an intent to retrieve pairing state of remote device.
     * </p>
     */
    public static final String EXTRA_BT_PAIR_STATE_FIXED_BONDING =
            "com.sonyericsson.xperialink.client.EXTRA_BT_PAIR_STATE_FIXED_BONDING";

    /**
     * This is the extra field in an intent telling whether the disconnection was
     * caused by a time-out.
     */
    public static final String EXTRA_IS_DISCONNECTED_REASON_TIMEOUT =
            "com.sonyericsson.xperialink.client.EXTRA_IS_DISCONNECTED_REASON_TIMEOUT";

    /**
     * This is the extra field in an intent containing the SSID the server is connected
     * to.
     */
    public static final String EXTRA_SERVER_CONNECTED_SSID =
            "com.sonyericsson.xperialink.client.EXTRA_SERVER_CONNECTED_SSID";

    /**
     * Start the Registration process for a Remote Connectable Device, with a particular
     * server.
     *
     * @param secretKey Secret key of the remote device
     * @param pinCode Pin Code
     *
     * @return Returns true, if request can be completed.
     */
    boolean startRegistration(String secretKey, String pinCode);

    /**
     * Cancel the Registration process for a currently running server.
     *
     * @return Returns true, if request can be completed.
     */
    boolean stopRegistration();

    /**
     * Establish a connection with a server Remote Connectable Device.
     *
     * @param serverAddress Remote Connectable device address
     * @param connectFrom Origin of the connection request.
     * @return Returns true, if request can be completed.
     */
    boolean connect(String serverAddress, int connectFrom);

    /**
     * Terminate an ongoing connection with connected Remote Connectable Device remote.
     *
     * @return Returns true, if request can be completed.
     */
    boolean disconnect();

    /**
     * Unregister a registered Remote Connectable Device, and clear local information of
     * the same.
     *
     * @param serverAddress Remote Connectable Device address to be unregistered.
     */
    void unregisterDevice(String serverAddress);

    /**
     * Set the connection mode for a connected device
     *
     * @param mode Connection mode.
     * @param serverAddress remote device
     */
    void setConnectionMode(int mode, String serverAddress);

    /**
     * Set the connection name for a connected device
     *
     * @param connectionName Connection name
     * @param serverAddress remote device
     * @return Returns true, if request can be completed.
     */
    boolean setConnectionName(String connectionName, String serverAddress);

    /**
     * Set a widget skin for a connected device
     *
     * @param serverAddress remote device
     * @param widgetSkinId Widget skin Id. Range 0-3
     * @return Returns true, if request can be completed.
     */
    boolean setWidgetSkin(String serverAddress, int widgetSkinId);

    /**
     * <p>
     * Returns connection infos of devices that are connected to client.
     * </p>
     *
     * @return Connection instances.
     *
     * @see XperiaLinkService#connect(String, int)
     */
    List<ConnectionInfo> getConnectionInfos();

    /**
     * <p>
     * Returns connection info of a particular Remote Connectable Device.
     * </p>
     *
     * @param serverAddress Address of Remote Connectable device.
     * @return Connection instance.
     *
     * @see XperiaLinkService#connect(String, int)
     */
    ConnectionInfo getConnectionInfo(String serverAddress);

    /**
     * Returns true, if atleast a Remote Connectable Device is connected.
     *
     * @return Returns true, if atleast a Remote Connectable Device is connected.
     */
    boolean hasConnection();

    /**
     * Requests the pending intent action.
     */
    void pendingIntentActionRequest();

    /**
     * Set the requested application mode.
     */
    void setApplicationMode(String applicationName);

    /**
     * Set the pending intent action key.
     */
    void setPendingIntentActionKey(String applicationName);

    /**
     * Get the pending intent action key.
     */
    String getPendingIntentActionKey();

    /**
     * Subscribe to a the respective callbacks, in order to get notified of some
     * specific events.
     *
     * @param callback An instance of {@link XperiaLinkContactInfoCallback}.
     */
    void registerContactInfoCallback(XperiaLinkContactInfoCallback callback);

    /**
     * Unsubscribe from listening to a particular callback. These callbacks were
     * initially registered with this service.
     *
     * @param callback An instance of {@link XperiaLinkContactInfoCallback}.
     */
    void unregisterContactInfoCallback(XperiaLinkContactInfoCallback callback);

    /**
     * Requests for the contact picture of a particular contact.
     *
     * @param contact The contact.
     */
    void getContactPhoto(String contact);

    /**
     * Requests for the contact information of a particular contact.
     *
     * @param contact The contact.
     */
    void getContactInfo(String contact);

    /**
     * Cancel a particular contact picture request for a contact, that was initiated
     * earlier.
     */
    void cancelGetContactPhoto();

    /**
     * Subscribe to a the respective callbacks, in order to get notified of some
     * specific events.
     *
     * @param callback An instance of {@link XperiaLinkConversationCallback}.
     */
    void registerConversationCallback(XperiaLinkConversationCallback callback);

    /**
     * Unsubscribe from listening to a particular callback. These callbacks were
     * initially registered with this service.
     *
     * @param callback An instance of {@link XperiaLinkConversationCallback}.
     */
    void unregisterConversationCallback(XperiaLinkConversationCallback callback);

    /**
     * Sent a request to server to provide a particular range of conversations or
     * threads from Remote Connectable Device.
     *
     * @param offset Thread offset for a particular request
     * @param limit Number of threads required.
     */
    void syncConversations(int offset, int limit);

    /**
     * Cancel all the ongoing Conversation synchronization requests.
     */
    void cancelSyncConversations();

    /**
     * Sent a request to server to provide the SMS messages of a conversation.
     *
     * @param conversationId Unique conversation identifier.
     */
    void syncMessages(int conversationId);

    /**
     * Cancel all the ongoing SMS message synchronization requests.
     */
    void cancelSyncMessages();

    /**
     * Sent a request to server to send a particular message.
     *
     * @param destinationPhoneNumbers The numbers of all the destinations of the
     *            message.
     * @param messageBody The text body of the message to send
     * @param deliveryReportThreadId The thread id of the message.
     * @param deliveryReportRequired Whether a delivery report is required or not.
     */
    void sendMessage(String destinationPhoneNumbers, String messageBody,
            String deliveryReportThreadId, boolean deliveryReportRequired);

    /**
     * Change the read status of SMS messages.
     *
     * @param messages The messages whose read status is intended to be changed.
     */
    void changeReadStatus(List<SmsMessage> messages);

    /**
     * Subscribe to a the respective callbacks, in order to get notified of some
     * specific events.
     *
     * @param callback An instance of {@link XperiaLinkMessagingCallback}.
     */
    void registerMessagingCallback(XperiaLinkMessagingCallback callback);

    /**
     * Unsubscribe from listening to a particular callback. These callbacks were
     * initially registered with this service.
     *
     * @param callback An instance of {@link XperiaLinkMessagingCallback}.
     */
    void unregisterMessagingCallback(XperiaLinkMessagingCallback callback);

    /**
     * Rejects an incoming Remote Connectable Device related call, and sends a reject
     * reply to caller.
     *
     * @param phoneNumber Phone number to which a reply message needs to be sent.
     * @param message message
     *
     */
    void rejectIncomingCall(String phoneNumber, String message);

    /**
     * Remove Sms message notification.
     */
    void removeSmsNotification();

    /**
     * Remove missed call notification.
     */
    void removeMissedCallNotification();

    /**
     * Subscribe to a the respective callbacks, in order to get notified of some
     * specific events.
     *
     * @param callback An instance of {@link XperiaLinkCallRecordsCallback}.
     */
    void registerCallRecordsCallback(XperiaLinkCallRecordsCallback callback);

    /**
     * Unsubscribe from listening to a particular callback. These callbacks were
     * initially registered with this service.
     *
     * @param callback An instance of {@link XperiaLinkCallRecordsCallback}.
     */
    void unregisterCallRecordsCallback(XperiaLinkCallRecordsCallback callback);

    /**
     * <p>
     * Request to provide a range of Call logs from Remote Connectable Device.
     * </p>
     *
     * @param offset : offset for a particular request
     * @param limit : number of call logs required
     */
    void syncCallRecords(int offset, int limit);

    /**
     * Cancel all the ongoing Call logs synchronization requests.
     */
    void cancelSyncCallRecords();

    /**
     * Subscribe to a the respective callbacks, in order to get notified of some
     * specific events.
     *
     * @param callback An instance of {@link XperiaLinkAppNotificationsCallback}.
     */
    void registerAppNotificationCallback(XperiaLinkAppNotificationsCallback callback);

    /**
     * Unsubscribe from listening to a particular callback. These callbacks were
     * initially registered with this service.
     *
     * @param callback An instance of {@link XperiaLinkAppNotificationsCallback}.
     */
    void unregisterAppNotificationCallback(XperiaLinkAppNotificationsCallback callback);

    /**
     * Sent a request to server to provide the Application Notifications of Remote
     * Connectable Device.
     */
    void syncAppNotifications();

    /**
     * Sent a request to server to enable or disable notifications of an application.
     *
     * @param packageName : package name of application.
     *
     */
    void toggleAppsToNotifyRequest(String packageName);

    /**
     * Sent a request to server to dismiss that specific notification.
     *
     * @param key : key of notification item.
     *
     */
    void cancelNotification(String key);

    /**
     * Remove or clear the complete Application notification list.
     *
     */
    void removeAppNotification();

    /**
     * Returns true, if a particular paired Remote Connectable Device exist.
     *
     * @param serverAddress Address of Remote Connectable device.
     * @return Returns true, if a particular paired Remote Connectable Device exist.
     */
    boolean existPairedDevice(String serverAddress);

    /**
     * Cancel all the ongoing Application Notification synchronization requests.
     */
    void cancelSyncAppNotifications();

    /**
     * Notifies that the shared preferences were updated.
     */
    public void notifySharedPrefsUpdated();

    /**
     * Requests the Screen Mirroring permission of a Remote Connectable Device.
     *
     * @param serverAddress Address of Remote Connectable device.
     */
    void getScreenMirroringPermission(String serverAddress);

    /**
     * Sets whether home network is allowed for a Remote Connectable Device.
     *
     * @param isHomeNetworkAllowed To allow home network
     * @param serverAddress Address of Remote Connectable device.
     */
    void allowHomeNetwork(boolean isHomeNetworkAllowed, String serverAddress);

    /**
     * Sets whether connection timeout is allowed for a Remote Connectable Device.
     *
     * @param isConnectionTimeoutAllowed To allow connection timeout
     * @param serverAddress Address of Remote Connectable device.
     */
    void allowConnectionTimeout(boolean isConnectionTimeoutAllowed, String serverAddress);

    /**
     * Sets whether notification popup is allowed for a Remote Connectable Device.
     *
     * @param isNotificationPopupAllowed To allow notification popup
     * @param serverAddress Address of Remote Connectable device.
     */
    void allowNotificationPopup(boolean isNotificationPopupAllowed, String serverAddress);

    /**
     * Requests the wallpaper of a Remote Connectable Device.
     *
     * @param serverAddress Address of Remote Connectable device.
     */
    void getWallpaper(String serverAddress);

    /**
     * Starts the Screen Mirroring session with Remote Connectable Device remote.
     *
     * @param serverAddress Address of Remote Connectable device.
     * @param startFrom where Screen Mirroring is started from
     */
    void startScreenMirroring(String serverAddress, int startFrom);

    /**
     * Get address of Remote device which is in ScreenMirroring.
     *
     * @return Device address of Remote device.
     */
    String getScreenMirroringDeviceAddress();

    /**
     * Get the Screen Mirroring state.
     *
     * @return Screen Mirroring state.
     */
    int getScreenMirroringState();
}
