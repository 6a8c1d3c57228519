/*
 * Provides the shared state and lifecycle plumbing for the app notification list screens: the
 * attached activity, the package manager wrapper, the client's connection info, the installed app
 * list, the adapter and the current orientation. onAttach binds XperiaLinkServiceImpl, registers a
 * receiver for check-changed broadcasts and reads the connection info from the activity's intent;
 * onDetach undoes the receiver and the binding. Checks the user toggles in the adapter reach the
 * service through the adapter callback, while checks changed elsewhere arrive by broadcast and
 * update the adapter. A change of orientation rebuilds the view by calling onCreateView again.
 */
package com.velnenor.xperialink.server;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.wrapper.PackageManagerEx;
import com.velnenor.xperialink.common.wrapper.ResourcesEx;
import com.velnenor.xperialink.server.notification.SettingsAppNotificationListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are public so that subclasses and their inner tasks can read and fill them, such as
 * mInstalledAppList and mPkgListAdapter.
 */
public class SettingsAppNotificationListFragment extends Fragment {
    private static final String SUB_TAG = "[" + SettingsAppNotificationListFragment.class.getSimpleName() + "] ";

    /** Stub service used instead of the bound service when set. */
    private static XperiaLinkService sStubService = null;
    
    /** A callback class for SettingsAppNotificationListAdapter. */
    public SettingsAppNotificationListAdapterCallback mSettingsAppNotificationListAdapterCallback;

    /** A list of ApplicationInfo */
    public List<ApplicationInfo> mInstalledAppList;

    /** A connection info of the client */
    public XperiaLinkService.ConnectionInfo mConnectionInfo;

    /** A adapter instance to display package list */
    public SettingsAppNotificationListAdapter mPkgListAdapter;

    /** The attached activity */
    public Activity mActivity;

    /** A PackageManagerEx instance */
    public PackageManagerEx mPm;

    /** The orientation of the fragment */
    public int mOrientation;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; callers must check
     * it before use.
     */
    private XperiaLinkService mService;
    private ServiceConnection mServiceConnection;
    private BroadcastReceiver mReceiver;

    /**
     * Constructor
     */
    public SettingsAppNotificationListFragment() {
        super();
        mSettingsAppNotificationListAdapterCallback = new SettingsAppNotificationListAdapterCallback();
        mInstalledAppList = new ArrayList<ApplicationInfo>();
        mConnectionInfo = null;
        mPkgListAdapter = null;
        mActivity = null;
        mPm = null;
        // Starts as landscape and is overwritten with the real orientation in onResume and by the
        // subclass's onCreateView.
        mOrientation = Configuration.ORIENTATION_LANDSCAPE;

        mService = null;
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                XlLog.d(SUB_TAG, "onServiceConnected");
                // When a stub service has been set, it replaces the bound service, though the
                // binding itself still takes place.
                if (sStubService == null) {
                    mService = ((XperiaLinkServiceImpl.LocalBinder)service).getService();
                } else {
                    mService = sStubService;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                XlLog.d(SUB_TAG, "onServiceDisconnected");
                mService = null;
            }
        };

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                XlLog.d(SUB_TAG, "onReceive : " + action);

                if ("com.velnenor.xperialink.server.notification.action.ACTION_SETTINGS_APP_NOTIFICATION_CHECK_CHANGED"
                        .equals(action)) {
                    String packageName =
                            intent.getStringExtra("com.velnenor.xperialink.server.notification.extra.EXTRA_PACKAGE_NAME");
                    boolean checked = intent.getBooleanExtra("com.velnenor.xperialink.server.notification.extra.EXTRA_CHECKED", false);

                    // A broadcast that arrives before the adapter exists, or that carries no
                    // package name, is ignored.
                    if (packageName != null && mPkgListAdapter != null) {
                        mPkgListAdapter.updateCheckedList(packageName, checked);
                        // Needed so that the visible rows redraw with the new check state.
                        mPkgListAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        XlLog.d(SUB_TAG, "onAttach : " + activity);
        mActivity = activity;
        mPm = PackageManagerEx.getPackageManagerEx(mActivity);

        // Bind XperiaLinkService
        Intent i = new Intent(mActivity, XperiaLinkServiceImpl.class);
        // Binding is asynchronous, so mService stays null until the connection callback runs;
        // BIND_AUTO_CREATE starts the service if it is not running.
        mActivity.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.velnenor.xperialink.server.notification.action.ACTION_SETTINGS_APP_NOTIFICATION_CHECK_CHANGED");
        // The receiver is registered with the activity and must be unregistered in onDetach;
        // otherwise the receiver would leak.
        mActivity.registerReceiver(mReceiver, filter);

        Intent intent = mActivity.getIntent();
        // The subclass's background task reads the client address and serial number from this
        // value, so the launching intent is expected to carry a connection_info extra.
        mConnectionInfo = intent.getParcelableExtra("connection_info");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        XlLog.d(SUB_TAG, "onResume");

        // set the orientation of this application.
        mOrientation = ResourcesEx.getResourcesEx(mActivity).getConfiguration().orientation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        // Undoes both registrations made in onAttach, using the same activity.
        super.onDetach();
        XlLog.d(SUB_TAG, "onDetach");
        // Unregister receiver
        mActivity.unregisterReceiver(mReceiver);

        // Unbind XperiaLinkService
        mActivity.unbindService(mServiceConnection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        XlLog.d(SUB_TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // If the orientation is unchanged, nothing happens; otherwise the children are cleared and
        // a fresh view from onCreateView is added to the same container.
        if (mOrientation != newConfig.orientation) {
            ViewGroup container = (ViewGroup)getView();
            // The old children are removed without asking for a layout pass, because addView below
            // triggers one anyway.
            container.removeAllViewsInLayout();
            View view = onCreateView(getActivity().getLayoutInflater(), container, null);
            container.addView(view);
        }
    }

    /**
     * This callback receives a notification of a changed check state of an app.
     *
     */
    private class SettingsAppNotificationListAdapterCallback implements
            SettingsAppNotificationListAdapter.Callback {

        private static final String SUB_TAG = "[SettingsAppNotificationFragment][SettingsAppNotificationListAdapterCallback] ";

        /**
         * {@inheritDoc}
         */
        @Override
        public void onApplicationCheckChanged(int pos, boolean checked) {
            // The position indexes mInstalledAppList directly, which holds only because the
            // adapter was built from this same sorted list.
            String packageName = mInstalledAppList.get(pos).packageName;

            XlLog.d(SUB_TAG, "onApplicationCheckChanged : " + packageName + " : " + checked);

            // If the service is not yet bound, the change is only logged and is not stored through
            // the service.
            if (mService != null) {
                mService.setAppNotificationCheckedList(
                        mConnectionInfo.getClientDeviceAddress(),
                        mConnectionInfo.getClientUserSerialNo(), packageName, checked);
            }
        }
    }
}
