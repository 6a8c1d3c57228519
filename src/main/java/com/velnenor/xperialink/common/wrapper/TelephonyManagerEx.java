package com.velnenor.xperialink.common.wrapper;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.velnenor.xperialink.common.XlLog;

/**
 * Telephony manager wrapper.
 */
public class TelephonyManagerEx {
    private static final String SUB_TAG = "[" + TelephonyManagerEx.class.getSimpleName() + "] ";

    private TelephonyManager mDelegate;

    /**
     * When set, every caller shares this stub and the context is not used.
     */
    private static TelephonyManagerEx sStub = null;

    /**
     * Leaves mDelegate null, so any subclass that uses it must override every delegating method.
     */
    protected TelephonyManagerEx() {
    }

    TelephonyManagerEx(Context context) {
        // getSystemService can return null, and then listen and getSimOperatorName throw
        // NullPointerException.
        mDelegate = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * get instance
     *
     * @param context context
     * @return TelephonyManagerEx
     */
    public static TelephonyManagerEx getTelephonyManagerEx(Context context) {
        if (sStub != null) {
            XlLog.d(SUB_TAG, "using stub...: " + sStub);
            return sStub;
        }
        return new TelephonyManagerEx(context);
    }

    /**
     * for hook
     *
     * @param listener Listener
     * @param events Listener events
     */
    public void listen(PhoneStateListener listener, int events) {
        // Pass a PhoneStateListener with LISTEN_NONE as events to stop receiving updates.
        mDelegate.listen(listener, events);
    }

    /**
     * for hook
     *
     * @return Name of the Service Provider
     */
    public String getSimOperatorName() {
        return mDelegate.getSimOperatorName();
    }
}
