/*
 * Shows one SMS conversation relayed by a bound service and lets the user type and send a reply.
 * Once the service connects, syncMessageStart either asks for the thread's messages directly or
 * first asks for the conversation list, so that setThreadId can find the thread id. Service
 * callbacks hand their results to messagingHandler, which updates mMessageList, the adapter and
 * the error, progress and input views. A TextWatcher keeps typed text within one SMS segment by
 * restoring the last text that fit. Drafts are saved per device address and phone number in
 * onPause and restored when the message list arrives, and each syncContactPhoto call requests at
 * most one contact photo after messages load.
 */
package com.velnenor.xperialink.client;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.sms.MessageListAdapter;
import com.velnenor.xperialink.common.MessagesUtil;
import com.velnenor.xperialink.common.ThemeColorUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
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
 * Provide show the messages status.
 */
public class MessageItemListActivity extends Activity implements MessageListAdapter.MessageListAdapterListener {
    private static final String SUB_TAG = "[Client][" + MessageItemListActivity.class.getSimpleName()
            + "] ";
    /**
     * Prefix of the shared-preferences file that holds drafts. The connected device address is
     * appended to it, and inside the file each draft is keyed by the conversation's phone number.
     */
    static final String SHARED_PREFS_NAME = "xperia_link_messaging_draft_";
    private MessageListAdapter mMessageListAdapter = null;
    private ListView mMessageListView = null;
    private LinearLayout mBottomPanel = null;
    private LinearLayout mErrorLayout = null;
    private TextView mErrorText = null;
    private LinearLayout mProgressLayoutRightPane = null;
    private ImageView mSendButton = null;
    private LinearLayout mSendButtonLayout = null;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. onResume, onPause, the
     * receiver and mRemoveMessage test it for null before use.
     */
    private XperiaLinkService mService = null;
    private ConversationCallback mXperiaLinkConversationCallback = new ConversationCallback();
    private MessagingCallback mXperiaLinkMessagingCallback = new MessagingCallback();
    private ContactInfoCallback mXperiaLinkContactInfoCallback = new ContactInfoCallback();

    private static final int HANDLER_MSG_SET_CONVERSATIONS = 1;
    private static final int HANDLER_MSG_UPDATE_MESSAGES = 2;
    private static final int HANDLER_MSG_ADD_MESSAGE = 3;
    private static final int HANDLER_MSG_UPDATE_CONTACT_PHOTO = 4;
    private static final int HANDLER_MSG_NOT_CONNECTED = 5;
    private static final int HANDLER_MSG_SERVER_VERSION_OLD = 6;
    private static final int HANDLER_MSG_SERVICE_UNAVAILABLE = 7;
    private static final int HANDLER_MSG_IO_ERROR = 8;
    private static final int SEND_BUTTON_ENABLED = 0xFF; // simply define Max value of Alpha
    /**
     * 0x4D is 77, and 77 / 255 is about 0.30. This alpha is used whenever the button is disabled:
     * at layout, when the text becomes empty, and while a thread loads.
     */
    private static final int SEND_BUTTON_DISABLED = 0x4D; // Defined 30% of SEND_BUTTON_ENABLED.

    /**
     * The same list object is given to MessageListAdapter in onCreate, so changes show after
     * notifyDataSetChanged. While the screen is alive it is cleared and refilled rather than
     * replaced.
     */
    private List<SmsMessage> mMessageList = new ArrayList<SmsMessage>();
    /**
     * Phone number and contact name of the target conversation, read from the launching intent's
     * extras in showMessageItemList. The number also serves as the draft key and the photo key.
     */
    private String mSelectFocusNumber = null;
    private String mSelectFocusName = null;
    /**
     * -1 means no thread is known yet. In that case syncMessageStart syncs the conversation list
     * so that setThreadId can fill this in.
     */
    private int mSelectThreadId = -1;
    /**
     * Address of the connected device, set when the service reports state 3. It is used for
     * service calls and also names the draft preferences file.
     */
    private String mConnectionDeviceAddress = null;
    /**
     * Copy of the last sent message, built in the send handler. addMessage substitutes it for a
     * matching status 4 report.
     */
    private SmsMessage mSmsMessage = null;

    // Map with phone number key and contact photo
    private Map<String, Bitmap> mContactPhoto = new HashMap<String, Bitmap>();

    // Set of contacts addresses that not sync photo.
    private Map<String, Integer> mNotSyncPhoto = new ConcurrentHashMap<String, Integer>();

    /**
     * When non-null, onServiceConnected uses this instance instead of the one from the binder. It
     * is static, so every instance of this activity shares it.
     */
    private static XperiaLinkService sStubService = null;

    private EditText mEditText;
    /**
     * Length limit currently installed on mEditText, 0 until the first text change installs one.
     * Comparing against it avoids replacing the filter on every keystroke.
     */
    private int mCurrentMaxLenFil = 0;
    /**
     * Last text that fit in a single segment; afterTextChanged restores it when an edit overflows.
     */
    private CharSequence mBeforeMsgText = "";
    /**
     * Set by onTextChanged when the text needs more than one segment, then consumed and cleared in
     * afterTextChanged.
     */
    private boolean mReverseMsgFlg = false;
    /**
     * Set when the text was cut back or reached the limit. afterTextChanged shows the toast once
     * and then clears it.
     */
    private boolean mShowLimitReachedToast = false;
    /**
     * Set on any text change, including a restored draft, and never reset. saveDraftMessage writes
     * only when it is true, so a box that was never changed does not overwrite a stored draft.
     */
    private boolean mIsEditTextEdited = false;

    /**
     * Created with no looper argument while the activity is constructed, so it runs on the main
     * thread. The service callbacks reach the views only by posting here.
     */
    final Handler messagingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each payload arrives wrapped in a one-element Object array, so element 0 is cast
            // back to the type its sender put in.
            if (msg.what == HANDLER_MSG_SET_CONVERSATIONS) {
                Object[] obj = (Object[]) msg.obj;
                List<Conversation> conversationlist = (List<Conversation>) obj[0];
                setThreadId(conversationlist);
            } else if (msg.what == HANDLER_MSG_UPDATE_MESSAGES) {
                Object[] obj = (Object[]) msg.obj;
                List<SmsMessage> messageList = (List<SmsMessage>) obj[0];
                setMessagePane(messageList);
            } else if (msg.what == HANDLER_MSG_ADD_MESSAGE) {
                Object[] obj = (Object[]) msg.obj;
                SmsMessage message = (SmsMessage) obj[0];
                addMessage(message);
            } else if (msg.what == HANDLER_MSG_UPDATE_CONTACT_PHOTO) {
                // Posted after each contact photo arrives. It re-runs the photo sync for any
                // numbers still pending and redraws the list.
                updateContactPhoto();
            } else if (msg.what == HANDLER_MSG_NOT_CONNECTED) {
                // The four error branches make the same view change: hide the progress view and
                // the input row, then show the error area. They differ only in the text they set.
                mProgressLayoutRightPane.setVisibility(View.GONE);
                mBottomPanel.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorText.setText(R.string.xl_client_strings_not_connected_txt);
            } else if (msg.what == HANDLER_MSG_SERVER_VERSION_OLD) {
                mProgressLayoutRightPane.setVisibility(View.GONE);
                mBottomPanel.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorText.setText(R.string.xl_client_strings_server_ver_old_txt);
            } else if (msg.what == HANDLER_MSG_SERVICE_UNAVAILABLE) {
                mProgressLayoutRightPane.setVisibility(View.GONE);
                mBottomPanel.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorText.setText(R.string.xl_client_strings_server_setting_off_txt);
            } else if (msg.what == HANDLER_MSG_IO_ERROR) {
                mProgressLayoutRightPane.setVisibility(View.GONE);
                mBottomPanel.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorText.setText(R.string.xl_client_strings_failed_to_get_information_txt);
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");

            // sStubService takes priority; otherwise the service object is taken from the local
            // binder.
            if (sStubService != null) {
                mService = sStubService;
            } else {
                mService = ((XperiaLinkServiceImpl.LocalBinder) service).getService();
            }
            // The notification is cleared here as well because on first start onResume may run
            // before binding completes, and it skips this step while mService is null.
            mService.removeSmsNotification();

            List<XperiaLinkService.ConnectionInfo> connInfos =
                    mService.getConnectionInfos();
            // Every connection in state 3 starts a sync and overwrites mConnectionDeviceAddress.
            // With several connected entries, the address kept is the last one in the list.
            for (XperiaLinkService.ConnectionInfo connInfo : connInfos) {
                if (connInfo.getState() == 3) { // connected
                    mConnectionDeviceAddress = connInfo.getServerAddress();
                    syncMessageStart(mConnectionDeviceAddress);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            mService = null;
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "onReceive: " + action);

            // Only this action is registered in onCreate. States other than 0 and 3 are ignored.
            if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED".equals(action)) {
                // A missing extra reads as 0, so it is treated as a disconnect.
                int state = intent.getIntExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE", 0);
                if (state == 0) {
                    // Disconnected: show the error and leave this screen
                    messagingHandler.obtainMessage(HANDLER_MSG_NOT_CONNECTED, null)
                            .sendToTarget();
                    deleteMessageItemScreen();
                } else if (state == 3) {
                    mConnectionDeviceAddress = intent.getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                    // Sync needs the service. If it is not bound yet, onServiceConnected starts
                    // the sync from its own connection scan instead.
                    if (mService != null) {
                        syncMessageStart(mConnectionDeviceAddress);
                    }
                }
            }
        }
    };

    private View.OnClickListener mSendButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            XlLog.d(SUB_TAG, "onClick");

            String sendMessage = mEditText.getText().toString();

            // Empty text sends nothing. The TextWatcher also disables the button whenever the box
            // is empty.
            if (!TextUtils.isEmpty(sendMessage)) {
                // mSmsMessage keeps the contact name and thread id, so addMessage can swap it in
                // for the service's report of this send.
                mSmsMessage = new SmsMessage();
                mSmsMessage.phoneNumber = mSelectFocusNumber;
                mSmsMessage.contactName = mSelectFocusName;
                mSmsMessage.threadId = mSelectThreadId;
                mSmsMessage.body = sendMessage;
                mSmsMessage.status = 4;

                mService.sendMessage(mConnectionDeviceAddress, mSelectFocusNumber, sendMessage,
                        false);

                // Clearing the box fires the TextWatcher, which dims and disables the send button
                // because the length is now 0.
                mEditText.setText("");
                hideSoftInputKeyBoard(v);

                // Temporary entry shown until the sent message arrives
                SmsMessage smsmessage = new SmsMessage();
                smsmessage.body = sendMessage;
                // messageId -1 marks this entry as temporary. addMessage removes every entry with
                // that id before it appends the next message it receives.
                smsmessage.messageId = -1;
                smsmessage.phoneNumber = mSelectFocusNumber;
                smsmessage.read = false;
                smsmessage.status = 6;
                mMessageList.add(smsmessage);
                mMessageListAdapter.notifyDataSetChanged();
            }
        }

    };

    /**
     * Keeps the text within one SMS segment. onTextChanged picks the length filter for the current
     * encoding, then either records the text as the fallback or flags a revert, and sets the send
     * button from whether the box is empty. afterTextChanged applies the revert and shows the
     * limit toast.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            XlLog.d(SUB_TAG, "onTextChanged");

            int count16bit = MessagesUtil.getMaxLengthFilter(3, 1);
            int count7bit = MessagesUtil.getMaxLengthFilter(1, 1);
            // calculateLength returns the segment count in [0], the code units used in [1], the
            // code units left in [2] and the code unit size in [3], where 1 is the 7-bit GSM
            // encoding.
            int[] params = android.telephony.SmsMessage.calculateLength(s, false);
            for(int i=0; i < params.length; i++){
                XlLog.v(SUB_TAG, "params[" + i + "]:" + params[i]);
            }

            // The filter is swapped only when the encoding changes. For example, typing one
            // character that needs 16-bit into 7-bit text moves the limit from count7bit to
            // count16bit.
            if (params[3] == 1) { // GSM 7bit
                if (mCurrentMaxLenFil != count7bit) {
                    mEditText.setFilters(new InputFilter[] {
                            new InputFilter.LengthFilter(count7bit)
                    });

                    mCurrentMaxLenFil = count7bit;
                    XlLog.v(SUB_TAG, "Changed MaxLength(" + count7bit +
                            ") : 7bit");
                }
            } else { // GSM 16bit
                if (mCurrentMaxLenFil != count16bit) {
                    mEditText.setFilters(new InputFilter[] {
                            new InputFilter.LengthFilter(count16bit)
                    });

                    mCurrentMaxLenFil = count16bit;
                    XlLog.v(SUB_TAG, "Changed MaxLength(" + count16bit +
                            ") : 16bit");
                }
            }

            // Text with params[0] of 1 or less becomes the new fallback. Once an edit makes
            // params[0] 2, the flag is set and afterTextChanged restores the fallback.
            if (params[0] <= 1) {
                mBeforeMsgText = s.subSequence(0, s.length());
            } else {
                mReverseMsgFlg = true;

                if (params[3] == 1) { // GSM 7bit
                    // When params[1] is within getMaxLengthFilter(1, params[0] - 1), the fallback
                    // is left unchanged. Otherwise a prefix of at most count7bit characters is
                    // tried as the new fallback.
                    if (params[1] <= MessagesUtil.getMaxLengthFilter(1, params[0] - 1)) {
                        XlLog.v(SUB_TAG, "Turkey character size over.");
                    } else {
                        // The prefix is capped at the text length so subSequence stays in range.
                        // For example, with 120 characters and a larger count7bit, the whole text
                        // is measured.
                        int defaultCount7bit = count7bit;
                        if (s.length() < count7bit) {
                            defaultCount7bit = s.length();
                        }
                        CharSequence defaultText = s.subSequence(0, defaultCount7bit);
                        int[] defaultParams = android.telephony.SmsMessage.calculateLength(
                                defaultText, false);
                        // The prefix replaces the fallback only if it fits one segment on its own;
                        // otherwise the older fallback stays.
                        if (defaultParams[0] <= 1) {
                            mBeforeMsgText = defaultText.subSequence(0, defaultCount7bit);
                        }
                    }
                } else { // GSM 16bit
                    // In 16-bit text the previous fallback is measured. If it used fewer units
                    // than count16bit, it is replaced by the first count16bit characters of the
                    // new text. Otherwise, if the fallback was 7-bit, the 7-bit filter is
                    // reinstalled to match the text that afterTextChanged will restore.
                    int[] mBeforeParams = android.telephony.SmsMessage.calculateLength(
                            mBeforeMsgText, false);
                    if (mBeforeParams[1] < count16bit) {
                        mBeforeMsgText = s.subSequence(0, count16bit);
                    } else {
                        if (mBeforeParams[3] == 1) { //GSM 7bit
                            mEditText.setFilters(new InputFilter[] {
                                    new InputFilter.LengthFilter(count7bit)
                            });
                            mCurrentMaxLenFil = count7bit;
                        }
                    }
                }
            }

            mIsEditTextEdited = true;
            // The send button follows the text. With text it is enabled at full alpha with a
            // highlight background; when empty it is dimmed, disabled and has no background.
            if (s.length() > 0) {
                mSendButton.setImageAlpha(SEND_BUTTON_ENABLED);
                mSendButton.setEnabled(true);

                // Above API level 19 a drawable resource is used. At 19 and below, the background
                // comes from ThemeColorUtil.
                if (android.os.Build.VERSION.SDK_INT > 19) {
                    mSendButtonLayout.setBackgroundResource(R.drawable.close_button_background);
                } else {
                    mSendButtonLayout.setBackgroundResource(ThemeColorUtil
                            .getSelectedBackground(getApplicationContext()));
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

            // The flag is cleared before replace because replace fires this watcher again. The
            // nested pass does not repeat the revert unless the restored text itself overflows.
            if (mReverseMsgFlg) {
                mReverseMsgFlg = false;
                mShowLimitReachedToast = true;
                s.replace(0, s.length(), mBeforeMsgText);
            }

            // Reaching the installed limit also counts. With a limit of N, the toast shows once
            // the length is N.
            if (s.length() >= mCurrentMaxLenFil) {
                mShowLimitReachedToast = true;
            }

            // curTextString is read before any change and is also the text tested by isTextTooLong
            // below. mEditText is set again only when s is non-empty and differs from it.
            String curTextString = mEditText.getText().toString();
            String newTextString = s.toString();
            if (!TextUtils.isEmpty(newTextString) && !newTextString.equals(curTextString)) {
                mEditText.setText(newTextString);
            }

            // This is a second guard: if MessagesUtil judges the text too long while the box has
            // focus and no toast is pending, the text is reverted to the fallback.
            if (!TextUtils.isEmpty(s) && !mShowLimitReachedToast &&
                    MessagesUtil.isTextTooLong(curTextString) && mEditText.isFocused()) {
                mShowLimitReachedToast = true;
                s.replace(0, s.length(), mBeforeMsgText);
            }

            // At most one toast shows per pass, and the flag is cleared before showing so later
            // passes start clean.
            if (mShowLimitReachedToast) {
                mShowLimitReachedToast = false;
                Toast.makeText(getApplicationContext(), R.string.xl_client_strings_msg_toast_text_length_limit_reached_txt,
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    private static final int SMS_DURATION_SHORT = 3000; // Delay before removing the SMS notification.
    /**
     * Posted 3000 ms after each added message to clear the SMS notification. It does nothing if
     * the service is unbound by then.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XlLog.d(SUB_TAG, "onCreate");

        // Binding is asynchronous, so service work starts in onServiceConnected, not here.
        // BIND_AUTO_CREATE starts the service if it is not running.
        Intent intent = new Intent(this, XperiaLinkServiceImpl.class);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // Locks the screen to portrait when the utility reports that rotation is not supported.
        if (!XperiaLinkUtility.screenOrientationSupported(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        // The keyboard starts hidden, and the window resizes when it opens so the input row stays
        // visible.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The adapter must exist before showMessageItemList, which attaches it to the ListView and
        // calls notifyDataSetChanged on it.
        mMessageListAdapter = new MessageListAdapter(getApplicationContext(),
                R.layout.client_message_item_sent,
                mMessageList, this);

        IntentFilter f = new IntentFilter();
        f.addAction("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED");
        registerReceiver(mReceiver, f);

        // Builds the views and reads the intent extras. Every handler branch uses the views it
        // finds.
        showMessageItemList();

        // A NoSuchMethodError from these calls is caught and ignored, which leaves the action bar
        // as it was.
        try {
            ActionBar ab = getActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);

                // On API level 19 and below, the action bar takes the theme's primary color. The
                // platform up arrow, looked up by resource name, is tinted white; findViewById may
                // return null, and that case is checked.
                if (android.os.Build.VERSION.SDK_INT <= 19) {
                    ab.setBackgroundDrawable(new ColorDrawable(ThemeColorUtil
                            .getThemePrimaryColor(getApplicationContext())));
                    int actionBarBackId = getResources().getIdentifier("android:id/up", null, null);
                    ImageView actionBarBack = (ImageView) findViewById(actionBarBackId);
                    if (actionBarBack != null) {
                        actionBarBack.getDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        } catch (NoSuchMethodError exception) {
            // ignored
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        XlLog.d(SUB_TAG, "onNewIntent");
    }

    /**
     * Clears the notification and restarts sync, because onPause cancelled syncs and unregistered
     * the callbacks. Before the first connection the address is null, so nothing is synced.
     */
    @Override
    protected void onResume() {
        super.onResume();
        XlLog.d(SUB_TAG, "onResume");

        // Clear Sms Notification
        if (mService != null) {
            mService.removeSmsNotification();
            if (mConnectionDeviceAddress != null) {
                syncMessageStart(mConnectionDeviceAddress);
            }
        }
    }

    @Override
    protected void onPause() {
        XlLog.d(SUB_TAG, "onPause");
        super.onPause();

        // Save Draft Message
        saveDraftMessage();

        // The draft is saved first, then all three callbacks are unregistered and pending
        // conversation, message and photo requests are cancelled. syncMessageStart and
        // setMessagePane register callbacks again as sync proceeds.
        if (mService != null) {
            mService.unregisterMessagingCallback(mXperiaLinkMessagingCallback);
            mService.unregisterConversationCallback(mXperiaLinkConversationCallback);
            mService.unregisterContactInfoCallback(mXperiaLinkContactInfoCallback);

            // Cancel synchronize servise information
            mService.cancelSyncConversations();
            mService.cancelSyncMessages();

            mService.cancelGetContactPhoto();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        XlLog.d(SUB_TAG, "onDestroy");

        // These fields are nulled before unbinding. MessagingCallback and ContactInfoCallback test
        // mContactPhoto and mNotSyncPhoto for null, so callbacks that arrive late are dropped.
        mMessageList = null;
        mMessageListAdapter = null;
        mContactPhoto = null;
        mNotSyncPhoto = null;

        unbindService(mServiceConnection);
        unregisterReceiver(mReceiver);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        XlLog.d(SUB_TAG, "onOptionsItemSelected : " + item.getItemId());
        // Up navigation hides the keyboard and finishes the activity. super still runs, and its
        // result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                hideSoftInputKeyBoard(mEditText);
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * For contact picture in List
     */
    public Bitmap getContactPhoto(String phoneNumber) {
        XlLog.d(SUB_TAG, "getContactPhoto");
        // Returns null when no photo is stored for the number. Photos are stored by onMessageAdded
        // and onContactPhotoAdded.
        return mContactPhoto.get(phoneNumber);
    }

    /**
     * Saves the current text draft in this shared preferences to be used
     * to create drafts elsewhere.
     */
    private void saveDraftMessage(){
        XlLog.d(SUB_TAG, "saveDraftMessage");

        // Same file name as the one read in setMessagePane, so drafts are kept separate per
        // device.
        String prefName = SHARED_PREFS_NAME + mConnectionDeviceAddress;
        SharedPreferences pref = getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();

        String newMessage = null;
        if (mEditText != null) {
            newMessage = mEditText.getText().toString();
            XlLog.d(SUB_TAG, "draft message : " + newMessage);
            // Nothing is stored unless the text changed at some point since this activity was
            // created. An empty box after editing stores an empty string. commit runs in every
            // case and writes synchronously.
            if (mIsEditTextEdited) {
                prefEditor.putString(mSelectFocusNumber, newMessage);
            }
        }
        prefEditor.commit();
    }

    private void showMessageItemList() {
        XlLog.d(SUB_TAG, "showMessageItemList");

        // Inflates the layout and caches the views every other method uses. It runs once, from
        // onCreate.
        setContentView(R.layout.client_messaging_message_items);

        mErrorLayout = (LinearLayout) findViewById(R.id.sms_error_message_layout);
        mErrorText = (TextView) findViewById(R.id.sms_error_message);

        mMessageListView = (ListView) findViewById(R.id.messagelist_view);
        mMessageListView.setAdapter(mMessageListAdapter);

        mBottomPanel = (LinearLayout) findViewById(R.id.conversation_bottom_panel_input_row);
        mEditText = (EditText) findViewById(R.id.conversation_edit_text);
        mEditText.addTextChangedListener(mTextWatcher);
        mEditText.setHintTextColor(getResources().getColor(R.color.send_button_hint_text_color));
        // The box stays unfocusable until setThreadId or setMessagePane makes it focusable in
        // touch mode, so typing is blocked until the thread has loaded.
        mEditText.setFocusable(false);
        // Hides the keyboard whenever focus changes, whether focus is gained or lost.
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                hideSoftInputKeyBoard(v);
            }
        });

        mProgressLayoutRightPane = (LinearLayout) findViewById(R.id.progress_layout_right_pane);

        mSendButton = (ImageView) findViewById(R.id.conversation_send_button);
        mSendButton.setImageAlpha(SEND_BUTTON_DISABLED);
        mSendButton.setEnabled(false);
        mSendButtonLayout = (LinearLayout) findViewById(R.id.conversation_send_button_layout);
        mSendButtonLayout.setOnClickListener(mSendButtonListener);
        mSendButtonLayout.setBackground(null);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mSelectFocusNumber = extras.getString("com.sonyericsson.xperialink.client.extra.FOCUS_PHONE_NUMBER");
            mSelectFocusName = extras.getString("com.sonyericsson.xperialink.client.extra.FOCUS_CONTACT_NAME");
            // A missing thread-id extra reads as -1, the value for an unknown thread.
            mSelectThreadId = extras.getInt("com.sonyericsson.xperialink.client.extra.FOCUS_THREAD_ID", -1);

            XlLog.d(SUB_TAG,
                    "mSelectFocusNumber : " + mSelectFocusNumber + ", mSelectFocusName : "
                            + mSelectFocusName + ", mSelectThreadId : " + mSelectThreadId);
        }
        ActionBar ab = getActionBar();
        if (ab != null) {
            // The title prefers the contact name, with the number as subtitle. With no name the
            // number becomes the title; with neither, the default title remains.
            if (mSelectFocusName != null) {
                ab.setTitle(mSelectFocusName);
                ab.setSubtitle(mSelectFocusNumber);
            } else if (mSelectFocusNumber != null) {
                ab.setTitle(mSelectFocusNumber);
            }
        }

        // Clears entries from any earlier display, and notifyDataSetChanged keeps the adapter in
        // step with the now empty list.
        mMessageList.clear();
        mMessageListAdapter.notifyDataSetChanged();

        // With a known thread, the progress view replaces the list until messages arrive. With -1
        // the views stay as laid out, and setThreadId decides later.
        if (mSelectThreadId != -1) {
            mEditText.setFocusable(false);
            mSendButton.setImageAlpha(SEND_BUTTON_DISABLED);
            mSendButton.setEnabled(false);
            mSendButtonLayout.setBackground(null);

            mProgressLayoutRightPane.setVisibility(View.VISIBLE);
            mMessageListView.setVisibility(View.GONE);

            // The input row is shown only for numbers that do not start with a letter; see
            // setBottomPanel.
            setBottomPanel(mSelectFocusNumber);
        }
    }

    /**
     * Clears the activities above SettingsActivity, then finishes this one. It is used after a
     * disconnect.
     */
    private void deleteMessageItemScreen() {
        Intent intent = new Intent();
        intent.setClass(this, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Runs on the handler with the conversation list. The first conversation whose phone number
     * equals the focused number supplies the thread id and starts the message sync.
     * TextUtils.equals treats two nulls as equal.
     */
    private void setThreadId(List<Conversation> conversationlist) {
        XlLog.d(SUB_TAG, "setThreadId");

        boolean isExist = false;
        for (Conversation conversation : conversationlist) {
            if (TextUtils.equals(mSelectFocusNumber, conversation.phoneNumber)) {
                mSelectThreadId = conversation.threadId;

                mService.registerMessagingCallback(mXperiaLinkMessagingCallback);
                mService.syncMessages(mSelectThreadId);

                isExist = true;
                break;
            }
        }
        // With no match, no thread exists on the device yet. Loading stops and typing is allowed,
        // but the send button stays disabled until text is typed.
        if (!isExist) {
            Conversation conversation = new Conversation();
            conversation.phoneNumber = mSelectFocusNumber;
            conversation.contactName = mSelectFocusName;
            conversation.threadId = -1;

            mProgressLayoutRightPane.setVisibility(View.GONE);
            mEditText.setFocusableInTouchMode(true);
            mSendButton.setImageAlpha(SEND_BUTTON_DISABLED);
            mSendButton.setEnabled(false);
            mSendButtonLayout.setBackground(null);
        }
    }

    /**
     * Called on the handler with a thread's messages. It registers the contact-info callback and
     * hides the progress view. If the list belongs to the selected thread, it replaces
     * mMessageList, restores the draft and enables input. It always ends by trying the photo sync.
     */
    private void setMessagePane(List<SmsMessage> messageList) {
        XlLog.d(SUB_TAG, "setMessagePane");

        mService.registerContactInfoCallback(mXperiaLinkContactInfoCallback);

        mProgressLayoutRightPane.setVisibility(View.GONE);

        if (messageList != null && messageList.size() > 0) {
            int receivedThreadId = messageList.get(0).threadId;
            // The first message's thread id decides. A list for thread 7 while thread 12 is
            // selected leaves the message list unchanged.
            if (receivedThreadId == mSelectThreadId) {
                mMessageListView.setVisibility(View.VISIBLE);
                mMessageList.clear();
                // Null entries are skipped so the adapter never sees them.
                for (SmsMessage message : messageList) {
                    if (message != null) {
                        mMessageList.add(message);
                    }
                }

                String prefName = SHARED_PREFS_NAME + mConnectionDeviceAddress;
                SharedPreferences pref = getSharedPreferences(prefName, Context.MODE_PRIVATE);
                String draftMessage = pref.getString(this.mSelectFocusNumber, null);
                XlLog.d(SUB_TAG, "draftMessage : " + draftMessage);
                // Only a non-empty stored draft replaces the box text. setText fires the
                // TextWatcher, which also sets mIsEditTextEdited.
                if (!TextUtils.isEmpty(draftMessage)) {
                    mEditText.setText(draftMessage);
                }

                mMessageListAdapter.notifyDataSetChanged();

                mEditText.setFocusableInTouchMode(true);
                String sendingMessage = mEditText.getText().toString();
                // After a draft is restored, the send button is set from the box text, with the
                // highlight chosen by API level as in the TextWatcher.
                if (!TextUtils.isEmpty(sendingMessage)) {
                    mSendButton.setImageAlpha(SEND_BUTTON_ENABLED);
                    mSendButton.setEnabled(true);

                    if (android.os.Build.VERSION.SDK_INT > 19) {
                        mSendButtonLayout.setBackgroundResource(R.drawable.close_button_background);
                    } else {
                        mSendButtonLayout.setBackgroundResource(ThemeColorUtil
                                .getSelectedBackground(getApplicationContext()));
                    }
                }
            }

            // Add phoneNumber to Photo synchronize set
            if (!TextUtils.isEmpty(mSelectFocusNumber)) {
                // Queues the focused number for a photo request. This happens only when a
                // non-empty message list arrived.
                mNotSyncPhoto.put(mSelectFocusNumber, 0);
            }
        }

        // Runs even when no messages came; in that case it requests a photo only if numbers were
        // queued earlier.
        syncContactPhoto();
    }

    /**
     * Runs on the handler for each message the service reports as added. A null message is
     * ignored.
     */
    private void addMessage(SmsMessage message) {
        if (message != null) {
            // An arriving message hides any error that was shown before.
            mErrorLayout.setVisibility(View.GONE);
            // A status 4 report of the last sent text (or of a failed send, which carries no
            // text) is replaced by the copy built on send, so the entry keeps the contact name
            // and thread id set here.
            if (message.status == 4 && mSmsMessage != null
                    && (message.body == null || TextUtils.equals(message.body, mSmsMessage.body))) {
                message = mSmsMessage;
            }

            // Drop the temporary entries added on send
            for (int i = 0; i < mMessageList.size(); i++) {
                SmsMessage item = mMessageList.get(i);
                // Decrementing i after a removal rechecks the same index, which now holds the next
                // item. In [A, T, T], both temporary entries are removed.
                if (item.messageId == -1) {
                    mMessageList.remove(i);
                    i--;
                }
            }

            // Appended at the end, after the temporary entries have been removed.
            mMessageList.add(message);
            mMessageListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts the sync for the given device. An empty or null address posts the not-connected
     * error. Otherwise a version of 0 posts the old-server error, a known thread syncs its
     * messages directly, and an unknown thread syncs conversations first, which are routed to
     * setThreadId.
     */
    private void syncMessageStart(String deviceAddress) {
        XlLog.d(SUB_TAG, "syncMessageStart");
        if (!TextUtils.isEmpty(deviceAddress)) {
            // Needs mService to be non-null. onServiceConnected sets it before calling, and the
            // receiver and onResume check it first.
            XperiaLinkService.ConnectionInfo connInfo = mService.getConnectionInfo(
                    deviceAddress);

            int version = connInfo.getXperiaLinkVersion();
            if (version == 0) {
                messagingHandler.obtainMessage(HANDLER_MSG_SERVER_VERSION_OLD,
                        null).sendToTarget();
            } else if (mSelectThreadId != -1) {
                // Each callback is registered before its request, so a reply arriving quickly
                // still finds a listener.
                mService.registerMessagingCallback(mXperiaLinkMessagingCallback);
                mService.syncMessages(mSelectThreadId);
            } else {
                mService.registerConversationCallback(mXperiaLinkConversationCallback);
                mService.syncConversations(4, 0);
            }
        } else {
            messagingHandler.obtainMessage(HANDLER_MSG_NOT_CONNECTED, null)
                    .sendToTarget();
        }
    }

    /**
     * Synchronize Contact photo.
     */
    private void syncContactPhoto() {
        // Requests at most one photo per call. The cycle continues through onContactPhotoAdded,
        // which removes the number and posts HANDLER_MSG_UPDATE_CONTACT_PHOTO; that handler calls
        // this method again while numbers remain.
        XlLog.d(SUB_TAG, "syncContactPhoto : " + mNotSyncPhoto.isEmpty());
        if (!mNotSyncPhoto.isEmpty()) {
            Iterator<Map.Entry<String, Integer>> it =
                mNotSyncPhoto.entrySet().iterator();

            Map.Entry<String, Integer> mapEntry = it.next();
            String phoneNumber = mapEntry.getKey();
            XlLog.d(SUB_TAG, "syncContactPhoto phoneNumber = " + phoneNumber);

            mService.getContactPhoto(mSelectFocusNumber);

        }
    }

    /**
     * Synchronize Contact photo.
     */
    private void updateContactPhoto() {
        // Handler target after each photo arrives. It continues the photo sync and redraws the
        // list.
        XlLog.d(SUB_TAG, "updateContactPhoto");
        syncContactPhoto();
        mMessageListAdapter.notifyDataSetChanged();
    }

    /**
     * Forwards the conversation list to the handler as HANDLER_MSG_SET_CONVERSATIONS. Additions
     * are only logged, and errors go to errorHandle.
     */
    class ConversationCallback implements XperiaLinkConversationCallback {

        @Override
        public void onConversationAdded() {
            XlLog.d(SUB_TAG, "onConversationAdded");
        }

        @Override
        public void onConversationUpdated(List<Conversation> conversations) {
            XlLog.d(SUB_TAG, "onConversationUpdated");
            Object[] conversationList = {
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
     * Forwards message events to the handler. A photo delivered with an added message is cached by
     * phone number first.
     */
    class MessagingCallback implements XperiaLinkMessagingCallback {

        @Override
        public void onMessageAdded(SmsMessage message, Bitmap contactPhoto) {
            XlLog.d(SUB_TAG, "onMessageAdded");

            // mContactPhoto is null after onDestroy, so a message arriving then is dropped and no
            // notification removal is scheduled.
            if (mContactPhoto != null) {
                if (contactPhoto != null) {
                    mContactPhoto.put(message.phoneNumber, contactPhoto);
                }

                Object[] messageList = {
                    message
                };
                messagingHandler.obtainMessage(HANDLER_MSG_ADD_MESSAGE,
                        messageList).sendToTarget();
                // Each added message schedules its own run of mRemoveMessage, so three quick
                // messages clear the notification three times.
                messagingHandler.postDelayed(mRemoveMessage, SMS_DURATION_SHORT);
            }
        }

        @Override
        public void onMessageUpdated(List<SmsMessage> messages) {
            XlLog.d(SUB_TAG, "onMessageUpdated");
            Object[] messageList = {
                messages
            };
            messagingHandler.obtainMessage(HANDLER_MSG_UPDATE_MESSAGES,
                    messageList).sendToTarget();
        }

        @Override
        public void onError(ClientUtil.Result result) {
            XlLog.d(SUB_TAG, "MessagingCallback onError");
            errorHandle(result);
        }
    }

    /**
     * Errors are only logged here, and no error view is shown, unlike the other callbacks.
     */
    class ContactInfoCallback implements XperiaLinkContactInfoCallback {

        @Override
        public void onContactPhotoAdded(String phoneNumber, Bitmap photo) {
            XlLog.d(SUB_TAG, "onContactPhotoAdded phoneNumber = " + phoneNumber);
            if (photo == null) {
                XlLog.d(SUB_TAG, "photo = null");
            }

            // While the screen is alive, a pending number gets its photo stored, even a null one,
            // and is removed from the pending map. A refresh is posted whether or not the number
            // was pending, so the photo sync keeps going.
            if (mNotSyncPhoto != null) {
                if (mNotSyncPhoto.containsKey(phoneNumber)) {
                    mContactPhoto.put(phoneNumber, photo);
                    mNotSyncPhoto.remove(phoneNumber);
                }
                messagingHandler.obtainMessage(
                        HANDLER_MSG_UPDATE_CONTACT_PHOTO, null)
                        .sendToTarget();
            }
        }

        @Override
        public void onError(ClientUtil.Result result) {
            XlLog.d(SUB_TAG, "ContactInfoCallback onError result = " + result);
        }
    }

    /**
     * HIDE_NOT_ALWAYS leaves open a keyboard that was shown explicitly. The window token comes
     * from the passed view, so any view in this window works.
     */
    private void hideSoftInputKeyBoard(View editText) {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void setBottomPanel(String phoneNumber) {
        XlLog.d(SUB_TAG, "bottomPanelSetting phoneNumber = " + phoneNumber);
        // Matches any number whose first character is an ASCII letter. "Bank" hides the row, while
        // "+4412345" and "12345" show it; null or empty also hides it.
        Pattern pattern = Pattern.compile("[a-zA-Z].*");
        if (!TextUtils.isEmpty(phoneNumber) && !pattern.matcher(phoneNumber).matches()) {
            mBottomPanel.setVisibility(View.VISIBLE);
        } else {
            mBottomPanel.setVisibility(View.GONE);
        }
    }

    /**
     * SERVICE_UNAVAILABLE gets its own message. Every other result is shown as a failure to get
     * information.
     */
    private void errorHandle(ClientUtil.Result result) {
        XlLog.d(SUB_TAG, "errorHandle result = " + result);
        if (result == ClientUtil.Result.SERVICE_UNAVAILABLE) {
            messagingHandler.obtainMessage(HANDLER_MSG_SERVICE_UNAVAILABLE,
                    null).sendToTarget();
        } else {
            messagingHandler.obtainMessage(HANDLER_MSG_IO_ERROR,
                    null).sendToTarget();
        }
    }
}
