/*
 * Shows a single error dialog at launch and closes the activity once the user answers or cancels
 * it. showCloseNotSupportedDialog resolves the title and message resources into a Bundle and
 * passes it through showDialog to onCreateDialog. onCreateDialog discards any earlier dialog with
 * the same id and builds a new one carrying the click and cancel listeners. Both listeners call
 * finish when the stored dialog's type is the error-close id.
 */
package com.velnenor.xperialink.server;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;

public class UnsupportActivity extends Activity {
    /** Debug */
    private static final String SUB_TAG = "[UnsupportActivity] ";

    /**
     * This id is used for showDialog and removeDialog. It is also the type given to the builder,
     * which the listeners compare against.
     */
    private static final int DIALOG_ERROR_CLOSE = 14;

    /**
     * Set in onCreateDialog. Both listeners read its type, so they depend on a dialog having been
     * built first.
     */
    private XperiaLinkDialog mDialog = null;

    private final DialogInterface.OnClickListener mDialogClickListener = new DialogInterface
            .OnClickListener() {
        public void onClick(final DialogInterface dialog, final int button) {
            XlLog.d(SUB_TAG, "[Dialog] onClick: " + mDialog.getType() + " (" + button + ")");
            if (mDialog.getType() == DIALOG_ERROR_CLOSE) {
                finish();
            }
        }
    };

    private final DialogInterface.OnCancelListener mDialogCancelListener = new DialogInterface
            .OnCancelListener() {
        public void onCancel(final DialogInterface dialog) {
            XlLog.d(SUB_TAG, "[Dialog] onCancel: " + mDialog.getType());
            if (mDialog.getType() == DIALOG_ERROR_CLOSE) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        showCloseNotSupportedDialog(R.string.xl_server_strings_dialog_xperia_link_not_supported_title_txt,
                R.string.xl_server_strings_dialog_xperia_link_not_supported_msg_txt);
    }

    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        XlLog.d(SUB_TAG, "onCreateDialog: " + id);
        // Removing the managed dialog stored under this id makes sure the new one is built from
        // the current args, not reused with stale text.
        hideCurrentDialog();

        Dialog dialog = null;

        XperiaLinkDialog.Builder builder = null;
        // With no args, or any other id, no dialog is built and null is returned.
        if (id == DIALOG_ERROR_CLOSE && args != null) {
            builder = new XperiaLinkDialog.Builder(this, DIALOG_ERROR_CLOSE);
            mDialog = builder.setOnClickListener(mDialogClickListener).create();
            mDialog.setOnCancelListener(mDialogCancelListener);
            mDialog.setTitle(args.getString("ErrorTitle"));
            mDialog.setMessage(args.getString("ErrorMsg"));
            dialog = mDialog;
        }
        return dialog;
    }

    private void hideCurrentDialog() {
        XlLog.d(SUB_TAG, "hideCurrentDialog");
        // Clear current visible error dialog
        removeDialog(DIALOG_ERROR_CLOSE);
    }

    private void showCloseNotSupportedDialog(final int title, final int msg) {
        Bundle bundle = new Bundle();
        bundle.putString("ErrorTitle", getString(title));
        bundle.putString("ErrorMsg", getString(msg));
        showDialog(DIALOG_ERROR_CLOSE, bundle);
    }
}
