/*
 * Turns registration and connection errors into localised title and message bundles, decides from
 * operator, user serial number and SDK level which features are on offer, builds per-user device
 * keys, and wraps runtime permission checks and requests. Every error mapping goes through
 * getBundle, so all result bundles share one key layout. The permission helpers each pass a fixed
 * list to one of three private loops, so editing a list changes the check, the request and the
 * rationale test for that feature together.
 */
package com.velnenor.xperialink.server;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.wrapper.TelephonyManagerEx;

import java.util.ArrayList;
import java.util.Locale;

public class XperiaLinkUtility {
    private static final String SUB_TAG = "[" + XperiaLinkUtility.class.getSimpleName() +  "] ";

    /**
     * Shared by hasSmsRuntimePermissions and requestSmsRuntimePermissions.
     */
    private static final String[] smsPermissionCheckList =
        new String[]{
            android.Manifest.permission.SEND_SMS,
            android.Manifest.permission.READ_SMS,
            android.Manifest.permission.RECEIVE_SMS,
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.WRITE_CONTACTS,
    };

    private static final String[] callPermissionCheckList =
        new String[]{
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.WRITE_CONTACTS,
    };

    private static final String[] contactPermissionsCheckList =
            new String[]{
                android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS
    };

    /**
     * Union of the SMS and call lists, six permissions in all, with the contact permissions
     * appearing only once.
     */
    private static final String[] smsAndCallPermissionCheckList =
            new String[]{
                android.Manifest.permission.SEND_SMS,
                android.Manifest.permission.READ_SMS,
                android.Manifest.permission.RECEIVE_SMS,
                android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS,
                android.Manifest.permission.READ_PHONE_STATE,
    };

    /**
     * All six RegistrationError constants have a branch, and OPERATION_FAILURE and OTHER_ERROR
     * share the fatal-error strings. A null error matches no branch, so the method returns null.
     */
    public static Bundle getErrorStrings(Context context, XperiaLinkService.RegistrationError error) {
        XlLog.d(SUB_TAG, "getErrorStrings: " + error);
        Bundle ret = null;
        if (error == XperiaLinkService.RegistrationError.BLUETOOTH_ENABLE_FAILURE) {
            ret = getBundle(context, R.string.xl_server_strings_err_bt_turn_on_failed_title_txt,
                    R.string.xl_server_strings_err_bt_turn_on_failed_msg_txt);
        } else if (error == XperiaLinkService.RegistrationError.BLUETOOTH_CONNECTION_ESTABLISH_TIMEOUT) {
            ret = getBundle(context, R.string.xl_server_strings_err_bt_device_not_found_title_txt,
                    R.string.xl_server_strings_err_bt_device_not_found_msg_txt);
        } else if (error == XperiaLinkService.RegistrationError.BLUETOOTH_CONNECTION_SUDDENLY_CLOSED) {
            ret = getBundle(context, R.string.xl_server_strings_err_bt_disconnected_title_txt,
                    R.string.xl_server_strings_err_bt_disconnected_msg_txt);
        } else if (error == XperiaLinkService.RegistrationError.INVALID_MESSAGE_RECEIVED) {
            ret = getBundle(context, R.string.xl_server_strings_err_bt_device_not_correct_title_txt,
                    R.string.xl_server_strings_err_bt_device_not_correct_msg_txt);
        } else if ((error == XperiaLinkService.RegistrationError.OPERATION_FAILURE) ||
                (error == XperiaLinkService.RegistrationError.OTHER_ERROR)) {
            ret = getBundle(context, R.string.xl_server_strings_err_fatal_error_title_txt,
                    R.string.xl_server_strings_err_fatal_error_msg_txt);
        }
        return ret;
    }

    /**
     * All twelve ConnectionError constants have a branch, and several share strings. For example,
     * CONNECTION_CANCELED shows the same texts as a Bluetooth timeout, and both tethering and
     * client Wi-Fi errors show the tether texts. A null error returns null.
     */
    public static Bundle getErrorStrings(Context context, XperiaLinkService.ConnectionError error) {
        XlLog.d(SUB_TAG, "getErrorStrings: " + error);
        Bundle ret = null;
        if (error == XperiaLinkService.ConnectionError.NOT_PAIRED_DEVICE) {
            ret = getBundle(context, R.string.xl_server_strings_err_bt_device_not_correct_title_txt,
                    R.string.xl_server_strings_err_bt_device_not_correct_msg_txt);
        } else if (error == XperiaLinkService.ConnectionError.BLUETOOTH_ENABLE_FAILURE) {
            ret = getBundle(context, R.string.xl_server_strings_err_bt_turn_on_failed_title_txt,
                    R.string.xl_server_strings_err_bt_turn_on_failed_msg_txt);
        } else if ((error == XperiaLinkService.ConnectionError.BLUETOOTH_CONNECTION_ESTABLISH_TIMEOUT) ||
                (error == XperiaLinkService.ConnectionError.CONNECTION_CANCELED)) {
            ret = getBundle(context, R.string.xl_server_strings_err_bt_device_not_found_title_txt,
                    R.string.xl_server_strings_err_bt_device_not_found_msg_txt);
        } else if (error == XperiaLinkService.ConnectionError.BLUETOOTH_CONNECTION_SUDDENLY_CLOSED) {
            ret = getBundle(context, R.string.xl_server_strings_err_bt_disconnected_title_txt,
                    R.string.xl_server_strings_err_bt_disconnected_msg_txt);
        } else if (error == XperiaLinkService.ConnectionError.SERVER_TETHERING_ERROR) {
            ret = getBundle(context, R.string.xl_server_strings_err_tether_error_title_txt,
                    R.string.xl_server_strings_err_tether_error_msg_txt);
        } else if (error == XperiaLinkService.ConnectionError.CLIENT_WIFI_ERROR) {
            ret = getBundle(context, R.string.xl_server_strings_err_tether_error_title_txt,
                    R.string.xl_server_strings_err_tether_error_msg_txt);
        } else if ((error == XperiaLinkService.ConnectionError.WIFI_SSID_NOT_FOUND) ||
                (error == XperiaLinkService.ConnectionError.WIFI_CONNECTION_ESTABLISH_TIMEOUT)) {
            ret = getBundle(context, R.string.xl_server_strings_err_wifi_ssid_error_title_txt,
                    R.string.xl_server_strings_err_wifi_ssid_error_msg_txt);
        } else if (error == XperiaLinkService.ConnectionError.INVALID_MESSAGE_RECEIVED) {
            ret = getBundle(context, R.string.xl_server_strings_err_bt_device_not_correct_title_txt,
                    R.string.xl_server_strings_err_bt_device_not_correct_msg_txt);
        } else if (error == XperiaLinkService.ConnectionError.OTHER_ERROR) {
            ret = getBundle(context, R.string.xl_server_strings_err_fatal_error_title_txt,
                    R.string.xl_server_strings_err_fatal_error_msg_txt);
        } else if (error == XperiaLinkService.ConnectionError.BLUETOOTH_PAIRING_FAILED) {
            // Passes the same resource for both title and message, so getBundle leaves out
            // "ErrorTitle" and stores -1 as the title id.
            ret = getBundle(context, R.string.xl_server_strings_toast_pairing_failed_txt,
                    R.string.xl_server_strings_toast_pairing_failed_txt);
        }
        return ret;
    }

    /**
     * True when the lower-cased SIM operator name contains the token held in the local constant
     * anywhere in it. A null operator name gives false.
     */
    public static boolean isKddi(Context context) {
        boolean ret = false;
        final String operator = "kddi";
        TelephonyManagerEx manager = TelephonyManagerEx.getTelephonyManagerEx(context);
        String simOperator = editSimOperatorName(manager.getSimOperatorName());
        if (simOperator != null) {
            if (simOperator.indexOf(operator) != -1) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean smsSupported(Context context) {
        boolean isKddi = XperiaLinkUtility.isKddi(context);
        String userSerialNo = com.velnenor.xperialink.common.XperiaLinkUtility.getUserSerialNo();
        XlLog.d(SUB_TAG, "smsSupported: isKddi: " + isKddi + " : userSerialNo : " + userSerialNo);
        // SMS counts as supported only when the operator check fails and the user serial number is
        // exactly "0". For example, serial "0" on a non-matching SIM gives true, while serial "10"
        // gives false on any SIM.
        return !isKddi && "0".equals(userSerialNo);
    }

    public static boolean callSupported(Context context) {
        boolean ret = true;
        XlLog.d(SUB_TAG, "callSupported: " + ret);
        return ret;
    }

    public static boolean appNotificationsSupported() {
        boolean ret = false;
        // App notifications need API level 18 or higher; below that the result stays false.
        if (Build.VERSION.SDK_INT >= 18) {
            ret = true;
        }
        XlLog.d(SUB_TAG, "appNotificationsSupported: " + ret);
        return ret;
    }

    /**
     * Builds the per-user key for a device. A null or "0" serial gives the bare address, so
     * "AA:BB" with "0" gives "AA:BB", while "AA:BB" with "10" gives "AA:BB-10".
     */
    public static String getDeviceUserId(String deviceAddress, String userSerialNo) {
        String result = deviceAddress;
        if (userSerialNo != null && !userSerialNo.equals("0")) {
            result = deviceAddress + "-" + userSerialNo;
        }
        return result;
    }

    private static final String NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    /**
     * Reads the secure setting that lists enabled notification listeners, and returns false when
     * that setting is null.
     */
    public static boolean isNotificationAccessAllowed(Context context) {
        boolean ret = false;
        String enabledListeners = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                NOTIFICATION_LISTENERS);
        if (enabledListeners != null) {
            // A plain substring test, so any listener entry whose text contains this package name
            // counts as a match.
            if (enabledListeners.contains(context.getPackageName())) {
                ret = true;
            }
        }
        return ret;
    }

    private static String editSimOperatorName(String name) {
        if (name != null) {
            // Uses Locale.US so that lower-casing does not change with the device language before
            // the substring test in the operator check.
            return name.toLowerCase(Locale.US);
        }
        return name;
    }

    /**
     * Every error bundle holds "ErrorMsg", "extra_error_title_id" and "extra_error_msg_id".
     * "ErrorTitle" appears only when the two ids differ; when they are equal, the title id is
     * stored as -1 as a signal that there is no separate title.
     */
    private static Bundle getBundle(Context context, int titleStringId, int messageStringId) {
        Bundle bundle = new Bundle();
        if (titleStringId != messageStringId) {
            bundle.putString("ErrorTitle", context.getString(titleStringId));
        } else {
            titleStringId = -1;
        }
        bundle.putString("ErrorMsg", context.getString(messageStringId));
        bundle.putInt("extra_error_title_id", titleStringId);
        bundle.putInt("extra_error_msg_id", messageStringId);
        return bundle;
    }

    /**
     * Stops at the first permission that is not granted. An empty list gives true.
     */
    private static boolean hasRuntimePermissions(Context context, String[] checkList) {
        boolean allGranted = true;
        for (String checkItem: checkList) {
            if (context.checkSelfPermission(checkItem) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        return allGranted;
    }

    public static boolean hasSmsRuntimePermissions(Context context) {
        return hasRuntimePermissions(context, smsPermissionCheckList);
    }

    public static boolean hasCallRuntimePermissions(Context context) {
        return hasRuntimePermissions(context, callPermissionCheckList);
    }

    public static boolean hasContactRuntimePermissions(Context context) {
        return hasRuntimePermissions(context, contactPermissionsCheckList);
    }

    public static boolean hasSmsAndCallRuntimePermissions(Context context) {
        return hasRuntimePermissions(context, smsAndCallPermissionCheckList);
    }

    /**
     * Asks only for the permissions not yet granted. If all are already granted, an empty array is
     * passed with the requestCode.
     */
    private static void requestRuntimePermissions(Activity activity, int requestCode, String[] checkList) {
        ArrayList<String> requestList = new ArrayList<String>();
        for (String checkItem: checkList) {
            if (activity.checkSelfPermission(checkItem) != PackageManager.PERMISSION_GRANTED) {
                requestList.add(checkItem);
            }
        }
        activity.requestPermissions(requestList.toArray(new String[]{}), requestCode);
    }

    public static void requestSmsRuntimePermissions(Activity activity, int requestCode) {
        requestRuntimePermissions(activity, requestCode, smsPermissionCheckList);
    }

    public static void requestCallRuntimePermissions(Activity activity, int requestCode) {
        requestRuntimePermissions(activity, requestCode, callPermissionCheckList);
    }

    public static void requestCameraRuntimePermissions(Activity activity, int requestCode) {
        requestRuntimePermissions(activity, requestCode, new String[]{android.Manifest.permission.CAMERA});
    }

    /**
     * True only when every permission in the list wants a rationale, and false as soon as one does
     * not. An empty list gives true.
     */
    private static boolean shouldShowRequestPermissionRationale(Activity activity, String[] checkList) {
        boolean allShowRationale = true;
        for (String checkItem: checkList) {
            if (!activity.shouldShowRequestPermissionRationale(checkItem)) {
                allShowRationale = false;
                break;
            }
        }
        return allShowRationale;
    }

    public static boolean shouldShowContactPermissionRationale(Activity activity) {
        return shouldShowRequestPermissionRationale(activity, contactPermissionsCheckList);
    }
  
}
