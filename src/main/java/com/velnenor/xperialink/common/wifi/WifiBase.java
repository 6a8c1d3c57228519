/*
 * Shared base for one socket connection that keeps the socket and its two streams for subclasses
 * to fill in. A subclass opens the socket and sets the streams, and callers then read and write
 * through the getters. close tears down the input stream, then the output stream, then the socket,
 * each under its own lock and each set to null afterwards, so repeated or overlapping close calls
 * close each object at most once. isConnected only checks that all three are non-null; it does not
 * probe the peer.
 */
package com.velnenor.xperialink.common.wifi;

import android.content.Context;

import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.wrapper.SocketEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class WifiBase {
    private static final String SUB_TAG = "[" + WifiBase.class.getSimpleName() + "] ";

    /**
     * Result codes that the subclass connect and wait methods return. They start at 1, so 0 is
     * never a result.
     */
    public static final int SUCCEEDED = 1;
    public static final int TIMEDOUT = 2;
    public static final int NOT_AVAILABLE = 3;
    public static final int IO_ERROR = 4;
    public static final int CANCELED = 5;
    public static final int PORT_NUMBER_ALREADY_USED = 6;

    /**
     * Matched as a substring of an IOException message to report PORT_NUMBER_ALREADY_USED.
     */
    public static final String IOEXCEPTION_EADDRINUSE_MSG = "listen failed: EADDRINUSE (Address already in use)";

    protected Context mContext = null;
    protected SocketEx mSocket = null;
    protected InputStream mInputStream = null;
    protected OutputStream mOutputStream = null;

    /**
     * One lock per resource lets each close step run on its own; these locks guard only the close
     * path.
     */
    private Object mInputStreamCloseLock = new Object();
    private Object mOutputStreamCloseLock = new Object();
    private Object mSocketCloseLock = new Object();

    WifiBase(Context context) {
        mContext = context;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void close() {
        XlLog.d(SUB_TAG, "close");
        /* closing InputStream */
        synchronized (mInputStreamCloseLock) {
            // A null stream means an earlier close already ran, so a second close skips it.
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    XlLog.d(SUB_TAG, "failed to close input stream", e);
                }
                // The stream is set to null even if close threw, so the failed stream is never
                // retried and isConnected turns false.
                mInputStream = null;
            }
        }
        /* closing OutputStream */
        synchronized (mOutputStreamCloseLock) {
            if (mOutputStream != null) {
                try {
                    mOutputStream.close();
                } catch (IOException e) {
                    XlLog.d(SUB_TAG, "failed to close output stream", e);
                }
                mOutputStream = null;
            }
        }
        /* closing Socket */
        synchronized (mSocketCloseLock) {
            // The socket is closed last, after both of its streams.
            if (mSocket != null) {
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

    public boolean isConnected() {
        boolean connected = false;

        // True only while all three are set; a failed connect or any close makes it false.
        if (mSocket != null && mInputStream != null && mOutputStream != null) {
            connected = true;
        }

        XlLog.d(SUB_TAG, "isConnected: " + connected);
        return connected;
    }
}
