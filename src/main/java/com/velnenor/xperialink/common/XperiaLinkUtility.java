package com.velnenor.xperialink.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.nfc.NfcAdapter;
import android.os.Build;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.wrapper.ConnectivityManagerEx;
import com.velnenor.xperialink.common.wrapper.PackageManagerEx;
import com.velnenor.xperialink.common.wrapper.ResourcesEx;
import com.velnenor.xperialink.common.wrapper.ServerSocketEx;
import com.velnenor.xperialink.common.wrapper.SystemPropertiesEx;
import com.velnenor.xperialink.common.wrapper.WfdManagerEx;
import com.velnenor.xperialink.common.wrapper.WifiManagerEx;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * XperiaLink-related utility methods
 */
public class XperiaLinkUtility {

    /**
     * Prefix for every log line from this class so its messages can be told apart in the shared
     * log.
     */
    private static final String SUB_TAG = "[" + XperiaLinkUtility.class.getSimpleName() + "] ";
    /**
     * Name of the system shared library whose presence marks a device as Xperia in isXperia().
     */
    private static final String XPERIA_LIBRARY_NAME = "com.sonyericsson.privateapis_1p";
    private static final String ENTITLEMENT_PACKAGE_NAME = "com.sonyericsson.entitlement";
    private static final String SOFTBANK_TETHER_PACKAGE_NAME = "jp.softbank.mb.tether";
    private static final String WFD_PACKAGE_NAME = "com.velnenor.tvout.wifidisplay";
    /**
     * Permission that the WFD package must declare for screen mirroring to count as supported.
     */
    private static final String WFD_PERMISSION_NAME
            = WFD_PACKAGE_NAME + ".CONNECTION_MANAGER";
    private static final String CTA_PACKAGE_NAME = "com.velnenor.cta";
    /**
     * Stays "0" until setUserSerialNo() is called; it is static, so the value is shared by every
     * caller in the process.
     */
    private static String mUserSerialNo = "0";
    private static int mNotificationId = 0;
    /**
     * Never set anywhere in this class, so it stays false unless assigned elsewhere; while true,
     * getDefaultApplicationMode() always returns "client".
     */
    private static boolean mIsEnforceClient = false;
    /**
     * Helper method - this will return whether the device provides the Xperia
     * system shared library.
     *
     * @param context valid application context to use with.
     * @return true if the device is an Xperia device.
     */
    public static boolean isXperia(Context context) {
        // Xperia means only that the named shared library is installed; the model name and other
        // system properties are not checked.
        boolean found = false;
        PackageManagerEx packageManager = PackageManagerEx.getPackageManagerEx(context);
        String[] libraryNames = packageManager.getSystemSharedLibraryNames();
        for (String s : libraryNames) {
            if (s.equals(XPERIA_LIBRARY_NAME)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Counts only when the tether package is installed as a system app; a user-installed copy of
     * the same package does not make the device a Softbank variant.
     */
    private static boolean isSoftbank(Context context) {
        boolean result = false;
        PackageManagerEx packageManagerEx = PackageManagerEx.getPackageManagerEx(context);
        ApplicationInfo info = null;
        try {
            info = packageManagerEx.getApplicationInfo(SOFTBANK_TETHER_PACKAGE_NAME, 0);
            // FLAG_SYSTEM is set only for apps on the system image.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                result = true;
            }
        } catch (NameNotFoundException e) {
            //Ignore
        }
        return result;
    }

    /**
     * This method returns whether Entitlement is enabled or not
     *
     * @param context Context
     * @return boolean true if entitlement is enabled
     */
    private static boolean isEntitlementEnabled(Context context) {
        // Entitlement counts as enabled whenever the package is installed at all; nothing reads
        // its settings.
        boolean isEntitlementEnabled = false;
        PackageManagerEx packageManagerEx = PackageManagerEx.getPackageManagerEx(context);
        PackageInfo info = null;
        try {
            // A missing package throws NameNotFoundException, which is caught below and leaves the
            // result false.
            info = packageManagerEx.getPackageInfo(ENTITLEMENT_PACKAGE_NAME);
            if (info != null) {
                isEntitlementEnabled = true;
            }
        } catch (NameNotFoundException e) {
            //Ignore
        }
        return isEntitlementEnabled;
    }

    /**
     * This method returns whether Device has telephony feature or not
     *
     * @param context Context
     * @return boolean true if device has telephony feature
     */
    private static boolean hasTelephonyFeature(Context context) {
        return PackageManagerEx.getPackageManagerEx(context)
                .hasSystemFeature("android.hardware.telephony");
    }

    /**
     * Helper method - this will return whether the device supports tethering or not
     *
     * @param context valid application context to use with.
     * @return true if tethering is supported on the device
     */
    private static boolean isTetheringSupported(Context context) {
        ConnectivityManagerEx connManagerEx = ConnectivityManagerEx.getConnectivityManagerEx(context);
        return connManagerEx.isTetheringSupported();
    }

    /**
     * This method returns whether server is supported or not.
     *
     * @param context Context
     * @return false if it does not support tethering, has an entitlement check or is a
     * Softbank variant, true otherwise.
     */
    public static boolean isServerCapable(Context context) {
        // The checks run in a fixed order and stop at the first one that fails, so only that
        // reason is logged.
        boolean ret = false;

        if (!isTetheringSupported(context)) {
            XlLog.d(SUB_TAG, "Device does not support tethering");
        } else if (isEntitlementEnabled(context)) {
            XlLog.d(SUB_TAG, "Device has entitlement check");
        } else if (isSoftbank(context)) {
            XlLog.d(SUB_TAG, "Device is Sotbank variant");
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * Return default application mode considering device type and application mode corresponded with
     * device type. Server mode is supported only on Xperia devices and if Telephonty feature is available
     * and "client" value will be returned for other device type for all applications.
     *
     * @param context Application context
     * @return application mode string determined by the device type of all applications
     */
    public static String getDefaultApplicationMode(Context context) {
        XlLog.d(SUB_TAG, "getDefaultApplicationMode");
        // "client" is the fallback for every branch, so a device becomes "server" only when all
        // checks pass and the resource flag is false.
        String type = "client";
        // While this flag is set, none of the device checks run.
        if (mIsEnforceClient) {
            XlLog.d(SUB_TAG, "mIsEnforceClient is true");
        } else {
            if (!isXperia(context)) {
                XlLog.d(SUB_TAG, "Device is not Xperia");
            } else if (!isServerCapable(context)) {
                XlLog.d(SUB_TAG, "This Xperia cannot be a server");
            } else if (!hasTelephonyFeature(context)) {
                XlLog.d(SUB_TAG, "Device does not have telephony feature");
            } else {
                // Even a capable Xperia device stays a client when this resource is true. The same
                // flag is read by isLargeScreenClient().
                boolean isClient = ResourcesEx.getResourcesEx(context).getBoolean
                        (R.bool.xl_application_mode_client);

                if (isClient) {
                    type = "client";
                } else {
                    type = "server";
                }
            }
        }

        return type;
    }

    /**
     * This method return the application mode type saved in SharedPreferences
     * @param context Application context
     * @return application mode type saved in SharedPreferences.
     */
    public static String getApplicationMode(Context context) {
        // The file name and key must match saveSettingsApplicationModeToSharedPrefs(), or saved
        // modes will not be read back.
        final SharedPreferences sharedPrefs = context.getSharedPreferences("xperia_link_app_mode",
                Context.MODE_PRIVATE);
        String type = sharedPrefs.getString("app_mode", null);
        XlLog.d(SUB_TAG, "getApplicationMode : " + type);
        //If there is no application mode saved in SharedPrefs or Calling here first time,
        //return default mode for the device type
        if (type == null) {
            type = getDefaultApplicationMode(context);
        }
        return type;
    }

    /**
     * This will save the application mode
     * @param context Application context
     * @param mode Application mode
     */
    public static void saveSettingsApplicationModeToSharedPrefs(Context context,
                                                                String mode) {
        XlLog.d(SUB_TAG, "saveSettingsApplicationModeToSharedPrefs : " + mode);
        final SharedPreferences sharedPrefs = context.getSharedPreferences("xperia_link_app_mode",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("app_mode", mode);
        // commit() writes to disk synchronously, so a following getApplicationMode() sees the new
        // value.
        editor.commit();
    }

    /**
     * Method to check whether screen orientation support rotation in current configuration.
     * @param context The application context
     * @return true if screen orientation support rotation, false otherwise.
     */

    public static boolean screenOrientationSupported(Context context) {
        return ResourcesEx.getResourcesEx(context)
                .getBoolean(R.bool.xl_screen_orientation_support_rotation);
    }

    /**
     * This method tells if the product is large screen client.
     *
     * @param context Context
     * @return True if large screen product, False otherwise.
     */
    public static boolean isLargeScreenClient(Context context) {
        // Reads the same resource that getDefaultApplicationMode() uses to force client mode.
        return ResourcesEx.getResourcesEx(context)
                .getBoolean(R.bool.xl_application_mode_client);
    }

    /**
     * Method to get available port number.
     * @param defaultPortNumber A port number to check first.
     * @return A port number to use. If -1 returned, any port can not be used.
     */
    public static int getAvailableWifiPortNumber(int defaultPortNumber) {
        // Probes defaultPortNumber through defaultPortNumber + 9; for example, 8000 tries 8000 to
        // 8009 in order.
        XlLog.d(SUB_TAG, "getAvailableWifiPortNumber: " + defaultPortNumber);
        // check 10 port number only
        for (int i = 0; i < 10; ++i) {
            ServerSocketEx socket = null;
            try {
                // A port counts as usable if a server socket can be opened on it. The socket is
                // closed again before returning, so the caller can bind that port itself.
                socket = ServerSocketEx.getServerSocketEx(defaultPortNumber + i);
                if (socket != null) {
                    socket.close();
                    return (defaultPortNumber + i);
                }
            } catch (IOException ex) {
                //Ignore
            }
        }
        return -1;
    }

    /**
     * Utility method to convert integer representation of a WiFi IP address to a human readable
     * IPv4 address.
     *
     * @param ipAddress The IP address as an integer.
     * @return A human readable IP address.
     */
    public static String convertIpAddressToString(int ipAddress) {
        StringBuffer ipAddressBuffer = new StringBuffer();
        ipAddressBuffer.append((ipAddress >> 0) & 0xff);
        ipAddressBuffer.append(".").append((ipAddress >> 8) & 0xff);
        ipAddressBuffer.append(".").append((ipAddress >> 16) & 0xff);
        ipAddressBuffer.append(".").append((ipAddress >> 24) & 0xff);
        return ipAddressBuffer.toString();
    }

    /**
     * This will set the user serial number
     * @param userSerialNo User serial number is stored here
     */
    public static void setUserSerialNo(String userSerialNo) {
        XlLog.d(SUB_TAG, "setUserSerialNo: " + userSerialNo);
        mUserSerialNo = userSerialNo;
    }

    /**
     * Gets the user serial number stored
     * @return String user serial number
     */
    public static String getUserSerialNo() {
        XlLog.d(SUB_TAG, "getUserSerialNo: " + mUserSerialNo);
        return mUserSerialNo;
    }

    /**
     * Find out if on this device Nfc is available. Returns false on platforms
     * older than API level 16.
     *
     * @param context Valid application or activity context
     * @return True if NFC is available.
     */
    public static boolean isNfcAvailable(Context context) {
        XlLog.d(SUB_TAG, "isNfcAvailable");
        // Besides the NFC feature flag, API level 16 is also required.
        boolean hasNfc = PackageManagerEx.getPackageManagerEx(context).hasSystemFeature(
                PackageManager.FEATURE_NFC);
        // If build version less than NFC beam , it should be disabled
        if (android.os.Build.VERSION.SDK_INT < 16) {
            hasNfc = false;
        }

        return hasNfc;
    }

    /**
     * If the device has NFC support, then this method can be used to disable the NFC handover to a
     * new Android device as it won't work properly when there is no peer capable of such a handover
     * available.
     *
     * @param activity Activity
     */
    public static void disableNfcNdefPush(Activity activity) {
        XlLog.d(SUB_TAG, "disableNfcNdefPush");
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);

        if (nfcAdapter != null) {
            // Clearing both callbacks for this activity stops it from offering an NDEF push.
            nfcAdapter.setNdefPushMessageCallback(null, activity);
            nfcAdapter.setOnNdefPushCompleteCallback(null, activity);
        }
    }

    public static void showBlueToothExceptionNotification(Context context, int btType,
                                                          String btException) {
        // do nothing here.
    }

    /**
     * This will fetch the gateway address from Wifi-Manager
     *
     * @return Ip Address of the gateway.
     */
    public static String getWifiServerAddress(Context context) {
        String ip = null;
        WifiManagerEx wifiManager = WifiManagerEx.getWifiManager(context);

        // Returns the DHCP server address, which on a phone's hotspot is the tethering host.
        // Returns null when the manager gives no DhcpInfo.
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null) {
            ip = convertIpAddressToString(dhcpInfo.serverAddress);
        }
        return ip;
    }

    /**
     * This method gets the client address based on the connection type.
     * BL/Wi-Fi for the current client connection; the method will then try to fetch
     * the corresponding IP address.
     *
     * @param connectionMode The connection mode preference.
     * @return The IP address.
     */
    public static String getClientIpAddress(int connectionMode, Context context) {
        XlLog.d(SUB_TAG, "getClientIpAddress connectionMode : " + connectionMode);
        //if next connection method is BL, then fetch the local IP address for the BL network
        String ip = (connectionMode == 0)
                ? getBtIpAddress(context) : getWiFiIpAddress(context);
        return ip;
    }

    /**
     * Get ip address depending on the platform.
     * @param connectionMode Connection
     * @param context context
     * @return Ip address
     */
    public static String getServerIpAddress(int connectionMode, Context context) {
        XlLog.d(SUB_TAG, "getServerIpAddress connectionMode : " + connectionMode);
        // Mode 2 selects Wi-Fi and mode 0 selects Bluetooth; any other mode returns null.
        return connectionMode == 2 ?
                getWiFiIpAddress(context) :
                connectionMode == 0 ?
                        getBtIpAddress(context) : null;
    }

    /**
     * Internal method to determine which address the current Wi-Fi is using. This address
     * is there after passed to the client.
     *
     * @param context Valid application context.
     * @return The IPv4 address of the current WiFi connection.
     */
    private static String getWiFiIpAddress(Context context) {
        String ip = null;
        WifiManagerEx wifiManager = WifiManagerEx.getWifiManager(context);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            // The address from WifiInfo uses the same low-byte-first layout that
            // convertIpAddressToString() expects.
            ip = XperiaLinkUtility.convertIpAddressToString(wifiInfo.getIpAddress());
        }
        return ip;
    }

    /**
     * Internal method to determine which address the Bluetooth is using.
     * @param context Valid application context.
     * @return The IPv4 address of the current Bluetooth connection.
     */
    private static String getBtIpAddress(Context context) {
        // Returns the first non-loopback IPv4 address on an interface that looks like a Bluetooth
        // PAN interface. Returns null if none is found or if enumerating interfaces fails.
        XlLog.d(SUB_TAG, "getIpAddress");
        String addr = null;
        try {
            // getNetworkInterfaces() may return null when there are no interfaces, so that case is
            // checked first.
            Enumeration<NetworkInterface> netIFs = NetworkInterface.getNetworkInterfaces();
            if (netIFs != null) {
                EXIT:
                while (netIFs.hasMoreElements()) {
                    NetworkInterface netIF = netIFs.nextElement();
                    Enumeration<InetAddress> ipAddrs = netIF.getInetAddresses();
                    ConnectivityManagerEx manager = ConnectivityManagerEx.getConnectivityManagerEx(context);
                    String[] btRegexs = manager.getTetherableBluetoothRegexs();
                    // With no tetherable Bluetooth patterns, interfaces are matched by the names
                    // "bnep" or "bt-pan" instead.
                    if (btRegexs.length == 0) {
                        while (ipAddrs.hasMoreElements()) {
                            // The name check sits inside the loop but does not depend on the
                            // address, so a non-matching interface leaves on its first pass
                            // without consuming an address.
                            if (!netIF.getName().contains("bnep") && !netIF.getName().contains("bt-pan")) {
                                break;
                            }

                            final InetAddress ip = ipAddrs.nextElement();
                            if (ip.isLoopbackAddress()) {
                                continue;
                            }

                            if (ip instanceof Inet4Address) {
                                addr = ip.getHostAddress();
                                // Leaves both loops: the first matching IPv4 address wins.
                                break EXIT;
                            }
                        }
                        continue;
                    }
                    // All patterns share one address enumeration. Once a matching pattern has
                    // consumed addresses, later patterns see only those that remain.
                    for (String regexs : btRegexs) {
                        Pattern pattern = Pattern.compile(regexs);
                        while (ipAddrs.hasMoreElements()) {
                            if (!pattern.matcher(netIF.getName()).matches()) {
                                break;
                            }

                            final InetAddress ip = ipAddrs.nextElement();
                            if (ip.isLoopbackAddress()) {
                                continue;
                            }
                            if (ip instanceof Inet4Address) {
                                addr = ip.getHostAddress();
                                break EXIT;
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            addr = null;
        }
        return addr;
    }

    /**
     * Method to check if the device is BT tethering capable
     *
     * @param context context
     * @return True if BT tethering is supported else false.
     */
    static public boolean btTetheringSupported(Context context) {
        ConnectivityManagerEx manager = ConnectivityManagerEx.getConnectivityManagerEx(context);
        String[] btRegexs = manager.getTetherableBluetoothRegexs();

        // Bluetooth tethering counts as supported when the platform reports at least one
        // tetherable Bluetooth interface pattern.
        return !(btRegexs.length == 0);
    }

    /**
     * Method to check if the device is an XL client with supported BT tethering.
     *
     * @param context Valid application context.
     * @return True if BT tethering is supported else false.
     */
    public static boolean isXlBtTetheringSupportedDevice(Context context) {
        boolean ret = true;
        // Keeps only the size bits of screenLayout, so the value can be compared with the
        // SCREENLAYOUT_SIZE constants.
        int screenSize = ResourcesEx.getResourcesEx(context).getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Excluded cases: every device on API 16, and devices on API 17 with an xlarge screen or a
        // normal-or-smaller screen. Large screens on 17 remain allowed.
        if (android.os.Build.VERSION.SDK_INT == 16
                || (Build.VERSION.SDK_INT == 17
                && (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
                || screenSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL))) {
            // black list case
            ret = false;
        }

        // On API 18, xlarge devices must also report Bluetooth tethering patterns.
        if (Build.VERSION.SDK_INT == 18 && screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
                && !btTetheringSupported(context)) {
            ret = false;
        }
        return ret;
    }

    /**
     * Helper method to let us know whether pairing will be needed.
     *
     * @return True if BT pairing is needed.
     */
    public static boolean isBtPairingNeeded() {
        // Pairing is required from API 18 upward.
        return Build.VERSION.SDK_INT > 17;
    }

    /**
     * Helper method for receiving the current SSID.
     *
     * @param context Valid application context.
     * @return The SSID for the current connection.
     */
    public static String getCurrentSsid(Context context) {
        XlLog.d(SUB_TAG, "getCurrentSsid");
        WifiManagerEx wifiManager = WifiManagerEx.getWifiManager(context);

        // getConfiguredNetworks() can return null, for example while Wi-Fi is off, so it is
        // checked before iterating.
        List<WifiConfiguration> currentConfigs = wifiManager.getConfiguredNetworks();
        if (currentConfigs != null) {
            for (WifiConfiguration currentConfig : currentConfigs) {
                XlLog.d(SUB_TAG, "status: " + currentConfig.status + " : " + currentConfig.SSID);
                if (currentConfig.status == WifiConfiguration.Status.CURRENT) {
                    // The SSID is returned exactly as stored in the configuration, which usually
                    // includes surrounding quotes.
                    return currentConfig.SSID;
                }
            }
        }
        return null;
    }

    /**
     * Helper method for determining if we have a current Wifi connection or not.
     *
     * @param context Valid application context.
     * @return True if we are currently connected through Wifi.
     */
    public static boolean isWifiNetworkConnected(Context context) {
        ConnectivityManagerEx connManager = ConnectivityManagerEx.getConnectivityManagerEx( context);
        NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo != null) {
            return wifiNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * This method checks the screen mirroring feature is supported or not.
     * @param context Valid application or activity context
     * @param deviceType Device type passed to the WFD manager
     * @return boolean true if screen mirroring is supported
     */
    public static boolean screenMirroringSupported(Context context, int deviceType) {
        boolean isScreenMirroringSupported = false;

        try {
            // NoClassDefFoundError is caught because the WFD classes may be absent on the
            // platform; that case leaves mirroring unsupported.
            WfdManagerEx wrapper = WfdManagerEx.getManager(context);
            isScreenMirroringSupported = wrapper.setDeviceType(deviceType);
        } catch (NoClassDefFoundError e) {
            XlLog.d(SUB_TAG, "NoClassDefFoundError : " + e.getMessage());
        }

        // Support needs three things together: the WFD manager accepts the device type, the WFD
        // package declares WFD_PERMISSION_NAME, and the CTA package is not installed.
        if (isScreenMirroringSupported) {
            isScreenMirroringSupported = false;
            PackageManagerEx packageManager = PackageManagerEx.getPackageManagerEx(context);
            try {
                PackageInfo info = packageManager.getPackageInfo(WFD_PACKAGE_NAME);
                if ((info != null) && (info.permissions != null)) {
                    for (PermissionInfo i : info.permissions) {
                        if (WFD_PERMISSION_NAME.equals(i.name)) {
                            isScreenMirroringSupported = true;
                            break;
                        }
                    }
                }
            } catch (NameNotFoundException e) {
                XlLog.d(SUB_TAG, "getPackageInfo NameNotFoundException" + e.getMessage());
            }

            if (isScreenMirroringSupported) {
                // Reset so that an installed CTA package keeps the result false; only
                // NameNotFoundException sets it back to true.
                isScreenMirroringSupported = false;
                try {
                   PackageInfo info = packageManager.getPackageInfo(CTA_PACKAGE_NAME);
                   if (info != null) {
                       // We disable Screen Mirroring if CTA is valid.
                       isScreenMirroringSupported = false;
                       XlLog.d(SUB_TAG, "CTA is valid. so Screen mirroring is disabled");
                   }
                } catch (NameNotFoundException e) {
                   // CTA is not found.
                   isScreenMirroringSupported = true;
                }

            }
        }

        XlLog.d(SUB_TAG, "isScreenMirroringSupported: " + isScreenMirroringSupported);
        return isScreenMirroringSupported;
    }

    /**
     * Returns the client device type from the default application mode.
     *
     * @param context Application context
     * @return the clients device from calling getDefaultApplicationMode
     */
    public static int getClientDevice(Context context) {
        // Maps the default mode to a device type: 3 for server, 1 otherwise.
        return "server" == getDefaultApplicationMode(context) ?
                3
                : 1;
    }

    /**
     * Checks if the apk is preset or downloaded.
     *
     * @param context Application context
     * @return True if the apk is preset else false.
     */
    static public boolean isPresetUnderSystem(Context context) {
        boolean isPresetUnderSystem = false;
        PackageManagerEx packageManager = PackageManagerEx.getPackageManagerEx(context);
        try {
            // Looks up this app's own package, so NameNotFoundException is not expected here; if
            // it happens, the result stays false.
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), 0);
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                isPresetUnderSystem = true;
                XlLog.d(SUB_TAG, "Preset under system directory");
            }
        } catch (NameNotFoundException e) {
            XlLog.d(SUB_TAG, "getPackageInfo NameNotFoundException" + e.getMessage());
        }
        return isPresetUnderSystem;
    }

    /**
     * Method to get product name to use.
     * @return product name.
     */
    public static String getProductName() {
        // Falls back to Build.MODEL when the product-name property is unset.
        return SystemPropertiesEx.get("ro.semc.product.name", android.os.Build.MODEL);
    }


    /**
     * Packs "major.minor" as major * 256 + minor; for example, "2.3" gives 515. Null gives 0. A
     * string without a dot throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
     * NumberFormatException. Parts after the second are ignored.
     */
    public static int versionCheck(String version) {
        int ver = 0;
        if (version != null) {
            int majorVersion = Integer.parseInt(version.split("\\.")[0]);
            int minorVersion = Integer.parseInt(version.split("\\.")[1]);
            ver = (majorVersion << 8) + minorVersion;
            XlLog.d(SUB_TAG, "versionCheck : majorVersion:" + majorVersion
                    + " minorVersion:" + minorVersion + " version:" + ver);
        }
        return ver;
    }
}
