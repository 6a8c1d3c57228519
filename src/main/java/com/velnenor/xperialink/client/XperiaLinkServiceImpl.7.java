package com.velnenor.xperialink.client;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.call.CallNotification;
import com.velnenor.xperialink.client.notification.AppNotificationClient;
import com.velnenor.xperialink.client.notification.AppNotificationPopup;
import com.velnenor.xperialink.client.notification.AppNotificationServer;
import com.velnenor.xperialink.client.sms.RejectMessageWindow;
import com.velnenor.xperialink.client.sms.SmsNotification;
import com.velnenor.xperialink.client.wallpaper.WallpaperClient;
import com.velnenor.xperialink.client.wallpaper.WallpaperUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.json.AppNotificationInfo;
import com.velnenor.xperialink.common.json.ServerStatus;

import java.util.ArrayList;
import java.util.List;

public class XperiaLinkServiceImpl extends Service implements XperiaLinkService {
	private static final String SUB_TAG = "[" + XperiaLinkService.class.getSimpleName() + "] ";

	private ClientCallback mClientCallback = new ClientCallback();

	private WallpaperClient mWallpaperClient = null;

	private AppNotificationServer mAppNotificationServer = null;

	private AppNotificationServerCallback mAppNotificationServerCallback = new AppNotificationServerCallback();

	private AppNotificationClient mAppNotificationClient = null;

	private Handler mAppNotificationClientHandler = null;

	private CallNotification mCallNotification = null;

	private RejectMessageWindow mRejectMessageWindow = null;

	private SmsNotification mSmsNotification = null;

	private AppNotificationPopup mAppNotificationPopup = null;

	private XperiaLinkAppNotificationsCallback mAppNotificationsCallback = null;

	private boolean mIsNotifyAfterGetWallpaper = false;

	// -------------------- Shared preferences

	private void saveServerStatusToSharedPreferences(String deviceAddress, ServerStatus serverStatus,
			boolean screenMirroringSupported) {
		XlLog.d(SUB_TAG, "saveServerStatusToSharedPreferences: " + deviceAddress + " serverStatus: " + serverStatus);
		SharedPreferences sharedPrefs = getSharedPreferences("xperia_link_paired_connections", MODE_PRIVATE);
		String keySmsSupported = "sms-supported-" + deviceAddress;
		String keyCallSupported = "call-supported-" + deviceAddress;
		String keyAppNotificationsSupported = "app-notifications-supported-" + deviceAddress;
		String keyScreenMirroringSupported = "screen-mirroring-supported-" + deviceAddress;
		String keyBtTetheringSupported = "bluetooth-tethering-supported-" + deviceAddress;
		// This writes "server-home-network-"; the user's home-network setting uses the separate
		// "home-network-" key.
		String keyConnectionMode = "server-home-network-" + deviceAddress;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(keySmsSupported, serverStatus.feature.smsSupported);
		editor.putBoolean(keyCallSupported, serverStatus.feature.callSupported);
		editor.putBoolean(keyAppNotificationsSupported, serverStatus.feature.notifSupported);
		editor.putBoolean(keyScreenMirroringSupported, screenMirroringSupported);
		editor.putBoolean(keyBtTetheringSupported, serverStatus.bluetoothNetwork.btTetheringSupported);
		editor.putBoolean(keyConnectionMode, serverStatus.homeNetwork.serverHomeNetworkAllowed);
		// commit() writes synchronously, so the values are on disk before the method returns.
		editor.commit();
	}

	private void saveConnectionModeToSharedPreferences(String deviceAddress, int connectionMode) {
		XlLog.d(SUB_TAG, "saveConnectionModeToSharedPreferences: " + deviceAddress
				+ " connectionMode: " + connectionMode);
		SharedPreferences sharedPrefs = getSharedPreferences("xperia_link_paired_connections", MODE_PRIVATE);
		String keyConnectionMode = "connection-mode-" + deviceAddress;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(keyConnectionMode, connectionMode);
		editor.commit();
	}

	private void saveAllowedHomeNetworkToSharedPreferences(String deviceAddress, boolean enable) {
		XlLog.d(SUB_TAG, "saveAllowedHomeNetworkToSharedPreferences: " + deviceAddress + " enable: " + enable);
		SharedPreferences sharedPrefs = getSharedPreferences("xperia_link_paired_connections", MODE_PRIVATE);
		String keyConnectionMode = "home-network-" + deviceAddress;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(keyConnectionMode, enable);
		editor.commit();
	}

	private void saveAllowedConnectionTimeoutToSharedPreferences(String deviceAddress, boolean enable) {
		XlLog.d(SUB_TAG, "saveAllowedConnectionTimeoutToSharedPreferences: " + deviceAddress + " enable: " + enable);
		SharedPreferences sharedPrefs = getSharedPreferences("xperia_link_paired_connections", MODE_PRIVATE);
		String keyTimeoutSetting = "connection-timeout-" + deviceAddress;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(keyTimeoutSetting, enable);
		editor.commit();
	}

	private void saveAllowedNotificationPopupToSharedPreferences(String deviceAddress, boolean enable) {
		XlLog.d(SUB_TAG, "saveAllowedNotificationPopupToSharedPreferences: " + deviceAddress + " enable: " + enable);
		SharedPreferences sharedPrefs = getSharedPreferences("xperia_link_paired_connections", MODE_PRIVATE);
		String keyNotificationPopup = "notification-popup-" + deviceAddress;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(keyNotificationPopup, enable);
		editor.commit();
	}

	// -------------------- Broadcasts

	private void sendUpdateWallpaperBroadcast(String deviceAddress) {
		XlLog.d(SUB_TAG, "sendSetWallpaperBroadcast: " + deviceAddress);
		Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_UPDATE_WALLPAPER");
		intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", deviceAddress);
		sendBroadcast(intent);
	}

	// -------------------- Notification popups

	private void showCallNotificationPopup(String deviceAddress, String phoneNumber, String contactName, Bitmap contactPhoto, ConnectionInfoImpl connInfo) {
		if (canShowNotificationPopup()) { // hide/remove other popups.
			if (mRejectMessageWindow != null) {
				mRejectMessageWindow.removeRejectMessage();
				mRejectMessageWindow = null;
			}
			if (mSmsNotification != null && mSmsNotification.isSmsNotification()) {
				mSmsNotification.removeSmsNotification();
			}
			if (mAppNotificationPopup != null && mAppNotificationPopup.isAppNotificationPopup()) {
				mAppNotificationPopup.removeAppNotificationPopup();
			}
			mCallNotification.showCallNotification(deviceAddress, phoneNumber, contactName, contactPhoto, connInfo.smsSupported, connInfo.callSupported);
		}
	}

	private void showSMSNotificationPopup(String deviceAddress, String phoneNumber, String contactName, String message, Bitmap contactPhoto, long date) {
		// An SMS popup is suppressed while a call popup is shown; a call popup instead removes any
		// SMS and app popups, so the call popup takes priority over the others.
		if (canShowNotificationPopup() && (mCallNotification ==  null || !mCallNotification.isCallNotification())) {
			if (mAppNotificationPopup != null && mAppNotificationPopup.isAppNotificationPopup()) {
				mAppNotificationPopup.removeAppNotificationPopup();
			}
			// mSmsNotification is dereferenced without a null check, so it must be created before
			// any SMS arrives.
			mSmsNotification.showNotification(phoneNumber, contactName, contactPhoto, message, date);
			XlLog.d(SUB_TAG, "Receive SMS Message :  deviceAddress: " + deviceAddress + " phoneNumber: " + phoneNumber + " message: " + message);
		}
	}

	private void showAppNotificationPopup(AppNotificationInfo notificationInfo) {
		if (canShowNotificationPopup() && (mCallNotification ==  null || !mCallNotification.isCallNotification())) {
			// The popup is created lazily on the first app notification, using the application
			// context rather than the service.
			if (mAppNotificationPopup == null) {
				mAppNotificationPopup = AppNotificationPopup.getInstance(getApplicationContext());
			}
			if (mSmsNotification != null && mSmsNotification.isSmsNotification()) {
				mSmsNotification.removeSmsNotification();
			}
			mAppNotificationPopup.showAppNotificationPopup(notificationInfo);
		}
	}

	private boolean canShowNotificationPopup() {
		boolean ret = false;
		ConnectionInfoImpl connInfo = getConnectingOrConnectedConnectionInfoImpl();
		// Before API 23 no overlay permission exists, so popups are always allowed there. From 23
		// on they need a connecting or connected device, its popup setting enabled, and the
		// draw-overlays permission; a null connection means no popup.
		if (Build.VERSION.SDK_INT < 23 || (connInfo != null && connInfo.notificationPopupAllowed && Settings.canDrawOverlays(this))) {
			ret = true;
		}
		return ret;
	}

	// -------------------- Handlers

	class AppNotificationClientHandlerCallback implements Handler.Callback {

		private static final int MSG_APP_NOTIFICATION_CHANGED = 1;

		private static final int MSG_SYNC_APP_NOTIFICATIONS = 2;

		private static final int MSG_PENDING_INTENT_ACTION_REQ = 3;

		private static final int MSG_TOGGLE_APPS_TO_NOTIFY_REQ = 4;

		private static final int MSG_CANCEL_NOTIFICATION_REQ = 5;

		@Override
		public boolean handleMessage(Message msg) {
			XlLog.d(SUB_TAG, "[NotificationClient] handleMessage: " + msg.what);
			boolean ret = false;
			// Both message kinds carry an Object[] of {device address, AppNotificationInfo}, built
			// in onAppNotificationChanged; for a sync the info element is unused.
			if (msg.what == MSG_APP_NOTIFICATION_CHANGED || msg.what == MSG_SYNC_APP_NOTIFICATIONS) {
				Object[] obj = (Object[])msg.obj;
				String deviceAddress = (String)obj[0];
				AppNotificationInfo appNotificationInfo = (AppNotificationInfo)obj[1];
				String secretKey = null;
				int portNumber = 0;
				ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
				if (connInfo != null) {
					secretKey = connInfo.secretKey;
					portNumber = connInfo.serverAppNotificationWifiPortNumber;
				}
				if (deviceAddress != null && secretKey != null) {
					mAppNotificationClient = AppNotificationClient.getInstance(getApplicationContext(), deviceAddress, secretKey);
					if (msg.what == MSG_APP_NOTIFICATION_CHANGED) {
						XlLog.d(SUB_TAG, "AppNotificationInfo : " + appNotificationInfo);
						// A null info still triggers onAppNotificationPosted, so listeners refresh
						// even when no popup or notification is shown.
						if (appNotificationInfo != null) {
							showAppNotificationPopup(appNotificationInfo);
							// The 3 passed here is the notification kind used for app
							// notifications.
							showNotification(3, deviceAddress);
						}
						if (mAppNotificationsCallback != null) {
							mAppNotificationsCallback.onAppNotificationPosted();
						}
					} else { // msg.what == MSG_SYNC_APP_NOTIFICATIONS
						List<AppNotificationInfo> appNotificationsInfo = new ArrayList<AppNotificationInfo>();
						ClientUtil.Result notificationResult = mAppNotificationClient.syncAppNotificationsRequest(appNotificationsInfo, portNumber, mClientCallback);
						XlLog.d(SUB_TAG, "[AppNotificationClient] handleMessage result: " + notificationResult);
						
						// Only a successful sync returns true from handleMessage; every other path
						// returns false.
						if (notificationResult == ClientUtil.Result.SUCCEEDED) {
							XlLog.d(SUB_TAG, "[AppNotificationClient] Success : " + deviceAddress + " : " + notificationResult);
							ret = true;
							if (mAppNotificationsCallback != null) {
								mAppNotificationsCallback.onAppNotificationsUpdated(appNotificationsInfo);
							}
						} else {
							XlLog.d(SUB_TAG, "[NotificationClient] error : " + deviceAddress + " : " + notificationResult);
							if (mAppNotificationsCallback != null) {
								// Each request gets a fresh client from getInstance and the field
								// is cleared afterwards, so no client outlives one message. A
								// missing connection or secret key skips the sync and no callback
								// fires.
								mAppNotificationsCallback.onError(notificationResult);
							}
						}
					}
					mAppNotificationClient = null;
				} else {
					XlLog.d(SUB_TAG, "[NotificationClient] could not create instance");
					XlLog.d(SUB_TAG, "[NotificationClient] deviceAddress: " + deviceAddress + " secretKey present: " + (secretKey != null));
				}
			} else if (msg.what == MSG_PENDING_INTENT_ACTION_REQ) {

				// PENDING_INTENT_ACTION and CANCEL_NOTIFICATION carry {device address,
				// notification key}; TOGGLE_APPS_TO_NOTIFY carries {device address, package name}.
				// Unlike the sync path, the client field is left set after these requests.
				Object[] obj = (Object[]) msg.obj;
				String deviceAddress = (String) obj[0];
				String key = (String) obj[1];
				String secretKey = null;
				int portNumber = 0;
				ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
				if (connInfo != null) {
					secretKey = connInfo.secretKey;
					portNumber = connInfo.serverAppNotificationWifiPortNumber;
				}
				if (deviceAddress != null && secretKey != null) {
					mAppNotificationClient = AppNotificationClient.getInstance(getApplicationContext(), deviceAddress,
									secretKey);
					mAppNotificationClient.putPendingIntentActionRequest(key, portNumber, mClientCallback);
				}
			} else if (msg.what == MSG_TOGGLE_APPS_TO_NOTIFY_REQ) {
				
				Object[] obj = (Object[]) msg.obj;
				String deviceAddress = (String) obj[0];
				String packageName = (String) obj[1];
				String secretKey = null;
				int portNumber = 0;
				ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
				if (connInfo != null) {
					secretKey = connInfo.secretKey;
					portNumber = connInfo.serverAppNotificationWifiPortNumber;
				}
				if (deviceAddress != null && secretKey != null) {
					mAppNotificationClient = AppNotificationClient.getInstance(getApplicationContext(), deviceAddress, secretKey);
					mAppNotificationClient.putToggleAppsToNotifyRequest(packageName, portNumber, mClientCallback);
				}
				
			} else if (msg.what == MSG_CANCEL_NOTIFICATION_REQ) {
				
				Object[] obj = (Object[])msg.obj;
				String deviceAddress = (String)obj[0];
				String key = (String)obj[1];
				String secretKey = null;
				int portNumber = 0;
				ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
				if (connInfo != null){
					secretKey = connInfo.secretKey;
					portNumber = connInfo.serverAppNotificationWifiPortNumber;
				}	
				if (deviceAddress != null && secretKey != null) {
					mAppNotificationClient = AppNotificationClient.getInstance(getApplicationContext(), deviceAddress, secretKey);
					mAppNotificationClient.putCancelNotificationRequest(key, portNumber, mClientCallback);
				}
				
			}
			return ret;
		}
	}

	class AppNotificationServerHandlerCallback implements Handler.Callback {

		private static final String SUB_TAG = "[Notification][AppNotificationServerHandler] ";

		private static final int MSG_APP_NOTIFICATION_SERVER_START = 1;

		@Override
		public boolean handleMessage(Message msg) {
			XlLog.d(SUB_TAG, "handleMessage: " + msg.what);

			// The server is created and started only once. Later start messages are ignored while
			// the field is set, and a port of zero or less leaves the instance created but not
			// started.
			if (mAppNotificationServer == null && msg.what == MSG_APP_NOTIFICATION_SERVER_START) {
				mAppNotificationServer = AppNotificationServer.getInstance(XperiaLinkServiceImpl.this);
				XlLog.d(SUB_TAG, "msg.arg1: " + msg.arg1);
				int portNumber = msg.arg1;
				if (portNumber > 0) {
					mAppNotificationServer.start(portNumber, mAppNotificationServerCallback);
				}
			}
			return true;
		}
	}

	class AppNotificationServerCallback implements AppNotificationServer.Callback {

		@Override
		public String getDeviceAddress(String ipAddress) {
			// Maps a sender IP back to a paired device; an unknown IP gives null.
			ConnectionInfoImpl connInfo = getConnectionInfoImplFromIpAddress(ipAddress);
			return (connInfo != null) ? connInfo.deviceAddress : null;
		}

		@Override
		public boolean accessCheck(String deviceAddress, String userSerialNo) {
			// Access also fails when the serial is null or when the device has no connection info.
			ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
			// Only a connected device (state 3) of the same user is granted access
			return (connInfo != null && connInfo.state == 3 && userSerialNo != null && userSerialNo.equals(XperiaLinkUtility.getUserSerialNo()));
		}

		@Override
		public String getSecretKey(String deviceAddress) {
			ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
			return (connInfo != null) ? connInfo.secretKey : null;
		}

		@Override
		public void onAppNotificationChanged(String deviceAddress, AppNotificationInfo appNotificationInfo) {
			XlLog.d(SUB_TAG, "onAppNotificationChanged : " + deviceAddress);
			Object[] appNotificationObject = { deviceAddress, appNotificationInfo };
			// Forwarded to the client handler so that popup and callback work runs on that
			// handler's thread, not on the server's thread.
			mAppNotificationClientHandler
					.obtainMessage(AppNotificationClientHandlerCallback.MSG_APP_NOTIFICATION_CHANGED,
							appNotificationObject)
					.sendToTarget();
		}
	}

	class WallpaperClientHandlerCallback implements Handler.Callback {

		private static final String SUB_TAG = "[Ctrl][WallpaperClientHandler] ";

		private static final int MSG_GET_WALL_PAPER = 1;

		private static final String KEY_DEVICE_ADDRESS = "device_address";

		@Override
		public boolean handleMessage(Message msg) {
			XlLog.d(SUB_TAG, "handleMessage: msg.what : " + msg.what);

			if (msg.what == MSG_GET_WALL_PAPER) {
				// The message object must be a Bundle holding the address under
				// KEY_DEVICE_ADDRESS; an unknown address does nothing, not even the state
				// broadcasts below.
				String deviceAddress = ((Bundle)msg.obj).getString(KEY_DEVICE_ADDRESS);
				ConnectionInfoImpl connInfo = getConnectionInfoImpl(deviceAddress);
				if (connInfo != null) {
					String secretKey = connInfo.secretKey;
					int portNumber = connInfo.serverWallpaperWifiPortNumber;
					WallpaperClient.Wallpaper wallpaper = new WallpaperClient.Wallpaper();
					mWallpaperClient = WallpaperClient.getInstance(getApplicationContext(), deviceAddress,
							secretKey);
					// The requested size comes from dimension resources, truncated to int by the
					// cast.
					ClientUtil.Result wallpaperResult = mWallpaperClient.getWallpaper(portNumber, wallpaper,
							(int) getResources().getDimension(R.dimen.settings_device_view_phone_screen_image_width),
							(int) getResources().getDimension(R.dimen.settings_device_view_phone_screen_image_height),
							mClientCallback);
					// The wallpaper is written and the update broadcast sent only when the request
					// succeeded and returned a non-empty image; an empty or null photo is skipped
					// silently.
					if (wallpaperResult == ClientUtil.Result.SUCCEEDED && wallpaper.photo != null
							&& wallpaper.photo.length > 0) {
						if (WallpaperUtil.writeWallpaper(getApplicationContext(), wallpaper.photo,
								deviceAddress)) {
							sendUpdateWallpaperBroadcast(deviceAddress);
						}
					}
					mWallpaperClient = null;

					if (mIsNotifyAfterGetWallpaper) {
						// The state is set to 5 only long enough to send the Wi-Fi state
						// broadcast, then set back to 3 before the connection-state broadcast.
						// Receivers therefore see the wallpaper-time state first and the connected
						// state last, and state 3 is what accessCheck later requires.
						connInfo.state = 5;
						sendWifiConnectionStateBroadcast(deviceAddress, connInfo.state);
						connInfo.state = 3;
						sendConnectionStateChangeBroadcast(deviceAddress, connInfo.state);
						XlLog.d(SUB_TAG,"batteryLevel : " + connInfo.batteryLevel);
						XlLog.d(SUB_TAG,"signalStrengthLevel : " + connInfo.signalStrengthLevel);
						sendGetServerStatusRespBroadcast(deviceAddress, connInfo.callAllowed, connInfo.messagingAllowed, connInfo.appNotificationsAllowed, connInfo.screenMirroringAllowed, connInfo.batteryLevel, connInfo.batteryBeingCharged, connInfo.signalStrengthLevel);
					}
				}
			}
			// Returning false lets the Handler's own handleMessage also run for this message.
			return false;
		}
	}
}
