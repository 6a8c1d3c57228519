package com.velnenor.xperialink.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.xperialink.common.XlLog;

/**
 * Start point of XperiaLink Application client side.
 * This activity just decides which activity will be started.
 */
public class EntryActivity extends Activity {
    private static final String SUB_TAG = "[Client][EntryActivity] ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XlLog.d(SUB_TAG, "onCreate");

        // The widgets are refreshed before the redirect decision, each time this activity is
        // created.
        XperiaLinkWidgetManager widgetManager = XperiaLinkWidgetManager.getInstance(this);
        widgetManager.updateWidget();

        boolean hasSetupDevice = getIntent()
                .getBooleanExtra("com.sonyericsson.xperialink.common.EXTRA_HAS_SETUP_DEVICE", false);
        // The extra defaults to false, so a launch without it goes to setup and resets every
        // widget.
        if (hasSetupDevice) {
            Intent intent = new Intent(this, SettingsActivity.class);
            // CLEAR_TASK clears the existing task, so SettingsActivity becomes the root of a new
            // one. The incoming extras are handed on to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtras(getIntent());
            startActivity(intent);

            // Skip this activity and go to SettingsActivity directly.
            finish();
        } else {
            widgetManager.resetAllWidgetsToSetupWidget();
            Intent intent = new Intent(this, SetupActivity.class);
            startActivity(intent);

            // Skip this activity and go to SetupActivity directly.
            finish();
        }
    }

}
