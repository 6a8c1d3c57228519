/*
 * Thin pass-through around a platform BluetoothSocket. Each method forwards to the wrapped socket
 * and lets its IOException through, and the remote device is handed out wrapped in
 * BluetoothDeviceEx.
 */
package com.velnenor.xperialink.common.wrapper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wrapper class of BluetoothSocket.
 *
 */
public class BluetoothSocketEx {
    private BluetoothSocket mSocket;

    /**
     * Constructor
     *
     * @param socket
     */
    public BluetoothSocketEx(BluetoothSocket socket) {
        // Null is not rejected here; every method would then throw.
        mSocket = socket;
    }
    /**
     * Connect to the remote device, blocking until connected or failed.
     *
     * @throws IOException
     */
    public void connect() throws IOException {
        mSocket.connect();
    }
    /**
     * Get the input stream of the socket.
     *
     * @return
     * @throws IOException
     */
    public InputStream getInputStream() throws IOException {
        return mSocket.getInputStream();
    }
    /**
     * Get the output stream of the socket.
     *
     * @return
     * @throws IOException
     */
    public OutputStream getOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }
    /**
     * Close the socket.
     *
     * @throws IOException
     */
    public void close() throws IOException {
        // On the platform socket, close also aborts a connect blocked in another thread.
        mSocket.close();
    }
    /**
     * Get the remote device of the socket.
     *
     * @return the remote device, or null if the socket has none.
     */
    public BluetoothDeviceEx getRemoteDevice() {
        // A new wrapper is made on each call, so two calls give different BluetoothDeviceEx
        // objects for the same device.
        BluetoothDevice device = mSocket.getRemoteDevice();
        return (null != device) ? new BluetoothDeviceEx(device) : null;
    }
}
