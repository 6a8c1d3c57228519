/*
 * Server side of the link. waitForConnect opens a listening socket on the fixed port, waits up to
 * the timeout for one peer and fills the inherited streams. close may run on another thread to
 * abort the wait: it sets a closed flag and closes the listening socket. waitForConnect checks
 * that flag right after publishing its socket, so a close that ran earlier is not lost. Failures
 * map to TIMEDOUT, PORT_NUMBER_ALREADY_USED or IO_ERROR.
 */
package com.velnenor.xperialink.common.wifi;

import android.content.Context;

import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.wrapper.ServerSocketEx;

import java.io.IOException;
import java.io.InterruptedIOException;

public class WifiServer extends WifiBase {

    private static final String SUB_TAG = "[" + WifiServer.class.getSimpleName() + "]";
    /**
     * When non-null, getWifiServer returns it and skips the port check.
     */
    private static WifiServer sStubServer = null;
    /**
     * Volatile so that a close on another thread sees the socket that waitForConnect published.
     */
    private volatile ServerSocketEx mServerSocket = null;
    /** Set by close(), so that a waitForConnect that opens its socket afterwards gives up. */
    private volatile boolean mClosed = false;
    private int mPortNumber = -1;

    protected WifiServer(Context context, int portNumber) {
        super(context);
        XlLog.d(SUB_TAG, "Constructor");
        mPortNumber = portNumber;
        mContext = context;
    }

    public static WifiServer getWifiServer(Context context, int portNumber) {
        XlLog.d(SUB_TAG, "getWifiServer");
        WifiServer wifiServer = null;
        if (sStubServer != null) {
            XlLog.d(SUB_TAG, "getWifiServer using stub: " + sStubServer);
            wifiServer = sStubServer;
        } else {
            // Port 0 and negative ports are rejected with an exception, whereas the client factory
            // returns null and accepts port 0.
            if (portNumber <= 0) {
                throw new IllegalArgumentException("Invalid parameter.");
            }
            wifiServer = new WifiServer(context, portNumber);
        }

        return wifiServer;
    }

    public int waitForConnect(int timeout) {
        XlLog.d(SUB_TAG, "waitForConnect mPortNumber:" + mPortNumber);
        int resultCode;
        try {
            ServerSocketEx serverSocket = ServerSocketEx.getServerSocketEx(mPortNumber);
            // Publishing before the flag check closes the race: close either sees this socket and
            // closes it, or has already set mClosed and the check below sees it.
            mServerSocket = serverSocket;
            if (mClosed) {
                close();
                return CANCELED;
            }
            // The timeout applies to accept below; a close during accept ends the wait through one
            // of the catches.
            serverSocket.setSoTimeOut(timeout);
            mSocket = serverSocket.accept();

            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();


            resultCode = SUCCEEDED;
        } catch (InterruptedIOException e) {
            XlLog.w("InterruptedIOException: " + e.toString());
            XlLog.d(SUB_TAG, "failed to waitForConnect");
            resultCode = TIMEDOUT;
        } catch (IOException e) {
            XlLog.w("IOException: " + e.toString());
            XlLog.d(SUB_TAG, "failed to waitForConnect");
            // A substring match on the message: for example, a bind failure whose message contains
            // the EADDRINUSE text yields PORT_NUMBER_ALREADY_USED, and any other message yields
            // IO_ERROR.
            if (e.getMessage().contains(IOEXCEPTION_EADDRINUSE_MSG)) {
                resultCode = PORT_NUMBER_ALREADY_USED;
            } else {
                resultCode = IO_ERROR;
            }
        }

        return resultCode;
    }

    @Override
    public void close() {
        XlLog.d(SUB_TAG, "close");
        // Set first, so a waitForConnect that has not yet published its socket cancels itself.
        mClosed = true;
        // The volatile field is read once into a local so it cannot change between the null check
        // and close.
        ServerSocketEx serverSocket = mServerSocket;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                XlLog.d(SUB_TAG, "failed to close ServerSocket");
            }
            mServerSocket = null;
        }

        // The accepted socket and its streams are then closed by the base class.
        super.close();
    }


    /**
     * Valid only after a successful waitForConnect, because mSocket is null before that and after
     * close.
     */
    public String getRemoteIpAddress() {
        return mSocket.getRemoteIpAddress();
    }

}
