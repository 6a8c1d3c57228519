/*
 * Runs the server's settings screen and its switch to client mode. onCreate binds to the local
 * service, which the mode dialogs then use, and adds SettingsFragment once. Dialogs go through the
 * activity's managed showDialog mechanism: onCreateDialog builds each one the first time its id is
 * shown, and onPrepareDialog resets the mode choice on every showing. Choosing client mode
 * unregisters every registered tablet, after a confirmation if there are any, then stores the new
 * mode and replaces this task with the client entry screen.
 */
package com.velnenor.xperialink.server;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.ThemeColorUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkAboutActivity;
import com.velnenor.xperialink.common.XperiaLinkCommonDialog;

/**
 * Settings screen of the server: holds SettingsFragment, and builds the dialogs the fragment
 * shows through showDialog (0 error, 8 disconnecting progress). Its menu opens About and switches
 * the application mode (260 mode selection, 261 confirmation).
 */
public class SettingsActivity extends Activity {

    private static final String SUB_TAG = "[Server][" + SettingsActivity.class.getSimpleName() + "] ";

    private XperiaLinkDialog mDialog = null;

    private XperiaLinkCommonDialog mCommonDialog = null;

    /**
     * Null until the binding completes, and again after the service disconnects.
     */
    private XperiaLinkService mService = null;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            mService = ((XperiaLinkServiceImpl.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            mService = null;
        }
    };

    /** Tapping a mode row of dialog 260 checks its radio button and unchecks the other. */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any view other than the server row counts as the client row.
            boolean serverMode = v.getId() == R.id.server_mode;
            ((RadioButton) mCommonDialog.findViewById(R.id.server_mode_radio_button)).setChecked(serverMode);
            ((RadioButton) mCommonDialog.findViewById(R.id.client_mode_radio_button)).setChecked(!serverMode);
        }
    };

    private DialogInterface.OnClickListener mCommonDialogOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            XlLog.d(SUB_TAG, "[XperiaLinkCommonDialog] onClick: " + mCommonDialog.getType());
            // Only the positive button acts. With server, the current mode, still checked, nothing
            // changes.
            if (which != DialogInterface.BUTTON_POSITIVE) {
                return;
            }
            // The type is read from mCommonDialog, the mode dialog built last, not from the dialog
            // passed in. onMenuItemSelected keeps the two the same by having both mode dialogs
            // rebuilt.
            if (mCommonDialog.getType() == XperiaLinkCommonDialog.TYPE_APP_MODE_SELECTION_DIALOG) {
                RadioButton clientMode = (RadioButton) mCommonDialog.findViewById(R.id.client_mode_radio_button);
                // With tablets registered, confirmation 261 comes before the switch.
                if (clientMode.isChecked() && mService.getConnectionInfos().size() != 0) {
                    showDialog(XperiaLinkCommonDialog.TYPE_APP_MODE_CHANGE_CONFIRMATION_DIALOG);
                } else if (clientMode.isChecked()) {
                    startServiceAsClient();
                }
            } else if (mCommonDialog.getType() == XperiaLinkCommonDialog.TYPE_APP_MODE_CHANGE_CONFIRMATION_DIALOG) {
                // Every registered tablet is unregistered before switching to client mode.
                for (XperiaLinkService.ConnectionInfo info : mService.getConnectionInfos()) {
                    // Each tablet is identified by its Bluetooth address together with its user
                    // serial number.
                    mService.unregisterDevice(info.getClientDeviceAddress(), info.getClientUserSerialNo());
                }
                startServiceAsClient();
            }
        }
    };

    private DialogInterface.OnClickListener mDialogOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            XlLog.d(SUB_TAG, "[XperiaLinkDialog] onClick: " + mDialog.getType());
            hideCurrentDialog();
        }
    };

    private DialogInterface.OnCancelListener mDialogOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            XlLog.d(SUB_TAG, "[XperiaLinkDialog] onCancel: " + mDialog.getType());
            hideCurrentDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XlLog.d(SUB_TAG, "onCreate");
        // BIND_AUTO_CREATE starts the service if it is not running. mService is filled in later,
        // in onServiceConnected.
        bindService(new Intent(this, XperiaLinkServiceImpl.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        ActionBar actionBar = getActionBar();
        // On KitKat and older the action bar is tinted with the theme color.
        if (actionBar != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(ThemeColorUtil
                    .getThemePrimaryColor(getApplicationContext())));
        }

        // After a configuration change the fragment manager restores the fragment, so a new one is
        // added only when none is found by tag.
        if (getFragmentManager().findFragmentByTag(SettingsFragment.class.getSimpleName()) == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(android.R.id.content, new SettingsFragment(),
                    SettingsFragment.class.getSimpleName());
            transaction.commit();
        }
        com.velnenor.xperialink.common.XperiaLinkUtility.disableNfcNdefPush(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared menu that holds the About item and the mode switch item.
        getMenuInflater().inflate(R.menu.common_settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.settings_menu_about_application) {
            startActivity(new Intent(this, XperiaLinkAboutActivity.class));
        } else if (item.getItemId() == R.id.settings_menu_switch_application_mode) {
            // showDialog reuses a dialog it built earlier for the same id. Removing both ids first
            // makes onCreateDialog build fresh ones, so mCommonDialog holds the dialog on screen
            // and no stale choice remains.
            removeDialog(XperiaLinkCommonDialog.TYPE_APP_MODE_SELECTION_DIALOG);
            removeDialog(XperiaLinkCommonDialog.TYPE_APP_MODE_CHANGE_CONFIRMATION_DIALOG);
            showDialog(XperiaLinkCommonDialog.TYPE_APP_MODE_SELECTION_DIALOG);
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onDestroy() {
        XlLog.d(SUB_TAG, "onDestroy");
        // The managed dialogs go before the activity does, and the service binding is released
        // last.
        hideCurrentDialog();
        removeDialog(XperiaLinkDialog.TYPE_DISCONNECT_PROGRESS_DIALOG);
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    /**
     * Id 0 needs args holding "extra_error_title_id" (-1 for no title) and "extra_error_msg_id".
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        XlLog.d(SUB_TAG, "onCreateDialog : " + id);
        Dialog dialog = null;
        if (id == XperiaLinkDialog.TYPE_ERROR_DIALOG) {
            XperiaLinkDialog.Builder builder = new XperiaLinkDialog.Builder(this, id);
            // The builder takes the title and message ids from args. mDialog keeps the dialog so
            // the listeners can log its type.
            mDialog = builder.setBundle(args).setOnClickListener(mDialogOnClickListener).create();
            mDialog.setOnCancelListener(mDialogOnCancelListener);
            dialog = mDialog;
        } else if (id == XperiaLinkDialog.TYPE_DISCONNECT_PROGRESS_DIALOG) {
            // Shown while the clients are disconnected after remote access was turned off;
            // SettingsFragment removes it when all are disconnected or Bluetooth turns off.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.xl_client_strings_connection_status_disconnecting_txt));
            // Only outside touches are ignored; back still cancels the dialog.
            progressDialog.setCanceledOnTouchOutside(false);
            dialog = progressDialog;
        } else if (id == XperiaLinkCommonDialog.TYPE_APP_MODE_SELECTION_DIALOG
                || id == XperiaLinkCommonDialog.TYPE_APP_MODE_CHANGE_CONFIRMATION_DIALOG) {
            // Both mode dialogs share the same listeners and this one field, which holds whichever
            // of them was built last.
            mCommonDialog = new XperiaLinkCommonDialog.Builder(this, id).setOnViewClickListener(mOnClickListener)
                    .setOnClickListener(mCommonDialogOnClickListener).create();
            dialog = mCommonDialog;
        }
        // Any other id gives null, so no dialog is made for it.
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs on every showDialog, also for a reused dialog, so a choice left from an earlier
        // showing is reset.
        super.onPrepareDialog(id, dialog, args);
        // The current mode, server, is the one checked when 260 opens.
        if (id == XperiaLinkCommonDialog.TYPE_APP_MODE_SELECTION_DIALOG
                && dialog.findViewById(R.id.server_mode_radio_button) != null) {
            ((RadioButton) dialog.findViewById(R.id.server_mode_radio_button)).setChecked(true);
        }
    }

    /**
     * The error dialog is removed rather than dismissed, so the next showDialog builds it with the
     * new title and message.
     */
    @SuppressWarnings("deprecation")
    private void hideCurrentDialog() {
        XlLog.d(SUB_TAG, "hideCurrentDialog");
        mDialog = null;
        // Removing an id that was never shown is also allowed, so this can run whether or not the
        // error dialog exists.
        removeDialog(XperiaLinkDialog.TYPE_ERROR_DIALOG);
    }

    private void startServiceAsClient() {
        Toast.makeText(this, R.string.xl_common_setup_strings_switch_mode_toast_txt, Toast.LENGTH_LONG).show();
        // The mode is stored before the client screen starts and this screen finishes.
        mService.setApplicationMode("client");
        Intent intent = new Intent(this, com.velnenor.xperialink.client.EntryActivity.class);
        // The new task flags clear this task, so the client screens start without these behind.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Finishes this activity, which the flags above would clear from the task anyway.
        finish();
    }
}
