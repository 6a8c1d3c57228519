/*
 * Forwards WifiManager calls through an instance that can be replaced. The factory returns the
 * stub when one is set, otherwise it wraps the system WIFI_SERVICE. Plain forwards cover radio
 * state, scanning, saved-network management and connection details. The access-point calls are
 * guarded: the direct ones catch NoSuchMethodError and return false, -1 or null, while
 * setWifiApEnabled goes through reflection and returns false when lookup, access or invocation
 * fails.
 */
package com.velnenor.xperialink.common.wrapper;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velnenor.xperialink.common.XlLog;

import java.util.List;

/**
 * WifiManager extension class.
 * Intermediate class to hook wifi manager behavior.
 */
public class WifiManagerEx {
    private static final String SUB_TAG = "[" + WifiManagerEx.class.getSimpleName() + "] ";

    private WifiManager mManager = null;

    private static WifiManagerEx sStubManager = null;

    // for stub implementation
    WifiManagerEx(WifiManager manager) {
        mManager = manager;
    }

    /**
     * @return an instance
     */
    public static WifiManagerEx getWifiManager(Context context) {
        XlLog.d(SUB_TAG, "getWifiManager: stub = " + sStubManager);
        // The cast result of getSystemService is wrapped as is; if it is null, every later forward
        // throws NullPointerException.
        return sStubManager != null ? sStubManager : new WifiManagerEx((WifiManager) context
                .getSystemService(Context.WIFI_SERVICE));
    }

    /**
     * for hook
     */
    public boolean isWifiEnabled() {
        return mManager.isWifiEnabled();
    }

    /**
     * for hook
     */
    public int getWifiState() {
        return mManager.getWifiState();
    }

    /**
     * for hook
     */
    public boolean setWifiEnabled(boolean enabled) {
        return mManager.setWifiEnabled(enabled);
    }

    /**
     * for hook
     */
    public boolean startScan() {
        return mManager.startScan();
    }

    /**
     * for hook
     */
    public int addNetwork(WifiConfiguration config) {
        // Returns the new network id, or -1 when WifiManager rejects the configuration.
        return mManager.addNetwork(config);
    }

    /**
     * for hook
     */
    public boolean enableNetwork(int netId, boolean disableOthers) {
        // With disableOthers true, every other configured network is disabled so that this one is
        // preferred.
        return mManager.enableNetwork(netId, disableOthers);
    }

    /**
     * for hook
     */
    public int updateNetwork(WifiConfiguration config) {
        // Returns the network id on success, or -1 on failure.
        return mManager.updateNetwork(config);
    }

    /**
     * for hook
     */
    public boolean saveConfiguration() {
        return mManager.saveConfiguration();
    }

    /**
     * for hook
     */
    public boolean removeNetwork(int netId) {
        return mManager.removeNetwork(netId);
    }

    /**
     * for hook
     */
    public boolean disableNetwork(int networkId) {
        return mManager.disableNetwork(networkId);
    }

    /**
     * for hook
     */
    public boolean disconnect() {
        return mManager.disconnect();
    }

    /**
     * for hook
     */
    public List<WifiConfiguration> getConfiguredNetworks() {
        return mManager.getConfiguredNetworks();
    }

    /**
     * for hook
     */
    public WifiInfo getConnectionInfo() {
        return mManager.getConnectionInfo();
    }

    /**
     * for hook
     */
    public DhcpInfo getDhcpInfo() {
        return mManager.getDhcpInfo();
    }

    /**
     * for hook
     */
    public List<ScanResult> getScanResult() {
        // The method name is singular, but it forwards to getScanResults and returns the whole
        // list of the latest scan.
        return mManager.getScanResults();
    }

    /**
     * for hook
     */
    public boolean isWifiApEnabled() {
        boolean isApEnabled = false;
        try {
            // NoSuchMethodError arises at link time when the platform's WifiManager lacks this
            // method; false then reports the access point as off.
            isApEnabled = mManager.isWifiApEnabled();
        } catch (NoSuchMethodError e) {
        }

        return isApEnabled;
    }

    /**
     * for hook
     */
    public int getWifiApState() {
        // -1 is what callers see when getWifiApState cannot be linked.
        int state = -1;
        try {
            state = mManager.getWifiApState();
        } catch (NoSuchMethodError e) {
        }

        return state;
    }

    /**
     * for hook
     */
    public WifiConfiguration getWifiApConfiguration() {
        // null means no access-point configuration could be read, either because the method is
        // absent or because the platform returned none.
        WifiConfiguration configuration = null;
        try {
            configuration = mManager.getWifiApConfiguration();
        } catch (NoSuchMethodError e) {
        }

        return configuration;
    }

    /**
     * for hook
     *
     * @param wifiApConfig
     *            config
     * @param enabled
     *            enabled
     */
    public boolean setWifiApEnabled(WifiConfiguration wifiApConfig, boolean enabled) {
        boolean result = false;
        try {
            // The lookup needs the exact types WifiConfiguration and primitive boolean;
            // NoSuchMethodException, IllegalAccessException and InvocationTargetException all fall
            // under ReflectiveOperationException and leave result false.
            result = (Boolean) WifiManager.class.getMethod("setWifiApEnabled",
                    WifiConfiguration.class, boolean.class).invoke(mManager, wifiApConfig, enabled);
        } catch (ReflectiveOperationException e) {
        }

        return result;
    }

    /**
     * for hook
     *
     * @param lockType
     *            lockType
     * @param tag
     *            tag
     */
    public WifiManager.WifiLock createWifiLock(int lockType, String tag) {
        // The returned lock is not held until the caller acquires it.
        return mManager.createWifiLock(lockType, tag);
    }
}
