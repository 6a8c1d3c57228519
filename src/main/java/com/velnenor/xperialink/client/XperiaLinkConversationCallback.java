package com.velnenor.xperialink.client;

import com.velnenor.xperialink.common.json.Conversation;

import java.util.List;

/**
 * Client should implement this interface to handle results of a conversation request.
 */
public interface XperiaLinkConversationCallback {
	/**
	 * Called when a conversation is updated.
	 * 
	 * @param conversations List of conversations.
	 */
	void onConversationUpdated(List<Conversation> conversations);

	/**
	 * Called when a conversation is added.
	 */
	void onConversationAdded();

	/**
	 * Called when error occurred.
	 * 
	 * @param result Error object.
	 */
	void onError(ClientUtil.Result result);
}
