/*
 * Shows an About screen whose list holds two rows, a terms-of-use entry and an app-info entry, and
 * opens a dialog for the tapped row. onCreate fills the list through AboutListAdapter and attaches
 * the click listener. The listener maps row position 0 to showDialog(14) and position 1 to
 * showDialog(5), and onCreateDialog builds an XperiaLinkDialog with that same id. A button press
 * in either dialog goes through DialogClickListener to hideCurrentDialog. Both the back key and
 * the action bar's up button start SettingsActivity and finish this screen.
 */
package com.velnenor.xperialink.client;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

/**
 * Class for About Activity.
 */
public class XperiaLinkAboutActivity extends Activity {

    private static final String SUB_TAG = "[" + XperiaLinkAboutActivity.class.getSimpleName()
            + "] ";

    /**
     * These positions are compared in the click listener and follow the order of strings in
     * AboutListAdapter.mItems, so position 0 is the terms-of-use text and position 1 the app-info
     * text.
     */
    private static int ABOUT_TERMS_OF_USE = 0;

    private static int ABOUT_LEGAL = 1;

    /**
     * Holds the dialog last built by onCreateDialog; hideCurrentDialog sets it back to null.
     */
    private XperiaLinkDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.legal_disclaimer_about);

        // The adapter is created after super.onCreate, so the getString calls in its field
        // initializer run on an attached Context.
        AboutListAdapter listAdapter = new AboutListAdapter();

        ListView mAboutList = (ListView)findViewById(R.id.about_legal_disclaimer_list);
        mAboutList.setAdapter(listAdapter);
        mAboutList.setOnItemClickListener(mOnItemClickAboutListListener);
        try {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (NoSuchMethodError e) {
            // Ignored: no action bar available.
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        XlLog.d(SUB_TAG, "onOptionsItemSelected : " + item.getItemId());

        // Up navigation launches SettingsActivity explicitly and finishes this screen; other item
        // ids only fall through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        XlLog.d(SUB_TAG, "onBackPressed");
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

    /**
     * @brief click listener
     */
    private AdapterView.OnItemClickListener mOnItemClickAboutListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent,
                final View view, int position, long id) {
            XlLog.d(SUB_TAG, "onItemClick:" + position);

            // Positions other than 0 and 1 open nothing.
            if (position == ABOUT_TERMS_OF_USE) {
                showDialog(14);
            } else if (position == ABOUT_LEGAL) {
                showDialog(5);
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(final int id,
            final Bundle args) {
        XlLog.d(SUB_TAG, "onCreateDialog : " + id);

        // The id given to showDialog is passed unchanged as the builder's first argument, and both
        // branches attach a fresh DialogClickListener. For any other id, mDialog keeps its
        // previous value, which is null until one of the two branches has run.
        if (id == 14) {
            DialogInterface.OnClickListener listener = new DialogClickListener();
            XperiaLinkDialog.Builder builder = new XperiaLinkDialog.Builder(14, this);

            builder.setOnClickListener(listener);

            mDialog = builder.create();

        } else if (id == 5) {
            DialogInterface.OnClickListener listener = new DialogClickListener();
            XperiaLinkDialog.Builder builder = new XperiaLinkDialog.Builder(5, this);

            mDialog = builder.setOnClickListener(listener).create();
        }

        return mDialog;
    }

    /**
     * @brief Clears the current dialog and removes the legal dialog.
     */
    private void hideCurrentDialog() {
        XlLog.d(SUB_TAG, "hideCurrentDialog");

        if (mDialog != null) {
            mDialog = null;
        }

        // removeDialog drops the managed dialog cached under id 5, so the next showDialog(5) calls
        // onCreateDialog again instead of reusing the old instance.
        removeDialog(5);
    }

    class DialogClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {

            hideCurrentDialog();
        }
    }

    private class AboutListAdapter extends BaseAdapter {

        /**
         * The array is built when the adapter is constructed; its two entries give getCount its
         * value of 2.
         */
        String[] mItems = {
                getString(R.string.xl_client_strings_op_terms_of_use_txt),
                getString(R.string.xl_client_strings_op_app_info_txt) };

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Object getItem(
                final int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(
                final int position) {
            // Every row reports id 0; clicks are told apart by position, not by this id.
            return 0;
        }

        @Override
        public View getView(
                final int position,
                final View convertView,
                final ViewGroup parent) {
            XlLog.d(SUB_TAG, "[AboutListAdapter] getView : " + position + ":" + convertView);

            TextView textView;
            View view;

            // A recycled row is reused only when its view id equals the requested position;
            // otherwise a new row is inflated and its title is set from mItems[position].
            if (convertView != null && convertView.getId() == position) {
                view = convertView;
            } else {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.legal_disclaimer_about_preference, null);

                textView = (TextView)view.findViewById(R.id.about_preference_title);
                textView.setText(mItems[position]);

            }
            return view;
        }
    }
}
