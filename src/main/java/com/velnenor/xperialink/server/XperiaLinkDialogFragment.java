package com.velnenor.xperialink.server;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;

/**
 * Dialogs for XperiaLink
 *
 */
public class XperiaLinkDialogFragment extends DialogFragment {

    /**
     * DialogFragment that builds an XperiaLinkDialog from its arguments and reports clicks, cancel
     * and resume to its target fragment.
     */
    private static final String SUB_TAG = "[" + XperiaLinkDialogFragment.class.getSimpleName() + "] ";

    /**
     * A key for type of dialog to shown.
     */
    static final String FRAGMENT_ARGS_KEY_TYPE = "com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE";

    /**
     * A callback interface that the target fragment of this class must
     * implement.
     */
    public interface Callback {
        /**
         * Called when the dialog is resumed.
         *
         * @param bundle  A dialog parameter specified at creating.
         * @param dialog  The resumed dialog fragment.
         */
        void onDialogResume(Bundle bundle, XperiaLinkDialogFragment dialog);

        /**
         * Called when clicking a button in the dialog.
         *
         * @param bundle  A dialog parameter specified at creating.
         * @param which   A button number which clicked.
         */
        void onDialogClicked(Bundle bundle, int which);

        /**
         * Called when dialog is cancelled.
         *
         * @param bundle  A dialog parameter specified at creating.
         */
        void onDialogCanceled(Bundle bundle);
    }

    private Callback mCallback = null;

    /**
     * One listener serves every button. It forwards the fragment arguments, so the callback can
     * tell which dialog was clicked as well as which button.
     */
    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            XlLog.d(SUB_TAG, "onClick : " + dialog + " : " + which);
            mCallback.onDialogClicked(getArguments(), which);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // mCallback is assigned only here. onClick, onCancel and onResume dereference it, so they
        // depend on onCreateDialog having run.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof Callback) {
            mCallback = (Callback) targetFragment;
        } else {
            // Basically this must not happen.
            throw new IllegalArgumentException("Invalid parameter.");
        }

        int type = -1;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 if the key is missing, which is TYPE_ERROR_DIALOG. That type is not
            // in the list below, so it would produce no dialog.
            type = bundle.getInt(FRAGMENT_ARGS_KEY_TYPE);
        } else {
            // Basically this must not happen.
            throw new IllegalArgumentException("Invalid parameter.");
        }

        XlLog.d(SUB_TAG, "onCreateDialog: " + type);
        // Note that the constants defined in XperiaLinkDialog except create
        // dialogs in this fragment must be added the if-statement below.
        if (type == XperiaLinkDialog.TYPE_NOTIFICATION_ACCESS_CHECK_DIALOG
                || type == XperiaLinkDialog.TYPE_WRITE_SETTINGS_PERMISSION_DIALOG
                || type == XperiaLinkDialog.TYPE_SMS_PERMISSION_DIALOG
                || type == XperiaLinkDialog.TYPE_CALL_PERMISSION_DIALOG
                || type == XperiaLinkDialog.TYPE_EXPLAIN_CONTACT_PERMISSION_DIALOG) {
            // Only these types are built by this fragment. Any other type returns null from
            // onCreateDialog.
            return createDialog(type, bundle);
        } else {
            return null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mCallback.onDialogCanceled(getArguments());
    }

    @Override
    public void onResume() {
        super.onResume();
        XlLog.d(SUB_TAG, "onResume");
        // Apply a gray color to the dialog message text on API levels above KitKat:
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && getDialog() != null) {
            // The framework message view is found by resource name at run time, and it is skipped
            // if this dialog has no such view.
            int id = getDialog().getContext().getResources().getIdentifier("android:id/message", null, null);
            TextView messageText = (TextView) getDialog().findViewById(id);
            if (messageText != null) {
                messageText.setTextColor(getResources().getColor(R.color.gray_600));
            }
        }
        // The callback runs after the colour change, and on every resume, not only the first.
        mCallback.onDialogResume(getArguments(), this);
    }

    /**
     * Returns a type of this dialog.
     *
     * @return a type of this dialog.
     */
    public int getType() {
        // Throws if the fragment was given no arguments. A missing key reads as 0.
        return getArguments().getInt(FRAGMENT_ARGS_KEY_TYPE);
    }

    private XperiaLinkDialog createDialog(int type, Bundle bundle) {

        // The hosting activity is the dialog's context, so this runs only while the fragment is
        // attached.
        XperiaLinkDialog.Builder builder = new XperiaLinkDialog.Builder(getActivity(), type);
        return builder.setBundle(bundle).setOnClickListener(mOnClickListener).create();
    }

}
