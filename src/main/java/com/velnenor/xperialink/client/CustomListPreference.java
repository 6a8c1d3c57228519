/*
 * Supplies a connection-mode chooser that swaps the stock ListPreference dialog rows for a custom
 * adapter built from the preference entries. Callers set the current mode and the Bluetooth
 * tethering flag, then call show(). Each row is inflated in getView and is pre-checked when its
 * position equals the mode. Row 0 is disabled when tethering is not available. Tapping an enabled
 * row reports its position to the change listener and dismisses the dialog.
 */
package com.velnenor.xperialink.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;

import java.util.ArrayList;

/* Create new preference item for connection settings. */
public class CustomListPreference extends ListPreference {
    private static final String SUB_TAG = "[" + CustomListPreference.class.getSimpleName() + "] ";
    private Context mContext;
    /**
     * Entry position drawn as checked; it is read only while rows are built, so it must be set
     * before show().
     */
    private int mConnectionMode;
    /**
     * Combined with the device check in getView to decide whether row 0 can be selected.
     */
    private boolean mBtTetheringSupported;
    private ArrayList<RadioButton> mButtonList;

    public CustomListPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mButtonList = new ArrayList<RadioButton>();
        XlLog.d(SUB_TAG, "CustomListPreference");
    }

    //Overwrites parent class ListPreference method.
    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        // The super call prepares the stock builder; setAdapter then replaces its rows with the
        // custom ones, with this preference as the dialog's click listener.
        super.onPrepareDialogBuilder(builder);
        final ItemListAdapter adapter = new ItemListAdapter();
        builder.setAdapter(adapter, this);
        // The Bluetooth tethering hint is disabled in shared preferences whenever this chooser's
        // dialog is built.
        XperiaLinkHint.disableBluetoothTetheringHintToSharedPreferences(mContext);
    }

    //Overwrites parent class ListPreference method.
    @Override
    protected void showDialog(final Bundle state) {
        super.showDialog(state);

        // Lets a tap outside the dialog close it; the null check skips this when the parent left
        // no dialog to return.
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Sets whether Bluetooth Tethering is supported.
     * @param bluetoothTethering True, if Bluetooth Tethering is supported on the server side otherwise false.
     */
    public void setBtTetheringSupported(boolean bluetoothTethering) {
        this.mBtTetheringSupported = bluetoothTethering;
    }


    /**
     * SetMethod of connection setting mode.
     *
     * @param cmode the connection mode
     */
    public void setConnectionMode(final int cmode) {
        this.mConnectionMode = cmode;
    }

    /**
     * Show the list preference.
     */
    public void show() {
        // A null state means no saved dialog state is restored, so the dialog is built fresh
        // through onPrepareDialogBuilder.
        showDialog(null);
    }

    private class ItemListAdapter extends BaseAdapter {
        /**
         * Entries are captured when the adapter is created, which happens each time the dialog is
         * built, so changed entries appear on the next show().
         */
        CharSequence[] mItems = getEntries();
        ItemListAdapter() {
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Object getItem(final int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, final View conviewArg, final ViewGroup parent) {

            View convertView = conviewArg;
            // A recycled view is kept only when its id equals the position; otherwise a new row is
            // inflated and the listener, text and states below are applied to it.
            if (convertView == null
                    || convertView.getId() != position) {
                convertView = View.inflate(getContext(),
                        R.layout.client_preferred_connection_settings, null);
                // The background mask is applied only above KitKat; older versions keep the
                // layout's own background.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                    convertView.setBackground(mContext.getResources().getDrawable(R.drawable.client_button_background_mask));
                final TextView settingsTitle = (TextView)convertView.findViewById(R.id.connection_mode);
                final RadioButton button = (RadioButton)convertView.findViewById(R.id.radiobutton_id);
                convertView.setOnClickListener(new View.OnClickListener() {

                    /* Notify select changes on connection setting. */
                    @Override
                    public void onClick(final View v) {
                        XlLog.d(SUB_TAG, "onClick : " + position);
                        button.setChecked(true);
                        // The value handed to the listener is the row position boxed as an
                        // Integer, not the entry value, and its return value does not stop the
                        // dismiss below.
                        getOnPreferenceChangeListener().onPreferenceChange(CustomListPreference.this, position);
                        final Dialog dialog = getDialog();

                        dialog.dismiss();
                    }
                });

                settingsTitle.setText(mItems[position]);

                // Only the current mode's radio button is checked and given the position as its
                // id; other rows are left as inflated.
                if (position == mConnectionMode) {
                    button.setChecked(true);
                    button.setId(position);
                    mButtonList.add(button);
                }

                final TextView settingsSummary = (TextView)convertView.findViewById(R.id.connection_mode_summary);
                if (position == 0) {
                    // Row 0 stays active only when both the server flag and the local device check
                    // pass; otherwise it shows the not-supported summary and its title, summary,
                    // button and row click are disabled, so the onClick above cannot fire for it.
                    if (mBtTetheringSupported && XperiaLinkUtility.isXlBtTetheringSupportedDevice(mContext)) {
                    settingsSummary.setText(mContext.getString(R.string.xl_client_strings_device_settings_preferred_connection_bluetooth_2nd_txt));
                    }else {
                        settingsSummary.setText(mContext.getString(R.string.xl_client_strings_device_settings_preferred_connection_bluetooth_2nd_not_support_txt));
                        settingsSummary.setEnabled(false);
                        settingsTitle.setEnabled(false);
                        button.setEnabled(false);
                        convertView.setClickable(false);
                    }
                } else if (position == 1) {
                    settingsSummary
                            .setText(mContext
                                    .getString(R.string.xl_client_strings_device_settings_preferred_connection_wifi_2nd_txt));
                }
            }

            return convertView;
        }
    }
}
