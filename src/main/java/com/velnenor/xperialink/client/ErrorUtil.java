/*
 * Turns failure codes from registration, connection, call or SMS results and screen mirroring into
 * localized user-facing strings, by testing the given value against each known constant in turn.
 * The registration and connection overloads return a Bundle built by getBundle, with title text,
 * message text and both resource ids under fixed keys. The call/SMS and mirroring overloads return
 * a single String instead. No state is kept between calls, so the methods can be called in any
 * order.
 */
package com.velnenor.xperialink.client;

import android.content.Context;
import android.os.Bundle;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.mirroring.ScreenMirroringClient;
import com.velnenor.xperialink.common.XlLog;

/**
 * The error message utility.
 */
public class ErrorUtil {

    /**
     * Prefix put in front of every log line written by this class.
     */
    private static final String SUB_TAG = "[ErrorUtil] ";

    /**
     * Get the error messages and ids for each error type.
     *
     * @param context
     * @param error   the error type
     * @return the bundle indicating the error message.
     */
    public static Bundle getErrorStrings(final Context context,
            XperiaLinkService.RegistrationError error) {

        XlLog.d(SUB_TAG, "getErrorStrings: " + error);
        // Stays null when the error matches none of the five constants below, including a null
        // error, since every == test is then false.
        Bundle ret = null;

        if (error == XperiaLinkService.RegistrationError.BLUETOOTH_ENABLE_FAILURE) {
            ret = getBundle(context,
                    R.string.xl_client_strings_err_bt_turn_on_failed_title_txt,
                    R.string.xl_client_strings_err_bt_turn_on_failed_txt);

        } else if (error == XperiaLinkService.RegistrationError.BLUETOOTH_CONNECTION_ESTABLIS_TIMEOUT) {
            ret = getBundle(context,
                    R.string.xl_client_strings_err_bt_device_not_found_title_txt,
                    R.string.xl_client_strings_err_bt_device_not_found_txt);

        } else if (error == XperiaLinkService.RegistrationError.BLUETOOTH_CONNECTION_SUDDENLY_CLOSED) {
            ret = getBundle(context,
                    R.string.xl_client_strings_err_bt_disconnected_title_txt,
                    R.string.xl_client_strings_err_bt_disconnected_txt);

        } else if (error == XperiaLinkService.RegistrationError.INVALID_MESSAGE_RECEIVED) {
            // An invalid message gets the same "device not correct" title and text that the
            // connection overload uses for NOT_PAIRED_DEVICE.
            ret = getBundle(context,
                    R.string.xl_client_strings_err_bt_device_not_correct_title_txt,
                    R.string.xl_client_strings_err_bt_device_not_correct_txt);
        } else if (error == XperiaLinkService.RegistrationError.OTHER_ERROR) {
            ret = getBundle(context,
                    R.string.xl_client_strings_err_fatal_error_title_txt,
                    R.string.xl_client_strings_err_fatal_error_txt);
        }

        return ret;
    }

    /**
     * Get the error messages and ids for each error type.
     *
     * @param context
     * @param error   the error type
     * @return the bundle indicating the error message.
     */
    public static Bundle getErrorStrings(final Context context,
            XperiaLinkService.ConnectionError error) {

        XlLog.d(SUB_TAG, "getErrorStrings: " + error);
        // Left null for any constant not handled below, including a null error, so callers must
        // check the result before reading it.
        Bundle ret = null;

        if (error == XperiaLinkService.ConnectionError.NOT_PAIRED_DEVICE) {
            ret = getBundle(context,
                    R.string.xl_client_strings_err_bt_device_not_correct_title_txt,
                    R.string.xl_client_strings_err_bt_device_not_correct_txt);

        } else if (error == XperiaLinkService.ConnectionError.BLUETOOTH_ENABLE_FAILURE) {
            ret = getBundle(context,
                    R.string.xl_client_strings_err_bt_turn_on_failed_title_txt,
                    R.string.xl_client_strings_err_bt_turn_on_failed_txt);

        } else if (error == XperiaLinkService.ConnectionError.BLUETOOTH_CONNECTION_ESTABLISH_TIMEOUT) {
            // Unlike the registration timeout, the message here comes from a settings dialog
            // string rather than the err_ family, while the title stays the "device not found"
            // one.
            ret = getBundle(context,
                    R.string.xl_client_strings_err_bt_device_not_found_title_txt,
                    R.string.xl_client_settings_strings_dialog_connection_status_txt);

        } else if (error == XperiaLinkService.ConnectionError.BLUETOOTH_CONNECTION_SUDDENLY_CLOSED) {
            ret = getBundle(context,
                    R.string.xl_client_strings_err_bt_disconnected_title_txt,
                    R.string.xl_client_strings_err_bt_disconnected_txt);

        } else if (error == XperiaLinkService.ConnectionError.SERVER_TETHERING_NOT_ALLOWED) {
            ret = getBundle(context,
                    R.string.xl_client_strings_err_tether_error_title_txt,
                    R.string.xl_client_strings_err_toast_remote_off_on_server_txt);

        } else if (error == XperiaLinkService.ConnectionError.SERVER_TETHERING_ERROR) {
            ret = getBundle(context,
                    R.string.xl_client_strings_err_tether_error_title_txt,
                    R.string.xl_client_strings_err_tether_error_txt);

        } else if (error == XperiaLinkService.ConnectionError.CLIENT_WIFI_ERROR) {
            ret = getBundle(context,
                    R.string.xl_client_strings_err_wifi_error_title_txt,
                    R.string.xl_client_strings_err_wifi_error_txt);

        } else if (error == XperiaLinkService.ConnectionError.WIFI_SSID_NOT_FOUND
                || error == XperiaLinkService.ConnectionError.WIFI_CONNECTION_ESTABLISH_TIMEOUT
                || error == XperiaLinkService.ConnectionError.WIFI_CONNECTION_SUDDENLY_CLOSED) {
            // Three different Wi-Fi failures share one title and message, so callers cannot tell
            // them apart from the Bundle contents.
            ret = getBundle(context,
                    R.string.xl_client_strings_err_wifi_ssid_error_title_txt,
                    R.string.xl_client_strings_err_wifi_ssid_error_txt);

        } else if (error == XperiaLinkService.ConnectionError.WIFI_CONNECTION_ESTABLISH_TIMEOUT_BY_AUTHENTICATION_ERROR) {
            // The same id is passed for title and message, so getBundle puts no ErrorTitle in the
            // Bundle and stores -1 as extra_error_title_id, which gives a message-only result.
            ret = getBundle(context,
                    R.string.xl_client_strings_ssid_password_error_toast_message_txt,
                    R.string.xl_client_strings_ssid_password_error_toast_message_txt);

        } else if (error == XperiaLinkService.ConnectionError.INVALID_MESSAGE_RECEIVED) {
            ret = getBundle(context,
                    R.string.xl_client_strings_err_bt_device_not_correct_title_txt,
                    R.string.xl_client_strings_err_bt_device_not_correct_txt);

        } else if (error == XperiaLinkService.ConnectionError.OTHER_ERROR) {
            ret = getBundle(context,
                    R.string.xl_client_strings_err_fatal_error_title_txt,
                    R.string.xl_client_strings_err_fatal_error_txt);

        } else if (error == XperiaLinkService.ConnectionError.WIDGET_CONNECTION_FAILED) {
            // A failed widget connection reuses the unpair-error text for both ids, so it is also
            // message-only with a title id of -1.
            ret = getBundle(context,
                    R.string.xl_client_strings_toast_unpair_error_txt,
                    R.string.xl_client_strings_toast_unpair_error_txt);

        } else if (error == XperiaLinkService.ConnectionError.AUTO_CONNECTION_FAILED
                || error == XperiaLinkService.ConnectionError.WIDGET_CONNECTION_FAILED_WITH_PERMISSION) {
            // Auto-connection failure and widget connection failure caused by a permission share
            // one message-only Bundle.
            ret = getBundle(context,
                    R.string.xl_client_strings_toast_autoconnect_failed_txt,
                    R.string.xl_client_strings_toast_autoconnect_failed_txt);

        } else if (error == XperiaLinkService.ConnectionError.BLUETOOTH_PAIRING_FAILED) {
            ret = getBundle(context,
                    R.string.xl_client_strings_toast_pairing_failed_txt,
                    R.string.xl_client_strings_toast_pairing_failed_txt);
         } else if (error == XperiaLinkService.ConnectionError.SCREEN_MIRRORING_CONNECTED) {
                // Built directly rather than through getBundle, so it holds only ErrorMsg, with no
                // ErrorTitle and no id extras; Bundle.getInt on those missing keys returns its
                // default of 0, not -1.
                Bundle bundle = new Bundle();
                bundle.putString("ErrorMsg", context.getString(R.string.xl_client_strings_tethering_during_mirroring_error_toast_txt));
                ret = bundle;
        }

        return ret;
    }

    /**
     * Gets error message.
     *
     * @param context Context.
     * @param error   - reason why call method finished with error.
     * @param intentTo the kind of error message to get.
     * @return Error message to show for user.
     */
    public static String getErrorStrings(final Context context,
               ClientUtil.Result error, String intentTo) {
        String errorMsg = null;
        XlLog.d(SUB_TAG, "getErrorStrings: " + error);

        // intentTo picks the message family; any other value, null included, skips both branches
        // and the method returns null.
        if ("CallErrorMsg".equals(intentTo)) {
            if (error == ClientUtil.Result.IO_ERROR ||
                error == ClientUtil.Result.SERVICE_UNAVAILABLE) {
                // Only IO and service-unavailable failures get the specific "failed to decline"
                // call message; every other result, null included, falls back to the fatal-error
                // text.
                errorMsg = context.getString(R.string.xl_client_strings_incoming_call_toast_failed_to_decline_txt);
            } else {
                errorMsg = context.getString(R.string.xl_client_strings_err_fatal_error_txt);
            }
        } else if ("SmsErrorMsg".equals(intentTo)) {
            // Checks run in order, and each result constant appears in one branch only, so the
            // first matching branch decides the text; undelivered and invalid-message results
            // share "send failed 2".
            if (error == ClientUtil.Result.INVALID_MESSAGE_RECEIVED ||
                    error == ClientUtil.Result.SMS_NOT_DELIVERED) {
                errorMsg = context.getString(R.string.xl_client_strings_msg_toast_send_failed_2_txt);
            } else if (error == ClientUtil.Result.IO_ERROR ||
                    error == ClientUtil.Result.NOT_PAIRED_DEVICE) {
                // IO errors and an unpaired device share the "send failed 1" text.
                errorMsg = context.getString(R.string.xl_client_strings_msg_toast_send_failed_1_txt);
            } else if (error == ClientUtil.Result.SMS_MESSAGE_QUEUED) {
                // A queued message is also given a text here, so callers receive a string for this
                // result as well as for real failures.
                errorMsg = context.getString(R.string.xl_client_strings_msg_toast_message_queued_txt);
            } else if (error == ClientUtil.Result.SERVICE_UNAVAILABLE) {
                // Service-unavailable is shown to the user as "not allowed by server" in the SMS
                // family, but as a decline failure in the call family.
                errorMsg = context.getString(R.string.xl_client_strings_msg_toast_not_allowed_by_server_txt);
            } else {
                errorMsg = context.getString(R.string.xl_client_strings_err_fatal_error_txt);
            }
        }
        return errorMsg;
    }

    /**
     * Get the error messages and ids for each error type.
     *
     * @param context
     * @param error   the error type
     * @return the error message.
     */
    public static String getErrorStrings(final Context context,
            ScreenMirroringClient.MirroringResult error) {

        XlLog.d(SUB_TAG, "getErrorStrings: " + error);
        String errStr = null;
        // Unlike the Bundle overloads, this one never returns null, because the final else covers
        // every other value, a null error included.
        if (error == ScreenMirroringClient.MirroringResult.SCREEN_MIRRORING_NOT_ALLOWED) {
            errStr = context.getString(R.string.xl_client_strings_mirroring_denied_error_toast_txt);
        } else if (error == ScreenMirroringClient.MirroringResult.SCREEN_MIRRORING_NOT_AVAILABLE) {
            errStr = context.getString(R.string.xl_client_strings_cannot_start_mirroring_error_toast_txt);
        } else if (error == ScreenMirroringClient.MirroringResult.SCREEN_MIRRORING_ALREADY_STARTED) {
            errStr = context.getString(R.string.xl_client_strings_cannot_start_mirroring_error_toast_2_txt);
        } else if (error == ScreenMirroringClient.MirroringResult.CANNOT_START_SCREEN_MIRRORING) {
            // CANNOT_START_SCREEN_MIRRORING maps to the text about mirroring during tethering, the
            // mirror case of SCREEN_MIRRORING_CONNECTED in the connection overload.
            errStr = context.getString(R.string.xl_client_strings_mirroring_during_tethering_error_toast_txt);
        } else {
            // The fallback uses the fatal-error title string, not the fatal-error message that the
            // other overloads fall back to.
            errStr = context.getString(R.string.xl_client_strings_err_fatal_error_title_txt);
        }

        return errStr;
    }

    /**
     * Get the bundle with error title and message.
     *
     * @param context
     * @param titleStringId    the error title string id to show
     * @param messageStringId  the error message string id to show
     * @return the bundle with error strings and ids; the title is left out and its id set to -1
     *         if both ids are the same.
     */
    private static Bundle getBundle(Context context, int titleStringId, int messageStringId) {
        Bundle bundle = new Bundle();
        // Equal ids mean the caller wants a message-only result; for example, passing the same
        // password-error id twice yields no ErrorTitle and a title id of -1.
        if (titleStringId != messageStringId) {
            bundle.putString("ErrorTitle", context.getString(titleStringId));
        } else {
            // Reassigning the parameter makes the id extra written below carry -1 as the "no
            // title" marker instead of the real id.
            titleStringId = -1;
        }
        // The message text is always present, whether or not a title was stored.
        bundle.putString("ErrorMsg", context.getString(messageStringId));
        // Both raw ids are stored beside the resolved strings, so a reader can reload the text
        // from resources later; the title id is -1 when no title was given.
        bundle.putInt("extra_error_title_id", titleStringId);
        bundle.putInt("extra_error_msg_id", messageStringId);

        return bundle;
    }
}
