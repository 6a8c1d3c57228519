package com.velnenor.xperialink.server;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.ThemeColorUtil;
import com.velnenor.xperialink.common.XlLog;

/**
 * Settings screen of the server: holds SettingsFragment, and builds the dialogs the fragment
 * shows through showDialog (0 error, 8 disconnecting progress).
 */
public class SettingsActivity extends Activity {

    private static final String SUB_TAG = "[Server][" + SettingsActivity.class.getSimpleName() + "] ";

    private XperiaLinkDialog mDialog = null;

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
    protected void onDestroy() {
        XlLog.d(SUB_TAG, "onDestroy");
        hideCurrentDialog();
        removeDialog(8);
        super.onDestroy();
    }

    /**
     * Id 0 needs args holding "extra_error_title_id" (-1 for no title) and "extra_error_msg_id".
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        XlLog.d(SUB_TAG, "onCreateDialog : " + id);
        Dialog dialog = null;
        if (id == 0) {
            XperiaLinkDialog.Builder builder = new XperiaLinkDialog.Builder(this, id);
            mDialog = builder.setBundle(args).setOnClickListener(mDialogOnClickListener).create();
            mDialog.setOnCancelListener(mDialogOnCancelListener);
            dialog = mDialog;
        } else if (id == 8) {
            // Shown while the clients are disconnected after remote access was turned off;
            // SettingsFragment removes it when all are disconnected or Bluetooth turns off.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.xl_client_strings_connection_status_disconnecting_txt));
            progressDialog.setCanceledOnTouchOutside(false);
            dialog = progressDialog;
        }
        return dialog;
    }

    /**
     * The error dialog is removed rather than dismissed, so the next showDialog builds it with the
     * new title and message.
     */
    @SuppressWarnings("deprecation")
    private void hideCurrentDialog() {
        XlLog.d(SUB_TAG, "hideCurrentDialog");
        mDialog = null;
        removeDialog(0);
    }
}
