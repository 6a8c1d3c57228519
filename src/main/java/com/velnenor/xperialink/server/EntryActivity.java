/*
 * Routes an auto-launch to the right screen and then finishes itself, showing no screen of its
 * own. It refreshes the widget first, then reads two boolean extras: without a set-up device it
 * opens SetupActivity as a fresh task, a set-up device that is connecting also opens
 * SetupActivity, and otherwise SettingsActivity opens.
 */
package com.velnenor.xperialink.server;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.xperialink.client.XperiaLinkWidgetManager;
import com.velnenor.xperialink.common.XlLog;

/**
 * An entry point while auto launch mechanism.
 */
public class EntryActivity extends Activity {

    private static final String SUB_TAG = "[Server][EntryActivity] ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        XlLog.d(SUB_TAG, "onCreate");

        // Both extras default to false, so an intent without them leads to setup.
        boolean hasSetupDevice = getIntent()
                .getBooleanExtra("com.sonyericsson.xperialink.common.EXTRA_HAS_SETUP_DEVICE",
                        false);
        XperiaLinkWidgetManager wm = XperiaLinkWidgetManager.getInstance(getApplicationContext());
        wm.updateWidget();

        if (!hasSetupDevice) {
            XlLog.d(SUB_TAG, "hasSetupDevice: " + hasSetupDevice);
            Intent setupIntent = new Intent(EntryActivity.this, SetupActivity.class);
            // CLEAR_TASK together with NEW_TASK clears any existing task, so setup starts alone in
            // a new one.
            setupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(setupIntent);
        } else {
            boolean isConnecting = getIntent().getBooleanExtra(
                    "com.sonyericsson.xperialink.common.EXTRA_IS_CONNECTING", false);
            if (isConnecting) {
                Intent connectIntent =
                        new Intent(EntryActivity.this, SetupActivity.class);
                startActivity(connectIntent);
            } else {
                Intent settingsIntent =
                        new Intent(EntryActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
            }
        }

        finish();
    }
}
