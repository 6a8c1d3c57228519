/*
 * Shows a two-row list whose rows open either the terms-of-use dialog or the app-info dialog.
 * AboutListAdapter supplies the row labels, and the item click listener maps row position 0 or 1
 * to a dialog id. onCreateDialog then builds that dialog and keeps it in mDialog. Any button press
 * runs hideCurrentDialog, which clears that reference and removes the managed legal dialog. Both
 * the up icon and the back key open SettingsActivity and finish this activity.
 */
package com.velnenor.xperialink.server;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;

public class XperiaLinkAboutActivity extends Activity {
    private static final String SUB_TAG = "["
            + XperiaLinkAboutActivity.class.getSimpleName() + "] ";

    /**
     * These row positions match the order of mItems in the adapter, so reordering one requires
     * reordering the other.
     */
    private static int ABOUT_TERMS_OF_USE = 0;
    private static int ABOUT_LEGAL = 1;

    /**
     * Each id is passed to showDialog and also to the builder as the dialog's type.
     */
    private static final int DIALOG_ABOUT_TERMS_OF_USE = 18;
    private static final int DIALOG_ABOUT_LEGAL = 9;

    /** mDialog is retained in order to be shown and cleared. */
    private XperiaLinkDialog mDialog = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.legal_disclaimer_about);

        AboutListAdapter listAdapter = new AboutListAdapter();
        ListView list = (ListView) findViewById(R.id.about_legal_disclaimer_list);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(mOnItemClickAboutListListener);

        // On platforms without getActionBar, the NoSuchMethodError is caught and the activity runs
        // without the up button.
        try {
            ActionBar actionBar = getActionBar(); // API Level 11
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (NoSuchMethodError e) {
            //getActionBar() not support
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        XlLog.d(SUB_TAG, "onOptionsItemSelected : " + item.getItemId());
        switch (item.getItemId()) {
            // With no break after finish, control falls through to default and then on to the base
            // class handling.
            case android.R.id.home:
                // The icon selected
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                finish();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back key
        XlLog.d(SUB_TAG, "onBackPressed");
        // Back explicitly starts SettingsActivity and finishes this activity, rather than relying
        // on whatever is on the back stack.
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {
        XlLog.d(SUB_TAG, "onCreateDialog : " + id);
        // Each builder gets the same id as its type and a new DialogClickListener. For any other
        // id, mDialog is returned unchanged.
        if (id == DIALOG_ABOUT_TERMS_OF_USE) {
            DialogClickListener dialogClickListener = new DialogClickListener();
            XperiaLinkDialog.Builder builder = new XperiaLinkDialog.Builder(this,
                    DIALOG_ABOUT_TERMS_OF_USE);
            builder.setOnClickListener(dialogClickListener);
            mDialog = builder.create();
        } else if (id == DIALOG_ABOUT_LEGAL) {
            DialogClickListener dialogClickListener = new DialogClickListener();
            XperiaLinkDialog.Builder builder = new XperiaLinkDialog.Builder(this,
                    DIALOG_ABOUT_LEGAL);
            mDialog = builder.setOnClickListener(dialogClickListener).create();
        }
        return mDialog;
    }

    private void hideCurrentDialog() {
        XlLog.d(SUB_TAG, "hideCurrentDialog");
        // Clearing the reference lets a later onCreateDialog store its own dialog.
        if (mDialog != null) {
            mDialog = null;
        }
        // Clear current visible legal dialog
        removeDialog(DIALOG_ABOUT_LEGAL);
    }

    /** Dialog button click listener. */
    class DialogClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialog, final int buttonId) {
            // Any button, whatever its id, runs the same cleanup.
            hideCurrentDialog();
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickAboutListListener
                                    = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            XlLog.d(SUB_TAG, "onItemClick:" + position);

            // Position 0 opens the terms-of-use dialog and position 1 opens the legal dialog. Any
            // other position does nothing.
            if (position == ABOUT_TERMS_OF_USE) {
                showDialog(DIALOG_ABOUT_TERMS_OF_USE);
            } else if (position == ABOUT_LEGAL) {
                showDialog(DIALOG_ABOUT_LEGAL);
            }
        }

    };

    /**
     * Show the About List for Legal and Terms
     */
    private class AboutListAdapter extends BaseAdapter {
        /**
         * The array order fixes row positions 0 and 1, which the click listener relies on.
         * getString works here because the adapter is created in onCreate, after the activity is
         * attached.
         */
        String[] mItems = {getString(R.string.xl_server_strings_op_terms_of_use_txt),
                getString(R.string.xl_server_strings_op_app_info_txt)};

        public View getView(int pos, View view, ViewGroup parent) {

            XlLog.d(SUB_TAG, "[AboutListAdapter] getView : " + pos + ":" + view);

            // A recycled view is reused only when its id equals the position. Otherwise a new row
            // is inflated with no parent and labelled from mItems[pos].
            if (view == null || view.getId() != pos) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.legal_disclaimer_about_preference, null);
                TextView text = (TextView) view.findViewById(R.id.about_preference_title);
                text.setText(mItems[pos]);
            }

            return view;
        }

        // Number of items in the item list
        public int getCount() {
           // This is always 2, one entry for each label in mItems.
           return mItems.length;
        }

        public Object getItem(int position) {
           return mItems[position];
        }

        public long getItemId(int position) {
          // Every row reports id 0, so the click listener goes by position only.
          return 0;
        }
     }
}
