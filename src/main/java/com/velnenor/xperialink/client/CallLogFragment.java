/*
 * Shows a call log pulled from a connected device, binding to a local service and keeping the
 * list, per-number contact photos and the last fetch result in fields that outlive view
 * re-creation. On attach it binds the service and registers a connection-state receiver; once the
 * service connects, or a broadcast reports state 3, it checks the remote version and asks for call
 * records. Service callbacks never touch views directly: they post messages to callLogHandler,
 * which updates the list or error layout only while the fragment is added. Contact photos are then
 * fetched one number at a time, each arrival triggering the next request.
 */
package com.velnenor.xperialink.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.call.CallLogListAdapter;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.json.CallRecord;
import com.velnenor.xperialink.common.wrapper.ResourcesEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fragment for the call log.
 *
 */
public class CallLogFragment extends Fragment implements CallLogListAdapter.CallLogListAdapterListener {

    /**
     * Prefix put in front of every log message from this class.
     */
    private static final String SUB_TAG = "[Client]"
                            + "[" + CallLogFragment.class.getSimpleName() + "] ";

    /**
     * Message codes for callLogHandler; each code maps to one branch of handleMessage, and codes 4
     * to 7 each show a different error text.
     */
    private static final int HANDLER_MSG_SET_CALL_RECORDS = 1;
    private static final int HANDLER_MSG_ADD_CALL_LOG = 2;
    private static final int HANDLER_MSG_UPDATE_CONTACT_PHOTO = 3;
    private static final int HANDLER_MSG_NOT_CONNECTED = 4;
    private static final int HANDLER_MSG_SERVER_VERSION_OLD = 5;
    private static final int HANDLER_MSG_SERVICE_UNAVAILABLE = 6;
    private static final int HANDLER_MSG_IO_ERROR = 7;

    /**
     * Compared with SettingsActivity.getSelectedFragment() to tell whether this call log tab is
     * the one on screen.
     */
    private static final String CALL_LOG_FRAGMENT_CLASS_NAME = CallLogFragment.class.getSimpleName();

    /**
     * Argument keys read in onAttach, so the fragment must be created with an arguments bundle.
     */
    private static final String EXTRA_SMS_SUPPORTED = "sms supported";
    private static final String EXTRA_CALL_SUPPORTED = "call supported";

    /**
     * XperiaLinkService.
     */
    private XperiaLinkService mService = null;
    /**
     * List of the CallLog.
     */
    private ListView mCallLogListView = null;

    /**
     * Adapter for the call log ListView.
     */
    private CallLogListAdapter mCallLogListAdapter;

    /**
     * CallLogList.
     */
    private List<CallRecord> mCallLogList = new ArrayList<CallRecord>();
    /**
     * Progress indicator.
     */
    private LinearLayout mProgressLayout = null;
    /**
     * Layout to be shown on error.
     */
    private LinearLayout mErrorLayout = null;
    /**
     * TextView to show up the error message.
     */
    private TextView mErrorText = null;

    /**
     * FrameLayout has ListView.
     */
    private FrameLayout mFrameLayout = null;

    /**
     * ScrollView.
     */
    private ScrollView mScrollView = null;

    /**
     * Address of the device this app is connected to by XperiaLink.
     */
    private String mConnectionDeviceAddress = null;

    /**
     * The same callback instances are registered with the service and later unregistered in
     * onDetach, so they are created once per fragment.
     */
    private CallRecordsCallback mCallRecordsCallback = new CallRecordsCallback();
    private ContactInfoCallback mContactInfoCallback = new ContactInfoCallback();

    /**
     * Hash map to store the contact photo.
     */
    private Map<String,Bitmap> mContactPhoto = new HashMap<String,Bitmap>();

    /**
     * Concurrent map to save not sync call log.
     */
    private Map<String,Integer> mNotSyncPhoto = new ConcurrentHashMap<String,Integer>();

    /**
     * Orientaiton of the Activity.
     */
    private int mOrientation = Configuration.ORIENTATION_LANDSCAPE;

    /**
     * True if Configuration is changed.
     */
    private boolean mIsConfigurationChanged = false;

    /**
     * Result to get CallRecords.
     */
    private ClientUtil.Result mResult = ClientUtil.Result.SUCCEEDED;

    /**
     * When non-null, onServiceConnected uses this instead of the service returned by the binder.
     */
    private static XperiaLinkService sStubService = null;

    /**
     * Handler for this activity.
     */
    private Handler callLogHandler = new Handler() {

        // Runs on the looper of the thread that created the fragment, so all view changes made
        // from service callbacks happen here.
        @Override
        public void handleMessage(Message msg) {
            // Drops messages that arrive after the fragment is detached, when its views may no
            // longer belong to an activity.
            if (isAdded() == false) {
                /* Activity closed. */
                return;
            }
            if (msg.what == HANDLER_MSG_SET_CALL_RECORDS) {
                // Payloads arrive wrapped in a one-element Object array built by
                // CallRecordsCallback.
                Object[] obj = (Object[])msg.obj;
                List<CallRecord> callLogList = (List<CallRecord>)obj[0];
                setCallLog(callLogList);
            } else if (msg.what == HANDLER_MSG_ADD_CALL_LOG) {
                Object[] obj = (Object[])msg.obj;
                CallRecord record = (CallRecord)obj[0];
                addCallLog(record);
            } else if (msg.what == HANDLER_MSG_UPDATE_CONTACT_PHOTO) {
                updateContactPhoto();
            } else if (msg.what == HANDLER_MSG_NOT_CONNECTED) {
                // Each error branch follows the same pattern: hide the progress layout, show the
                // error layout and choose the message text.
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
            } else if(msg.what == HANDLER_MSG_IO_ERROR){
                mProgressLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorText.setText(R.string.xl_client_strings_failed_to_get_information_txt);
            }
        }
    };

    /**
     * Runnable for removing missed call icon from status bar.
     */
    private Runnable mRemoveMissedCall = new Runnable() {

        // Posted with a 3000 ms delay from onCallRecordAdded; the null check covers the service
        // having disconnected in the meantime.
        @Override
        public void run() {
            XlLog.d(SUB_TAG, "removeMissedCall Runnable");
            if (mService != null) {
                mService.removeMissedCallNotification();
            }
        }
    };

    /**
     * Binding completes asynchronously after onAttach, so record syncing can only start here or
     * from the receiver once mService is set.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");

            // A non-null static override takes precedence over the binder's service.
            if (sStubService != null) {
                mService = sStubService;
            } else {
                mService = ((XperiaLinkServiceImpl.LocalBinder)service).getService();
            }
            // The host activity must be a SettingsActivity, or this cast fails; the notification
            // is cleared only when this tab is the selected one.
            if (CALL_LOG_FRAGMENT_CLASS_NAME.equals(
                    ((SettingsActivity) getActivity()).getSelectedFragment())) {
                mService.removeMissedCallNotification();
            }

            List<XperiaLinkService.ConnectionInfo> connInfos = mService.getConnectionInfos();
            // A sync is started for every connection whose state is 3; with several,
            // mConnectionDeviceAddress ends up holding the last one's address.
            for (XperiaLinkService.ConnectionInfo connInfo : connInfos) {
                if (connInfo.getState() == 3) {
                    mConnectionDeviceAddress = connInfo.getServerAddress();
                    syncCallRecordsStart(mConnectionDeviceAddress);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            // Later code that reaches the service through the fragment's own lifecycle or
            // runnables checks this field for null before calling it.
            mService = null;
        }
    };


    /**
     * BroadcastReceiver to receive XperiaLink connection state message.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Reacts only to the connection-state action; any state other than 0 or 3 is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "onReceive: " + action);
            if("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED".equals(action)){
                int state = intent.getIntExtra(
                        "com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE",
                        0);
                String deviceAddress = intent.getStringExtra(
                        "com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");

                // A state of 0 shows the not-connected error only for the device this fragment is
                // syncing with, so changes on other devices do not disturb the list.
                if (state == 0) {
                    if (deviceAddress.equals(mConnectionDeviceAddress)) {
                        callLogHandler.obtainMessage(HANDLER_MSG_NOT_CONNECTED, null).sendToTarget();
                    }
                } else if (state == 3) {
                    // The address is stored even while unbound, so onServiceConnected is left to
                    // start the sync once binding finishes.
                    mConnectionDeviceAddress = deviceAddress;
                    if (mService != null) {
                        syncCallRecordsStart(mConnectionDeviceAddress);
                    }

                }

            }
        }
    };


    /**
     * Binding, the adapter and the receiver are set up here rather than in onCreateView, so they
     * survive the view being rebuilt on orientation change.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        XlLog.d(SUB_TAG, "onAttach: " + activity);

        Intent intent = new Intent(getActivity(), XperiaLinkServiceImpl.class);
        // BIND_AUTO_CREATE starts the service if needed; the result arrives later in
        // mServiceConnection.
        getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // set options to  ListView


        mCallLogListAdapter = new CallLogListAdapter(getActivity(),
                                                        R.layout.client_call_log_list_item,
                                                        mCallLogList,this);
        // The adapter wraps mCallLogList itself, so changes made to that list show up after
        // notifyDataSetChanged without building a new adapter.
        mCallLogListAdapter.setSmsSupported(getArguments().getBoolean(EXTRA_SMS_SUPPORTED));
        mCallLogListAdapter.setCallSupported(getArguments().getBoolean(EXTRA_CALL_SUPPORTED));

        // Registered here and unregistered in onDetach, keeping the receiver tied to the attached
        // period.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED");
        // Register Receiver
        getActivity().registerReceiver(mReceiver,filter);
    }

    /**
     * Stops callbacks and outstanding photo and record requests before unbinding, so the service
     * no longer delivers into this fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        XlLog.d(SUB_TAG, "onDetach");
        if(mService != null){
            mService.unregisterCallRecordsCallback(mCallRecordsCallback);
            mService.unregisterContactInfoCallback(mContactInfoCallback);
            mService.cancelGetContactPhoto();
            mService.cancelSyncCallRecords();
        }

        // Pairs with bindService and registerReceiver in onAttach.
        getActivity().unbindService(mServiceConnection);
        // Unregister Receiver
        getActivity().unregisterReceiver(mReceiver);
    }


    /**
     * Builds the view and, after an orientation change, restores it from the cached list and
     * result instead of waiting for another sync.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreateView");

        View view = inflater.inflate(R.layout.client_call_app_notifications_log,
                                        container, false);

        mFrameLayout = (FrameLayout) view
                .findViewById(R.id.call_app_notification_frame_layout);
        mScrollView = (ScrollView) view
                .findViewById(R.id.call_app_notification_scrollview);
        mErrorLayout = (LinearLayout) view
                .findViewById(R.id.call_app_notifications_error_message_layout);
        mErrorText = (TextView) view
                .findViewById(R.id.call_app_notifications_error_message);
        mProgressLayout = (LinearLayout) view
                .findViewById(R.id.call_app_notifications_progress_layout);
        mCallLogListView = (ListView) view
                .findViewById(R.id.call_app_notifications_log_list);
        // Reuses the adapter made in onAttach, which still holds any records already received.
        mCallLogListView.setAdapter(mCallLogListAdapter);

        // Set orientation. This is used if orientation is changed.
        mOrientation = ResourcesEx.getResourcesEx(getActivity()).getConfiguration()
                .orientation;


        /* Set CallLog. */
        if ((mService != null) && mIsConfigurationChanged) {
            // The flag is cleared here so only the rebuild triggered by onConfigurationChanged
            // takes this restore path.
            mIsConfigurationChanged = false;
            if (mResult == ClientUtil.Result.SUCCEEDED) {
                mProgressLayout.setVisibility(View.GONE);
                if ((mCallLogList != null) && (mCallLogList.size() > 0)) {
                    if (mFrameLayout != null) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT);
                          // Height is one row per record plus one pixel each, plus a margin; with
                          // 60 px rows, 5 records and a 16 px margin this gives 61 × 5 + 16 = 321
                          // px.
                          params.height = ((getResources()
                                  .getDimensionPixelSize(R.dimen.call_log_list_item_height)+1)
                                          * mCallLogList.size())
                                  + getResources().getDimensionPixelSize(R.dimen.client_listview_margin);

                          // The computed height is applied only when it exceeds the card height;
                          // shorter lists keep the layout's own size.
                          if(params.height > getResources().getDimensionPixelSize(R.dimen.client_cardview_height)){
                              mFrameLayout.setLayoutParams(params);
                          }
                    }
                    mCallLogListAdapter.notifyDataSetChanged();
                } else {
                    /* No history. */
                    mErrorLayout.setVisibility(View.VISIBLE);
                    mErrorText.setText(R.string.xl_client_strings_call_log_no_history_txt);
                }
            } else if (mResult == ClientUtil.Result.SERVICE_UNAVAILABLE) {
                // Replays the stored error through the handler so the same error branch as the
                // live failure sets the text.
                callLogHandler.obtainMessage(HANDLER_MSG_SERVICE_UNAVAILABLE, null).sendToTarget();
            } else {
                callLogHandler.obtainMessage(HANDLER_MSG_IO_ERROR, null).sendToTarget();
            }
        }
        return view;
    }

    /**
     * Returning to this tab clears the missed-call notification, matching what onServiceConnected
     * does at bind time.
     */
    @Override
    public void onResume() {
        super.onResume();

        XlLog.d(SUB_TAG, "onResume");
        if (mService != null && CALL_LOG_FRAGMENT_CLASS_NAME.equals(
                ((SettingsActivity) getActivity()).getSelectedFragment())) {
            mService.removeMissedCallNotification();
        }
    }

    /**
     * Rebuilds the view only when the orientation actually differs and the client has a large
     * screen; other changes leave it alone.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig ) {
        XlLog.d(SUB_TAG, "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
        if((mOrientation != newConfig.orientation)&&
                XperiaLinkUtility.isLargeScreenClient(getActivity())){
            // Must be set before onCreateView runs below, otherwise its restore branch is skipped
            // and the list area stays unfilled.
            mIsConfigurationChanged = true;

            /* Remove all views. */
            ViewGroup viewGroup = (ViewGroup)getView();
            // Clears the old children of the fragment root before the newly inflated layout is
            // added in their place.
            viewGroup.removeAllViewsInLayout();

            /* Re-create view. */
            View view = onCreateView(getActivity().getLayoutInflater(), viewGroup, null);
            /* Add view. */
            viewGroup.addView(view);

            // Stored again so the next change is compared against the orientation just applied.
            mOrientation = ResourcesEx.getResourcesEx(getActivity()).getConfiguration().orientation;
        }
    }

    /**
     * Called by the adapter per row; returns null when no photo has been stored for that number.
     */
    @Override
    public Bitmap getContactPhoto(String phoneNumber) {
        XlLog.d(SUB_TAG, "getContactPhoto");
        return mContactPhoto.get(phoneNumber);
    }


    /**
     * An empty or null address shows the not-connected error; a remote version of 0 shows the
     * outdated-server error; otherwise the records callback is registered before the sync is
     * requested so no result is missed.
     */
    private void syncCallRecordsStart(String deviceAddress) {
        if (!TextUtils.isEmpty(deviceAddress)) {
            XperiaLinkService.ConnectionInfo connInfo =
                mService.getConnectionInfo(deviceAddress);
            int version = connInfo.getXperiaLinkVersion();
            if (version == 0) {
                callLogHandler.obtainMessage(HANDLER_MSG_SERVER_VERSION_OLD, null).sendToTarget();
            } else {
                mService.registerCallRecordsCallback(mCallRecordsCallback);
                mService.syncCallRecords(2, 29);
            }
        } else {
            callLogHandler.obtainMessage(HANDLER_MSG_NOT_CONNECTED, null).sendToTarget();
        }
    }


    /**
     * Set call log.
     *
     * @param callLogList CallLog
     */
    private void setCallLog(List<CallRecord> callLogList) {
        // Called through the handler with the full record list; replaces the cached list and
        // starts photo fetching.
        XlLog.d(SUB_TAG, "setCallLog");
        mProgressLayout.setVisibility(View.GONE);
        // A null or empty list falls through to the no-history text instead of the list.
        if ((callLogList != null)&&(callLogList.size() > 0)) {

            if (mFrameLayout != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT);
                  // Uses the same height rule as onCreateView; the count includes any null
                  // entries, which are skipped below.
                  params.height =  ((getResources().
                          getDimensionPixelSize(R.dimen.call_log_list_item_height)+1)
                                  * callLogList.size() )
                                  + getResources().getDimensionPixelSize(R.dimen.client_listview_margin);

                  // After enlarging the frame the enclosing scroll view is moved back to the top.
                  if(params.height > getResources().getDimensionPixelSize(R.dimen.client_cardview_height)){
                      mFrameLayout.setLayoutParams(params);
                      mScrollView.smoothScrollTo(0, 0);
                  }
              }

            /* History found, inflate adapter and set list. */
            mCallLogList.clear();
            // Null records are skipped, and every record with a non-empty number is queued as
            // awaiting its photo; repeated numbers share one entry.
            for (CallRecord callRecord : callLogList) {
                if (callRecord != null) {
                    mCallLogList.add(callRecord);
                    String phoneNumber = callRecord.phoneNumber;
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        /* This contact photo is not sync yet */
                        mNotSyncPhoto.put(phoneNumber, 0);
                    }
                }
            }
            // The contact callback must be registered before syncContactPhoto asks for the first
            // photo.
            mService.registerContactInfoCallback(mContactInfoCallback);
            syncContactPhoto();
            mCallLogListView.setVisibility(View.VISIBLE);
            mErrorLayout.setVisibility(View.GONE);
            mCallLogListAdapter.notifyDataSetChanged();
        } else {
            /* No history. */
            mErrorLayout.setVisibility(View.VISIBLE);
            mErrorText.setText(R.string.xl_client_strings_call_log_no_history_txt);
        }
    }

    /**
     * Add call log.
     *
     * @param callRecord CallRecord.
     */
    private void addCallLog(CallRecord callRecord) {
        if(callRecord != null){
            mErrorLayout.setVisibility(View.GONE);
            // New records go to index 0 so the newest call appears at the top.
            mCallLogList.add(0, callRecord);
            mCallLogListAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Update contact photo.
     */
    private void updateContactPhoto() {
        // Runs after each photo arrives: requests the next pending one, then refreshes rows so
        // stored photos appear.
        XlLog.d(SUB_TAG, "updateContactPhoto");
        syncContactPhoto();
        mCallLogListAdapter.notifyDataSetChanged();
    }

    /**
     * Start sync contact photo.
     */
    private void syncContactPhoto() {
        // Asks for only one photo per call, taken from mNotSyncPhoto; the next is requested when
        // onContactPhotoAdded posts an update, so the chain stops once that map is empty.
        if (!mNotSyncPhoto.isEmpty()) {
            Iterator<Map.Entry<String, Integer>> it = mNotSyncPhoto.entrySet()
                    .iterator();
            // The entry chosen is the first in the concurrent map's iteration order, which is not
            // the order records were added.
            Map.Entry<String, Integer> entry = it.next();
            String phoneNumber = entry.getKey();
            XlLog.d(SUB_TAG, "syncContactPhoto phoneNumber = " + phoneNumber);
            /* Start sync. */
            mService.getContactPhoto(phoneNumber);
        }
    }

    /**
     * Receives photos requested by syncContactPhoto and hands control back to the handler to drive
     * the next request.
     */
    class ContactInfoCallback implements XperiaLinkContactInfoCallback {
        @Override
        public void onContactPhotoAdded(String phoneNumber, Bitmap contactPhoto) {
            XlLog.d(SUB_TAG, "onContactPhotoAdded phoneNumber = " + phoneNumber);
            if (contactPhoto == null) {
                XlLog.d(SUB_TAG, "photo = null");
            }
            // Only pending numbers are stored and removed; a photo for an unknown number still
            // triggers an update below.
            if (mNotSyncPhoto.containsKey(phoneNumber)) {
                /* This photo is not sync. */
                mContactPhoto.put(phoneNumber, contactPhoto);
                // A null photo is stored too, so the number leaves the pending set and is not
                // requested again.
                mNotSyncPhoto.remove(phoneNumber);

            }
            /*
             * Update contact photo. Some photos in log might not be set,
             * because those photos were transferred at the same time. They
             * are added to the view by calling notifyDataSetChanged() in the
             * handler.
             */
            callLogHandler.obtainMessage(HANDLER_MSG_UPDATE_CONTACT_PHOTO, null)
                    .sendToTarget();
        }

        /**
         * Only logs; no update message is posted, so no further photo is requested from here.
         */
        @Override
        public void onError(ClientUtil.Result result){
            XlLog.d(SUB_TAG, "ContactInfoCallback onError");
        }
    }

    /**
     * Receives record results from the service and forwards them to callLogHandler, apart from the
     * photo map and stored result it writes directly.
     */
    class CallRecordsCallback implements XperiaLinkCallRecordsCallback {

        @Override
        public void onCallRecordAdded(CallRecord callRecord, Bitmap contactPhoto) {
            XlLog.d(SUB_TAG, "onCallRecordAdded");
            // The photo is stored before the record is posted, so the row already finds it when
            // the list refreshes.
            mContactPhoto.put(callRecord.phoneNumber, contactPhoto);
            Object[] obj = {callRecord};
            callLogHandler.obtainMessage(HANDLER_MSG_ADD_CALL_LOG, obj).sendToTarget();
            // The missed-call notification is removed after 3 seconds, only if the fragment is
            // resumed and this tab is selected.
            if (isResumed() && CALL_LOG_FRAGMENT_CLASS_NAME.equals(
                    ((SettingsActivity) getActivity()).getSelectedFragment())) {
                /* Currently call log tab is selected */
                callLogHandler.postDelayed(mRemoveMissedCall, 3000L);
            }
        }

        /**
         * The whole list is posted so setCallLog replaces the display on the handler's thread.
         */
        @Override
        public void onCallRecordsUpdated(List<CallRecord> callLogList) {
            XlLog.d(SUB_TAG, "onCallRecordsUpdated");
            Object[] obj = {callLogList};
            callLogHandler.obtainMessage(HANDLER_MSG_SET_CALL_RECORDS, obj).sendToTarget();
        }

        @Override
        public void onError(ClientUtil.Result result){
            XlLog.d(SUB_TAG, "onError");
            // Kept so that a later view rebuild in onCreateView can show the same error again.
            mResult = result;
            if (result == ClientUtil.Result.SERVICE_UNAVAILABLE) {
                callLogHandler.obtainMessage(HANDLER_MSG_SERVICE_UNAVAILABLE, null).sendToTarget();
            } else {
                callLogHandler.obtainMessage(HANDLER_MSG_IO_ERROR, null).sendToTarget();
            }
        }
    }
}
