package com.velnenor.xperialink.server.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.wrapper.ConnectivityManagerEx;
import com.velnenor.xperialink.common.wrapper.TelephonyManagerEx;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Contains information related to device status.
 */
public class DeviceStatusManager {

    private static final String SUB_TAG = "[" + DeviceStatusManager.class.getSimpleName() + "] ";

    /**
     * When set, getInstance returns this instead of the real singleton.
     */
    private static DeviceStatusManager sStub = null;

    private static DeviceStatusManager sInstance = null;

    /** Aspect representing all the properties related to the operating system. */
    public static final String ASPECT_OPERATING_SYSTEM = "OperatingSystem";
    /** Property of OperatingSystem aspect. */
    public static final String PROP_DEVICE_VENDOR = "vendor";
    /** Property of OperatingSystem aspect. */
    public static final String PROP_DEVICE_VERSION = "version";

    /** Aspect representing all the properties related to the web runtime. */
    public static final String ASPECT_WEB_RUNTIME = "WebRuntime";

    /** Aspect representing all the properties related to Wi-Fi Hardware. */
    public static final String ASPECT_WIFI_HARDWARE = "WiFiHardware";

    /** Aspect representing all the properties related to cellular network service support. */
    public static final String ASPECT_CELLULAR_HARDWARE = "CellularHardware";

    /** Aspect representing all the properties related to the device. */
    public static final String ASPECT_DEVICE = "Device";
    /** Property of Device aspect. */
    public static final String PROP_DEVICE_IMEI = "imei";

    /** Aspect representing all the properties related to the battery. */
    public static final String ASPECT_BATTERY = "Battery";
    /** Property of Battery aspect. */
    public static final String PROP_BATTERY_BATTERY_BEING_CHARGED = "batteryBeingCharged";
    /**
     * Property of Battery aspect. If it is not feasible to provide a value,
     * the return value is 0.
     */
    public static final String PROP_BATTERY_BATTERY_LEVEL = "batteryLevel";

    /** Aspect representing all the properties related to a Cellular Network. */
    public static final String ASPECT_CELLULAR_NETWORK = "CellularNetwork";
    /** Property of Cellular Network aspect. */
    // Get an enum value according to the Cellular signal strength on the device.
    // This property returns only one of the following enum values:
    // 0:SS_UNSUPPORTED    - Signal strength is not supported on the device.
    // 1:SS_NO_SIGNAL      - The device is unable to detect any Cellular signal.
    // 2:SS_VERY_POOR      - The signal strength is very poor.
    // 3:SS_POOR           - The signal strength is poor.
    // 4:SS_GOOD           - The signal strength is good.
    public static final String PROP_CELLULAR_NETWORK_SIGNAL_STRENGTH_LEVEL =
            "signalStrength:level";
    // Get an enum value according to the Cellular service state on the device.
    // This property returns only one of the following enum values:
    // 0:SS_IN_SERVICE         - Cellular service is available.
    // 1:SS_OUT_OF_SERVICE     - Cellular service is not available.
    // 2:SS_EMERGENCY_ONLY     - Cellular service is limited to emergency calls.
    // 3:SS_POWER_OFF          - The device has no Cellular service.
    public static final String PROP_CELLULAR_NETWORK_SERVICE_STATE = "serviceState";

    /** Aspect representing all the properties related to a Wi-Fi Network. */
    public static final String ASPECT_WIFI_NETWORK = "WiFiNetwork";

    /** Aspect representing all the properties related to the display. */
    public static final String ASPECT_DISPLAY = "Display";
    /** Property of Display aspect. */
    public static final String PROP_DISPLAY_RESOLUTION_HEIGHT = "resolutionHeight";
    /** Property of Display aspect. */
    public static final String PROP_DISPLAY_RESOLUTION_WIDTH = "resolutionWidth";

    /** Aspect representing all the properties related to the memory unit. */
    public static final String ASPECT_MEMORY_UNIT = "MemoryUnit";

    /** Application context of caller. */
    private Context mApplicationContext;

    /** Whether if DeviceStatusManager is started. */
    private AtomicBoolean mStarted = new AtomicBoolean(false);

    /** Holds the value of all the device's status properties. */
    private ConcurrentMap<String, Object> mPropertyValueMap;

    /** Instance of TelephonyManager. */
    private TelephonyManagerEx mTelephonyManager;

    /** Broadcast receiver, which detected battery changed. */
    private BroadcastReceiver mBatteryChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                XlLog.d(SUB_TAG, "action: android.intent.action.BATTERY_CHANGED");
                handleBatteryChanged(intent);
            }
        }
    };

    /** Broadcast receiver, which detected cellular network changed. */
    private BroadcastReceiver mCellularNetworkChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                XlLog.d(SUB_TAG, "action: android.net.conn.CONNECTIVITY_CHANGE");
                if (handleCellularNetworkChanged(intent)) {
                }
            }
        }
    };

    /** Phone state listener, which detected signal strength and service state changed. */
    private PhoneStateListener mTelephonyChangedListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // Below ICE_CREAM_SANDWICH getLevel is not called and the stored value stays 0.
            int signalStrengthVal = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                signalStrengthVal = signalStrength.getLevel();
                XlLog.d(SUB_TAG, "onSignalStrengthsChanged");
                XlLog.v(SUB_TAG, "  getLevel: " + signalStrength(signalStrengthVal));
            }
            mPropertyValueMap.put(DeviceStatusManager.PROP_CELLULAR_NETWORK_SIGNAL_STRENGTH_LEVEL,
                    signalStrength(signalStrengthVal));
        }

        // Maps GREAT and GOOD to 4 (SS_GOOD), MODERATE to 3 (SS_POOR), POOR to 2 (SS_VERY_POOR),
        // NONE_OR_UNKNOWN to 1 (SS_NO_SIGNAL), and any other value to 0 (SS_UNSUPPORTED).
        private int signalStrength(int value) {
            int rs = 0;
            switch(value) {
                case SignalStrength.SIGNAL_STRENGTH_GREAT:
                case SignalStrength.SIGNAL_STRENGTH_GOOD:
                    rs = 4;
                    break;
                case SignalStrength.SIGNAL_STRENGTH_MODERATE:
                    rs = 3;
                    break;
                case SignalStrength.SIGNAL_STRENGTH_POOR:
                    rs = 2;
                    break;
                case SignalStrength.SIGNAL_STRENGTH_NONE_OR_UNKNOWN:
                    rs = 1;
                    break;
                default:
                    rs = 0;
                    break;
            }
            return rs;
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            XlLog.d(SUB_TAG, "onServiceStateChanged");
            XlLog.v(SUB_TAG, "  getState: " + serviceState(serviceState.getState()));
            mPropertyValueMap.put(DeviceStatusManager.PROP_CELLULAR_NETWORK_SERVICE_STATE,
                    serviceState(serviceState.getState()));
        }

        // Maps IN_SERVICE to 0, OUT_OF_SERVICE to 1, EMERGENCY_ONLY to 2 and POWER_OFF to 3; an
        // unrecognised state also gives 0.
        private int serviceState(int value) {
            int rs = 0;
            switch(value) {
                case ServiceState.STATE_IN_SERVICE:
                    rs = 0;
                    break;
                case ServiceState.STATE_OUT_OF_SERVICE:
                    rs = 1;
                    break;
                case ServiceState.STATE_EMERGENCY_ONLY:
                    rs = 2;
                    break;
                case ServiceState.STATE_POWER_OFF:
                    rs = 3;
                    break;
                default:
                    rs = 0;
                    break;
            }
            return rs;
        }
    };

    /** Instance of ConnectivityManager. */
    private ConnectivityManagerEx mConnectivityManager;

    /**
     * Creates DeviceStatusManager.
     * @param applicationContext context of caller.
     */
    DeviceStatusManager(Context applicationContext) {
        this.mApplicationContext = applicationContext;
        mPropertyValueMap = new ConcurrentHashMap<String, Object>();
        mStarted.set(false);

        mTelephonyManager = TelephonyManagerEx.getTelephonyManagerEx(mApplicationContext);
        mConnectivityManager = ConnectivityManagerEx.getConnectivityManagerEx(mApplicationContext);
    }

    /**
     * Retrieves the instance of DeviceStatusManager.
     * @param applicationContext context of caller.
     * @return the DeviceStatusManager instance.
     */
    public static DeviceStatusManager getInstance(Context applicationContext) {
        if (sStub != null) {
            XlLog.i(SUB_TAG, "getInstance: using stub: " + sStub);
            return sStub;
        }
        // Created once on first call; the context passed to later calls is ignored.
        if (sInstance == null) {
            sInstance = new DeviceStatusManager(applicationContext);
        }
        return sInstance;
    }

    /**
     * Starts the DeviceStatusManager.
     */
    public void start() {
        // getAndSet makes only the first start register receivers; further calls do nothing until
        // stop().
        if (!mStarted.getAndSet(true)) {
            XlLog.d(SUB_TAG, "starting...");
            // Values left from an earlier run are dropped before new ones are stored.
            mPropertyValueMap.clear();
            Intent batteryIntent = null;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the current battery
            // intent and values are stored at once.
            batteryIntent = mApplicationContext.registerReceiver(mBatteryChangedReceiver, filter);

            // A null intent still stores defaults: not charging, level 0.
            handleBatteryChanged(batteryIntent);

            Intent cellularIntent = null;
            IntentFilter cellularFilter = new IntentFilter();
            cellularFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // CONNECTIVITY_ACTION is sticky too, so the current state is handled right after
            // registering.
            cellularIntent =
                    mApplicationContext.registerReceiver(mCellularNetworkChangedReceiver,
                            cellularFilter);

            handleCellularNetworkChanged(cellularIntent);

            // Set telephony default values.
            mPropertyValueMap.put(DeviceStatusManager.PROP_CELLULAR_NETWORK_SIGNAL_STRENGTH_LEVEL,
                    0);
            // Defaults of 0 for signal strength and 1 for service state stay in place until the
            // listener reports values.
            mPropertyValueMap.put(DeviceStatusManager.PROP_CELLULAR_NETWORK_SERVICE_STATE,
                    1);

            // Listening starts after the defaults are stored, so callbacks replace them rather
            // than being overwritten.
            mTelephonyManager.listen(mTelephonyChangedListener,
                    PhoneStateListener.LISTEN_SERVICE_STATE
                    | PhoneStateListener.LISTEN_SIGNAL_STRENGTH
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                    | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    /**
     * Stops the DeviceStatusManager.
     */
    public void stop() {
        // Receivers are unregistered only if start registered them, since unregistering an unknown
        // receiver throws.
        if (mStarted.getAndSet(false)) {
            XlLog.d(SUB_TAG, "stopping...");
            mTelephonyManager.listen(mTelephonyChangedListener,
                    PhoneStateListener.LISTEN_NONE);
            mApplicationContext.unregisterReceiver(mCellularNetworkChangedReceiver);
            mApplicationContext.unregisterReceiver(mBatteryChangedReceiver);
            // After stop, getPropertyValue returns null for every property.
            mPropertyValueMap.clear();
        }
    }

    /**
     * Updates battery status according to event.
     * @param intent Intent retrieved by system event.
     */
    private void handleBatteryChanged(Intent intent) {
        // Defaults used when the intent is null, giving level 0 * 100 / 100 = 0.
        int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
        int chargePlug = 0;
        int level = 0;
        int scale = 100;
        if (intent != null) {
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);
            // ACTION_BATTERY_CHANGED.getIntExtra("plugged", 0) returns
            // 1: BATTERY_PLUGGED_AC, or 2: BATTERY_PLUGGED_USB.
            chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        }

        // Charging is reported when the status says charging or any plug source is present.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || chargePlug > 0;

        mPropertyValueMap.put(PROP_BATTERY_BATTERY_BEING_CHARGED, isCharging);
        // Percent with integer division, for example level 50 and scale 200 give 25, and level 1
        // and scale 3 give 33.
        mPropertyValueMap.put(PROP_BATTERY_BATTERY_LEVEL, level * 100 / scale);

        XlLog.v(SUB_TAG, "batteryBeingCharged: " + mPropertyValueMap
                .get(PROP_BATTERY_BATTERY_BEING_CHARGED));
        XlLog.v(SUB_TAG, "batteryLevel: " + mPropertyValueMap.get(PROP_BATTERY_BATTERY_LEVEL));
    }

    /**
     * Updates cellular network status according to event.
     * @param intent Intent retrieved by system event.
     * @return indicates if the cellular network changed.
     */
    private boolean handleCellularNetworkChanged(Intent intent) {
        boolean isCellularConnected = false;

        // The mobile network info is only logged; the method returns false in every case.
        NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info != null) {
            XlLog.v(SUB_TAG, "State: " + info.getState());
            XlLog.v(SUB_TAG, "DetailedState: " + info.getDetailedState());
        }

        return isCellularConnected;
    }

    /**
     * Retrieves the value of the provided property.
     * @param property property name.
     * @return the value of the property.
     */
    public Object getPropertyValue(String property) {
        // Returns null for unknown properties and for every property while stopped.
        return mPropertyValueMap.get(property);
    }
}
