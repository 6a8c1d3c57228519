/*
 * Lays out the screen, tints the action bar on older releases and adds the two list fragments
 * once. Everything about the client and its applications is left to those fragments. Up only
 * finishes the activity, so the screen below is shown again rather than started anew.
 */
package com.velnenor.xperialink.server;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.ThemeColorUtil;
import com.velnenor.xperialink.common.XlLog;

/**
 * Pop-up settings of one client: the applications chosen for pop-up notifications above the list
 * of all applications. Both fragments read the client from the "connection_info" extra of this
 * activity's intent and look their views up in this activity's window.
 */
public class SettingsAppNotificationActivity extends FragmentActivity {

    private static final String SUB_TAG = "[" + SettingsAppNotificationActivity.class.getSimpleName() + "] ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XlLog.d(SUB_TAG, "onCreate");

        // The layout must be set first: the two containers the fragments go into, and the views
        // they look up, come from it.
        setContentView(R.layout.server_settings_app_notification);
        setTitle(R.string.xl_server_pref_title_popup_settings);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Up shows in the action bar and reaches onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            // On KitKat and older the action bar is tinted with the theme color.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setBackgroundDrawable(new ColorDrawable(ThemeColorUtil
                        .getThemePrimaryColor(getApplicationContext())));
            }
        }

        // The fragment manager restores both fragments after the activity is recreated.
        if (savedInstanceState == null) {
            // Both fragments go in one transaction, so they are added together.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.server_app_notification_sel_container,
                            new SettingsAppNotificationListSelFragment())
                    .add(R.id.server_app_notification_app_container,
                            new SettingsAppNotificationListAppFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        XlLog.d(SUB_TAG, "onOptionsItemSelected : " + item.getItemId());
        // Up returns to the device settings below this screen.
        if (item.getItemId() == android.R.id.home) {
            // Finishing, rather than starting the parent screen, returns to the existing instance
            // below.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
