/*
 * Holds the Bluetooth adapter, socket and streams shared by client and server connections, plus
 * the result codes their connect methods return. open() must run first: it succeeds at once when
 * the adapter is on and fails with NOT_AVAILABLE when it is off and auto-enable is unset.
 * Otherwise it asks the adapter to turn on and blocks on this object for up to 10 seconds, until
 * the inner receiver sees the ON state and calls notifyAll. Subclasses fill mSocket, mInputStream
 * and mOutputStream after connecting; isConnected checks that all three are set, and close
 * releases them under a lock shared by every instance.
 */
package com.velnenor.xperialink.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.xperialink.common.wrapper.BluetoothAdapterEx;
import com.velnenor.xperialink.common.wrapper.BluetoothDeviceEx;
import com.velnenor.xperialink.common.wrapper.BluetoothSocketEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * BluetoothBase defines Bluetooth socket operations
 * that should be used
 * commonly both for Client and Server.
 */
public abstract class BluetoothBase {
    /** Prefix of tag. */
    private static final String SUB_TAG = "[" + BluetoothBase.class.getSimpleName() + "] ";
    /**
     * Connection has been established successfully.
     */
    public static final int SUCCEEDED       = 1;
    /**
     * Connection has been failed due to time out.
     */
    public static final int TIMEDOUT        = 2;
    /**
     * Connection has been failed due to that Bluetooth
     * is not available.
     */
    public static final int NOT_AVAILABLE   = 3;
    /**
     * Connection has been failed due to Bluetooth I/O error.
     */
    public static final int IO_ERROR        = 4;
    /**
     * Connection has been canceled before establishing it.
     */
    public static final int CANCELED        = 5;

    /**
     * Milliseconds open() waits for the adapter to report ON, so at most 10 seconds.
     */
    private static final int BT_ENABLE_PENDING_TIMEOUT = 10000;

    /**
     * Static, so close() calls are serialized across all instances, not only within one
     * connection.
     */
    private static Object sBluetoothCloseLock = new Object();
    private Context mContext = null;
    /**
     * UUID for remote device to connect to.
     */
    protected UUID mUuid = null;
    /**
     * Object for main Bluetooth operations.
     */
    protected BluetoothAdapterEx mAdapter = null;
    /**
     * Off by default: open() then fails immediately with NOT_AVAILABLE while the adapter is off,
     * unless setAutoEnable(true) was called before connecting.
     */
    private boolean mAutoEnable = false;
    /**
     * Flag that indicates whether Bluetooth has not yet been enabled.
     * This flag should be set true in case
     * open() methods would start turning on Bluetooth.
     */
    private boolean mIsPendingEnableBt = false;
    /**
     * After a connection has been established, an object to read data
     * from the connected remote device
     * can be retrieved through this data member.
     */
    protected InputStream mInputStream = null;
    /**
     * After a connection has been established, an object to write data
     * to the connected remote device
     * can be retrieved through this data member.
     */
    protected OutputStream mOutputStream = null;
    /**
     * Socket object for data communication with
     * remote Bluetooth device.
     */
    protected BluetoothSocketEx mSocket = null;

    /**
     * Constructor for BluetoothBase class.
     *
     * @param uuid UUID for remote device to connect to.
     * @param context The operation context.
     */
    BluetoothBase(UUID uuid, Context context) {
        mUuid = uuid;
        mContext = context;
        // isEnabled and getLocalDeviceAddress check this for null and then report false or null.
        mAdapter = BluetoothAdapterEx.getBluetoothAdapter();
    }

    /**
     * Get the input stream for connecting target device.
     * This method is called after the connection is completed by
     * the wait for connect or connect.
     *
     * @return the input stream object. Null is returned when the connection is not established.
     */
    public InputStream getInputStream() {
        return mInputStream;
    }

    /**
     * Get the output stream for connecting target device.
     * This method is called after the connection is completed by
     * the wait for connect or connect.
     *
     * @return the output stream object. Null is returned when the connection is not established.
     */
    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    /**
     *  Returns the device address of the remote device.
     *
     * @return the device address string. Null is returned when the connection is not established.
     */
    public String getRemoteDeviceAddress() {
        XlLog.d(SUB_TAG, "getRemoteDeviceAddress");

        String remoteDevice = null;
        BluetoothDeviceEx device = null;

        // Null when no socket exists, for example after close(), or when the socket reports no
        // remote device.
        if (null != mSocket) {
            device = mSocket.getRemoteDevice();
            if (null != device) {
                remoteDevice = device.getAddress();
            }
        }

        return remoteDevice;
    }

    /**
     * Tell whether Bluetooth service is available in this device or not.
     *
     * @return true : available false : not available
     */
    public boolean isEnabled() {
        boolean result = false;
        // A null adapter counts as disabled, which sends open() down its not-enabled path.
        if (mAdapter != null) {
            result = mAdapter.isEnabled();
        }
        return result;
    }

    /**
     * Get the local device address.
     * This method is called after the local BD address
     * is generated in the local device.
     */
    public String getLocalDeviceAddress() {
        String result = null;
        if (mAdapter != null) {
            // Reads the address from the adapter wrapper; the result is null only when there is no
            // adapter.
            result = mAdapter.getAddress();
        }
        return result;
    }

    /**
     * Prepare Bluetooth for a connection.
     * Check whether Bluetooth service is available in this device or not.
     *
     * @return status of progress
     */
    protected int open() {
        // Returns only SUCCEEDED or NOT_AVAILABLE; a wait that runs out is reported as
        // NOT_AVAILABLE, not TIMEDOUT.
        int result = SUCCEEDED;
        if (!isEnabled()) {
            if (!mAutoEnable) {
                result = NOT_AVAILABLE;
            } else {
                XlLog.d(SUB_TAG, "bluetooth is automatically enabled");

                // A false return skips the wait and reports NOT_AVAILABLE; on true, the switch to
                // ON is awaited through the broadcast registered below.
                if (!mAdapter.enable()) {
                    XlLog.w("fail to enable BT adapter");
                    result = NOT_AVAILABLE;
                } else {
                    // The receiver must be registered before wait() is entered, because only its
                    // notifyAll can end the wait early.
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
                    BluetoothStateReceiver btReceiver = new BluetoothStateReceiver();
                    mContext.registerReceiver(btReceiver, intentFilter);

                    synchronized (this) {
                        try {
                            XlLog.d(SUB_TAG, "waiting for bluetooth enabled...");
                            // Set while holding this object's monitor; the receiver only calls
                            // notifyAll while this flag is true, and then clears it.
                            mIsPendingEnableBt = true;
                            // Returns on notifyAll, after 10 seconds or on a spurious wakeup; the
                            // adapter state is checked again afterwards, so every case is judged
                            // the same way.
                            wait(BT_ENABLE_PENDING_TIMEOUT);
                        } catch (InterruptedException e) {
                            // An interrupt ends the wait early and falls through to the same state
                            // check as a timeout.
                            XlLog.d(SUB_TAG, "interrupted connection establishment", e);
                        }
                    }
                    // Each open() call removes the receiver it added, whatever ended the wait, and
                    // clears the pending flag.
                    mContext.unregisterReceiver(btReceiver);
                    mIsPendingEnableBt = false;

                    if (!isEnabled()) {
                        XlLog.w("BT is not available");
                    }

                    // The adapter must be on at this point, whether the wait ended by
                    // notification, timeout or interrupt.
                    if (!isEnabled()) {
                        result = NOT_AVAILABLE;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Close the connection.
     * This method closes the InputStream/OutputStream and Socket.
     *
     */
    public void close() {
        XlLog.d(SUB_TAG, "close");
        // Streams are closed before the socket, each failure is only logged, and every field is
        // set to null, so close() can be called repeatedly and isConnected then returns false.
        synchronized (sBluetoothCloseLock) {
            if (null != mInputStream) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    XlLog.d(SUB_TAG, "failed to close input stream", e);
                }
                mInputStream = null;
            }
            if (null != mOutputStream) {
                try {
                    mOutputStream.close();
                } catch (IOException e) {
                    XlLog.d(SUB_TAG, "failed to close output stream", e);
                }
                mOutputStream = null;
            }

            if (null != mSocket) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    XlLog.d(SUB_TAG, "failed to close socket", e);
                }
                mSocket = null;
            }
        }

        XlLog.d(SUB_TAG, "close: exiting...");
    }

    /**
     * Check whether the BT connection to the target is established and alive.
     * If the InputStream/OutputStream and Socket have been generated,
     * the connection is alive.
     *
     * @return true : connection is alive. false : connection is dead
     */
    public boolean isConnected() {
        // Based only on the three fields being non-null; no I/O is done, so the state of the link
        // itself is not checked.
        boolean isAlive = (null != mSocket
                && null != mInputStream
                && null != mOutputStream);
        XlLog.d(SUB_TAG, "isConnected: " + isAlive);
        return isAlive;
    }

    /**
     * Set the Bluetooth auto enable feature.
     *
     * @param autoEnable true : set auto enable Flag to ON false : set auto enable Flag to OFF
     */
    public void setAutoEnable(boolean autoEnable) {
        // Read only by open(), so it must be set before a connect or wait call to take effect.
        mAutoEnable = autoEnable;
    }

    /**
     * Disable bluetooth service.
     */
    public void disable() {
        // Turns the adapter off; later connections then need auto-enable, or the adapter switched
        // on again, to get past open().
        mAdapter.disable();
    }

    /**
     * An inner, non-static class, so it can read the pending flag and notify the outer instance
     * that open() is waiting on.
     */
    class BluetoothStateReceiver extends BroadcastReceiver {
        public BluetoothStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "onReceive in : " + action);

            // The action string must match the one added to the filter in open().
            if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                // 10 is STATE_OFF, 12 is STATE_ON
                final int state = intent.getIntExtra(
                        "android.bluetooth.adapter.extra.STATE", 10);
                XlLog.d(SUB_TAG, "changed state to " + state);

                // Only the ON state matters; other states, and ON while no open() is waiting, are
                // ignored.
                if (state == 12) {
                    if (mIsPendingEnableBt) {
                        XlLog.d(SUB_TAG, "bluetooth has been just enabled");
                        // Cleared before notifying, so a later ON broadcast does not notify again.
                        mIsPendingEnableBt = false;
                        // Locks the outer instance, the same monitor open() waits on; notifyAll
                        // requires that monitor to be held.
                        synchronized (BluetoothBase.this) {
                            BluetoothBase.this.notifyAll();
                        }
                    }
                }
            }
            XlLog.d(SUB_TAG, "onReceive out : " + action);
        }
    }
}
