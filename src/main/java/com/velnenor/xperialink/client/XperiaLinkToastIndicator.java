/*
 * Receives broadcasts for five error actions and shows each error as a long Toast. In every branch
 * the error object comes from the intent and is turned into text by one of the
 * ErrorUtil.getErrorStrings overloads. Connection errors arrive as a Parcelable under the
 * connection-error key. Call, SMS and mirroring errors arrive as a Serializable under "ErrorMsg".
 * Any other action is only logged.
 */
package com.velnenor.xperialink.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.velnenor.xperialink.client.mirroring.ScreenMirroringClient;
import com.velnenor.xperialink.common.XlLog;

public class XperiaLinkToastIndicator extends BroadcastReceiver {

    /**
     * Passed as the tag to each XlLog.d call so that this class's lines can be picked out in the
     * log.
     */
    private static final String SUB_TAG = "[" + XperiaLinkToastIndicator.class.getSimpleName()
            + "] ";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        XlLog.d(SUB_TAG, "onReceive in: " + action);

        // A state change may carry no error extra; in that case the branch does nothing, so a
        // toast appears only for an actual error.
        if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED"
                .equals(action)) {
            final XperiaLinkService.ConnectionError error = intent.getParcelableExtra(
                    "com.sonyericsson.xperialink.EXTRA_CONNECTION_ERROR");
            if (error != null) {
                XlLog.d(SUB_TAG, "error is detected: " + error);
                // This overload returns a Bundle whose "ErrorMsg" entry holds the text; null means
                // the error needs no toast, and only a warning is logged.
                final Bundle errorMsg = ErrorUtil.getErrorStrings(context, error);
                if (errorMsg != null) {
                    Toast.makeText(context, errorMsg.getString("ErrorMsg"),
                            Toast.LENGTH_LONG).show();
                } else {
                    XlLog.w("not need to handle this connection error: " + error);
                }
            }
        } else if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CALL_CLIENT_ERROR"
                .equals(action)) {
            final ClientUtil.Result error = (ClientUtil.Result)intent
                    .getSerializableExtra("ErrorMsg");
            XlLog.d(SUB_TAG, "error is detected: " + error);
            if (error != null) {
                // Call and SMS errors share one overload; the third argument ("CallErrorMsg" or
                // "SmsErrorMsg") selects which message set to use, and the returned value is shown
                // directly.
                Toast.makeText(context, ErrorUtil.getErrorStrings(context, error,
                        "CallErrorMsg"), Toast.LENGTH_LONG).show();
            }
        } else if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_SMS_CLIENT_ERROR"
                .equals(action)) {
            final ClientUtil.Result error = (ClientUtil.Result)intent
                    .getSerializableExtra("ErrorMsg");
            XlLog.d(SUB_TAG, "error is detected: " + error);
            if (error != null) {
                Toast.makeText(context, ErrorUtil.getErrorStrings(context, error,
                        "SmsErrorMsg"), Toast.LENGTH_LONG).show();
            }
        } else if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONTROL_CLIENT_ERROR"
                .equals(action)) {
            // Unlike the state-change branch, the extra goes to ErrorUtil without a null check, so
            // what happens when the extra is missing is decided by ErrorUtil.
            final XperiaLinkService.ConnectionError error = intent.getParcelableExtra(
                    "com.sonyericsson.xperialink.EXTRA_CONNECTION_ERROR");
            XlLog.d(SUB_TAG, "error is detected: " + error);
            final Bundle errorMsg = ErrorUtil.getErrorStrings(context, error);
            if (errorMsg != null) {
                Toast.makeText(context, errorMsg.getString("ErrorMsg"),
                        Toast.LENGTH_LONG).show();
            } else {
                XlLog.w("not need to handle this connection error: " + error);
            }
        } else if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_SCREEN_MIRRORING_ERROR"
                .equals(action)) {
            // The mirroring overload takes a MirroringResult and returns the toast text directly,
            // with no Bundle involved.
            final ScreenMirroringClient.MirroringResult error =
                    (ScreenMirroringClient.MirroringResult)intent.getSerializableExtra("ErrorMsg");
            if (error != null) {
                Toast.makeText(context, ErrorUtil.getErrorStrings(context, error),
                        Toast.LENGTH_LONG).show();
            }
        }
        // Logged for every action, matched or not, which pairs each "in" line with an "out" line.
        XlLog.d(SUB_TAG, "onReceive out: " + action);
    }
}
