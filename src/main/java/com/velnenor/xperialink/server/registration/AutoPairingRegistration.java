/*
 * Forwards auto-pairing broadcasts to AutoPairingService as start commands, and only when the app
 * runs in server mode. Each recognized external action maps to one of the service's ACTION_*
 * constants, and unrecognized actions are ignored. The update, response-all-data and unpaired
 * broadcasts also carry their extras across, because the service reads its tag lists from them.
 */
package com.velnenor.xperialink.server.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;

public class AutoPairingRegistration extends BroadcastReceiver {
    private static final String SUB_TAG = "[" + AutoPairingRegistration.class.getSimpleName() + "] ";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        XlLog.d(SUB_TAG, "[Server] onReceive: " + action);

        String appType = XperiaLinkUtility.getApplicationMode(context);
        // Any mode other than "server" drops the broadcast before the action is looked at, so a
        // non-server install never starts the service.
        if (!appType.equals("server")) {
            XlLog.d(SUB_TAG, "App type is " + appType);
            return;
        } else if("com.velnenor.autopairing.action.external.PAIRING_START_AND_OPEN_ENTRY".equals(action)) {
            startService(context, AutoPairingService.ACTION_ENTRY);
        } else if("com.velnenor.autopairing.action.external.AP_HAVE_INFO_RELATED_TO_APP".equals(action)) {
            startService(context, AutoPairingService.ACTION_RELATED);
        } else if("com.velnenor.autopairing.action.external.PAIRING_UPDATED_APP_DATA".equals(action) ||
                "com.velnenor.autopairing.action.external.PAIRING_RESPONSE_ALL_DATA".equals(action)) {
            // Two external actions both become ACTION_UPDATE; the extras are copied because the
            // service reads UNIQUE_TAG_LIST from them.
            Intent it = new Intent(context, AutoPairingService.class);
            it.setAction(AutoPairingService.ACTION_UPDATE);

            Bundle extras = intent.getExtras();
            it.putExtras(extras);
            context.startService(it);
        } else if("com.velnenor.autopairing.action.external.PAIRING_CLOSE_ENTRY".equals(action)) {
            startService(context, AutoPairingService.ACTION_CLOSE);
        } else if("com.velnenor.autopairing.action.external.PAIRING_ERROR".equals(action)) {
            startService(context, AutoPairingService.ACTION_ERROR);
        } else if("com.velnenor.autopairing.action.external.PAIRING_COMPLETED".equals(action)) {
            startService(context, AutoPairingService.ACTION_COMPLETED);
        } else if("com.velnenor.autopairing.action.external.PAIRING_UNPAIRED".equals(action)) {
            // The GENERAL_TAG_LIST that the service's unpair handling needs travels in these
            // extras.
            Intent it = new Intent(context, AutoPairingService.class);
            it.setAction(AutoPairingService.ACTION_UNPAIRED);

            Bundle extras = intent.getExtras();
            it.putExtras(extras);
            context.startService(it);
        }
    }

    /**
     * Used for actions that carry no data: the explicit intent has only its action set.
     */
    private void startService(Context context, String action) {
        Intent it = new Intent(context, AutoPairingService.class);
        it.setAction(action);
        context.startService(it);
    }
}
