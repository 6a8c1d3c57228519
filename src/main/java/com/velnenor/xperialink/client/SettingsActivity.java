/*
 * Hosts a tabbed settings screen for a client that pairs with a phone through a bound service,
 * using a ViewPager whose pages the inner adapter builds from what the connected phone supports.
 * onCreate binds the service and registers a receiver. Once the service connects, the activity
 * scans its connections, rebuilds the tabs for a connected phone that offers messages, calls or
 * app notifications, and then applies the launch intent's tab choice. Later connection broadcasts
 * grow the tabs, shrink them back to the connections page, or finish the activity. Managed dialogs
 * share one click listener that dispatches on the stored dialog's type. The adapter's tab map,
 * mDeviceAddress and mHasBundle are shared state that is read whenever a fragment is built.
 */
package com.velnenor.xperialink.client;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.SlidingTabLayout;
import com.velnenor.xperialink.common.ThemeColorUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkAboutActivity;
import com.velnenor.xperialink.common.XperiaLinkCommonDialog;
import com.velnenor.xperialink.common.XperiaLinkUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This activity is an activity to display setup.
 */
public class SettingsActivity extends FragmentActivity {

    /**
     * Prefix put before every log message from this class so its lines can be told apart.
     */
    private static final String SUB_TAG = "[" + SettingsActivity.class.getSimpleName() + "] ";

    /**
     * Implicit intent action to select tab.
     */
    public static final String EXTRA_SELECT_TAB
            = "com.sonyericsson.xperialink.client.extra.ACTION_SELECT_TAB";

    /**
     * Implicit intent extra for messaging: Phone number
     */
    public static final String EXTRA_FOCUS_PHONE_NUMBER
            = "com.sonyericsson.xperialink.client.extra.FOCUS_PHONE_NUMBER";

    /**
     * Implicit intent extra for messaging: Contact name
     */
    public static final String EXTRA_FOCUS_CONTACT_NAME
            = "com.sonyericsson.xperialink.client.extra.FOCUS_CONTACT_NAME";

    /**
     * Implicit intent extra for messaging: Thread ID
     */
    public static final String EXTRA_FOCUS_THREAD_ID
            = "com.sonyericsson.xperialink.client.extra.FOCUS_THREAD_ID";

    /**
     * connections
     */
    public static final String CONNECTIONS = "connections";

    /**
     * messaging
     */
    public static final String MESSAGING = "messaging";

    /**
     * call log
     */
    public static final String CALL_LOG = "call_log";

    /**
     * App notification
     */
    public static final String APP_NOTIFICATION = "app_notification";

    /**
     * Key under which the progress dialog's args carry a string resource id; onCreateDialog
     * resolves it with getString, so the bundle must hold an int.
     */
    private static final String EXTRA_DIALOG_ARGUMENT = "dialog args";

    /**
     * Added by getFragmentItem to the notifications tab's arguments, taken from the current
     * connection's mirroring support.
     */
    private static final String EXTRA_SCREEN_MIRRORING_SUPPORTED = "screen mirroring supported";

    /**
     * Added to the call log tab's arguments, together with EXTRA_CALL_SUPPORTED, from the
     * connection stored for mDeviceAddress.
     */
    private static final String EXTRA_SMS_SUPPORTED = "sms supported";

    private static final String EXTRA_CALL_SUPPORTED = "call supported";

    /**
     * When set, onServiceConnected uses this instance instead of the one obtained from the binder.
     */
    private static XperiaLinkService sStubService = null;

    /**
     * Holds the request code 5 after the location permission is granted, and 0 otherwise; callers
     * read it with getUpdateRuntimePermission and clear it with resetUpdateRuntimePermission.
     */
    private int mUpdateRuntimePermissionType = 0;

    /**
     * True while the current intent carries extras; getFragmentItem then passes those extras to
     * the fragments it builds, and clears the flag after building the last tab.
     */
    private boolean mHasBundle = false;

    /**
     * Last permission dialog built by onCreateDialog; the shared dialog listener reads its type
     * only when mCommonDialog is null.
     */
    private XperiaLinkDialog mDialog = null;

    /**
     * Last app-mode dialog built by onCreateDialog; when set, it takes precedence over mDialog in
     * mDialogOnClickListener.
     */
    private XperiaLinkCommonDialog mCommonDialog = null;

    /**
     * True between onResume and onPause; deleteActionBarTab resets the tabs only while this is
     * true and finishes the activity otherwise.
     */
    private boolean mIsForeGround = false;

    private XperiaLinkService mService = null;

    /**
     * Server address of the phone whose tabs are shown; getFragmentItem uses it to look up that
     * connection's feature flags.
     */
    private String mDeviceAddress = null;

    private Menu mMenu = null;

    private SlidingTabLayout mSlidingTabLayout = null;

    private ViewPager mTabPager = null;

    private TabPagerAdapter mAdapter = null;

    /**
     * The callbacks arrive on the main thread after onCreate returns, so mAdapter and mTabPager
     * already exist when the tabs are rebuilt here.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            if (sStubService == null) {
                mService = ((XperiaLinkServiceImpl.LocalBinder) service).getService();
            } else {
                mService = sStubService;
            }
            List<XperiaLinkService.ConnectionInfo> connInfos
                    = mService.getConnectionInfos();
            // Each connection that is connected (plain or over Wi-Fi) and supports at least one
            // feature rebuilds the tabs, so the last such connection in the list decides both the
            // tabs and mDeviceAddress.
            for (XperiaLinkService.ConnectionInfo connInfo : connInfos) {
                if ((connInfo.getState() == XperiaLinkService.ConnectionInfo.CONNECTION_STATE_CONNECTED
                        || connInfo.getState() == XperiaLinkService.ConnectionInfo.CONNECTION_STATE_CONNECTED_WIFI)
                        && (connInfo.isSmsSupported() || connInfo.isCallSupported()
                        || connInfo.isAppNotificationsSupported())) {
                    mDeviceAddress = connInfo.getServerAddress();
                    addActionBarTab(connInfo);
                }
            }
            // Tab selection waits for the service, because the tab set, and with it each tab's
            // position, is only known after the scan above.
            handleIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            mService = null;
        }
    };

    /**
     * Reacts to two broadcasts: a connection state change and a device unregistration. A plain
     * connected state matches none of the branches, so it only changes the tabs when the service
     * reports no connection and the state is disconnected.
     */
    private BroadcastReceiver mXlStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "mXlStateReceiver onReceive: " + action);
            if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED"
                    .equals(action)) {
                XperiaLinkService.ConnectionInfo connInfo = intent.getParcelableExtra(
                        "com.sonyericsson.xperialink.EXTRA_CONNECTION_INFO");
                int state = intent.getIntExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE", 0);
                XlLog.d(SUB_TAG, "state: " + state);
                // Only a Wi-Fi connection with connection info adds tabs here; the address is
                // stored even when the phone supports none of the three features.
                if (state == XperiaLinkService.ConnectionInfo.CONNECTION_STATE_CONNECTED_WIFI && connInfo != null) {
                    mDeviceAddress = connInfo.getServerAddress();
                    if (connInfo.isSmsSupported() || connInfo.isCallSupported()
                            || connInfo.isAppNotificationsSupported()) {
                        addActionBarTab(connInfo);
                    }
                } else if (state == XperiaLinkService.ConnectionInfo.CONNECTION_STATE_DISCONNECTING
                        || state == XperiaLinkService.ConnectionInfo.CONNECTION_STATE_CONNECTING) {
                    // A connection that starts or stops connecting drops the feature tabs, or
                    // finishes the activity if it is in the background or a connection is still
                    // up.
                    deleteActionBarTab();
                } else {
                    if (!mService.hasConnection()
                            && state == XperiaLinkService.ConnectionInfo.CONNECTION_STATE_DISCONNECTED) {
                        deleteActionBarTab();
                    }
                }
            } else if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED"
                    .equals(action)) {
                deleteActionBarTab();
            }
        }
    };

    /**
     * Row click handler for the app-mode selection dialog. The clicked view is searched for each
     * row id, so clicking the server row finds the server layout and checks only the server radio
     * button, and likewise for the client row.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            XlLog.d(SUB_TAG, "[XperiaLinkCommonDialog] onViewClick: "
                    + mCommonDialog.getType());
            if (mCommonDialog.getType() == XperiaLinkCommonDialog.TYPE_APP_MODE_SELECTION_DIALOG) {
                LinearLayout serverLayout = (LinearLayout)
                        v.findViewById(R.id.server_mode);
                LinearLayout clientLayout = (LinearLayout) v.findViewById(R.id.client_mode);
                RadioButton serverButton
                        = (RadioButton) mCommonDialog.findViewById(R.id.server_mode_radio_button);
                RadioButton clientButton
                        = (RadioButton) mCommonDialog.findViewById(R.id.client_mode_radio_button);
                if (serverLayout != null && serverLayout.isEnabled()) {
                    if (serverButton != null) {
                        serverButton.setChecked(true);
                    }
                    if (clientButton != null) {
                        clientButton.setChecked(false);
                    }
                } else if (clientLayout != null && clientLayout.isEnabled()) {
                    if (serverButton != null) {
                        serverButton.setChecked(false);
                    }
                    if (clientButton != null) {
                        clientButton.setChecked(true);
                    }
                }
            }
        }
    };

    /**
     * Shared by every managed dialog. It branches on whichever dialog reference is set, checking
     * mCommonDialog before mDialog, because hideCurrentDialog clears both before a new dialog is
     * shown.
     */
    private final DialogInterface.OnClickListener mDialogOnClickListener
            = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (mCommonDialog != null) {
                XlLog.d(SUB_TAG, "[XperiaLinkCommonDialog] onClick: " + mCommonDialog.getType());
                if (mCommonDialog.getType() == XperiaLinkCommonDialog.TYPE_APP_MODE_SELECTION_DIALOG) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        RadioButton serverMode = (RadioButton)
                                mCommonDialog.findViewById(R.id.server_mode_radio_button);
                        // Choosing server mode with any connection present asks for confirmation
                        // first; with none it switches right away. Choosing the client mode does
                        // nothing.
                        if (serverMode != null && serverMode.isChecked()) {
                            if (mService.getConnectionInfos().size() != 0) {
                                showXperiaLinkDialog(
                                        XperiaLinkCommonDialog.TYPE_APP_MODE_CHANGE_CONFIRMATION_DIALOG, null);
                            } else {
                                startServiceAsServer();
                            }
                        }
                    }
                } else if (mCommonDialog.getType() == XperiaLinkCommonDialog.TYPE_APP_MODE_CHANGE_CONFIRMATION_DIALOG) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Confirming the switch unregisters every known device by its server
                        // address before the service changes mode.
                        for (XperiaLinkService.ConnectionInfo info : mService
                                .getConnectionInfos()) {
                            if (info != null) {
                                mService.unregisterDevice(info.getServerAddress());
                            }
                        }
                        startServiceAsServer();
                    }
                }
            } else if (mDialog != null) {
                XlLog.d(SUB_TAG, "[XperiaLinkDialog] onClick: " + mDialog.getType());
                if (mDialog.getType() == XperiaLinkDialog.TYPE_LOCATION_PERMISSION_DIALOG) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The rationale flag decides the action: true asks for the location
                        // permission again with request code 5, and false opens this app's system
                        // settings page, where the user must grant it by hand.
                        if (mDialog.getBundle().getBoolean(
                                "extra_permission_dialog_rationale")) {
                            // The user can restart in the permission request.
                            requestPermissions(new String[]{
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                                    5);
                        } else {
                            //When a user selects not to ask again from the permission,
                            //the user shall be forwarded to permission settings.
                            final Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                        hideCurrentDialog();
                    }
                } else if (mDialog.getType() == XperiaLinkDialog.TYPE_EXPLAIN_LOCATION_PERMISSION_DIALOG) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The user can restart in the permission request.
                        requestPermissions(new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                                5);
                    }
                    // Unlike the dialog above, this one is dismissed for either button, not only
                    // the positive one.
                    hideCurrentDialog();
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut
     *                           down then this Bundle contains the data it most recently supplied
     *                           in onSaveInstanceState. Note: Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XlLog.d(SUB_TAG, "onCreate");
        // Binding with BIND_AUTO_CREATE starts the service if it is not running; the connection
        // arrives later through mServiceConnection.
        Intent intent = new Intent(this, XperiaLinkServiceImpl.class);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Devices that do not support rotating this screen are locked to portrait; the same check
        // later chooses the messaging fragment.
        if (!XperiaLinkUtility.screenOrientationSupported(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.client_settings);

        IntentFilter xlConnectionStateChangeFilter = new IntentFilter();
        xlConnectionStateChangeFilter.addAction(
                "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED");

        xlConnectionStateChangeFilter.addAction(
                "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED");

        // Registered here and unregistered in onDestroy, so connection changes are also received
        // while the activity is stopped.
        registerReceiver(mXlStateReceiver, xlConnectionStateChangeFilter);

        // Must run after setContentView, because it looks up the pager and tab views in the
        // inflated layout.
        setActionBar();

        // Make Android Beam unavailable.
        XperiaLinkUtility.disableNfcNdefPush(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        XlLog.d(SUB_TAG, "onCreateOptionsMenu");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.common_settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Both menu items fall through to the superclass after handling, so its result is returned
        // unchanged.
        if (item.getItemId() == R.id.settings_menu_about_application) {
            showAboutActivity();
        } else if (item.getItemId() == R.id.settings_menu_switch_application_mode) {
            showXperiaLinkDialog(XperiaLinkCommonDialog.TYPE_APP_MODE_SELECTION_DIALOG, null);
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private void setActionBar() {
        mAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // Starts with only the connections tab, because no phone is known until the service
        // connects.
        mAdapter.setConnectionInfo(null);
        mTabPager = (ViewPager) findViewById(R.id.tab_pager);
        mTabPager.setAdapter(mAdapter);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            mSlidingTabLayout.setViewPager(mTabPager);
            // On KitKat and earlier, the tab strip and action bar are painted with the theme's
            // primary colour by hand, and the home icon is hidden.
            if (Build.VERSION.SDK_INT <= 19) { //Build.VERSION_CODES.KITKAT
                mSlidingTabLayout.setBackgroundColor(
                        ThemeColorUtil.getThemePrimaryColor(getApplicationContext()));

                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setBackgroundDrawable(
                        new ColorDrawable(ThemeColorUtil
                                .getThemePrimaryColor(getApplicationContext())));
            }
        }
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        XlLog.d(SUB_TAG, "onStart");
        super.onStart();
    }

    /**
     * Called when new Intent is passed to this activity by use of Context.startActivity
     * called while this activity is already present at the top of its activity stack.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        XlLog.d(SUB_TAG, "onNewIntent: " + intent);
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        // An intent without extras just returns to the first tab. Otherwise the intent is stored,
        // and handled now only if the service is already bound; if not, onServiceConnected handles
        // it later.
        if (bundle == null) {
            mTabPager.setCurrentItem(0);
        } else {
            this.setIntent(intent);
            if (mService != null) {
                handleIntent();
            }
        }
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    protected void onResume() {
        XlLog.d(SUB_TAG, "onResume");
        super.onResume();
        mIsForeGround = true;
        // Handles the return from the system settings screen: if the location permission was
        // granted there, any open permission dialog is removed.
        if (mDialog != null) {
            if (mDialog.getType() == XperiaLinkDialog.TYPE_LOCATION_PERMISSION_DIALOG
                    || mDialog.getType() == XperiaLinkDialog.TYPE_EXPLAIN_LOCATION_PERMISSION_DIALOG) {
                // Dismiss the permission dialog once the permission has been granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    hideCurrentDialog();
                }
            }
        }
    }

    /**
     * Called when the system is about to start resuming a previous activity.
     */
    @Override
    protected void onPause() {
        XlLog.d(SUB_TAG, "onPause");
        super.onPause();
        // Clearing the flag makes later disconnect broadcasts finish the activity instead of
        // resetting its tabs.
        mIsForeGround = false;
        if (mMenu != null) {
            mMenu.close();
        }
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        XlLog.d(SUB_TAG, "onStop");
        super.onStop();
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        XlLog.d(SUB_TAG, "onDestroy");
        unbindService(mServiceConnection);
        unregisterReceiver(mXlStateReceiver);
        // Writes the connections tab as the selection into the activity's own intent before
        // teardown.
        this.getIntent().putExtra(EXTRA_SELECT_TAB, CONNECTIONS);
        // Removes every managed dialog so none is kept past this activity.
        hideCurrentDialog();
        super.onDestroy();
    }

    /**
     * Called when the user press the Back button.
     */
    @Override
    public void onBackPressed() {
        XlLog.d(SUB_TAG, "onBackPressed");
        finish();
        super.onBackPressed();
    }

    /**
     * Callback used to create a dialog instance.
     *
     * @param id   The dialog identifier.
     * @param args Optional arguments for the dialog.
     * @return The dialog to display.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Maps each dialog id to a new dialog and stores the permission and app-mode dialogs so
        // the shared click listener can read their type; an unknown id yields null.
        XlLog.d(SUB_TAG, "onCreateDialog: " + id + " : " + args);

        AlertDialog dialog;
        if (id == XperiaLinkDialog.TYPE_PROGRESS_DIALOG) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // args must not be null for a progress dialog, since its message comes from the int
            // under EXTRA_DIALOG_ARGUMENT.
            progressDialog.setMessage(getString(args.getInt(EXTRA_DIALOG_ARGUMENT)));
            progressDialog.setCanceledOnTouchOutside(false);
        } else if (id == XperiaLinkDialog.TYPE_LOCATION_PERMISSION_DIALOG
                || id == XperiaLinkDialog.TYPE_EXPLAIN_LOCATION_PERMISSION_DIALOG) {
            XperiaLinkDialog.Builder mBuilder = new XperiaLinkDialog.Builder(id, this);
            mDialog = mBuilder.setOnClickListener(mDialogOnClickListener).setBundle(args).create();
            dialog = mDialog;
        } else if (id == XperiaLinkCommonDialog.TYPE_APP_MODE_SELECTION_DIALOG) {
            XperiaLinkCommonDialog.Builder builder
                    = new XperiaLinkCommonDialog.Builder(this, id);
            builder.setOnViewClickListener(mOnClickListener);
            builder.setOnClickListener(mDialogOnClickListener);
            mCommonDialog = builder.create();
            dialog = mCommonDialog;
        } else if (id == XperiaLinkCommonDialog.TYPE_APP_MODE_CHANGE_CONFIRMATION_DIALOG) {
            XperiaLinkCommonDialog.Builder builder
                    = new XperiaLinkCommonDialog.Builder(this, id);
            mCommonDialog = builder.setOnClickListener(mDialogOnClickListener).create();
            dialog = mCommonDialog;
        } else {
            dialog = null;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Above KitKat, the framework's message TextView is found by resource name and turned
        // gray; dialogs without such a view are left as they are.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // Use a gray message text color after KitKat.
            Context context =dialog.getContext();
            int textViewId = context.getResources().getIdentifier("android:id/message", null, null);
            TextView tv = ((TextView) dialog.findViewById(textViewId));
            if (tv != null){
                tv.setTextColor(getResources().getColor(R.color.gray_600));
            }
        }
        if (id == XperiaLinkCommonDialog.TYPE_APP_MODE_SELECTION_DIALOG) {
            if (dialog != null) {
                // Before each showing, the radio button for the stored application mode is
                // checked: "server" selects the server button, and any other value selects the
                // client button.
                if (XperiaLinkUtility.getApplicationMode(getApplicationContext())
                        .equals("server")) {
                    RadioButton serverMode
                            = (RadioButton) dialog.findViewById(R.id.server_mode_radio_button);
                    if (serverMode != null) {
                        serverMode.setChecked(true);
                    }
                } else {
                    RadioButton clientMode
                            = (RadioButton) dialog.findViewById(R.id.client_mode_radio_button);
                    if (clientMode != null) {
                        clientMode.setChecked(true);
                    }
                }
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        XlLog.d(SUB_TAG, "onRequestPermissionsResult requestCode = " + requestCode);
        // Request code 5 is the location request made from the permission dialogs. A grant is
        // stored for later polling; a denial marked "don't ask again" shows the permission dialog.
        if (requestCode == 5 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mUpdateRuntimePermissionType = requestCode;
            } else if (!shouldShowRequestPermissionRationale(permissions[0])) {
                Bundle bundle = new Bundle();
                // In this branch shouldShowRequestPermissionRationale has just returned false, so
                // the flag stored is false and the dialog's positive button opens the app settings
                // page.
                bundle.putBoolean("extra_permission_dialog_rationale",
                        shouldShowRequestPermissionRationale(permissions[0]));
                showXperiaLinkDialog(XperiaLinkDialog.TYPE_LOCATION_PERMISSION_DIALOG, bundle);
            }
        }
    }

    /**
     * Returns 5 after a location grant and 0 otherwise; the value stays until
     * resetUpdateRuntimePermission is called.
     */
    public int getUpdateRuntimePermission() {
        XlLog.d(SUB_TAG, "getUpdateRuntimePermission : " + mUpdateRuntimePermissionType);
        return mUpdateRuntimePermissionType;
    }

    public void resetUpdateRuntimePermission() {
        mUpdateRuntimePermissionType = 0;
    }

    /**
     * Clears both dialog references and removes all five managed dialog ids, so the next
     * showDialog builds a fresh instance through onCreateDialog and not a cached one.
     */
    private void hideCurrentDialog() {
        XlLog.d(SUB_TAG, "hideCurrentDialog");
        if (mDialog != null) {
            mDialog = null;
        }
        if (mCommonDialog != null) {
            mCommonDialog = null;
        }
        removeDialog(XperiaLinkDialog.TYPE_PROGRESS_DIALOG); // remove dialog
        removeDialog(XperiaLinkDialog.TYPE_LOCATION_PERMISSION_DIALOG);
        removeDialog(XperiaLinkDialog.TYPE_EXPLAIN_LOCATION_PERMISSION_DIALOG);
        removeDialog(XperiaLinkCommonDialog.TYPE_APP_MODE_SELECTION_DIALOG);
        removeDialog(XperiaLinkCommonDialog.TYPE_APP_MODE_CHANGE_CONFIRMATION_DIALOG);
    }

    /**
     * Only one managed dialog exists at a time, because the previous one is removed first. The
     * bundle reaches onCreateDialog only when it is not null.
     */
    public void showXperiaLinkDialog(int type, Bundle bundle) {
        XlLog.d(SUB_TAG, "showXperiaLinkDialog : " + type);
        hideCurrentDialog();
        if (bundle != null) {
            showDialog(type, bundle);
        } else {
            showDialog(type);
        }
    }

    /**
     * Rebuilds the tab map from this connection, asks the pager to refresh its pages, and
     * reattaches the tab strip so it redraws the new titles.
     */
    private void addActionBarTab(XperiaLinkService.ConnectionInfo connInfo) {
        mAdapter.setConnectionInfo(connInfo);
        mAdapter.notifyDataSetChanged();
        mSlidingTabLayout.setViewPager(mTabPager);
    }

    /**
     * Reads EXTRA_SELECT_TAB, which defaults to connections. For example, "call_log" on a phone
     * that supports only calls gives the tabs {0: connections, 1: call log}, so page 1 is
     * selected; a value naming no tab leaves the page unchanged.
     */
    private void handleIntent() {
        Bundle bundle = null;
        if (getIntent() != null) {
            bundle = getIntent().getExtras();
        }
        if (bundle == null) {
            mHasBundle = false;
            mTabPager.setCurrentItem(0);
        } else {
            mHasBundle = true;
            String selectTab = bundle.getString(EXTRA_SELECT_TAB, CONNECTIONS);
            if (selectTab.equals(CONNECTIONS)) {
                mTabPager.setCurrentItem(0);
            } else if (selectTab.equals(MESSAGING)) {
                // The messaging extras go to the tab strip only around the refresh and selection,
                // then are cleared so later selections carry none.
                mAdapter.setBundle(bundle);
                mAdapter.notifyDataSetChanged();
                selectTab(R.string.xl_client_strings_tab_messaging_txt);
                mAdapter.setBundle(null);
            } else if (selectTab.equals(CALL_LOG)) {
                selectTab(R.string.xl_client_strings_tab_call_log_txt);
            } else if (selectTab.equals(APP_NOTIFICATION)) {
                selectTab(R.string.xl_client_strings_tab_notifications_txt);
            }
        }
    }

    /**
     * Selects the tab with this title; setConnectionInfo adds only the tabs the phone shares, so
     * its position varies. A tab that is not there leaves the current page unchanged.
     */
    private void selectTab(int titleId) {
        for (Map.Entry<Integer, String> tab : mAdapter.mCurrentTabs.entrySet()) {
            if (getString(titleId).equals(tab.getValue())) {
                mTabPager.setCurrentItem(tab.getKey());
            }
        }
    }

    /**
     * Counts only the plain connected state; a connection in the Wi-Fi connected state does not
     * count here.
     */
    private boolean isDeviceConnected() {
        List<XperiaLinkService.ConnectionInfo> connInfos
                = mService.getConnectionInfos();
        for (XperiaLinkService.ConnectionInfo connInfo : connInfos) {
            if (connInfo.getState() == XperiaLinkService.ConnectionInfo.CONNECTION_STATE_CONNECTED) {
                return true;
            }
        }
        return false;
    }

    private void deleteActionBarTab() {
        // Resets to the connections page only when no phone is connected and the activity is in
        // front; in any other case the activity finishes.
        if (!isDeviceConnected() && mIsForeGround) {
            mAdapter.setConnectionInfo(null);
            mAdapter.notifyDataSetChanged();
            mSlidingTabLayout.setViewPager(mTabPager);
            mTabPager.setCurrentItem(0);
        } else {
            finish();
        }
    }

    private void showAboutActivity() {
        Intent intent = new Intent(this, XperiaLinkAboutActivity.class);
        startActivity(intent);
    }

    /**
     * Stores "server" as the application mode, then starts the server entry activity in a new task
     * that clears the existing one, and finishes this activity.
     */
    private void startServiceAsServer() {
        Toast.makeText(this,
                R.string.xl_common_setup_strings_switch_mode_toast_txt,
                Toast.LENGTH_LONG).show();
        mService.setApplicationMode("server");
        Intent intent = new Intent(this, com.velnenor.xperialink.server.EntryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Builds a new fragment for the current position and reports its class name, or null when that
     * position has no tab. Doing so can also clear mHasBundle, as getFragmentItem does for the
     * last position.
     */
    public String getSelectedFragment() {
        String fragmentName = null;
        Fragment fragment = mAdapter.getFragmentItem(mTabPager.getCurrentItem());
        if (fragment != null) {
            fragmentName = fragment.getClass().getSimpleName();
        }
        return fragmentName;
    }

    /**
     * Pages are keyed by position in mCurrentTabs, which always holds contiguous keys from 0, so
     * getCount matches the highest position plus one.
     */
    public class TabPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps page position to tab title; the title, not the position, decides which fragment
         * getFragmentItem creates.
         */
        private Map<Integer, String> mCurrentTabs = new HashMap<Integer, String>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Only the settings fragment stays in place when notifyDataSetChanged is called; every
         * other page reports POSITION_NONE, so it is destroyed and rebuilt for the new tab set.
         */
        @Override
        public int getItemPosition(Object object) {
            if (SettingsFragment.class.getSimpleName().equals(object.getClass().getSimpleName())) {
                return POSITION_UNCHANGED;
            } else {
                return POSITION_NONE;
            }
        }

        @Override
        public Fragment getItem(int position) {
            return getFragmentItem(position);
        }

        @Override
        public int getCount() {
            return mCurrentTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns null for a position that is not in the map.
            return mCurrentTabs.get(position);
        }

        public void setBundle(Bundle bundle) {
            XlLog.d(SUB_TAG, "setBundle : " + bundle);
            mSlidingTabLayout.setExtra(bundle);
        }

        /**
         * Entry 0 is always the connections tab; the other tabs are added in a fixed order, and
         * only for a connected phone. For example, a Wi-Fi connection that supports calls and
         * notifications but not SMS gives {0: connections, 1: call log, 2: notifications}.
         */
        public void setConnectionInfo(XperiaLinkService.ConnectionInfo connectionInfo) {
            int count = 0;
            mCurrentTabs.clear();
            mCurrentTabs.put(count,
                    getResources().getString(R.string.xl_client_strings_tab_connections_txt));
            count++;
            if (connectionInfo != null
                    && (connectionInfo.getState() == XperiaLinkService.ConnectionInfo.CONNECTION_STATE_CONNECTED_WIFI
                    || connectionInfo.getState() == XperiaLinkService.ConnectionInfo.CONNECTION_STATE_CONNECTED)) {
                if (connectionInfo.isSmsSupported()) {
                    mCurrentTabs.put(count,
                            getResources().getString(R.string.xl_client_strings_tab_messaging_txt));
                    count++;
                }
                if (connectionInfo.isCallSupported()) {
                    mCurrentTabs.put(count,
                            getResources().getString(R.string.xl_client_strings_tab_call_log_txt));
                    count++;
                }
                // The counter is not advanced after this entry, since it is the last one that can
                // be added.
                if (connectionInfo.isAppNotificationsSupported()) {
                    mCurrentTabs.put(count,
                            getResources().getString(
                                    R.string.xl_client_strings_tab_notifications_txt));
                }
            }
            XlLog.d(SUB_TAG, "mCurrentTabs size : " + mCurrentTabs.size());
        }

        private Fragment getFragmentItem(int position) {
            XlLog.d(SUB_TAG, "getFragmentItem :" + mCurrentTabs.get(position)
                    + ":" + mHasBundle);
            Fragment fragment = null;
            String tab = mCurrentTabs.get(position);
            // Each fragment gets either a new empty bundle or, while mHasBundle is set, the
            // current intent's extras, to which some tabs then add feature flags.
            Bundle bundle = new Bundle();
            if (getString(R.string.xl_client_strings_tab_connections_txt).equals(tab)) {
                if (mHasBundle) {
                    bundle = getIntent().getExtras();
                }
                SettingsFragment settingsFragment = new SettingsFragment();
                settingsFragment.setArguments(bundle);
                fragment = settingsFragment;
            } else if (getString(R.string.xl_client_strings_tab_messaging_txt).equals(tab)) {
                if (mHasBundle) {
                    bundle = getIntent().getExtras();
                }
                // When rotation is supported, messaging uses MessageFragment; otherwise it uses
                // the conversation list.
                if (XperiaLinkUtility.screenOrientationSupported(getApplicationContext())) {
                    MessageFragment messageFragment = new MessageFragment();
                    messageFragment.setArguments(bundle);
                    fragment = messageFragment;
                } else {
                    ConversationListFragment fragmentList = new ConversationListFragment();
                    fragmentList.setArguments(bundle);
                    fragment = fragmentList;
                }
            } else if (getString(R.string.xl_client_strings_tab_call_log_txt).equals(tab)) {
                if (mHasBundle) {
                    bundle = getIntent().getExtras();
                }
                // These flags assume mService is bound and holds a connection for mDeviceAddress,
                // as it does after onServiceConnected or a Wi-Fi connection broadcast.
                bundle.putBoolean(EXTRA_SMS_SUPPORTED,
                        mService.getConnectionInfo(mDeviceAddress).isSmsSupported());
                bundle.putBoolean(EXTRA_CALL_SUPPORTED,
                        mService.getConnectionInfo(mDeviceAddress).isCallSupported());
                CallLogFragment callLogFragment = new CallLogFragment();
                callLogFragment.setArguments(bundle);
                fragment = callLogFragment;
            } else if (getString(R.string.xl_client_strings_tab_notifications_txt).equals(tab)) {
                if (mHasBundle) {
                    bundle = getIntent().getExtras();
                }
                bundle.putBoolean(EXTRA_SCREEN_MIRRORING_SUPPORTED,
                        mService
                                .getConnectionInfo(mDeviceAddress).isScreenMirroringSupported());
                AppNotificationFragment appNotificationFragment = new AppNotificationFragment();
                appNotificationFragment.setArguments(bundle);
                fragment = appNotificationFragment;
            }
            // Once the last position has been built, later fragments get no intent extras. For
            // example, with three tabs, building position 2 clears the flag.
            if (position == mCurrentTabs.size() - 1) {
                mHasBundle = false;
            }
            XlLog.d(SUB_TAG, "getFragmentItem mHasBundle : " + mHasBundle);
            return fragment;
        }
    }
}
