/*
 * Shows the apps whose notifications are selected for one paired client device, and lets the user
 * toggle each app. onAttach binds to the link service, registers a receiver for check-changed
 * broadcasts and reads the connection info from the activity's intent. onCreateView then starts a
 * background task that loads the saved package names, resolves them to ApplicationInfo, sorts them
 * and builds the adapter. The task and the receiver share mSelectedAppList and mPkgListAdapter,
 * and the adapter callback sends each toggle to the service. onDetach flags the task as cancelled,
 * unregisters the receiver and unbinds.
 */
package com.velnenor.xperialink.server;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.wrapper.PackageManagerEx;
import com.velnenor.xperialink.common.wrapper.ResourcesEx;
import com.velnenor.xperialink.server.notification.SettingsAppNotificationListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a fragment which shows application list of Notification in the settings.
 */
public class SettingsAppNotificationListSelFragment extends Fragment {
    /** Tag in sub class */
    private static final String SUB_TAG = "[" + SettingsAppNotificationListSelFragment.class.getSimpleName() + "] ";

    /** Stub service used instead of the bound one when set */
    private static XperiaLinkService sStubService = null;

    /** Callback functions of the list adapter */
    private SettingsAppNotificationListAdapterCallback mSettingsAppNotificationListAdapterCallback = new SettingsAppNotificationListAdapterCallback();

    /** Instance of the service */
    private XperiaLinkService mService = null;

    /** Task of the packages list background */
    private ShowPackageListTask mShowPackageListTask = null;

    /** The list of selected application */
    private List<ApplicationInfo> mSelectedAppList = new ArrayList<ApplicationInfo>();

    /** Instance of Connection Information */
    private XperiaLinkService.ConnectionInfo mConnectionInfo = null;

    /** Adapter of list of packages */
    private SettingsAppNotificationListAdapter mPkgListAdapter = null;

    /** Cache of activity instance */
    private Activity mActivity = null;

    /** Instance of PackageManagerEx */
    private PackageManagerEx mPm = null;

    /** Current screen orientation */
    private int mOrientation = Configuration.ORIENTATION_LANDSCAPE;

    /**
     * Handles the bind started in onAttach. mService stays null until onServiceConnected runs,
     * which is why the adapter callback checks it before use.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            // When sStubService is set it replaces the bound service; otherwise the binder is cast
            // to XperiaLinkServiceImpl.LocalBinder, which only works for a service in this
            // process.
            if (sStubService == null) {
                mService = ((XperiaLinkServiceImpl.LocalBinder)service).getService();
            } else {
                mService = sStubService;
            }
        }
    };

    /**
     * A package not yet in mSelectedAppList is resolved and appended to the adapter; a package
     * already listed only has its checked state updated.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "onReceive : " + action);

            if ("com.velnenor.xperialink.server.notification.action.ACTION_SETTINGS_APP_NOTIFICATION_CHECK_CHANGED"
                    .equals(action)) {
                String packageName = intent.getStringExtra(
                        "com.velnenor.xperialink.server.notification.extra.EXTRA_PACKAGE_NAME");
                boolean checked = intent.getBooleanExtra(
                        "com.velnenor.xperialink.server.notification.extra.EXTRA_CHECKED", false);
                // A broadcast without the package-name extra is ignored; a missing checked extra
                // counts as false.
                if (packageName != null) {
                    boolean isPackageNameExist = false;
                    for (ApplicationInfo appInfo : mSelectedAppList) {
                        if (packageName.equals(appInfo.packageName)) {
                            isPackageNameExist = true;
                        }
                    }
                    // While the background task has not yet built mPkgListAdapter, the broadcast
                    // has no effect in either branch.
                    if (!isPackageNameExist && mPkgListAdapter != null) {
                        try {
                            // onPostExecute sets the list view's adapter only for a non-empty
                            // selection, so with an empty selection the adapter is attached and
                            // the "nothing selected" text is hidden here, before the first item is
                            // added.
                            if (mSelectedAppList.size() == 0) {
                                TextView textView = (TextView)mActivity.findViewById(
                                        R.id.server_app_notification_nothing_selected_text);
                                ListView listView = (ListView)mActivity.findViewById(
                                        R.id.server_app_notification_list_sel);
                                listView.setAdapter(mPkgListAdapter);
                                textView.setVisibility(View.GONE);
                            }
                            // Flags 0 requests basic info only; a package that is not installed
                            // throws NameNotFoundException and nothing is added.
                            ApplicationInfo info = mPm.getApplicationInfo(packageName, 0);
                            mPkgListAdapter.add(info);
                            mPkgListAdapter.notifyDataSetChanged();
                        } catch (PackageManager.NameNotFoundException e) {
                            /* Package is not installed; skip it. */
                        }
                    } else if (mPkgListAdapter != null) {
                        // Only the check mark changes here; the row already exists.
                        mPkgListAdapter.updateCheckedList(packageName, checked);
                        mPkgListAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Instantiates a new settings app notification list sel fragment.
     */
    public SettingsAppNotificationListSelFragment() {
    }

    /**
     * Binding and registering here are undone in onDetach. mConnectionInfo comes from the
     * "connection_info" extra and is dereferenced by both the task and the callback, so onAttach
     * must run before either.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        XlLog.d(SUB_TAG, "onAttach : " + activity);

        // Cache activity instance
        mActivity = activity;

        // Get PackageManagerEx instance.
        mPm = PackageManagerEx.getPackageManagerEx(mActivity);

        // Bind to XperiaLinkService
        Intent intent = new Intent(mActivity, XperiaLinkServiceImpl.class);
        mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // Register reciever
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(
                "com.velnenor.xperialink.server.notification.action.ACTION_SETTINGS_APP_NOTIFICATION_CHECK_CHANGED");
        mActivity.registerReceiver(mReceiver, intentFilter);

        // Get extra value of Intent
        mConnectionInfo = mActivity.getIntent().getParcelableExtra("connection_info");
    }

    /**
     * Records the orientation so onConfigurationChanged can detect a rotation. The task is started
     * before the layout is returned, and onPostExecute later finds the views through the activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreateView");
        mOrientation = ResourcesEx.getResourcesEx(mActivity).getConfiguration().orientation;

        // Start showing package-list
        executeShowPackageListTask();

        return inflater.inflate(R.layout.server_settings_app_notification_list_sel, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        XlLog.d(SUB_TAG, "onResume");
    }

    /**
     * Cancelling only sets the task's flag, so doInBackground keeps running, but it will not
     * create the adapter if the flag is already set, and onPostExecute will not touch views.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        XlLog.d(SUB_TAG, "onDetach");

        if (mShowPackageListTask != null) {
            mShowPackageListTask.setCancelled(true);
        }
        mActivity.unregisterReceiver(mReceiver);

        mActivity.unbindService(mServiceConnection);
    }

    /**
     * Only an orientation change rebuilds the screen: a fresh layout is inflated into the existing
     * root by calling onCreateView again. That call records the new orientation and reruns the
     * task, which reuses the existing adapter instead of reloading.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        XlLog.d(SUB_TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        if (mOrientation != newConfig.orientation) {
            ViewGroup viewGroup = (ViewGroup) getView();
            viewGroup.removeAllViewsInLayout();

            View view = onCreateView(getActivity().getLayoutInflater(), viewGroup, null);
            viewGroup.addView(view);
        }
    }

    /**
     * Class : Callback functions of list adapter.
     */
    private class SettingsAppNotificationListAdapterCallback
            implements SettingsAppNotificationListAdapter.Callback {
        /** Tag in sub class */
        private static final String SUB_TAG =
                "[SettingsAppNotificationAppFragment][SettingsAppNotificationListAdapterCallback] ";

        /**
         * position indexes mSelectedAppList, so adapter rows must follow that list's order.
         * Without a bound service the toggle is dropped. With one, it is stored under the client's
         * device address and user serial number.
         */
        @Override
        public void onApplicationCheckChanged(int position, boolean checked) {
            String packageName = mSelectedAppList.get(position).packageName;
            XlLog.d(SUB_TAG, "onApplicationCheckChanged : " + packageName + " : " + checked);
            if (mService != null) {
                mService.setAppNotificationCheckedList(mConnectionInfo.getClientDeviceAddress(),
                    mConnectionInfo.getClientUserSerialNo(), packageName, checked);
            }

        }
    }

    /** Task to show packages list */
    private class ShowPackageListTask extends AsyncTask<Void, Void, SettingsAppNotificationListAdapter> {

        /** Cancel flag */
        boolean mIsCancelled = false;

        /**
         * Constructor
         */
        ShowPackageListTask() {
        }

        /**
         * Builds the adapter only once and returns it on later runs. Example: stored JSON
         * ["a","b"] with "b" uninstalled gives mSelectedAppList containing only "a", while
         * checkedList still holds both names and is passed to the adapter.
         */
        @Override
        protected SettingsAppNotificationListAdapter doInBackground(Void... params) {
            XlLog.d(SUB_TAG, "doInBackground");

            if (mPkgListAdapter == null) {
                // Get checked list.
                mSelectedAppList.clear();
                List<String> checkedList = null;
                SharedPreferences sharedPrefs = mActivity.getSharedPreferences(
                        "xperia_link_paired_connections", Context.MODE_PRIVATE);
                // The preference key is "app-notifications-checked-" followed by the id derived
                // from the client device address and user serial number.
                String deviceUserId =
                        XperiaLinkUtility.getDeviceUserId(mConnectionInfo.getClientDeviceAddress(),
                                mConnectionInfo.getClientUserSerialNo());
                String list = sharedPrefs.getString(
                        "app-notifications-checked-" + deviceUserId, null);
                if (list != null) {
                    Gson gson = new Gson();
                    try {
                        // Gson fills a raw ArrayList whose elements the loop below reads as
                        // String. Malformed JSON is logged and treated as an empty selection.
                        checkedList = gson.fromJson(list, ArrayList.class);
                    } catch (JsonSyntaxException e) {
                        XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                    }
                }
                if (checkedList != null) {
                    for (String packageName : checkedList) {
                        try {
                            mSelectedAppList.add(mPm.getApplicationInfo(packageName, 0));
                        } catch (PackageManager.NameNotFoundException e) {
                            /* Package is not installed; skip it. */
                        }
                    }
                }
                // Sorts by the label the package manager shows for each app.
                if (mSelectedAppList.size() != 0) {
                    Collections.sort(mSelectedAppList,
                            new ApplicationInfo.DisplayNameComparator(mPm.getPackageManager()));
                }
                // When cancelled, mPkgListAdapter stays null, so the next run of the task loads
                // the list again.
                if (!mIsCancelled) {
                    mPkgListAdapter = new SettingsAppNotificationListAdapter(
                            mActivity,
                            0,
                            mSettingsAppNotificationListAdapterCallback,
                            checkedList,
                            mSelectedAppList
                            );
                }
            }

            return mPkgListAdapter;
        }

        @Override
        protected void onPostExecute(SettingsAppNotificationListAdapter pkgListAdapter) {
            XlLog.d(SUB_TAG, "onPostExecute : " + pkgListAdapter);

            // A cancelled run clears its flag and leaves the views as they are.
            if (mIsCancelled) {
                mIsCancelled = false;
            } else {
                LinearLayout progress = (LinearLayout)mActivity.findViewById(
                        R.id.server_app_notification_list_sel_progress_layout);
                // The progress layout may be absent, so it is checked before being hidden.
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }

              TextView textView = (TextView)mActivity.findViewById(
                      R.id.server_app_notification_nothing_selected_text);
              // An empty selection shows the "nothing selected" text and sets no adapter; the
              // receiver attaches it when the first package is checked.
              if (mSelectedAppList.size() > 0) {
                    ListView listView = (ListView)mActivity.findViewById(
                          R.id.server_app_notification_list_sel);
                    listView.setAdapter(pkgListAdapter);
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Set cancel flag
         *
         * @param isCancelled true to cancel this task, or false to keep this task running
         */
        public void setCancelled(boolean isCancelled) {
            mIsCancelled = isCancelled;
        }

    };

    /**
     * Run task to show package list in application
     */
    private void executeShowPackageListTask() {
        // An earlier running task is only flagged, not stopped, so two tasks may briefly run at
        // once; a new task is always created because an AsyncTask can be executed only once.
        if (mShowPackageListTask != null
                && mShowPackageListTask.getStatus() == AsyncTask.Status.RUNNING) {
            mShowPackageListTask.setCancelled(true);
        }
        mShowPackageListTask = new ShowPackageListTask();
        mShowPackageListTask.execute();
    }
}
