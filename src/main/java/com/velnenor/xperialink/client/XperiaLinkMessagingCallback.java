package com.velnenor.xperialink.client;

import android.graphics.Bitmap;

import com.velnenor.xperialink.common.json.SmsMessage;

import java.util.List;

/**
 * Callbacks for messaging.
 */
public interface XperiaLinkMessagingCallback {
    /**
     * Callback when messages are updated.
     * @param messages
     *     SmsMessage List
     */
    public void onMessageUpdated(List<SmsMessage> messages);

    /**
     * Callback when a message is added.
     * @param message
     *     SMS Message
     * @param photo
     *     message photo
     */
    public void onMessageAdded(SmsMessage message, Bitmap photo);

    /**
     * Error callback.
     */
    public void onError(ClientUtil.Result result);

}
