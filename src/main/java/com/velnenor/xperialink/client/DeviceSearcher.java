/*
 * Checks whether Bluetooth devices are reachable by trying a control-service connection to each
 * requested address on a background HandlerThread, one probe at a time, and reports each outcome
 * to the OnListener. The pending-address set and the in-flight address are shared between callers
 * and the handler thread, and all access to them is guarded by mLockObject. start() must run
 * before search() because search posts straight to mHandler. Once no search is queued and nothing
 * is being probed, the thread is quit and the handler dropped, so start() is needed again before
 * later searches. Cancelling removes an address and broadcasts a negative result for it.
 */
package com.velnenor.xperialink.client;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.velnenor.xperialink.common.BluetoothClient;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/* This class has following roles.
 * - Excute Search for BT Device
 * - Report search result to the listener when search finished
 */

public class DeviceSearcher {

    private static final String SUB_TAG = "[" + DeviceSearcher.class.getSimpleName() + "] ";

    /**
     * Retry count handed to BluetoothClient.connect for each probe.
     */
    private static final int DEVICE_SEARCHER_BT_CONNECT_RETRY_NUM = 2;

    /**
     * When non-null, getDeviceSearcher returns this instance instead of building one.
     */
    private static DeviceSearcher sStubDeviceSercher = null;
    private Context mContext = null;

    /**
     * Addresses requested but not yet reported or cancelled; membership decides whether a finished
     * probe is reported.
     */
    private Set<String> mSearchDeviceList = new HashSet<String>();
    private DeviceSearcherHandler mHandler = null;
    private HandlerThread mHandlerThread = null;
    private Object mLockObject = new Object();
    private OnListener mOnListener = null;

    /**
     * Address whose probe is running, or null; a non-null value keeps cancel calls from closing
     * the handler mid-probe.
     */
    private String mSearchingDevice = null;

    interface OnListener {

        void onSearchResult(boolean isAvailable, String deviceAddress);
    }

    DeviceSearcher(Context context, OnListener listener) {
        XlLog.d(SUB_TAG, "Constructor");

        if (context == null || listener == null) {
            throw new IllegalArgumentException("invalid parameter");
        }

        mContext = context;
        mOnListener = listener;
    }

    public static DeviceSearcher getDeviceSearcher(Context context, OnListener listener) {
        XlLog.d(SUB_TAG, "getDeviceSearcher");
        // Without that static instance every call builds a new searcher, so separate calls share
        // no state.
        return sStubDeviceSercher != null ? sStubDeviceSercher : new DeviceSearcher(context,
                listener);
    }

    public void start() {
        XlLog.d(SUB_TAG, "start");

        synchronized (mLockObject) {
            // Repeated start() calls reuse the running thread; a new one is created only after
            // closeHandler has cleared mHandler.
            if (mHandler == null) {
                XlLog.d(SUB_TAG, "mHandler is null");
                mHandlerThread = new HandlerThread("DeviceSearcher");
                mHandlerThread.start();
                mHandler = new DeviceSearcherHandler(mHandlerThread.getLooper());
            }
        }
    }

    public void search(String deviceAddress) {
        XlLog.d(SUB_TAG, "search: " + deviceAddress);

        synchronized (mLockObject) {
            // A duplicate address is ignored while still pending, so search("A") twice queues one
            // probe; once its result is reported the address leaves the set and can be searched
            // again.
            if (mSearchDeviceList.contains(deviceAddress)) {
                XlLog.d(SUB_TAG, "already listed : " + deviceAddress);
            } else {
                mSearchDeviceList.add(deviceAddress);
                mHandler.obtainMessage(DeviceSearcherHandler.MSG_SEARCH, deviceAddress)
                        .sendToTarget();
                XlLog.d(SUB_TAG, "  searching device num: " + mSearchDeviceList.size());
            }
        }
    }

    public void cancelSearch() {
        XlLog.d(SUB_TAG, "cancelSearch");

        synchronized (mLockObject) {
            // The set is copied first because cancelSearch(String) removes from it while the loop
            // runs.
            ArrayList<String> deviceList = new ArrayList<String>(mSearchDeviceList);
            int deviceNum = mSearchDeviceList.size();

            for (int i = 0; i < deviceNum; i++) {
                cancelSearch(deviceList.get(i));
            }

            // With an empty set the loop does nothing, so this check is what closes an idle
            // handler in that case.
            if (mSearchingDevice == null && mHandler != null
                    && mHandler.hasMessages(DeviceSearcherHandler.MSG_SEARCH) == false) {
                closeHandler();
            }
        }
    }

    public void cancelSearch(String deviceAddress) {
        XlLog.d(SUB_TAG, "cancelSearch: " + deviceAddress);

        synchronized (mLockObject) {
            // A probe already running for this address is not interrupted; handleMessage later
            // finds the address gone and skips the listener.
            mSearchDeviceList.remove(deviceAddress);

            if (mHandler != null
                    && mHandler.hasMessages(DeviceSearcherHandler.MSG_SEARCH, deviceAddress)) {
                mHandler.removeMessages(DeviceSearcherHandler.MSG_SEARCH, deviceAddress);
            }

            if (mSearchingDevice == null && mHandler != null
                    && mHandler.hasMessages(DeviceSearcherHandler.MSG_SEARCH) == false) {
                closeHandler();
            }

            XlLog.d(SUB_TAG, "  searching device num: " + mSearchDeviceList.size());
        }

        // The negative broadcast is sent outside the lock, for any address whether it was listed
        // or not.
        XperiaLinkServiceUtil.sendSearchResultBroadcast(mContext, deviceAddress, false);
    }

    public boolean isSearching() {
        XlLog.d(SUB_TAG, "isSearching");
        boolean ret = false;

        synchronized (mLockObject) {
            // Only queued messages count, so while the last probe runs with nothing queued behind
            // it this returns false.
            if (mHandler != null
                    && mHandler.hasMessages(DeviceSearcherHandler.MSG_SEARCH) == true) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * The HandlerThread's looper is quit and the references are dropped.
     */
    private void closeHandler() {
        synchronized (mLockObject) {
            // Calling quit from inside handleMessage is allowed; the looper stops after the
            // current message returns, and any queued search keeps the thread alive.
            if (mHandler != null
                    && mHandler.hasMessages(DeviceSearcherHandler.MSG_SEARCH) == false) {
                mHandlerThread.quit();
                mHandlerThread = null;
                mHandler = null;
            }
        }
    }

    // //////////////////////////////////
    // Inner class
    // //////////////////////////////////
    class DeviceSearcherHandler extends Handler {

        private static final int MSG_SEARCH = 1;

        public DeviceSearcherHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            XlLog.d(SUB_TAG, "handleMessage: " + msg.what);
            if (msg.what == MSG_SEARCH) {
                String deviceAddress = (String) msg.obj;

                synchronized (mLockObject) {
                    // An address cancelled while its message was queued is skipped, and the thread
                    // may close if nothing else is queued.
                    if (mSearchDeviceList.contains(deviceAddress) == false) {
                        XlLog.d(SUB_TAG, "already search canceled before search : " + deviceAddress);
                        closeHandler();
                        return;
                    }

                    mSearchingDevice = deviceAddress;
                }

                // The probe runs outside the lock so search and cancel calls are not blocked
                // during the Bluetooth connection.
                boolean isDeviceFound = internalSearch(deviceAddress);

                synchronized (mLockObject) {

                    // The listener is told only if the address is still listed; it runs on the
                    // handler thread while the lock is held.
                    if (mSearchDeviceList.contains(deviceAddress) == true) {
                        mSearchDeviceList.remove(deviceAddress);
                        mOnListener.onSearchResult(isDeviceFound, deviceAddress);
                    } else {
                        XlLog.d(SUB_TAG, "already search canceled during search : " + deviceAddress);
                    }

                    mSearchingDevice = null;

                    closeHandler();
                }
            }
        }

        private boolean internalSearch(String deviceAddress) {
            XlLog.d(SUB_TAG, "internalSearch: " + deviceAddress);
            boolean isDeviceFound = false;
            // bt 接続をしてみて結果のbooleanを返す
            BluetoothClient btClient = BluetoothClient.getBluetoothClient(
                    deviceAddress, XperiaLinkConstants.CONTROL_SERVICE_UUID, mContext);

            btClient.setAutoEnable(true);
            int ret = btClient.connect(DEVICE_SEARCHER_BT_CONNECT_RETRY_NUM);

            // Only a return value of 1 counts as found; the exchange below does not change that,
            // even when it throws.
            if (ret == 1) {
                isDeviceFound = true;
                XlLog.d(SUB_TAG, "device found");

                InputStream is = btClient.getInputStream();
                OutputStream os = btClient.getOutputStream();

                String requestMessage = MessageUtil.composeHeadDeviceSearchRequest();
                XlLog.d(SUB_TAG, "request message: [" + requestMessage + "]");

                try {
                    os.write(requestMessage.getBytes("UTF-8"));
                    os.flush();

                    // A single read into a 2024-byte buffer takes whatever arrives first; the
                    // reply is only logged.
                    byte[] respMessageBytes = new byte[2024];
                    int readlen = is.read(respMessageBytes);
                    if (readlen > 0) {
                        String responseMessage = new String(
                                respMessageBytes, 0, readlen,
                                "UTF-8");
                        XlLog.d(SUB_TAG, "response message: [" + responseMessage + "]");
                    }
                } catch (IOException e) {
                    XlLog.d(SUB_TAG, "IOException: " + e);
                }
            }

            // The client is closed whether or not the device was found, so each probe opens its
            // own connection.
            if (btClient != null) {
                btClient.close();
            }

            return isDeviceFound;

        }
    }
}
