package com.velnenor.xperialink.client;

import android.graphics.Bitmap;

/**
 * Client should implement this interface to process contacts.
 */
public interface XperiaLinkContactInfoCallback {
	/**
	 * Called when a contact photo is added.
	 *
	 * @param destination Phone number.
	 * @param photo Contact photo.
	 */
	void onContactPhotoAdded(String destination, Bitmap photo);

	/**
	 * Called when error occurred.
	 *
	 * @param result Error object.
	 */
	void onError(ClientUtil.Result result);
}
