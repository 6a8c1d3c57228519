package com.velnenor.xperialink.common.wrapper;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.io.IOException;
import java.util.UUID;

/**
 * Wrapper class of BluetoothDevice.
 *
 */
public class BluetoothDeviceEx {
    private BluetoothDevice mDevice;

    /**
     * Constructor
     *
     * @param device
     */
    public BluetoothDeviceEx(BluetoothDevice device) {
        // Null is not rejected here; every method except the constructor would then throw.
        mDevice = device;
    }
    /**
     * Creates the socket to service record
     *
     * @param uuid
     * @return
     * @throws IOException
     */
    public BluetoothSocketEx createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return new BluetoothSocketEx(mDevice.createInsecureRfcommSocketToServiceRecord(uuid));
    }
    /**
     * Creates the rfcomm socket to service record.
     *
     * @param uuid
     * @return
     * @throws IOException
     */
    public BluetoothSocketEx createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return new BluetoothSocketEx(mDevice.createRfcommSocketToServiceRecord(uuid));
    }
    /**
     * Get the bluetooth device hardware address.
     *
     * @return
     */
    public String getAddress() {
        return mDevice.getAddress();
    }
    /**
     * Get the bluetooth device.
     *
     * @return
     */
    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }
    /**
     * Start to fetch the uuids from sdp.
     *
     * @return
     */
    public boolean fetchUuidsWithSdp() {
        return mDevice.fetchUuidsWithSdp();
    }
    /**
     * Returns the bonded state.
     *
     * @return
     */
    public int getBondState() {
        return mDevice.getBondState();
    }
    /**
     * Returns the uuids.
     *
     * @return
     */
    public ParcelUuid[] getUuids() {
        return mDevice.getUuids();
    }
    
    @Override
    public String toString() {
        return mDevice.toString();
    }
    
    /**
     * Override Object#equals.
     */
    @Override
    public boolean equals(Object o) 
    {
        // Two wrappers are equal when they wrap equal BluetoothDevice objects, so wrappers made
        // separately for one device compare equal.
        return (this == o) ? true : (!(o instanceof BluetoothDeviceEx)) ? false : mDevice.equals(((BluetoothDeviceEx)o).getBluetoothDevice());
    }
    
    /**
     * Override Object#hashCode.
     */
    @Override
    public int hashCode() 
    {
    	// Matches equals by delegating to the wrapped device, which keeps the class usable as a
    	// HashSet or HashMap key.
    	return mDevice.hashCode();
    }
}
