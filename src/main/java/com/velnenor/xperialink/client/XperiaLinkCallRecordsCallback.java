package com.velnenor.xperialink.client;

import android.graphics.Bitmap;

import com.velnenor.xperialink.common.json.CallRecord;

import java.util.List;

/**
 * The XperiaLinkCallRecordsCallback interface lets you be notified of call
 * record results. You can also be notified when a call record has been added.
 */
public interface XperiaLinkCallRecordsCallback {
	/**
	 * Called when call records are received from the accessory.
	 * 
	 * @param callRecords Call records.
	 */
	void onCallRecordsUpdated(List<CallRecord> callRecords);

	/**
	 * Called when a call record is added.
	 * 
	 * @param callRecord Call record.
	 * @param photo Small photo.
	 */
	void onCallRecordAdded(CallRecord callRecord, Bitmap photo);

	/**
	 * Called when error occurred.
	 * 
	 * @param result Error object.
	 */
	void onError(ClientUtil.Result result);
}
