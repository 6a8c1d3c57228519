/*
 * Hosts XperiaLink dialogs in a support DialogFragment and forwards their events to a target
 * fragment. The caller puts a type and any type-specific values in the fragment arguments and sets
 * a target fragment that implements Callback. onCreateDialog checks both, then builds either a
 * ProgressDialog or an XperiaLinkDialog through its Builder. Clicks, key events and cancels are
 * reported to the Callback together with the type read back from the arguments, so one target can
 * handle several dialog types.
 */
package com.velnenor.xperialink.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;

/**
 * The XperiaLink Alert dialog (supports creating multiple types of dialogs).
 */
public class XperiaLinkDialogFragment extends DialogFragment {

    /**
     * Log prefix, for example "[XperiaLinkDialogFragment] ".
     */
    private static final String SUB_TAG = "["
                    + XperiaLinkDialogFragment.class.getSimpleName() + "] ";

    // Error dialog.
    static final String TAG_ERROR_DIALOG =
            "com.velnenor.xperialink.client.TAG_ERROR_DIALOG";

    // Arguments key for creating dialog.
    static final String FRAGMENT_ARGS_KEY_TYPE =
            "com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE";
    /**
     * The message and title keys hold string resource ids; the progress dialog reads the message
     * id, and the error dialog reads both.
     */
    static final String FRAGMENT_ARGS_KEY_MESSAGE_ID =
            "com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_MESSAGE_ID";
    static final String FRAGMENT_ARGS_KEY_TITLE_ID =
            "com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TITLE_ID";
    static final String FRAGMENT_ARGS_KEY_CONNECTION_INFO =
            "com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_CONNECTION_INFO";
    /**
     * Read only by the progress dialog; when absent, the dialog is not cancelable.
     */
    static final String FRAGMENT_ARGS_KEY_CANCELABLE =
            "com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_CANCELABLE";

    /**
     * The Callback to receive events from XperiaLinkDialog.
     */
    public interface Callback {
        /**
         * which is the DialogInterface button constant, for example BUTTON_POSITIVE (-1).
         */
        void onDialogClicked(int type, int which);
        void onDialogCanceled(int type);
        /**
         * Returning true consumes the key; only the progress dialog installs the key listener that
         * calls this.
         */
        boolean onDialogKeyListener(int type, int keyCode, KeyEvent event);
    }


    /**
     * member fields.
     */
    private Callback mCallback = null;
    private XperiaLinkDialog mDialog = null;

    /**
     * Reads the type from the arguments at click time instead of caching it; mCallback must
     * already have been set by onCreateDialog.
     */
    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            mCallback.onDialogClicked(
                    getArguments().getInt(FRAGMENT_ARGS_KEY_TYPE), which);
        }
    };

    private DialogInterface.OnKeyListener mOnKeyListener =
            new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(final DialogInterface dialog, final int keyCode,
                                      final KeyEvent event) {
                    // The result goes back to the dialog, and true stops further handling, for
                    // example swallowing BACK so that the dialog is not canceled.
                    return mCallback.onDialogKeyListener(
                            getArguments().getInt(FRAGMENT_ARGS_KEY_TYPE), keyCode, event);
                }
            };

    /**
     * default constructor.
     */
    public XperiaLinkDialogFragment() { }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // getTargetFragment returns null when none was set, so instanceof is false and the
        // exception is thrown; setTargetFragment with a Callback implementer must be called before
        // the dialog is shown.
        Fragment fragment = getTargetFragment();
        if (fragment instanceof Callback) {
            mCallback = (Callback) fragment;
        } else {
            throw new IllegalArgumentException("Invalid parameter.");
        }

        Bundle bundle = getArguments();
        if (bundle == null) {
            throw new IllegalArgumentException("Invalid parameter.");
        }
        // A missing type key reads as 0, which is TYPE_ERROR_DIALOG.
        int type = bundle.getInt(FRAGMENT_ARGS_KEY_TYPE);

        XlLog.d(SUB_TAG, "onCreateDialog: " + type);

        // Six types are handled here; for example, type 4 gives a spinner ProgressDialog and type
        // 11 gives an XperiaLinkDialog whose check box can later be fetched.
        return type == XperiaLinkDialog.TYPE_PROGRESS_DIALOG ? createProgressDialog() :
               type == XperiaLinkDialog.TYPE_ERROR_DIALOG ? createErrorDialog() :
               type == XperiaLinkDialog.TYPE_MAX_REGISTERED_DEVICES_DIALOG ? createMaxRegisteredDialog() :
               type == XperiaLinkDialog.TYPE_INFORMATION_DIALOG ? createInformationDialog() :
               type == XperiaLinkDialog.TYPE_PAIRING_CONFIRMATION_DIALOG ? createPairingConfirmationDialog() :
               type == XperiaLinkDialog.TYPE_SCREEN_MIRRORING_CONFIRMATION_DIALOG ? createScreenMirroringConfirmationDialog() :
               null;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Called when the dialog is canceled, for example with BACK, and not when a button is
        // clicked.
        mCallback.onDialogCanceled(getArguments().getInt(FRAGMENT_ARGS_KEY_TYPE));
    }

    @Override
    public void onResume() {
        super.onResume();
        XlLog.d(SUB_TAG, "onResume");
        // Above KITKAT (API 20 and later), recolors the platform AlertDialog message TextView,
        // found by its "android:id/message" resource name; if no such view is found, nothing
        // changes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && getDialog() != null) {
            int textViewId =
                    getDialog()
                            .getContext()
                            .getResources()
                            .getIdentifier("android:id/message", null, null);
            TextView textView = (TextView) getDialog().findViewById(textViewId);
            if (textView != null) {
                textView.setTextColor(getResources().getColor(R.color.gray_600));
            }
        }
    }

    /**
     * Throws NullPointerException when no arguments are set, and returns 0 when the type key is
     * absent.
     */
    public int getType() {
        return getArguments().getInt(FRAGMENT_ARGS_KEY_TYPE);
    }

    public XperiaLinkService.ConnectionInfo getConnectionInfo() {
        // Returns null when no connection info was put in the arguments.
        return getArguments().getParcelable(FRAGMENT_ARGS_KEY_CONNECTION_INFO);
    }

    public CheckBox getConfirmationCheckBox() {
        // mDialog is set only for the screen mirroring type, so every other type gives null; the
        // lookup also gives null before the dialog's content exists.
        return (mDialog == null) ? null :
            (CheckBox) mDialog.findViewById(R.id.screen_mirroring_confirmation_dialog_check_box);
    }

    private AlertDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // getBoolean defaults to false, so the spinner is not cancelable unless the arguments say
        // so.
        dialog.setCancelable(getArguments().getBoolean(FRAGMENT_ARGS_KEY_CANCELABLE));
        // Key events go to the Callback, which can consume them before the dialog handles them.
        dialog.setOnKeyListener(mOnKeyListener);
        dialog.setCanceledOnTouchOutside(false);
        // The message id must name a string resource, or getString throws.
        dialog.setMessage(getActivity()
                .getString(getArguments().getInt(FRAGMENT_ARGS_KEY_MESSAGE_ID)));

        return dialog;
    }

    private XperiaLinkDialog createErrorDialog() {
        XperiaLinkDialog.Builder builder =
                new XperiaLinkDialog.Builder(XperiaLinkDialog.TYPE_ERROR_DIALOG, getActivity());
        // The error dialog reads its title and message ids from its bundle when it is created.
        Bundle dialogBundle = new Bundle();
        dialogBundle.putInt(XperiaLinkDialog.EXTRA_ERROR_TITLE_ID,
                getArguments().getInt(FRAGMENT_ARGS_KEY_TITLE_ID));
        dialogBundle.putInt(XperiaLinkDialog.EXTRA_ERROR_MSG_ID,
                getArguments().getInt(FRAGMENT_ARGS_KEY_MESSAGE_ID));
        XperiaLinkDialog dialog = builder.setOnClickListener(mOnClickListener)
                .setBundle(dialogBundle).create();
        // The title and message are also set here, from the same argument ids that were copied
        // into the bundle.
        dialog.setTitle(getArguments().getInt(FRAGMENT_ARGS_KEY_TITLE_ID));
        dialog.setMessage(getActivity().getString(getArguments().getInt(FRAGMENT_ARGS_KEY_MESSAGE_ID)));

        return dialog;
    }

    private XperiaLinkDialog createMaxRegisteredDialog() {
        XperiaLinkDialog.Builder builder =
                new XperiaLinkDialog.Builder(XperiaLinkDialog.TYPE_MAX_REGISTERED_DEVICES_DIALOG, getActivity());
        // No bundle is set because this type reads no extras.
        XperiaLinkDialog dialog = builder.setOnClickListener(mOnClickListener).create();

        return dialog;
    }

    private XperiaLinkDialog createInformationDialog() {
        XperiaLinkDialog.Builder builder =
                new XperiaLinkDialog.Builder(XperiaLinkDialog.TYPE_INFORMATION_DIALOG, getActivity());
        XperiaLinkDialog dialog = builder.setOnClickListener(mOnClickListener).create();

        return dialog;
    }

    private XperiaLinkDialog createPairingConfirmationDialog() {
        XperiaLinkDialog.Builder builder =
                new XperiaLinkDialog.Builder(XperiaLinkDialog.TYPE_PAIRING_CONFIRMATION_DIALOG, getActivity());
        XperiaLinkDialog dialog = builder.setOnClickListener(mOnClickListener).create();

        return dialog;
    }

    private XperiaLinkDialog createScreenMirroringConfirmationDialog() {
        XperiaLinkDialog.Builder builder =
                new XperiaLinkDialog.Builder(XperiaLinkDialog.TYPE_SCREEN_MIRRORING_CONFIRMATION_DIALOG, getActivity());
        XperiaLinkDialog dialog = builder.setOnClickListener(mOnClickListener).create();
        // Kept so that getConfirmationCheckBox can reach the check box in this dialog's layout.
        mDialog = dialog;
        return dialog;
    }

}
