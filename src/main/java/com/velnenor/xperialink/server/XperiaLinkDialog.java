/*
 * Builds an AlertDialog whose title, message, custom view and buttons depend on an integer type
 * fixed at construction. The Builder collects the context, type, click listener and argument
 * Bundle. onCreate then sends the type to one create method, which reads the Bundle and fills the
 * dialog before AlertDialog lays it out. Every button reports to the one listener, which tells
 * buttons apart by the index it receives. The getters hand back the type and Bundle so a caller
 * can see what the dialog was built from.
 */
package com.velnenor.xperialink.server;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.ThemeColorUtil;
import com.velnenor.xperialink.common.XlLog;

/**
 * Content is built once, in onCreate, from mType and mBundle. No setter exists for either after
 * construction, so a different dialog needs a new instance.
 */
class XperiaLinkDialog extends AlertDialog {

    /**
     * Prefix put before every log line from this class so its output can be picked out.
     */
    private static final String SUB_TAG = "[XperiaLinkDialog] ";

    // When adding new type constant, please add it to XperiaLinkDialogFragment#onCreateDialog() also.

    /** Dialog type: TYPE_ERROR_DIALOG. **/
    static final int TYPE_ERROR_DIALOG = 0;
    /** Dialog type: TYPE_INSTRUCTIONS_DIALOG. **/
    static final int TYPE_INSTRUCTIONS_DIALOG = 1;
    /** Dialog type: TYPE_SETUP_COMPLETE_DIALOG. **/
    static final int TYPE_SETUP_COMPLETE_DIALOG = 2;
    /** Dialog type: TYPE_MAX_REGISTERED_DEVICES_DIALOG. **/
    static final int TYPE_MAX_REGISTERED_DEVICES_DIALOG = 3;
    /** Dialog type: TYPE_DELETE_DIALOG. **/
    static final int TYPE_DELETE_DIALOG = 4;
    /** Dialog type: TYPE_PROGRESS_DIALOG. **/
    static final int TYPE_PROGRESS_DIALOG = 5;
    /** Dialog type: TYPE_TETHERING_WARNING_DIALOG. **/
    static final int TYPE_TETHERING_WARNING_DIALOG = 6;
    /** Dialog type: TYPE_NOT_SUPPORTED_DIALOG. **/
    static final int TYPE_NOT_SUPPORTED_DIALOG = 7;
    /** Dialog type: TYPE_DISCONNECT_PROGRESS_DIALOG. **/
    static final int TYPE_DISCONNECT_PROGRESS_DIALOG = 8;

    /** Dialog type: TYPE_NOTIFICATION_ACCESS_CHECK_DIALOG. **/
    static final int TYPE_NOTIFICATION_ACCESS_CHECK_DIALOG = 9;
    /** Dialog type: TYPE_WRITE_SETTINGS_PERMISSION_DIALOG. **/
    static final int TYPE_WRITE_SETTINGS_PERMISSION_DIALOG = 10;
    /** Dialog type: TYPE_CAMERA_PERMISSION_DIALOG. **/
    static final int TYPE_CAMERA_PERMISSION_DIALOG = 11;
    /** Dialog type: TYPE_SMS_PERMISSION_DIALOG */
    static final int TYPE_SMS_PERMISSION_DIALOG = 12;
    /** Dialog type: TYPE_CALL_PERMISSION_DIALOG */
    static final int TYPE_CALL_PERMISSION_DIALOG = 13;
    /** Dialog type: TYPE_LOCATION_PERMISSION_DIALOG */
    static final int TYPE_LOCATION_PERMISSION_DIALOG = 14;
    /** Dialog type: TYPE_EXPLAIN_LOCATION_PERMISSION_DIALOG */
    static final int TYPE_EXPLAIN_LOCATION_PERMISSION_DIALOG = 15;
    /** Dialog type: TYPE_EXPLAIN_CONTACT_PERMISSION_DIALOG */
    static final int TYPE_EXPLAIN_CONTACT_PERMISSION_DIALOG = 16;

    /**
     * String resource id for the error title, read with getInt by createErrorDialog. A stored
     * value of -1 leaves the dialog without a title.
     */
    static final String EXTRA_ERROR_TITLE_ID = "extra_error_title_id";
    /**
     * String resource id for the error message. It is passed straight to getString, so it must
     * name an existing string resource.
     */
    static final String EXTRA_ERROR_MSG_ID = "extra_error_msg_id";
    /**
     * Parcelable XperiaLinkService.ConnectionInfo. It must be present for the setup-complete type,
     * since that type reads the client version and feature flags from it directly.
     */
    static final String EXTRA_SETUP_COMPLETE_CONN_INFO = "extra_setup_complete_conn_info";
    /**
     * Boolean flag. When it is false or absent, the runtime permission dialog adds a second body
     * paragraph after the list of groups.
     */
    static final String EXTRA_PERMISSION_DIALOG_RATIONALE = "extra_permission_dialog_rationale";
    static final String EXTRA_REQUEST_PERMISSION = "extra_request_permission";

    /**
     * Selects the create method that onCreate runs, and is also what getType reports.
     */
    private final int mType;
    /**
     * Taken from the constructor's context and used only to load permission group labels.
     */
    private PackageManager mPackageManager = null;
    /**
     * One listener shared by every button the create methods add. It gets the button index, such
     * as BUTTON_POSITIVE or BUTTON_NEGATIVE, to tell them apart.
     */
    private DialogInterface.OnClickListener mListener;
    /**
     * Stays null unless the Builder was given a Bundle. The error, setup-complete and runtime
     * permission types read it, so it must be set for them.
     */
    private Bundle mBundle = null;

    /**
     * Only stores its arguments. Nothing is inflated or set until onCreate runs.
     */
    XperiaLinkDialog(Context context, DialogInterface.OnClickListener listener, int dialogType, Bundle bundle) {
        super(context);
        XlLog.d(SUB_TAG, "Constructor");
        mListener = listener;
        mType = dialogType;
        mPackageManager = context.getPackageManager();
        mBundle = bundle;
    }

    /**
     * Each create method runs before super.onCreate so the title, message, view and buttons are
     * already set when AlertDialog installs its layout. Types with no branch here, such as both
     * progress types, reach super.onCreate with nothing set.
     */
    @Override
    protected void onCreate(Bundle savedInstaceState) {
        XlLog.d(SUB_TAG, "onCreate: " + mType);

        if (mType == TYPE_ERROR_DIALOG) {
            createErrorDialog();
        } else if (mType == TYPE_INSTRUCTIONS_DIALOG) {
            createInstructionsDialog();
        } else if (mType == TYPE_SETUP_COMPLETE_DIALOG) {
            createSetupCompleteDialog();
        } else if (mType == TYPE_TETHERING_WARNING_DIALOG) {
            createTetheringWarningDialog();
        } else if (mType == TYPE_MAX_REGISTERED_DEVICES_DIALOG) {
            createMaxRegisteredDevicesDialog();
        } else if (mType == TYPE_DELETE_DIALOG) {
            createDeleteDialog();
        } else if (mType == TYPE_NOT_SUPPORTED_DIALOG) {
            createNotSupportedDialog();
        } else if (mType == TYPE_NOTIFICATION_ACCESS_CHECK_DIALOG) {
            createAppNotificationAccessCheckDialog();
        } else if (mType == TYPE_WRITE_SETTINGS_PERMISSION_DIALOG) {
            createWriteSettingsPermissionDialog();
        } else if (mType == TYPE_CAMERA_PERMISSION_DIALOG) {
            createCameraPermissionDialog();
        } else if (mType == TYPE_SMS_PERMISSION_DIALOG) {
            createSmsPermissionDialog();
        } else if (mType == TYPE_CALL_PERMISSION_DIALOG) {
            createCallPermissionDialog();
        } else if (mType == TYPE_LOCATION_PERMISSION_DIALOG) {
            createLocationPermissionDialog();
        } else if (mType == TYPE_EXPLAIN_LOCATION_PERMISSION_DIALOG) {
            createExplainLocationPermissionDialog();
        } else if (mType == TYPE_EXPLAIN_CONTACT_PERMISSION_DIALOG) {
            createExplainContactPermissionDialog();
        }
        super.onCreate(savedInstaceState);
    }

    public int getType() {
        return mType;
    }

    /**
     * Reads the connection info back out of the Bundle, so the Bundle must have been set.
     */
    public XperiaLinkService.ConnectionInfo getConnectionInfo() {
        return (XperiaLinkService.ConnectionInfo) mBundle.getParcelable(EXTRA_SETUP_COMPLETE_CONN_INFO);
    }

    /**
     * Returns the very Bundle the dialog was built with, not a copy.
     */
    public Bundle getBundle() {
        return mBundle;
    }

    /**
     * Shows a message given by resource id with a single close button. The title appears only when
     * its stored id is not -1.
     */
    private void createErrorDialog() {
        // Read saved values  from bundle
        int titleId = mBundle.getInt(EXTRA_ERROR_TITLE_ID);
        int msgId = mBundle.getInt(EXTRA_ERROR_MSG_ID);
        if (titleId != -1) {
            setTitle(titleId);
        }
        setMessage(getContext().getString(msgId));
        String close = getContext().getString(R.string.xl_server_setup_strings_dialog_instructions_close_btn_txt);
        setButton(BUTTON_POSITIVE, close, mListener);
    }

    /**
     * Uses a fixed title, an inflated layout that holds a link, and a close button.
     */
    private void createInstructionsDialog() {
        setTitle(R.string.xl_server_setup_strings_dialog_instructions_title_txt);
        View instructionView = View.inflate(getContext(), R.layout.server_instructions_dialog, null);
        setView(instructionView);
        TextView hyperLinkTextView = (TextView) instructionView.findViewById(R.id.setup_instructions_hyper_text);
        // If the layout has no link TextView, the dialog still shows, just without the link.
        if (hyperLinkTextView != null) {
            SpannableString destUrl = new SpannableString(getContext().getResources().
                    getString(R.string.xl_server_setup_strings_dialog_instructions_url_txt));
            // The span runs from 0 to the full length, so the whole text is one link.
            destUrl.setSpan(new URLSpan("https://play.google.com/store/apps/details?id=com.velnenor.xperialink"),
                    0, destUrl.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            hyperLinkTextView.setText(destUrl);
            // Without LinkMovementMethod the TextView would draw the span but ignore taps on it.
            hyperLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // The link takes the theme's accent colour instead of the default link colour.
            hyperLinkTextView.setLinkTextColor(ThemeColorUtil.getAccentColor(getContext()));
        }
        String close = getContext().getString(R.string.xl_server_setup_strings_dialog_instructions_close_btn_txt);
        setButton(BUTTON_POSITIVE, close, mListener);
    }

    /**
     * Chooses one of three bodies. A client that reports version 0 gets the old-client message.
     * Otherwise SDK M or later gets a plain message. Below M the dialog gets a message plus a
     * checkbox layout. All three cases end with one OK button.
     */
    private void createSetupCompleteDialog() {
        setTitle(R.string.xl_server_setup_strings_dialog_setup_complete_title_txt);
        XperiaLinkService.ConnectionInfo connInfo = (XperiaLinkService.ConnectionInfo) mBundle.getParcelable(EXTRA_SETUP_COMPLETE_CONN_INFO);
        // Version 0 means the client sent no version. Because this test comes first, such a client
        // gets the old-client message even on M and later.
        if (connInfo.getXperiaLinkVersion() == 0) {
            // Old client that does not report its version information
            setMessage(getContext().getString(
                    R.string.xl_server_setup_strings_dialog_setup_complete_message_client_ver_old_txt));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setMessage(getContext().getString(
                    R.string.xl_server_setup_strings_setup_completed_for_m_dialog_message_txt));
        } else {
            // Below M the checkbox layout is adjusted to the features both sides support and is
            // then shown under the message.
            View view = View.inflate(getContext(), R.layout.server_setup_complete_dialog, null);
            setMessage(getContext().getString(R.string.xl_server_setup_strings_dialog_setup_complete_message_txt));

            // Check if the device does not support SMS but support Call.
            if (!(XperiaLinkUtility.smsSupported(getContext())) && XperiaLinkUtility.callSupported(getContext())) {
                CheckBox callCheckBox = (CheckBox) view.findViewById(R.id.setup_complete_dialog_check_box);
                callCheckBox.setText(getContext().getString(R.string.xl_server_setup_strings_dialog_setup_complete_allow_call_checkbox_msg_txt));
            }

            // If either of the server or the client does not support screen mirroring.
            if (!(com.velnenor.xperialink.common.XperiaLinkUtility.screenMirroringSupported(getContext(), 0)) || !connInfo.isClientScreenMirroringSupported()) {
                CheckBox screenMirroringCheckBox = (CheckBox)view.findViewById(R.id.setup_complete_dialog_screen_mirroring_check_box);
                screenMirroringCheckBox.setVisibility(View.GONE);
            }

            // If either of the server or the client does not support App notification.
            if (!(XperiaLinkUtility.appNotificationsSupported()) || !connInfo.isClientAppNotificationSupported()) {
                CheckBox appNotificationsCheckBox = (CheckBox)view.findViewById(R.id.setup_complete_dialog_app_notifications_check_box);
                appNotificationsCheckBox.setVisibility(View.GONE);
            }

            // The view is attached only after all visibility and text changes are made to it.
            setView(view);
        }
        String positive = getContext().getString(android.R.string.ok);
        setButton(BUTTON_POSITIVE, positive, mListener);
    }

    /**
     * OK and Cancel both go to mListener, which tells them apart by the button index.
     */
    private void createTetheringWarningDialog() {
        setTitle(R.string.xl_server_setup_strings_dialog_tethering_cation_title_txt);
        String positive = getContext().getString(android.R.string.ok);
        setButton(BUTTON_POSITIVE, positive, mListener);
        String cancel = getContext().getString(android.R.string.cancel);
        setButton(BUTTON_NEGATIVE, cancel, mListener);
        View detailView = View.inflate(getContext(), R.layout.server_tethering_warning_dialog, null);
        setView(detailView);
        TextView detailLinkTextView = (TextView) detailView.findViewById(R.id.setup_tethering_warning_dialog_details_link_text);
        if (detailLinkTextView != null) {
            // getText keeps any styling in the string resource, which getString would drop.
            SpannableString detailLink = new SpannableString(getContext().getResources().
                    getText(R.string.xl_server_setup_strings_dialog_tethering_warning_link_txt));
            String url = getContext().getResources().getString(R.string.tethering_warning_attention_detail_url);
            // Both the link text and its address come from string resources, and the span covers
            // the whole text.
            detailLink.setSpan(new URLSpan(url), 0, detailLink.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            detailLinkTextView.setText(detailLink);
            detailLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
            detailLinkTextView.setLinkTextColor(ThemeColorUtil.getAccentColor(getContext()));
        }
    }

    /**
     * No title is set. The positive button carries the delete label, and Cancel goes to the same
     * listener.
     */
    private void createDeleteDialog() {
        setMessage(getContext().getString(R.string.xl_server_device_settings_strings_dialog_delete_msg_txt));
        String positive = getContext().getString(R.string.xl_server_strings_dialog_btn_delete_txt);
        setButton(BUTTON_POSITIVE, positive, mListener);
        String cancel = getContext().getString(android.R.string.cancel);
        setButton(BUTTON_NEGATIVE, cancel, mListener);
    }

    /**
     * Title, message and a single close button. There is no negative button, so the dialog only
     * informs.
     */
    private void createMaxRegisteredDevicesDialog() {
        setTitle(R.string.xl_server_strings_err_dialog_reached_to_max_title_txt);
        setMessage(getContext().getString(R.string.xl_server_strings_err_dialog_reached_to_max_msg_txt));
        String close = getContext().getString(R.string.xl_server_setup_strings_dialog_instructions_close_btn_txt);
        setButton(BUTTON_POSITIVE, close, mListener);
    }

    /**
     * Sets only a close button; neither title nor message is set here.
     */
    private void createNotSupportedDialog() {
        String close = getContext().getString(R.string.xl_server_setup_strings_dialog_instructions_close_btn_txt);
        setButton(BUTTON_POSITIVE, close, mListener);
    }

    /**
     * The positive button uses its own label. Cancel goes to the same listener with
     * BUTTON_NEGATIVE.
     */
    private void createAppNotificationAccessCheckDialog() {
        setTitle(R.string.xl_server_setup_strings_dialog_allow_notification_access_title_txt);
        setMessage(getContext().getString(R.string.xl_server_setup_strings_dialog_allow_notification_access_message_txt));
        String positive = getContext().getString(R.string.xl_server_setup_strings_dialog_allow_notification_access_button_txt);
        setButton(BUTTON_POSITIVE, positive, mListener);
        String cancel = getContext().getString(android.R.string.cancel);
        setButton(BUTTON_NEGATIVE, cancel, mListener);

    }

    /**
     * Reuses the notification-access title and button text with its own message, and offers only
     * the one positive button.
     */
    private void createWriteSettingsPermissionDialog() {
        setTitle(R.string.xl_server_setup_strings_dialog_allow_notification_access_title_txt);
        setMessage(getContext().getString(R.string.xl_server_setup_strings_write_system_settings_dialog_message_txt));
        String positive = getContext().getString(R.string.xl_server_setup_strings_dialog_allow_notification_access_button_txt);
        setButton(BUTTON_POSITIVE, positive, mListener);
    }

    /**
     * Lists each requested permission group as its label and a reason, in array order, between
     * fixed body texts. Allow and Cancel both report to mListener.
     */
    private void createRuntimePermissionDialog(String[] requestPermissions) {
        // The title string is formatted with the app name inserted.
        setTitle(getContext().getString(R.string.xl_common_strings_permission_runtime_second_dialog_name_txt, getContext().getString(R.string.xl_client_strings_app_name_txt)));

        StringBuffer messageBuffer = new StringBuffer();
        messageBuffer.append(getContext().getString(R.string.xl_common_strings_permission_runtime_second_dialog_body1_txt));
        messageBuffer.append("\n\n");

        // Each group is looked up on its own, so one failure does not stop the others.
        for (String permission : requestPermissions) {
            CharSequence label = null;
            CharSequence description = null;

            try {
                PermissionGroupInfo info = mPackageManager.getPermissionGroupInfo(permission, PackageManager.GET_META_DATA);
                label = info.loadLabel(mPackageManager);

                // The description is picked by group name. A group not listed here keeps a null
                // description and is left out of the message.
                if (permission.equals("android.permission-group.LOCATION")) {
                    description = getContext().getString(R.string.xl_common_strings_permission_runtime_location_dialog_rational_txt);
                } else if (permission.equals("android.permission-group.SMS")) {
                    description = getContext().getString(R.string.xl_server_setup_strings_permission_runtime_sms_dialog_rational_txt);
                } else if (permission.equals("android.permission-group.PHONE")) {
                    description = getContext().getString(R.string.xl_server_setup_strings_permission_runtime_call_dialog_rational_txt);
                } else if (permission.equals("android.permission-group.CONTACTS")) {
                    description = getContext().getString(R.string.xl_server_setup_strings_permission_runtime_contacts_dialog_rational_txt);
                } else if (permission.equals("android.permission-group.CAMERA")) {
                    description = getContext().getString(R.string.xl_server_setup_strings_permission_runtime_camera_dialog_rational_txt);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // A group is shown only when both parts exist. For example, SMS with CONTACTS gives
            // body1, a blank line, then "SMS label:\nreason\n" followed by "Contacts
            // label:\nreason\n".
            if (label != null && description != null) {
                messageBuffer.append(label);
                messageBuffer.append(":\n");
                messageBuffer.append(description);
                messageBuffer.append("\n");
            }
        }

        // A missing key reads as false, so the second body text is added unless the caller stores
        // true.
        if (!mBundle.getBoolean(EXTRA_PERMISSION_DIALOG_RATIONALE)) {
            messageBuffer.append("\n");
            messageBuffer.append(getContext().getString(R.string.xl_common_strings_permission_runtime_second_dialog_body2_txt));
        }
        setMessage(messageBuffer);

        String positive = getContext().getString(R.string.xl_server_setup_strings_dialog_allow_notification_access_button_txt);
        setButton(BUTTON_POSITIVE, positive, mListener);
        String cancel = getContext().getString(android.R.string.cancel);
        setButton(BUTTON_NEGATIVE, cancel, mListener);
    }

    /**
     * A single-group version of the runtime permission dialog. It has a different title and body,
     * no second body text, and only an OK button.
     */
    private void createExplainRuntimePermissionDialog(String requestPermission) {
        setTitle(getContext().getString(R.string.xl_common_strings_permission_runtime_first_dialog_name_txt, getContext().getString(R.string.xl_client_strings_app_name_txt)));

        StringBuffer messageBuffer = new StringBuffer();
        messageBuffer.append(getContext().getString(R.string.xl_common_strings_permission_runtime_first_dialog_body_txt, getContext().getString(R.string.xl_client_strings_app_name_txt)));
        messageBuffer.append("\n\n");

        CharSequence label = null;
        CharSequence description = null;

        // Only LOCATION and CONTACTS have a description here. Any other group gets the body text
        // alone.
        if (requestPermission.equals("android.permission-group.LOCATION")) {
            description = getContext().getString(R.string.xl_common_strings_permission_runtime_location_dialog_rational_txt);
        } else if (requestPermission.equals("android.permission-group.CONTACTS")) {
            description = getContext().getString(R.string.xl_server_setup_strings_permission_runtime_contacts_dialog_rational_txt);
        }

        // The label lookup is separate from the description choice. A failed lookup drops the
        // group line but keeps the body text.
        try {
            PermissionGroupInfo info = mPackageManager.getPermissionGroupInfo(requestPermission, PackageManager.GET_META_DATA);
            label = info.loadLabel(mPackageManager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (label != null && description != null) {
            messageBuffer.append(label);
            messageBuffer.append(":\n");
            messageBuffer.append(description);
            messageBuffer.append("\n");
        }
        setMessage(messageBuffer);

        String positive = getContext().getString(android.R.string.ok);
        setButton(BUTTON_POSITIVE, positive, mListener);
    }

    private void createCameraPermissionDialog() {
        // Passes the single CAMERA group to the shared runtime permission builder.
        createRuntimePermissionDialog(new String[]{"android.permission-group.CAMERA"});
    }

    private void createSmsPermissionDialog() {
        // The SMS dialog also lists contacts. Array order sets line order, so SMS comes first.
        createRuntimePermissionDialog(new String[]{"android.permission-group.SMS", "android.permission-group.CONTACTS"});
    }

    private void createCallPermissionDialog() {
        // The call dialog pairs PHONE with CONTACTS, with PHONE listed first.
        createRuntimePermissionDialog(new String[]{"android.permission-group.PHONE", "android.permission-group.CONTACTS"});
    }

    private void createLocationPermissionDialog() {
        // Passes the single LOCATION group to the shared runtime permission builder.
        createRuntimePermissionDialog(new String[]{"android.permission-group.LOCATION"});
    }

    private void createExplainLocationPermissionDialog() {
        // Uses the single-group explain dialog with LOCATION.
        createExplainRuntimePermissionDialog("android.permission-group.LOCATION");
    }

    private void createExplainContactPermissionDialog() {
        // Uses the single-group explain dialog with CONTACTS.
        createExplainRuntimePermissionDialog("android.permission-group.CONTACTS");
    }

    /**
     * Collects constructor arguments. The listener and Bundle stay null unless set, and the dialog
     * is built only when create is called.
     */
    static class Builder {
        private final Context mmContext;
        private final int mmType;
        private DialogInterface.OnClickListener mmClickListener = null;
        private Bundle mmBundle = null;

        Builder(Context context, int type) {
            mmContext = context;
            mmType = type;
        }

        /**
         * Each call makes a new dialog from the current values.
         */
        XperiaLinkDialog create() {
            return new XperiaLinkDialog(mmContext, mmClickListener, mmType, mmBundle);
        }

        /**
         * Both setters return this so calls can be chained, as
         * XperiaLinkDialogFragment.createDialog does.
         */
        Builder setOnClickListener(DialogInterface.OnClickListener listener) {
            mmClickListener = listener;
            return this;
        }

        Builder setBundle(Bundle bundle) {
            mmBundle = bundle;
            return this;
        }
    }
}
