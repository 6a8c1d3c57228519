/*
 * Shows and edits the settings of one paired device, identified by the ConnectionInfo in the
 * hosting activity's intent. onAttach binds XperiaLinkServiceImpl and reads that info, onCreate
 * looks up the preferences, and onResume reloads stored values on worker threads from two
 * SharedPreferences files, posting each result back to the UI thread. Changes to the
 * connection-mode list and the switches go to the bound service or to SharedPreferences, and can
 * open connect, reconnect, rename, delete or overlay-permission dialogs through
 * DeviceSettingsActivity. mService and mConnectionInfo are shared by every handler, and the switch
 * listeners are attached only after onServiceConnected has set mService.
 */
package com.velnenor.xperialink.client;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import com.velnenor.xperialink.common.XperiaLinkUtility;

/**
 * This class is for Preference Screen. It shows device settings.
 */

@SuppressWarnings("deprecation")
public class DeviceSettingsFragment extends PreferenceFragment {
    private static final String SUB_TAG = "[" + DeviceSettingsFragment.class.getSimpleName() + "] ";
    /**
     * Bundle key under which the connect and reconnect dialogs receive whether the service already
     * has a paired device for this address.
     */
    private static final String EXTRA_DIALOG_EXIST_PAIRED_DEVICE = "ExistPairedDevice";

    /**
     * Intent extra the launching activity must supply; onCreate and onResume dereference the
     * ConnectionInfo read from it without a null check.
     */
    public static final String DEVICE_SETTINGS_KEY_CONNECTION_INFO = "connection_info";
    /**
     * Optional intent extra; when it equals DEVICE_SETTINGS_MODE_CONNECTION, onResume opens the
     * connection-mode list automatically.
     */
    public static final String DEVICE_SETTINGS_KEY_DISPLAY_MODE = "display_mode";
    public static final int DEVICE_SETTINGS_MODE_DEFAULT = 0;
    public static final int DEVICE_SETTINGS_MODE_CONNECTION = 1;

    private XperiaLinkService mService = null;
    private XperiaLinkService.ConnectionInfo mConnectionInfo = null;

    /**
     * Mode in effect before the latest list change, saved so getPreviousConnectionMode can report
     * it; starts at 1, the same mode used as the fallback elsewhere.
     */
    private int mPreviousConnectionMode = 1;
    private CustomListPreference mCustomPref = null;
    private SwitchPreference mApSwitchPref = null;
    private SwitchPreference mAutoSwitchPref = null;
    private SwitchPreference mTimeoutPref = null;
    private SwitchPreference mNotificationPopupPref = null;
    /**
     * Consumed once: onAttach removes the extra from the intent and onResume resets this field
     * after acting on it.
     */
    private int mDisplayMode = DEVICE_SETTINGS_MODE_DEFAULT;

    // Used instead of the bound service when set
    private static XperiaLinkService sStubService = null;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            // The binder is cast to XperiaLinkServiceImpl.LocalBinder only when no stub service is
            // set.
            if (sStubService != null) {
                mService = sStubService;
            } else {
                mService = ((XperiaLinkServiceImpl.LocalBinder)service).getService();
            }

            if (mService != null) {
                // Re-reads the ConnectionInfo from the service by address, replacing the copy
                // taken from the intent; this needs mConnectionInfo to be set already, which
                // onAttach does before binding can complete.
                String address = mConnectionInfo.getServerAddress();
                mConnectionInfo = mService.getConnectionInfo(address);
                // The switch handlers call mService without a null check, so they are attached
                // only now that a service exists; toggles made before this point are not
                // forwarded.
                mApSwitchPref.setOnPreferenceChangeListener(mSwitchOnPreferenceChangeListener);
                mAutoSwitchPref.setOnPreferenceChangeListener(mSwitchOnPreferenceChangeListener);
                mTimeoutPref.setOnPreferenceChangeListener(mSwitchOnPreferenceChangeListener);
                // Overlay permission checks need API 23, which is why the popup switch is only
                // wired up on M and later.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    mNotificationPopupPref
                            .setOnPreferenceChangeListener(mSwitchOnPreferenceChangeListener);
                    if (!Settings.canDrawOverlays(getActivity())) {
                        // Clears a stored popup setting that can't take effect without the overlay
                        // permission.
                        disallowNotificationPopup();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            // Handlers that test mService stop calling the service after this; the switch handlers
            // stay attached and do not test it.
            mService = null;
        }
    };

    /*
     * Event for CustomListPreference to update connection mode when selected
     * changed. If connected and the current connection mode is Bluetooth, call
     * showReconnectDialog() only when pairing is needed and no device is
     * paired. And If connection state is disconnected, call
     * showConnectDialog().
     */
    private Preference.OnPreferenceChangeListener mListPreferenceOnPreferenceChangeListener =
            new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            XlLog.d(SUB_TAG, "onPreferencechange");
            // The list preference supplies the new mode as an Integer index into its entries.
            int connectionMode = (Integer)newValue;
            // save previous connection mode
            mPreviousConnectionMode = mConnectionInfo.getConnectionMode();

            if (mService != null) {
                String deviceAddress = mConnectionInfo.getServerAddress();
                // The mode is applied in the service first, then the ConnectionInfo is fetched
                // again so state and current mode reflect the change.
                mService.setConnectionMode(connectionMode, deviceAddress);
                mConnectionInfo = mService.getConnectionInfo(deviceAddress);

                int connectionState = mConnectionInfo.getState();
                int currentConnectionMode = mConnectionInfo.getCurrentConnectionMode();
                // Check next connection mode when disconnected or connected and
                // connection mode has changed.
                if ((connectionState == 0
                        || connectionState == 1
                        || (connectionState == 5
                        || connectionState == 3)
                        && connectionMode != currentConnectionMode)) {
                    // In state 0 or 1 a connect dialog appears only if the user picked a mode
                    // other than the one saved above.
                    if (connectionState == 0
                            || connectionState == 1) {
                        if (connectionMode != mPreviousConnectionMode) {
                            showConnectDialog();
                        }
                    } else if (currentConnectionMode == 2) {
                        if (XperiaLinkUtility.isBtPairingNeeded()) {
                            if (!mService.existPairedDevice(deviceAddress)) {
                                showReconnectDialog();
                            }
                        }
                    } else {
                        showReconnectDialog();
                    }
                }
            }

            // Runs on every change, even while the service is unbound, so the summary and the
            // widget's mode always follow the selection.
            return listPreferenceOnPreferenceChange(preference, connectionMode);
        }
    };

    private Preference.OnPreferenceClickListener onPreferenceClickListener =
            new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference){
            return onListPreferenceClick(preference);
        }
    };

    private Preference.OnPreferenceChangeListener mSwitchOnPreferenceChangeListener =
            new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            XlLog.d(SUB_TAG, "onPreferenceChange");
            return switchOnPreferenceChange(preference, newValue);
        }
    };

    /**
     * Keys are matched against string resources, so these two preferences must use exactly those
     * strings as keys in the preference XML. Returning true marks the click as handled for both
     * keys and for any other key.
     */
    private boolean onListPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if (key.equals(getString(R.string.xl_client_setup_strings_dialog_naming_connection_title_txt))) {
            DeviceSettingsActivity activity = (DeviceSettingsActivity)getActivity();
            activity.showXperiaLinkDialog(XperiaLinkCommonDialog.TYPE_RENAMING_DIALOG, null);
        } else if (key.equals(getString(R.string.xl_client_settings_strings_context_menu_delete_device_txt))) {
            Bundle extra = new Bundle();
            // The delete dialog gets the current ConnectionInfo so it knows which device to
            // delete; the rename dialog gets no extras.
            extra.putParcelable("extra_conn_info", mConnectionInfo);
            DeviceSettingsActivity activity = (DeviceSettingsActivity)getActivity();
            activity.showXperiaLinkDialog(XperiaLinkDialog.TYPE_DELETE_DIALOG, extra);
        }

        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        XlLog.d(SUB_TAG, "onAttach: " + activity);

        // BIND_AUTO_CREATE starts the service if needed; the binding is released in onDetach.
        Intent intent = new Intent(getActivity(), XperiaLinkServiceImpl.class);
        getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        mConnectionInfo = getActivity().getIntent().getParcelableExtra(
                DEVICE_SETTINGS_KEY_CONNECTION_INFO);
        mDisplayMode = getActivity().getIntent().getIntExtra(DEVICE_SETTINGS_KEY_DISPLAY_MODE,
                DEVICE_SETTINGS_MODE_DEFAULT);
        // Removing the extra means a later attach to the same intent reads the default, so the
        // mode list doesn't reopen on its own.
        getActivity().getIntent().removeExtra(DEVICE_SETTINGS_KEY_DISPLAY_MODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.client_device_settings_listpref);

        CharSequence key;
        key = getString(R.string.xl_client_strings_device_settings_preferred_txt);
        mCustomPref = (CustomListPreference)findPreference(key);

        // Entries are indexed by connection mode, so the stored mode must be a valid index into
        // this array.
        CharSequence[] summary = mCustomPref.getEntries();

        // First fill from the intent's ConnectionInfo; onResume later overwrites these values with
        // the ones stored in SharedPreferences.
        mCustomPref.setBtTetheringSupported(mConnectionInfo.isBtTetheringSupported());
        mCustomPref.setConnectionMode(mConnectionInfo.getConnectionMode());
        mCustomPref.setSummary(summary[mConnectionInfo.getConnectionMode()]);
        // Set listener to update UI and notice connection mode
        // when preference value changed.
        mCustomPref.setOnPreferenceChangeListener(mListPreferenceOnPreferenceChangeListener);
        // remove cancel button
        mCustomPref.setNegativeButtonText(null);

        key = getString(R.string.xl_client_strings_device_settings_same_ap_txt);
        mApSwitchPref = (SwitchPreference)findPreference(key);

        key = getString(R.string.xl_client_strings_device_settings_auto_connection_txt);
        mAutoSwitchPref = (SwitchPreference)findPreference(key);

        key = getString(R.string.xl_client_strings_device_settings_timeout_txt);
        mTimeoutPref = (SwitchPreference)findPreference(key);

        key = getString(R.string.xl_client_strings_device_settings_show_popup_txt);
        mNotificationPopupPref = (SwitchPreference)findPreference(key);

        key = getString(R.string.xl_client_setup_strings_dialog_naming_connection_title_txt);
        Preference preference = (Preference)findPreference(key);
        // Rename and delete share one click listener, which tells them apart by key.
        preference.setOnPreferenceClickListener(onPreferenceClickListener);

        key = getString(R.string.xl_client_settings_strings_context_menu_delete_device_txt);
        preference = (Preference)findPreference(key);
        preference.setOnPreferenceClickListener(onPreferenceClickListener);

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onResume() {
        super.onResume();
        XlLog.d(SUB_TAG, "onResume");
        String deviceAddress = mConnectionInfo.getServerAddress();

        // Each helper reads SharedPreferences on its own thread and posts back to the UI thread,
        // so the preferences may show the values from onCreate briefly and the helpers may finish
        // in any order.
        customPrefSetting(deviceAddress);
        checkApSetting(deviceAddress);
        checkAutoConnectSetting(deviceAddress);
        checkTimeoutSetting(deviceAddress);
        checkNotificationPopupSetting(deviceAddress);

        CharSequence key;
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        key = getString(R.string.xl_client_strings_device_settings_same_ap_txt);
        SwitchPreference sameApPref = (SwitchPreference)findPreference(key);
        if (sameApPref != null) {
            // Unlike the switch state, this removal depends on the ConnectionInfo from the intent
            // or the service, not on SharedPreferences.
            if (!mConnectionInfo.isServerHomeNetworkAllowed()) {
                preferenceScreen.removePreference(sameApPref);
            }
        }
        // Below API 23 the popup switch is removed, because the overlay permission check it
        // depends on is unavailable.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            preferenceScreen.removePreference(mNotificationPopupPref);
        } else {
            if (!Settings.canDrawOverlays(getActivity())) {
                // While the permission dialog is showing, the setting is left alone so the user
                // can still grant the permission in system settings.
                if (!((DeviceSettingsActivity)getActivity()).isShowingDrawOverOtherAppsDialog()) {
                    disallowNotificationPopup();
                }
            } else if (((DeviceSettingsActivity)getActivity())
                    .isShowingDrawOverOtherAppsDialog()) {
                getActivity().dismissDialog(XperiaLinkDialog.TYPE_DRAW_OVER_OTHER_APPS_DIALOG);
            }
        }

        // Open the connection mode selection when requested by the launching intent.
        if (mDisplayMode == DEVICE_SETTINGS_MODE_CONNECTION) {
            key = getString(R.string.xl_client_strings_device_settings_preferred_txt);
            CustomListPreference pref = (CustomListPreference)findPreference(key);
            pref.show();
            // Reset so that later resumes, for example after a dialog or a trip to system
            // settings, don't reopen the list.
            mDisplayMode = DEVICE_SETTINGS_MODE_DEFAULT;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        XlLog.d(SUB_TAG, "onDetach");
        getActivity().unbindService(mServiceConnection);
    }

    /**
     * Shared by the list listener; returning true lets the preference store the new value.
     * Example: connectionMode 1 sets the summary to entries[1].
     */
    private boolean listPreferenceOnPreferenceChange(Preference preference, int connectionMode) {
        CharSequence[] summary = ((CustomListPreference)preference).getEntries();
        preference.setSummary(summary[connectionMode]);
        ((CustomListPreference)preference).setConnectionMode(connectionMode);
        return true;
    }

    private boolean switchOnPreferenceChange(Preference preference, Object newValue) {
        // Dispatches on the preference key; a key not listed here changes nothing and is still
        // accepted.
        String key = ((SwitchPreference)preference).getKey();
        String deviceAddress = mConnectionInfo.getServerAddress();

        if (key.equals(getString(R.string.xl_client_strings_device_settings_same_ap_txt))) {
            boolean isHomeNetworkOn = (Boolean)newValue;

            XlLog.d(SUB_TAG, "same Ap isChecked : " + isHomeNetworkOn);
            mService.allowHomeNetwork(isHomeNetworkOn, deviceAddress);
        } else if (key.equals(getString(R.string.xl_client_strings_device_settings_auto_connection_txt))) {
            boolean isAutoOn = (Boolean)newValue;

            XlLog.d(SUB_TAG, "Auto isChecked : " + isAutoOn);
            if (isAutoOn) {
                // The auto-connect address is one global key, so switching it on for this device
                // replaces any other device's address, and switching it off clears the key for
                // every device.
                commitSharedPreferences(deviceAddress);
                XlLog.d(SUB_TAG, "auto deviceAddress : " + deviceAddress);
            } else {
                commitSharedPreferences(null);
            }
        } else if (key.equals(getString(R.string.xl_client_strings_device_settings_timeout_txt))) {
            boolean isTimeoutOn = (Boolean)newValue;

            XlLog.d(SUB_TAG, "Timeout isChecked : " + isTimeoutOn);
            mService.allowConnectionTimeout(isTimeoutOn, deviceAddress);
        } else if (key.equals(getString(R.string.xl_client_strings_device_settings_show_popup_txt))) {
            boolean isNotificationPopupOn = (Boolean)newValue;

            XlLog.d(SUB_TAG, "Popup isChecked : " + isNotificationPopupOn);
            mService.allowNotificationPopup(isNotificationPopupOn, deviceAddress);

            // Turning the popup on without overlay permission stores the setting first and then
            // asks the user to grant the permission.
            if (isNotificationPopupOn) {
                if (!Settings.canDrawOverlays(getActivity())) {
                    showDrawOverOtherAppsDialog();
                }
            }
        }
        return true;
    }

    /**
     * Save the auto connect device address, or remove it when null.
     */
    private void commitSharedPreferences(final String deviceAddress) {
        // commit() writes to disk synchronously, so the write runs on a new thread rather than the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPrefs = getActivity().getSharedPreferences(
                        "xperia_link_settings",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (deviceAddress == null) {
                    // Passing null removes the key, which checkAutoConnectSetting then reads as
                    // not this device.
                    editor.remove("auto_connect_device_address");
                } else {
                    editor.putString("auto_connect_device_address", deviceAddress);
                }
                editor.commit();
            }
        }).start();
    }

    private void customPrefSetting(final String deviceAddress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int connectionMode;
                boolean btTetheringSupported;

                SharedPreferences sharedPrefs = getActivity().getSharedPreferences(
                        "xperia_link_paired_connections",
                        Context.MODE_PRIVATE);
                // A device with no stored mode falls back to mode 1.
                connectionMode = sharedPrefs.getInt("connection-mode-"
                        + deviceAddress, 1);
                btTetheringSupported = sharedPrefs.getBoolean(
                        "bluetooth-tethering-supported-" + deviceAddress, false);

                // Without Bluetooth tethering support the stored mode is ignored and mode 1 is
                // shown. Example: stored mode 2 with the flag false shows entries[1].
                if (!btTetheringSupported) {
                    connectionMode = 1;
                }

                final int mode = connectionMode;
                final boolean supported = btTetheringSupported;
                // Preference widgets are updated only on the UI thread, hence the post from this
                // worker thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CharSequence[] summary = mCustomPref.getEntries();

                        mCustomPref.setBtTetheringSupported(supported);
                        mCustomPref.setConnectionMode(mode);
                        mCustomPref.setSummary(summary[mode]);
                    }
                });
            }
        }).start();
    }

    private void checkApSetting(final String deviceAddress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPrefs = getActivity().getSharedPreferences(
                        "xperia_link_paired_connections",
                        Context.MODE_PRIVATE);

                // Missing key defaults to false, leaving the same-AP switch off.
                final boolean homeNetworkAllowed = sharedPrefs.getBoolean(
                        "home-network-"
                        + deviceAddress, false);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mApSwitchPref.setChecked(homeNetworkAllowed);
                    }
                });
            }
        }).start();
    }

    private void checkAutoConnectSetting(final String deviceAddress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPrefs = getActivity().getSharedPreferences(
                        "xperia_link_settings",
                        Context.MODE_PRIVATE);

                final String autoConnectDeviceAddress = sharedPrefs.getString(
                        "auto_connect_device_address", null);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Calling equals on deviceAddress is null-safe for a missing key:
                        // equals(null) is false, so the switch is unchecked.
                        if (deviceAddress.equals(autoConnectDeviceAddress)) {
                            mAutoSwitchPref.setChecked(true);
                        } else {
                            mAutoSwitchPref.setChecked(false);
                        }
                    }
                });
            }
        }).start();
    }

    private void checkTimeoutSetting(final String deviceAddress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPrefs = getActivity().getSharedPreferences(
                        "xperia_link_paired_connections",
                        Context.MODE_PRIVATE);

                // Unlike the other switches, timeout defaults to true when nothing is stored for
                // this device.
                final boolean timeoutAllowed = sharedPrefs.getBoolean(
                        "connection-timeout-"
                        + deviceAddress, true);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTimeoutPref.setChecked(timeoutAllowed);
                    }
                });
            }
        }).start();
    }

    private void checkNotificationPopupSetting(final String deviceAddress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPrefs = getActivity().getSharedPreferences(
                        "xperia_link_paired_connections",
                        Context.MODE_PRIVATE);

                // Missing key defaults to false, leaving the popup switch off.
                final boolean notificationPopupAllowed = sharedPrefs.getBoolean(
                        "notification-popup-"
                        + deviceAddress, false);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mNotificationPopupPref.setChecked(notificationPopupAllowed);
                    }
                });
            }
        }).start();
    }

    /**
     * Revert connection mode to the default mode.
     */
    public void revertConnectionMode() {
        XlLog.d(SUB_TAG, "revertConnectionMode");
        // Resets the widget and summary to mode 1 first, then the service; mService must be bound,
        // since it is called without a null check.
        mCustomPref.setConnectionMode(1);
        CharSequence[] summary = mCustomPref.getEntries();
        mCustomPref.setSummary(summary[1]);

        mService.setConnectionMode(1,
                mConnectionInfo.getServerAddress());
        // Refreshing the info keeps tethering support, and later handlers, in line with the
        // service after the change.
        mConnectionInfo = mService.getConnectionInfo(mConnectionInfo.getServerAddress());
        mCustomPref.setBtTetheringSupported(mConnectionInfo.isBtTetheringSupported());
    }

    /**
     * Get previous connection mode.
     *
     * @return previous connection mode.
     */
    public int getPreviousConnectionMode() {
        // Holds the mode saved at the start of the last list change, so a caller can restore it.
        XlLog.d(SUB_TAG, "getPreviousConnectionMode : " + mPreviousConnectionMode);
        return mPreviousConnectionMode;
    }

    /**
     * Set notification popup setting to false.
     */
    public void disallowNotificationPopup() {
        XlLog.d(SUB_TAG, "disallowNotificationPopup");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Does nothing while the service is unbound; onServiceConnected calls this again
                // after binding on M and later when the permission is still missing.
                if (mService != null) {
                    // The service is updated on this worker thread and the switch is then
                    // unchecked on the UI thread.
                    mService.allowNotificationPopup(false, mConnectionInfo.getServerAddress());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNotificationPopupPref.setChecked(false);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Set connection Info.
     *
     * @param connectionInfo
     *            {@link XperiaLinkService.ConnectionInfo}.
     */
    public void setConnectionInfo(XperiaLinkService.ConnectionInfo connectionInfo) {
        // Replaces the shared info used by every handler; nothing here refreshes the preferences
        // to match it.
        mConnectionInfo = connectionInfo;
    }

    /**
     * Show reconnection dialog.
     */
    private void showReconnectDialog() {
        Bundle extra = new Bundle();
        // The dialog is told whether a paired device exists so it can vary its content; this needs
        // mService bound.
        extra.putBoolean(EXTRA_DIALOG_EXIST_PAIRED_DEVICE,
                mService.existPairedDevice(mConnectionInfo.getServerAddress()));
        DeviceSettingsActivity activity = (DeviceSettingsActivity)getActivity();
        activity.showXperiaLinkDialog(XperiaLinkDialog.TYPE_RECONNECT_DIALOG, extra);
    }

    /**
     * Show connection dialog.
     */
    private void showConnectDialog() {
        Bundle extra = new Bundle();
        // Same extra as the reconnect dialog; only the dialog type differs.
        extra.putBoolean(EXTRA_DIALOG_EXIST_PAIRED_DEVICE,
                mService.existPairedDevice(mConnectionInfo.getServerAddress()));
        DeviceSettingsActivity activity = (DeviceSettingsActivity)getActivity();
        activity.showXperiaLinkDialog(XperiaLinkDialog.TYPE_CONNECT_DIALOG, extra);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showDrawOverOtherAppsDialog() {
        DeviceSettingsActivity activity = (DeviceSettingsActivity)getActivity();
        activity.showXperiaLinkDialog(XperiaLinkDialog.TYPE_DRAW_OVER_OTHER_APPS_DIALOG, null);
    }
}
