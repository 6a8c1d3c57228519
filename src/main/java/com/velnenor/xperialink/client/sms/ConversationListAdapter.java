/*
 * Binds a caller-owned list of conversations to list rows, reusing recycled row views and filling
 * in the photo, display name and latest message. Photos are asked of the listener on every bind,
 * with a generic contact card while none is known. A caller can therefore show a photo that
 * arrives later by calling notifyDataSetChanged. One position is marked as focused and drawn
 * activated, and changing it rebinds the visible rows.
 */
package com.velnenor.xperialink.client.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.json.Conversation;

import java.util.List;

/**
 * Adapter for the conversation list: one row per conversation with the contact's photo, name and
 * latest message. The focused conversation (the one whose messages are shown) is highlighted.
 */
public class ConversationListAdapter extends ArrayAdapter<Conversation> {

    private static final String SUB_TAG = "[Client][" + ConversationListAdapter.class.getSimpleName() + "] ";

    /**
     * Gives the adapter what it does not hold itself.
     */
    public interface ConversationListAdapterListener {
        /**
         * @param phoneNumber the number of the conversation.
         * @return the contact photo of the number, or null while it is not known.
         */
        Bitmap getContactPhoto(String phoneNumber);
    }

    private final LayoutInflater mInflater;
    private final int mLayoutId;
    private final ConversationListAdapterListener mListener;

    /**
     * Position of the focused conversation; the callers index the list with it, so it starts at
     * the top one.
     */
    private int mFocusPosition = 0;

    /**
     * @param context the context.
     * @param layoutId the row layout.
     * @param conversations the conversations shown; the caller changes it and calls
     *            notifyDataSetChanged.
     * @param listener the listener giving the contact photos.
     */
    public ConversationListAdapter(Context context, int layoutId, List<Conversation> conversations,
            ConversationListAdapterListener listener) {
        super(context, layoutId, conversations);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutId = layoutId;
        mListener = listener;
    }

    /**
     * @param position the position of the conversation to highlight.
     */
    public void setFocusPosition(int position) {
        XlLog.d(SUB_TAG, "setFocusPosition : " + position);
        mFocusPosition = position;
        // Rebinds the rows so the old focused row loses its highlight and the new one gains it; a
        // position past the end highlights no row.
        notifyDataSetChanged();
    }

    /**
     * @return the position of the highlighted conversation.
     */
    public int getFocusPosition() {
        return mFocusPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows are kept as they are, so every field below is set on each bind to clear
        // what the row showed before.
        if (view == null) {
            view = mInflater.inflate(mLayoutId, parent, false);
        }
        Conversation conversation = getItem(position);

        ImageView photoView = (ImageView) view.findViewById(R.id.conversation_item_photo);
        Bitmap photo = mListener.getContactPhoto(conversation.phoneNumber);
        if (photo != null) {
            photoView.setImageBitmap(photo);
        } else {
            // Set even when no photo is known, so a recycled row does not keep another contact's
            // photo.
            photoView.setImageResource(android.R.drawable.sym_contact_card);
        }

        TextView nameView = (TextView) view.findViewById(R.id.conversation_item_name);
        // Falls back to the number when the contact name is null or empty.
        nameView.setText(!TextUtils.isEmpty(conversation.contactName)
                ? conversation.contactName : conversation.phoneNumber);

        // A conversation made here for a number with no thread yet has no message.
        TextView messageView = (TextView) view.findViewById(R.id.conversation_item_message);
        // Set even when null, so a recycled row loses the old conversation's text.
        messageView.setText(conversation.latestMessage);

        // Set on every bind, true only at the focused position, so a recycled row drops a
        // highlight it had before.
        view.setActivated(position == mFocusPosition);
        return view;
    }
}
