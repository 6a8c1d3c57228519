/*
 * Starts an auto-connection through XperiaLinkServiceUtil when the device is unlocked
 * (ACTION_USER_PRESENT) and the application mode is "client". Other broadcasts, or the same
 * broadcast in another mode, are only logged.
 */
package com.velnenor.xperialink.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;

public class XperiaLinkAutoConnectStarter extends BroadcastReceiver {
	private static final String SUB_TAG = "[" + XperiaLinkAutoConnectStarter.class.getSimpleName()
	        + "] ";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		XlLog.d(SUB_TAG, "onReceive: " + action);
		
		if (XperiaLinkUtility.getApplicationMode(context).equals("client") && Intent.ACTION_USER_PRESENT.equals(action)) {
			XperiaLinkServiceUtil.startAutoConnection(context);
		}
	}
}
