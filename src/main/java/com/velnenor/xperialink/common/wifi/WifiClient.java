/*
 * Client side of the link. The constructor builds the remote address once, and connect then opens
 * a socket to it and fills the inherited streams. getWifiClient returns a shared stub instance
 * when one is set; otherwise it returns a new client, or null when the address is null or the port
 * is negative. connect returns SUCCEEDED, or NOT_AVAILABLE after closing everything on any
 * failure.
 */
package com.velnenor.xperialink.common.wifi;

import android.content.Context;

import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.wrapper.SocketEx;

import java.net.InetSocketAddress;

public class WifiClient extends WifiBase {

    private static final String SUB_TAG = "[" + WifiClient.class.getSimpleName() + "] ";
    /**
     * When non-null, every getWifiClient call returns this same instance and ignores its
     * arguments.
     */
    private static WifiClient sStubClient = null;
    private InetSocketAddress mRemoteAddress = null;

    WifiClient(Context context, String remoteIpAddr, int portNumber) {
        super(context);
        XlLog.d(SUB_TAG, "Constructor");
        mContext = context;
        try {
            // InetSocketAddress tries to resolve the host here; an unresolvable host is marked
            // unresolved instead of throwing, but a port above 65535 throws
            // IllegalArgumentException.
            mRemoteAddress = new InetSocketAddress(remoteIpAddr, portNumber);
        } catch (SecurityException e) {
            throw new RuntimeException("invalid security operation", e);
        }
    }

    public static WifiClient getWifiClient(Context context, String remoteIpAddr, int portNumber) {
        XlLog.d(SUB_TAG, "getWifiClient ipAddr:" + remoteIpAddr + " portNumber:" + portNumber);
        WifiClient wifiClient = null;
        if (sStubClient != null) {
            wifiClient = sStubClient;
        } else {
            // Only negative ports are refused here, so port 0 still creates a client.
            if (remoteIpAddr == null || portNumber < 0) {
                wifiClient = null;
            } else {
                wifiClient = new WifiClient(context, remoteIpAddr, portNumber);
            }
        }
        return wifiClient;
    }

    public int connect() {
        XlLog.d(SUB_TAG, "connect");
        int result = NOT_AVAILABLE;

        // connect to remote
        if (mRemoteAddress == null) {
            XlLog.d(SUB_TAG, "can not get remote socket addr");
        } else {
            try {
                // A fresh socket is taken on each connect and replaces any earlier reference.
                mSocket = SocketEx.getSocketEx();
                mSocket.connect(mRemoteAddress);

                mOutputStream = mSocket.getOutputStream();
                mInputStream = mSocket.getInputStream();

                result = SUCCEEDED;
            } catch (Exception e) {
                XlLog.d(SUB_TAG, "Exception : " + e);
                close();
            } catch (AssertionError e) {
                XlLog.d(SUB_TAG, "AssertionError : " + e);
                close();
            }
        }
        return result;
    }
}
