package com.velnenor.autopairing.sdk;

/**
 * These strings is used in Auto Pairing Service to get general information.
 */
public interface AutoPairingGeneralInfoType {

    /** bluetooth mac-address tag. */
    public static final String BLUETOOTH_SETTINGS_MAC_ADDRESS = ";bluetooth-settings/mac-address";
    /** tag separator. */
    public static final String TAG_SEPARATOR = ";";
    /** device-information has-telephony tag. */
    public static final String DEVICE_INFO_HAS_TELEPHONY = ";device-information/has-telephony";
    /** device-information product-name tag. */
    public static final String DEVICE_INFO_PRODUCT_NAME = ";device-information/product-name";
    /** device-information screen-layout-size tag. */
    public static final String DEVICE_INFO_SCREEN_LAYOUT_SIZE = ";device-information/screen-layout-size";
    /** wifi direct mac-address tag. */
    public static final String WIFI_DIRECT_SETTINGS_MAC_ADDRESS = ";wifi-direct-settings/mac-address";
    /** wifi direct device-name tag. */
    public static final String WIFI_DIRECT_SETTINGS_DEVICE_NAME = ";wifi-direct-settings/device-name";
    /** wifi setting mac-address tag. */
    public static final String WIFI_SETTINGS_MAC_ADDRESS = ";wifi-settings/mac-address";
    /** wifi Tethering Settings ssid tag. */
    public static final String WIFI_TETHERING_SETTINGS_SSID = ";wifi-tethering-settings/ssid";
}
