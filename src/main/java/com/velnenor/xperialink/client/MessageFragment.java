/*
 * Shows an SMS screen with a conversation list and a message pane for a phone reached through a
 * bound service. onAttach binds the service and registers a connection-state receiver. Once the
 * service is bound and a connection in state 3 is known, syncConversationStart asks for
 * conversations, then setConversationPane asks for the focused thread's messages and queues
 * contact photos. The service's callbacks hand every result to messagingHandler, so list and view
 * changes happen on the handler's thread, and each result is dropped once the fragment is no
 * longer added. Drafts are kept per phone number in mCacheDraft and loaded from, and written back
 * to, shared preferences for the connected device.
 */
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.sms.ConversationListAdapter;
import com.velnenor.xperialink.client.sms.MessageListAdapter;
import com.velnenor.xperialink.common.MessagesUtil;
import com.velnenor.xperialink.common.ThemeColorUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.json.Conversation;
import com.velnenor.xperialink.common.json.SmsMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Acts as the listener for both list adapters; getContactPhoto supplies the bitmaps they draw,
 * taken from the cache that the service callbacks fill.
 */
public class MessageFragment extends Fragment implements MessageListAdapter.MessageListAdapterListener,
        ConversationListAdapter.ConversationListAdapterListener {

    private static final String SUB_TAG = "[Client][" + MessageFragment.class.getSimpleName() + "] ";
    private static final String MESSAGE_FRAGMENT_CLASS_NAME = MessageFragment.class.getSimpleName();
    /**
     * The what-codes understood by messagingHandler; codes 5 to 8 all replace the loading spinner
     * with an error text and differ only in the string shown.
     */
    private static final int HANDLER_MSG_SET_CONVERSATIONS = 1;
    private static final int HANDLER_MSG_UPDATE_MESSAGES = 2;
    private static final int HANDLER_MSG_ADD_MESSAGE = 3;
    private static final int HANDLER_MSG_UPDATE_CONTACT_PHOTO = 4;
    private static final int HANDLER_MSG_NOT_CONNECTED = 5;
    private static final int HANDLER_MSG_SERVER_VERSION_OLD = 6;
    private static final int HANDLER_MSG_SERVICE_UNAVAILABLE = 7;
    private static final int HANDLER_MSG_IO_ERROR = 8;
    /**
     * Index 0 serves both as the insertion point for new or updated conversations and as the focus
     * position after a conversation moves to the top.
     */
    private static final int CONVERSATION_FOCUS_TOP = 0;
    /**
     * Image alpha values on the 0 to 255 scale: 77 dims the send icon while it is disabled and 255
     * draws it fully opaque.
     */
    private static final int SEND_BUTTON_DISABLED = 77;
    private static final int SEND_BUTTON_ENABLED = 255;
    /**
     * setConversationPane appends the connected device address to this prefix, so each device gets
     * its own draft preferences file.
     */
    static final String SHARED_PREFS_NAME = "xperia_link_messaging_draft_";
    /**
     * When non-null, onServiceConnected uses this instance in place of the one taken from the
     * bound binder.
     */
    private static XperiaLinkService sStubService = null;

    private ConversationListAdapter mConversationListAdapter = null;
    private MessageListAdapter mMessageListAdapter = null;
    private ListView mConversationListView = null;
    private ListView mMessageListView = null;
    private EditText mEditText;
    private LinearLayout mBottomPanel = null;
    private LinearLayout mProgressLayout = null;
    private LinearLayout mErrorLayout = null;
    private TextView mErrorText = null;
    private LinearLayout mProgressLayoutRightPane = null;
    private ImageView mSendButton = null;
    private LinearLayout mSendButtonLayout = null;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; most paths that call it
     * run only after a connection result has arrived.
     */
    private XperiaLinkService mService = null;
    private ConversationCallback mConversationCallback = new ConversationCallback();
    private MessagingCallback mXperiaLinkMessagingCallback = new MessagingCallback();
    private ContactInfoCallback mXperiaLinkContactInfoCallback = new ContactInfoCallback();
    /**
     * These same list objects are passed to the adapters in onAttach, so the code below changes
     * them in place and then calls notifyDataSetChanged rather than handing over new lists.
     */
    private List<Conversation> mConversationList = new ArrayList<Conversation>();
    private List<SmsMessage> mMessageList = new ArrayList<SmsMessage>();
    /**
     * Phone number and name requested through the fragment arguments; the number is cleared only
     * once a matching existing conversation has been focused.
     */
    private String mSelectFocusNumber = null;
    private String mSelectFocusName = null;
    /**
     * Address of the connected device, used for sending and to name the draft preferences file;
     * onReceive and onServiceConnected overwrite it.
     */
    private String mConnectionDeviceAddress = null;
    /**
     * Stays null until setConversationPane receives a non-empty conversation list.
     */
    private String mSharedPrefName = null;
    /**
     * Local copy of the last message sent from this screen, which carries the contact name and
     * thread id; addMessage puts it in place of a matching status-4 report.
     */
    private SmsMessage mSmsMessage = null;
    /**
     * Photo cache keyed by phone number; onMessageAdded and onContactPhotoAdded write to it from
     * the service callback thread.
     */
    private Map<String, Bitmap> mContactPhoto = new HashMap<String, Bitmap>();
    /**
     * Phone numbers whose photo has not been fetched yet. Only the keys matter, since the stored 0
     * is never read. It is concurrent because the photo callback removes entries off the handler
     * thread.
     */
    private Map<String, Integer> mNotSyncPhoto = new ConcurrentHashMap<String, Integer>();
    /**
     * Draft text keyed by phone number, covering both saved preferences and unsent text left
     * behind when focus moves to another conversation.
     */
    private Map<String, String> mCacheDraft = new HashMap<String, String>();
    /**
     * Length of the LengthFilter currently on mEditText; 0 means none has been set, so the first
     * text change always installs one.
     */
    private int mCurrentMaxLenFil = 0;
    /**
     * Last text known to fit in one SMS; afterTextChanged puts it back when an edit goes over the
     * limit.
     */
    private CharSequence mBeforeMsgText = "";
    /**
     * Set by onTextChanged when the text needs more than one message, and consumed and cleared in
     * afterTextChanged.
     */
    private boolean mReverseMsgFlg = false;
    private boolean mShowLimitReachedToast = false;

    /**
     * The no-argument Handler uses the looper of the thread that creates the fragment. Callbacks
     * post here so that views and lists are touched on that thread, and the isAdded check drops
     * anything that arrives after detach.
     */
    final Handler messagingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isAdded()) {
                if (msg.what == HANDLER_MSG_SET_CONVERSATIONS) {
                    // Each callback wraps its payload in a one-element Object[]; element 0 is the
                    // list or message.
                    Object[] obj = (Object[])msg.obj;
                    List<Conversation> conversationlist = (List<Conversation>)obj[0];
                    setConversationPane(conversationlist);
                } else if (msg.what == HANDLER_MSG_UPDATE_MESSAGES) {
                    Object[] obj = (Object[])msg.obj;
                    List<SmsMessage> messageList = (List<SmsMessage>)obj[0];
                    setMessagePane(messageList);
                } else if (msg.what == HANDLER_MSG_ADD_MESSAGE) {
                    Object[] obj = (Object[])msg.obj;
                    SmsMessage message = (SmsMessage)obj[0];
                    addMessage(message);
                } else if (msg.what == HANDLER_MSG_UPDATE_CONTACT_PHOTO) {
                    // Sent after each contact photo arrives; updateContactPhoto also requests the
                    // next pending photo.
                    updateContactPhoto();
                } else if (msg.what == HANDLER_MSG_NOT_CONNECTED) {
                    // All four error codes hide the spinner and show the shared error layout with
                    // a different string.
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
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            // The static stub takes precedence over the binder, so whenever sStubService is set
            // the binder argument is not used.
            if (sStubService != null) {
                mService = sStubService;
            } else {
                mService = ((XperiaLinkServiceImpl.LocalBinder)service).getService();
            }
            // Casts the host to SettingsActivity and clears the SMS notification only when this
            // fragment is the one currently selected there.
            if (MESSAGE_FRAGMENT_CLASS_NAME.equals(((SettingsActivity)getActivity())
                    .getSelectedFragment())) {
                mService.removeSmsNotification();
            }
            // Starts a conversation sync for each connection in state 3. If several qualify,
            // mConnectionDeviceAddress ends up holding the last one.
            List<XperiaLinkService.ConnectionInfo> connInfos = mService.getConnectionInfos();
            for (XperiaLinkService.ConnectionInfo connInfo : connInfos) {
                if (connInfo.getState() == 3) {
                    mConnectionDeviceAddress = connInfo.getServerAddress();
                    syncConversationStart(mConnectionDeviceAddress);
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            // Later sends and syncs need a new onServiceConnected before they can use the service
            // again.
            mService = null;
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "onReceive: " + action);
            // Only this one action is registered in onAttach, so other intents never reach this
            // branch.
            if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED".equals(action)) {
                int state = intent.getIntExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE",
                        0);
                String deviceAddress = intent
                        .getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");

                // A drop to state 0 is shown as "not connected" only when it is for the device
                // this screen is using; drops for other devices are ignored.
                if (state == 0) {
                    if (deviceAddress.equals(mConnectionDeviceAddress)) {
                        messagingHandler
                                .obtainMessage(HANDLER_MSG_NOT_CONNECTED, null).sendToTarget();
                    }
                } else if (state == 3) {
                    // The address is recorded even when the service is not bound yet, so
                    // onServiceConnected can start the sync for it later.
                    mConnectionDeviceAddress = deviceAddress;
                    if (mService != null) {
                        syncConversationStart(mConnectionDeviceAddress);
                    }
                }
            }
        }
    };

    private View.OnClickListener mSendButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            XlLog.d(SUB_TAG, "onClick");
            String sendMessage = mEditText.getText().toString();
            if (!TextUtils.isEmpty(sendMessage)) {
                // The reply goes to whichever conversation the adapter has focused; that position
                // must be valid in mConversationList.
                String phoneNumber = mConversationList
                        .get(mConversationListAdapter.getFocusPosition()).phoneNumber;
                // Kept for addMessage, which uses this copy when the service reports the send with
                // status 4.
                mSmsMessage = new SmsMessage();
                mSmsMessage.phoneNumber = phoneNumber;
                mSmsMessage.contactName = mConversationList
                        .get(mConversationListAdapter.getFocusPosition()).contactName;
                mSmsMessage.threadId = mConversationList.get(
                        mConversationListAdapter.getFocusPosition()).threadId;
                mSmsMessage.body = sendMessage;
                mSmsMessage.status = 4;

                // The text is handed to the service before the input is cleared and a local
                // placeholder is shown.
                mService.sendMessage(mConnectionDeviceAddress, phoneNumber, sendMessage, false);
                mEditText.setText("");
                hideSoftInputKeyBoard(view);
                // The placeholder uses messageId -1 so that addMessage can find it and remove it
                // once the service reports a message for this conversation.
                final SmsMessage smsmessage = new SmsMessage();
                smsmessage.body = sendMessage;
                smsmessage.messageId = -1;
                smsmessage.phoneNumber = phoneNumber;
                smsmessage.read = false;
                smsmessage.status = 6;
                mMessageList.add(smsmessage);
                mMessageListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Switches the message pane to the tapped conversation while keeping each conversation's
     * unsent text as a draft.
     */
    private AdapterView.OnItemClickListener mConversationItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            XlLog.d(SUB_TAG, "onItemClick position = " + position);
            // Tapping the conversation that already has focus does nothing, so the typed text and
            // the pane are left alone.
            if (position == mConversationListAdapter.getFocusPosition()) {
                XlLog.d(SUB_TAG, "position equals previous focus position");
            } else {
                // Must run before setFocusPosition, because saveDraftMessage files the text under
                // the conversation that currently has focus.
                saveDraftMessage();
                mConversationListAdapter.setFocusPosition(position);
                int threadId = mConversationList.get(position).threadId;
                String focusPhoneNumber = mConversationList.get(position).phoneNumber;
                // With no cached draft the input stays empty, because saveDraftMessage already
                // cleared any text it saved.
                if (mCacheDraft.containsKey(focusPhoneNumber)) {
                    mEditText.setText(mCacheDraft.get(focusPhoneNumber));
                }
                XlLog.d(SUB_TAG, "    threadId = " + threadId);
                mMessageList.clear();
                mMessageListAdapter.notifyDataSetChanged();
                // A thread id of -1 marks a conversation created locally with no thread on the
                // phone yet, so no messages are requested and the pane stays empty.
                if (threadId != -1) {
                    // Input and send stay disabled and the spinner is shown until setMessagePane
                    // receives messages for this thread.
                    mEditText.setFocusable(false);
                    mSendButton.setImageAlpha(SEND_BUTTON_DISABLED);
                    mSendButton.setEnabled(false);
                    mSendButtonLayout.setBackground(null);
                    mProgressLayoutRightPane.setVisibility(View.VISIBLE);
                    mMessageListView.setVisibility(View.GONE);
                    setBottomPanel(focusPhoneNumber);
                    mService.syncMessages(threadId);
                }
            }
        }
    };

    /**
     * Adapters are built here because onCreateView, which runs after onAttach, attaches them to
     * the list views.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        XlLog.d(SUB_TAG, "onAttach: " + activity);
        Intent serviceIntent = new Intent(getActivity(), XperiaLinkServiceImpl.class);
        getActivity().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Resizes the window for the keyboard and keeps the keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mConversationListAdapter = new ConversationListAdapter(getActivity(),
                R.layout.client_conversationlist_list_item, mConversationList, this);
        mMessageListAdapter = new MessageListAdapter(getActivity(),
                R.layout.client_message_item_sent, mMessageList, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED");
        getActivity().registerReceiver(mReceiver, filter);
    }

    /**
     * Rewrites the draft file from scratch: the editor clears every stored key, then drafts from
     * mCacheDraft are put back and committed together.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        XlLog.d(SUB_TAG, "onDetach");
        SharedPreferences sharedPrefs =
                getActivity().getSharedPreferences(mSharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.clear();

        // saveDraftMessage indexes the focused conversation, so it is skipped when the list is
        // empty.
        if (mConversationList.size() != 0) {
            saveDraftMessage();
        }

        int cacheSize = mCacheDraft.size();

        if (cacheSize > 0) {
            for (Map.Entry<String, String> entry : mCacheDraft.entrySet()) {
                String value = entry.getValue();
                String phoneNumber = entry.getKey();
                // Drafts for locally created conversations (thread id -1) are dropped, so only
                // conversations that exist on the phone keep a draft across sessions.
                if (!isNewConversation(phoneNumber)) {
                    editor.putString(phoneNumber, value);
                }
            }
        }

        editor.commit();
        // The callbacks check mContactPhoto and mNotSyncPhoto for null, so clearing them here
        // makes late service callbacks do nothing.
        mConversationList = null;
        mMessageList = null;
        mConversationListAdapter = null;
        mMessageListAdapter = null;
        mContactPhoto = null;
        mNotSyncPhoto = null;
        // The service may already be gone; callbacks are unregistered and pending syncs cancelled
        // only when it is still bound.
        if (mService != null) {
            mService.unregisterConversationCallback(mConversationCallback);
            mService.unregisterMessagingCallback(mXperiaLinkMessagingCallback);
            mService.unregisterContactInfoCallback(mXperiaLinkContactInfoCallback);
            mService.cancelSyncConversations();
            mService.cancelSyncMessages();
            mService.cancelGetContactPhoto();
        }

        getActivity().unbindService(mServiceConnection);
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreateView");
        // View lookups assume the client_messaging layout holds every id used below; all the view
        // fields are set here before any handler message can touch them.
        View view = inflater.inflate(R.layout.client_messaging, container, false);
        mErrorLayout = (LinearLayout)view.findViewById(R.id.sms_error_message_layout);
        mErrorText = (TextView)view.findViewById(R.id.sms_error_message);

        mConversationListView = (ListView)view.findViewById(R.id.conversationlist);
        mConversationListView.setAdapter(mConversationListAdapter);
        mConversationListView.setOnItemClickListener(mConversationItemClickListener);

        mMessageListView = (ListView)view.findViewById(R.id.messagelist_view);
        mMessageListView.setAdapter(mMessageListAdapter);
        mBottomPanel = (LinearLayout)view.findViewById(R.id.conversation_bottom_panel_input_row);
        mEditText = (EditText)view.findViewById(R.id.conversation_edit_text);
        mEditText.addTextChangedListener(mTextWatcher);
        mEditText.setHintTextColor(getResources()
                .getColor(R.color.send_button_hint_text_color));

        // Any focus change, gained or lost, hides the soft keyboard.
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                hideSoftInputKeyBoard(v);
            }
        });

        mProgressLayout = (LinearLayout)view.findViewById(R.id.messaging_progress_layout);
        mProgressLayoutRightPane = (LinearLayout)view.findViewById(R.id.progress_layout_right_pane);

        mSendButton = (ImageView)view.findViewById(R.id.conversation_send_button);
        // Send starts disabled; the text watcher enables it once the input is non-empty.
        mSendButton.setImageAlpha(SEND_BUTTON_DISABLED);
        mSendButton.setEnabled(false);
        mSendButtonLayout = (LinearLayout)view
                .findViewById(R.id.conversation_send_button_layout);
        mSendButtonLayout.setOnClickListener(mSendButtonListener);
        mSendButtonLayout.setBackground(null);
        // The arguments can name a conversation to open; setConversationPane uses the number to
        // pick the focus or to create a local conversation.
        Bundle extras = getArguments();
        if (extras != null) {
            mSelectFocusNumber = extras.getString("com.sonyericsson.xperialink.client.extra.FOCUS_PHONE_NUMBER");
            mSelectFocusName = extras.getString("com.sonyericsson.xperialink.client.extra.FOCUS_CONTACT_NAME");
            XlLog.d(SUB_TAG, "mSelectFocusNumber : " + mSelectFocusNumber
                    + ", mSelectFocusName : " + mSelectFocusName);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        XlLog.d(SUB_TAG, "onResume");
        // Same check as in onServiceConnected: the notification is cleared on resume only when the
        // service is bound and this fragment is selected.
        if (mService != null && MESSAGE_FRAGMENT_CLASS_NAME.equals(((SettingsActivity)getActivity())
                .getSelectedFragment())) {
            mService.removeSmsNotification();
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

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            XlLog.d(SUB_TAG, "onTextChanged");
            // The maximum lengths for 16-bit and 7-bit text come from MessagesUtil and are
            // recomputed on every change.
            int maxLenFil16bit = MessagesUtil.getMaxLengthFilter(3, 1);
            int maxLenFil7bit = MessagesUtil.getMaxLengthFilter(1, 1);
            // calculateLength returns, in order, the number of messages needed, the code units
            // used, the code units left in the current message, and the encoding code unit size,
            // which is 1 for 7-bit and 3 for 16-bit.
            int[] params = android.telephony.SmsMessage.calculateLength(s, false);
            for (int i = 0; i < params.length; i++) {
                XlLog.v(SUB_TAG, "params[" + i + "]:" + params[i]);
            }
            if (params[3] == 1) { // GSM(7bit)
                // The filter is replaced only when the encoding changes, not on every keystroke.
                if (mCurrentMaxLenFil != maxLenFil7bit) {
                    // Change maxLength filter(7bit)
                    mEditText.setFilters(new InputFilter[] {
                            new InputFilter.LengthFilter(maxLenFil7bit)
                    });
                    mCurrentMaxLenFil = maxLenFil7bit;
                    XlLog.v(SUB_TAG, "Changed MaxLength(" + maxLenFil7bit + ") : 7bit");
                }
            } else {  // UCS(16bit)
                if (mCurrentMaxLenFil != maxLenFil16bit) {
                    // Change maxLength filter(16bit)
                    mEditText.setFilters(new InputFilter[] {
                            new InputFilter.LengthFilter(maxLenFil16bit)
                    });
                    mCurrentMaxLenFil = maxLenFil16bit;
                    XlLog.v(SUB_TAG, "Changed MaxLength(" + maxLenFil16bit + ") : 16bit");
                }
            }

            if (params[0] <= 1) { // Fits in a single message
                // Text that fits becomes the new restore point for afterTextChanged.
                mBeforeMsgText = s.subSequence(0, s.length());
            } else {
                // The text now needs two or more messages, so afterTextChanged will revert it to
                // mBeforeMsgText.
                mReverseMsgFlg = true;

                if (params[3] == 1) { // GSM(7bit)
                    // Calculate maybe Turkey character.
                    if (params[1] <= MessagesUtil.getMaxLengthFilter(1, params[0] - 1)) { // Turkey
                        XlLog.v(SUB_TAG, "Turkey character size over.");
                    } else {
                        // Trims the new text to the 7-bit limit, or uses all of it when shorter.
                        // That prefix becomes the restore point only if it fits in one message;
                        // otherwise the previous restore point is kept.
                        int subStart = maxLenFil7bit;
                        // String length is less than maxlength
                        if (s.length() < maxLenFil7bit) {
                            subStart = s.length();
                        }
                        CharSequence tmpChars = s.subSequence(0, subStart);
                        int[] paramsTmp = android.telephony.SmsMessage
                                .calculateLength(tmpChars, false);
                        if (paramsTmp[0] <= 1) { // Fits in a single message
                            mBeforeMsgText = tmpChars.subSequence(0, subStart);
                        }
                    }
                } else { // UCS(16bit)
                    // Measures the previous restore point. If it used fewer code units than the
                    // 16-bit limit, the first maxLenFil16bit characters of the new text replace
                    // it. Otherwise, if the restore point is plain 7-bit text, the 7-bit filter is
                    // reinstated.
                    int[] paramsTmp = android.telephony.SmsMessage.calculateLength(mBeforeMsgText, false);
                    if (paramsTmp[1] < maxLenFil16bit) {
                        mBeforeMsgText = s.subSequence(0, maxLenFil16bit);
                    } else if (paramsTmp[3] == 1) { // GSM(7bit)
                        // Change maxLength filter(7bit)
                        mEditText.setFilters(new InputFilter[] {
                                new InputFilter.LengthFilter(maxLenFil7bit)
                        });
                        mCurrentMaxLenFil = maxLenFil7bit;
                    }
                }
            }

            // The send button follows whether the input is empty, whatever the encoding work above
            // decided.
            if (s.length() > 0) {
                mSendButton.setImageAlpha(SEND_BUTTON_ENABLED);
                mSendButton.setEnabled(true);
                // Newer API levels use a fixed drawable, while KitKat and older take the
                // background from the theme helper.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    mSendButtonLayout.setBackgroundResource(R.drawable.close_button_background);
                } else {
                    mSendButtonLayout.setBackgroundResource(ThemeColorUtil
                            .getSelectedBackground(getActivity()));
                }
            } else {
                mSendButton.setImageAlpha(SEND_BUTTON_DISABLED);
                mSendButton.setEnabled(false);
                mSendButtonLayout.setBackground(null);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            XlLog.d(SUB_TAG, "beforeTextChanged");
        }

        @Override
        public void afterTextChanged(Editable s) {
            XlLog.d(SUB_TAG, "afterTextChanged");
            // The flag is cleared before s.replace, because changing the Editable calls this
            // watcher again and the nested pass must not revert a second time.
            if (mReverseMsgFlg) {
                mReverseMsgFlg = false;
                mShowLimitReachedToast = true;
                s.replace(0, s.length(), mBeforeMsgText);
            }

            // Reaching the installed filter length counts as hitting the limit, so the toast is
            // also shown when typing is blocked rather than reverted.
            if (s.length() >= mCurrentMaxLenFil) {
                mShowLimitReachedToast = true;
            }

            String originalText = mEditText.getText().toString();
            String editableString = s.toString();
            // If the Editable and the view's text differ, the view is reset to the Editable's
            // contents, which runs the watcher once more.
            if (!TextUtils.isEmpty(editableString) && !editableString.equals(originalText)) {
                mEditText.setText(editableString);
            }

            if (!TextUtils.isEmpty(s)) {
                if (!mShowLimitReachedToast) {
                    // Also rejects text that MessagesUtil judges too long, but only while the
                    // input has focus, so text set from code, such as a restored draft, is not
                    // reverted.
                    if (MessagesUtil.isTextTooLong(originalText)) {
                        if (mEditText.isFocused()) {
                            mShowLimitReachedToast = true;
                            s.replace(0, s.length(), mBeforeMsgText);
                        }
                    }
                }
            }

            if (mShowLimitReachedToast) {
                // The flag is reset before the toast, so one limit event shows one toast.
                mShowLimitReachedToast = false;
                // display toast
                Toast.makeText(getActivity(),
                        R.string.xl_client_strings_msg_toast_text_length_limit_reached_txt,
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Needs a non-empty conversation list and a valid focus position. Non-empty input is cached
     * under the focused number, the input is cleared, and the conversation's snippet becomes the
     * draft prefix plus the text. Empty input deletes any cached draft and restores the snippet
     * from the last loaded message, if any.
     */
    private void saveDraftMessage() {
        XlLog.d(SUB_TAG, "save draft message");
        String editText = mEditText.getText().toString();
        int position = mConversationListAdapter.getFocusPosition();
        String draftPhoneNumber = mConversationList.get(position).phoneNumber;
        if (!TextUtils.isEmpty(editText)) {
            mCacheDraft.put(draftPhoneNumber, editText);
            mEditText.setText("");
            editText = getResources().getString(
                    R.string.xl_client_strings_msg_conversationlist_conversation_snippet_draftprefix_txt)
                    + editText;
            Conversation conv = mConversationList.get(position);
            conv.latestMessage = editText;
        } else {
            if (mCacheDraft.containsKey(draftPhoneNumber)) {
                mCacheDraft.remove(draftPhoneNumber);
                Conversation conv = mConversationList.get(position);
                if (!mMessageList.isEmpty()) {
                    conv.latestMessage = mMessageList.get(mMessageList.size() - 1).body;
                }
            }
        }
    }

    /**
     * Handles the first conversation result. The messaging and contact callbacks are registered
     * here, not at bind time, so message and photo events only arrive after the conversation list
     * exists.
     */
    private void setConversationPane(List<Conversation> conversations) {
        XlLog.d(SUB_TAG, "setConversationPane");

        mService.registerMessagingCallback(mXperiaLinkMessagingCallback);
        mService.registerContactInfoCallback(mXperiaLinkContactInfoCallback);
        mProgressLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        if (conversations != null && conversations.size() > 0) {
            mProgressLayoutRightPane.setVisibility(View.VISIBLE);
            mConversationList.clear();
            // Null entries from the service are skipped so that later loops can read phoneNumber
            // without checks.
            for (Conversation conversation : conversations) {
                if (conversation != null) {
                    mConversationList.add(conversation);
                }
            }

            mSharedPrefName = SHARED_PREFS_NAME + mConnectionDeviceAddress;
            SharedPreferences sharedPrefs = getActivity().getSharedPreferences(mSharedPrefName,
                    Context.MODE_PRIVATE);
            // Saved drafts are merged into the cache, overwriting entries for the same number;
            // each stored value is turned into text with toString.
            Map<String, ?> keyMap = sharedPrefs.getAll();
            for (Map.Entry<String, ?> entry : keyMap.entrySet()) {
                mCacheDraft.put(entry.getKey(), entry.getValue().toString());
            }

            // Conversations with a saved, non-empty draft show the draft prefix and text as their
            // snippet.
            for (Conversation cnv : mConversationList) {
                if (mCacheDraft.containsKey(cnv.phoneNumber)) {
                    String convDraftMessage = mCacheDraft.get(cnv.phoneNumber);
                    if (!TextUtils.isEmpty(convDraftMessage)) {
                        cnv.latestMessage = getResources().getString(
                                R.string.xl_client_strings_msg_conversationlist_conversation_snippet_draftprefix_txt)
                                + convDraftMessage;
                    }
                }
            }

            if (mSelectFocusNumber != null) {
                XlLog.d(SUB_TAG, "mSelectFocusNumber : " + mSelectFocusNumber);
                boolean existConversation = false;
                // The first conversation with a matching number gets focus and its messages are
                // requested; the request is then cleared so it is handled only once.
                for (int i = 0; i < mConversationList.size(); i++) {
                    if (TextUtils.equals(mSelectFocusNumber, mConversationList.get(i).phoneNumber)) {
                        mConversationListAdapter.setFocusPosition(i);
                        mService.syncMessages(mConversationList.get(i).threadId);
                        mSelectFocusNumber = null;
                        existConversation = true;
                        break;
                    }
                }
                // With no match, a local conversation with thread id -1 is put at the top. No
                // messages are requested, so the spinner is hidden and the input is made usable at
                // once. mSelectFocusNumber stays set here, so a later conversation update looks
                // for it again.
                if (!existConversation) {
                    Conversation conversation = new Conversation();
                    conversation.phoneNumber = mSelectFocusNumber;
                    conversation.contactName = mSelectFocusName;
                    conversation.threadId = -1;
                    mConversationList.add(CONVERSATION_FOCUS_TOP, conversation);
                    mProgressLayoutRightPane.setVisibility(View.GONE);
                    mEditText.setFocusableInTouchMode(true);
                    mSendButton.setImageAlpha(SEND_BUTTON_DISABLED);
                    mSendButton.setEnabled(false);
                    mSendButtonLayout.setBackground(null);
                }
            } else {
                // With no requested number, the top conversation's messages are synced; focus is
                // moved to position 0.
                mConversationListAdapter.setFocusPosition(CONVERSATION_FOCUS_TOP);
                mService.syncMessages(mConversationList.get(CONVERSATION_FOCUS_TOP).threadId);
            }
            mConversationListAdapter.notifyDataSetChanged();
            // The focused entry, whichever branch chose it, decides whether the input row is shown
            // and which draft is loaded into the input.
            int focusPosition = mConversationListAdapter.getFocusPosition();
            String focusPhoneNumber = mConversationList.get(focusPosition).phoneNumber;
            setBottomPanel(focusPhoneNumber);
            String showDraftPhoneNumber = mConversationList.get(focusPosition).phoneNumber;
            if (mCacheDraft.containsKey(showDraftPhoneNumber)) {
                String draftMessage = mCacheDraft.get(showDraftPhoneNumber);
                if (!TextUtils.isEmpty(draftMessage)) {
                    mEditText.setText(draftMessage);
                }
            }

            // Every conversation with a phone number is queued for a photo fetch; a duplicate
            // number only replaces the same key.
            for (Conversation cnv : mConversationList) {
                String phoneNumber = cnv.phoneNumber;
                if (!TextUtils.isEmpty(phoneNumber)) {
                    mNotSyncPhoto.put(phoneNumber, 0);
                }
            }
        } else if (mSelectFocusNumber != null) {
            // No conversations came back but a number was requested, so it becomes the only entry,
            // with thread id -1.
            insertConversationList(-1, mSelectFocusNumber, mSelectFocusName, null, true);
            mNotSyncPhoto.put(mSelectFocusNumber, 0);
        } else {
            // No conversations and no requested number: the error layout shows the "no messages"
            // text.
            mErrorLayout.setVisibility(View.VISIBLE);
            mErrorText.setText(R.string.xl_client_strings_msg_no_messages_txt);
        }
        // Starts the chain of photo requests, one number at a time.
        syncContactPhoto();
    }

    /**
     * Fills the message pane with the messages of the focused conversation. A null or empty result
     * is reported as an IO error.
     */
    private void setMessagePane(List<SmsMessage> messages) {
        XlLog.d(SUB_TAG, "setMessagePane");
        if (messages != null && messages.size() > 0) {
            // Results are matched to the focus by the first message's thread id. A reply for a
            // conversation the user has already left is ignored, and the spinner stays visible
            // until the right reply arrives.
            if (messages.get(0).threadId == mConversationList
                    .get(mConversationListAdapter.getFocusPosition()).threadId) {

                mProgressLayoutRightPane.setVisibility(View.GONE);
                mMessageListView.setVisibility(View.VISIBLE);
                mMessageList.clear();
                for (SmsMessage message : messages) {
                    if (message != null) {
                        mMessageList.add(message);
                    }
                }
                mMessageListAdapter.notifyDataSetChanged();
                // The input becomes usable again, and send is enabled only if text such as a
                // restored draft is already present.
                mEditText.setFocusableInTouchMode(true);
                String editText = mEditText.getText().toString();
                if (!TextUtils.isEmpty(editText)) {
                    mSendButton.setImageAlpha(SEND_BUTTON_ENABLED);
                    mSendButton.setEnabled(true);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        mSendButtonLayout
                        .setBackgroundResource(R.drawable.close_button_background);
                    } else {
                        mSendButtonLayout.setBackgroundResource(ThemeColorUtil
                                .getSelectedBackground(getActivity()));
                    }
                }
            }
        } else {
            // Posted instead of handled directly, so the error view is set by the same handler
            // branch as other IO errors.
            messagingHandler
                    .obtainMessage(HANDLER_MSG_IO_ERROR, null).sendToTarget();
        }
    }

    /**
     * Handles a message reported by the service, either received or sent. It updates the message
     * pane only when the message belongs to the focused conversation; otherwise it just moves that
     * conversation to the top.
     */
    private void addMessage(SmsMessage message) {
        if (message != null) {
            mErrorLayout.setVisibility(View.GONE);
            boolean newConversation = false;
            // With no conversations yet, the message creates the first one. newConversation then
            // skips the move to the top further down, since the entry is already there.
            if (mConversationList.size() == 0) {
                insertConversationList(message.threadId, message.phoneNumber, message.contactName,
                        message.body, message.read);
                setBottomPanel(message.phoneNumber);
                newConversation = true;
            }
            // Status 4 reports the message just sent from this screen (a failed send carries no
            // text), so the locally built copy with its contact name and thread id is used instead.
            if (message.status == 4 && mSmsMessage != null
                    && (message.body == null || TextUtils.equals(message.body, mSmsMessage.body))) {
                message = mSmsMessage;
            }
            int focusposition = mConversationListAdapter.getFocusPosition();
            Conversation focusConversation = mConversationList.get(focusposition);
            // For another conversation, any entry with that number is removed and a fresh entry is
            // put at the top. Focus moves down one only if it was above the removed entry. For
            // example, with focus 2 and the match at 5, the insert shifts the focused entry to 3.
            // With the match at 1, removal and insertion cancel out. With no match, deletePosition
            // equals the size, so focus also moves down one.
            if (!focusConversation.phoneNumber.equals(message.phoneNumber)) {
                int deletePosition;
                for (deletePosition = 0; deletePosition < mConversationList.size(); deletePosition++) {
                    Conversation conv = mConversationList.get(deletePosition);
                    if (conv.phoneNumber.equals(message.phoneNumber)) {
                        mConversationList.remove(conv);
                        break;
                    }
                }
                insertConversationList(message.threadId, message.phoneNumber,
                        message.contactName, message.body, message.read);
                if (focusposition < deletePosition) {
                    mConversationListAdapter.setFocusPosition(focusposition + 1);
                }
                // The message pane is left unchanged, because the message does not belong to the
                // conversation on screen.
                return;
            }

            // Placeholders with messageId -1, added by the send button, are removed before the
            // reported message is added.
            for (int i = 0; i < mMessageList.size(); i++) {
                if (mMessageList.get(i).messageId == -1) {
                    mMessageList.remove(i);
                }
            }
            mMessageList.add(message);
            mMessageListAdapter.notifyDataSetChanged();

            // The focused conversation is rebuilt at the top with the new body as its snippet, and
            // focus goes to position 0 to follow it.
            if (!newConversation) {
                mConversationList.remove(focusposition);
                focusConversation.latestMessage = message.body;
                insertConversationList(message.threadId, message.phoneNumber, message.contactName,
                        message.body, message.read);
                mConversationListAdapter.setFocusPosition(CONVERSATION_FOCUS_TOP);
            }
        }
    }

    /**
     * Creates a Conversation from the given fields, puts it at index 0 and refreshes the list
     * adapter.
     */
    private void insertConversationList(int threadId, String phoneNumber, String contactName,
            String body, boolean read) {
        XlLog.d(SUB_TAG, "insertConversationList");
        Conversation insertConversation = new Conversation();
        insertConversation.threadId = threadId;
        insertConversation.phoneNumber = phoneNumber;
        insertConversation.contactName = contactName;
        insertConversation.latestMessage = body;
        mConversationList.add(CONVERSATION_FOCUS_TOP, insertConversation);
        mConversationListAdapter.notifyDataSetChanged();
    }

    private void syncConversationStart(String deviceAddress) {
        // Needs mService to be bound. An empty address shows "not connected", and a version of 0
        // shows the "server too old" error in place of any sync.
        if (!TextUtils.isEmpty(deviceAddress)) {
            XperiaLinkService.ConnectionInfo connInfo = mService.getConnectionInfo(deviceAddress);
            int version = connInfo.getXperiaLinkVersion();
            if (version == 0) {
                messagingHandler.obtainMessage(HANDLER_MSG_SERVER_VERSION_OLD, null)
                        .sendToTarget();
            } else {
                // The callback is registered before the request, so the conversation result has a
                // listener when it arrives.
                mService.registerConversationCallback(mConversationCallback);
                mService.syncConversations(4, 0);
            }
        } else {
            messagingHandler.obtainMessage(HANDLER_MSG_NOT_CONNECTED, null).sendToTarget();
        }
    }

    /**
     * Requests the photo for one pending number, the first the iterator returns.
     * onContactPhotoAdded removes that number and posts HANDLER_MSG_UPDATE_CONTACT_PHOTO, whose
     * updateContactPhoto calls this method again, so the queue drains one request at a time.
     */
    private void syncContactPhoto() {
        if (!mNotSyncPhoto.isEmpty()) {
            Iterator<Map.Entry<String, Integer>> it = mNotSyncPhoto.entrySet().iterator();
            Map.Entry<String, Integer> entry = it.next();
            String phoneNumber = entry.getKey();
            XlLog.d(SUB_TAG, "syncContactPhoto phoneNumber = "
                    + phoneNumber);
            mService.getContactPhoto(phoneNumber);
        }
    }

    private void updateContactPhoto() {
        XlLog.d(SUB_TAG, "updateContactPhoto");
        syncContactPhoto();
        // Both lists are refreshed because both adapters can show contact photos through
        // getContactPhoto.
        mConversationListAdapter.notifyDataSetChanged();
        mMessageListAdapter.notifyDataSetChanged();
    }

    private void hideSoftInputKeyBoard(View v) {
        InputMethodManager imm = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Hides the input row when the number is empty or starts with a Latin letter, and shows it
     * otherwise. For example, "ABC123" hides the row, while "0123456" or "+4412" shows it.
     */
    private void setBottomPanel(String phoneNumber) {
        XlLog.d(SUB_TAG, "bottomPanelSetting phoneNumber = "
                + phoneNumber);
        Pattern pattern = Pattern.compile("[a-zA-Z].*");
        if (TextUtils.isEmpty(phoneNumber) || pattern.matcher(phoneNumber).matches()) {
            mBottomPanel.setVisibility(View.GONE);
        } else {
            mBottomPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the service, possibly off the main thread. Apart from caching the photo, each
     * method only posts to messagingHandler or to errorHandle.
     */
    class MessagingCallback implements XperiaLinkMessagingCallback {
        @Override
        public void onMessageAdded(SmsMessage message, Bitmap contactPhoto) {
            XlLog.d(SUB_TAG, "onMessageAdded");
            // mContactPhoto is null after onDetach, so late messages are ignored.
            if (mContactPhoto != null) {
                if (contactPhoto != null) {
                    mContactPhoto.put(message.phoneNumber, contactPhoto);
                }
                Object[] messageList = new Object[] {
                        message
                };
                messagingHandler.obtainMessage(HANDLER_MSG_ADD_MESSAGE, messageList)
                        .sendToTarget();
                // While this fragment is resumed and selected, the SMS notification is removed
                // three seconds later through mRemoveMessage.
                if (isResumed() && MESSAGE_FRAGMENT_CLASS_NAME
                        .equals(((SettingsActivity)getActivity()).getSelectedFragment())) {
                    messagingHandler.postDelayed(mRemoveMessage, 3000);
                }
            }
        }

        @Override
        public void onMessageUpdated(List<SmsMessage> messages) {
            XlLog.d(SUB_TAG, "onMessageUpdated");
            Object[] messageList = new Object[] {
                    messages
            };
            messagingHandler.obtainMessage(HANDLER_MSG_UPDATE_MESSAGES, messageList)
                    .sendToTarget();
        }

        @Override
        public void onError(ClientUtil.Result result) {
            XlLog.d(SUB_TAG, "MessagingCallback onError");
            errorHandle(result);
        }
    }

    /**
     * Passes conversation results and errors to messagingHandler; onConversationAdded only logs.
     */
    class ConversationCallback implements XperiaLinkConversationCallback {
        @Override
        public void onConversationAdded() {
            XlLog.d(SUB_TAG, "onConversationAdded");
        }

        @Override
        public void onConversationUpdated(List<Conversation> conversations) {
            XlLog.d(SUB_TAG, "onConversationUpdated");
            Object[] conversationList = new Object[] {
                    conversations
            };
            messagingHandler.obtainMessage(HANDLER_MSG_SET_CONVERSATIONS, conversationList)
                    .sendToTarget();
        }

        @Override
        public void onError(ClientUtil.Result result) {
            XlLog.d(SUB_TAG, "ConversationCallback onError");
            errorHandle(result);
        }
    }

    /**
     * Stores fetched contact photos and keeps the photo request chain going; errors are only
     * logged.
     */
    class ContactInfoCallback implements XperiaLinkContactInfoCallback {
        @Override
        public void onContactPhotoAdded(String phoneNumber, Bitmap photo) {
            XlLog.d(SUB_TAG, "onContactPhotoAdded phoneNumber = "
                    + phoneNumber);
            if (photo == null) {
                XlLog.d(SUB_TAG, "photo = null");
            }
            // mNotSyncPhoto is null after onDetach, which stops both the caching and the chain.
            if (mNotSyncPhoto != null) {
                if (mNotSyncPhoto.containsKey(phoneNumber)) {
                    // A null photo is stored as well, so the number leaves the pending set and is
                    // not requested again.
                    mContactPhoto.put(phoneNumber, photo);
                    mNotSyncPhoto.remove(phoneNumber);
                }
                // Posted even when the number was not pending, so the next pending photo is still
                // requested.
                messagingHandler.obtainMessage(HANDLER_MSG_UPDATE_CONTACT_PHOTO, null)
                        .sendToTarget();
            }
        }
        @Override
        public void onError(ClientUtil.Result result) {
            // No update is posted here, so after an error no further photo is requested until
            // setConversationPane runs again.
            XlLog.d(SUB_TAG, "ContactInfoCallback onError result = "
                    + result);
        }
    }

    private void errorHandle(ClientUtil.Result result) {
        XlLog.d(SUB_TAG, "errorHandle result = " + result);
        // SERVICE_UNAVAILABLE gets its own message, and every other result is shown as a failure
        // to get information.
        if (result == ClientUtil.Result.SERVICE_UNAVAILABLE) {
            messagingHandler.obtainMessage(HANDLER_MSG_SERVICE_UNAVAILABLE, null)
                    .sendToTarget();
        } else {
            messagingHandler.obtainMessage(HANDLER_MSG_IO_ERROR, null)
                    .sendToTarget();
        }
    }

    /**
     * Returns true only when a conversation with this number exists and has thread id -1; a number
     * with no conversation at all returns false. For example, a locally created entry gives true,
     * while a phone thread with id 12 gives false.
     */
    private boolean isNewConversation(String phoneNumber) {
        boolean found = false;
        for (int i = 0; i < mConversationList.size(); i++) {
            Conversation conv = mConversationList.get(i);
            if (phoneNumber.equals(conv.phoneNumber) && conv.threadId == -1) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Posted with a three-second delay by onMessageAdded; does nothing if the service has since
     * been unbound.
     */
    private Runnable mRemoveMessage = new Runnable() {
        @Override
        public void run() {
            XlLog.d(SUB_TAG, "removeMessage Runnable");
            if (mService != null) {
                mService.removeSmsNotification();
            }
        }
    };
}
