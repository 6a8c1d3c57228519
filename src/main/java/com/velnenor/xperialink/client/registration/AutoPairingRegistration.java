/*
 * Receives external auto-pairing broadcasts and, only when the application mode is "client", turns
 * each recognised action into a start request for AutoPairingService carrying the matching ACTION_
 * constant. The updated-app-data and unpaired notifications also carry their extras across. The
 * other recognised actions send only the action. The info-related action and any unrecognised
 * action are dropped.
 */
package com.velnenor.xperialink.client.registration;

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
        XlLog.d(SUB_TAG, "[Client] onReceive: " + action);
        String appType = XperiaLinkUtility.getApplicationMode(context);
        // appType is dereferenced here, so getApplicationMode must not return null. Any mode other
        // than "client" ends handling before a service is started.
        if (!appType.equals("client")) {
            XlLog.d(SUB_TAG, "App type is " + appType);
            return;
        }

        // Calling equals on the literal keeps a null action from throwing; a null action simply
        // matches no branch.
        if ("com.velnenor.autopairing.action.external.PAIRING_START_AND_OPEN_ENTRY".equals(action)) {
            startService(context, AutoPairingService.ACTION_ENTRY);
        } else if ("com.velnenor.autopairing.action.external.AP_HAVE_INFO_RELATED_TO_APP".equals(action)) {
            // Nothing to do for this action.
        } else if ("com.velnenor.autopairing.action.external.PAIRING_UPDATED_APP_DATA".equals(action)) {
            // Forward the received extras to the service.
            Intent newIntent = new Intent(context, AutoPairingService.class);
            newIntent.setAction(AutoPairingService.ACTION_UPDATE);
            Bundle b = intent.getExtras();
            // The incoming bundle is copied onto the new intent, so the service reads the unique
            // and general tag lists under the same extra keys.
            newIntent.putExtras(b);
            context.startService(newIntent);
        } else if ("com.velnenor.autopairing.action.external.PAIRING_RESPONSE_ALL_DATA".equals(action)) {
            // Sent without extras. During an unpair, the service takes an UPDATE to the unregister
            // path, which uses the tag list stored from the UNPAIRED request.
            startService(context, AutoPairingService.ACTION_UPDATE);
        } else if ("com.velnenor.autopairing.action.external.PAIRING_CLOSE_ENTRY".equals(action)) {
            startService(context, AutoPairingService.ACTION_CLOSE);
        } else if ("com.velnenor.autopairing.action.external.PAIRING_ERROR".equals(action)) {
            startService(context, AutoPairingService.ACTION_ERROR);
        } else if ("com.velnenor.autopairing.action.external.PAIRING_COMPLETED".equals(action)) {
            startService(context, AutoPairingService.ACTION_COMPLETED);
        } else if ("com.velnenor.autopairing.action.external.PAIRING_UNPAIRED".equals(action)) {
            // Forward the received extras to the service.
            Intent newIntent = new Intent(context, AutoPairingService.class);
            newIntent.setAction(AutoPairingService.ACTION_UNPAIRED);
            Bundle b = intent.getExtras();
            newIntent.putExtras(b);
            context.startService(newIntent);
        }
    }

    /**
     * Builds an explicit intent holding only the action. Each call arrives in the service's
     * onStartCommand, and the service is created first if it is not running.
     */
    private void startService(Context context, String action) {
        Intent intent = new Intent(context, AutoPairingService.class);
        intent.setAction(action);
        context.startService(intent);
    }
}
