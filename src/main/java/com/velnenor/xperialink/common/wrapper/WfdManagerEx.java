/*
 * Puts a replaceable wrapper over WfdConnectionManager. The factory returns the stub when one is
 * set, otherwise a wrapper around a manager built from the context. Start, stop and sink
 * registration are keyed by a Bluetooth device address, and each returns the manager's boolean
 * result. Sink view mode is reached by reflection by method name, so a manager without those
 * methods is tolerated: the getter returns -1 and the setter does nothing, and both log the
 * exception.
 */
package com.velnenor.xperialink.common.wrapper;

import android.app.Activity;
import android.content.Context;

import com.velnenor.tvout.wifidisplay.WfdConnectionManager;
import com.velnenor.xperialink.common.XlLog;

import java.lang.reflect.Method;

/**
 * Wrapper of com.velnenor.tvout.wifidisplay.WfdConnectionManager
 */
public class WfdManagerEx {
    private static final String SUB_TAG = "[" + WfdManagerEx.class.getSimpleName() + "] ";

    private WfdConnectionManager mManager = null;

    private static WfdManagerEx sStubManager = null;

    /**
     * constructor
     *
     * @param aManager
     *            manager
     */
    WfdManagerEx(WfdConnectionManager aManager) {
        mManager = aManager;
    }

    /**
     * get WfdManager
     *
     * @param context
     *            context
     * @return WfdManagerEx
     */
    static public WfdManagerEx getManager(Context context) {
        // Without a stub, each call builds a new WfdConnectionManager, so separate callers do not
        // share one manager.
        return sStubManager != null ? sStubManager : new WfdManagerEx(new WfdConnectionManager(context));
    }

    /**
     * for hook
     */
    public boolean setDeviceType(int type) {
        return mManager.setDeviceType(type);
    }

    /**
     * for hook
     */
    public boolean start(String btDeviceAddress) {
        return mManager.startWithBtDeviceAddress(btDeviceAddress);
    }

    /**
     * for hook
     */
    public boolean stop(String btDeviceAddress) {
        return mManager.stopWithBtDeviceAddress(btDeviceAddress);
    }

    /**
     * for hook
     */
    public boolean addSinkBtAddress(Activity activity, String btDeviceAddress) {
        return mManager.addSinkBtAddress(activity, btDeviceAddress);
    }

    /**
     * for hook
     */
    public boolean removeSinkBtAddress(Activity activity, String btDeviceAddress) {
        return mManager.removeSinkBtAddress(activity, btDeviceAddress);
    }

    /**
     * Calls getSinkViewMode through reflection; returns -1 if it is unavailable.
     */
    public int getSinkViewMode() {
        int ret = -1;
        try {
            // getMethod finds only public methods, inherited ones included; a missing method
            // raises NoSuchMethodException, which the catch below absorbs.
            Method sinkViewModeMethod = mManager.getClass().getMethod("getSinkViewMode");
            Object result = sinkViewModeMethod.invoke(mManager);
            // The cast unboxes the Integer; a null result throws NullPointerException and a
            // non-Integer throws ClassCastException, and both are caught, so ret stays -1.
            ret = (Integer) result;
        } catch (Exception e) {
            XlLog.d(SUB_TAG, "getSinkViewMode Exception" + e.getMessage());
        }
        return ret;
    }

    /**
     * Calls setSinkViewMode through reflection; does nothing if it is unavailable.
     */
    public void setSinkViewMode(int mode) {
        try {
            // The parameter type must be the primitive int.class, because Integer.class would not
            // match a setSinkViewMode(int) signature.
            Method sinkViewModeMethod = mManager.getClass().getMethod("setSinkViewMode", int.class);
            // invoke autoboxes mode; an exception thrown inside the method arrives wrapped in
            // InvocationTargetException and is logged like a lookup failure.
            sinkViewModeMethod.invoke(mManager, mode);
        } catch (Exception e) {
            XlLog.d(SUB_TAG, "setSinkViewMode Exception" + e.getMessage());
        }
    }

}
