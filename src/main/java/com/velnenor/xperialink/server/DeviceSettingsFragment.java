/*
 * Shows and edits the per-device settings of one connected client: switches for messaging, call,
 * app notifications and screen mirroring, plus entries to rename the device, delete it and open
 * popup notification settings. onAttach binds to the local service and reads the client's
 * connection info and a setup flag from the hosting activity's intent. onCreate then inflates the
 * screen and sets the switches from that snapshot, onResume hides what the phone or client doesn't
 * support, and onServiceConnected corrects the switches against the service. Every switch change
 * goes to the service first, and the snapshot is then reloaded from it. Runtime permission results
 * come back through the activity, and dialog callbacks keep the switches in line with what Android
 * has actually granted.
 */
package com.velnenor.xperialink.server;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkCommonDialog;
import com.velnenor.xperialink.common.wrapper.WfdManagerEx;

/**
 * Fragment class responsible for handling connected device settings.
 */
public class DeviceSettingsFragment extends PreferenceFragment implements
        XperiaLinkDialogFragment.Callback {

    /**
     * Prefix put in front of every log message from this class, so its lines can be told apart in
     * the shared log tag.
     */
    private static final String SUB_TAG = "[" + DeviceSettingsFragment.class.getSimpleName() + "] ";

    /**
     * Key for connection info.
     */
    public static final String DEVICE_SETTINGS_KEY_CONNECTION_INFO = "connection_info";

    /**
     * When non-null, onServiceConnected uses this instance instead of the one from the binder.
     * Being static, it applies to every instance of this fragment.
     */
    private static XperiaLinkService sStubService = null;

    /**
     * Null until the bind completes and again after a disconnect; each method that calls the
     * service checks it for null first.
     */
    private XperiaLinkService mService = null;

    /**
     * Set in onCreate. The field keeps its reference even after onResume removes the preference
     * from the screen, which is why later code can still call setChecked on it.
     */
    private SwitchPreference mSmsSwitchPref = null;

    private SwitchPreference mCallSwitchPref = null;

    private SwitchPreference mAppNotificationsSwitchPref = null;

    private Preference mPopupNotificationPref = null;

    private SwitchPreference mScreenMirroringSwitchPref = null;

    /**
     * Snapshot of the client's state, first read from the intent extra. After every change sent to
     * the service it is replaced by a fresh copy from getConnectionInfo, so reads after a change
     * see the service's values.
     */
    private XperiaLinkService.ConnectionInfo mConnectionInfo = null;

    /**
     * Protocol version reported by the client; it stays 0 when the intent has no connection info,
     * and 0 makes onResume hide both the SMS and call switches.
     */
    private int mXperiaLinkVersion = 0;

    /**
     * The only mirroring sync task tracked at a time; wfdSinkBtAddressTask flags the old one as
     * cancelled before starting a new one.
     */
    private WfdSinkBtAddressTask mWfdSinkBtAddressTask = null;

    /**
     * The dialog this fragment last showed, or null. The show methods set it and hideCurrentDialog
     * clears it, and onResume reads its type to avoid undoing a decision while that dialog is
     * open.
     */
    private XperiaLinkDialogFragment mDialogFragment = null;

    /**
     * Read from the intent's "setup_complete" extra. While true, a missing notification access
     * shows the access dialog instead of silently switching app notifications off; it is reset
     * after the first service connection.
     */
    private boolean mIsSetupComplete = false;

    /**
     * Runs asynchronously after bindService in onAttach, so the switches first show the intent
     * snapshot and are corrected here once the service is available.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            // The static stub takes priority over the binder; otherwise the binder must be this
            // app's LocalBinder, or the cast throws.
            if (sStubService == null) {
                mService = ((XperiaLinkServiceImpl.LocalBinder)service).getService();
            } else {
                mService = sStubService;
            }
            if (mService != null) {
                // Permissions are reconciled first, because this call may reload mConnectionInfo,
                // which the two setChecked calls below then read.
                updateSmsAndCallPermissions();
                mAppNotificationsSwitchPref.setChecked(mConnectionInfo
                        .isAppNotificationsAccessAllowed());
                mScreenMirroringSwitchPref.setChecked(mConnectionInfo
                        .isScreenMirroringAccessAllowed());
                // The mirroring sink list is only synced on phones that support screen mirroring.
                if (isScreenMirroringSupported()) {
                    wfdSinkBtAddressTask();
                }
                handleAppNotificationsSettings();
                // Cleared so that only the first connection after setup can show the notification
                // access dialog; later connections switch app notifications off quietly.
                mIsSetupComplete = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            // Leaving this null makes later service calls no-ops until the service is bound again.
            mService = null;
        }
    };

    /**
     * Reconciles messaging and call access with the runtime permissions. It consumes the
     * permission result the activity holds, and clears it so the next onResume does not handle it
     * again. For each group on Android M and later with the permission missing: a denial with no
     * rationale shows a dialog and returns; otherwise access is forced off. With the permission
     * held, access is turned on only when a fresh result grants that request code. Example: code
     * 2, grant false, rationale false shows the SMS dialog and returns before the call group is
     * checked.
     */
    private void updateSmsAndCallPermissions() {
        if (mService != null && mConnectionInfo != null) {
            String address = mConnectionInfo.getClientDeviceAddress();
            String userSerialNo = mConnectionInfo.getClientUserSerialNo();

            Bundle result = ((DeviceSettingsActivity)getActivity()).getRequestPermissionsResult();
            ((DeviceSettingsActivity)getActivity()).clearRequestPermissionsResult();
            if (result != null)
                XlLog.d(SUB_TAG, "updateSmsAndCallPermissions() result = " + result.toString());

            // Request code 2: SMS permissions, 3: call permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !XperiaLinkUtility.hasSmsRuntimePermissions(getActivity())) {
                if (result != null && result.getInt("key_request_code") == 2) {
                    if (!result.getBoolean("key_grant_result") &&
                            !result.getBoolean("key_needed_rationale")) {
                        // The rationale flag is always false on this path, so the dialog's
                        // positive button opens the app details screen instead of asking again.
                        showSmsPermissionDialog(result.getBoolean("key_needed_rationale"));
                        return;
                    }
                }
                // Without the permission, messaging is turned off even if the user had switched it
                // on, so the stored state never claims access the phone can't deliver.
                mService.allowMessaging(address, userSerialNo, false);
            } else {
                // Holding the permission alone changes nothing; only a result granting request
                // code 2 turns messaging on.
                if (result != null && result.getInt("key_request_code") == 2) {
                    if (result.getBoolean("key_grant_result"))
                        mService.allowMessaging(address, userSerialNo, true);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !XperiaLinkUtility.hasCallRuntimePermissions(getActivity())) {
                if (result != null && result.getInt("key_request_code") == 3) {
                    if(!result.getBoolean("key_grant_result") &&
                            !result.getBoolean("key_needed_rationale")) {
                        showCallPermissionDialog(result.getBoolean("key_needed_rationale"));
                        return;
                    }
                }
                // Same rule as for messaging: a missing call permission forces call access off.
                mService.allowCall(address, userSerialNo, false);
            } else {
                if (result != null && result.getInt("key_request_code") == 3) {
                    if (result.getBoolean("key_grant_result"))
                        mService.allowCall(address, userSerialNo, true);
                }
            }

            // Reloads the snapshot after the allow calls above, so both switches show the
            // service's final values.
            mConnectionInfo = mService.getConnectionInfo(address, userSerialNo);
            if (mSmsSwitchPref != null)
                mSmsSwitchPref.setChecked(mConnectionInfo.isMessagingAccessAllowed());
            if (mCallSwitchPref != null)
                mCallSwitchPref.setChecked(mConnectionInfo.isCallAccessAllowed());
        }
    }

    /**
     * Shared by all four switches; switchOnPreferenceChange tells them apart by key.
     */
    private Preference.OnPreferenceChangeListener mSwitchOnPreferenceChangeListener =
            new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            XlLog.d(SUB_TAG, "onPreferenceChange");
            return switchOnPreferenceChange(preference, newValue);
        }
    };

    /**
     * Sends the new switch value to the service, keyed by the preference key, which matches a
     * string resource. Turning SMS or call on without the runtime permission starts a permission
     * request. Those branches return before the reload at the end; the pending result is handled
     * later by updateSmsAndCallPermissions. Always returns true, so the switch takes the new value
     * even when the service is not bound.
     */
    private boolean switchOnPreferenceChange(Preference preference, Object newValue) {
        String key = ((SwitchPreference)preference).getKey();
        if (mService != null) {
             if (key
                    .equals(getString(R.string.xl_server_settings_strings_messages_txt))) {
                boolean isSmsOn = (Boolean)newValue;
                XlLog.d(SUB_TAG, "sms checked : " + isSmsOn);
                mService.allowMessaging(mConnectionInfo.getClientDeviceAddress(),
                        mConnectionInfo.getClientUserSerialNo(), isSmsOn);

                if (isSmsOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        !XperiaLinkUtility.hasSmsRuntimePermissions(getActivity())) {
                    // If contacts are also missing and Android wants a rationale shown, the
                    // explanation dialog comes first; its positive button then requests the SMS
                    // group with code 2.
                    if (!XperiaLinkUtility.hasContactRuntimePermissions(getActivity()) &&
                            XperiaLinkUtility.shouldShowContactPermissionRationale(getActivity())) {
                        showExplainContactPermissionDialog(Manifest.permission_group.SMS);
                    } else {
                        XperiaLinkUtility.requestSmsRuntimePermissions(getActivity(), 2);
                    }
                    // The service already holds true here; if the request is denied,
                    // updateSmsAndCallPermissions turns it back off.
                    return true;
                }
            } else if (key
                    .equals(getString(R.string.xl_server_settings_strings_call_notification_txt))) {
                boolean isCallOn = (Boolean)newValue;
                XlLog.d(SUB_TAG, "call checked : " + isCallOn);
                mService.allowCall(mConnectionInfo.getClientDeviceAddress(),
                        mConnectionInfo.getClientUserSerialNo(), isCallOn);

                if (isCallOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        !XperiaLinkUtility.hasCallRuntimePermissions(getActivity())) {
                    // Same contacts-first rule as for SMS, with the phone group and request code
                    // 3.
                    if (!XperiaLinkUtility.hasContactRuntimePermissions(getActivity()) &&
                            XperiaLinkUtility.shouldShowContactPermissionRationale(getActivity())) {
                        showExplainContactPermissionDialog(Manifest.permission_group.PHONE);
                    } else {
                        XperiaLinkUtility.requestCallRuntimePermissions(getActivity(), 3);
                    }
                    return true;
                }
            } else if (key
                    .equals(getString(R.string.xl_server_device_settings_strings_device_menu_apps_notifications_first_row_txt))) {
                boolean isAppNotificationsOn = (Boolean)newValue;
                XlLog.d(SUB_TAG, "app notifications checked : " + isAppNotificationsOn);
                mService.allowAppNotifications(mConnectionInfo.getClientDeviceAddress(),
                        mConnectionInfo.getClientUserSerialNo(), isAppNotificationsOn);
                // Only switching on is checked; if system notification listener access is missing,
                // the dialog offers to open that settings screen.
                if (isAppNotificationsOn) {
                    if (!XperiaLinkUtility.isNotificationAccessAllowed(getActivity())) {
                        showNotificationAccessCheckDialog();
                    }
                }
            } else if (key
                    .equals(getString(R.string.xl_server_settings_strings_mirroring_txt))) {
                boolean isScreenMirroringOn = (Boolean)newValue;
                XlLog.d(SUB_TAG, "screen mirroring checked : " + isScreenMirroringOn);
                mService.allowScreenMirroring(mConnectionInfo.getClientDeviceAddress(),
                        mConnectionInfo.getClientUserSerialNo(), isScreenMirroringOn);
                // Any mirroring change restarts the sync. Its onPostExecute runs on the main
                // thread after this method returns, so it reads the snapshot reloaded just below.
                wfdSinkBtAddressTask();
            }
            mConnectionInfo = mService.getConnectionInfo(mConnectionInfo.getClientDeviceAddress(),
                    mConnectionInfo.getClientUserSerialNo());
        }
        // The change is always accepted; permission and access problems are corrected afterwards
        // through dialogs and updateSmsAndCallPermissions.
        return true;
    }

    private Preference.OnPreferenceClickListener onPreferenceClickListener =
            new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            return onListPreferenceClick(preference);
        }
    };

    /**
     * Rename and delete use dialogs managed by the activity, and the popup entry opens its own
     * activity. Other keys do nothing, and the click is always reported as handled.
     */
    private boolean onListPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key
                .equals(getString(R.string.xl_server_device_settings_strings_device_menu_change_name_txt))) {
            // Rename device dialog
            getActivity().showDialog(XperiaLinkCommonDialog.TYPE_RENAMING_DIALOG);
        } else if (key
                .equals(getString(R.string.xl_server_device_settings_strings_device_menu_delete_txt))) {
            // Delete device dialog
            getActivity().showDialog(XperiaLinkDialog.TYPE_DELETE_DIALOG);
        } else if (key
                .equals(getString(R.string.xl_server_device_settings_strings_device_menu_popup_settings_first_row_txt))) {
            Intent intent = new Intent(getActivity(), SettingsAppNotificationActivity.class);
            // Passes the current snapshot, so the popup screen sees any changes made here.
            intent.putExtra(DEVICE_SETTINGS_KEY_CONNECTION_INFO, mConnectionInfo);
            startActivity(intent);
        }
        return true;
    }

    /**
     * Called when a dialog resumes, for example after the user returns from a settings screen. If
     * the permission or access that dialog asks for is now present, the dialog is dismissed. The
     * passed fragment is adopted when none is tracked, so that hideCurrentDialog has something to
     * dismiss.
     */
    @Override
    public void onDialogResume(Bundle arguments, XperiaLinkDialogFragment dialogFragment) {
        // Same key the show methods use to store the dialog type.
        int type = arguments.getInt("com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE");
        // Dialog types: 12 SMS permission, 13 call permission, 16 contact permission,
        // 9 notification access check
        if (type == XperiaLinkDialog.TYPE_SMS_PERMISSION_DIALOG) {
            if (XperiaLinkUtility.hasSmsRuntimePermissions(getActivity())) {
                if (mDialogFragment == null)
                    mDialogFragment = dialogFragment;
                hideCurrentDialog();
            }
        } else if (type == XperiaLinkDialog.TYPE_CALL_PERMISSION_DIALOG) {
            if (XperiaLinkUtility.hasCallRuntimePermissions(getActivity())) {
                if (mDialogFragment == null)
                    mDialogFragment = dialogFragment;
                hideCurrentDialog();
            }
        } else if (type == XperiaLinkDialog.TYPE_EXPLAIN_CONTACT_PERMISSION_DIALOG) {
            if (XperiaLinkUtility.hasContactRuntimePermissions(getActivity())) {
                if (mDialogFragment == null)
                    mDialogFragment = dialogFragment;
                hideCurrentDialog();
            }
        } else if (type == XperiaLinkDialog.TYPE_NOTIFICATION_ACCESS_CHECK_DIALOG) {
            if (XperiaLinkUtility.isNotificationAccessAllowed(getActivity())) {
                if (mDialogFragment == null)
                    mDialogFragment = dialogFragment;
                hideCurrentDialog();
            }
        }
    }

    /**
     * Handles a button press on one of this fragment's dialogs; the current dialog is always
     * hidden afterwards. For permission dialogs, the positive button re-requests when a rationale
     * applies, and otherwise opens the app details screen. Example: pressing negative on the SMS
     * dialog calls updateSmsAndCallPermissions with no stored result, which turns messaging off
     * because the permission is still missing.
     */
    @Override
    public void onDialogClicked(Bundle arguments, int which) {
        int type = arguments.getInt("com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE");
        XlLog.d(SUB_TAG, "onDialogClicked : " + type + " : " + which);
        if (type == XperiaLinkDialog.TYPE_NOTIFICATION_ACCESS_CHECK_DIALOG) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                startActivity(intent);
            } else if (!XperiaLinkUtility.isNotificationAccessAllowed(getActivity())) {
                setAppNotificationsSettings(false);
            }
        } else if (type == XperiaLinkDialog.TYPE_CALL_PERMISSION_DIALOG
                || type == XperiaLinkDialog.TYPE_SMS_PERMISSION_DIALOG) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                boolean isNeededRationale =
                        arguments.getBoolean("extra_permission_dialog_rationale");
                if (isNeededRationale) {
                    if (type == XperiaLinkDialog.TYPE_SMS_PERMISSION_DIALOG) {
                        XperiaLinkUtility.requestSmsRuntimePermissions(getActivity(), 2);
                    } else if (type == XperiaLinkDialog.TYPE_CALL_PERMISSION_DIALOG) {
                        XperiaLinkUtility.requestCallRuntimePermissions(getActivity(), 3);
                    }
                } else {
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package URI selects this app's own details page, where a permission that
                    // Android will no longer prompt for can be granted.
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    startActivity(intent);
                }
            } else {
                updateSmsAndCallPermissions();
            }
        } else if (type == XperiaLinkDialog.TYPE_EXPLAIN_CONTACT_PERMISSION_DIALOG) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Holds the permission group that showExplainContactPermissionDialog received,
                // either SMS or PHONE.
                String permission = arguments.getString("extra_request_permission");
                if(permission.equals(Manifest.permission_group.SMS)) {
                    XperiaLinkUtility.requestSmsRuntimePermissions(getActivity(), 2);
                } else if(permission.equals(Manifest.permission_group.PHONE)) {
                    XperiaLinkUtility.requestCallRuntimePermissions(getActivity(), 3);
                }
            }
        }
        hideCurrentDialog();
    }

    /**
     * A cancel counts as a refusal. Example: SMS is switched on, then the contacts explanation is
     * cancelled; updateSmsAndCallPermissions finds no result and no permission, so it calls
     * allowMessaging with false and unchecks the switch.
     */
    @Override
    public void onDialogCanceled(Bundle arguments) {
        int type = arguments.getInt("com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE");
        XlLog.d(SUB_TAG, "onDialogCanceled : " + type);
        if (type == XperiaLinkDialog.TYPE_NOTIFICATION_ACCESS_CHECK_DIALOG) {
            if (!XperiaLinkUtility.isNotificationAccessAllowed(getActivity())) {
                setAppNotificationsSettings(false);
            }
        } else if (type == XperiaLinkDialog.TYPE_CALL_PERMISSION_DIALOG
                || type == XperiaLinkDialog.TYPE_SMS_PERMISSION_DIALOG
                || type == XperiaLinkDialog.TYPE_EXPLAIN_CONTACT_PERMISSION_DIALOG) {
            updateSmsAndCallPermissions();
        }
        hideCurrentDialog();
    }

    /**
     * Binds before reading the intent, though the connection arrives only later. The connection
     * info read here must be present, because onCreate and onResume dereference mConnectionInfo
     * without a check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        XlLog.d(SUB_TAG, "onAttach : " + activity);
        // Bind to XperiaLink service.
        Intent intent = new Intent(getActivity(), XperiaLinkServiceImpl.class);
        getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mConnectionInfo = getActivity().getIntent().getParcelableExtra(
                DEVICE_SETTINGS_KEY_CONNECTION_INFO);
        if (mConnectionInfo != null)
            mXperiaLinkVersion = mConnectionInfo.getXperiaLinkVersion();
        // The extra is removed after it is read, so a later attach with the same intent sees false
        // and won't show the access dialog again.
        mIsSetupComplete = getActivity().getIntent().getBooleanExtra("setup_complete", false);
        getActivity().getIntent().removeExtra("setup_complete");
    }

    /**
     * Each key looked up must exist in the inflated XML, because the result of findPreference is
     * used without a null check. The initial checked states come from the intent snapshot.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.server_device_settings_listpref);

        CharSequence smsPrefKey =
                getString(R.string.xl_server_settings_strings_messages_txt);
        mSmsSwitchPref = (SwitchPreference)findPreference(smsPrefKey);
        mSmsSwitchPref.setOnPreferenceChangeListener(mSwitchOnPreferenceChangeListener);
        mSmsSwitchPref.setChecked(mConnectionInfo.isMessagingAccessAllowed());

        CharSequence callPrefKey =
                getString(R.string.xl_server_settings_strings_call_notification_txt);
        mCallSwitchPref = (SwitchPreference)findPreference(callPrefKey);
        mCallSwitchPref.setOnPreferenceChangeListener(mSwitchOnPreferenceChangeListener);
        mCallSwitchPref.setChecked(mConnectionInfo.isCallAccessAllowed());

        CharSequence appNotificationsPrefKey =
                getString(R.string.xl_server_device_settings_strings_device_menu_apps_notifications_first_row_txt);
        mAppNotificationsSwitchPref = (SwitchPreference)findPreference(appNotificationsPrefKey);
        mAppNotificationsSwitchPref
                .setOnPreferenceChangeListener(mSwitchOnPreferenceChangeListener);
        mAppNotificationsSwitchPref.setChecked(mConnectionInfo.isAppNotificationsAccessAllowed());

        CharSequence popupNotificationKey =
                getString(R.string.xl_server_device_settings_strings_device_menu_popup_settings_first_row_txt);
        mPopupNotificationPref = findPreference(popupNotificationKey);
        mPopupNotificationPref.setSummary(getString(R.string.xl_server_device_settings_strings_device_menu_popup_settings_second_row_txt));
        mPopupNotificationPref.setOnPreferenceClickListener(onPreferenceClickListener);

        CharSequence screenMirroringPrefKey =
                getString(R.string.xl_server_settings_strings_mirroring_txt);
        mScreenMirroringSwitchPref = (SwitchPreference)findPreference(screenMirroringPrefKey);
        mScreenMirroringSwitchPref.setSummary(
                getString(R.string.xl_server_settings_strings_mirroring_message_txt));
        mScreenMirroringSwitchPref
                .setOnPreferenceChangeListener(mSwitchOnPreferenceChangeListener);
        mScreenMirroringSwitchPref.setChecked(mConnectionInfo.isScreenMirroringAccessAllowed());

        CharSequence renameKey = getString(R.string.xl_server_device_settings_strings_device_menu_change_name_txt);
        Preference renamePref = findPreference(renameKey);
        renamePref.setOnPreferenceClickListener(onPreferenceClickListener);
        CharSequence deleteKey = getString(R.string.xl_server_device_settings_strings_device_menu_delete_txt);
        Preference deletePref = findPreference(deleteKey);
        deletePref.setOnPreferenceClickListener(onPreferenceClickListener);
    }

    /**
     * Hides features that are unsupported, then reconciles state unless a related dialog is open.
     * Example: with version 3, SMS unsupported and call supported, only the SMS switch is removed.
     * With SMS supported and call unsupported, both switches stay.
     */
    @Override
    public void onResume() {
        super.onResume();
        XlLog.d(SUB_TAG, "onResume");
        // The version returned here is only written to the log.
        final int current = com.velnenor.xperialink.common.XperiaLinkUtility.versionCheck("3.2");
        XlLog.d(SUB_TAG, "current:" + current + " version:" + mXperiaLinkVersion);
        if (mXperiaLinkVersion == 0
                || (!isSmsSupported() && !isCallSupported())) {
            // Does not support sms and call feature
            if (mSmsSwitchPref != null) {
                PreferenceScreen prefScreen = getPreferenceScreen();
                prefScreen.removePreference(mSmsSwitchPref);
            }
            if (mCallSwitchPref != null) {
                PreferenceScreen prefScreen = getPreferenceScreen();
                prefScreen.removePreference(mCallSwitchPref);
            }
        } else {
            if (!isSmsSupported() && isCallSupported() && mSmsSwitchPref != null) {
                PreferenceScreen prefScreen = getPreferenceScreen();
                prefScreen.removePreference(mSmsSwitchPref);
            }
        }

        // App notifications need support both on this phone and on the client; the popup entry is
        // removed along with the switch.
        if (!isAppNotificationsSupported() || !mConnectionInfo.isClientAppNotificationSupported()) {
            if (mAppNotificationsSwitchPref != null) {
                PreferenceScreen prefScreen = getPreferenceScreen();
                prefScreen.removePreference(mAppNotificationsSwitchPref);
            }
            if (mPopupNotificationPref != null) {
                PreferenceScreen prefScreen = getPreferenceScreen();
                prefScreen.removePreference(mPopupNotificationPref);
            }
        }

        if (!isScreenMirroringSupported() || !mConnectionInfo.isClientScreenMirroringSupported()) {
            if (mScreenMirroringSwitchPref != null) {
                PreferenceScreen prefScreen = getPreferenceScreen();
                prefScreen.removePreference(mScreenMirroringSwitchPref);
            }
        }
        // If the snapshot allows app notifications but the system has no listener access, app
        // notifications are turned off, unless the access dialog is showing and will make that
        // decision itself.
        if ((mDialogFragment == null || mDialogFragment.getDialog() == null ||
                mDialogFragment.getType() != XperiaLinkDialog.TYPE_NOTIFICATION_ACCESS_CHECK_DIALOG) &&
                mConnectionInfo.isAppNotificationsAccessAllowed()) {
            if (!XperiaLinkUtility.isNotificationAccessAllowed(getActivity())) {
                setAppNotificationsSettings(false);
            }
        }

        // Skipped while a permission dialog is showing, so its outcome is not pre-empted. Before
        // the service is bound, this call does nothing.
        if (mDialogFragment == null || mDialogFragment.getDialog() == null ||
                (mDialogFragment.getType() != XperiaLinkDialog.TYPE_CALL_PERMISSION_DIALOG &&
                mDialogFragment.getType() != XperiaLinkDialog.TYPE_SMS_PERMISSION_DIALOG)) {
            updateSmsAndCallPermissions();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        XlLog.d(SUB_TAG, "onDetach");
        // Only flags the task; its onPostExecute then skips the WFD calls after detach.
        if (mWfdSinkBtAddressTask != null) {
            mWfdSinkBtAddressTask.setCancelled(true);
            mWfdSinkBtAddressTask = null;
        }
        // Matches the bindService call in onAttach.
        getActivity().unbindService(mServiceConnection);
    }

    private boolean isSmsSupported() {
        return XperiaLinkUtility.smsSupported(getActivity());
    }

    private boolean isCallSupported() {
        return XperiaLinkUtility.callSupported(getActivity());
    }

    private boolean isAppNotificationsSupported() {
        return XperiaLinkUtility.appNotificationsSupported();
    }

    private boolean isScreenMirroringSupported() {
        return com.velnenor.xperialink.common.XperiaLinkUtility.screenMirroringSupported(getActivity(), 0);
    }

    /**
     * Each show method hides any current dialog first, so at most one is tracked. The target
     * fragment routes the dialog's callbacks back here, and the dialog type doubles as the
     * fragment tag.
     */
    private void showCallPermissionDialog(boolean isNeededRationale) {
        XlLog.d(SUB_TAG, "showCallPermissionDialog");
        hideCurrentDialog();
        mDialogFragment = new XperiaLinkDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE",
                XperiaLinkDialog.TYPE_CALL_PERMISSION_DIALOG);
        bundle.putBoolean("extra_permission_dialog_rationale",
                isNeededRationale);
        mDialogFragment.setArguments(bundle);
        mDialogFragment.setTargetFragment(this, 0);
        mDialogFragment.show(getFragmentManager(),
                Integer.toString(XperiaLinkDialog.TYPE_CALL_PERMISSION_DIALOG));
    }

    private void showSmsPermissionDialog(boolean isNeededRationale) {
        XlLog.d(SUB_TAG, "showSmsPermissionDialog");
        hideCurrentDialog();
        mDialogFragment = new XperiaLinkDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE",
                XperiaLinkDialog.TYPE_SMS_PERMISSION_DIALOG);
        bundle.putBoolean("extra_permission_dialog_rationale",
                isNeededRationale);
        mDialogFragment.setArguments(bundle);
        mDialogFragment.setTargetFragment(this, 0);
        mDialogFragment.show(getFragmentManager(),
                Integer.toString(XperiaLinkDialog.TYPE_SMS_PERMISSION_DIALOG));
    }

    /**
     * The permission group is stored in the arguments so the positive button in onDialogClicked
     * knows which group to request.
     */
    private void showExplainContactPermissionDialog(String permission) {
        XlLog.d(SUB_TAG, "showExplainContactPermissionDialog");
        hideCurrentDialog();
        mDialogFragment = new XperiaLinkDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE",
                XperiaLinkDialog.TYPE_EXPLAIN_CONTACT_PERMISSION_DIALOG);
        bundle.putString("extra_request_permission", permission);
        mDialogFragment.setArguments(bundle);
        mDialogFragment.setTargetFragment(this, 0);
        mDialogFragment.show(getFragmentManager(),
                Integer.toString(XperiaLinkDialog.TYPE_EXPLAIN_CONTACT_PERMISSION_DIALOG));
    }

    private void showNotificationAccessCheckDialog() {
        XlLog.d(SUB_TAG, "showNotificationAccessCheckDialog");
        hideCurrentDialog();
        mDialogFragment = new XperiaLinkDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE",
                XperiaLinkDialog.TYPE_NOTIFICATION_ACCESS_CHECK_DIALOG);
        mDialogFragment.setArguments(bundle);
        mDialogFragment.setTargetFragment(this, 0);
        mDialogFragment.show(getFragmentManager(),
                Integer.toString(XperiaLinkDialog.TYPE_NOTIFICATION_ACCESS_CHECK_DIALOG));
    }

    /**
     * Nothing happens while the activity is finishing, and mDialogFragment then keeps its value.
     */
    private void hideCurrentDialog() {
        XlLog.d(SUB_TAG, "hideCurrentDialog");
        if (mDialogFragment != null) {
            if (!getActivity().isFinishing()) {
                mDialogFragment.dismiss();
                mDialogFragment = null;
            }
        }
    }

    /**
     * Called once the service connects. An allowed-but-unavailable notification access is switched
     * off quietly, or, right after setup, shown to the user as a dialog instead.
     */
    private void handleAppNotificationsSettings() {
        XlLog.d(SUB_TAG, "handleAppNotificationsSettings");
        if (mConnectionInfo.isAppNotificationsAccessAllowed()) {
            if (!XperiaLinkUtility.isNotificationAccessAllowed(getActivity())) {
                if (!mIsSetupComplete) {
                    setAppNotificationsSettings(false);
                } else {
                    showNotificationAccessCheckDialog();
                }
            }
        }
    }

    /**
     * Updates the switch and the service together, then reloads the snapshot. Nothing changes if
     * the service is not bound or the switch was never found.
     */
    private void setAppNotificationsSettings(boolean isAppNotificationsOn) {
        XlLog.d(SUB_TAG, "setAppNotificationsSettings : " + isAppNotificationsOn);
        if (mService != null && mAppNotificationsSwitchPref != null) {
            mAppNotificationsSwitchPref.setChecked(isAppNotificationsOn);
            mService.allowAppNotifications(mConnectionInfo.getClientDeviceAddress(),
                    mConnectionInfo.getClientUserSerialNo(), isAppNotificationsOn);
            mConnectionInfo = mService.getConnectionInfo(mConnectionInfo.getClientDeviceAddress(),
                    mConnectionInfo.getClientUserSerialNo());
        }
    }

    /**
     * Only a running task is flagged as cancelled, and it still finishes, but skips its work. A
     * new task is started only while the service is bound.
     */
    private void wfdSinkBtAddressTask() {
        XlLog.d(SUB_TAG, "wfdSinkBtAddressTask");
        if (mWfdSinkBtAddressTask != null &&
                mWfdSinkBtAddressTask.getStatus() == AsyncTask.Status.RUNNING) {
            mWfdSinkBtAddressTask.setCancelled(true);
            mWfdSinkBtAddressTask = null;
        }
        if(mService != null) {
            mWfdSinkBtAddressTask = new WfdSinkBtAddressTask();
            mWfdSinkBtAddressTask.execute();
        }
    }

    /**
     * Does nothing in the background; all its work happens in onPostExecute on the main thread. If
     * setDeviceType(0) succeeds, the client address is added to or removed from the WFD sink list,
     * depending on the current snapshot.
     */
    class WfdSinkBtAddressTask extends AsyncTask<Void, Void, Void> {
        boolean mIsCancelled = false;

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void resultBoolean) {
            // The flag is consumed and reset, and the sink list is left untouched.
            if (mIsCancelled) {
                mIsCancelled = false;
            } else {
                WfdManagerEx wfdManager = WfdManagerEx.getManager(getActivity());
                if (wfdManager.setDeviceType(0)) {
                    if (mConnectionInfo.isScreenMirroringAccessAllowed()) {
                        wfdManager.addSinkBtAddress(getActivity(),
                                mConnectionInfo.getClientDeviceAddress());
                    } else {
                        wfdManager.removeSinkBtAddress(getActivity(),
                                mConnectionInfo.getClientDeviceAddress());
                    }
                } else {
                    XlLog.d(SUB_TAG, "failed setDeviceType");
                }
            }
        }

        public void setCancelled(boolean isCancelled) {
            this.mIsCancelled = isCancelled;
        }
    }
}
