/*
 * Gives each client session a five-minute expiry, keyed by device address plus user serial number,
 * and reports expiry to a Callback on a dedicated HandlerThread. start stores the callback and
 * launches the thread once. addClient starts or resets a countdown, restartMonitoring resets only
 * existing ones, removeClient cancels one, and stop cancels all, clears the map and quits the
 * thread. The map is guarded by mLockObject. An expired entry stays in the map, so a later
 * addClient or restartMonitoring re-arms it.
 */
package com.velnenor.xperialink.server;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.velnenor.xperialink.common.XlLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ClientSessionMonitor {
    private static final String SUB_TAG = "[" + ClientSessionMonitor.class.getSimpleName() + "] ";

    private final Object mLockObject = new Object();

    // Handle service status
    private boolean mIsStarted = false;

    /**
     * Keys are plain concatenations: address "AA:BB" with serial "10" gives "AA:BB10", and a null
     * serial gives "AA:BBnull".
     */
    private Map<String, Monitor> mMonitorMap = new HashMap<String, Monitor>(32);

    private HandlerThread mThread = null;

    private Callback mCallback = null;

    public class Monitor {
        /**
         * Each Monitor has its own handler, so removeMessages(MSG) clears only this monitor's
         * expiry even though all monitors share one looper.
         */
        private static final int MSG = 1;

        private final String mmDeviceAddress;
        private final String mmUserSerialNo;
        private MonitorHandler mHandler = null;

        public Monitor(String deviceAddress, String userSerialNo, Looper looper) {
            mmDeviceAddress = deviceAddress;
            mmUserSerialNo = userSerialNo;
            mHandler = new MonitorHandler(looper);
        }

        /**
         * 300000 ms is 5 × 60 × 1000. Calling start twice without cancel queues two expiries,
         * which is why callers cancel first.
         */
        public void start() {
            // session expires after 5 minutes
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG),
                    300000L);
        }

        public void cancel() {
            mHandler.removeMessages(MSG);
        }

        public void onExpired() {
            XlLog.d(SUB_TAG, "onExpired: " + mmDeviceAddress + " : " + mmUserSerialNo);
            if (mCallback != null) {
                // Runs on the HandlerThread, not on the thread that added the client.
                mCallback.onSessionExpired(mmDeviceAddress, mmUserSerialNo);
            }
        }

        class MonitorHandler extends Handler {
            MonitorHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // The lock is the Monitor itself, not mLockObject, so the callback may run while
                // map updates proceed.
                synchronized (Monitor.this) {
                    Monitor.this.onExpired();
                }
            }
        }
    }

    public interface Callback {
        public void onSessionExpired(String deviceAddress, String userSerialNo);
    }

    /**
     * constructor
     */
    public ClientSessionMonitor() {
        // The thread is created here but not started until start; since a Thread can start only
        // once, a stopped monitor cannot be started again.
        mThread = new HandlerThread("ClientSessionMonitor");
    }

    public void start(Callback callback) {
        XlLog.d(SUB_TAG, "start");
        // The callback is replaced on every call, even when the thread is already running.
        mCallback = callback;

        if (!mIsStarted) {
            mThread.start();
            mIsStarted = true;
        }
    }

    public void stop() {
        XlLog.d(SUB_TAG, "stop");
        synchronized (mLockObject) {
            Set<Map.Entry<String, Monitor>> set = mMonitorMap.entrySet();
            for (Map.Entry<String, Monitor> entry : set) {
                Monitor monitor = entry.getValue();
                monitor.cancel();
            }
            mMonitorMap.clear();
        }

        if (mIsStarted) {
            // quit discards pending messages, so no expiry fires after stop.
            mThread.quit();
            mIsStarted = false;
        }
    }

    public void addClient(String deviceAddress, String userSerialNo) {
        XlLog.d(SUB_TAG, "addClient: " + deviceAddress + " :" + userSerialNo + " : " + mIsStarted);
        // The thread's looper is needed below, and HandlerThread.getLooper returns null before the
        // thread starts, so clients are ignored until start.
        if (deviceAddress == null || !mIsStarted) {
            return;
        }

        synchronized (mLockObject) {
            // An existing entry is reset to a full five minutes rather than being duplicated.
            Monitor monitor = mMonitorMap.get(deviceAddress + userSerialNo);
            if (monitor != null) {
                XlLog.d(SUB_TAG, "  already monitoring");
                monitor.cancel();
                monitor.start();
            } else {
                XlLog.d(SUB_TAG, "  start monitoring...");
                Monitor newMonitor = new Monitor(deviceAddress, userSerialNo, mThread.getLooper());
                newMonitor.start();
                mMonitorMap.put(deviceAddress + userSerialNo, newMonitor);
            }
        }
    }

    public void removeClient(String deviceAddress, String userSerialNo) {
        XlLog.d(SUB_TAG, "removeClient: " + deviceAddress + " :" + userSerialNo + " : " + mIsStarted);
        // Unlike addClient, removal works even when the monitor is not started.
        if (deviceAddress == null) {
            return;
        }

        synchronized (mLockObject) {
            Monitor monitor = mMonitorMap.get(deviceAddress + userSerialNo);
            if (monitor != null) {
                XlLog.d(SUB_TAG, "  cancel monitoring...");
                monitor.cancel();
                mMonitorMap.remove(deviceAddress + userSerialNo);
            }
        }

    }

    public void restartMonitoring(String deviceAddress, String userSerialNo) {
        XlLog.d(SUB_TAG, "restartMonitoring: " + deviceAddress + " :" + userSerialNo + " : " + mIsStarted);
        if (deviceAddress == null || !mIsStarted) {
            return;
        }

        synchronized (mLockObject) {
            Monitor monitor = mMonitorMap.get(deviceAddress + userSerialNo);
            // An unknown key is ignored here, so restartMonitoring never begins a new session.
            if (monitor != null) {
                XlLog.d(SUB_TAG, "  restart monitoring...");
                monitor.cancel();
                monitor.start();
            }
        }
    }
}
