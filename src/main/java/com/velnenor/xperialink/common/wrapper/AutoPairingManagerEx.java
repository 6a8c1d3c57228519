package com.velnenor.xperialink.common.wrapper;

import android.content.Context;

import com.velnenor.autopairing.sdk.AutoPairingManager;
import com.velnenor.autopairing.sdk.IAutoPairingManagerCallback;

/**
 * For wrapping AutoPairingManager
 * 
 */
public class AutoPairingManagerEx {

    /**
     * Test hook; while this stays null each getManager call creates a new AutoPairingManager, so
     * callers holding different wrappers do not share one manager.
     */
    private static AutoPairingManagerEx sStubManager = null;
    private AutoPairingManager mManager = null;

    AutoPairingManagerEx(AutoPairingManager manager) {
        mManager = manager;
    }

    /**
     * Gets an instance of this class that is configured to communicate with the AutoPairing
     * service.
     * @param context the context
     * @return an instance of this class
     */
    public static AutoPairingManagerEx getManager(Context context) {
        // The stub check comes first, so with a stub set the context is not used.
        return (sStubManager != null) ? sStubManager : new AutoPairingManagerEx(
                new AutoPairingManager(context));
    }

    /**
     * Register data for auto pairing, this data will be sent to AutoPairing service.
     * @param inTag The tag key used in autopairing, ALWAYS need to put plugin name here as the
     * prefix. We also need 2 other info should be append in plugin dev. One is a dot. And the
     * second is the attribute name which is broadcasted out. e.g.
     * "Alpha.BluetoothHardwareAddress".
     * @param inData the data need to be registered as value of pair key
     * @param isDiffusion true if AutoPairing service want to broadcast the data out to all XL
     * client
     * @return errorcode
     */
    public int addAutoPairingData(String inTag, String inData, boolean isDiffusion) {
        // The result code comes straight from AutoPairingManager and is not checked here, so
        // callers must test it themselves.
        return mManager.addAutoPairingData(inTag, inData, isDiffusion);
    }

    /**
     * Delete auto pairing data which can never be used anymore
     * @param inTag same as inTag in addAutoPairingData
     * @param isDiffusion true if AutoPairing service want to broadcast the data out to all XL
     * client
     * @return errorcode Delete request is success or not
     */
    public int deleteAutoPairingData(String inTag, boolean isDiffusion) {
        return mManager.deleteAutoPairingData(inTag, isDiffusion);
    }

    /**
     * Get auto pairing data
     * @param inTag same as inTag in addAutoPairingData
     * @return data the registered data
     */
    public String getAutoPairingData(String inTag) {
        return mManager.getAutoPairingData(inTag);
    }

    /**
     * register AutoPairingListener, the callback must be type of IAutoPairingManagerCallback.Stub
     * @param callback callback of autopairing
     */
    public void registerCallback(IAutoPairingManagerCallback callback) {
        // Only one callback can be taken back, since unregisterCallback has no argument; callers
        // should pair each registerCallback with unregisterCallback on the same wrapper.
        mManager.registerCallback(callback);
    }

    /**
     * call in setup to tell autopairingService the preparation has been done.
     */
    public void setup() {
        // The setup and terminate calls go to the wrapped manager, so they must be made on the
        // same wrapper instance and not on a second one from getManager.
        mManager.setup();
    }

    /**
     * call in terminate to release source register.
     */
    public void terminate() {
        mManager.terminate();
    }

    /**
     * Unregister AutoPairingListener
     */
    public void unregisterCallback() {
        mManager.unregisterCallback();
    }

    /**
     * Update auto pairing data
     * @param inTag The tag key used in autopairing, ALWAYS need to put plugin name here as the
     * prefix. We also need 2 other info should be append in plugin dev. One is a dot. And the
     * second is the attribute name which is broadcasted out. e.g.
     * "Alpha.BluetoothHardwareAddress".
     * @param inData the data need to be registered as value of pair key
     * @param isDiffusion true if AutoPairing service want to broadcast the data out to all XL
     * client
     * @return errorcode
     */
    public int updateAutoPairingData(String inTag, String inData, boolean isDiffusion) {
        return mManager.updateAutoPairingData(inTag, inData, isDiffusion);
    }

    /**
     * notify setup result to service for error control
     * @param resultType type of setup result
     * @param errorResourceName resource name of failure reason message
     * @return errorcode
     */
    public int notifySetupResult(final int resultType, String errorResourceName) {
        // The result type and resource name are passed through unchanged; any check of their
        // values is left to the service.
        return mManager.notifySetupResult(resultType, errorResourceName);
    }

    /**
     * Request all auto pairing data.
     * @return errorcode
     */
    public int requestAutoPairingAllData() {
        return mManager.requestAutoPairingAllData();
    }
}
