package com.velnenor.xperialink.common.wrapper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.velnenor.xperialink.common.XlLog;

import java.util.ArrayList;
import java.util.List;

public class BluetoothPanProfileEx {
    private static BluetoothPanProfileEx sStubBtPanProfile = null;
    public static final String SUB_TAG = "[BluetoothPanProfileEx] ";
    /**
     * Set and cleared only by PanServiceListener; stays null until the asynchronous proxy
     * connection finishes.
     */
    private BluetoothPan mService;
    private BluetoothAdapterEx mAdapter;

    private final class PanServiceListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            XlLog.d(SUB_TAG, "PanServiceListener service connected");
            // Runs after the constructor has returned, so calls made right after getInstance see
            // no service yet.
            mService = (BluetoothPan) proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            XlLog.d(SUB_TAG, "PanServiceListener service disconnected");
            mService = null;
        }
    }

    /**
     * The binding is asynchronous: the proxy is only usable once onServiceConnected has stored it.
     */
    BluetoothPanProfileEx(Context context) {
        XlLog.d(SUB_TAG, "BluetoothPanProfileEx: stub = " + sStubBtPanProfile);
        mAdapter = BluetoothAdapterEx.getBluetoothAdapter();
        // The boolean result is ignored; if binding fails mService stays null and every call
        // returns its default.
        mAdapter.getProfileProxy(context, new PanServiceListener(), BluetoothProfile.PAN);
    }

    /**
     * Gets an instance of this class
     * 
     * @param context the context
     * @return an instance of this class
     */
    public static BluetoothPanProfileEx getInstance(Context context) {
        return (sStubBtPanProfile != null) ? sStubBtPanProfile : new BluetoothPanProfileEx(context);
    }

    /**
     * check if BluetoothDevice has Bluetooth tethering on
     * 
     * @return true if BluetoothDevice has Bluetooth tethering on
     */
    public boolean isTetheringOn() {
        if (mService == null) {
            // With no proxy bound this returns false, so "not connected yet" and "tethering off"
            // cannot be told apart.
            return false;
        }
        return mService.isTetheringOn();
    }

    /**
     * Controls the bluetooth tethering state of this device
     * 
     * @param value true tethering should be enabled, false if it should be disabled
     */
    public void setBluetoothTethering(boolean value) {
        // Without a bound proxy the request is silently dropped.
        if (null != mService) {
            mService.setBluetoothTethering(value);
        }
    }

    /**
     * Initiate connection to a profile of the remote Bluetooth device.
     * @param device remote device to which client wants to connect.
     * @return true, if the connection initialization succeeds. Else return false.
     */
    public boolean connect(BluetoothDeviceEx device) {
        if (mService == null) {
            return false;
        }
        return mService.connect(device.getBluetoothDevice());
    }

    /**
     * Get the list of connected devices.
     * @return the list of devices.
     */
    public List<BluetoothDeviceEx> getConnectedDevices() {
        // Always returns a list, empty while no proxy is bound.
        List<BluetoothDeviceEx> listEx = new ArrayList<BluetoothDeviceEx>(0);
        if (mService != null) {
            List<BluetoothDevice> list = mService.getConnectedDevices();
            for (BluetoothDevice bluetoothDevice : list) {
                listEx.add(new BluetoothDeviceEx(bluetoothDevice));
            }
        }
        return listEx;
    }

    /**
     * Get connection state of device for this profile.
     * @param device remote bluetooth device.
     */
    public int getConnectionState(BluetoothDeviceEx device) {
        if (mService == null) {
            // Returns 0 while no proxy is bound, which is the value of
            // BluetoothProfile.STATE_DISCONNECTED.
            return 0;
        }
        return mService.getConnectionState(device.getBluetoothDevice());
    }

    /**
     * Disconnect this profile for given device.
     * @param device remote device.
     * @return true, if the disconnection succeeds. Else return false.
     */
    public boolean disconnect(BluetoothDeviceEx device) {
        if (mService == null) {
            return false;
        }
        return mService.disconnect(device.getBluetoothDevice());
    }

    /**
     * close the connection of the proxy object
     */
    public void closeProfileProxy() {
        XlLog.d(SUB_TAG,"closeProfileProxy : " + mService);
        if (mService != null) {
            try {
                // mService is cleared only if the close call does not throw; after a failure a
                // later call will try to close it again.
                mAdapter.closeProfileProxy(BluetoothProfile.PAN, mService);
                mService = null;
            } catch (Exception e) {
                XlLog.d(SUB_TAG,"PAN profile close failed");
            }
        }
    }
}
