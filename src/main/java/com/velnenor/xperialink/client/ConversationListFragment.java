package com.velnenor.xperialink.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.sms.ConversationListAdapter;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.json.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Fragment to display Conversation list.
 */
public class ConversationListFragment extends Fragment
implements ConversationListAdapter.ConversationListAdapterListener{

    /**
     * The log tag.
     */
    private static final String SUB_TAG =
            "[Client][" + ConversationListFragment.class.getSimpleName() + "] ";

    /***
     * The shared preferenceName.
     */
    static final String SHARED_PREFS_NAME = "xperia_link_messaging_draft_";

    /***
     * To identify whether the selected menu is conversation list or not.
     */
    private static final String CONVERSATION_LIST_FRAGMENT_CLASS_NAME = ConversationListFragment.class.getSimpleName();

    /**
     * Handler's message for setting Conversation list.
     */
    private final static int HANDLER_MSG_SET_CONVERSATIONS = 1;

    /**
     * Handler's message for updating contactPhoto.
     */
    private final static int HANDLER_MSG_UPDATE_CONTACT_PHOTO = 2;

    /**
     * Handler's message for not connecting to SP.
     */
    private final static int HANDLER_MSG_NOT_CONNECTED = 3;

    /**
     * Handler's message for displaying warning.
     */
    private final static int HANDLER_MSG_SERVER_VERSION_OLD = 4;

    /**
     * Handler's message for service unavailable error.
     */
    private final static int HANDLER_MSG_SERVICE_UNAVAILABLE = 5;

    /**
     * Handler's message for IO error.
     */
    private final static int HANDLER_MSG_IO_ERROR = 6;

    /**
     * Conversation adapter.
     */
    private ConversationListAdapter mConversationListAdapter = null;

    /**
     * ListView instance.
     */
    private ListView mConversationListView = null;

    /**
     * LinearLayout for aid reading conversations and contact information.
     */
    private LinearLayout mProgressLayout = null;

    /**
     * LinearLayout for warning reading conversations and contact information.
     */
    private LinearLayout mErrorLayout = null;

    /**
     * TextView for warning reading conversations.
     */
    private TextView mErrorText = null;

    /**
     * The XperiaLinkService.
     */
    private XperiaLinkService mService = null;

    /**
     * The conversation callback instance.
     */
    private ConversationCallback mConversationCallback = new ConversationCallback();

    /**
     * The contact information callback instance.
     */
    private ContactInfoCallback mXperiaLinkContactInfoCallback = new ContactInfoCallback();

    /**
     * The list of Conversation.
     */
    private List<Conversation> mConversationList = new ArrayList<Conversation>();

    /**
     * The focused phone number passed in the fragment arguments.
     */
    private String mSelectFocusNumber = null;

    /**
     * The focused contact name passed in the fragment arguments.
     */
    private String mSelectFocusName = null;

    /**
     * The connected device address.
     */
    private String mConnectionDeviceAddress = null;

    /**
     * Shared Preferences name.
     */
    private String mSharedPrefName = null;

    /**
     * Focused position of ConversationListItem.
     */
    private static final int CONVERSATION_FOCUS_TOP = 0;

    /**
     * The list of ContactPhoto.
     */
    private Map<String, Bitmap> mContactPhoto = new HashMap<String, Bitmap>();

    /**
     * The list of Phone number not synced ContactPhoto.
     */
    private Map<String, Integer> mNotSyncPhoto = new ConcurrentHashMap<String, Integer>();

    /**
     * The list of Draft.
     */
    private Map<String, String> mCacheDraft = new HashMap<String, String>();

    /**
     * The Messaging handler.
     */
    final Handler messagingHandler = new Handler(){

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {

            // Messages can still arrive after the fragment is detached, when the views and lists
            // are gone; without this check they would touch released state.
            if(!isAdded()) {
                return;
            }

            if (msg.what == HANDLER_MSG_SET_CONVERSATIONS) {

                // Display Conversation
                Object[] obj = (Object[])msg.obj;
                // The list is wrapped in an Object[] by onConversationUpdated, so obj[0] is always
                // the conversation list, which may be null.
                List<Conversation> conversationlist = (List<Conversation>)obj[0];
                setConversationPane(conversationlist);

            } else if (msg.what == HANDLER_MSG_UPDATE_CONTACT_PHOTO) {

                // Display ContactPhoto
                updateContactPhoto();

            } else if (msg.what == HANDLER_MSG_NOT_CONNECTED) {

                // Warning for not connecting to SP.
                mProgressLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorText.setText(R.string.xl_client_strings_not_connected_txt);

            } else if (msg.what == HANDLER_MSG_SERVER_VERSION_OLD) {

                // Warning for old Server version.
                mProgressLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorText.setText(R.string.xl_client_strings_server_ver_old_txt);

            } else if (msg.what == HANDLER_MSG_SERVICE_UNAVAILABLE) {

                // Warning for Server is not available
                mProgressLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorText.setText(R.string.xl_client_strings_server_setting_off_txt);

            } else if (msg.what == HANDLER_MSG_IO_ERROR) {

                // Warning for Failed to getting the information
                mProgressLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorText.setText(R.string.xl_client_strings_failed_to_get_information_txt);
            }
        }
    };

    private static XperiaLinkService sStubService = null;

    /**
     * The Service connection.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");

            // When sStubService is set it is used in place of the bound service, and the binder is
            // not cast.
            if (sStubService != null) {
                mService = sStubService;
            } else {
                mService = ((XperiaLinkServiceImpl.LocalBinder) service)
                        .getService();
            }

            // Cancel the SMS notification while the conversation list is shown
            if (CONVERSATION_LIST_FRAGMENT_CLASS_NAME.equals(((SettingsActivity)getActivity()).getSelectedFragment())) {
                mService.removeSmsNotification();
            }

            // Get connection information
            List<XperiaLinkService.ConnectionInfo> connInfos = mService.getConnectionInfos();

            // A state of 3 counts as connected, the same value the connection broadcast uses. If
            // more than one server is connected, each one starts a sync and the last address wins
            // as mConnectionDeviceAddress.
            for (XperiaLinkService.ConnectionInfo connInfo :connInfos) {

                // Check if any server is connected
                if(connInfo.getState() == 3) {
                    mConnectionDeviceAddress = connInfo.getServerAddress();

                    // Get the list of Conversation
                    syncConversationStart(mConnectionDeviceAddress);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            mService = null;
        }
    };

    /**
     * The BroadcastReceiver instance.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            XlLog.d(SUB_TAG, "onReceive: " + action);

            if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED".equals(action)) {
                int state = intent.getIntExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE", 0);

                String deviceAddress = intent.getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");

                if (state == 0) {

                    // The warning is shown only when the connected device is the one being
                    // displayed. This assumes the extra is present whenever the state is 0, since
                    // a null address would throw here.
                    if (deviceAddress.equals(mConnectionDeviceAddress)) {
                        messagingHandler.obtainMessage(HANDLER_MSG_NOT_CONNECTED, null)
                        .sendToTarget();
                    }

                } else if (state == 3) {

                    // A new connection replaces the address being tracked and starts a fresh sync
                    // for it.
                    mConnectionDeviceAddress = deviceAddress;

                    // Get the list of Conversation
                    if (mService != null) {
                        syncConversationStart(mConnectionDeviceAddress);
                    }
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        XlLog.d(SUB_TAG, "onAttach: " + activity);

        // Bind the Service
        Intent intent = new Intent(getActivity(), XperiaLinkServiceImpl.class);
        // The bind, the receiver registration and the adapter made here are matched in onDetach,
        // which unbinds, unregisters and clears them.
        getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Create Adapter
        mConversationListAdapter = new ConversationListAdapter(getActivity(), R.layout.client_conversationlist_list_item, mConversationList, this);

        // Register to receive broadcast intent
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED");
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        XlLog.d(SUB_TAG, "onDetach");

        // The lists are set to null before the service calls, so any callback still on its way
        // finds mNotSyncPhoto null. getContactPhoto and setConversationPane would then fail on the
        // nulled maps if they were called again.
        mConversationList = null;
        mConversationListAdapter = null;
        mContactPhoto = null;
        mNotSyncPhoto = null;

        // mService is null if the connection never completed or was lost, and then there are no
        // callbacks to unregister.
        if (mService != null) {
            mService.unregisterConversationCallback(mConversationCallback);
            mService.unregisterContactInfoCallback(mXperiaLinkContactInfoCallback);
            mService.cancelSyncConversations();
            mService.cancelGetContactPhoto();
        }

        getActivity().unbindService(mServiceConnection);
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreateView");

        // Instantiate the view
        View view = inflater.inflate(R.layout.client_messaging_conversations, container, false);

        // Set the Views
        mErrorLayout =
                (LinearLayout)view.findViewById(R.id.conversations_error_message_layout);
        mErrorText = (TextView)view.findViewById(R.id.conversations_error_message);
        mConversationListView =
                (ListView)view.findViewById(R.id.conversationlist);
        // The adapter already exists here because onAttach runs before onCreateView.
        mConversationListView.setAdapter(mConversationListAdapter);
        mConversationListView.setOnItemClickListener(mConversationItemClickListener);
        mProgressLayout =
                (LinearLayout)view.findViewById(R.id.conversations_progress_layout);

        // To identify the selected contact, get the extras from the arguments.
        Bundle extras = getArguments();
        if (extras != null) {
            mSelectFocusNumber = extras.getString("com.sonyericsson.xperialink.client.extra.FOCUS_PHONE_NUMBER");
            mSelectFocusName = extras.getString("com.sonyericsson.xperialink.client.extra.FOCUS_CONTACT_NAME");

            XlLog.d(SUB_TAG, "mSelectFocusNumber : " + mSelectFocusNumber + ", mSelectFocusName : " + mSelectFocusName);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        XlLog.d(SUB_TAG, "onResume");

        // The notification is cleared and the list refreshed only while this fragment is the
        // selected menu and a service is bound. On the first resume mService is usually still
        // null, and onServiceConnected does this work instead.
        if (mService != null && CONVERSATION_LIST_FRAGMENT_CLASS_NAME.equals(((SettingsActivity)getActivity()).getSelectedFragment())) {
            mService.removeSmsNotification();

            if (mConnectionDeviceAddress != null) {
                // Get the list of Conversation
                syncConversationStart(mConnectionDeviceAddress);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Bitmap getContactPhoto(String phoneNumber) {
        XlLog.d(SUB_TAG, "getContactPhoto");

        return mContactPhoto.get(phoneNumber);
    }

    /**
     * Listener for XperiaLink ContactPhoto state callback.
     */
    class ContactInfoCallback implements XperiaLinkContactInfoCallback {

        @Override
        public void onContactPhotoAdded(String phoneNumber, Bitmap photo) {
            XlLog.d(SUB_TAG, "onContactPhotoAdded phoneNumber = " + phoneNumber);

            if (photo == null) {
                XlLog.d(SUB_TAG, "photo = null");
            }

            // onDetach sets mNotSyncPhoto to null, so this check stops callbacks that arrive after
            // detach from touching the cleared maps.
            if (mNotSyncPhoto != null) {

                // The photo is stored only for numbers still pending, so a late or repeated answer
                // for a number already done leaves the cache as it is. A null photo is still
                // stored, which removes the number from the pending set so the chain can move on.
                if (mNotSyncPhoto.containsKey(phoneNumber)) {

                    mContactPhoto.put(phoneNumber, photo);
                    mNotSyncPhoto.remove(phoneNumber);
                }

                // Update display photo for all items in ListView
                messagingHandler.obtainMessage(HANDLER_MSG_UPDATE_CONTACT_PHOTO, null).sendToTarget();

            }
        }

        @Override
        public void onError(ClientUtil.Result result) {
            XlLog.d(SUB_TAG, "ContactInfoCallback onError result = " + result);
        }
    }

    /**
     * Listener for XperiaLink Conversation state callback.
     */
    class ConversationCallback implements XperiaLinkConversationCallback {

        @Override
        public void onConversationAdded() {
            XlLog.d(SUB_TAG, "onConversationAdded");

            // A new conversation starts a full resync, but only while this list is the selected
            // menu.
            if (CONVERSATION_LIST_FRAGMENT_CLASS_NAME.equals(((SettingsActivity)getActivity()).getSelectedFragment())) {
                // Get the list of Conversation
                syncConversationStart(mConnectionDeviceAddress);
            }
        }

        @Override
        public void onConversationUpdated(List<Conversation> conversations) {
            XlLog.d(SUB_TAG, "onConversationUpdated");

            Object[] conversationList = new Object[] {
                    conversations
            };

            // Display Conversation.
            messagingHandler.obtainMessage(HANDLER_MSG_SET_CONVERSATIONS, conversationList)
            .sendToTarget();

            // The SMS notification is removed 3000 ms later, and only while the list is visible
            // and selected. This gives notifications raised by the same update time to appear
            // before they are cleared.
            if(isResumed() && CONVERSATION_LIST_FRAGMENT_CLASS_NAME.equals(((SettingsActivity)getActivity()).getSelectedFragment())) {
                messagingHandler.postDelayed(mRemoveMessage, 3000);
            }
        }

        @Override
        public void onError(ClientUtil.Result result) {
            XlLog.d(SUB_TAG, "ConversationCallback onError");
            errorHandle(result);
        }
    }


    /**
     * To set Conversation Pane
     * @param conversations list to display
     */
    private void setConversationPane(List<Conversation> conversations){
        XlLog.d(SUB_TAG, "setConversationPane");

        // Register the callback
        mService.registerContactInfoCallback(mXperiaLinkContactInfoCallback);

        mProgressLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);

        if (conversations != null && conversations.size() > 0) {

            // The list is cleared only when new data is not empty. An empty or null result leaves
            // the earlier conversations in place.
            mConversationList.clear();

            // Add the non-null Conversations to the list
            for (Conversation conversation : conversations) {
                if(conversation != null) {
                    mConversationList.add(conversation);
                }
            }

            // Drafts are kept per device: the file name is the prefix plus the connected address.
            // For example, an address "AA:BB" gives "xperia_link_messaging_draft_AA:BB".
            mSharedPrefName = SHARED_PREFS_NAME+mConnectionDeviceAddress;

            SharedPreferences sharedPrefs = getActivity().getSharedPreferences(mSharedPrefName, Context.MODE_PRIVATE);
            final Map<String, ?> keyMap = sharedPrefs.getAll();

            mCacheDraft.clear();
            for (Map.Entry<String, ?> entry : keyMap.entrySet()) {
                // mCacheDraft is rebuilt on each pass from the drafts of the connected device.
                mCacheDraft.put(entry.getKey(), entry.getValue().toString());
            }

            for (Conversation cnv : mConversationList) {

                if (mCacheDraft.containsKey(cnv.phoneNumber)) {

                    String convDraftMessage = mCacheDraft.get(cnv.phoneNumber);
                    XlLog.d(SUB_TAG, "convDraftMessage : "+ convDraftMessage);

                    // A non-empty draft replaces the latest message shown. It is written into the
                    // Conversation object itself, so the change lasts until the next sync replaces
                    // the list.
                    if (!TextUtils.isEmpty(convDraftMessage)) {

                        // Show the saved draft, with its prefix, as the latest message.
                        cnv.latestMessage = getResources().getString(R.string.xl_client_strings_msg_conversationlist_conversation_snippet_draftprefix_txt) + convDraftMessage;
                    }
                }
            }

            // Focus the conversation selected in the arguments.
            if (mSelectFocusNumber != null) {
                XlLog.d(SUB_TAG, "mSelectFocusNumber : " + mSelectFocusNumber);

                boolean existConversation = false;

                for (int i = 0; i < mConversationList.size(); i++) {
                    if (TextUtils.equals(mSelectFocusNumber, mConversationList.get(i).phoneNumber)) {
                        // Focuses the selected information.
                        mConversationListAdapter.setFocusPosition(i);

                        // Sets null for initialization
                        mSelectFocusNumber = null;

                        existConversation = true;
                        break;
                    }
                }

                // When the focused number has no thread yet, a placeholder is put at position 0,
                // with threadId -1 to mark that no thread exists. mSelectFocusNumber stays set, so
                // later syncs add the placeholder again until a real thread appears.
                if (!existConversation) {
                    // Add a new conversation for the selected number at the top
                    Conversation conversation = new Conversation();
                    conversation.phoneNumber = mSelectFocusNumber;
                    conversation.contactName = mSelectFocusName;
                    conversation.threadId = -1;

                    mConversationList.add(0, conversation);
                }

            }

            mConversationListAdapter.notifyDataSetChanged();

            // Store the phone number in order to get the conversation photo
            for (Conversation cnv : mConversationList) {

                String phoneNumber = cnv.phoneNumber;

                if(!TextUtils.isEmpty(phoneNumber)) {
                    // Every non-empty number is queued for a photo request, and the map key
                    // removes duplicates. A number is queued again on each sync, even if its photo
                    // is already cached.
                    mNotSyncPhoto.put(phoneNumber, 0);
                }

            }

        } else if (mSelectFocusNumber != null) {

            // When there are no conversations but a focus number was passed, a single placeholder
            // row with threadId -1 is shown instead of the "no messages" text.
            insertConversationList(-1, mSelectFocusNumber, mSelectFocusName, null, true);

            mNotSyncPhoto.put(mSelectFocusNumber, 0);

        } else {
            mErrorLayout.setVisibility(View.VISIBLE);
            mErrorText.setText(R.string.xl_client_strings_msg_no_messages_txt);
        }

        // Synchronize photo using phoneNumber.
        syncContactPhoto();

    }


    /**
     * To insert a Conversation at the top of the list
     * @param threadId id of the thread
     * @param phoneNumber phoneNumber to send message
     * @param contactName contact information
     * @param body message for send
     * @param read read state, not stored
     */
    private void insertConversationList(int threadId,String phoneNumber,String contactName,String body, boolean read){
        XlLog.d(SUB_TAG, "insertConversationList");

        // Store as Conversation object
        Conversation insertConversation = new Conversation();

        insertConversation.threadId = threadId;
        insertConversation.phoneNumber = phoneNumber;
        insertConversation.contactName = contactName;
        insertConversation.latestMessage = body;

        // Add Conversation to the list
        mConversationList.add(0, insertConversation); // Inserts latest one at first.

        mConversationListAdapter.notifyDataSetChanged();
    }


    /**
     * To start Conversation Sync.
     * @param deviceAddress Device Address to connect
     */
    private void syncConversationStart(String deviceAddress){
        XlLog.d(SUB_TAG, "syncConversationStart");

        if (!TextUtils.isEmpty(deviceAddress)) {

            // Get connection infomation for the specified address
            XperiaLinkService.ConnectionInfo connInfo = mService.getConnectionInfo(deviceAddress);

            // Get Server version
            int version = connInfo.getXperiaLinkVersion();

            // A server version of 0 is handled as too old, and in that case no sync is started.
            if (version == 0) {
                messagingHandler.obtainMessage(HANDLER_MSG_SERVER_VERSION_OLD, null).sendToTarget();
            } else {

                // Register the callback
                mService.registerConversationCallback(mConversationCallback);

                // Sync Conversation started
                mService.syncConversations(4, 0);

            }
        } else {
            messagingHandler.obtainMessage(HANDLER_MSG_NOT_CONNECTED, null).sendToTarget();
        }
    }

    /**
     * To sync ContactPhoto information.
     */
    private void syncContactPhoto(){

        if(!mNotSyncPhoto.isEmpty()) {

            Iterator<Map.Entry<String, Integer>> it = mNotSyncPhoto.entrySet().iterator();
            // Only the first pending number is requested here; the rest follow one at a time,
            // because each onContactPhotoAdded removes its number and posts
            // HANDLER_MSG_UPDATE_CONTACT_PHOTO, which calls this method again. The chain ends once
            // the map is empty.
            Map.Entry<String, Integer> entry = it.next();
            String phoneNumber = entry.getKey();

            XlLog.d(SUB_TAG, "syncContactPhoto phoneNumber = " + phoneNumber);

            // Get ContactPhoto for the phoneNumber.
            mService.getContactPhoto(phoneNumber);
        }

    }


    /**
     * To request the next ContactPhoto and refresh the list.
     */
    private void updateContactPhoto(){
        XlLog.d(SUB_TAG, "updateContactPhoto");
        // synchronize photo using phoneNumber.
        syncContactPhoto();

        mConversationListAdapter.notifyDataSetChanged();
    }


    /**
     * To show the warning matching the error result.
     * @param result error result
     */
    private void errorHandle(ClientUtil.Result result){
        XlLog.d(SUB_TAG, "errorHandle result = " + result);

        // Only SERVICE_UNAVAILABLE has its own message; every other result shows the general
        // "failed to get information" text.
        if (result == ClientUtil.Result.SERVICE_UNAVAILABLE) {
            messagingHandler.obtainMessage(HANDLER_MSG_SERVICE_UNAVAILABLE, null).sendToTarget();
        } else {
            // Any other error
            messagingHandler.obtainMessage(HANDLER_MSG_IO_ERROR, null).sendToTarget();
        }
    }

    /**
     * Listener for ConversationListAdapter OnItemClick.
     */
    private AdapterView.OnItemClickListener mConversationItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            XlLog.d(SUB_TAG, "onItemClick position = " + position);

            mConversationListAdapter.setFocusPosition(position);

            // The position comes directly from the ListView. The placeholder rows added at the top
            // also count as positions, so they pass threadId -1.
            int threadId = mConversationList.get(position).threadId;
            String focusPhoneNumber = mConversationList.get(position).phoneNumber;
            String contactName = mConversationList.get(position).contactName;

            XlLog.d(SUB_TAG, "onClick phoneNumber = " + focusPhoneNumber
                    + ", contactName = " + contactName);

            // Calling MessageItemListActivity using intent passing the phoneNumber and contactName information of the selected name.
            Intent intent = new Intent();
            intent.setClass(getActivity(), MessageItemListActivity.class);
            // CLEAR_TOP reuses a MessageItemListActivity that is already open instead of stacking
            // a new one. NEW_TASK allows the activity to start outside the current task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.sonyericsson.xperialink.client.extra.FOCUS_PHONE_NUMBER", focusPhoneNumber);
            intent.putExtra("com.sonyericsson.xperialink.client.extra.FOCUS_CONTACT_NAME", contactName);
            intent.putExtra("com.sonyericsson.xperialink.client.extra.FOCUS_THREAD_ID", threadId);
            getActivity().startActivity(intent);

            XlLog.d(SUB_TAG, "    threadId = " + threadId);

        }
    };

    private Runnable mRemoveMessage = new Runnable() {

        @Override
        public void run() {
            XlLog.d(SUB_TAG, "removeMessage Runnable");

            // The runnable can run after unbinding, when mService may already be null.
            if (mService != null) {
                mService.removeSmsNotification();
            }
        }
    };
}
