/*
 * Wraps the platform's default SmsManager so sending a text goes through an instance a stub can
 * replace. getDefault logs and returns the stub when it is set, or else a new wrapper whose
 * constructor fetches SmsManager.getDefault(). sendTextMessage logs its arguments and then
 * forwards them unchanged.
 */
package com.velnenor.xperialink.common.wrapper;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import com.velnenor.xperialink.common.XlLog;

/**
 * Wrapper class of SmsManager.
 * 
 */
public class SmsManagerEx {

    private static final String SUB_TAG = "[" + SmsManagerEx.class.getSimpleName() + "] ";
    private static SmsManagerEx sStubSmsManagerEx = null;
    private SmsManager mSmsManager = null;

    SmsManagerEx() {
        mSmsManager = SmsManager.getDefault();
    }

    /**
     * Get the SmsManagerEx instance.
     * 
     * @return
     */
    public static SmsManagerEx getDefault() {
        XlLog.d(SUB_TAG, "getDefault stub : " + sStubSmsManagerEx);
        return (sStubSmsManagerEx != null) ? sStubSmsManagerEx : new SmsManagerEx();
    }

    /**
     * Send the text message.
     * 
     * @param destAddr
     * @param scAddr
     * @param text
     * @param sentIntent
     * @param deliveryIntent
     */
    public void sendTextMessage(String destAddr, String scAddr, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        XlLog.d(SUB_TAG, "sendTextMessage : " + destAddr + " : " + scAddr + " : " + text);
        // Either PendingIntent may be null; when given, the first fires once the message is sent
        // and the second once it is delivered.
        mSmsManager.sendTextMessage(destAddr, scAddr, text, sentIntent, deliveryIntent);
    }

}
