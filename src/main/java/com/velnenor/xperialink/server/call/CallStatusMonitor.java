/*
 * Forwards the phone's call state changes to a single CallStatusListener. getInstance returns the
 * stub monitor when one is set, and otherwise a new monitor on every call. start stores the
 * listener and registers a PhoneStateListener from a HandlerThread of its own; stop unregisters it
 * and quits that thread. The registration runnable and stop lock the same monitor, so a stop that
 * wins the race leaves mListener null and nothing is registered.
 */
package com.velnenor.xperialink.server.call;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;

import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.wrapper.TelephonyManagerEx;

/**
 * Call status monitor class
 */
public class CallStatusMonitor {
    private static final String SUB_TAG = "[" + CallStatusMonitor.class.getSimpleName() + "] ";
    /**
     * Returned by getInstance in place of a new monitor when non-null; no code in this class
     * assigns it.
     */
    private static CallStatusMonitor sStubMonitor = null;

    private Context mContext = null;
    /**
     * Volatile because the callback reads it on the handler thread without the lock, while start
     * and stop write it from the caller's thread.
     */
    private volatile CallStatusListener mListener = null;
    private PhoneStateListener mPhoneStateListener = null;
    private HandlerThread mHandlerThread = null;

    /**
     * Constructor
     * @param context the context of calling activity
     */
    CallStatusMonitor(Context context) {
        mContext = context;
    }

    /**
     * Method to get the instance of CallStatusMonitor for stubbing
     * @param context the context of calling activity
     * @return CallStatusMonitor object
     */
    public static CallStatusMonitor getInstance(Context context) {
        XlLog.d(SUB_TAG, "getInstance : " + sStubMonitor);
        if (sStubMonitor != null) {
            return sStubMonitor;
        }
        // A set stub is returned even for a null context; only the path that builds a new monitor
        // rejects null.
        if (context == null) {
            throw new IllegalArgumentException("Invalid parameter.");
        }
        return new CallStatusMonitor(context);
    }

    /**
     * Method to start
     * @param listener listener that is called when the call state changes
     */
    public boolean start(CallStatusListener listener) {
        XlLog.d(SUB_TAG, "start");

        if (listener == null) {
            throw new IllegalArgumentException("Invalid parameter");
        }

        // Set before the runnable is posted, so the runnable's null check sees it unless stop has
        // cleared it in the meantime.
        mListener = listener;

        // A PhoneStateListener delivers its events on the looper of the thread that made it, and
        // the callers start the monitor from threads without one: it is made on a thread of its own.
        mHandlerThread = new HandlerThread("CallStatusMonitorThread");
        mHandlerThread.start();
        new Handler(mHandlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (CallStatusMonitor.this) {
                    if (mListener == null) {
                        // stopped before the listener was made
                        return;
                    }
                    mPhoneStateListener = new CallStateListener();
                    TelephonyManagerEx.getTelephonyManagerEx(mContext).listen(mPhoneStateListener,
                            PhoneStateListener.LISTEN_CALL_STATE);
                }
            }
        });

        return true;
    }

    /**
     * Method to stop
     */
    public synchronized boolean stop() {
        XlLog.d(SUB_TAG, "stop");
        if (mPhoneStateListener != null) {
            TelephonyManagerEx.getTelephonyManagerEx(mContext).listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
        }
        if (mHandlerThread != null) {
            // Runs after the listener is unregistered above, so the thread is not quit while it is
            // still the listener's callback thread.
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        mListener = null;
        return true;
    }

    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            XlLog.d(SUB_TAG, "onCallStateChanged : " + state);
            // Copied to a local so a stop between the check and the call cannot turn it into a
            // null dereference.
            CallStatusListener listener = mListener;
            if (listener != null) {
                // 1 idle, 2 ringing, 3 offhook (TelephonyManager.CALL_STATE_* + 1)
                listener.onCallStatusChanged(state + 1, incomingNumber);
            }
        }
    }

    //Interface to receive the status from monitor
    /**
     * Interface class for status
     */
    public interface CallStatusListener {
        public void onCallStatusChanged(int status, String phoneNumber);
    }
}
