/*
 * Watches for incoming SMS broadcasts and hands each decoded message to a listener on a background
 * thread. start stores the listener and registers a new receiver for the SMS_RECEIVED action on
 * mContext, and stop unregisters it, so every stop must follow a matching start. The receiver
 * decodes the PDU array from the intent extras and reports the sender, body and timestamp for each
 * one. getInstance returns a preset stub when one is set, otherwise a new monitor.
 */
package com.velnenor.xperialink.server.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.velnenor.xperialink.common.XlLog;

/**
 * SMS receive monitor class
 */
public class SmsReceiveMonitor {
    private static final String SUB_TAG = "[" + SmsReceiveMonitor.class.getSimpleName() + "] ";
    private static final String SMS_RECEIVE_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * When non-null, getInstance returns this object without checking the context; nothing in this
     * class assigns it.
     */
    private static SmsReceiveMonitor sStubMonitor = null;

    private Context mContext = null;
    private SmsStatusListener mListener = null;
    private SmsReceiver mReceiver = null;

    /**
     * Constructor
     * @param context the context of calling activity
     */
    SmsReceiveMonitor(Context context) {
        mContext = context;
    }

    /**
     * Method to get the instance of SmsReceiveMonitor for stubbing
     * @param context the context of calling activity
     * @return SmsReceiveMonitor object
     */
    public static SmsReceiveMonitor getInstance(Context context) {
        XlLog.d(SUB_TAG, "getInstance : " + sStubMonitor);
        if (sStubMonitor != null) {
            return sStubMonitor;
        }
        if (context == null) {
            throw new IllegalArgumentException("Invalid parameter.");
        }
        return new SmsReceiveMonitor(context);
    }

    /**
     * Method to start
     * @param listener listener that is called when monitor events occur
     */
    public boolean start(SmsStatusListener listener) {
        XlLog.d(SUB_TAG, "start");

        if (listener == null) {
            throw new IllegalArgumentException("Invalid parameter");
        }

        mListener = listener;
        // stop unregisters only the receiver held here, so it must be the one from the most recent
        // start.
        mReceiver = new SmsReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SMS_RECEIVE_ACTION);

        //register the receiver
        mContext.registerReceiver(mReceiver, intentFilter);

        return true;
    }

    /**
     * Method to stop
     */
    public boolean stop() {
        XlLog.d(SUB_TAG, "stop");
        // unregister the receiver
        mContext.unregisterReceiver(mReceiver);
        mReceiver = null;
        mListener = null;
        return true;
    }

    private class SmsReceiver extends BroadcastReceiver {

        /**
         * Reassigned on every broadcast; onReceive copies it to a final local before handing it to
         * the worker thread.
         */
        SmsMessage[] msgs = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            XlLog.d(SUB_TAG, "onReceive : " + action);

            //Handle the receipt of an SMS message
            if (action.equals(SMS_RECEIVE_ACTION)) {
                Bundle bundle = intent.getExtras();

                if (bundle != null) {
                    // Each element is one raw PDU byte array, and a multi-part message arrives as
                    // several of them.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }
                    // Captured so a later broadcast that replaces msgs cannot change what this
                    // worker thread reports.
                    final SmsMessage[] received = msgs;
                    if (mListener != null) {
                        // Moves listener work off the thread that delivers the broadcast, since
                        // the listener may block for a long time.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                XlLog.d(SUB_TAG, "onSmsReceived");
                                for (int i = 0; i < received.length; i++) {
                                    // One call per PDU, in order; a message split into parts gives
                                    // one call per part.
                                    mListener.onSmsReceived(received[i].getOriginatingAddress(),
                                            received[i].getMessageBody().toString(),
                                            received[i].getTimestampMillis());
                                }
                            }
                        }).start();
                    }
                }
            }
        }
    }

    //Interface to receive the status from monitor
    /**
     * Interface class for status
     */
    public interface SmsStatusListener {
        /**
         * Called on a worker thread, once per received PDU.
         */
        public void onSmsReceived(String address, String messageBody, long receivedTime);
    }
}
