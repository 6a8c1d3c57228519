/*
 * Turns a list of CallRecord objects into call log rows. ArrayAdapter owns the list and the
 * positions, while getView fills a recycled or new row from one record: it asks the listener for
 * the contact photo on every bind and reads the two support flags, which the owner sets and which
 * take effect on the next redraw. A tap on a row's message button opens messaging for that number,
 * either on the settings screen's messaging tab or on the separate message list, depending on
 * orientation support.
 */
package com.velnenor.xperialink.client.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.MessageItemListActivity;
import com.velnenor.xperialink.client.SettingsActivity;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.json.CallRecord;

import java.util.List;

/**
 * Adapter for the call log list: one row per call record with the contact's photo, name, number
 * and time, and a button to write a message to the number when the phone shares SMS.
 */
public class CallLogListAdapter extends ArrayAdapter<CallRecord> {

    private static final String SUB_TAG = "[Client][" + CallLogListAdapter.class.getSimpleName() + "] ";

    /**
     * Type of a missed call, as the service hands them to the call log.
     */
    private static final int CALL_TYPE_MISSED = 2;

    /**
     * Gives the adapter what it does not hold itself.
     */
    public interface CallLogListAdapterListener {
        /**
         * @param phoneNumber the number of the record.
         * @return the contact photo of the number, or null while it is not known.
         */
        Bitmap getContactPhoto(String phoneNumber);
    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int mLayoutId;
    private final CallLogListAdapterListener mListener;
    /**
     * Both flags start false, so until the owner sets them no row shows the missed-call mark or
     * the message button.
     */
    private boolean mSmsSupported = false;
    private boolean mCallSupported = false;

    /**
     * @param context the context.
     * @param layoutId the row layout.
     * @param callRecords the records shown; the caller changes it and calls notifyDataSetChanged.
     * @param listener the listener giving the contact photos.
     */
    public CallLogListAdapter(Context context, int layoutId, List<CallRecord> callRecords,
            CallLogListAdapterListener listener) {
        super(context, layoutId, callRecords);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutId = layoutId;
        mListener = listener;
    }

    /**
     * @param smsSupported true if the phone sends messages for this device: rows offer a message
     *            button.
     */
    public void setSmsSupported(boolean smsSupported) {
        mSmsSupported = smsSupported;
    }

    /**
     * @param callSupported true if the phone shares its calls: missed calls are marked.
     */
    public void setCallSupported(boolean callSupported) {
        mCallSupported = callSupported;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each view below is set on both sides of its condition; leaving one
        // side out would keep a previous record's state.
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(mLayoutId, parent, false);
        }
        final CallRecord record = getItem(position);
        XlLog.d(SUB_TAG, "getView : " + position);

        ImageView photoView = (ImageView) view.findViewById(R.id.call_log_item_photo);
        // Called on every bind; a null result falls back to the platform's contact card icon.
        Bitmap photo = mListener.getContactPhoto(record.phoneNumber);
        if (photo != null) {
            photoView.setImageBitmap(photo);
        } else {
            photoView.setImageResource(android.R.drawable.sym_contact_card);
        }

        TextView nameView = (TextView) view.findViewById(R.id.call_log_item_name);
        TextView numberView = (TextView) view.findViewById(R.id.call_log_item_number);
        // Without a contact name the number takes the name's place.
        if (!TextUtils.isEmpty(record.contactName)) {
            nameView.setText(record.contactName);
            numberView.setText(record.phoneNumber);
            // Made visible explicitly because a recycled row may have had the number hidden.
            numberView.setVisibility(View.VISIBLE);
        } else {
            nameView.setText(record.phoneNumber);
            numberView.setVisibility(View.GONE);
        }

        TextView dateView = (TextView) view.findViewById(R.id.call_log_item_date);
        // formatDateTime reads record.date as milliseconds since the epoch; the flags give both
        // date and time, with a short month name.
        dateView.setText(DateUtils.formatDateTime(mContext, record.date,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_ABBREV_MONTH));

        ImageView typeView = (ImageView) view.findViewById(R.id.call_log_item_type);
        // Both conditions must hold: the missed-call mark appears only when the phone shares calls
        // and the record's type is CALL_TYPE_MISSED.
        typeView.setVisibility(mCallSupported && record.type == CALL_TYPE_MISSED
                ? View.VISIBLE : View.GONE);

        View messageButton = view.findViewById(R.id.call_log_item_message_button);
        if (mSmsSupported && !TextUtils.isEmpty(record.phoneNumber)) {
            messageButton.setVisibility(View.VISIBLE);
            // A new listener per bind captures this row's record, so a recycled row never messages
            // the number it showed before.
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMessaging(record.phoneNumber, record.contactName);
                }
            });
        } else {
            messageButton.setVisibility(View.GONE);
            // The listener is cleared as well, so a hidden button in a recycled row holds no old
            // record.
            messageButton.setOnClickListener(null);
        }
        return view;
    }

    /**
     * Opens the messages of the number, as the reject-with-message window does.
     */
    private void startMessaging(String phoneNumber, String contactName) {
        XlLog.d(SUB_TAG, "startMessaging");
        Intent intent = new Intent();
        // NEW_TASK lets the start work when mContext is not an Activity; CLEAR_TOP brings an
        // existing instance of the target forward and closes what lies above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (XperiaLinkUtility.screenOrientationSupported(mContext)) {
            intent.setClass(mContext, SettingsActivity.class);
            intent.putExtra(SettingsActivity.EXTRA_SELECT_TAB, SettingsActivity.MESSAGING);
        } else {
            intent.setClass(mContext, MessageItemListActivity.class);
        }
        // Both targets get the same focus extras for the number and the contact name.
        intent.putExtra(SettingsActivity.EXTRA_FOCUS_PHONE_NUMBER, phoneNumber);
        intent.putExtra(SettingsActivity.EXTRA_FOCUS_CONTACT_NAME, contactName);
        mContext.startActivity(intent);
    }
}
