/*
 * Builds and shows the list of launchable apps whose notification setting is chosen for one paired
 * client. onCreateView records the orientation, starts ShowPackageListTask and inflates the
 * layout. On a background thread the task reads the client's checked packages from shared
 * preferences as JSON, queries launcher activities, fills the inherited mInstalledAppList and
 * builds the adapter. Back on the main thread it hides the progress layout and attaches the
 * adapter to the ListView. Cancellation is only a flag, set from onDetach or by a newer run, and
 * checked before the adapter is built and before the views are touched.
 */
package com.velnenor.xperialink.server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.wrapper.ResourcesEx;
import com.velnenor.xperialink.server.notification.SettingsAppNotificationListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class which application list to display notification settings.
 */
public class SettingsAppNotificationListAppFragment extends SettingsAppNotificationListFragment {
    private static final String SUB_TAG = "[" + SettingsAppNotificationListAppFragment.class.getSimpleName() + "] ";

    /** AsyncTask instance */
    private ShowPackageListTask mShowPackageListTask = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreateView");
        // Stored so that onConfigurationChanged in the parent rebuilds the view only when the
        // orientation really differs from the one the view was built for.
        mOrientation = ResourcesEx.getResourcesEx(mActivity).getConfiguration().orientation;
        // The task is started before the layout is inflated, but it finds its views through
        // mActivity only in onPostExecute, which runs on the main thread after this method has
        // returned.
        executeShowPackageListTask();
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.server_settings_app_notification_list_app, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        super.onDetach();
        XlLog.d(SUB_TAG, "onDetach");
        // Only the flag is set; the background work still runs to its end, but it builds no
        // adapter and leaves the views alone.
        if (mShowPackageListTask != null) {
            mShowPackageListTask.setCancelled(true);
        }
    }

    /**
     * Executes the ShowPackageListTask.
     */
    private void executeShowPackageListTask() {
        // Only a task in the RUNNING state is flagged, so a task that is still pending is not
        // flagged and can still update the views.
        if (mShowPackageListTask != null && mShowPackageListTask.getStatus() == AsyncTask.Status.RUNNING) {
            mShowPackageListTask.setCancelled(true);
        }
        mShowPackageListTask = new ShowPackageListTask();
        mShowPackageListTask.execute();
    }

    /**
     * Asynchronously search a list of target packages for displaying in the application list.
     *
     */
    private class ShowPackageListTask extends AsyncTask<Void, Void, SettingsAppNotificationListAdapter> {
        /**
         * Set by setCancelled and cleared again in onPostExecute once a cancelled run has been
         * skipped.
         */
        boolean mIsCancelled = false;

        /**
         * {@inheritDoc}
         */
        @Override
        protected SettingsAppNotificationListAdapter doInBackground(Void... params) {
            XlLog.d(SUB_TAG, "doInBackground");
            // A cached adapter is returned as it is, so rebuilding the view after an orientation
            // change neither queries the package manager again nor re-reads the preferences.
            if (mPkgListAdapter == null) {

                SharedPreferences pref = mActivity.getSharedPreferences("xperia_link_paired_connections",
                        Context.MODE_PRIVATE);

                String deviceUserId = XperiaLinkUtility.getDeviceUserId(mConnectionInfo.getClientDeviceAddress(),
                        mConnectionInfo.getClientUserSerialNo());
                // The key is per client device and user, so each paired client keeps its own
                // checked list; a missing key leaves checkedList null.
                String json = pref.getString("app-notifications-checked-" + deviceUserId, null);
                List<String> checkedList = null;
                if (json != null) {
                    Gson gson = new Gson();
                    try {
                        // With the raw ArrayList class, Gson turns a JSON array of strings into a
                        // list of String; malformed JSON is only logged, and checkedList stays
                        // null.
                        checkedList = gson.fromJson(json, ArrayList.class);
                    } catch (JsonSyntaxException e) {
                        XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                    }
                }

                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                List<ResolveInfo> rsList = mPm.queryIntentActivities(mainIntent, 0);

                if (rsList != null) {
                    List<String> appNameList = new ArrayList<String>();
                    // Cleared before refilling because this list belongs to the fragment, and the
                    // parent's callback looks up package names in it by position.
                    mInstalledAppList.clear();
                    for (ResolveInfo ri : rsList) {
                        // Entries are de-duplicated by label, so an app with two launcher
                        // activities shows once; any later entry whose label matches an earlier
                        // one is dropped, even if it is another package.
                        if (!appNameList.contains(ri.activityInfo.applicationInfo.loadLabel(mPm.getPackageManager()).toString())) {
                            mInstalledAppList.add(ri.activityInfo.applicationInfo);
                            appNameList.add(ri.activityInfo.applicationInfo.loadLabel(mPm.getPackageManager()).toString());
                        }
                    }
                    // Sorting happens before the adapter is built, so adapter positions match
                    // indexes in mInstalledAppList, which onApplicationCheckChanged relies on.
                    Collections.sort(mInstalledAppList, new ApplicationInfo.DisplayNameComparator(
                            mPm.getPackageManager()));

                    // When cancelled, no adapter is created and null is returned, so the next run
                    // starts the scan again.
                    if (!mIsCancelled) {
                        mPkgListAdapter = new SettingsAppNotificationListAdapter(mActivity, 0,
                                mSettingsAppNotificationListAdapterCallback, checkedList, mInstalledAppList);
                    }
                }
            }
            return mPkgListAdapter;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(SettingsAppNotificationListAdapter result) {
            XlLog.d(SUB_TAG, "onPostExecute : " + result);

            // A cancelled run only resets its flag and skips every view update, including hiding
            // the progress layout.
            if (mIsCancelled) {
                mIsCancelled = false;
            } else {
                LinearLayout progress =
                        (LinearLayout)mActivity.findViewById(R.id.server_app_notification_list_app_progress_layout);
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }

                // A null result, from a cancelled run or a null query result, leaves the list view
                // without an adapter.
                if (result != null) {
                    ListView pkgListView =
                            (ListView)mActivity.findViewById(R.id.server_app_notification_list_app);
                    pkgListView.setAdapter(result);
                }
            }
        }

        /**
         * Sets the status of cancellation.
         * 
         * @param isCanceled
         *            true if the task is canceled
         */
        public void setCancelled(boolean isCanceled) {
            mIsCancelled = isCanceled;
        }
    }
}
