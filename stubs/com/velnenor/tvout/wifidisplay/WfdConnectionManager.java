// Stand-in for com.velnenor.tvout.wifidisplay.WfdConnectionManager, the device's screen-mirroring
// (Wi-Fi display) service. No display is driven: every request is accepted, and the sink state the
// real service would reach is announced as the sticky broadcast WIFI_DISPLAY_SINK_STATE_CHANGED
// (0 idle before any start; start: 1 connecting, then 5 connected with the address; stop: 0).
// The optional getSinkViewMode/setSinkViewMode are left out: WfdManagerEx reaches them by
// reflection and treats their absence as unsupported.
package com.velnenor.tvout.wifidisplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class WfdConnectionManager {
    private static final String ACTION_SINK_STATE_CHANGED =
            "com.velnenor.tvout.wifidisplay.intent.action.WIFI_DISPLAY_SINK_STATE_CHANGED";

    private final Context mContext;

    public WfdConnectionManager(Context context) {
        mContext = context;
        // The state lives in the sticky broadcast; the first manager announces idle.
        if (context.registerReceiver(null, new IntentFilter(ACTION_SINK_STATE_CHANGED)) == null) {
            sendState(0, null);
        }
    }

    private void sendState(int state, String btDeviceAddress) {
        Intent intent = new Intent(ACTION_SINK_STATE_CHANGED);
        intent.putExtra("com.velnenor.tvout.wifidisplay.intent.extra.WIFI_DISPLAY_STATE", state);
        intent.putExtra("com.velnenor.tvout.wifidisplay.intent.extra.BT_DEVICE_ADDRESS", btDeviceAddress);
        mContext.sendStickyBroadcast(intent);
    }

    public boolean setDeviceType(int type) {
        return true;
    }

    public boolean startWithBtDeviceAddress(String btDeviceAddress) {
        sendState(1, btDeviceAddress);
        sendState(5, btDeviceAddress);
        return true;
    }

    public boolean stopWithBtDeviceAddress(String btDeviceAddress) {
        sendState(0, btDeviceAddress);
        return true;
    }

    public boolean addSinkBtAddress(Activity activity, String btDeviceAddress) {
        return true;
    }

    public boolean removeSinkBtAddress(Activity activity, String btDeviceAddress) {
        return true;
    }
}
