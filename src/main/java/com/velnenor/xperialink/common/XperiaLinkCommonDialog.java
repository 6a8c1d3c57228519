/*
 * Builds one AlertDialog of several kinds, chosen by an integer type: renaming a connection,
 * license info, a terms-of-use disclaimer, app mode selection and mode change confirmation. The
 * nested Builder collects the context, type, connection name and two listeners, and create passes
 * them to the constructor, which only stores them. In onCreate, one create method per type sets
 * the title, view, message and buttons before super.onCreate runs. Every dialog button reports to
 * the same DialogInterface listener, and the mode selection rows report to the View listener.
 */
package com.velnenor.xperialink.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velnenor.xperialink.R;

public class XperiaLinkCommonDialog extends AlertDialog {
    private static final String SUB_TAG = "[XperiaLinkCommonDialog] ";

    /**
     * Type codes compared in onCreate; any other value sets no title, view or buttons, leaving a
     * bare dialog.
     */
    public static final int TYPE_RENAMING_DIALOG = 256;
    public static final int TYPE_LICENSE_DIALOG = 257;
    public static final int TYPE_ABOUT_LEGAL_DISCLAIMER_DIALOG = 259;
    public static final int TYPE_APP_MODE_SELECTION_DIALOG = 260;
    public static final int TYPE_APP_MODE_CHANGE_CONFIRMATION_DIALOG = 261;

    /**
     * Fixed at construction, read in onCreate to pick the content, and exposed through getType.
     */
    private final int mType;
    /**
     * Receives clicks from every button the create methods add; its which argument tells
     * BUTTON_POSITIVE from BUTTON_NEGATIVE.
     */
    private DialogInterface.OnClickListener mListener;
    /**
     * Starting text for the renaming dialog; for that type it must be non-null, since its length
     * is read both in onCreate and in createRenamingEditDialog.
     */
    private String mConnectionName = null;
    /**
     * Attached to the client mode row always, and to the server mode row only when that row stays
     * enabled; other types never use it.
     */
    private View.OnClickListener mViewClickListener;

    /**
     * Package-private, so code outside the package gets instances from Builder.create; no views
     * exist yet, they are built in onCreate.
     */
    XperiaLinkCommonDialog(Context context, DialogInterface.OnClickListener clickListener,
            int type, String name, View.OnClickListener viewClickListener) {
        super(context);

        XlLog.d(SUB_TAG, "Constructor");
        mListener = clickListener;
        mType = type;
        mConnectionName = name;
        mViewClickListener = viewClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreate: " + mType);
        // The setters run before super.onCreate because AlertDialog builds its layout from the
        // title, message, view and buttons already set.
        if (mType == TYPE_RENAMING_DIALOG) {
            createRenamingEditDialog();
        } else if (mType == TYPE_LICENSE_DIALOG) {
            createLicenseDialog();
        } else if (mType == TYPE_ABOUT_LEGAL_DISCLAIMER_DIALOG) {
            createAboutLegalDisclaimerDialog();
        } else if (mType == TYPE_APP_MODE_SELECTION_DIALOG) {
            createAppModeSelectDialog();
        } else if (mType == TYPE_APP_MODE_CHANGE_CONFIRMATION_DIALOG) {
            createAppModeChangeDialog();
        }
        super.onCreate(savedInstanceState);
        // getButton returns a button only after super.onCreate has built the views, so an empty
        // starting name opens with OK disabled from here; the watcher only reacts to later edits.
        if (mType == TYPE_RENAMING_DIALOG && mConnectionName.length() == 0) {
            getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    public int getType() {
        return mType;
    }

    private void createRenamingEditDialog() {
        setTitle(R.string.xl_common_setup_strings_dialog_naming_connection_title_txt);
        setButton(DialogInterface.BUTTON_POSITIVE,
                getContext().getString(android.R.string.ok), mListener);
        setButton(DialogInterface.BUTTON_NEGATIVE,
                getContext().getString(android.R.string.cancel), mListener);

        View layout = View.inflate(getContext(), R.layout.common_connection_rename_dialog, null);
        setView(layout);
        EditText editText = (EditText)layout.findViewById(
                R.id.rename_connection_dialog_body);
        // Prefills the current name and puts the cursor after its last character, e.g. a
        // 6-character name places it at index 6.
        editText.setText(mConnectionName);
        editText.setSelection(mConnectionName.length());
        // Keeps OK enabled only while the field holds at least one character: clearing it disables
        // OK and typing one character restores it.
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                XlLog.d(SUB_TAG, "afterTextChanged: " + s + " length: " + s.length());
                if (s.length() > 0) {
                    getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Replaces any existing filters with ConnectionNameFilter alone; because setText ran
        // before this, the prefilled name is not passed through the filter, only later edits are.
        editText.setFilters(new InputFilter[] {
            new ConnectionNameFilter()
        });
    }

    /**
     * License dialog: title, inflated layout and a single close button that reports to mListener
     * as BUTTON_POSITIVE.
     */
    private void createLicenseDialog() {
        setTitle(R.string.xl_common_settings_strings_dialog_app_info_title_txt);
        setView(View.inflate(getContext(), R.layout.common_license_dialog, null));
        setButton(DialogInterface.BUTTON_POSITIVE,
                getContext().getString(R.string.xl_server_setup_strings_dialog_instructions_close_btn_txt),
                mListener);
    }

    private void createAboutLegalDisclaimerDialog() {
        setTitle(R.string.xl_common_strings_op_terms_of_use_txt);
        View position = View.inflate(getContext(), R.layout.legal_disclaimer_scrollview, null);
        TextView mTextView = (TextView) position.findViewById(R.id.terms_textView);
        mTextView.setText(getContext().getString(R.string.xl_common_strings_disclaimer_screen_data_charge_txt));
        // The shared disclaimer layout carries a checkbox that this dialog hides, leaving only the
        // data charge text and the link.
        CheckBox checkBox = (CheckBox) position.findViewById(R.id.checkbox);
        checkBox.setVisibility(View.GONE);

        // The terms-of-use title becomes a link: a URLSpan covers the whole string, from 0 to its
        // length, and is appended after any text the view already holds.
        SpannableString ss = new SpannableString(getContext().getString(
                R.string.xl_common_strings_op_terms_of_use_txt));
        ss.setSpan(new URLSpan("http://www.vendor.example/terms-of-use-applications"),
                0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView txtview = (TextView) position.findViewById(R.id.terms_consent_textView);
        txtview.append(ss);
        // Without LinkMovementMethod the span would be drawn but taps would not open it; the link
        // colour follows the theme accent.
        txtview.setMovementMethod(LinkMovementMethod.getInstance());
        txtview.setLinkTextColor(ThemeColorUtil.getAccentColor(getContext()));

        setView(position);
        setButton(DialogInterface.BUTTON_POSITIVE,
                getContext().getString(android.R.string.ok), mListener);
    }

    private void createAppModeSelectDialog() {
        setTitle(getContext().getString(
            R.string.xl_common_setup_strings_switch_mode_dialog_title_txt));
        setMessage(getContext().getString(
            R.string.xl_common_setup_strings_switch_mode_dialog_description_txt));
        View layout = View.inflate(getContext(), R.layout.common_app_mode_select_dialog, null);
        final LinearLayout serverMode = (LinearLayout)layout.findViewById(
            R.id.server_mode);
        final TextView serverModeTitle = (TextView)layout.findViewById(R.id.server_mode_text);
        final TextView serverModeSummary = (TextView)layout.findViewById(
                R.id.server_mode_summary);
        LinearLayout clientMode = (LinearLayout)layout.findViewById(R.id.client_mode);
        clientMode.setOnClickListener(mViewClickListener);
        // The server row is disabled in two cases, each with its own summary text: isXperia
        // returns false, or isXperia is true but isServerCapable is false. Because isXperia is
        // checked first, its text wins when both are false. Only when both pass does the row get
        // mViewClickListener.
        if (!XperiaLinkUtility.isXperia(getContext())) {
            // Disabling the radio button, title and summary greys the row out, and
            // setClickable(false) keeps the row from taking clicks.
            serverMode.setClickable(false);
            RadioButton radio = (RadioButton)layout.findViewById(R.id.server_mode_radio_button);
            radio.setEnabled(false);
            serverModeTitle.setEnabled(false);
            serverModeSummary.setText(getContext().getString(
                R.string.xl_common_setup_strings_switch_mode_dialog_server_other_products_second_row_txt));
            serverModeSummary.setEnabled(false);
        } else if (!XperiaLinkUtility.isServerCapable(getContext())) {
            serverMode.setClickable(false);
            RadioButton radio = (RadioButton)layout.findViewById(R.id.server_mode_radio_button);
            radio.setEnabled(false);
            serverModeTitle.setEnabled(false);
            serverModeSummary.setText(getContext().getString(
                R.string.xl_common_setup_strings_switch_mode_dialog_server_not_supported_second_row_txt));
            serverModeSummary.setEnabled(false);
        } else {
            serverMode.setOnClickListener(mViewClickListener);
        }
        setView(layout);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(
                android.R.string.ok), mListener);
        setButton(DialogInterface.BUTTON_NEGATIVE,
                    getContext().getString(android.R.string.cancel), mListener);
    }

    /**
     * Confirmation dialog: title and message only, with OK and Cancel both routed to mListener.
     */
    private void createAppModeChangeDialog() {
        setTitle(getContext().getResources().getString(
            R.string.xl_common_setup_strings_switch_mode_confirmation_dialog_title_txt));
        setMessage(getContext().getResources().getString(
            R.string.xl_common_setup_strings_switch_mode_confirmation_dialog_description_txt));
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(
                android.R.string.ok), mListener);
        setButton(DialogInterface.BUTTON_NEGATIVE,
                    getContext().getString(android.R.string.cancel), mListener);
    }

    /**
     * Holds the values for one dialog. The name and both listeners default to null, so a renaming
     * dialog needs setConnectionName before create.
     */
    public static class Builder {
        private final Context mmContext;
        private final int mmType;
        private String mmConnectionName = null;
        private DialogInterface.OnClickListener mmClickListener = null;
        private View.OnClickListener mmViewClickListener = null;

        public Builder(Context context, int type) {
            mmContext = context;
            mmType = type;
        }

        /**
         * Each call makes a new dialog from the current values, so one Builder can produce several
         * dialogs.
         */
        public XperiaLinkCommonDialog create() {
            return new XperiaLinkCommonDialog(mmContext, mmClickListener,
                mmType, mmConnectionName, mmViewClickListener);
        }

        /**
         * Each setter stores its value and returns this so calls can be chained before create.
         */
        public Builder setOnClickListener(DialogInterface.OnClickListener listener) {
            mmClickListener = listener;
            return this;
        }

        public Builder setOnViewClickListener(View.OnClickListener listener) {
            mmViewClickListener = listener;
            return this;
        }

        public Builder setConnectionName(String name) {
            mmConnectionName = name;
            return this;
        }
    }

}
