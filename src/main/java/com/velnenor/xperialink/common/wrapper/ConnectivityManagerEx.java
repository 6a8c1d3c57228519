/*
 * Wraps the platform connectivity service behind a factory that returns the static stub when one
 * is set, and otherwise a new wrapper bound to the Context's connectivity service. getNetworkInfo
 * passes straight through, while the two tethering queries consult the platform only below API 24.
 */
package com.velnenor.xperialink.common.wrapper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.velnenor.xperialink.common.XlLog;

public class ConnectivityManagerEx {
    
    private static final String SUB_TAG = "[" + ConnectivityManagerEx.class.getSimpleName() + "] ";

    private static ConnectivityManagerEx sStub = null;
    
    private ConnectivityManager mDelegate;

    /**
     * Leaves mDelegate null, so a subclass must override any method it uses, or the call throws
     * NullPointerException.
     */
    protected ConnectivityManagerEx() {
    }
    
    private ConnectivityManagerEx(Context context) {
        mDelegate = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    public static ConnectivityManagerEx getConnectivityManagerEx(Context context) {
        if (sStub != null) {
            XlLog.d(SUB_TAG, "using stub...: " + sStub);
            return sStub;
        }
        
        return new ConnectivityManagerEx(context);
    }
    
    public NetworkInfo getNetworkInfo(int type) {
        return mDelegate.getNetworkInfo(type);
    }

    // From API 24 on the platform is not queried and tethering is reported as supported.
    public boolean isTetheringSupported() {
        return Build.VERSION.SDK_INT < 24 ? mDelegate.isTetheringSupported() : true;
    }

    // From API 24 on a fixed Bluetooth PAN interface pattern is returned.
    public String[] getTetherableBluetoothRegexs() {
        return Build.VERSION.SDK_INT < 24 ? mDelegate.getTetherableBluetoothRegexs() : new String[]{"bt-pan"};
    }
}
