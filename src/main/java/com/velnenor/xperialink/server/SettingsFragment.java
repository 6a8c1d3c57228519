/*
 * Runs the server settings screen. It shows a fixed two-row settings list (a remote-access switch
 * and a setup entry) above a list of registered client devices, both kept in step with a bound
 * XperiaLinkService. onAttach registers two broadcast receivers and binds the service, and
 * onDetach undoes both. Once onServiceConnected hands over the service, the switch is loaded from
 * it and the device list is filled. The switch state is held twice, in the service and in the
 * adapter's flag, and setRemoteAccessSettings writes both. On API 23 and later the switch cannot
 * stay on without the write-settings permission, so the connect, resume and dialog paths turn it
 * off when that permission is missing.
 */
package com.velnenor.xperialink.server;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.PreferenceListAdapter;
import com.velnenor.xperialink.common.ThemeColorUtil;
import com.velnenor.xperialink.common.XlLog;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment
        implements XperiaLinkDialogFragment.Callback {

    /**
     * Prefix put in front of every log message from this class.
     */
    private static final String SUB_TAG = "[SettingsFragment] ";

    // Switch 1 : Allow remote connections
    private static int PREFERENCE_REMOTE_INTERNET_ACCESS = 0;
    // Preference 1 : Setup
    private static int PREFERENCE_SETUP = 1;

    /**
     * Sub class for settings list.
     * This class will handle the switch 1 view.
     */
    private static class SettingsPreferenceListAdapter extends PreferenceListAdapter {

        /**
         * Value that getView forces onto the row-0 switch; false until setRemoteAccessEnabled is
         * called.
         */
        private boolean mRemoteAccessEnabled = false;

        public SettingsPreferenceListAdapter(LayoutInflater inflater, List<Preference> preferences) {
            super(inflater, preferences);
        }

        /**
         * Only stores the flag; the caller must call notifyDataSetChanged for the switch to
         * redraw, as setRemoteAccessSettings does.
         */
        public void setRemoteAccessEnabled(boolean enable) {
            XlLog.d(SUB_TAG, "[SettingsPreferenceListAdapter] setRemoteAccessEnabled : " + enable);
            mRemoteAccessEnabled = enable;
        }

        /**
         * Re-applies the stored flag to the row-0 switch each time that row is bound, so a redraw
         * shows the stored state rather than whatever the switch view last held.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            XlLog.d(SUB_TAG, "[SettingsPreferenceListAdapter] getView : " + position);
            View v = super.getView(position, convertView, parent);
            // Position 0 matches the index of the switch row added first in getSettingListAdapter.
            if (position == PREFERENCE_REMOTE_INTERNET_ACCESS) {
                CompoundButton switchPreferenceSwitch = (CompoundButton) v.findViewById(R.id.switch_preference_switch);
                switchPreferenceSwitch.setChecked(mRemoteAccessEnabled);
            }
            return v;
        }
    }

    /**
     * Built in createSettingsView, so setRemoteAccessSettings depends on onCreateView having
     * already run.
     */
    private SettingsPreferenceListAdapter mSettingListAdapter = null;
    /**
     * Holds DevicePreference rows that updateDeviceList rebuilds from the service's connection
     * infos.
     */
    private PreferenceListAdapter mDeviceListAdapter = null;

    // Service
    private static XperiaLinkService sStubService = null;
    /**
     * Set only in onServiceConnected. It is null before binding completes and after a disconnect,
     * which is why updateDeviceList and setRemoteAccessSettings check it.
     */
    private XperiaLinkService mService = null;

    private BroadcastReceiver mReceiver = null;
    private BroadcastReceiver mBtReceiver = null;
    private XperiaLinkDialogFragment mDialogFragment = null;

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            // A non-null sStubService is used instead of the bound service. Otherwise the binder
            // is cast to LocalBinder, which works only when the service runs in this process.
            if (sStubService == null) {
                XperiaLinkServiceImpl.LocalBinder localBinder = (XperiaLinkServiceImpl.LocalBinder)binder;
                mService = localBinder.getService();
            } else {
                mService = sStubService;
            }
            // Clears the service flag before it is read when the permission is missing, so the
            // next line copies false into the switch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
                mService.setRemoteInternetAccess(false);
            }
            setRemoteAccessSettings(mService.isRemoteInternetAccess());
            updateDeviceList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            // After a disconnect, setRemoteAccessSettings changes only the adapter, and
            // updateDeviceList does nothing.
            mService = null;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        XlLog.d(SUB_TAG, "onAttach:" + activity);

        // Registered on attach rather than on resume, so these broadcasts are handled for as long
        // as the fragment is attached, paused or not.
        mReceiver = new ChangeConnectionInfoReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED");
        filter.addAction("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED");
        filter.addAction("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REMOTE_DISABLED_WITHOUT_BT_TETHER_OFF");
        filter.addAction("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_ALL_CONNECTION_STATE_DISCONNECTED");
        filter.addAction("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED");
        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED stops other apps from sending it these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mReceiver, filter);
        }

        mBtReceiver = new BtStateReceiver();
        IntentFilter btFilter = new IntentFilter();
        btFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Bluetooth state changes are sent by the system.
        getActivity().registerReceiver(mBtReceiver, btFilter);

        Intent intent = new Intent(getActivity(), XperiaLinkServiceImpl.class);
        // BIND_AUTO_CREATE starts the service if needed. mService stays null until
        // onServiceConnected arrives asynchronously.
        getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        XlLog.d(SUB_TAG, "onDetach");
        // Reverses onAttach: unbinds the service, then unregisters both receivers and drops their
        // references.
        getActivity().unbindService(mServiceConnection);

        getActivity().unregisterReceiver(mReceiver);
        getActivity().unregisterReceiver(mBtReceiver);
        mReceiver = null;
        mBtReceiver = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreateView");
        View v = inflater.inflate(R.layout.server_settings_fragment, null);
        // Must run before anything calls setRemoteAccessSettings, because that method uses
        // mSettingListAdapter.
        createSettingsView(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        XlLog.d(SUB_TAG, "onResume");

        // Picks up devices that changed while the screen was away; this does nothing until the
        // service is connected.
        updateDeviceList();

        // Disable remote access unless the write settings permission dialog is showing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
            // While the permission dialog is showing, the switch is left on and the dialog
            // callbacks decide its fate. Once the dialog is gone and the permission is still
            // missing, the switch is turned off here.
            if (mDialogFragment == null || mDialogFragment.getDialog() == null
                    || mDialogFragment.getType() != XperiaLinkDialog.TYPE_WRITE_SETTINGS_PERMISSION_DIALOG) {
                setRemoteAccessSettings(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        XlLog.d(SUB_TAG, "onPause");
    }

    private void createSettingsView(View view) {
        XlLog.d(SUB_TAG, "createSettingsView");

        // List view for settings
        mSettingListAdapter = getSettingListAdapter();
        ListView settingList = (ListView)view.findViewById(R.id.settings_list);
        settingList.setAdapter(mSettingListAdapter);
        settingList.setOnItemClickListener(mOnItemClickSettingListListener);

        TextView deviceListDividerText = (TextView)view.findViewById(R.id.server_settings_device_list_divider_text);
        // The divider text takes the theme's primary colour.
        deviceListDividerText.setTextColor(ThemeColorUtil.getThemePrimaryColor(getActivity()));

        // List View for device list.
        mDeviceListAdapter = new PreferenceListAdapter(getActivity().getLayoutInflater(),
                new ArrayList<PreferenceListAdapter.Preference>());
        ListView deviceList = (ListView)view.findViewById(R.id.settings_registered_device_list);
        deviceList.setAdapter(mDeviceListAdapter);
        deviceList.setOnItemClickListener(mOnItemClickDeviceListListener);
    }

    /**
     * Insertion order fixes the positions: the switch row lands at 0
     * (PREFERENCE_REMOTE_INTERNET_ACCESS) and the setup row at 1 (PREFERENCE_SETUP). Reordering
     * the rows means changing those constants too.
     */
    private SettingsPreferenceListAdapter getSettingListAdapter() {
        List<PreferenceListAdapter.Preference> defaults = new ArrayList<PreferenceListAdapter.Preference>();

        // Preference 1 : Allow remote connections
        PreferenceListAdapter.Preference pref1 = new PreferenceListAdapter.Preference(R.layout.server_preference_switch);
        // Each TextViewHolder pairs a view id in the row layout with the text shown in it.
        PreferenceListAdapter.TextViewHolder pref1Title = new PreferenceListAdapter.TextViewHolder(R.id.switch_preference_title);
        pref1Title.text = getActivity().getString(R.string.xl_server_settings_strings_lable_tethering_main_txt);
        pref1.title = pref1Title;
        PreferenceListAdapter.TextViewHolder pref1Summary = new PreferenceListAdapter.TextViewHolder(R.id.switch_preference_summary);
        pref1Summary.text = getActivity().getString(R.string.xl_server_settings_strings_lable_tethering_sub_txt);
        pref1.summary = pref1Summary;

        // Preference 2 : Setup
        PreferenceListAdapter.Preference pref2 = new PreferenceListAdapter.Preference(R.layout.server_preference);
        PreferenceListAdapter.TextViewHolder pref2Title = new PreferenceListAdapter.TextViewHolder(R.id.server_preference_title);
        pref2Title.text = getActivity().getString(R.string.xl_server_settings_strings_lable_setup_main_txt);
        pref2.title = pref2Title;
        PreferenceListAdapter.TextViewHolder pref2Summary = new PreferenceListAdapter.TextViewHolder(R.id.server_preference_summary);
        pref2Summary.text = getActivity().getString(R.string.xl_server_settings_strings_lable_setup_sub_txt);
        pref2.summary = pref2Summary;

        // Adding in this order gives the indices 0 and 1 that getView and the click listener
        // compare against.
        defaults.add(pref1);
        defaults.add(pref2);

        return new SettingsPreferenceListAdapter(getActivity().getLayoutInflater(), defaults);
    }

    private AdapterView.OnItemClickListener mOnItemClickSettingListListener =
            new AdapterView.OnItemClickListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onItemClick(AdapterView<?> parent,
                View view, int position, long id) {
            XlLog.d(SUB_TAG, "onItemClick:" + position);

            if (position == PREFERENCE_REMOTE_INTERNET_ACCESS) {
                // Toggle the switch 1 : Allow remote connections
                CompoundButton switchPreferenceSwitch = (CompoundButton)view.findViewById(R.id.switch_preference_switch);
                // Tapping anywhere on the row flips the switch itself, and the new value is then
                // pushed to the service and the adapter.
                switchPreferenceSwitch.toggle();
                boolean isChecked = switchPreferenceSwitch.isChecked();
                XlLog.d(SUB_TAG, "remote internet access:" + isChecked);
                setRemoteAccessSettings(isChecked);
                // Only turning the switch on asks for the permission. The switch stays on until
                // the dialog callbacks or onResume settle the result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        switchPreferenceSwitch.isChecked() &&
                        !Settings.System.canWrite(getActivity())) {
                    showWriteSettingsPermissionDialog();
                }
            } else if (position == PREFERENCE_SETUP) {
                // Searches the whole list for the switch id and finds the row-0 switch. Its
                // checked state decides whether setup may open.
                CompoundButton switchPreferenceSwitch = (CompoundButton)parent.findViewById(R.id.switch_preference_switch);
                if (switchPreferenceSwitch.isChecked()) {
                    Intent intent = new Intent(getActivity(), SetupActivity.class);
                    // NEW_TASK with CLEAR_TASK starts the activity in a task that is cleared of
                    // its existing activities.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    XlLog.w("Allow remote connections is disabled.");
                    // Uses the activity-managed error dialog with title and message ids from
                    // resources.
                    showSetupErrorDialog(R.string.xl_server_strings_dialog_remote_access_not_allowed_title_txt,
                            R.string.xl_server_strings_dialog_remote_access_not_allowed_msg_txt);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickDeviceListListener =
            new AdapterView.OnItemClickListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onItemClick(AdapterView<?> parent,
                View view, int position, long id) {
            XlLog.d(SUB_TAG, "[DeviceList] onItemClick position:" + position);
            // The cast holds because updateDeviceList adds only DevicePreference items.
            PreferenceListAdapter.DevicePreference preference =
                    (PreferenceListAdapter.DevicePreference) mDeviceListAdapter.getItem(position);
            if (preference != null) {
                String deviceAddress = preference.deviceAddress;
                String userSerialNo = preference.userSerialNo;
                XlLog.d(SUB_TAG, "onDeviceItemClicked : " + deviceAddress + " : " + userSerialNo);
                Intent intent = new Intent(getActivity(), DeviceSettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Passes the service's ConnectionInfo for the device, looked up by the address and
                // user serial kept in the row.
                intent.putExtra("connection_info",
                        mService.getConnectionInfo(deviceAddress, userSerialNo));
                startActivity(intent);
            }
        }
    };

    /**
     * Does nothing until onServiceConnected has set mService.
     */
    private void updateDeviceList() {
        XlLog.d(SUB_TAG, "updateDeviceList");
        if (mService != null) {
            List<XperiaLinkService.ConnectionInfo> connectionInfos = mService.getConnectionInfos();
            updateDeviceList(connectionInfos);
        }
    }

    /**
     * Rebuilds the list entirely: clear, add one row per connection info, then a single notify. An
     * empty list leaves the device list empty.
     */
    private void updateDeviceList(List<XperiaLinkService.ConnectionInfo> connectionInfos) {
        XlLog.d(SUB_TAG, "updateDeviceList: " + connectionInfos.size());

        mDeviceListAdapter.clear();
        for (XperiaLinkService.ConnectionInfo info : connectionInfos) {
            // Each row keeps the client address and user serial, so clicks and renames can find
            // the right row later.
            PreferenceListAdapter.DevicePreference preference = new PreferenceListAdapter.DevicePreference(
                    R.layout.server_device_preference, info.getClientDeviceAddress(), info.getClientUserSerialNo());

            // Title
            PreferenceListAdapter.TextViewHolder title =
                    new PreferenceListAdapter.TextViewHolder(R.id.device_preference_title);
            title.text = info.getConnectionName();
            preference.title = title;
            mDeviceListAdapter.add(preference);
        }
        mDeviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Linear search for the first row whose address and user serial both match. Its title text is
     * replaced in place, and nothing changes when no row matches.
     */
    private void changeNameOnDeviceList(String targetDeviceAddress, String userSerialNo, String connectionName) {
        int count = mDeviceListAdapter.getCount();
        for (int i = 0; i < count; i++) {
            PreferenceListAdapter.DevicePreference preference =
                (PreferenceListAdapter.DevicePreference) mDeviceListAdapter.getItem(i);
            if (preference == null) continue;
            // The target values are called on the left side; the receiver checks both for null
            // before calling this method.
            if (targetDeviceAddress.equals(preference.deviceAddress)
                    && userSerialNo.equals(preference.userSerialNo)) {

                XlLog.d(SUB_TAG, "[changeNameOnDeviceList] address:" + targetDeviceAddress);
                PreferenceListAdapter.TextViewHolder title =
                        preference.title;
                title.text = connectionName;
                mDeviceListAdapter.notifyDataSetChanged();

                // Stops after the first match, so only one row is renamed.
                break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void showSetupErrorDialog(int titleId, int messageId) {
        Bundle args = new Bundle();
        // The error dialog reads these two keys to get its title and message resources.
        args.putInt("extra_error_title_id", titleId);
        args.putInt("extra_error_msg_id", messageId);
        getActivity().showDialog(XperiaLinkDialog.TYPE_ERROR_DIALOG, args);
    }

    @SuppressWarnings("deprecation")
    private void showProgressDialog() {
        // Shown while connections are being torn down, and removed by the all-disconnected
        // broadcast or by Bluetooth turning off.
        getActivity().showDialog(XperiaLinkDialog.TYPE_DISCONNECT_PROGRESS_DIALOG);
    }

    private void showWriteSettingsPermissionDialog() {
        XlLog.d(SUB_TAG, "showNotificationAccessCheckDialog");

        // Dismisses any held dialog first, so mDialogFragment refers to this one only.
        hideCurrentDialog();

        mDialogFragment = new XperiaLinkDialogFragment();
        Bundle args = new Bundle();
        args.putInt("com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE",
                XperiaLinkDialog.TYPE_WRITE_SETTINGS_PERMISSION_DIALOG);
        mDialogFragment.setArguments(args);
        // Makes the dialog report its resume, click and cancel events back to this fragment
        // through the Callback methods.
        mDialogFragment.setTargetFragment(this, 0);
        mDialogFragment.show(getFragmentManager(),
                Integer.toString(XperiaLinkDialog.TYPE_WRITE_SETTINGS_PERMISSION_DIALOG));
    }

    /**
     * Dismisses and forgets the held dialog only while the activity is not finishing; otherwise
     * mDialogFragment stays set.
     */
    private void hideCurrentDialog() {
        XlLog.d(SUB_TAG, "hideCurrentDialog");
        if (mDialogFragment != null && !getActivity().isFinishing()) {
            mDialogFragment.dismiss();
            mDialogFragment = null;
        }
    }

    /**
     * Runs when the dialog resumes, for example on return from the system settings page. If the
     * permission is now granted, the dialog is closed.
     */
    @Override
    public void onDialogResume(Bundle args, XperiaLinkDialogFragment dialog) {
        switch (args.getInt("com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE")) {
            case XperiaLinkDialog.TYPE_WRITE_SETTINGS_PERMISSION_DIALOG:
                if (Settings.System.canWrite(getActivity())) {
                    // Adopts the dialog passed in when no reference is held, so hideCurrentDialog
                    // has something to dismiss.
                    if (mDialogFragment == null) {
                        mDialogFragment = dialog;
                    }
                    hideCurrentDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogClicked(Bundle args, int button) {
        final int type = args.getInt("com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE");
        XlLog.d(SUB_TAG, "onDialogClicked : " + type + " : " + button);

        switch (type) {
            case XperiaLinkDialog.TYPE_WRITE_SETTINGS_PERMISSION_DIALOG:
                // The positive button opens the system write-settings page for this package and
                // leaves the switch on. Because the dialog is hidden below, onResume turns the
                // switch off on return if the permission is still missing.
                if (button == Dialog.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    startActivity(intent);
                } else if (!Settings.System.canWrite(getActivity())) {
                    setRemoteAccessSettings(false);
                }
                hideCurrentDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Cancelling counts as declining: the switch goes off unless the permission is already
     * granted.
     */
    @Override
    public void onDialogCanceled(Bundle args) {
        final int type = args.getInt("com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE");
        XlLog.d(SUB_TAG, "onDialogCanceled : " + type);

        switch (type) {
            case XperiaLinkDialog.TYPE_WRITE_SETTINGS_PERMISSION_DIALOG:
                if (!Settings.System.canWrite(getActivity())) {
                    setRemoteAccessSettings(false);
                }
                break;
            default:
                break;
        }
        // The held dialog is hidden whatever the type.
        hideCurrentDialog();
    }

    /**
     * Writes the service only when it is connected, but always updates and redraws the adapter. If
     * the service is not yet connected, onServiceConnected later overwrites the switch with the
     * service's own value.
     */
    private void setRemoteAccessSettings(boolean enable) {
        XlLog.d(SUB_TAG, "setRemoteAccessSettings : " + enable);

        if (mService != null)
            mService.setRemoteInternetAccess(enable);

        mSettingListAdapter.setRemoteAccessEnabled(enable);
        mSettingListAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps the device list and the progress dialog in step with connection broadcasts.
     */
    private class ChangeConnectionInfoReceiver extends BroadcastReceiver {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            XlLog.d(SUB_TAG, "onReceive : " + action);
            if ("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_CONNECTION_NAME_CHANGED".equals(action)) {
                String targetDeviceAddress = intent.getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                String userSerialNo = intent.getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_USER_SERIAL_NO");
                String connectionName = intent.getStringExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_NAME");
                // Needs both keys to find a row; connectionName is passed on as received, even
                // when null.
                if (targetDeviceAddress != null && userSerialNo != null) {
                    changeNameOnDeviceList(targetDeviceAddress, userSerialNo, connectionName);
                }
            } else if ("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_DEVICE_UNREGISTERED".equals(action)) {
                updateDeviceList();
            } else if ("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REMOTE_DISABLED_WITHOUT_BT_TETHER_OFF".equals(action)) {
                // Covers disabling remote access while the Bluetooth tether is still on; the
                // dialog is shown until disconnection finishes.
                showProgressDialog();
            } else if ("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_ALL_CONNECTION_STATE_DISCONNECTED".equals(action)) {
                // Closes the progress dialog opened above once all connections have dropped.
                getActivity().removeDialog(XperiaLinkDialog.TYPE_DISCONNECT_PROGRESS_DIALOG);
            } else if ("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED".equals(action)) {
                // A missing extra also reads as 0, so it takes the same path as state 0.
                int changedState = intent.getIntExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE", 0);
                if (changedState == 0) {
                    XperiaLinkService.ConnectionError error =
                            (XperiaLinkService.ConnectionError)intent.getParcelableExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_ERROR");
                    // Only a Bluetooth pairing failure produces a toast; other errors are ignored
                    // here.
                    if (error != null && error == XperiaLinkService.ConnectionError.BLUETOOTH_PAIRING_FAILED) {
                        Bundle args = XperiaLinkUtility.getErrorStrings(getActivity(), error);
                        if (args != null) {
                            // Shows the message stored under the ErrorMsg key of the bundle from
                            // getErrorStrings.
                            Toast.makeText(context, args.getString("ErrorMsg"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes the disconnect progress dialog when Bluetooth starts turning off.
     */
    private class BtStateReceiver extends BroadcastReceiver {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "onReceive : " + action);

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state reads as STATE_OFF, which falls through to default; only
                // STATE_TURNING_OFF acts.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        getActivity().removeDialog(XperiaLinkDialog.TYPE_DISCONNECT_PROGRESS_DIALOG);
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
