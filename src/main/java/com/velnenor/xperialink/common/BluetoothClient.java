/*
 * Opens an outgoing RFCOMM connection from this device to a given address and service UUID,
 * filling the socket and streams inherited from BluetoothBase. All three connect variants go
 * through internalConnect. It returns at once when already connected, runs open() so the adapter
 * is on, resolves the address, and then loops, creating and connecting a socket, until one attempt
 * succeeds or the attempt count runs out. Each failed attempt closes what was partly opened and
 * shows a notification before the next try. getBluetoothClient returns the stub client when one is
 * set, otherwise a new client.
 */
package com.velnenor.xperialink.common;

import android.content.Context;

import com.velnenor.xperialink.common.wrapper.BluetoothDeviceEx;

import java.io.IOException;
import java.util.UUID;

/**
 * Bluetooth client class that provides a way to open a Bluetooth connection
 * to the target UUID and handle input/output streams.
 * This class is provided for "INITIATOR".
 * In "Accept" mode, BluetoothServer class should be used instead of this class.
 * Client socket closing method differs from the server one.
 * The range of timeout is limited by OS either, so not supports specified timeout.
 *
 */
public class BluetoothClient extends BluetoothBase {
    private static final String SUB_TAG = "[BluetoothClient] ";
    /**
     * Stub instance returned instead of a new one when set.
     */
    private static BluetoothClient sStubClient = null;
    /**
     * BD address of the target device.
     */
    private String mTargetDevice = null;
    /**
     * Kept alongside the base class context for the failure notifications shown in
     * internalConnect.
     */
    private Context mContext = null;

    /**
     * Constructor for BluetoothClient class.
     *
     * @param deviceAddress BD address of the target device.
     * @param uuid UUID for remote device to connect to.
     * @param context The operation context.
     */
    BluetoothClient(String deviceAddress, UUID uuid, Context context) {
        super(uuid, context);
        XlLog.d(SUB_TAG, "Constructor");
        mTargetDevice = deviceAddress;
        mContext = context;
    }

    /**
     * get BluetoothClient instance. This method returns the stub instance if set,
     * otherwise creates a new instance.
     *
     * @param deviceAddress a BD address of the target Bluetooth device.
     * @param uuid service UUID for remote device to connect to.
     * @param context The operation context.
     * @return The BluetoothClient object.
     */
    public static BluetoothClient getBluetoothClient(String deviceAddress, UUID uuid,
                                                     Context context) {
        XlLog.d(SUB_TAG, "getBluetoothClient: to " + deviceAddress + " by " + uuid);
        // When the stub is set, the arguments are ignored and every caller gets that same
        // instance.
        return sStubClient != null ? sStubClient : new BluetoothClient(deviceAddress, uuid, context);
    }

    /**
     * Try to connect to the target device.
     * Call the internal private method for implement connect operation with up to three attempts.
     *
     * @return SUCCEEDED in case the connection is succeeded, otherwise failed
     */
    public int connect() {
        XlLog.d(SUB_TAG, "connect: to " + mTargetDevice + " by " + mUuid);
        // A count of 3 means three attempts in total, since internalConnect decrements the count
        // before comparing it.
        return internalConnect(3, false);
    }

    /**
     * Try to connect to the target device.
     * Call the internal private method for implement connect operation.
     *
     * @param retry The count of retry.
     * @return SUCCEEDED in case the connection is succeeded, otherwise failed
     */
    public int connect(int retry) {
        XlLog.d(SUB_TAG, "connect: to " + mTargetDevice + " by " + mUuid + " retry " + retry);
        // A retry value of 0 or 1 still makes exactly one attempt; values above 1 give that many
        // attempts.
        return internalConnect(retry, false);
    }

    /**
     * Try to connect to a secure connection to the target device using the target UUID.
     * This method performs the same operation as the above method.
     * The difference between both methods is the security.
     *
     * @return SUCCEEDED in case the connection is succeeded, otherwise failed
     */
    public int secureConnect() {

        XlLog.d(SUB_TAG, "secConnect: to " + mTargetDevice + " by " + mUuid);
        // A count of 0 gives a single attempt: after the first failure it drops to -1 and the loop
        // ends.
        return internalConnect(0, true);

    }

    /**
     * Returns SUCCEEDED, NOT_AVAILABLE or IO_ERROR. The count works as total attempts: with 3, a
     * failure decrements it to 2 and retries, a second failure to 1 and retries, and a third
     * failure to 0 and stops, so at most three connects are tried.
     */
    private int internalConnect(int retry, boolean isSecure) {
        int result = SUCCEEDED;
        BluetoothDeviceEx device = null;
        // An existing connection is returned as SUCCEEDED without checking that it goes to
        // mTargetDevice or uses mUuid.
        if (isConnected()) {
            XlLog.d(SUB_TAG, "already connected to: " + getRemoteDeviceAddress());
        } else {
            if (SUCCEEDED == open()) {
                /* get remote device object with its address */
                try {
                    // An address the adapter cannot parse throws IllegalArgumentException, which
                    // becomes NOT_AVAILABLE before any socket is created.
                    device = mAdapter.getRemoteDevice(mTargetDevice);
                } catch (IllegalArgumentException e) {
                    XlLog.d(SUB_TAG, "failed due to invalid remote device address");
                    return NOT_AVAILABLE;
                }
                while (true) {
                    /* cancel discovery procedure for successful connection */
                    mAdapter.cancelDiscovery();
                    try {
                        if (isSecure) {
                            // A new socket is created on every pass, because the failure path
                            // closes and clears the previous one.
                            mSocket = device.createRfcommSocketToServiceRecord(mUuid);
                        } else {
                            mSocket = device.createInsecureRfcommSocketToServiceRecord(
                                    mUuid);
                        }
                        XlLog.d(SUB_TAG, "connecting to..." + mUuid);
                        /* connect to the remote device */
                        mSocket.connect();
                        XlLog.d(SUB_TAG, "connected to: " + mUuid);
                        /* input stream */
                        mInputStream = mSocket.getInputStream();
                        /* output stream */
                        mOutputStream = mSocket.getOutputStream();
                        // Leaves the loop with result still SUCCEEDED once both streams are set,
                        // which makes isConnected return true.
                        break;
                    } catch (IOException e) {
                        // Closes and clears the socket and any stream set before the failure, so
                        // the next attempt starts from nothing and isConnected stays false.
                        close();
                        // A notification is shown for every failed attempt, including attempts
                        // that are followed by a retry.
                        XperiaLinkUtility.showBlueToothExceptionNotification(mContext,
                                0, e.getMessage());
                        retry = retry - 1;
                        if (retry > 0) {
                            XlLog.e(SUB_TAG,
                                    "IOException(" + e.getMessage() + ") occurred, so re-trying...");
                            continue;
                        }
                        // Reached only when the count is used up; the last IOException is logged,
                        // and the caller sees only IO_ERROR.
                        result = IO_ERROR;
                        XlLog.w("failed to connect: ", e);
                        break;
                    }
                }
            } else {
                XlLog.e(SUB_TAG, "bluetooth is not enabled.");
                result = NOT_AVAILABLE;
            }
        }
        return result;
    }
}
