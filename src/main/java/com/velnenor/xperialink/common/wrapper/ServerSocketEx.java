package com.velnenor.xperialink.common.wrapper;

import com.velnenor.xperialink.common.XlLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;

/**
 * Wrapper class of ServerSocket.
 * 
 */
public class ServerSocketEx {
    private static final String SUB_TAG = "[" + ServerSocketEx.class.getSimpleName() + "] ";
    /**
     * Test hook; when set, the port argument is ignored and the same socket is returned to every
     * caller.
     */
    private static ServerSocketEx sStubSocket = null;

    private ServerSocket mServerSocket;

    /**
     * Constructor
     * 
     * @param mPort
     * @throws IOException
     */
    ServerSocketEx(int mPort) throws IOException {
        // Binds straight away; a port that is already in use makes construction throw, and port 0
        // picks any free port.
        mServerSocket = new ServerSocket(mPort);
    }

    /**
     * Create the ServerSocketEx instance.
     * 
     * @param mPort
     * @return
     * @throws IOException
     */
    public static ServerSocketEx getServerSocketEx(int mPort) throws IOException {
        XlLog.d(SUB_TAG, "getSocketEx stub : " + sStubSocket);
        return (sStubSocket != null) ? sStubSocket : new ServerSocketEx(mPort);
    }

    /**
     * Accept a connection and wrap it in a SocketEx.
     * 
     * @return
     * @throws IOException
     */
    public SocketEx accept() throws IOException {
        // Blocks until a client connects, or until the timeout set with setSoTimeOut passes, which
        // throws SocketTimeoutException.
        return new SocketEx(mServerSocket.accept());
    }

    /**
     * Close the server socket.
     * 
     * @throws IOException
     */
    public void close() throws IOException {
        mServerSocket.close();
    }

    /**
     * Set the timeout.
     * 
     * @param timeout
     * @throws SocketException
     */
    public void setSoTimeOut(int timeout) throws SocketException {
        // Only affects accept calls made after this; 0 means wait forever.
        mServerSocket.setSoTimeout(timeout);
    }
}
