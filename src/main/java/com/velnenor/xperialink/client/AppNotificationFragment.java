/*
 * Shows the list of app notifications received from a connected server device and lets the user
 * act on them, including opening a notification's pending intent through screen mirroring. On
 * attach the fragment binds to a local service and registers two broadcast receivers; once the
 * service connects, each connection in state 3 starts a sync that registers a callback and asks
 * the service for notifications. Callback results arrive from the service and are forwarded as
 * messages to a Handler, which rebuilds the shared list, the decoded icon maps and the error
 * views. Tapping an item either shows a toast or goes through a mirroring state check, an optional
 * confirmation dialog and a permission broadcast before the service fires the pending intent.
 * onDetach undoes the binding, callback and receivers set up earlier.
 */
package com.velnenor.xperialink.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.ClientUtil.Result;
import com.velnenor.xperialink.client.XperiaLinkService.ConnectionInfo;
import com.velnenor.xperialink.client.mirroring.ScreenMirroringClient.MirroringResult;
import com.velnenor.xperialink.client.notification.AppNotificationListAdapter;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.analytics.Analytics;
import com.velnenor.xperialink.common.json.AppNotificationInfo;
import com.velnenor.xperialink.common.wrapper.ResourcesEx;
import com.velnenor.xperialink.common.wrapper.WfdManagerEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fragment implementation for showing app notifications list.
 */
public class AppNotificationFragment extends Fragment implements
        AppNotificationListAdapter.AppNotificationsListAdapterListener,
        XperiaLinkDialogFragment.Callback {

    /**
     * Prefix put in front of every log line written by this fragment.
     */
    private static final String SUB_TAG = "[Client][" + AppNotificationFragment.class.getSimpleName()
            + "] ";

    /**
     * Compared against the activity's selected fragment name to tell whether this tab is the one
     * on screen; when it is, the service's pending app notification is removed.
     */
    private static final String APP_NOTIFICATION_FRAGMENT_CLASS_NAME = AppNotificationFragment
            .class.getSimpleName();

    /**
     * Info to be used by the Client.
     * Key: {@link Boolean}
     */
    private static final String EXTRA_SCREEN_MIRRORING_SUPPORTED = "screen mirroring supported";

    /**
     * Message codes handled by mAppNotificationHandler. Codes 4 to 7 all hide the progress view
     * and show the error layout, each with a different text.
     */
    private static final int HANDLER_MSG_SET_APP_NOTIFICATIONS = 1;

    private static final int HANDLER_MSG_SYNC_APP_NOTIFICATION = 2;

    private static final int HANDLER_MSG_UPDATE_LARGE_ICON = 3;

    private static final int HANDLER_MSG_NOT_CONNECTED = 4;

    private static final int HANDLER_MSG_SERVER_VERSION_OLD = 5;

    private static final int HANDLER_MSG_SERVICE_UNAVAILABLE = 6;

    private static final int HANDLER_MSG_IO_ERROR = 7;

    /**
     * When non-null, onServiceConnected uses this instance instead of the service from the binder,
     * so it has to be assigned before the binding completes to take effect.
     */
    private static XperiaLinkService sStubService = null;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Binding is asynchronous, so
     * it can still be null while views, receivers or callbacks run, which is why most uses check
     * it first.
     */
    private XperiaLinkService mService = null;

    private ListView mAppNotificationListView = null;

    private AppNotificationListAdapter mAppNotificationListAdapter;

    /**
     * Backing list shared with the adapter built in onAttach. setAppNotifications clears and
     * refills it in place instead of replacing it, so the adapter keeps reading the same instance.
     */
    private List<AppNotificationInfo> mAppNotificationList = new ArrayList<AppNotificationInfo>();

    private LinearLayout mProgressLayout = null;

    private LinearLayout mErrorLayout = null;

    private TextView mErrorText = null;

    private FrameLayout mFrameLayout = null;

    private ScrollView mScrollView = null;

    /**
     * Address of the server most recently seen in connected state. It picks which ConnectionInfo
     * to query and is matched against the address carried by disconnect broadcasts.
     */
    private String mConnectionDeviceAddress = null;

    /**
     * One callback instance, so the object registered on each sync is the same one unregistered in
     * onDetach.
     */
    private AppNotificationCallback mAppNotificationCallback = new AppNotificationCallback();

    /**
     * Decoded icons keyed by each notification's index string. setAppNotifications rebuilds them,
     * and the adapter reads them through getLargeIcon and getSmallIcon.
     */
    private Map<String, Bitmap> mLargeIcon = new HashMap<String, Bitmap>();

    private Map<String, Bitmap> mSmallIcon = new HashMap<String, Bitmap>();

    /**
     * Holds every non-empty index from the latest list, each with value 0. syncLargeIcon reads
     * only its first entry.
     */
    private Map<String, Integer> mNotSyncIcon = new ConcurrentHashMap<String, Integer>();

    /**
     * Orientation recorded at the last view creation. onConfigurationChanged rebuilds the view
     * only when the new orientation differs from this value.
     */
    private int mOrientation = Configuration.ORIENTATION_LANDSCAPE;

    /**
     * Set just before onConfigurationChanged calls onCreateView again. It tells onCreateView to
     * restore the progress, list or error state from cached data instead of waiting for a new
     * sync, and onCreateView resets it.
     */
    private boolean mIsConfigurationChanged = false;

    /**
     * Last outcome reported through onError, replayed when the view is rebuilt after rotation. It
     * starts as SUCCEEDED and only onError changes it.
     */
    private Result mResult = Result.SUCCEEDED;

    /**
     * Dialog currently shown. It is kept so onDialogClicked can read its check box and
     * hideCurrentDialog can dismiss it.
     */
    private XperiaLinkDialogFragment mDialogFragment = null;

    /**
     * Action key of the last tapped item. The permission receiver passes it to the service once
     * mirroring is allowed.
     */
    private String mPendingIntentActionKey = null;

    /**
     * Created without a Looper argument, so it is tied to the thread that creates the fragment.
     * Callbacks from the service post here so that view changes run on that thread.
     */
    private Handler mAppNotificationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages can arrive after the fragment has left its activity. Views and resources
            // must not be touched then, so these messages are dropped.
            if (!isAdded()) {
                return;
            }

            if (msg.what == HANDLER_MSG_SET_APP_NOTIFICATIONS) {
                // One-element array built in onAppNotificationsUpdated. The unchecked cast depends
                // on that sender.
                Object[] obj = (Object[]) msg.obj;
                List<AppNotificationInfo> appNotificationList = (List<AppNotificationInfo>) obj[0];
                setAppNotifications(appNotificationList);
            } else if (msg.what == HANDLER_MSG_SYNC_APP_NOTIFICATION) {
                // A posted notification leads to a resync only when the service is bound and a
                // connected address is known.
                if (mService != null) {
                    if (mConnectionDeviceAddress != null) {
                        syncAppNotificationStart(mConnectionDeviceAddress);
                    }
                }
            } else if (msg.what == HANDLER_MSG_UPDATE_LARGE_ICON) {
                updateLargeIcon();
            } else if (msg.what == HANDLER_MSG_NOT_CONNECTED) {
                // Each error state replaces the spinner with the error layout. The list view's own
                // visibility is left as it was.
                mProgressLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorText.setText(R.string.xl_client_strings_not_connected_txt);
            } else if (msg.what == HANDLER_MSG_SERVER_VERSION_OLD) {
                mProgressLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorText.setText(R.string.xl_client_strings_server_ver_old_txt);
            } else if (msg.what == HANDLER_MSG_SERVICE_UNAVAILABLE) {
                mProgressLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorText.setText(R.string.xl_client_strings_server_setting_off_txt);
            } else if (msg.what == HANDLER_MSG_IO_ERROR) {
                mProgressLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorText.setText(R.string.xl_client_strings_failed_to_get_information_txt);
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            if (sStubService != null) {
                /* Stub service used instead of the bound one */
                mService = sStubService;
            } else {
                // The cast requires the binder to be the in-process service's LocalBinder, which
                // is what the local bind made in onAttach returns.
                mService = ((XperiaLinkServiceImpl.LocalBinder) service).getService();
            }
            // If this tab is the one selected, the user is already looking at the notifications,
            // so the service is asked to remove its pending app notification.
            if (APP_NOTIFICATION_FRAGMENT_CLASS_NAME.equals(
                    ((SettingsActivity) getActivity()).getSelectedFragment())) {
                mService.removeAppNotification();
            }
            // Every connection in state 3 starts a sync. With several connected servers,
            // mConnectionDeviceAddress ends up holding the last one, and the callback is
            // registered once for each.
            List<ConnectionInfo> connInfos = mService.getConnectionInfos();
            for (ConnectionInfo connInfo : connInfos) {
                /* 3: connected */
                if (connInfo.getState() == 3) {
                    mConnectionDeviceAddress = connInfo.getServerAddress();
                    syncAppNotificationStart(mConnectionDeviceAddress);
                }
            }
            /* Screen Mirroring animation handling */
            if (mService.getPendingIntentActionKey() != null) {
                // A non-null pending key in the service means a mirroring start is still under
                // way, so the item animation resumes after the service is bound again.
                startMirroringAnimation();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            // Calls that check for null, such as toggleAppsToNotify and cancelNotification, do
            // nothing until the service connects again.
            mService = null;
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "onReceive: " + action);
            // For connection broadcasts, state 0 is handled as a disconnect and state 3 as
            // connected; other states are ignored. A missing state extra reads as 0.
            if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED"
                    .equals(action)) {
                int state = intent.getIntExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE", 0);
                String deviceAddress = intent.getStringExtra(
                        "com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                if (state == 0) {
                    /* Not connected */
                    if (deviceAddress.equals(mConnectionDeviceAddress)) {
                        // Only a disconnect of the server this fragment is showing becomes the
                        // not-connected error; disconnects of other servers are ignored.
                        mAppNotificationHandler.obtainMessage(
                                HANDLER_MSG_NOT_CONNECTED, null).sendToTarget();
                    }
                } else if (state == 3) {
                    /* Connected */
                    mConnectionDeviceAddress = deviceAddress;
                    // If the service is not bound yet, the sync starts later from the connection
                    // list in onServiceConnected.
                    if (mService != null) {
                        syncAppNotificationStart(mConnectionDeviceAddress);
                    }
                }
            } else if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_SCREEN_MIRRORING_ERROR"
                    .equals(action)) {
                // A mirroring error ends the starting animation on the list items.
                stopMirroringAnimation();
            }
        }
    };

    private BroadcastReceiver mScreenMirroringReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "mScreenMirroringReceiver onReceive: " + action);
            if ("com.sonyericsson.xperialink.client.action.ACTION_GET_SCREEN_MIRRORING_PERMISSION"
                    .equals(action)) {
                boolean screenMirroringAllowed = intent.getBooleanExtra(
                        "com.sonyericsson.xperialink.client.EXTRA_SCREEN_MIRRORING_ALLOWED", false);
                // When permission is granted, the stored item key goes to the service, the
                // animation starts and mirroring starts for the current server. A denied or
                // missing extra changes nothing.
                if (screenMirroringAllowed) {
                    mService.setPendingIntentActionKey(mPendingIntentActionKey);
                    startMirroringAnimation();
                    XperiaLinkServiceUtil.startScreenMirroring(getActivity(),
                            mConnectionDeviceAddress, 1);

                    // Records the mirroring launch as an analytics event.
                    Analytics.getAnalyticsTracker(getActivity())
                            .sendEvent("[Client] App Notification Action",
                                    "Action pending intent",
                                    "Launch Screen Mirroring", null);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener mListItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter,
                View view, int position, long id) {
            XlLog.d(SUB_TAG, "onItemClick position = " + position);
            // The flag comes from the fragment arguments and is false when absent. It chooses
            // between the mirroring flow and a plain toast.
            boolean isScreenMirroringSupported = getArguments().getBoolean(
                    EXTRA_SCREEN_MIRRORING_SUPPORTED);
            if (isScreenMirroringSupported) {
                /* Start screen mirroring and pending intent */
                mPendingIntentActionKey = mAppNotificationList.get(position).pendingIntentActionKey;

                // Without a known connected server, the tap has no effect.
                if (mConnectionDeviceAddress != null) {

                    // A nonzero state means mirroring already exists in some form. For the same
                    // server the key is handed to the service at once and the animation starts
                    // unless the state is 5; for another server a toast says mirroring has already
                    // started. In both cases the code goes on to the checks below.
                    int notificationBarState = mService.getScreenMirroringState();
                    if (notificationBarState != 0) {
                        /* Screen mirroring already exists */
                        if (mConnectionDeviceAddress.equals(
                                mService.getScreenMirroringDeviceAddress())) {
                            /* Screen Mirroring same device */
                            mService.setPendingIntentActionKey(mPendingIntentActionKey);
                            // The state is read again after the key is stored, and that fresh
                            // value decides whether the animation starts.
                            notificationBarState = mService.getScreenMirroringState();
                            /* 5: screen mirroring is on */
                            if (notificationBarState != 5) {
                                startMirroringAnimation();
                            }
                        } else {
                            showToast(ErrorUtil.getErrorStrings(getActivity(),
                                    MirroringResult.SCREEN_MIRRORING_ALREADY_STARTED));
                        }
                    }
                    // Items that have no pending action key do not enter the mirroring flow.
                    if (mAppNotificationList.get(position).pendingIntentActionKey != null) {
                        ConnectionInfo connInfo = mService.getConnectionInfo(
                                mConnectionDeviceAddress);
                        // Connection mode 1 blocks mirroring: an error toast is shown and the tap
                        // ends here.
                        int currentMode = connInfo.getCurrentConnectionMode();
                        if (currentMode == 1) {
                            showToast(ErrorUtil.getErrorStrings(getActivity(),
                                    MirroringResult.CANNOT_START_SCREEN_MIRRORING));
                            return;
                        }

                        /* Add pending intent */
                        prepareScreenMirroring(connInfo);
                    }

                }

            } else {
                showToast(getString(R.string.xl_client_strings_tab_notifications_tapped_toast_txt));
            }
        }
    };

    /**
     * Marks the adapter so the items draw the mirroring-starting state, then redraws the list.
     */
    private void startMirroringAnimation() {
        XlLog.d(SUB_TAG, "startMirroringAnimation");
        mAppNotificationListAdapter.setScreenMirroringStarting(true);
        mAppNotificationListAdapter.notifyDataSetChanged();
    }

    /**
     * Reverses startMirroringAnimation. Called on pause, on mirroring errors and when mirroring
     * starts or finishes.
     */
    private void stopMirroringAnimation() {
        XlLog.d(SUB_TAG, "stopMirroringAnimation");
        mAppNotificationListAdapter.setScreenMirroringStarting(false);
        mAppNotificationListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        XlLog.d(SUB_TAG, "onAttach: " + activity);
        // Binding happens on attach, which comes before onCreateView, so the adapter is built here
        // too and onCreateView only connects it to the ListView.
        Intent intent = new Intent(getActivity(), XperiaLinkServiceImpl.class);
        // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected is called
        // later, not during this call.
        getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // The adapter wraps mAppNotificationList and calls back into this fragment for icons, the
        // server version and item actions.
        mAppNotificationListAdapter = new AppNotificationListAdapter(getActivity(),
                R.layout.client_app_notification_list_item, mAppNotificationList, this);
        boolean isScreenMirroringSupported = getArguments().getBoolean(
                EXTRA_SCREEN_MIRRORING_SUPPORTED);
        mAppNotificationListAdapter.setScreenMirroringSupported(isScreenMirroringSupported);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED");
        filter.addAction("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_SCREEN_MIRRORING_ERROR");
        getActivity().registerReceiver(mReceiver, filter);

        IntentFilter screenMirroringFilter = new IntentFilter();
        screenMirroringFilter.addAction(
                "com.sonyericsson.xperialink.client.action.ACTION_GET_SCREEN_MIRRORING_PERMISSION");
        // From API 33 (TIRAMISU), receivers for broadcasts that are not from the system must
        // declare whether they are exported. Marking the permission receiver as not exported means
        // only broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mScreenMirroringReceiver, screenMirroringFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mScreenMirroringReceiver, screenMirroringFilter);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        XlLog.d(SUB_TAG, "onDetach");
        // The callback is unregistered and the sync cancelled before unbinding, so the service
        // stops sending results to a detached fragment.
        if (mService != null) {
            mService.unregisterAppNotificationCallback(mAppNotificationCallback);
            mService.cancelSyncAppNotifications();
        }
        // Each call matches a bind or register call in onAttach. Unregistering a receiver that is
        // not registered throws IllegalArgumentException, so attach and detach have to stay
        // paired.
        getActivity().unbindService(mServiceConnection);
        getActivity().unregisterReceiver(mReceiver);
        getActivity().unregisterReceiver(mScreenMirroringReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreateView");
        // Inflated without attaching to the container; the fragment framework or
        // onConfigurationChanged adds it.
        View view = inflater.inflate(R.layout.client_call_app_notifications_log, container, false);

        mFrameLayout = (FrameLayout) view.findViewById(
                R.id.call_app_notification_frame_layout);
        mScrollView = (ScrollView) view.findViewById(
                R.id.call_app_notification_scrollview);

        mErrorLayout = (LinearLayout) view.findViewById(
                R.id.call_app_notifications_error_message_layout);

        mErrorText = (TextView) view.findViewById(R.id.call_app_notifications_error_message);
        mProgressLayout = (LinearLayout) view.findViewById(
                R.id.call_app_notifications_progress_layout);
        mAppNotificationListView = (ListView) view.findViewById(
                R.id.call_app_notifications_log_list);
        mAppNotificationListView.setAdapter(mAppNotificationListAdapter);
        mAppNotificationListView.setOnItemClickListener(mListItemClickListener);

        // The current orientation is saved so that onConfigurationChanged can tell a real rotation
        // from other configuration changes.
        mOrientation = ResourcesEx.getResourcesEx(getActivity()).getConfiguration().orientation;
        // Check whether the screen orientation was changed while creating a fragment.
        if (mService != null && mIsConfigurationChanged) {
            // On a rebuild after rotation, the earlier state is replayed from mResult and
            // mAppNotificationList, because no new sync is started here.
            mIsConfigurationChanged = false;
            if (mResult == Result.SUCCEEDED) {
                mProgressLayout.setVisibility(View.GONE);
                if (mAppNotificationList != null && mAppNotificationList.size() > 0) {
                    if (mFrameLayout != null) {
                        FrameLayout.LayoutParams params =
                            new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                        // The frame grows with the list: each row counts as the item height plus
                        // one pixel, then the margin is added. For example, an item height of 100
                        // px, a margin of 20 px and 5 items give 101 * 5 + 20 = 525 px.
                        params.height = (
                                (getResources().getDimensionPixelSize(
                                        R.dimen.call_log_list_item_height) + 1))
                                * mAppNotificationList.size()
                                + getResources().getDimensionPixelSize(
                                        R.dimen.client_listview_margin);

                        // The frame only grows. If the computed height does not exceed the card
                        // height, the layout keeps its inflated size.
                        if (params.height > getResources().getDimensionPixelSize(
                                R.dimen.client_cardview_height)) {
                            mFrameLayout.setLayoutParams(params);
                        }
                    }
                    mAppNotificationListAdapter.notifyDataSetChanged();
                } else {
                    mErrorLayout.setVisibility(View.VISIBLE);
                    mErrorText.setText(
                            R.string.xl_client_strings_tab_notification_no_notifications_available_txt);
                }
            } else if (mResult == Result.SERVICE_UNAVAILABLE) {
                // Stored errors are replayed through the handler, so the same view changes apply
                // as for live errors.
                mAppNotificationHandler.obtainMessage(
                        HANDLER_MSG_SERVICE_UNAVAILABLE, null).sendToTarget();
            } else {
                mAppNotificationHandler.obtainMessage(
                        HANDLER_MSG_IO_ERROR, null).sendToTarget();
            }

        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        XlLog.d(SUB_TAG, "onResume");

        if (mService != null) {
            // Each resume while this tab is selected clears the service's pending notification.
            if (APP_NOTIFICATION_FRAGMENT_CLASS_NAME.equals(
                    ((SettingsActivity) getActivity()).getSelectedFragment())) {
                mService.removeAppNotification();
            }
            // The animation stopped in onPause is restarted while the service still holds a
            // pending key.
            if (mService.getPendingIntentActionKey() != null) {
                startMirroringAnimation();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        XlLog.d(SUB_TAG, "onPause");
        // Dialogs are dismissed on pause so none stays tied to a paused fragment. The animation is
        // stopped and onResume restarts it if needed.
        hideCurrentDialog();
        stopMirroringAnimation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        XlLog.d(SUB_TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Only a change of orientation matters, and only large-screen clients rebuild the view;
        // others keep the existing layout.
        if (mOrientation != newConfig.orientation) {
            // if large screen class, create a view.
            if (XperiaLinkUtility.isLargeScreenClient(getActivity())) {
                mIsConfigurationChanged = true;
                // The root's children are replaced by a freshly inflated layout. With
                // mIsConfigurationChanged set, onCreateView reassigns every view field and
                // restores the content. This relies on getView() being a ViewGroup.
                ViewGroup viewGroup = (ViewGroup) getView();
                viewGroup.removeAllViewsInLayout();
                View view = onCreateView(getActivity().getLayoutInflater(), viewGroup, null);
                viewGroup.addView(view);
                mOrientation = ResourcesEx.getResourcesEx(getActivity())
                        .getConfiguration().orientation;
            }
        }
        // Any popup menu tied to the old views is dismissed on every configuration change, whether
        // or not the view was rebuilt.
        mAppNotificationListAdapter.dismissPopupMenu();
    }

    /* (non-Javadoc)
     * @see com.velnenor.xperialink.client.notification.AppNotificationListAdapter
     *  .AppNotificationsListAdapterListener#getLargeIcon(java.lang.String)
     */
    @Override
    public Bitmap getLargeIcon(String index) {
        XlLog.d(SUB_TAG, "getLargeIcon : " + index);
        // Returns null when no icon was decoded for that index.
        return mLargeIcon.get(index);
    }

    /* (non-Javadoc)
     * @see com.velnenor.xperialink.client.notification.AppNotificationListAdapter
     * .AppNotificationsListAdapterListener#getSmallIcon(java.lang.String)
     */
    @Override
    public Bitmap getSmallIcon(String index) {
        XlLog.d(SUB_TAG, "getSmallIcon : " + index);
        return mSmallIcon.get(index);
    }

    @Override
    public int getServerXLVersion() {
        // Returns 0 when the service is unbound or no server is connected.
        // syncAppNotificationStart treats version 0 as an old server.
        int serverVersion = 0;
        if (mService != null) {
            if (mConnectionDeviceAddress != null) {
                serverVersion = mService.getConnectionInfo(mConnectionDeviceAddress).
                        getXperiaLinkVersion();
            }
        }

        return serverVersion;
    }

    @Override
    public void toggleAppsToNotify(String packageName) {
        if (mService != null) {
            mService.toggleAppsToNotifyRequest(packageName);
        }
    }

    /* (non-Javadoc)
     * @see com.velnenor.xperialink.client.notification.
     * AppNotificationListAdapter.AppNotificationsListAdapterListener#getStartMirroringItemActionKey()
     */
    @Override
    public String getStartMirroringItemActionKey() {
        XlLog.d(SUB_TAG, "getStartMirroringItemActionKey: "
                + mService.getPendingIntentActionKey());
        // Returns the key stored by the tap or permission flow, or null after a declined or
        // cancelled dialog cleared it.
        return mService.getPendingIntentActionKey();
    }

    /* (non-Javadoc)
     * @see com.velnenor.xperialink.client.notification.
     * AppNotificationListAdapter.AppNotificationsListAdapterListener#canShowNotificationPopup()
     */
    @Override
    public boolean canShowNotificationPopup() {
        // On API 22 and below, a bound service and a known server are enough. From API 23 the
        // server must also allow popups and the app must hold the overlay permission;
        // Settings.canDrawOverlays only exists from API 23, which is why the check is split by
        // version.
        boolean canShow = false;

        // Up to API 22
        if (mService != null && mConnectionDeviceAddress != null
                && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)) {
            canShow = true;
        }
        // API 23~
        else if (mService != null && mConnectionDeviceAddress != null) {
            ConnectionInfo connInfo = mService.getConnectionInfo(mConnectionDeviceAddress);
            if (connInfo.isNotificationPopupAllowed() && Settings.canDrawOverlays(getActivity())) {
                canShow = true;
            }
        }

        return canShow;
    }

    /* (non-Javadoc)
     * @see com.velnenor.xperialink.client.notification.
     * AppNotificationListAdapter.AppNotificationsListAdapterListener#cancelNotification()
     */
    @Override
    public void cancelNotification(String key) {
        if (mService != null) {
            mService.cancelNotification(key);
        }
    }

    @Override
    public void onDialogClicked(int type, int whichButton) {
        XlLog.d(SUB_TAG, "onDialogClicked : " + type);

        /* 11: screen mirroring confirmation dialog */
        if (type == 11) {
            // On the positive button, the check box value that decides whether the dialog is
            // skipped next time is saved. Permission is requested only while the mirroring state
            // is 0, and the answer arrives as the broadcast handled by mScreenMirroringReceiver.
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                /* Check box */
                CheckBox checkBox = mDialogFragment.getConfirmationCheckBox();
                if (checkBox != null) {
                    boolean isCheckBoxChecked = checkBox.isChecked();
                    saveCheckedValueToSharedPreferences(isCheckBoxChecked);
                }

                if (mService != null) {
                    if (mService.getScreenMirroringState() == 0) {
                        /* Request Screen Mirroring */
                        mService.getScreenMirroringPermission(mConnectionDeviceAddress);
                    }
                }
            } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                // The negative button clears the pending key, so no item keeps the starting state.
                mService.setPendingIntentActionKey(null);
            }
        }

    }

    @Override
    public void onDialogCanceled(int type) {
        XlLog.d(SUB_TAG, "onDialogCanceled : " + type);
        // Cancelling dismisses the dialog and clears the pending key, the same outcome as the
        // negative button.
        hideCurrentDialog();
        mService.setPendingIntentActionKey(null);
    }

    @Override
    public boolean onDialogKeyListener(int type, int keyCode, KeyEvent event) {
        XlLog.d(SUB_TAG, "onDialogKeyListener : "
                + type + " : " + keyCode + " : " + event.getAction());

        // Returning false leaves key handling to the dialog's default behaviour.
        return false;
    }

    /**
     * Receives results from the service. List and error changes go through the handler; the
     * mirroring start and finish methods call the adapter directly.
     */
    class AppNotificationCallback implements XperiaLinkAppNotificationsCallback {

        @Override
        public void onAppNotificationPosted() {
            XlLog.d(SUB_TAG, "onAppNotificationPosted");
            // A posted notification triggers a full resync through the handler rather than
            // updating the list here.
            mAppNotificationHandler.obtainMessage(HANDLER_MSG_SYNC_APP_NOTIFICATION, null)
                    .sendToTarget();
            // When this tab is resumed and selected, the service notification is removed 3000 ms
            // later through mRemoveAppNotification.
            if (isResumed()
                    && APP_NOTIFICATION_FRAGMENT_CLASS_NAME.equals(
                            ((SettingsActivity) getActivity()).getSelectedFragment())) {
                mAppNotificationHandler.postDelayed(mRemoveAppNotification, 3000);
            }
        }

        @Override
        public void onAppNotificationsUpdated(List<AppNotificationInfo> infos) {
            XlLog.d(SUB_TAG, "onAppNotificationsUpdated");
            // Wrapped in an Object array to fit Message.obj; the handler reads it back from index
            // 0.
            Object[] appNotificationsList = {
                infos
            };
            mAppNotificationHandler.obtainMessage(
                    HANDLER_MSG_SET_APP_NOTIFICATIONS, appNotificationsList).sendToTarget();
        }

        @Override
        public void onScreenMirroringStarted() {
            XlLog.d(SUB_TAG, "onScreenMirroringStarted");
            stopMirroringAnimation();
        }

        @Override
        public void onScreenMirroringFinished() {
            XlLog.d(SUB_TAG, "onScreenMirroringFinished");
            stopMirroringAnimation();
        }

        @Override
        public void onError(Result result) {
            XlLog.d(SUB_TAG, "onError");
            // Stored before posting, so a view rebuilt after rotation can replay the same error.
            mResult = result;
            if (result == Result.SERVICE_UNAVAILABLE) {
                mAppNotificationHandler.obtainMessage(
                        HANDLER_MSG_SERVICE_UNAVAILABLE, null).sendToTarget();
            } else {
                mAppNotificationHandler.obtainMessage(
                        HANDLER_MSG_IO_ERROR, null).sendToTarget();
            }
        }
    }

    private void showToast(final String msg) {
        Activity activity = getActivity();
        // Runs on the UI thread, so it can be called from the worker threads started in
        // prepareScreenMirroring.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

            }

        });
    }

    /**
     * Runs on a new thread. If the skip preference is unset and the state is 0, the confirmation
     * dialog is shown. Otherwise: in state 5 for the same server, the sink view is switched to
     * small screen and the pending intent is fired; state 0 requests permission directly; other
     * states do nothing.
     */
    private void prepareScreenMirroring(final ConnectionInfo connInfo) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                /* Check the preference */
                boolean isChecked = getActivity().getSharedPreferences("xperia_link_settings",
                        Context.MODE_PRIVATE).getBoolean(
                        "screen_mirroring_dialog_checked",
                        false);
                XlLog.d(SUB_TAG, "isChecked : " + isChecked);

                int notificationBarState = mService.getScreenMirroringState();
                if (!isChecked && notificationBarState == 0) {
                    /* Show Screen Mirroring confirmation dialog */
                    showScreenMirroringConfirmationDialog(connInfo);
                } else {
                    String screenMirroringDeviceId =
                            mService.getScreenMirroringDeviceAddress();
                    /* 5: screen mirroring is on */
                    if (notificationBarState == 5) {
                        XlLog.d(SUB_TAG, "screen mirroring already started");
                        /*
                         * Switch the sink view from minimized (3) to
                         * small screen (2) if needed
                         */
                        if (mConnectionDeviceAddress.equals(screenMirroringDeviceId)) {
                            WfdManagerEx wfdManagerEx = WfdManagerEx.getManager(
                                    getActivity());
                            // The pending intent is requested only if setDeviceType(1) returns
                            // true. Sink mode 3 is first switched to 2, and the analytics label
                            // records which of the two it was in.
                            if (wfdManagerEx.setDeviceType(1)) {
                                int viewmode = wfdManagerEx.getSinkViewMode();
                                if (viewmode == 3) {
                                    wfdManagerEx.setSinkViewMode(2);
                                }
                                mService.pendingIntentActionRequest();

                                Analytics.getAnalyticsTracker(getActivity())
                                        .sendEvent(
                                                "[Client] App Notification Action",
                                                "Action pending intent",
                                                viewmode == 3
                                                        ? "Minimized" : "Small Screen", null);
                            }
                        } else if (screenMirroringDeviceId == null) {
                            // State 5 with no recorded mirroring device is reported as a generic
                            // error.
                            showToast(ErrorUtil.getErrorStrings(getActivity(),
                                    MirroringResult.OTHER_ERROR));
                        } else if (!mConnectionDeviceAddress
                                .equals(screenMirroringDeviceId)) {
                            // Mirroring held by another server is reported, and the thread ends
                            // without firing the intent.
                            showToast(ErrorUtil.getErrorStrings(getActivity(),
                                    MirroringResult.SCREEN_MIRRORING_ALREADY_STARTED));
                            return;
                        }

                    } else if (notificationBarState == 0) {
                        /* Request Screen Mirroring */
                        mService.getScreenMirroringPermission(mConnectionDeviceAddress);
                    }
                }

            }
        });
        thread.start();

    }

    /**
     * Shows a dialog box for confirmation of screen mirroring.
     *
     * @param connInfo The {@link ConnectionInfo} which is held by XperiaLinkService.
     */
    private void showScreenMirroringConfirmationDialog(ConnectionInfo connInfo) {
        XlLog.d(SUB_TAG, "showScreenMirroringConfirmationDialog");
        // Any earlier dialog is dismissed first, so mDialogFragment only ever tracks one dialog.
        hideCurrentDialog();

        mDialogFragment =
                new XperiaLinkDialogFragment();
        Bundle bundle = new Bundle();
        // Type 11 is the value onDialogClicked checks. The dialog reports back through its target
        // fragment, and the type string is also used as the fragment tag.
        bundle.putInt(
                "com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_TYPE",
                11);
        bundle.putParcelable(
                "com.velnenor.xperialink.server.FRAGMENT_ARGS_KEY_CONNECTION_INFO", connInfo);
        mDialogFragment.setArguments(bundle);
        mDialogFragment.setTargetFragment(this, 0);
        mDialogFragment.show(getFragmentManager(), Integer.toString(11));
    }

    private void hideCurrentDialog() {
        if (mDialogFragment != null) {
            // Clearing the field keeps later calls from dismissing the same dialog again.
            mDialogFragment.dismiss();
            mDialogFragment = null;
        }
    }

    /**
     * Saves to {@link SharedPreferences} whether the screen mirroring confirmation
     * dialog should be skipped.
     *
     * @param isChecked Set <code>true</code>, if the check box is checked.
     */
    private void saveCheckedValueToSharedPreferences(final boolean isChecked) {
        XlLog.d(SUB_TAG, "saveCheckedValueToSharedPreferences : " + isChecked);
        // commit() writes synchronously, so it runs on its own thread. prepareScreenMirroring
        // reads the same file and key, so the value applies from the next tapped item on.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPrefs = getActivity().
                        getSharedPreferences(
                                "xperia_link_settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean(
                        "screen_mirroring_dialog_checked",
                        isChecked);
                editor.commit();
            }
        });
        thread.start();
    }

    private Runnable mRemoveAppNotification = new Runnable() {
        @Override
        public void run() {
            XlLog.d(SUB_TAG, "removeAppNotification Runnable");
            if (mService != null) {
                // Runs on the handler's thread 3000 ms after being posted, and is skipped if the
                // service disconnected in the meantime.
                mService.removeAppNotification();
            }
        }
    };

    private void syncAppNotificationStart(String deviceAddress) {
        // A null or empty address is shown as the not-connected error. A server version of 0 is
        // shown as the old-server error. Otherwise the callback is registered before the sync is
        // requested, so results reach onAppNotificationsUpdated.
        if (!TextUtils.isEmpty(deviceAddress)) {
            ConnectionInfo connInfo = mService.getConnectionInfo(deviceAddress);
            int serverVersion = connInfo.getXperiaLinkVersion();
            if (serverVersion == 0) {
                mAppNotificationHandler.obtainMessage(HANDLER_MSG_SERVER_VERSION_OLD, null)
                        .sendToTarget();
            } else {
                mService.registerAppNotificationCallback(mAppNotificationCallback);
                mService.syncAppNotifications();
            }
        } else {
            mAppNotificationHandler.obtainMessage(HANDLER_MSG_NOT_CONNECTED, null)
                    .sendToTarget();
        }
    }

    private void setAppNotifications(List<AppNotificationInfo> appNotificationList) {
        XlLog.d(SUB_TAG, "setAppNotifications");
        // Both overlays are hidden first, and the error layout comes back if the list turns out to
        // be empty.
        mProgressLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        if (appNotificationList != null && appNotificationList.size() > 0) {
            if (mFrameLayout != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);

                // Uses the same height formula as onCreateView. The scroll view goes back to the
                // top only when the frame actually grows.
                params.height = ((getResources().getDimensionPixelSize(
                        R.dimen.call_log_list_item_height) + 1))
                        * appNotificationList.size()
                        + getResources().getDimensionPixelSize(
                        R.dimen.client_listview_margin);

                if (params.height > getResources().getDimensionPixelSize(
                        R.dimen.client_cardview_height)) {
                    mFrameLayout.setLayoutParams(params);
                    mScrollView.smoothScrollTo(0, 0);
                }
            }

            // The shared list and all icon maps are rebuilt from scratch, so entries missing from
            // the new list disappear.
            mAppNotificationList.clear();
            mNotSyncIcon.clear();
            mLargeIcon.clear();
            mSmallIcon.clear();

            /* Dismiss any open PopupMenu before the list is replaced. */
            mAppNotificationListAdapter.dismissPopupMenu();

            for (AppNotificationInfo info : appNotificationList) {
                // Null entries are skipped. Entries with an empty index are still listed but get
                // no icons or sync marker.
                if (info != null) {
                    mAppNotificationList.add(info);
                    String index = info.index;

                    if (!TextUtils.isEmpty(index)) {
                        mNotSyncIcon.put(index, 0);
                        if (info.largeIcon != null) {
                            // Icons arrive as Base64 text. Malformed Base64 makes Base64.decode
                            // throw IllegalArgumentException. Bytes that BitmapFactory cannot
                            // decode give null, which is stored, so the getter then returns null.
                            byte[] photoData = Base64.decode(info.largeIcon, Base64.NO_WRAP);
                            BitmapFactory.Options bitmapOpt = new BitmapFactory.Options();
                            Bitmap photo = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, bitmapOpt);
                            mLargeIcon.put(index, photo);
                        }
                        if (info.smallIcon != null) {
                            byte[] photoData = Base64.decode(info.smallIcon, Base64.NO_WRAP);
                            BitmapFactory.Options bitmapOpt = new BitmapFactory.Options();
                            Bitmap photo = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, bitmapOpt);
                            mSmallIcon.put(index, photo);
                        }
                    }
                }
            }
            // Redraws the list when at least one index was recorded; the notifyDataSetChanged
            // below redraws it again anyway.
            syncLargeIcon();

            mAppNotificationListView.setVisibility(View.VISIBLE);
            mAppNotificationListAdapter.notifyDataSetChanged();
        } else {
            // Reached for a null or empty list; the old items stay in mAppNotificationList.
            XlLog.d(SUB_TAG, "appNotificationList null");
            mErrorLayout.setVisibility(View.VISIBLE);
            mErrorText.setText(
                    R.string.xl_client_strings_tab_notification_no_notifications_available_txt);
        }
    }

    private void updateLargeIcon() {
        XlLog.d(SUB_TAG, "updateLargeIcon");

        // Only redraws the list, since the icons are already in the maps when this runs.
        mAppNotificationListAdapter.notifyDataSetChanged();
    }

    private void syncLargeIcon() {
        // When at least one index is recorded, logs the first key the iterator returns and redraws
        // the list. The map's iteration order is not defined, so which key is logged can vary.
        if (!mNotSyncIcon.isEmpty()) {
            String contentText;
            Iterator<Map.Entry<String, Integer>> it = mNotSyncIcon.entrySet().iterator();

            Map.Entry<String, Integer> entry = it.next();
            contentText = entry.getKey();

            XlLog.d(SUB_TAG, "syncContactPhoto contentText = " + contentText);
            updateLargeIcon();
        }
    }
}
