/*
 * Binds the messages of one conversation to rows of two kinds. Received messages, status 2, use
 * the received layout with the sender's photo, and every other status uses the layout passed in.
 * The view type is reported to the list, so recycled rows are only handed back to rows of the same
 * kind. The date line shows a sending or failed text for those statuses, otherwise the formatted
 * date, and otherwise nothing.
 */
package com.velnenor.xperialink.client.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.json.SmsMessage;

import java.util.List;

/**
 * Adapter for the messages of one conversation. Received messages show the sender's photo on one
 * side, sent ones are on the other side with their sending state.
 */
public class MessageListAdapter extends ArrayAdapter<SmsMessage> {

    private static final String SUB_TAG = "[Client][" + MessageListAdapter.class.getSimpleName() + "] ";

    /** Status of a message received by the phone. */
    private static final int STATUS_RECEIVED = 2;
    /** Status of a message that the phone did not deliver (ClientUtil reads 5 as queued). */
    private static final int STATUS_FAILED = 4;
    /** Status of a message being sent (shown here before the phone confirms it). */
    private static final int STATUS_SENDING = 6;

    private static final int VIEW_TYPE_SENT = 0;
    private static final int VIEW_TYPE_RECEIVED = 1;

    /**
     * Gives the adapter what it does not hold itself.
     */
    public interface MessageListAdapterListener {
        /**
         * @param phoneNumber the number of the sender.
         * @return the contact photo of the number, or null while it is not known.
         */
        Bitmap getContactPhoto(String phoneNumber);
    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int mSentLayoutId;
    private final MessageListAdapterListener mListener;

    /**
     * @param context the context.
     * @param layoutId the layout of a sent message.
     * @param messages the messages shown; the caller changes it and calls notifyDataSetChanged.
     * @param listener the listener giving the contact photos.
     */
    public MessageListAdapter(Context context, int layoutId, List<SmsMessage> messages,
            MessageListAdapterListener listener) {
        super(context, layoutId, messages);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSentLayoutId = layoutId;
        mListener = listener;
    }

    @Override
    public int getViewTypeCount() {
        // Two kinds, VIEW_TYPE_SENT and VIEW_TYPE_RECEIVED; every value getItemViewType returns
        // must stay below this count.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Every status but received, including sending and failed, counts as sent.
        return getItem(position).status == STATUS_RECEIVED ? VIEW_TYPE_RECEIVED : VIEW_TYPE_SENT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SmsMessage message = getItem(position);
        // Decided with getItemViewType, so the layout inflated here always matches the kind of
        // view the list recycles into this row.
        boolean received = getItemViewType(position) == VIEW_TYPE_RECEIVED;
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(received ? R.layout.client_message_item_received
                    : mSentLayoutId, parent, false);
        }

        TextView bodyView = (TextView) view.findViewById(R.id.message_item_body);
        bodyView.setText(message.body);

        TextView dateView = (TextView) view.findViewById(R.id.message_item_date);
        // Status comes before date: a message still sending or failed shows that text even when it
        // has a date.
        if (message.status == STATUS_SENDING) {
            dateView.setText(R.string.xl_client_strings_msg_sending_txt);
        } else if (message.status == STATUS_FAILED) {
            dateView.setText(R.string.xl_client_strings_msg_toast_send_failed_1_txt);
        } else if (message.date != 0) {
            dateView.setText(DateUtils.formatDateTime(mContext, message.date,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_ABBREV_MONTH));
        } else {
            // The copy kept of a message just sent from this device has no time.
            dateView.setText(null);
        }

        // Only received rows have a photo, so sent rows never ask the listener.
        if (received) {
            ImageView photoView = (ImageView) view.findViewById(R.id.message_item_photo);
            Bitmap photo = mListener.getContactPhoto(message.phoneNumber);
            if (photo != null) {
                photoView.setImageBitmap(photo);
            } else {
                photoView.setImageResource(android.R.drawable.sym_contact_card);
            }
        }
        XlLog.d(SUB_TAG, "getView : " + position + " : " + message.status);
        return view;
    }
}
