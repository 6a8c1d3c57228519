/*
 * Runs a blocking Bluetooth pairing sequence with one remote device. First it sends a request to
 * the remote side's control service asking it to start discovery, then waits for that link to
 * drop. Next it starts local discovery and opens a secure connection so that bonding takes place.
 * Broadcast receivers, registered only for the run, write the shared mPairingStatus field and
 * notify one of five lock objects; executePairing waits on those locks with timeouts, and when an
 * expected event is late it calls rebootBluetooth to turn the adapter off and on. cancelPairing
 * can be called from another thread: it unregisters the receivers and sets a flag that
 * executePairing checks between phases, and closePairing turns that flag into CANCELED.
 */
package com.velnenor.xperialink.client.control;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.common.BluetoothClient;
import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkConstants;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.wrapper.BluetoothAdapterEx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

/**
 * The Bluetooth pairing client class.
 */
public class PairingClient {

    /** For log */
    private static final String SUB_TAG = "[PairingClient] ";

    /** Retry discovery number in rebooting bluetooth */
    private static final int BT_PAIRING_DISCOVERY_RETRY_NUM = 1;

    /** Timeout waiting for ACL_DISCONNECTED */
    private static final int BT_PAIRING_LONG_TIMEOUT = 10000;

    /** Timeout waiting for ACTION_DISCOVERY_STARTED or BOND_BONDED */
    private static final int BT_PAIRING_SHORT_TIMEOUT = 5000;

    /** Timeout waiting for BT_STATE_CHANGED */
    private static final int BT_PAIRING_REBOOT_TIMEOUT = 30000;

    /** Context */
    private Context mContext = null;

    /** Bluetooth device receiver for pairing */
    private PairingBluetoothDeviceStateReceiver mPairingBluetoothDeviceReceiver = null;

    /** Bluetooth adapter receiver for pairing */
    private PairingBluetoothAdapterStateReceiver mPairingBluetoothAdapterReceiver = null;

    /** Bluetooth adapter instance */
    private BluetoothAdapterEx mBluetoothAdapter = null;

    /** Target device address */
    private String mTargetDevice = null;

    /** Secret key */
    private String mSecretKey = null;

    /** lock object for bluetooth acl disconnect to finish the putStartDiscovery phase */
    private Object mAclDisconnectObject = new Object();

    /** lock object for start discovery */
    private Object mStartDiscoveryObject = new Object();

    /** lock object for bonded */
    private Object mBondedObject = new Object();

    /** lock object for bluetooth off reboot */
    private Object mBtDisableObject = new Object();

    /** lock object for bluetooth on reboot */
    private Object mBtEnableObject = new Object();

    /** Flag for pairing process, set TRUE when cancel is called */
    private boolean mIsCanceled = false;

    /** Pairing process result */
    public enum PairingResult {
        /** succeeded */
        SUCCEEDED,
        /** canceled */
        CANCELED,
        /** the specified device is not paired */
        NOT_PAIRED_DEVICE,
        /** failed to connect */
        BLUETOOTH_NOT_AVAILABLE,
        /** connect/read/write timeout */
        BLUETOOTH_CONNECT_TIMEOUT,
        /** invalid message received */
        INVALID_MESSAGE_RECEIVED,
        /** tethering is not available */
        TETHERING_NOT_AVAILABLE,
        /** other errors */
        OTHER_ERROR;
    }

    /** Pairing status */
    private PairingStatus mPairingStatus = PairingStatus.INIT;

    /** Pairing Result */
    private PairingResult mResult = PairingResult.SUCCEEDED;

    /** Pairing status */
    private enum PairingStatus {
        /** Initialzied */
        INIT,
        /** Put start discvoery */
        PUT_START_DISCOVERY,
        /** ACL_DISCONNECTED called */
        ACL_DISCONNECTED,
        /** Discovering */
        DISCOVERING,
        /** ACTION_DISCOVERY_STARTED called */
        DISCOVERY_STARTED,
        /** Bonding */
        BONDING,
        /** BOND_BONDED called */
        BONDED,
        /** Bluetooth is rebooting */
        BLUETOOTH_REBOOT;
    }

    /** Stub instance returned instead of a new client, if set */
    private static PairingClient sStubPairingClient = null;

    /**
     * The constructor.
     *
     * @param context Context.
     * @param deviceAddress
     *            Target device address.
     * @param secretKey
     *            Secret Key.
     */
    public PairingClient(Context context, String deviceAddress, String secretKey) {
        // Only stores the arguments; no Bluetooth work or receiver registration happens until
        // executePairing is called.
        mContext = context;
        mTargetDevice = deviceAddress;
        mSecretKey = secretKey;
        // The adapter wrapper is fetched once here and reused for discovery, cancelDiscovery,
        // disable, enable and getState.
        mBluetoothAdapter = BluetoothAdapterEx.getBluetoothAdapter();
    }

    /**
     * Get Instance
     * @param context Context
     * @param deviceAddress Target device address
     * @param secretKey Secret key
     * @return PairingClient instance
     */
    public static PairingClient getPairingClient(Context context, String deviceAddress,
            String secretKey) {
        XlLog.d(SUB_TAG, "constructor");
        // When a stub instance is set it is returned as is, so the context, address and secret key
        // passed to this call are ignored.
        if (sStubPairingClient != null) {
            return sStubPairingClient;
        }
        return new PairingClient(context, deviceAddress, secretKey);
    }

    /**
     * Register PairingClient state receivers
     */
    private void registerPairingClientStateReceiver() {
        // Device-level events: the ACL disconnect ends the first phase and the bond state change
        // ends the last one.
        IntentFilter mPairingBluetoothDeviceIntentFilter = new IntentFilter();
        mPairingBluetoothDeviceIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mPairingBluetoothDeviceIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The pairing request action is only added on API 17 and below; on those versions the
        // receiver confirms pairing for the target device automatically.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mPairingBluetoothDeviceIntentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }
        // The null checks keep a receiver from being registered twice if this runs again before
        // the receivers are unregistered.
        if (mPairingBluetoothDeviceReceiver == null) {
            mPairingBluetoothDeviceReceiver = new PairingBluetoothDeviceStateReceiver();
            mContext.registerReceiver(mPairingBluetoothDeviceReceiver,
                    mPairingBluetoothDeviceIntentFilter);
        }
        // Adapter-level events: discovery started ends the discovery phase, and state changes end
        // the waits inside rebootBluetooth.
        IntentFilter mPairingBluetoothAdapterIntentFilter = new IntentFilter();
        mPairingBluetoothAdapterIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        mPairingBluetoothAdapterIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (mPairingBluetoothAdapterReceiver == null) {
            mPairingBluetoothAdapterReceiver = new PairingBluetoothAdapterStateReceiver();
            mContext.registerReceiver(mPairingBluetoothAdapterReceiver,
                    mPairingBluetoothAdapterIntentFilter);
        }
    }

    /**
     * Unregister PairingClient state receivers
     */
    private void unregisterPairingClientStateReceiver() {
        // Nulling each field after unregistering lets cancelPairing and closePairing both call
        // this without unregistering a receiver twice, which Android rejects with
        // IllegalArgumentException.
        if (mPairingBluetoothDeviceReceiver != null) {
            mContext.unregisterReceiver(mPairingBluetoothDeviceReceiver);
            mPairingBluetoothDeviceReceiver = null;
        }
        if (mPairingBluetoothAdapterReceiver != null) {
            mContext.unregisterReceiver(mPairingBluetoothAdapterReceiver);
            mPairingBluetoothAdapterReceiver = null;
        }
    }

    /**
     * Execute pairing. Blocks while waiting for Bluetooth events.
     * @return PairingResult
     */
    public PairingResult executePairing() {
        // The phases run in this order: remote start-discovery request, wait for ACL disconnect,
        // local discovery, secure connect, wait for bond. Each early return goes through
        // closePairing, so the receivers are released and a cancel becomes CANCELED.
        XlLog.d(SUB_TAG, "executePairing");
        // Resetting the flag here means a cancelPairing call made before this method starts has no
        // effect on this run.
        mIsCanceled = false;
        registerPairingClientStateReceiver();
        mResult = putStartDiscovery();
        XlLog.d(SUB_TAG, "putStartDiscovery result = " + mResult);
        if (mResult != PairingResult.SUCCEEDED) {
            XlLog.d(SUB_TAG, "putStartDiscovery() failed.");
            // Every failure of the remote request, such as NOT_PAIRED_DEVICE or
            // BLUETOOTH_CONNECT_TIMEOUT, is reported to the caller as OTHER_ERROR, unless a cancel
            // turns it into CANCELED.
            mResult = PairingResult.OTHER_ERROR;
            closePairing();
            return mResult;
        }

        if (mIsCanceled) {
            closePairing();
            return mResult;
        }

        // Waits up to 10 s for the device receiver to see the target's ACL link drop and set
        // ACL_DISCONNECTED. The wait can also end by timeout, so the status, not the wake-up,
        // decides what happens next.
        synchronized (mAclDisconnectObject) {
            try {
                mAclDisconnectObject.wait(BT_PAIRING_LONG_TIMEOUT);
            } catch (InterruptedException e) {
                XlLog.w("pairing failed", e);
            }
        }
        if (mIsCanceled) {
            closePairing();
            return mResult;
        } else {
            // The link did not drop within the timeout, so the adapter is restarted before
            // discovery. The reboot broadcast carries a bonding flag of false because the status
            // here is not BONDING.
            if (mPairingStatus != PairingStatus.ACL_DISCONNECTED) {
                XlLog.d(SUB_TAG, "TIMEOUT : ACL_DISCONNECT is not called");
                rebootBluetooth();
            }
        }

        // Checks for a cancel again, because a reboot can block for up to 60 s.
        if (!(!mIsCanceled)) {
            closePairing();
            return mResult;
        }

        boolean ret = false;
        // Runs at most 1 + BT_PAIRING_DISCOVERY_RETRY_NUM = 2 times. For example, if the first
        // start fails, the adapter is rebooted and the second attempt succeeds and breaks out. If
        // both attempts fail, two reboots have happened and ret stays false.
        for (int i = 0; i <= BT_PAIRING_DISCOVERY_RETRY_NUM; i++) {
            ret = startDiscovery();
            if (ret) {
                XlLog.d(SUB_TAG, "startDiscovery succeeded");
                break;
            } else {
                XlLog.d(SUB_TAG, "startDiscovery failed");
                rebootBluetooth();
            }
        }

        if (ret) {
            synchronized (mStartDiscoveryObject) {
                try {
                    // Wait for discovery started.
                    mStartDiscoveryObject.wait(BT_PAIRING_SHORT_TIMEOUT);
                } catch (InterruptedException e) {
                    XlLog.w("pairing failed", e);
                }
            }
            // Only the adapter receiver sets DISCOVERY_STARTED. If the status is still DISCOVERING
            // after 5 s, pairing ends with OTHER_ERROR, or CANCELED if the flag was set meanwhile.
            if (mPairingStatus != PairingStatus.DISCOVERY_STARTED) {
                XlLog.d(SUB_TAG, "TIMEOUT : ACTION_DISCOVERY_STARTED is not called");
                mResult = PairingResult.OTHER_ERROR;
                closePairing();
                return mResult;
            } else {
                // A cancel that arrives after discovery began stops the scan that startDiscovery
                // requested before the method returns.
                if (mIsCanceled) {
                    mBluetoothAdapter.cancelDiscovery();
                    closePairing();
                    return mResult;
                }
            }
        } else {
            mResult = PairingResult.OTHER_ERROR;
            closePairing();
            return mResult;
        }

        // secureConnect sets the status to BONDING before it connects, so the bond receiver can
        // move it to BONDED while this call or the next wait is running.
        mResult = secureConnect();
        if (mResult != PairingResult.SUCCEEDED) {
            XlLog.d(SUB_TAG, "secureConnect() failed.");
            mResult = PairingResult.OTHER_ERROR;
            closePairing();
            return mResult;
        } else {
            // Wait for bonding succeed
            synchronized (mBondedObject) {
                try {
                    mBondedObject.wait(BT_PAIRING_SHORT_TIMEOUT);
                } catch (InterruptedException e) {
                    XlLog.w("pairing failed", e);
                }
            }
            // The reboot runs only if no BOND_BONDED arrived within 5 s. Because the status is
            // still BONDING, the reboot broadcast carries a bonding flag of true. mResult is not
            // changed here, so the method still returns SUCCEEDED unless a cancel was flagged.
            if (mPairingStatus == PairingStatus.BONDING) {
                XlLog.d(SUB_TAG, "TIMEOUT : BOND_BONDED is not called");
                rebootBluetooth();
            }
        }

        closePairing();
        return mResult;
    }

    /**
     * Cancel pairing.
     */
    public void cancelPairing() {
        // Unregistering first stops any further notifies from the receivers. Since no lock is
        // notified here, a wait already in progress in executePairing runs until its timeout
        // before the flag is seen.
        XlLog.d(SUB_TAG, "cancelPairing");
        unregisterPairingClientStateReceiver();
        mIsCanceled = true;
    }

    /**
     * close pairing.
     */
    private void closePairing() {
        // A set cancel flag overrides any result, whether success or error, so a canceled run
        // always reports CANCELED.
        unregisterPairingClientStateReceiver();
        if (mIsCanceled) {
            mResult = PairingResult.CANCELED;
        }
    }

    /**
     * Notify Bluetooth server to put start the Bluetooth discovery.
     * @return PairingResult
     */
    private PairingResult putStartDiscovery() {
        XlLog.d(SUB_TAG, "putStartDiscovery");
        // This status is set before connecting, and the ACL disconnect from the target is accepted
        // only while it is in place, so a disconnect that follows this exchange moves the flow on.
        mPairingStatus = PairingStatus.PUT_START_DISCOVERY;
        BluetoothClient btClient = null;
        try {
            btClient = BluetoothClient
                    .getBluetoothClient(mTargetDevice, XperiaLinkConstants.CONTROL_SERVICE_UUID,
                            mContext);

            // Uses the plain connect, unlike secureConnect; any non-SUCCEEDED code becomes
            // BLUETOOTH_NOT_AVAILABLE and the finally block still closes the client.
            int ret = btClient.connect();
            if (ret != BluetoothClient.SUCCEEDED) {
                return PairingResult.BLUETOOTH_NOT_AVAILABLE;
            }

            InputStream is = btClient.getInputStream();
            OutputStream os = btClient.getOutputStream();

            // The request is built from a true flag and the shared secret key; the same key later
            // decrypts the response body.
            String requestMessage = MessageUtil.composePutStartDiscoveryRequest(
                    true, mSecretKey);
            XlLog.d(SUB_TAG, "request message: ["
                    + requestMessage + "]");
            try {
                os.write(requestMessage.getBytes("UTF-8"));
                os.flush();

                // The first read takes up to 2024 bytes. A return of -1 means the peer closed the
                // link, and it is handled like any I/O error, which is mapped to
                // BLUETOOTH_CONNECT_TIMEOUT.
                byte[] respMessageBytes = new byte[2024];
                int readlen = is.read(respMessageBytes);
                if (readlen < 0) {
                    throw new IOException("connection closed before response");
                }

                // readWhole receives the bytes already read along with their count and the stream,
                // so it can complete the full response text before it is parsed.
                String responseMessage = HttpReq.readWhole(
                        is, respMessageBytes, readlen);
                XlLog.d(SUB_TAG, "response message: ["
                        + responseMessage + "]");

                HttpResp httpResp = HttpResp
                        .parse(new BufferedReader(new StringReader(
                                responseMessage)));
                // Only 500, 403 and 400 are rejected by status code. Any other code, 200 included,
                // continues to the body check.
                if (httpResp == null) {
                    XlLog.w("received invalid response to put server status");
                    return PairingResult.INVALID_MESSAGE_RECEIVED;
                } else if (httpResp.statusCode == 500) {
                    XlLog.w("failed to put server status due to internal server error"
                            + httpResp.statusCode);
                    return PairingResult.TETHERING_NOT_AVAILABLE;
                } else if (httpResp.statusCode == 403) {
                    XlLog.w("failed to put server status due to not paired server"
                            + httpResp.statusCode);
                    return PairingResult.NOT_PAIRED_DEVICE;
                } else if (httpResp.statusCode == 400) {
                    XlLog.w("unexpected status code: " + httpResp.statusCode);
                    return PairingResult.OTHER_ERROR;
                }

                // The version header is only logged and does not affect the result.
                String version = httpResp.headers.get("PXL-Version");
                XlLog.d(SUB_TAG, "mVersion "
                        + version);

                // Mode 2 decrypts the response body
                String decryptedBody = CipherUtil
                        .getCipherStringForControlMessage(
                                CipherUtil.MODE_DECRYPT, mSecretKey,
                                httpResp.body);
                XlLog.d(SUB_TAG, "  control message resp: "
                        + decryptedBody);

                // The decrypted body must be a JSON boolean. Only true gives SUCCEEDED. false, or
                // null such as an empty body for which Gson returns null, gives OTHER_ERROR, and
                // malformed JSON gives INVALID_MESSAGE_RECEIVED.
                Gson gson = new Gson();
                Boolean resp = gson.fromJson(decryptedBody, Boolean.class);
                XlLog.d(SUB_TAG, "startDiscovery: " + resp);
                if (resp != null && resp) {
                    return PairingResult.SUCCEEDED;
                }
                return PairingResult.OTHER_ERROR;
            } catch (IOException e) {
                XlLog.w("bluetooth I/O error", e);
                return PairingResult.BLUETOOTH_CONNECT_TIMEOUT;
            } catch (JsonSyntaxException e) {
                XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                return PairingResult.INVALID_MESSAGE_RECEIVED;
            }
        } finally {
            // Runs on every exit, including exceptions from getBluetoothClient or connect, so the
            // link is always closed before executePairing starts waiting for the ACL disconnect.
            if (btClient != null) {
                btClient.close();
            }
            XlLog.d(SUB_TAG, "putStartDiscovery: exiting... : thread="
                    + Thread.currentThread().getId());
        }
    }

    /**
     * Send control secure connect.
     *
     * @return result
     */
    private PairingResult secureConnect() {
        XlLog.d(SUB_TAG, "secureConnect");
        // Setting BONDING before connecting lets executePairing tell, after its wait, whether
        // BOND_BONDED arrived; rebootBluetooth also reads this value to set its bonding flag.
        mPairingStatus = PairingStatus.BONDING;
        BluetoothClient btClient = null;
        try {
            btClient = BluetoothClient
                    .getBluetoothClient(mTargetDevice, XperiaLinkConstants.CONTROL_SERVICE_UUID,
                            mContext);

            // Uses the client's secure connect instead of connect; a failure returns
            // BLUETOOTH_NOT_AVAILABLE, which executePairing reports as OTHER_ERROR.
            int ret = btClient.secureConnect();
            if (ret != BluetoothClient.SUCCEEDED) {
                return PairingResult.BLUETOOTH_NOT_AVAILABLE;
            }

            InputStream is = btClient.getInputStream();
            OutputStream os = btClient.getOutputStream();

            // A HEAD request is sent. The response below is only read and logged, and its status
            // and content are not examined, so any complete read leads to SUCCEEDED.
            String requestMessage = MessageUtil.composeHeadSecurePairingRequest();

            try {
                os.write(requestMessage.getBytes("UTF-8"));
                os.flush();

                byte[] respMessageBytes = new byte[2024];
                // As in putStartDiscovery, -1 means the peer closed the link, and I/O failures map
                // to BLUETOOTH_CONNECT_TIMEOUT.
                int readlen = is.read(respMessageBytes);
                if (readlen < 0) {
                    throw new IOException("connection closed before response");
                }

                String responseMessage = HttpReq.readWhole(
                        is, respMessageBytes, readlen);
                XlLog.d(SUB_TAG, "response message: ["
                        + responseMessage + "]");
            } catch (IOException e) {
                XlLog.w("bluetooth I/O error", e);
                return PairingResult.BLUETOOTH_CONNECT_TIMEOUT;
            }
        } finally {
            if (btClient != null) {
                btClient.close();
            }
            XlLog.d(SUB_TAG, "secureConnect: exiting... : thread="
                    + Thread.currentThread().getId());
        }
        return PairingResult.SUCCEEDED;
    }

    /**
     * Start Bluetooth discovery.
     * @return result
     */
    private boolean startDiscovery() {
        XlLog.d(SUB_TAG, "startDiscovery");
        // DISCOVERING is set before the call so that only a later discovery-started broadcast can
        // move the status to DISCOVERY_STARTED; a false return means the adapter refused to start
        // the scan.
        mPairingStatus = PairingStatus.DISCOVERING;
        return mBluetoothAdapter.startDiscovery();
    }

    /**
     * Receiver class for Bluetooth device. Handles ACL disconnect, bond state
     * change and pairing request.
     */
    private class PairingBluetoothDeviceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "PairingBluetoothDeviceStateReceiver onReceive : " + action);
            // An ACL disconnect counts only when it is from the target address and arrives while
            // the status is PUT_START_DISCOVERY; disconnects in any other phase are ignored.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                XlLog.d(SUB_TAG, "ACL_DISCONNECTED : "
                        + device.getAddress()
                        + " : " + mPairingStatus);
                // If the intent carries no device extra, device is null here and the getAddress
                // calls above and here throw.
                if (mTargetDevice.equals(device.getAddress())
                        && mPairingStatus == PairingStatus.PUT_START_DISCOVERY) {
                    mPairingStatus = PairingStatus.ACL_DISCONNECTED;
                    synchronized (mAclDisconnectObject) {
                        mAclDisconnectObject.notify();
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Missing bond-state extras read as Integer.MIN_VALUE, which never equals
                // BOND_BONDED. The device extra is not checked, so a bond with any device marks
                // BONDED.
                int bondState = intent
                        .getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                XlLog.d(SUB_TAG, "bondState : " + bondState);
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    mPairingStatus = PairingStatus.BONDED;
                    synchronized (mBondedObject) {
                        mBondedObject.notify();
                    }
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Confirms only requests for the target device, so pairing requests from other
                // devices are left for the system to handle.
                if (device != null && mTargetDevice.equals(device.getAddress())) {
                    device.setPairingConfirmation(true);
                }
            }
        }
    }

    /**
     * Receiver class for Bluetooth adapter. Handles discovery start and state change.
     */
    private class PairingBluetoothAdapterStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "PairingBluetoothAdapterStateReceiver onReceive : " + action);
            // Any discovery start, whatever its source, sets DISCOVERY_STARTED and wakes
            // executePairing's discovery wait.
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                mPairingStatus = PairingStatus.DISCOVERY_STARTED;
                synchronized (mStartDiscoveryObject) {
                    mStartDiscoveryObject.notify();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        Integer.MIN_VALUE);
                XlLog.d(SUB_TAG, "bt_state : " + state);
                // OFF and ON wake the reboot waits only while the status is BLUETOOTH_REBOOT, so
                // adapter toggles at other times are ignored; missing extras read as
                // Integer.MIN_VALUE and match neither state.
                if (state == BluetoothAdapter.STATE_OFF
                        && mPairingStatus == PairingStatus.BLUETOOTH_REBOOT) {
                    synchronized (mBtDisableObject) {
                        mBtDisableObject.notify();
                    }
                } else if (state == BluetoothAdapter.STATE_ON
                        && mPairingStatus == PairingStatus.BLUETOOTH_REBOOT) {
                    synchronized (mBtEnableObject) {
                        mBtEnableObject.notify();
                    }
                }
            }
        }
    }

    /**
     * Restarts the adapter and blocks for up to 30 s for OFF and then up to 30 s for ON, 60 s in
     * all. When it returns, the status stays BLUETOOTH_REBOOT until the next phase sets a new one,
     * as startDiscovery does with DISCOVERING.
     */
    private void rebootBluetooth() {
        Intent intent = new Intent(
                "com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_REBOOT_BLUETOOTH");
        // The bonding flag has to be read before the status is replaced by BLUETOOTH_REBOOT;
        // otherwise the broadcast would always carry false.
        if (mPairingStatus == PairingStatus.BONDING) {
            intent.putExtra(
                    "com.sonyericsson.xperialink.client.EXTRA_BT_PAIR_STATE_FIXED_BONDING", true);
        } else {
            intent.putExtra(
                    "com.sonyericsson.xperialink.client.EXTRA_BT_PAIR_STATE_FIXED_BONDING", false);
        }
        mContext.sendBroadcast(intent);
        // disable bluetooth
        mPairingStatus = PairingStatus.BLUETOOTH_REBOOT;
        mBluetoothAdapter.disable();
        // Wait for bluetooth off
        synchronized (mBtDisableObject) {
            try {
                mBtDisableObject.wait(BT_PAIRING_REBOOT_TIMEOUT);
            } catch (InterruptedException e) {
                XlLog.w("pairing failed", e);
            }
        }
        // The wait can end by timeout, so the real adapter state is checked. If the adapter is not
        // OFF, enable is skipped and execution returns to executePairing without waiting for ON.
        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
            // enable bluetooth
            mBluetoothAdapter.enable();
            // Wait for bluetooth on
            synchronized (mBtEnableObject) {
                try {
                    mBtEnableObject.wait(BT_PAIRING_REBOOT_TIMEOUT);
                } catch (InterruptedException e) {
                    XlLog.w("pairing failed", e);
                }
            }
        }
    }
}
