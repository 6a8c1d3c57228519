package com.velnenor.xperialink.common.wrapper;

import android.bluetooth.BluetoothServerSocket;

import java.io.IOException;

/**
 * Wrapper class of BluetoothServerSocket.
 *
 */
public class BluetoothServerSocketEx {
    private BluetoothServerSocket mSocket;

    /**
     * Constructor
     *
     * @param socket
     */
    public BluetoothServerSocketEx(BluetoothServerSocket socket) {
        // Null is not rejected here; close and accept would then throw.
        mSocket = socket;
    }
    /**
     * Close the server socket.
     *
     * @throws IOException
     */
    public void close() throws IOException {
        mSocket.close();
    }
    /**
     * Accept an incoming connection, blocking until one is established.
     *
     * @return
     * @throws IOException
     */
    public BluetoothSocketEx accept() throws IOException {
        // Blocks the calling thread until a connection arrives or the socket is closed, so it
        // should not run on the main thread.
        return new BluetoothSocketEx(mSocket.accept());
    }
    /**
     * Accept an incoming connection, blocking until one is established or the timeout expires.
     *
     * @param timeoutMillis
     * @return
     * @throws IOException
     */
    public BluetoothSocketEx accept(int timeoutMillis) throws IOException {
        // On timeout the platform throws IOException; no wrapper is returned.
        return new BluetoothSocketEx(mSocket.accept(timeoutMillis));
    }
}
