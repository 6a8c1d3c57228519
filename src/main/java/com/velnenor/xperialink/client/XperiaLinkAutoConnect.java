/*
 * Runs a single background attempt to reconnect to the saved device. The attempt reads the device
 * address from preferences, turns Bluetooth on and waits up to 3 s for it, and can ask the service
 * for the server's Wi-Fi SSID, join that configured network and wait up to 10 s. Then it asks the
 * service to connect. Broadcast receivers set shared fields and wake the worker thread through
 * notifyAll on mBtLockObject or mObject. mIsRunning allows only one attempt at a time, and cancel
 * interrupts and joins the worker.
 */
package com.velnenor.xperialink.client;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.provider.Settings;

import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.wrapper.BluetoothAdapterEx;
import com.velnenor.xperialink.common.wrapper.WifiManagerEx;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class XperiaLinkAutoConnect {
	/**
	 * Both timeouts are in milliseconds. When one expires the flow carries on as if the wait had
	 * succeeded.
	 */
	private static final int TIMEOUT_WAIT_BT_ENABLE = 3000;
	private static final int TIMEOUT_WIFI_AP_CONNECTION = 10000;
	private static final String SUB_TAG = "[" + XperiaLinkAutoConnect.class.getSimpleName() + "] ";
	private static XperiaLinkAutoConnect sInstance = null;
	private boolean mIsGettingServerConnectedSsid = false;
	/**
	 * Holds whether Bluetooth was already on before enableBt ran, so disableBt turns it off only
	 * when this class turned it on.
	 */
	private boolean mIsBtEnabled = false;
	/**
	 * Set by enableBt before it waits and cleared by notifyBtEnabled or after the timeout.
	 * mBtReceiver ignores STATE_ON while this is false.
	 */
	private boolean mIsBluetoothEnabling = false;
	private String mDeviceAddress = "";
	private String mServerConnectedSsid = "";
	/**
	 * Filled in only from the SSID response. A non-null value skips the connect request, and it is
	 * reset to null at the end of each run.
	 */
	private XperiaLinkService.ConnectionError mConnectionError = null;
	private NetworkInfo.State mNetworkState = NetworkInfo.State.UNKNOWN;
	/**
	 * One monitor is shared by the wait for the SSID response and the wait for the Wi-Fi
	 * connection.
	 */
	private Object mObject = new Object();
	private Object mBtLockObject = new Object();
	private Thread mConnectThread = null;
	private AtomicBoolean mIsRunning = new AtomicBoolean(false);
	/**
	 * Each flag pairs with one receiver. compareAndSet on it makes every register and unregister
	 * happen at most once, even across threads.
	 */
	private AtomicBoolean mIsNetworkStateReceiverRegistered = new AtomicBoolean(false);
	private AtomicBoolean mIsServerConnectedSsidRespReceiverRegistered = new AtomicBoolean(false);
	private AtomicBoolean mIsBtReceiverRegistered = new AtomicBoolean(false);
	private AtomicBoolean mIsConnectionStateReceiverRegistered = new AtomicBoolean(false);
	
	/**
	 * Get the shared XperiaLinkAutoConnect object.
	 * 
	 * @return the shared XperiaLinkAutoConnect object
	 */
	public static synchronized XperiaLinkAutoConnect getInstance() {
		XlLog.d(SUB_TAG, "getInstance");
		// Created lazily. The method is synchronized, so concurrent first callers still share one
		// instance.
		if(sInstance==null) {
			XlLog.d(SUB_TAG, "getInstance: sInstance="+sInstance);
			sInstance = new XperiaLinkAutoConnect();
		}

		return sInstance;
	}

	/**
	 * If Bluetooth is off, requests enable and blocks until mBtReceiver reports STATE_ON or 3000
	 * ms pass. An interrupt from cancel propagates as InterruptedException.
	 */
	private void enableBt() throws InterruptedException {
		XlLog.d(SUB_TAG, "enableBt");
		BluetoothAdapterEx adapter = BluetoothAdapterEx.getBluetoothAdapter();
		mIsBtEnabled = adapter.isEnabled();
		if (mIsBtEnabled == false) {
			adapter.enable();
			mIsBluetoothEnabling = true;
			
			synchronized (mBtLockObject) {
				XlLog.d(SUB_TAG, "wait BT enable timeout:" + TIMEOUT_WAIT_BT_ENABLE);
				long timeoutExpires = System.currentTimeMillis() + TIMEOUT_WAIT_BT_ENABLE;
				long timeout;
				while (mIsBluetoothEnabling) {
					// Recomputes what is left of the deadline, so a spurious wakeup cannot stretch
					// the total wait. For example, a wake at 1200 ms leaves 1800 ms.
					timeout = timeoutExpires - System.currentTimeMillis();
					if (timeout <= 0) {
						XlLog.d(SUB_TAG, "TIMEOUT_WAIT_BT_ENABLE expired");
						break;
					}
					mBtLockObject.wait(timeout);
				}
				// Cleared after a timeout as well, so a STATE_ON that arrives late is ignored.
				mIsBluetoothEnabling = false;
			}
		}
	}
	
	private void disableBt() {
		XlLog.d(SUB_TAG, "disableBt");
		if (mIsBtEnabled == false) {
			BluetoothAdapterEx adapter = BluetoothAdapterEx.getBluetoothAdapter();
			adapter.disable();
		}
	}
	
	public boolean isRunning() {
		return mIsRunning.get();
	}

	public void autoConnect(final Context context) {
		XlLog.d(SUB_TAG, "autoConnect");
		
		// Returns at once if an attempt is already running. Every exit path of the worker sets the
		// flag back to false.
		if (mIsRunning.compareAndSet(false, true) == false) {
			XlLog.d(SUB_TAG, "autoConnect is running");
			return;
		}
		
		mConnectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// With airplane mode on, the run ends before any receiver is registered.
				if (isAirplaneModeOn(context)) {
					mIsRunning.set(false);
					XlLog.d(SUB_TAG, "Airplane mode on");
					return;
				}
				
				mDeviceAddress = getAutoConnectDeviceAddressFromSharedPrefs(context);
				// An empty address means no auto-connect device is stored, so the run goes
				// straight to the final reset.
				if (mDeviceAddress.equals("") == false) {
					/* register receivers */
					IntentFilter filter = new IntentFilter();
					filter.addAction("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED");
					// This receiver is left registered after a connect request is sent. It
					// unregisters itself when it sees connection state 3 or 0.
					if (mIsConnectionStateReceiverRegistered.compareAndSet(false, true)) {
						XlLog.d(SUB_TAG, "registerReceiver mConnectionStateReceiver");
						context.registerReceiver(mConnectionStateReceiver, filter);
					}
					 
					try {
						IntentFilter btIntentFilter = new IntentFilter();
						btIntentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
						if (mIsBtReceiverRegistered.compareAndSet(false, true)) {
							XlLog.d(SUB_TAG, "registerReceiver mBtReceiver");
							context.registerReceiver(mBtReceiver, btIntentFilter);
						}
						
						// Called inside the try so the finally block unregisters mBtReceiver after
						// both success and interruption.
						enableBt();
					} catch (InterruptedException e) {
						XlLog.d(SUB_TAG, "enableBt interrupted");
						mIsRunning.set(false);
						
						if (mIsConnectionStateReceiverRegistered.compareAndSet(true, false)) {
							XlLog.d(SUB_TAG, "unregister mConnectionStateReceiver");
							context.unregisterReceiver(mConnectionStateReceiver);
						}
						
						return;
					} finally {
						if (mIsBtReceiverRegistered.compareAndSet(true, false)) {
							XlLog.d(SUB_TAG, "unregister mBtReceiver");
							context.unregisterReceiver(mBtReceiver);
						}
					}
		
					WifiManagerEx wifiManager = WifiManagerEx.getWifiManager(context);
					// The home-network step runs only when Wi-Fi is on and the per-device
					// preference allows it. Otherwise mConnectionError stays null and the connect
					// request goes out.
					if (wifiManager != null && wifiManager.isWifiEnabled() && getHomeNetworkAllowedFromSharedPrefs(context)) {
						try {
							waitForConnectHomeNetwork(context, mDeviceAddress);
						} catch (InterruptedException e) {
							XlLog.d(SUB_TAG, "waitForConnectHomeNetwork interrupted");
							mIsRunning.set(false);
							
							if (mIsConnectionStateReceiverRegistered.compareAndSet(true, false)) {
								XlLog.d(SUB_TAG, "unregister mConnectionStateReceiver");
								context.unregisterReceiver(mConnectionStateReceiver);
							}
							
							return;
						}
					}
		
					// A non-null error comes from the SSID response. In that case no connect is
					// sent, and Bluetooth is turned off only if it was off before.
					if (mConnectionError == null) {
						XlLog.d(SUB_TAG, "connect");
						XperiaLinkServiceUtil.connect(context, mDeviceAddress, 2);
					} else {
						if (mIsConnectionStateReceiverRegistered.compareAndSet(true, false)) {
							XlLog.d(SUB_TAG, "unregister mConnectionStateReceiver");
							context.unregisterReceiver(mConnectionStateReceiver);
						}
						disableBt();
					}
				}
			
				// Clears the error for the next run. This line is skipped by the early returns on
				// interruption.
				mConnectionError = null;
				mIsRunning.set(false);
			}
		});
		mConnectThread.start();
	}
	
	/**
	 * Requests the server's SSID and waits without a timeout for the response for this device. If
	 * the phone is not already on that SSID, enables the matching configured network and waits up
	 * to 10 s for a Wi-Fi CONNECTED state.
	 */
	private void waitForConnectHomeNetwork(Context context, String deviceAddress) throws InterruptedException {
		XlLog.d(SUB_TAG, "waitForConnectHomeNetwork");
		
		/* get server connected SSID */
		XlLog.d(SUB_TAG, "getServerConnectedSsid");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sonyericsson.xperialink.client.action.ACTION_SERVER_CONNECTED_SSID_RESP");
		if (mIsServerConnectedSsidRespReceiverRegistered.compareAndSet(false, true)) {
			XlLog.d(SUB_TAG, "registerReceiver mServerConnectedSsidRespReceiver");
			context.registerReceiver(mServerConnectedSsidRespReceiver, filter);
		}
		
		// Set before the request is sent, so a response that arrives before the wait still ends
		// the loop instead of being missed.
		mIsGettingServerConnectedSsid = true;
		XperiaLinkServiceUtil.getServerConnectedSsid(context, deviceAddress);
		try {
			/* wait for server connected SSID response */
			synchronized(mObject)
			{
				// Has no timeout. It ends only when notifyGetServerConnectedSsidFinished clears
				// the flag, or on an interrupt.
				while (mIsGettingServerConnectedSsid) {
					mObject.wait();
				}
			}
		} catch (InterruptedException e) {
			throw e;
		} finally {
			// Runs on both normal exit and interruption, so the receiver never outlives this
			// method.
			if (mIsServerConnectedSsidRespReceiverRegistered.compareAndSet(true, false)) {
				XlLog.d(SUB_TAG, "unregister mServerConnectedSsidRespReceiver");
				context.unregisterReceiver(mServerConnectedSsidRespReceiver);
			}
		}
		
		/* Connect home network */
		String currentSsid = XperiaLinkUtility.getCurrentSsid(context);
		// Compared as exact strings. A null current SSID always falls through to the
		// configured-network search.
		if (currentSsid != null && currentSsid.equals(mServerConnectedSsid)) {
			XlLog.d(SUB_TAG, "already connected to same AP");
		} else {
			XlLog.d(SUB_TAG, "getConfiguredNetworks");
			boolean isHomeNetworkAvailable = false;
			WifiManagerEx wifiManager = WifiManagerEx.getWifiManager(context);
			List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
			if (list != null) {
				for( WifiConfiguration conf : list ) {
					if (conf.SSID.equals(mServerConnectedSsid)) {
						XlLog.d(SUB_TAG, "isHomeNetworkAvailable = true");
						isHomeNetworkAvailable = true;
						
						mServerConnectedSsid = null;
						// The second argument asks Android to disable the other configured
						// networks, so the phone tries this one.
						wifiManager.enableNetwork(conf.networkId, true);
						break;
					}
				}
			}

			if (isHomeNetworkAvailable) {
				/* register  network state receiver */
				IntentFilter networkStateFilter = new IntentFilter();
				networkStateFilter.addAction("android.net.wifi.STATE_CHANGE");
				// Registered only after enableNetwork. Because mNetworkStateReceiver ignores the
				// initial sticky broadcast, the state it records comes from later broadcasts.
				if (mIsNetworkStateReceiverRegistered.compareAndSet(false, true)) {
					XlLog.d(SUB_TAG, "registerReceiver mNetworkStateReceiver");
					context.registerReceiver(mNetworkStateReceiver, networkStateFilter);
				}
				 
				try {
					synchronized (mObject) {
						XlLog.d(SUB_TAG, "wait WiFi AP connection timeout:" + TIMEOUT_WIFI_AP_CONNECTION);
						long timeoutExpires = System.currentTimeMillis() + TIMEOUT_WIFI_AP_CONNECTION;
						long timeout;
						
						// Ends on CONNECTED or when 10000 ms have elapsed. Both cases return
						// normally.
						while (mNetworkState != NetworkInfo.State.CONNECTED) {
							XlLog.d(SUB_TAG, "mNetworkState != NetworkInfo.State.CONNECTED");
							timeout = timeoutExpires - System.currentTimeMillis();
							if (timeout <= 0) {
								XlLog.d(SUB_TAG, "TIMEOUT_WIFI_AP_CONNECTION expired");
								break;
							}
							mObject.wait(timeout);
						}
					}
				} catch (InterruptedException e) {
					throw e;
				} finally {
					if (mIsNetworkStateReceiverRegistered.compareAndSet(true, false)) {
						XlLog.d(SUB_TAG, "unregister mNetworkStateReceiver");
						context.unregisterReceiver(mNetworkStateReceiver);
					}
					// Resets the state so the next attempt does not start out as CONNECTED.
					mNetworkState = NetworkInfo.State.UNKNOWN;
				}
			}
		}
	}
	
	/**
	 * Does nothing when no attempt is running. Otherwise it interrupts the worker, whose
	 * InterruptedException handlers clear mIsRunning, and join blocks until the worker finishes.
	 */
	public void cancel() {
		XlLog.d(SUB_TAG, "cancel");
		
		if (mIsRunning.get() == false) {
			XlLog.d(SUB_TAG, "autoConnect is not running");
			return;
		}

		XlLog.d(SUB_TAG, "mConnectThread.interrupt()");
		mConnectThread.interrupt();

		try {
			mConnectThread.join();
			mConnectThread = null;
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * The key is built from mDeviceAddress, so this must run after the run has loaded the address.
	 * Default false.
	 */
	private boolean getHomeNetworkAllowedFromSharedPrefs(Context context) {
		XlLog.d(SUB_TAG, "getHomeNetworkAllowedFromSharedPrefs");
		boolean ret;
		SharedPreferences sharedPrefs = context.getSharedPreferences("xperia_link_paired_connections", Context.MODE_PRIVATE);
		ret = sharedPrefs.getBoolean("home-network-" + mDeviceAddress, false);
		
		return ret;
	}
	
	/**
	 * Returns "" when no auto-connect device has been saved.
	 */
	private String getAutoConnectDeviceAddressFromSharedPrefs(Context context) {
		XlLog.d(SUB_TAG, "getAutoConnectDeviceAddressFromSharedPrefs");
		String deviceAddress;
		SharedPreferences sharedPrefs = context.getSharedPreferences("xperia_link_settings", Context.MODE_PRIVATE);
		deviceAddress = sharedPrefs.getString("auto_connect_device_address", "");

		return deviceAddress;
	}

	private String getDeviceAddress() {
		XlLog.d(SUB_TAG, "getDeviceAddress");
		return mDeviceAddress;
	}

	private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The sticky state given at registration is the network from before the switch.
			if ("android.net.wifi.STATE_CHANGE".equals(action) && !isInitialStickyBroadcast()) {
				NetworkInfo netInfo = intent.getParcelableExtra("networkInfo");
				// Only Wi-Fi network info updates mNetworkState and can wake the waiting thread.
				if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					XlLog.d(SUB_TAG, "onReceive WiFi state changed");
					mNetworkState = netInfo.getState();
					if (NetworkInfo.State.CONNECTED == mNetworkState)
					{
						notifyWiFiConnected();
					}
				}
			}
		}
	};
	
	private BroadcastReceiver mServerConnectedSsidRespReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sonyericsson.xperialink.client.action.ACTION_SERVER_CONNECTED_SSID_RESP".equals(action)) {
				String targetDeviceAddress = intent.getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
				XperiaLinkService.ConnectionError error = intent.getParcelableExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_ERROR");
				// Responses for other devices are dropped whole, including their error extra.
				if (targetDeviceAddress != null && targetDeviceAddress.equals(getDeviceAddress())) {
					String ssid = intent.getStringExtra("com.sonyericsson.xperialink.client.EXTRA_SERVER_CONNECTED_SSID");
					XlLog.d(SUB_TAG, "onReceive action:" + action + " ssid:" + ssid);
					
					notifyGetServerConnectedSsidFinished(ssid, error);
				}
			}
		}
	};
	
	private BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
				// The default MIN_VALUE never equals STATE_ON, so a broadcast without the extra is
				// ignored.
				int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
				XlLog.d(SUB_TAG, "onReceive BluetoothAdapter.ACTION_STATE_CHANGED:" + state);
				if (state == BluetoothAdapter.STATE_ON && mIsBluetoothEnabling) {
					//BT enabled
					notifyBtEnabled();
				}
			}
		}
	};
	
	private void notifyBtEnabled() {
		XlLog.d(SUB_TAG, "notifyBtEnabled");
		// The flag is cleared before notifyAll so the loop in enableBt exits instead of waiting
		// again.
		mIsBluetoothEnabling = false;
		synchronized(mBtLockObject)
		{
			mBtLockObject.notifyAll();
		}
    }

	private void notifyWiFiConnected() {
		XlLog.d(SUB_TAG, "notifyWiFiConnected");
		synchronized(mObject)
		{
			mObject.notifyAll();
		}
	}
	
	private void notifyGetServerConnectedSsidFinished(String ssid, XperiaLinkService.ConnectionError error) {
		XlLog.d(SUB_TAG, "notifyGetServerConnectedSsidFinished ssid:" + ssid + " error:" + error);
		mServerConnectedSsid = ssid;
		mConnectionError = error;
		// The SSID and error are stored even when no request is pending. Only a pending request
		// wakes the waiter.
		if (mIsGettingServerConnectedSsid) {
			mIsGettingServerConnectedSsid = false;
			synchronized(mObject)
			{
				mObject.notifyAll();
			}
		}
	}

	
	@SuppressWarnings("deprecation")
	@TargetApi(17)
	private boolean isAirplaneModeOn(Context context) {
		boolean ret;
		XlLog.d(SUB_TAG, "isAirplaneModeOn");

		// Before API 17 the setting is read from Settings.System, and after that from
		// Settings.Global. A missing value defaults to 0, which counts as off.
		if (Build.VERSION.SDK_INT < 17) {
			ret = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		} else {
			ret = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
	    
	    return ret;
	}

	private BroadcastReceiver mConnectionStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_CONNECTION_STATE_CHANGED".equals(action)) {
				// A missing extra defaults to 0 and takes the same branch as an explicit state 0.
				int state = intent.getIntExtra("com.sonyericsson.xperialink.EXTRA_CONNECTION_STATE", 0);
				XlLog.d(SUB_TAG, "onReceive connection state changed :" + state);
				// Any state change stops a running attempt first. Then only states 3 and 0 remove
				// this receiver, and only state 0 also calls disableBt.
				cancel();
				
				if (state == 3) {
					/* unregister connection receiver */
					if (mIsConnectionStateReceiverRegistered.compareAndSet(true, false)) {
						XlLog.d(SUB_TAG, "unregister mConnectionStateReceiver");
						context.unregisterReceiver(mConnectionStateReceiver);
					}
				} else if (state == 0) {
					/* unregister connection receiver */
					if (mIsConnectionStateReceiverRegistered.compareAndSet(true, false)) {
						XlLog.d(SUB_TAG, "unregister mConnectionStateReceiver");
						context.unregisterReceiver(mConnectionStateReceiver);
						disableBt();
					}
				}
			}
		}
	};
}
