/*
 * Builds Android alert dialogs of several kinds from one AlertDialog subclass, choosing the
 * content by an integer type fixed at construction. Callers go through the nested Builder, which
 * collects the type, context, button listener, optional bitmap, view click listener and Bundle,
 * then constructs the dialog; no content is built until the system calls onCreate. onCreate
 * dispatches on the type to a private method that sets the title, message, custom view and
 * buttons, then hands over to AlertDialog. The connected, error, reconnect, connect, delete and
 * location permission types read their data from the Bundle, so that Bundle must be set for them.
 * Every button of every type reports to the same click listener.
 */
package com.velnenor.xperialink.client;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;

/**
 * The XperiaLink Alert dialog view (supports creating multiple types of dialogs).
 */
public class XperiaLinkDialog extends AlertDialog {

    /**
     * Log prefix, for example "[XperiaLinkDialog] ", prepended to each XlLog message in this
     * class.
     */
    private static final String SUB_TAG = "[" + XperiaLinkDialog.class.getSimpleName() + "] ";

    // Error dialog.
    /**
     * The Constant extra for passing the title ID to the dialog.
     */
    static final String EXTRA_ERROR_TITLE_ID = "extra_error_title_id";
    /**
     * The Constant extra for passing the message ID to the dialog.
     */
    static final String EXTRA_ERROR_MSG_ID = "extra_error_msg_id";


    // Connected dialog.
    /**
     * The Constant extra for passing the connection information to the dialog.
     */
    static final String EXTRA_DIALOG_CONNECTION_INFO = "extra_conn_info";

    /**
     * The Constant extra for passing the existing device to the dialog.
     */
    static final String EXTRA_DIALOG_EXIST_PAIRED_DEVICE  = "ExistPairedDevice";

    // Alert dialog descriptions.

    static final int TYPE_ERROR_DIALOG                        = 0;
    /**
     * Each type is one more than the one before, so the constants run from 0 to 14 in declaration
     * order; inserting a new type in the middle renumbers every later one.
     */
    static final int TYPE_CONNECTED_DIALOG                    = TYPE_ERROR_DIALOG               + 1;
    /**
     * onCreate sets no title, message, view or buttons for this type (2).
     */
    static final int TYPE_CHANGE_WIDGET_SKIN_DIALOG           = TYPE_CONNECTED_DIALOG           + 1;
    static final int TYPE_MAX_REGISTERED_DEVICES_DIALOG       = TYPE_CHANGE_WIDGET_SKIN_DIALOG  + 1;
    /**
     * Type 4 has no branch in onCreate; XperiaLinkDialogFragment builds a platform ProgressDialog
     * for it instead of using this class.
     */
    static final int TYPE_PROGRESS_DIALOG                     = TYPE_MAX_REGISTERED_DEVICES_DIALOG + 1;
    static final int TYPE_INFORMATION_DIALOG                  = TYPE_PROGRESS_DIALOG            + 1;
    static final int TYPE_RECONNECT_DIALOG                    = TYPE_INFORMATION_DIALOG         + 1;
    static final int TYPE_PAIRING_CONFIRMATION_DIALOG         = TYPE_RECONNECT_DIALOG           + 1;
    static final int TYPE_CONNECT_DIALOG                      = TYPE_PAIRING_CONFIRMATION_DIALOG+ 1;
    static final int TYPE_QRCODE_DIALOG                       = TYPE_CONNECT_DIALOG             + 1;
    static final int TYPE_DELETE_DIALOG                       = TYPE_QRCODE_DIALOG              + 1;
    static final int TYPE_SCREEN_MIRRORING_CONFIRMATION_DIALOG = TYPE_DELETE_DIALOG             + 1;
    static final int TYPE_LOCATION_PERMISSION_DIALOG          = TYPE_SCREEN_MIRRORING_CONFIRMATION_DIALOG + 1;
    static final int TYPE_EXPLAIN_LOCATION_PERMISSION_DIALOG  = TYPE_LOCATION_PERMISSION_DIALOG   + 1;
    static final int TYPE_DRAW_OVER_OTHER_APPS_DIALOG         = TYPE_EXPLAIN_LOCATION_PERMISSION_DIALOG + 1;

    /**
     * Boolean Bundle key read by the location permission dialog; when it is false or absent, the
     * second body paragraph is appended to the message.
     */
    static final String EXTRA_PERMISSION_DIALOG_RATIONALE = "extra_permission_dialog_rationale";

    /**
     * Click listener.
     */
    private DialogInterface.OnClickListener mListener = null;

    /**
     * Type.
     */
    private final int mType;

    /**
     * Context.
     */
    private Context mContext = null;

    /**
     * Bitmap.
     */
    private Bitmap mBitmap = null;

    /**
     * View click listener.
     */
    private View.OnClickListener mViewClickListener = null;

    /**
     * Package manager.
     */
    private PackageManager mPackageManager = null;


    /**
     * Bundle.
     */
    private Bundle mBundle = null;

    /**
     * Constructor with context.
     *
     * @param type a type of an dialog.
     * @param context the instance of Context.
     * @param listener the click listener for creating dialog.
     * @param bitmap a bitmap for a QR-code.
     * @param viewClickListener the {@link View.OnClickListener}.
     * @param bundle the instance of Bundle.
     */
    protected XperiaLinkDialog(final int type, final Context context,
                                final DialogInterface.OnClickListener listener,
                                final Bitmap bitmap, final View.OnClickListener viewClickListener,
                                final Bundle bundle) {
        // The constructor only stores its inputs; the title, message, view and buttons are
        // assembled later in onCreate from these fields.
        super(context);
        this.mType = type;
        this.mContext = context;
        this.mListener = listener;
        this.mBitmap = bitmap;
        this.mViewClickListener = viewClickListener;
        // Fetched once and used by both location permission dialogs to load the system location
        // permission group's label.
        this.mPackageManager = context.getPackageManager();
        // May be null; only the types whose create method reads it need one, and for those a null
        // Bundle throws NullPointerException in onCreate.
        this.mBundle = bundle;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreate: " + mType);

        // Dispatch on the stored type; the progress and change-skin types and any unknown value
        // leave the dialog with no content set by this class.
        if (mType == TYPE_ERROR_DIALOG) {
            createErrorDialog();
        } else if (mType == TYPE_CONNECTED_DIALOG) {
            createConnectedDialog();
        } else if (mType == TYPE_CHANGE_WIDGET_SKIN_DIALOG) {
            // Do nothing.
        } else if (mType == TYPE_MAX_REGISTERED_DEVICES_DIALOG) {
            createMaxRegisteredDevicesDialog();
        } else if (mType == TYPE_INFORMATION_DIALOG) {
            createInformationDialog();
        } else if (mType == TYPE_RECONNECT_DIALOG) {
            createReconnectDialog();
        } else if (mType == TYPE_PAIRING_CONFIRMATION_DIALOG) {
            createPairingConfirmationDialog();
        } else if (mType == TYPE_CONNECT_DIALOG) {
            createConnectDialog();
        } else if (mType == TYPE_QRCODE_DIALOG) {
            createQrCodeDialog();
        } else if (mType == TYPE_DELETE_DIALOG) {
            createDeleteDialog();
        } else if (mType == TYPE_SCREEN_MIRRORING_CONFIRMATION_DIALOG) {
            createScreenMirroringConfirmationDialog();
        } else if (mType == TYPE_LOCATION_PERMISSION_DIALOG) {
            createLocationPermissionDialog();
        } else if (mType == TYPE_EXPLAIN_LOCATION_PERMISSION_DIALOG) {
            createExplainLocationPermissionDialog();
        } else if (mType == TYPE_DRAW_OVER_OTHER_APPS_DIALOG) {
            createDrawOverOtherAppsDialog();
        }

        // super.onCreate runs after the create method because AlertDialog builds its layout from
        // the title, message, buttons and custom view set so far; a view or buttons added
        // afterwards would not be laid out.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Logs the type number, for example "onStart: 11" for the screen mirroring confirmation
        // dialog.
        XlLog.d(SUB_TAG, "onStart: " + mType);
        super.onStart();
    }

    @Override
    protected void onStop() {
        XlLog.d(SUB_TAG, "onStop: " + mType);
        super.onStop();
    }

    /**
     * Get the dialog type.
     *
     * @return the dialog type.
     */
    public int getType() {
        return mType;
    }

    /**
     * Get the connectionInfo.
     *
     * @return the connectionInfo.
     */
    public XperiaLinkService.ConnectionInfo getConnectionInfo() {
        // Reads the parcelable stored under EXTRA_DIALOG_CONNECTION_INFO; gives null when the key
        // is absent and throws NullPointerException when no Bundle was set.
        return mBundle.getParcelable(EXTRA_DIALOG_CONNECTION_INFO);
    }

    /**
     * Get the bundle passed to the dialog.
     *
     * @return the bundle.
     */
    public Bundle getBundle() {
        // Returns the same Bundle object that was passed through the Builder.
        return mBundle;
    }

    /**
     * Create a dialog of connected.
     */
    private void createConnectedDialog() {
        // A ConnectionInfo must be in the Bundle; if it is missing, the next line throws
        // NullPointerException.
        XperiaLinkService.ConnectionInfo connInfo = mBundle.getParcelable(EXTRA_DIALOG_CONNECTION_INFO);
        int version = connInfo.getXperiaLinkVersion();

        setTitle(R.string.xl_client_setup_strings_congratulation_title_txt);

        // The ImageView is attached only through setImageView in the call-only and SMS branches;
        // the first two branches show text alone.
        ImageView iview = new ImageView(mContext);
        StringBuffer message = new StringBuffer();

        // Branch order matters because the first two branches both cover the no-SMS, no-call case
        // and version 0 is tested first. For example, version 0 with neither gives the old-server
        // text, version 3 with neither gives the second text, and any peer that supports SMS
        // reaches the last branch whatever its call flag.
        if (version == 0 && !connInfo.isSmsSupported() && !connInfo.isCallSupported()) {
            message.append(mContext
                    .getString(R.string.xl_client_setup_strings_dialog_naming_connection_message_server_ver_old_txt));
        } else if (!connInfo.isSmsSupported() && !connInfo.isCallSupported()) {
            message.append(mContext
                    .getString(R.string.xl_client_setup_strings_dialog_naming_connection_message_kddi_txt));
        } else if (!connInfo.isSmsSupported() && connInfo.isCallSupported()) { // Call only.
            // Call-only peers choose their text by screen mirroring support and share one image.
            if (connInfo.isScreenMirroringSupported()) {
                message.append(mContext
                        .getString(R.string.xl_client_setup_strings_dialog_naming_connection_message_call_mirroring_txt));
            } else {
                message.append(mContext
                        .getString(R.string.xl_client_setup_strings_dialog_naming_connection_message_call_txt));
            }
            setImageView(iview, R.drawable.xl_client_setup_dialog_connected_kddi);
        } else {
            // Reached whenever SMS is supported; screen mirroring support again selects the text,
            // and both texts share the default connected image.
            if (connInfo.isScreenMirroringSupported()) {
                message.append(mContext
                        .getString(R.string.xl_client_setup_strings_dialog_naming_connection_message_txt));
            } else {
                message.append(mContext
                        .getString(R.string.xl_client_setup_strings_dialog_naming_connection_message_sms_call_txt));
            }
            setImageView(iview, R.drawable.xl_client_setup_dialog_connected);
        }
        // On Android 6.0 (API 23) and later, when the peer reports that notification pop-ups are
        // not allowed, an extra line is appended after a newline to whichever text was chosen.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && !connInfo.isNotificationPopupAllowed()) {
            message.append("\n");
            message.append(mContext
                    .getString(R.string.xl_client_setup_strings_dialog_naming_connection_message_for_m_txt));
        }
        // The StringBuffer is passed as a CharSequence, so all the text accumulated above becomes
        // the message.
        setMessage(message);

        setButton(DialogInterface.BUTTON_POSITIVE, mContext
                .getString(R.string.xl_client_setup_strings_dialog_naming_connection_btn_ok_txt),
                mListener);
    }

    /**
     * Loads the drawable into the given ImageView, limits its size and pads it from dimension
     * resources, and installs it as the dialog's custom view, replacing any view set before.
     */
    private void setImageView(final ImageView iview, int id) {
        iview.setImageResource(id);
        // Size limits apply only above KITKAT, that is API 20 and later; getDimension returns
        // pixels as a float, and the cast truncates it, so 120.7 becomes 120.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            iview.setMaxHeight((int) mContext.getResources()
                    .getDimension(R.dimen.client_setup_connected_image_height));
            iview.setMaxWidth((int) mContext.getResources()
                    .getDimension(R.dimen.client_setup_connected_image_width));
        }
        // Only top and bottom padding are set; left and right stay 0.
        iview.setPadding(0,
                (int) mContext.getResources().getDimension(R.dimen.client_dialog_image_margin_top),
                0,
                (int) mContext.getResources()
                        .getDimension(R.dimen.client_dialog_image_margin_bottom));

        setView(iview);
    }

    /**
     * Create a dialog of error.
     */
    private void createErrorDialog() {
        // Bundle.getInt returns 0 when a key is absent.
        int titleId = mBundle.getInt(EXTRA_ERROR_TITLE_ID);
        int msgId = mBundle.getInt(EXTRA_ERROR_MSG_ID);

        // A title id of -1 means no title, and the title is left unset.
        if (titleId != -1) {
            setTitle(titleId);
        }

        // The message id goes straight to getString, which throws Resources.NotFoundException when
        // it does not name a string resource.
        setMessage(getContext().getString(msgId));
        setButton(DialogInterface.BUTTON_POSITIVE, mContext
                .getString(R.string.xl_client_setup_strings_dialog_errors_btn_ok_txt), mListener);
    }

    /**
     * Create a dialog of max devices.
     */
    private void createMaxRegisteredDevicesDialog() {
        setTitle(R.string.xl_client_strings_err_reached_to_max_title_txt);
        setMessage(mContext.getString(R.string.xl_client_strings_err_reached_to_max_txt));

        setButton(DialogInterface.BUTTON_POSITIVE, mContext
                .getString(R.string.xl_client_setup_strings_dialog_errors_btn_ok_txt), mListener);
    }

    /**
     * Create a dialog of information.
     */
    private void createInformationDialog() {
        setTitle(R.string.xl_client_settings_strings_dialog_connection_status_title_txt);
        setMessage(mContext.getString(R.string.xl_client_settings_dialog_see_details_msg_txt));
        // The only button is a negative one labelled with the OK text, so the listener receives
        // BUTTON_NEGATIVE (-2) as which.
        setButton(DialogInterface.BUTTON_NEGATIVE, mContext
                .getString(R.string.xl_client_setup_strings_dialog_errors_btn_ok_txt), mListener);
    }

    /**
     * Create a dialog of reconnect.
     */
    private void createReconnectDialog() {
        // getBoolean returns false when the key is absent, so a missing extra counts as no paired
        // device.
        boolean existPairedDevice = mBundle.getBoolean(EXTRA_DIALOG_EXIST_PAIRED_DEVICE);

        setTitle(R.string.xl_client_strings_device_settings_reconnect_dialog_title_txt);
        // The pair-request text is shown only when there is no paired device and XperiaLinkUtility
        // reports that Bluetooth pairing is needed; otherwise the plain reconnect text is shown.
        if (existPairedDevice == false && XperiaLinkUtility.isBtPairingNeeded()) {
            setMessage(mContext.getString(
                    R.string.xl_client_strings_device_settings_reconnect_dialog_pair_request_msg_txt));
        } else {
            setMessage(mContext.getString(R.string.xl_client_strings_device_settings_reconnect_dialog_msg_txt));
        }

        // Both buttons share one listener, which tells them apart by which: BUTTON_POSITIVE is -1
        // and BUTTON_NEGATIVE is -2.
        setButton(DialogInterface.BUTTON_POSITIVE,
                mContext.getString(android.R.string.ok), mListener);
        setButton(DialogInterface.BUTTON_NEGATIVE,
                mContext.getString(android.R.string.cancel), mListener);
    }

    /**
     * Create a dialog of connect.
     */
    private void createConnectDialog() {
        // Follows the same rules as the reconnect dialog, using the same title resource but the
        // connect message texts.
        boolean existPairedDevice = mBundle.getBoolean(EXTRA_DIALOG_EXIST_PAIRED_DEVICE);

        setTitle(R.string.xl_client_strings_device_settings_reconnect_dialog_title_txt);
        if (existPairedDevice == false && XperiaLinkUtility.isBtPairingNeeded()) {
            setMessage(mContext.getString(
                    R.string.xl_client_strings_device_settings_connect_dialog_pair_request_msg_txt));
        } else {
            setMessage(mContext.getString(R.string.xl_client_strings_device_settings_connect_dialog_msg_txt));
        }
        setButton(DialogInterface.BUTTON_POSITIVE,
                mContext.getString(android.R.string.ok), mListener);
        setButton(DialogInterface.BUTTON_NEGATIVE,
                mContext.getString(android.R.string.cancel), mListener);
    }

    /**
     * Create a dialog of qrcode.
     */
    private void createQrCodeDialog() {
        // Inflated with a null parent, so the layout root's own layout parameters are not applied.
        View view = View.inflate(mContext, R.layout.client_qr_code_dialog, null);

        // The layout must contain this ImageView, or the next call throws NullPointerException.
        // Taps on the image go to the view click listener, and this type adds no title or buttons.
        ImageView iview = (ImageView) view.findViewById(R.id.setup_qrcode_dialog_image);
        iview.setImageBitmap(mBitmap);
        iview.setOnClickListener(mViewClickListener);

        setView(view);
    }

    /**
     * Create a dialog of pairing confirmation.
     */
    private void createPairingConfirmationDialog() {
        setTitle(R.string.xl_client_strings_pair_request_dialog_title_txt);
        setMessage(mContext.getString(R.string.xl_client_strings_pair_request_dialog_msg_txt));
        setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(android.R.string.ok),
                mListener);
        setButton(DialogInterface.BUTTON_NEGATIVE,
                mContext.getString(android.R.string.cancel), mListener);
    }

    /**
     * Create a dialog for delete confirmation.
     */
    private void createDeleteDialog() {
        XperiaLinkService.ConnectionInfo connInfo = mBundle.getParcelable(EXTRA_DIALOG_CONNECTION_INFO);

        // Formats the connection name into the string resource's placeholder, so the name appears
        // inside the confirmation text.
        String message = mContext.getString(
                R.string.xl_client_settings_strings_dialog_delete_confirmation_txt,
                connInfo.getConnectionName());

        setMessage(message);
        // The positive button carries the delete label and the negative button cancels; both
        // report to mListener.
        setButton(DialogInterface.BUTTON_POSITIVE,
                mContext.getString(R.string.xl_client_strings_dialog_btn_delete_txt), mListener);
        setButton(DialogInterface.BUTTON_NEGATIVE,
                mContext.getString(android.R.string.cancel), mListener);
    }

    /**
     * Create a dialog of Screen Mirroring confirmation.
     */
    private void createScreenMirroringConfirmationDialog() {
        setTitle(R.string.xl_client_strings_notification_dialog_use_screen_mirroring_title_txt);
        setMessage(mContext
                .getString(R.string.xl_client_strings_notification_dialog_use_screen_mirroring_msg_txt));

        // The inflated layout is shown below the message;
        // XperiaLinkDialogFragment.getConfirmationCheckBox later looks up a check box by id inside
        // this dialog.
        View view = View.inflate(mContext, R.layout.client_screen_mirroring_confirmation_dialog, null);
        setView(view);

        setButton(BUTTON_POSITIVE, mContext.getString(android.R.string.ok),
                        mListener);
        setButton(BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel),
                        mListener);
    }

    /**
     * Create a dialog requesting the location permission.
     */
    private void createLocationPermissionDialog() {
        // The title resource takes the app name as a format argument.
        this.setTitle(getContext().getString(
                R.string.xl_common_strings_permission_runtime_second_dialog_name_txt,
                getContext().getString(R.string.xl_client_strings_app_name_txt)));

        StringBuffer message = new StringBuffer();
        message.append(getContext()
                .getString(R.string.xl_common_strings_permission_runtime_second_dialog_body1_txt));
        message.append("\n\n");

        // Both values stay null if the location permission group is not found, and the group
        // section is then left out of the message.
        CharSequence listLabel = null;
        CharSequence listDesc = null;
        try {
            PermissionGroupInfo groupInfo =
                    mPackageManager.getPermissionGroupInfo(Manifest.permission_group.LOCATION,
                            PackageManager.GET_META_DATA);
            // loadLabel returns the platform's own label for the location permission group.
            listLabel = groupInfo.loadLabel(mPackageManager);
            listDesc = getContext()
                    .getString(R.string.xl_common_strings_permission_runtime_location_dialog_rational_txt);
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only printed; the dialog is still shown, without the group section.
            e.printStackTrace();
        }
        // Appends a block of the form "<group label>:\n<rationale>\n" after body1 and its blank
        // line.
        if (listLabel != null && listDesc != null) {
            message.append(listLabel);
            message.append(":\n");
            message.append(listDesc);
            message.append("\n");
        }

        // A missing key defaults to false, so body2 is added unless the caller passes true.
        boolean rationale = mBundle.getBoolean(EXTRA_PERMISSION_DIALOG_RATIONALE, false);
        if (!rationale) {
            message.append("\n");
            message.append(
                    getContext().getString(R.string.xl_common_strings_permission_runtime_second_dialog_body2_txt));
        }
        // When every part is present and rationale is false, the message reads: body1, blank line,
        // group label with a colon, rationale line, blank line, body2.
        setMessage(message);

        setButton(BUTTON_POSITIVE, getContext()
                .getString(R.string.xl_server_setup_strings_dialog_allow_notification_access_button_txt),
                mListener);
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel),
                mListener);
    }

    /**
     * Create a dialog explaining the location permission.
     */
    private void createExplainLocationPermissionDialog() {
        this.setTitle(getContext().getString(
                R.string.xl_common_strings_permission_runtime_first_dialog_name_txt,
                getContext().getString(R.string.xl_client_strings_app_name_txt)));

        StringBuffer message = new StringBuffer();
        message.append(getContext().getString(
                R.string.xl_common_strings_permission_runtime_first_dialog_body_txt,
                getContext().getString(R.string.xl_client_strings_app_name_txt)));
        message.append("\n\n");

        CharSequence listLabel = null;
        // Unlike the location permission dialog, the description is set before the try, so only a
        // failed label lookup drops the group section.
        CharSequence listDesc = getContext()
                .getString(R.string.xl_common_strings_permission_runtime_location_dialog_rational_txt);
        try {
            PermissionGroupInfo groupInfo =
                    mPackageManager.getPermissionGroupInfo(Manifest.permission_group.LOCATION,
                            PackageManager.GET_META_DATA);
            listLabel = groupInfo.loadLabel(mPackageManager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (listLabel != null && listDesc != null) {
            message.append(listLabel);
            message.append(":\n");
            message.append(listDesc);
            message.append("\n");
        }
        setMessage(message);

        // A single OK button; this type reads nothing from the Bundle.
        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok),
                mListener);
    }

    /**
     * Create a dialog for draw over other apps function.
     */
    private void  createDrawOverOtherAppsDialog() {
        this.setTitle(R.string.xl_server_setup_strings_dialog_allow_notification_access_title_txt);
        this.setMessage(getContext()
                .getString(R.string.xl_client_strings_device_settings_draw_over_apps_dialog_message_txt));
        this.setButton(BUTTON_POSITIVE, getContext()
                .getString(R.string.xl_server_setup_strings_dialog_allow_notification_access_button_txt), mListener);
    }

    /**
     * A builder class for XperiaLinkDialog. This can use multiple types of dialog.
     */
    static class Builder {
        /**
         * Member fields.
         */
        private final int mmType;
        /**
         * Type and context are fixed at construction; the other fields stay null unless set, and
         * create passes them on unchanged.
         */
        private final Context mmContext;
        private DialogInterface.OnClickListener mmClickListener = null;
        private Bitmap mmBitmap = null;
        private View.OnClickListener mmViewClickListener = null;
        private Bundle mmBundle = null;

        /**
         * Constructor with parameters.
         *
         * @param type the dialog type.
         * @param context the instance of {@link Context}.
         */
        Builder(final int type, final Context context) {
            this.mmType = type;
            this.mmContext = context;
        }

        /**
         * Creates the dialog.
         *
         * @return the instance of {@link XperiaLinkDialog}.
         */
        XperiaLinkDialog create() {
            // Each call constructs a new dialog from the current field values, so one builder can
            // produce several dialogs; their content is filled in only when each one's onCreate
            // runs.
            XperiaLinkDialog dialog = new XperiaLinkDialog(mmType, mmContext, mmClickListener,
                    mmBitmap, mmViewClickListener, mmBundle);
            return dialog;
        }

        /**
         * Sets the on click listener.
         *
         * @param listener the instance of {@link DialogInterface.OnClickListener}
         * @return the instance of {@link Builder}.
         */
        Builder setOnClickListener(final DialogInterface.OnClickListener listener) {
            this.mmClickListener = listener;
            // Returns this so that the setters can be chained.
            return this;
        }

        /**
         * Sets the bitmap.
         *
         * @param bitmap the bitmap for the QR-code.
         * @return the instance of {@link Builder}
         */
        Builder setBitmap(final Bitmap bitmap) {
            // Only the QR code type reads the bitmap.
            this.mmBitmap = bitmap;
            return this;
        }

        /**
         * Sets the on view click listener.
         *
         * @param listener ther instance of {@link View.OnClickListener}
         * @return the instance of {@link Builder}.
         */
        Builder setOnViewClickListener(final View.OnClickListener listener) {
            // Only the QR code type uses this listener, attaching it to its image.
            this.mmViewClickListener = listener;
            return this;
        }

        /**
         * Sets the bundle.
         *
         * @param bundle the instance of {@link Bundle}
         * @return the instance of {@link Builder}.
         */
        Builder setBundle(final Bundle bundle) {
            // Stored by reference; the types that read extras need this to be set before create.
            this.mmBundle = bundle;
            return this;
        }
    }

}
