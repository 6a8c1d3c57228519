/*
 * Decides the first screen. Until the stored consent flag is true, onCreate forwards to the terms
 * screen and finishes. Otherwise it reads the application mode, sets mIsServer and binds that
 * mode's service. onServiceConnected reads the service's connection list, unbinds and starts the
 * mode's EntryActivity, passing whether any device is set up and whether one is connecting.
 * mIsServer must be set before binding, because the callback uses it to pick the binder type.
 */
package com.velnenor.xperialink.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;

/**
 * Start point of XperiaLink Application.
 * Shows the terms of use until they are agreed, then asks the service of the application mode
 * for its devices and hands on to the client or server EntryActivity.
 */
public class EntryActivity extends Activity {
    private static final String SUB_TAG = "[" + EntryActivity.class.getSimpleName() + "] ";

    private boolean mIsServer;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            boolean hasSetupDevice;
            boolean isConnecting = false;
            Intent intent;
            // The binder is cast to the local binder of the chosen mode's service; this matches
            // only because onCreate bound that same service class.
            if (mIsServer) {
                List<com.velnenor.xperialink.server.XperiaLinkService.ConnectionInfo> infos =
                        ((com.velnenor.xperialink.server.XperiaLinkServiceImpl.LocalBinder) binder)
                                .getService().getConnectionInfos();
                hasSetupDevice = !infos.isEmpty();
                // Any connection in the connecting state sets the flag; on the client path it
                // stays false.
                for (com.velnenor.xperialink.server.XperiaLinkService.ConnectionInfo info : infos) {
                    if (info.getState() == com.velnenor.xperialink.server.XperiaLinkService
                            .ConnectionInfo.CONNECTION_STATE_CONNECTING) {
                        isConnecting = true;
                    }
                }
                intent = new Intent(EntryActivity.this,
                        com.velnenor.xperialink.server.EntryActivity.class);
            } else {
                hasSetupDevice = !((com.velnenor.xperialink.client.XperiaLinkServiceImpl.LocalBinder) binder)
                        .getService().getConnectionInfos().isEmpty();
                intent = new Intent(EntryActivity.this,
                        com.velnenor.xperialink.client.EntryActivity.class);
            }
            // The service is needed only for this one reading of its connections, and the activity
            // finishes right after.
            unbindService(this);
            XlLog.d(SUB_TAG, "hasSetupDevice: " + hasSetupDevice + " isConnecting: " + isConnecting);
            intent.putExtra("com.sonyericsson.xperialink.common.EXTRA_HAS_SETUP_DEVICE", hasSetupDevice);
            intent.putExtra("com.sonyericsson.xperialink.common.EXTRA_IS_CONNECTING", isConnecting);
            startActivity(intent);
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XlLog.d(SUB_TAG, "onCreate");

        // TermsOfUseActivity stores the consent and then starts this activity again.
        if (!getSharedPreferences("xperia_link_legal_disclaimer", Context.MODE_PRIVATE)
                .getBoolean("legal_disclaimer", false)) {
            Intent intent = new Intent(this, TermsOfUseActivity.class);
            // The terms screen is given this class as the activity to start once consent is
            // stored.
            intent.putExtra("com.sonyericsson.xperialink.common.EXTRA_ACTIVITY", EntryActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Any mode other than the exact string "server", null included, selects the client.
        mIsServer = "server".equals(XperiaLinkUtility.getApplicationMode(this));
        Intent service = new Intent(this, mIsServer
                ? com.velnenor.xperialink.server.XperiaLinkServiceImpl.class
                : com.velnenor.xperialink.client.XperiaLinkServiceImpl.class);
        // BIND_AUTO_CREATE creates the service if needed, so binding does not depend on the
        // service already running.
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
}
