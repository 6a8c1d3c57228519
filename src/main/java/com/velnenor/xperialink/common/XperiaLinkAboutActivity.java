/*
 * Shows a two-row list: terms of use and app info. Tapping a row clears any earlier dialog and
 * shows dialog 259 or 257 through the managed-dialog calls, where showDialog leads to
 * onCreateDialog and XperiaLinkCommonDialog.Builder. Any button in those dialogs calls
 * hideCurrentDialog, which removes both managed dialogs so the next tap builds a new one. The
 * action bar gets an up button that finishes the activity, and on KitKat and older it is also
 * recolored and its up icon tinted.
 */
package com.velnenor.xperialink.common;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.xperialink.R;

/**
 * XperiaLinkAboutActivity.
 */

public class XperiaLinkAboutActivity extends Activity {
    private static final String SUB_TAG = "[" + XperiaLinkAboutActivity.class.getSimpleName() + "] ";
    /**
     * These are row positions in AboutListAdapter.mItems, so their values must follow the order of
     * that array.
     */
    private static int ABOUT_TERMS_OF_USE = 0;
    private static int ABOUT_LEGAL = 1;

    private XperiaLinkCommonDialog mCommonDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.legal_disclaimer_about);

        AboutListAdapter listAdapter = new AboutListAdapter();
        ListView listview = (ListView) findViewById(R.id.about_legal_disclaimer_list);
        listview.setAdapter(listAdapter);
        listview.setOnItemClickListener(mOnItemClickAboutListListener);

        // Action Bar
        try {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {

                // Add Action Bar UP Button.
                actionBar.setDisplayHomeAsUpEnabled(true);

                // On KitKat and older the bar shows only the title, gets the resolved primary
                // color as its background, and has its up arrow tinted white.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {

                    // Show Only Title
                    actionBar.setDisplayShowHomeEnabled(false);

                    // Set Action Bar Color
                    actionBar.setBackgroundDrawable(new ColorDrawable(ThemeColorUtil.getThemePrimaryColor(getApplicationContext())));

                    // The platform's up-button view is looked up by name; if it cannot be found,
                    // upButton is null and the tint is skipped.
                    int upButtonId = getResources().getIdentifier("android:id/up", null, null);
                    ImageView upButton = (ImageView) findViewById(upButtonId);
                    if (upButton != null) {
                        // SRC_IN keeps the icon's alpha and replaces its color with white.
                        upButton.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        } catch (NoSuchMethodError e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        XlLog.d(SUB_TAG, "onOptionsItemSelected : " + menu.getItemId());

        // Action bar home button
        if (menu.getItemId() == android.R.id.home) {
            // The home (up) button finishes this screen; the superclass result is still returned.
            finish();
        }
        return super.onOptionsItemSelected(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        XlLog.d(SUB_TAG, "onCreateDialog : " + id);
        // The same id goes to the builder; any id other than 259 or 257 returns whatever
        // mCommonDialog already holds.
        if (id == 259) {
            // show Legal terms of use
            DialogClickListener clickListener = new DialogClickListener();
            XperiaLinkCommonDialog.Builder builder = new XperiaLinkCommonDialog.Builder(
                    XperiaLinkAboutActivity.this, 259);
            builder.setOnClickListener(clickListener);
            mCommonDialog = builder.create();
        } else if (id == 257) {
            // show Legal info
            DialogClickListener clickListener = new DialogClickListener();
            XperiaLinkCommonDialog.Builder builder = new XperiaLinkCommonDialog.Builder(
                    XperiaLinkAboutActivity.this, 257);
            builder.setOnClickListener(clickListener);
            mCommonDialog = builder.create();
        }
        return mCommonDialog;
    }

    private void hideCurrentDialog() {
        XlLog.d(SUB_TAG, "hideCurrentDialog");
        if (mCommonDialog != null) {
            mCommonDialog = null;
        }
        // removeDialog throws away the cached managed dialog so onCreateDialog runs again next
        // time; both ids are removed because either one may be active.
        removeDialog(259);
        removeDialog(257);
    }


    /**
     * Custom Listener for the DialogClick.
     */
    class DialogClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            hideCurrentDialog();
        }
    }

    /**
     * Custom list adapter for About List.
     */
    private class AboutListAdapter extends BaseAdapter {

        /**
         * This initializer runs when the adapter is built in onCreate, so getString uses the
         * activity's resources; the order sets the row positions.
         */
        String[] mItems = {
                getString(R.string.xl_common_strings_op_terms_of_use_txt),
                getString(R.string.xl_common_strings_op_app_info_txt) };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            XlLog.d(SUB_TAG, "[AboutListAdapter] getView : " + position + ":" + convertView);

            View view = convertView;

            // A recycled view is reused only when its id equals the position; otherwise a new row
            // is inflated and its title set from mItems.
            if ( convertView == null || convertView.getId() != position ) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.legal_disclaimer_about_preference, null);
                TextView textTitle = (TextView) view.findViewById(R.id.about_preference_title);
                textTitle.setText(mItems[position]);
            }

            return view;
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so clicks are told apart only by position.
            return 0;
        }
    }

    /**
     * Click listener for the about list.
     */
    private AdapterView.OnItemClickListener mOnItemClickAboutListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            XlLog.d(SUB_TAG, "onItemClick:" + position);
            // Any previous dialog is cleared first, so each tap builds its dialog again.
            hideCurrentDialog();

            if (position == ABOUT_TERMS_OF_USE) {
                // TermsOfUse
                showDialog(259);

            } else if (position == ABOUT_LEGAL) {
                // Legal
                showDialog(257);
            }
        }
    };
}
