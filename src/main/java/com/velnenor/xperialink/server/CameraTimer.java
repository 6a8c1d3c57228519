/*
 * Fires one delayed expiry and delivers it to a listener on the thread whose Looper built this
 * object. A daemon Timer waits out the delay on its own thread and then posts mCallback to the
 * Handler, so onExpire runs on the constructing thread. schedule cancels any pending expiry first,
 * so at most one is ever pending.
 */
package com.velnenor.xperialink.server;

import android.os.Handler;

import com.velnenor.xperialink.common.XlLog;

import java.util.Timer;
import java.util.TimerTask;

public class CameraTimer {
    private static final String SUB_TAG = "[" + CameraTimer.class.getSimpleName() + "] ";

    private Timer mTimer = null;
    private Handler mHandler = null;
    private Listener mListner;

    public CameraTimer (CameraTimer.Listener listner) {
        XlLog.d(SUB_TAG, "Constructor: " + listner);
        mListner = listner;
        mHandler = new Handler();
        // true makes the timer thread a daemon, so it never keeps the process alive.
        mTimer = new Timer(true);
    }

    public void cancel () {
        XlLog.d(SUB_TAG, "Timer cancel");
        // A cancelled Timer cannot take new tasks, which is why schedule builds a fresh one.
        mTimer.cancel();
        // Also drops a callback that was already posted but has not yet run.
        mHandler.removeCallbacks(mCallback);
    }

    public void schedule (long delay) {
        XlLog.d(SUB_TAG, "Timer start with delay: " + delay);
        this.cancel();
        mTimer = new Timer(true);
        mTimer.schedule( new TimerTask(){
            @Override
            public void run(){
                mHandler.post(mCallback);
            }
        }, delay);
    }

    public interface Listener {
        void onExpire ();
    }

    private Runnable mCallback = new Runnable () {
        @Override
        public void run () {
            XlLog.d(SUB_TAG, "Camera Timer Expired");
            if (mListner != null) {
                mListner.onExpire();
            }
        }
    };
}
