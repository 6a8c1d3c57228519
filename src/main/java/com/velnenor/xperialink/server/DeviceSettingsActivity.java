/*
 * Shows the settings screen for one paired connection, named by the ConnectionInfo passed in the
 * launching intent. onCreate binds XperiaLinkServiceImpl, registers a receiver for name-change and
 * unregister broadcasts, and places DeviceSettingsFragment in the content area. Once the service
 * connects, the held ConnectionInfo is refreshed from it, keyed by client address and user serial
 * number. Delete and rename dialogs built in onCreateDialog send their confirmed actions to the
 * service, and the broadcasts that follow update the title or return the user to SettingsActivity.
 * Permission results are kept in a Bundle until they are read and cleared through the public
 * getters.
 */
package com.velnenor.xperialink.server;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.ThemeColorUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkCommonDialog;

/**
 * A class that Show the setting screen.
 * Replace fragment.
 */
public class DeviceSettingsActivity extends Activity {

    /**
     * The key of the connection info in bundle object.
     */
    public static final String DEVICE_SETTINGS_KEY_CONNECTION_INFO = "connection_info";

    /**
     * The key of the setup complete in bundle object. ("setupCompleted" flag)
     */
    public static final String DEVICE_SETTINGS_KEY_SETUP_COMPLETE = "setup_complete";

    /**
     * Prefix added to every log line from this class.
     */
    private static final String SUB_TAG = "[" + DeviceSettingsActivity.class.getSimpleName() + "] ";

    /**
     * When non-null, onServiceConnected uses this instance in place of the service returned by the
     * binder.
     */
    private static XperiaLinkService sStubService = null;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so the receiver
     * checks it before asking for fresh connection info.
     */
    private XperiaLinkService mService = null;
    private XperiaLinkDialog mDialog = null;
    private XperiaLinkCommonDialog mCommonDialog = null;
    /**
     * Starts as the copy parsed from the intent and is replaced by the service's copy on connect
     * and on each name change; only its address and user serial number serve as the lookup key.
     */
    private XperiaLinkService.ConnectionInfo mTargetConnectionInfo = null;

    /**
     * Null until a permission result arrives and again after clearRequestPermissionsResult.
     */
    private Bundle mRequestPermissionsResult = null;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it reacts only while the activity
     * exists.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            XlLog.d(SUB_TAG, "onReceive : " + action);
            if ("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED".equals(action)) {
                String connectionName = intent
                        .getStringExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_NAME");

                XlLog.d(SUB_TAG, action + ": " + connectionName);

                // update activity's title
                setTitle(connectionName);
                // updating ConnectionInfo for syncing status
                if (mService != null) {
                    // The lookup reuses the current object's address and serial number, so the
                    // refreshed info replaces it in place; when the service is not yet bound this
                    // is skipped and onServiceConnected fetches it later.
                    mTargetConnectionInfo = mService.getConnectionInfo(mTargetConnectionInfo
                            .getClientDeviceAddress(), mTargetConnectionInfo.getClientUserSerialNo());
                }
            } else if ("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED".equals(action)) {
                // Once the device is unregistered, the screen returns to SettingsActivity and
                // finishes instead of showing a connection that no longer exists.
                Intent selectPairedDeviceIntent = new Intent(DeviceSettingsActivity.this,
                        SettingsActivity.class);
                startActivity(selectPairedDeviceIntent);
                DeviceSettingsActivity.this.finish();
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");

            if (sStubService == null) {
                // The binder is cast to the local binder type, so the bound service must run in
                // this process.
                mService = ((XperiaLinkServiceImpl.LocalBinder) service).getService();
            } else {
                mService = sStubService;
            }
            if (mService != null) {
                // Address and serial number are read before mTargetConnectionInfo is overwritten,
                // because they are the key used to look it up.
                String address = mTargetConnectionInfo.getClientDeviceAddress();
                String userSerialNo = mTargetConnectionInfo.getClientUserSerialNo();
                mTargetConnectionInfo = mService.getConnectionInfo(address, userSerialNo);
                setTitle(mTargetConnectionInfo.getConnectionName());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            // Clearing the reference makes the receiver skip its refresh while the service is
            // gone.
            mService = null;
        }
    };

    /**
     * Handles the delete dialog's buttons; the service does the unregistering, and the screen is
     * left only when its unregistered broadcast reaches mReceiver.
     */
    private DialogInterface.OnClickListener mDialogOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            XlLog.d(SUB_TAG, "[XperiaLinkDialog] onClick: " + mDialog.getType());
            // Unregister device button is pressed
            if (mDialog.getType() == XperiaLinkDialog.TYPE_DELETE_DIALOG && which == DialogInterface.BUTTON_POSITIVE) {
                mService.unregisterDevice(mTargetConnectionInfo.getClientDeviceAddress(),
                        mTargetConnectionInfo.getClientUserSerialNo());
            }
            // Any button, positive or not, discards both dialogs so the next showDialog builds
            // them afresh.
            hideCurrentDialog();
        }
    };

    private DialogInterface.OnClickListener mCommonDialogOnClickListener = new DialogInterface.OnClickListener() {
        /**
         * renaming connection name button is pressed
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            XlLog.d(SUB_TAG, "[XperiaLinkCommonDialog] onClick: " + mCommonDialog.getType());

            if (mCommonDialog.getType() == XperiaLinkCommonDialog.TYPE_RENAMING_DIALOG
                    && which == DialogInterface.BUTTON_POSITIVE) {
                EditText editText = (EditText) mCommonDialog
                        .findViewById(R.id.rename_connection_dialog_body);

                // An empty field leaves the name unchanged; the title is updated later, by the
                // name-changed broadcast, not here.
                if (editText != null && editText.length() > 0) {
                    mService.setConnectionName(mTargetConnectionInfo.getClientDeviceAddress(),
                            mTargetConnectionInfo.getClientUserSerialNo(), editText.getText()
                                    .toString());
                }

                XlLog.d(SUB_TAG, "[Rename] editText : " + editText);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        XlLog.d(SUB_TAG, "onCreate");

        Intent serviceIntent = new Intent(this, XperiaLinkServiceImpl.class);
        // Binding is asynchronous, so mService stays null until onServiceConnected; until then the
        // title comes from the intent's copy of the connection info.
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // A NoSuchMethodError from the action bar calls is caught and ignored, leaving the default
        // bar.
        try {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);

                // On KitKat and earlier the action bar hides its home icon and takes the theme's
                // primary color.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setBackgroundDrawable(new ColorDrawable(ThemeColorUtil
                            .getThemePrimaryColor(getApplicationContext())));
                    //Up button is not displayed below Lollipop,so that back up button is changed to white.
                    int id = getResources().getIdentifier("android:id/up", null, null);
                    // The up arrow is found by its framework resource name and may be absent, so
                    // it is tinted only when found.
                    final ImageView up_indicator = (ImageView) findViewById(id);
                    if (up_indicator != null) {
                        up_indicator.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    }
                }

            }
        } catch (NoSuchMethodError e) {
        }

        // The launching intent must carry a ConnectionInfo under this key; its name sets the title
        // right away and its address and serial number later key the service lookup.
        mTargetConnectionInfo = getIntent().getParcelableExtra(
                DEVICE_SETTINGS_KEY_CONNECTION_INFO);
        XlLog.d(SUB_TAG, "mTargetConnectionInfo:" + mTargetConnectionInfo);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED");
        intentFilter.addAction("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED");
        // The filter lists the same two actions that onReceive checks.
        registerReceiver(mReceiver, intentFilter);

        setTitle(mTargetConnectionInfo.getConnectionName());

        // After a configuration change the fragment manager already holds the fragment under this
        // tag, so a new one is added only when none exists.
        if (getFragmentManager().findFragmentByTag(DeviceSettingsFragment.class.getSimpleName())
                == null) {

            DeviceSettingsFragment fragment = new DeviceSettingsFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(android.R.id.content, fragment,
                    DeviceSettingsFragment.class.getSimpleName());
            transaction.commit();
        }
        com.velnenor.xperialink.common.XperiaLinkUtility.disableNfcNdefPush(this);
    }

    /**
     * An Activity lifecycle method.
     * The activity is being destroyed.
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        XlLog.d(SUB_TAG, "onDestroy");
        mDialog = null;
        mCommonDialog = null;
        // Unbinding and unregistering here pair with bindService and registerReceiver in onCreate.
        unbindService(mServiceConnection);
        unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    /**
     * Builds the dialog for a showDialog id, delete or rename, only when a target connection
     * exists; it is also kept in a field so the click listeners can read its type. Any other id,
     * or no target, returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;

        XlLog.d(SUB_TAG, "onCreateDialog : " + id);

        if (id == XperiaLinkDialog.TYPE_DELETE_DIALOG) {
            if (mTargetConnectionInfo != null) {
                XperiaLinkDialog.Builder builder = new XperiaLinkDialog.Builder(this, id);
                mDialog = builder.setOnClickListener(mDialogOnClickListener).create();
                dialog = mDialog;
            }
        } else if (id == XperiaLinkCommonDialog.TYPE_RENAMING_DIALOG) {
            if (mTargetConnectionInfo != null) {
                XperiaLinkCommonDialog.Builder builder = new XperiaLinkCommonDialog.Builder(this,
                        id);
                builder.setOnClickListener(mCommonDialogOnClickListener);
                // The rename dialog is prefilled with the current connection name.
                builder.setConnectionName(mTargetConnectionInfo.getConnectionName());
                mCommonDialog = builder.create();
                dialog = mCommonDialog;
            }
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        XlLog.d(SUB_TAG, "onOptionsItemSelected : " + item.getItemId());

        // The Up button starts SettingsActivity and finishes this screen, the same as Back.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent selectPairedDeviceIntent = new Intent(this, SettingsActivity.class);
                startActivity(selectPairedDeviceIntent);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        XlLog.d(SUB_TAG, "onBackPressed");

        // Back starts SettingsActivity explicitly and finishes before the default handling, so the
        // user lands on SettingsActivity.
        Intent selectPairedDeviceIntent = new Intent(this, SettingsActivity.class);
        startActivity(selectPairedDeviceIntent);
        finish();
        super.onBackPressed();
    }

    /**
     * Forgets both dialog references and removes both managed dialogs by id, so every later
     * showDialog builds a new dialog from current data.
     */
    private void hideCurrentDialog() {
        XlLog.d(SUB_TAG, "hideCurrentDialog");
        if (mDialog != null) {
            mDialog = null;
        }
        if (mCommonDialog != null) {
            mCommonDialog = null;
        }

        removeDialog(XperiaLinkDialog.TYPE_DELETE_DIALOG);
        removeDialog(XperiaLinkCommonDialog.TYPE_RENAMING_DIALOG);
    }

    //for RequestPermissionsResult
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        XlLog.d(SUB_TAG, "onRequestPermissionsResult : code is " + requestCode);

        // Each call replaces the previous result, which holds the request code, whether every
        // permission was granted, and whether a rationale may still be shown.
        mRequestPermissionsResult = new Bundle();
        mRequestPermissionsResult.putInt("key_request_code", requestCode);

        // Both flags start true. Any denied permission clears the grant flag, and a denied one for
        // which no rationale would be shown also clears the rationale flag. Example: first
        // granted, second denied with a rationale available, gives grant false and rationale true;
        // with empty grantResults both stay true.
        boolean grant_result = true;
        boolean isNeededRationale = true;
        int i = 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                grant_result = false;
                // i is the index into permissions that matches the current grant result.
                if (!shouldShowRequestPermissionRationale(permissions[i])) isNeededRationale = false;
            }
            i++;
        }

        mRequestPermissionsResult.putBoolean("key_grant_result", grant_result);
        mRequestPermissionsResult.putBoolean("key_needed_rationale", isNeededRationale);

        XlLog.d(SUB_TAG, "onRequestPermissionsResult : result is " + mRequestPermissionsResult.toString());
    }

    /**
     * Returns the last stored result, or null if none has arrived since creation or the last
     * clear.
     */
    public Bundle getRequestPermissionsResult() {
        return mRequestPermissionsResult;
    }

    public void clearRequestPermissionsResult() {
        mRequestPermissionsResult = null;
    }
}
