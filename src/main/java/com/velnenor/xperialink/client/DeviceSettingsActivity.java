/*
 * Shows the settings screen for one registered connection, hosting a settings fragment and driving
 * connect, reconnect, delete, rename and permission dialogs around it. On creation it binds to the
 * local service, registers a receiver for connection, name, unregister and Bluetooth pairing
 * broadcasts, and reads the connection info passed in the launching intent. A connect request
 * moves through a confirmation dialog and an optional location permission step to startConnect,
 * which shows a progress dialog. Broadcasts then update or close that dialog and may ask the
 * fragment to revert its connection mode. mIsConnecting, mConnectionInfo and the current dialog
 * references are shared between the listeners, the receiver and the lifecycle callbacks.
 */
package com.velnenor.xperialink.client;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.ThemeColorUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkCommonDialog;
import com.velnenor.xperialink.common.XperiaLinkUtility;

public class DeviceSettingsActivity extends Activity {

    /** Key for {@link XperiaLinkService.ConnectionInfo} for intent */
    public static final String DEVICE_SETTINGS_KEY_CONNECTION_INFO = "connection_info";

    /** Key for definition display mode for intent */
    public static final String DEVICE_SETTINGS_KEY_DISPLAY_MODE = "display_mode";

    /** Display mode : Default */
    public static final int DEVICE_SETTINGS_MODE_DEFAULT = 0;

    /** Display mode : The setting screen for the connection */
    public static final int DEVICE_SETTINGS_MODE_CONNECTION = 1;

    /**
     * Bundle key under which showProgressDialog passes the string resource id that onCreateDialog
     * turns into the progress message.
     */
    private static final String EXTRA_DIALOG_PROGRESS_MSG_ID = "ProgressMsgId";

    /**
     * Log prefix built from the class's simple name and put before each log line here.
     */
    private static final String SUB_TAG = "[" + DeviceSettingsActivity.class.getSimpleName() + "] ";

    /**
     * When non-null, onServiceConnected uses this instance instead of the one from the binder;
     * nothing in this class assigns it.
     */
    private static XperiaLinkService sStubService = null;

    /**
     * Stays null until onServiceConnected runs, and is cleared again on disconnect.
     */
    private XperiaLinkService mService = null;

    /**
     * Most recently built dialog of the builder-made types; the click and cancel listeners branch
     * on its type, so it must describe the dialog that fired.
     */
    private XperiaLinkDialog mDialog = null;

    /**
     * Rename dialog, kept so its click listener can read the text field from it.
     */
    private XperiaLinkCommonDialog mCommonDialog = null;

    /**
     * Connection this screen edits; first read from the launching intent, then replaced by fresher
     * copies from the service and from broadcasts. Its server address is the key for every
     * address-taking service call here.
     */
    private XperiaLinkService.ConnectionInfo mConnectionInfo = null;

    /**
     * True while a connect attempt runs; the receiver ignores connection and pairing broadcasts
     * unless it is set, and the progress dialog's back key only disconnects when it is set.
     */
    private boolean mIsConnecting = false;

    /**
     * Reused from the fragment manager after recreation rather than built again.
     */
    private DeviceSettingsFragment mDeviceSettingsFragment = null;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            if (sStubService == null) {
                mService = ((XperiaLinkServiceImpl.LocalBinder)service).getService();
            } else {
                mService = sStubService;
            }

            if (mService != null) {
                // Re-reads the connection info by address so the screen reflects the service's
                // current state rather than the intent copy; any state other than 2 closes a
                // leftover progress dialog.
                String address = mConnectionInfo.getServerAddress();
                mConnectionInfo = mService.getConnectionInfo(address);
                if (mConnectionInfo.getState() != 2) {
                    // Dialog 4 is the progress dialog
                    removeDialog(XperiaLinkDialog.TYPE_PROGRESS_DIALOG);
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            mService = null;
        }
    };

    /**
     * Connection and pairing broadcasts are acted on only while mIsConnecting is set; name-change
     * and unregister broadcasts are handled at any time.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "onReceive: " + action + " isConnecting : " + mIsConnecting);
            if (mIsConnecting) {
                if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED"
                        .equals(action)) {
                    // The connection state defaults to 0 when the extra is absent.
                    int state = intent.getIntExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE", 0);
                    mConnectionInfo = (XperiaLinkService.ConnectionInfo)
                            intent.getParcelableExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO");
                    XperiaLinkService.ConnectionError error = (XperiaLinkService.ConnectionError)
                            intent.getParcelableExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_ERROR");
                    // The attempt ends on state 3, or on state 0 with an error attached; state 0
                    // without an error falls to the branch below, which connects again.
                    if ((state == 0 && error != null)
                            || state == 3) {
                        mIsConnecting = false;
                        removeDialog(XperiaLinkDialog.TYPE_PROGRESS_DIALOG);
                        // A pairing failure in connection mode 0 reverts the fragment's mode; a
                        // second revert follows whenever the current mode still equals the
                        // fragment's previous one, so both may run for one broadcast.
                        if (error != null && error == XperiaLinkService.ConnectionError.BLUETOOTH_PAIRING_FAILED
                                && mConnectionInfo.getConnectionMode() == 0) {
                            mDeviceSettingsFragment.revertConnectionMode();
                        }
                        if (mConnectionInfo.getCurrentConnectionMode()
                                == mDeviceSettingsFragment.getPreviousConnectionMode()) {
                            mDeviceSettingsFragment.revertConnectionMode();
                        }
                    } else if (state == 0) {
                        // Connects the same address again with mode argument 0 while the attempt
                        // stays flagged as in progress.
                        mService.connect(mConnectionInfo.getServerAddress(), 0);
                    }
                } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                    BluetoothDevice device = (BluetoothDevice)
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Pairing requests for other devices are ignored; for this server the progress
                    // text switches to the confirm-on-phone message.
                    if (mConnectionInfo.getServerAddress().equals(device.getAddress())) {
                        showProgressDialog(R.string.xl_client_setup_strings_confirm_phoneside_txt);
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only a bonded state for this server's address switches the text to the
                    // connecting message; other bond states leave the dialog as is.
                    if (state == BluetoothDevice.BOND_BONDED) {
                        if (mConnectionInfo.getServerAddress().equals(device.getAddress())) {
                            showProgressDialog(R.string.xl_client_setup_strings_dialog_connecting_for_while_txt);
                        }
                    }
                } else if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_REBOOT_BLUETOOTH"
                        .equals(action)) {
                    // A Bluetooth restart broadcast shows the connecting message again.
                    showProgressDialog(R.string.xl_client_setup_strings_dialog_connecting_for_while_txt);
                }
            }

            // Name changes refresh the action bar title and the fragment, even when no connect
            // attempt is running.
            if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED".equals(action)) {
                mConnectionInfo = (XperiaLinkService.ConnectionInfo)
                        intent.getParcelableExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO");
                setActionBar();
                if (mDeviceSettingsFragment != null) {
                    mDeviceSettingsFragment.setConnectionInfo(mConnectionInfo);
                }
            } else if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED".equals(action)) {
                // Once the device is unregistered this screen returns to the settings list and
                // finishes.
                startSettingsActivity();
            }
        }

    };

    private final DialogInterface.OnCancelListener mDialogOnCancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Reads mDialog rather than the dialog argument. Cancelling a connect or
                    // reconnect dialog with no paired device while pairing is needed reverts the
                    // fragment's mode; cancelling the draw-over-apps dialog tells the fragment to
                    // disallow the notification popup.
                    if (mDialog != null) {
                        XlLog.d(SUB_TAG, "[XperiaLinkDialog] onCancel mType=" + mDialog.getType());
                        if (((mDialog.getType() == XperiaLinkDialog.TYPE_RECONNECT_DIALOG)
                                || (mDialog.getType() == XperiaLinkDialog.TYPE_CONNECT_DIALOG))
                                && !mService.existPairedDevice(mConnectionInfo.getServerAddress())
                                && XperiaLinkUtility.isBtPairingNeeded()) {
                            mDeviceSettingsFragment.revertConnectionMode();
                        } else if (mDialog.getType() == XperiaLinkDialog.TYPE_DRAW_OVER_OTHER_APPS_DIALOG) {
                            mDeviceSettingsFragment.disallowNotificationPopup();
                        }
                    }
                }
            };

    private DialogInterface.OnClickListener mDialogOnClickListener
                    = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            XlLog.d(SUB_TAG, "[XperiaLinkDialog] onClick");
            // Branches on mDialog's type, not on the dialog argument.
            if (mDialog.getType() == XperiaLinkDialog.TYPE_CONNECT_DIALOG
                    || mDialog.getType() == XperiaLinkDialog.TYPE_RECONNECT_DIALOG) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mIsConnecting = true;
                    dialog.dismiss();
                    // Fresh info from the service decides the connection mode and state used by
                    // the permission check and by startConnect.
                    mConnectionInfo = mService.getConnectionInfo(mConnectionInfo.getServerAddress());
                    // Check whether the location permission is granted before connecting.
                    if (mConnectionInfo.getConnectionMode() == 1
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Mode 1 on Android M or later needs coarse location first: with a
                        // rationale the explanation dialog is shown, otherwise the system request
                        // runs directly with request code 5, whose answer arrives in
                        // onRequestPermissionsResult.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            showXperiaLinkDialog(XperiaLinkDialog.TYPE_EXPLAIN_LOCATION_PERMISSION_DIALOG, null);
                        } else {
                            requestPermissions(
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    5);
                        }
                    } else {
                        startConnect();
                    }
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // Declining reverts the fragment's mode only when the device isn't paired yet
                    // and pairing is needed.
                    if (!mService.existPairedDevice(mConnectionInfo.getServerAddress())
                            && XperiaLinkUtility.isBtPairingNeeded()) {
                        mDeviceSettingsFragment.revertConnectionMode();
                    }
                }
            } else if (mDialog.getType() == XperiaLinkDialog.TYPE_DELETE_DIALOG) {
                // Only the positive button acts here.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mService.unregisterDevice(mConnectionInfo.getServerAddress());
                }
            } else if (mDialog.getType() == XperiaLinkDialog.TYPE_EXPLAIN_LOCATION_PERMISSION_DIALOG) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                        requestPermissions(
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                5);
                }
            } else if (mDialog.getType() == XperiaLinkDialog.TYPE_LOCATION_PERMISSION_DIALOG) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The stored rationale flag picks between asking again and opening this app's
                    // details page in system settings, where the permission can be granted by
                    // hand; onResume then closes the dialog if it was granted.
                    if (mDialog.getBundle().getBoolean("extra_permission_dialog_rationale")) {
                        requestPermissions(
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                5);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                    hideCurrentDialog();
                }
            } else if (mDialog.getType() == XperiaLinkDialog.TYPE_DRAW_OVER_OTHER_APPS_DIALOG) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final Intent intent =
                            new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } else {
                    mDeviceSettingsFragment.disallowNotificationPopup();
                }
                // After either button mDialog is cleared, so the cancel listener's draw-over-apps
                // branch and isShowingDrawOverOtherAppsDialog no longer see this dialog.
                mDialog = null;
            }
        }
    };

    private DialogInterface.OnClickListener mCommonDialogOnClickListener
            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            XlLog.d(SUB_TAG, "[XperiaLinkCommonDialog] onClick");
            if (mCommonDialog.getType() == XperiaLinkCommonDialog.TYPE_RENAMING_DIALOG) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    EditText editText = (EditText)mCommonDialog.findViewById
                            (R.id.rename_connection_dialog_body);
                    // A blank name is ignored; only non-empty text reaches the service, keyed by
                    // the server address.
                    if (editText != null && editText.length() > 0) {
                        mService.setConnectionName(mConnectionInfo.getServerAddress(),
                                editText.getText().toString());
                    }
                    XlLog.d(SUB_TAG, "[Rename] editText : " + editText);
                }
            }
        }
    };

    private final DialogInterface.OnKeyListener mProgressKeyListener =
            new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(final DialogInterface dialog, final int keyCode,
                        final KeyEvent event) {
                    XlLog.d(SUB_TAG, "[ProgressDialog] onKey: " + keyCode + " : "
                            + event.getAction());
                    // Back key release during a connect attempt disconnects and clears the flag;
                    // returning false leaves the normal back handling to the dialog.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        if (mIsConnecting) {
                            mService.disconnect();
                            mIsConnecting = false;
                            // In connection mode 0 with no paired device and pairing needed, the
                            // fragment's mode selection is reverted as well.
                            if (mConnectionInfo.getConnectionMode() == 0
                                    && !mService.existPairedDevice(mConnectionInfo.getServerAddress())
                                    && XperiaLinkUtility.isBtPairingNeeded()) {
                                mDeviceSettingsFragment.revertConnectionMode();
                            }
                        }
                    }
                    return false;
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        XlLog.d(SUB_TAG, "onCreate");

        Intent intent = new Intent(this, XperiaLinkServiceImpl.class);
        // BIND_AUTO_CREATE starts the service if needed; mService is filled later by the
        // connection callback, so onCreate itself does not use it.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED");
        intentFilter.addAction("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED");
        intentFilter.addAction("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED");
        intentFilter.addAction("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_REBOOT_BLUETOOTH");
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(mReceiver, intentFilter);

        // Read before setActionBar, which uses its connection name as the title.
        mConnectionInfo = (XperiaLinkService.ConnectionInfo)getIntent()
                .getParcelableExtra(DEVICE_SETTINGS_KEY_CONNECTION_INFO);
        setActionBar();

        // After recreation the fragment manager already holds the tagged fragment, so it is looked
        // up instead of added a second time.
        if (getFragmentManager().findFragmentByTag(DeviceSettingsFragment.class.getSimpleName())
                == null) {
            mDeviceSettingsFragment = new DeviceSettingsFragment();
            final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(android.R.id.content, mDeviceSettingsFragment,
                    DeviceSettingsFragment.class.getSimpleName());
            fragmentTransaction.commit();
        } else {
            mDeviceSettingsFragment = (DeviceSettingsFragment)getFragmentManager()
                    .findFragmentByTag(DeviceSettingsFragment.class.getSimpleName());
        }
    }

    @Override
    protected void onResume() {
        XlLog.d(SUB_TAG, "onResume");
        super.onResume();

        // Hide Permissions dialog, when Permissions is granted in Settings app
        if (mDialog != null && (mDialog.getType() == XperiaLinkDialog.TYPE_LOCATION_PERMISSION_DIALOG
                || mDialog.getType() == XperiaLinkDialog.TYPE_EXPLAIN_LOCATION_PERMISSION_DIALOG)) {
            // Before Android M no check runs and the dialog stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                hideCurrentDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        XlLog.d(SUB_TAG, "onDestroy");
        super.onDestroy();

        // Undoes the binding and receiver registration made in onCreate.
        unbindService(mServiceConnection);
        unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        XlLog.d(SUB_TAG, "onOptionsItemSelected : " + item.getItemId());
        // Up navigation starts the settings list and finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            startSettingsActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        XlLog.d(SUB_TAG, "onBackPressed");
        // The settings list is launched before the default back handling runs.
        startSettingsActivity();
        super.onBackPressed();
    }

    /**
     * Opens the settings list and finishes this screen; used by up, back and the unregister
     * broadcast.
     */
    private void startSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        finish();
    }
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        // Reached through showDialog; each branch builds the dialog for the id and stores it so
        // the listeners can find it by type. Ids not listed, or a rename request without
        // connection info, return null.
        XlLog.d(SUB_TAG, "onCreateDialog: " + id);
        Dialog dialog = null;
        if (id == XperiaLinkDialog.TYPE_PROGRESS_DIALOG) {
            // Building the progress dialog marks a connect attempt as running, so any progress
            // message shown through showProgressDialog arms the receiver.
            mIsConnecting = true;
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setOnKeyListener(mProgressKeyListener);
            progressDialog.setCanceledOnTouchOutside(false);
            // In this class the progress dialog is only requested through showProgressDialog,
            // which supplies the message id in args.
            progressDialog.setMessage(getString(args.getInt(EXTRA_DIALOG_PROGRESS_MSG_ID)));
            dialog = progressDialog;
        } else if (id == XperiaLinkDialog.TYPE_RECONNECT_DIALOG
                || id == XperiaLinkDialog.TYPE_CONNECT_DIALOG
                || id == XperiaLinkDialog.TYPE_DELETE_DIALOG
                || id == XperiaLinkDialog.TYPE_LOCATION_PERMISSION_DIALOG
                || id == XperiaLinkDialog.TYPE_EXPLAIN_LOCATION_PERMISSION_DIALOG
                || id == XperiaLinkDialog.TYPE_DRAW_OVER_OTHER_APPS_DIALOG) {
            XperiaLinkDialog.Builder builder = new XperiaLinkDialog.Builder(id, this);
            // The args bundle, which may be null, is handed on so the location permission dialog
            // can read its rationale flag.
            mDialog = builder.setOnClickListener(mDialogOnClickListener).setBundle(args).create();
            mDialog.setOnCancelListener(mDialogOnCancelListener);
            dialog = mDialog;
        } else if (id == XperiaLinkCommonDialog.TYPE_RENAMING_DIALOG) {
            if (mConnectionInfo != null) {
                XperiaLinkCommonDialog.Builder builder
                        = new XperiaLinkCommonDialog.Builder(this, id);
                builder.setOnClickListener(mCommonDialogOnClickListener);
                builder.setConnectionName(mConnectionInfo.getConnectionName());
                mCommonDialog = builder.create();
                // The rename dialog shares the cancel listener, which looks at mDialog rather than
                // this dialog.
                mCommonDialog.setOnCancelListener(mDialogOnCancelListener);
                dialog = mCommonDialog;
            }
        }
        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        XlLog.d(SUB_TAG, "onRequestPermissionsResult requestCode = " + requestCode);
        // Request code 5 is the one this class uses for coarse location. An empty result array, as
        // when the request is interrupted, does nothing.
        switch (requestCode) {
            case 5:
                if (grantResults.length == 0) {
                    break;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startConnect();
                } else {
                    // The denial dialog appears only when the system will no longer show a
                    // rationale, so the stored flag is false here and that dialog's positive
                    // button opens the app details settings.
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("extra_permission_dialog_rationale",
                                shouldShowRequestPermissionRationale(permissions[0]));
                        showXperiaLinkDialog(XperiaLinkDialog.TYPE_LOCATION_PERMISSION_DIALOG, bundle);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void startConnect() {
        // In state 3 the service is disconnected instead of connected; either way the progress
        // dialog follows and the receiver tracks the outcome.
        if (mConnectionInfo.getState() == 3) {
            mService.disconnect();
        } else {
            XperiaLinkServiceUtil.connect(getApplicationContext(), mConnectionInfo.getServerAddress(), 0);
        }
        showProgressDialog(R.string.xl_client_setup_strings_dialog_connecting_for_while_txt);
    }

    private void showProgressDialog(int messageStringId) {
        XlLog.d(SUB_TAG, "showProgressDialog");
        // hideCurrentDialog runs again inside showXperiaLinkDialog; the message id travels in the
        // bundle to onCreateDialog.
        hideCurrentDialog();
        Bundle bundle =  new Bundle();
        bundle.putInt(EXTRA_DIALOG_PROGRESS_MSG_ID, messageStringId);
        showXperiaLinkDialog(XperiaLinkDialog.TYPE_PROGRESS_DIALOG, bundle);
    }

    /**
     * Show XperiaLinkDialog by using existing framework
     * @param type Dialog type
     * @param bundle Extra bundle
     */
    public void showXperiaLinkDialog(final int type, final Bundle bundle) {
        XlLog.d(SUB_TAG, "showXperiaLinkDialog : " + type);
        // Removing every managed dialog first makes onCreateDialog build a fresh one with the new
        // arguments, since the framework caches dialogs by id.
        hideCurrentDialog();
        if (bundle != null) {
            // The no-bundle form of showDialog gives onCreateDialog null args.
            showDialog(type, bundle);
        } else {
            showDialog(type);
        }
    }

    private void hideCurrentDialog() {
        // removeDialog is called for each id whether or not it was shown; mDialog and
        // mCommonDialog are not cleared here.
        removeDialog(XperiaLinkDialog.TYPE_RECONNECT_DIALOG);
        removeDialog(XperiaLinkDialog.TYPE_CONNECT_DIALOG);
        removeDialog(XperiaLinkDialog.TYPE_PROGRESS_DIALOG);
        removeDialog(XperiaLinkDialog.TYPE_DELETE_DIALOG);
        removeDialog(XperiaLinkDialog.TYPE_LOCATION_PERMISSION_DIALOG);
        removeDialog(XperiaLinkDialog.TYPE_EXPLAIN_LOCATION_PERMISSION_DIALOG);
        removeDialog(XperiaLinkCommonDialog.TYPE_RENAMING_DIALOG);
        removeDialog(XperiaLinkDialog.TYPE_DRAW_OVER_OTHER_APPS_DIALOG);
    }

    private void setActionBar() {
        // Sets the title to the connection name and enables up navigation; on KitKat and older it
        // also hides the home icon, paints the bar with the theme's primary color and tints the up
        // arrow white. NoSuchMethodError is caught so a missing call leaves the bar partly styled
        // instead of crashing.
        try {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(mConnectionInfo.getConnectionName());
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setBackgroundDrawable(new ColorDrawable(ThemeColorUtil.getThemePrimaryColor(getApplicationContext())));

                    // The up arrow view is found by its framework resource name; when absent,
                    // tinting is skipped.
                    int actionButton = getResources().getIdentifier("android:id/up", null, null);
                    ImageView actionUp = (ImageView)findViewById(actionButton);
                    if (actionUp != null) {
                        actionUp.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        } catch (NoSuchMethodError ignore) {
        }
    }

    public boolean isShowingDrawOverOtherAppsDialog() {
        // True only while mDialog exists, is on screen and is the draw-over-apps type.
        boolean ret = false;
        if (mDialog != null && mDialog.isShowing()
               && mDialog.getType() == XperiaLinkDialog.TYPE_DRAW_OVER_OTHER_APPS_DIALOG) {
            ret = true;
        }
        XlLog.d(SUB_TAG, "isShowingDrawOverOtherAppsDialog : " + ret);
        return ret;
    }
}
