package com.velnenor.xperialink.common.wrapper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.velnenor.xperialink.common.XlLog;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Wrapper class of BluetoothAdapter.
 *
 */
public class BluetoothAdapterEx {
    /**
     * Test hook; when set, getBluetoothAdapter returns it in place of a wrapper around the default
     * adapter.
     */
    private static BluetoothAdapterEx sStubAdapter = null;
    private static final String SUB_TAG = "[BluetoothAdapterEx] ";
    private BluetoothAdapter mAdapter;

    BluetoothAdapterEx(final BluetoothAdapter adapter) {
        mAdapter = adapter;
    }
    /**
     * Get the default BluetoothAdapter.
     *
     * @return the default BluetoothAdapter.
     */
    public static BluetoothAdapterEx getBluetoothAdapter() {
        XlLog.d(SUB_TAG, "getBluetoothAdapter: stub = " + sStubAdapter);
        // getDefaultAdapter returns null on a device without Bluetooth; the wrapper is still
        // built, and every method then fails with a NullPointerException.
        return sStubAdapter != null ? sStubAdapter : new BluetoothAdapterEx(BluetoothAdapter.getDefaultAdapter());
    }
    /**
     * Cancel discovery.
     *
     * @return
     */
    public boolean cancelDiscovery() {
        return mAdapter.cancelDiscovery();
    }
    /**
     * Enable the bluetooth device.
     *
     * @return
     */
    public boolean enable() {
        return mAdapter.enable();
    }
    /**
     * Disable the bluetooth device.
     *
     * @return
     */
    public boolean disable() {
        return mAdapter.disable();
    }
    /**
     * Get the current state of the bluetooth device 
     *
     * @return
     */
    public int getState() {
        return mAdapter.getState();
    }
    /**
     * Get the Ex remote device.
     *
     * @param string
     * @return
     */
    public BluetoothDeviceEx getRemoteDevice(String string) {
        // Every call returns a new wrapper; since equals and hashCode pass through to the device,
        // two wrappers of one address still match in sets.
        return new BluetoothDeviceEx(mAdapter.getRemoteDevice(string));
    }
    /**
     * Get the address of the bluetooth device.
     *
     * @return
     */
    public String getAddress() {
        return mAdapter.getAddress();
    }
    /**
     * Create an insecure listening RFCOMM server socket with a service record.
     *
     * @param name
     * @param uuid
     * @return
     * @throws IOException
     */
    public BluetoothServerSocketEx listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        // The platform server socket is wrapped at once, so closing must go through the returned
        // BluetoothServerSocketEx.
        return new BluetoothServerSocketEx(
                mAdapter.listenUsingInsecureRfcommWithServiceRecord(name, uuid));
    }
    /**
     * Starts a profile with the assigned context, listener and profile.
     *
     * @param context
     * @param listener
     * @param profile
     * @return
     */
    public boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        return mAdapter.getProfileProxy(context, listener, profile);
    }
    /**
     * @param profile
     * @param proxy
     */
    public void closeProfileProxy(int profile, BluetoothProfile proxy) {
        mAdapter.closeProfileProxy(profile, proxy);
    }
    /**
     * Get the bonded devices, given in BluetoothDeviceEx.
     *
     * @return
     */
    public Set<BluetoothDeviceEx> getBondedDevices() {
        // The platform can return null, for instance while Bluetooth is off, and that null is
        // passed on to the caller unchanged, not turned into an empty set.
        Set<BluetoothDevice> bondeds = mAdapter.getBondedDevices();
        Set<BluetoothDeviceEx> newBondeds = null;
        if (bondeds != null) {
            // The HashSet relies on BluetoothDeviceEx passing equals and hashCode through, so each
            // bonded device appears once.
            newBondeds = new HashSet<BluetoothDeviceEx>();
            for (Iterator<BluetoothDevice> iterator = bondeds.iterator(); iterator.hasNext();) {
                newBondeds.add(new BluetoothDeviceEx(iterator.next()));
            }
        }
        return newBondeds;
    }
    /**
     * Starts the device discovery.
     *
     * @return
     */
    public boolean startDiscovery() {
        return mAdapter.startDiscovery();
    }
    /**
     * Returns true, if it is discovering.
     *
     * @return
     */
    public boolean isDiscovering() {
        return mAdapter.isDiscovering();
    }
    /**
     * Get the bluetooth device name.
     *
     * @return
     */
    public String getName() {
        return mAdapter.getName();
    }
    /**
     * Returns true, if the bluetooth is enabled.
     *
     * @return
     */
    public boolean isEnabled() {
        return mAdapter.isEnabled();
    }
}
