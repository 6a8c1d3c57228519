/*
 * Accepts one incoming RFCOMM connection for a service name and UUID, filling the socket and
 * streams inherited from BluetoothBase. waitForConnect runs open() so the adapter is on, listens
 * with a new server socket, and blocks in accept until a peer connects, the timeout passes or the
 * socket is closed. A close() from another thread sets mIsClosed before closing the server socket,
 * which lets the blocked waitForConnect report CANCELED instead of IO_ERROR. getBluetoothServer
 * returns the stub server when one is set.
 */
package com.velnenor.xperialink.common;

import android.content.Context;

import com.velnenor.xperialink.common.wrapper.BluetoothServerSocketEx;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bluetooth server class that provides a way to open a Bluetooth
 * connection to the target UUID and handle input/output streams.
 * This class is provided for "ACCEPTOR".
 * In "Initiate" mode, BluetoothClient class should be used instead of this class.
 * Server socket closing method also differs from the client one.
 * The range of timeout is limited by OS either, so not supports specified timeout.
 *
 */
public class BluetoothServer extends BluetoothBase {
    private static final String SUB_TAG = "[BluetoothServer] ";
    /**
     * Instance of BluetoothServer.
     */
    private static BluetoothServer sStubServer = null;
    /**
     * Service name for service discovery attach.
     */
    private String mServiceName = null;
    /**
     * Server socket object for data communication.
     */
    private BluetoothServerSocketEx mServerSocket = null;
    /**
     * true when the server socket is closed.
     */
    private AtomicBoolean mIsClosed = new AtomicBoolean(false);
    /**
     * The operation context.
     */
    private Context mContext = null;
    /**
     * The object to lock when closing the server socket.
     */
    private Object mServerSocketCloseLock = new Object();

    /**
     * Constructor for BluetoothServer class.
     *
     * @param serviceName Service name for service discovery attach.
     * @param uuid UUID for the service record.
     * @param context The operation context.
     */
    public BluetoothServer(String serviceName, UUID uuid, Context context) {
        super(uuid, context);
        XlLog.d(SUB_TAG, "Constructor");
        mServiceName = serviceName;
        mContext = context;
    }

    /**
     * get BluetoothServer instance. This method returns the stub instance if set,
     * otherwise creates a new instance.
     *
     * @param serviceName Service name for service discovery attach.
     * @param uuid UUID for the service record.
     * @param context The operation context.
     * @return The BluetoothServer object.
     */
    public static BluetoothServer getBluetoothServer(String serviceName, UUID uuid,
                                                     Context context) {
        XlLog.d(SUB_TAG, "getBluetoothServer: " + serviceName + " by " + uuid);

        if (null != sStubServer) {
            XlLog.i(SUB_TAG, "getBluetoothServer: using stub: " + sStubServer);
            // The stub is returned whatever the arguments are.
            return sStubServer;
        }

        return new BluetoothServer(serviceName, uuid, context);
    }

    /**
     * Try to wait for a connection to the target device using target UUID.
     * This method is a blocking thread and returns only after
     * successful connection or exception has occurred.
     * In case the timeout is -1, wait the result until completed
     * if not, wait the limited time in the parameter.
     * The range of timeout is limited by OS.
     *
     * @param timeout Wait for connect timeout.
     * @return SUCCEEDED in case the connection is succeeded, otherwise failed
     */
    public int waitForConnect(int timeout) {
        // Returns SUCCEEDED, NOT_AVAILABLE, CANCELED or IO_ERROR.
        int result = SUCCEEDED;
        XlLog.d(SUB_TAG,
                "waitForConnect: " + mServiceName + " by " + mUuid + " with "
                        + timeout + " timeout");

        // An existing connection counts as success without listening again.
        if (isConnected()) {
            XlLog.d(SUB_TAG, "already connected to: " + getRemoteDeviceAddress());
        } else {

            if (SUCCEEDED == open()) {
                try {
                    // Reset before listening, so a close() from an earlier wait does not make this
                    // wait look cancelled.
                    mIsClosed.set(false);
                    /* server socket */
                    mServerSocket = mAdapter.listenUsingInsecureRfcommWithServiceRecord(mServiceName,
                                    mUuid);

                    /* blocking thread for handling connection */
                    mSocket = mServerSocket.accept(timeout);
                    /* output stream */
                    mOutputStream = mSocket.getOutputStream();
                    /* input stream */
                    mInputStream = mSocket.getInputStream();

                } catch (IOException e) {
                    // Read before close(), because close() itself sets mIsClosed whenever a server
                    // socket exists and would make every error look like a cancel.
                    final boolean canceled = mIsClosed.get();
                    close();

                    XlLog.w("IOException: " + e.toString());
                    // A cancel is returned quietly; only a real I/O error is logged at error level
                    // and shown as a notification.
                    if (canceled) {
                        result = CANCELED;
                    } else {
                        result = IO_ERROR;
                        XlLog.e(SUB_TAG, "failed to waitForConnect: ", e);
                        XperiaLinkUtility.showBlueToothExceptionNotification(mContext,
                                1, e.getMessage());
                    }
                    // Returns early, so the connected log below runs only after a successful
                    // accept.
                    return result;
                }

                XlLog.d(SUB_TAG, "connected to a remote device: "
                        + getRemoteDeviceAddress());
            } else {
                XlLog.e(SUB_TAG, "bluetooth is not enabled.");
                result = NOT_AVAILABLE;
            }
        }
        return result;
    }

    /**
     * Closes the connection streams and socket through the base class first, then the listening
     * socket under its own lock.
     */
    @Override
    public void close() {
        XlLog.d(SUB_TAG, "close");

        super.close();

        // This lock belongs to the instance, unlike the base class lock, which all instances
        // share.
        synchronized (mServerSocketCloseLock) {
            if (null != mServerSocket) {
                // Set before closing, so the IOException raised in a blocked accept is classified
                // as CANCELED.
                mIsClosed.set(true);
                try {
                    mServerSocket.close();
                } catch (IOException e) {
                    XlLog.d(SUB_TAG, "failed to close ServerSocket", e);
                }
                // Set to null, so a second close() neither closes it again nor sets the flag.
                mServerSocket = null;
            }
        }

        XlLog.d(SUB_TAG, "close: exiting...");
    }
}
