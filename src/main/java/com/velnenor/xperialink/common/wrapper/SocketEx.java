/*
 * Wraps a java.net.Socket so that callers connect, get the streams, close and read the peer
 * address through one object. The static factories return the shared stub when sStubSocket is
 * non-null; otherwise they return a fresh wrapper around a new unconnected socket or around the
 * given one. Each instance method forwards to the wrapped socket, so calls follow Socket's order:
 * connect before the streams, close last.
 */
package com.velnenor.xperialink.common.wrapper;

import com.velnenor.xperialink.common.XlLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Socket extension
 * <pre>
 *    Extended socket class to provide hooking mechanism
 * </pre>
 */
public class SocketEx {
    static private final String SUB_TAG = "[" + SocketEx.class.getSimpleName() + "] ";

    private Socket mSocket = null;

    static private SocketEx sStubSocket = null;

    /**
     * Constructor
     */
    SocketEx() {
        mSocket = new Socket();
    }

    /**
     * Constructor
     */
    SocketEx(Socket socket) {
        mSocket = socket;
    }

    /**
     * get SocketEx instance
     */
    static public SocketEx getSocketEx() {
        XlLog.d(SUB_TAG, "getSocketEx: " + sStubSocket);
        // While a stub is set, every caller gets that same shared instance instead of a new
        // socket.
        return sStubSocket != null ? sStubSocket : new SocketEx();
    }

    /**
     * get SocketEx instance
     */
    static public SocketEx getSocketEx(Socket socket) {
        XlLog.d(SUB_TAG, "getSocketEx: " + sStubSocket);
        // With a stub set, the passed socket is not wrapped and stays with the caller.
        return sStubSocket != null ? sStubSocket : new SocketEx(socket);
    }

    /**
     * connect
     *
     * @param remoteSocketAddr remote socket address
     * @see Socket#connect(java.net.SocketAddress)
     */
    public void connect(final InetSocketAddress remoteSocketAddr) throws IOException {
        mSocket.connect(remoteSocketAddr);
    }

    /**
     * get OutputStream
     *
     * @see Socket#getOutputStream()
     */
    public OutputStream getOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }

    /**
     * get InputStream
     *
     * @see Socket#getInputStream()
     */
    public InputStream getInputStream() throws IOException {
        return mSocket.getInputStream();
    }

    /**
     * close
     *
     * @see Socket#close()
     */
    public void close() throws IOException {
        mSocket.close();
    }

    /**
     * getRemoteIpAddress
     *
     * @return peer ip address(or null)
     */
    public String getRemoteIpAddress() {
        String remoteAddress = null;
        // Socket.getInetAddress returns null for a socket that was never connected, so this method
        // returns null then.
        InetAddress inetAddress = mSocket.getInetAddress();
        if (inetAddress != null) {
            remoteAddress = inetAddress.getHostAddress();
            XlLog.d(SUB_TAG, "getAddress: " + remoteAddress);
        }
        return remoteAddress;
    }

}
