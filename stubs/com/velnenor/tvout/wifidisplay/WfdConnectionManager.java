// Stand-in for com.velnenor.tvout.wifidisplay.WfdConnectionManager, the device's screen-mirroring
// (Wi-Fi display) service. This device has no display to mirror to, so every request is refused.
// The optional getSinkViewMode/setSinkViewMode are left out: WfdManagerEx reaches them by
// reflection and treats their absence as unsupported.
package com.velnenor.tvout.wifidisplay;

import android.app.Activity;
import android.content.Context;

public class WfdConnectionManager {

    public WfdConnectionManager(Context context) {
    }

    public boolean setDeviceType(int type) {
        return false;
    }

    public boolean startWithBtDeviceAddress(String btDeviceAddress) {
        return false;
    }

    public boolean stopWithBtDeviceAddress(String btDeviceAddress) {
        return false;
    }

    public boolean addSinkBtAddress(Activity activity, String btDeviceAddress) {
        return false;
    }

    public boolean removeSinkBtAddress(Activity activity, String btDeviceAddress) {
        return false;
    }
}
