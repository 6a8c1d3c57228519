package com.velnenor.autopairing.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.velnenor.autopairing.IAutoPairingExportedService;

import java.util.HashMap;
import java.util.List;

/**
 * Class to use Auto Pairing Service
 */
public class AutoPairingManager {

    /** reserved tag **/
    public static final String RESERVED_TAG_GEN_INFO = "general-information";

    private static final String SUB_TAG = "[" + AutoPairingManager.class.getSimpleName() +"] ";

    /** Target service class name */
    private static final String TARGET_SERVICE_CLASS = "com.velnenor.autopairing.AutoPairingService";

    /** Cause passed to onError() when disconnected */
    private static final String ON_ERROR_CAUSE_DISCONNECT= "unexpected disconnect.";

    private Context mContext = null;
    private IAutoPairingExportedService mService = null;
    private AutoPairingServiceConnection mServiceConnection = null;
    private IAutoPairingManagerCallback mManagerCallback = null;
    private String mPackageName = null;

    private class AutoPairingServiceConnection implements ServiceConnection{

        /** {@inheritDoc} */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Locked on the manager so mService is never swapped while a synchronized request
            // method is using it.
            synchronized (AutoPairingManager.this) {
                mService = IAutoPairingExportedService.Stub.asInterface(service);

                if(mManagerCallback != null){
                    // Runs on the main thread while holding the manager lock, so the callback can
                    // call request methods without blocking.
                    mManagerCallback.onPrepared();
                }
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (AutoPairingManager.this) {
                if (mManagerCallback != null) {
                    // The error is reported before mService is cleared; the connection stays
                    // registered, so terminate() is still needed to unbind.
                    mManagerCallback.onError(ON_ERROR_CAUSE_DISCONNECT);
                }
                mService = null;
            }
        }
    }

    /**
     * constructor
     * @param context context
     */
    public AutoPairingManager(Context context) {
        mContext = context;
    }

    /**
     * Registers the callback. A null callback is ignored.
     * @param callback IAutoPairingManagerCallback
     */
    public void registerCallback(IAutoPairingManagerCallback callback){
        if(callback != null){
            // A second registration replaces the first; only one callback is held.
            mManagerCallback = callback;
        }
    }

    /**
     * Unregisters the callback.
     */
    public void unregisterCallback(){
        mManagerCallback = null;
    }

    /**
     * Binds the service.
     */
    public synchronized void setup() {
        // Captured before binding so every request sent after onPrepared carries this package
        // name.
        mPackageName = mContext.getPackageName();
        doBindService();
    }

    /**
     * Unbinds the service.
     */
    public synchronized void terminate() {
        doUnbindService();
    }

    private synchronized void doBindService() {
        // A repeated setup() does nothing while a connection object exists, even if the service
        // has not connected yet.
        if (mServiceConnection == null) {
            mServiceConnection = new AutoPairingServiceConnection();

            Intent intent = new Intent();
            String servicePackage[] = getTargetOtsPackageName();
            if (servicePackage != null) {
                intent.setClassName(servicePackage[0], servicePackage[1]);
                mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Nothing was bound, so there is nothing to unbind later.
                mServiceConnection = null;
            }
        }
    }

    private synchronized void doUnbindService() {
        if (mServiceConnection != null) {
            // mService is cleared here because onServiceDisconnected is not called on an explicit
            // unbind.
            mContext.unbindService(mServiceConnection);
            mServiceConnection = null;
            mService = null;
        }
    }

    /**
     * requestAutoPairingAllData
     * @return see AutoPairingManagerResult
     */
    public synchronized int requestAutoPairingAllData(){
        int result = AutoPairingManagerResult.FAILED;

        if(mService != null){
            try {
                // Request data from Service
                result = mService.requestAutoPairingAllData(mPackageName);
            } catch (RemoteException e) {
                Log.e(DebugConfig.LOG_TAG, SUB_TAG + "requestAutoPairingAllData : " + e);
            }
        }

        return result;
    }

    /**
     * getAutoPairingData
     * @param inTag Key of the data to be read
     * @return result getData
     */
    public synchronized String getAutoPairingData(String inTag){

        String outData = null;

        // A null or empty tag returns null without contacting the service, the same as a failed
        // lookup.
        if (mService != null && (inTag != null && !inTag.isEmpty())) {

            // Create Map
            AutoPairingAppDataMap appDataMap = new AutoPairingAppDataMap(new HashMap<String, Object>());
            appDataMap.putString(AutoPairingAppDataMap.KEY_PACKAGE_NAME, mPackageName);
            appDataMap.putString(AutoPairingAppDataMap.KEY_UNIQUE_TAG, inTag);

            try {
                // Get data from Service
                outData = mService.getAutoPairingData(appDataMap.getMap());
            } catch (RemoteException e) {
                Log.e(DebugConfig.LOG_TAG, SUB_TAG + "getAutoPairingData : " + e);
            }
        }

        return outData;
    }

    /**
     * addAutoPairingData
     * @param inTag inTag Key of the data to be read
     * @param inData add Data to be read
     * @param isDiffusion Flag to diffuse the data
     * @return see AutoPairingManagerResult
     */
    public synchronized int addAutoPairingData(String inTag, String inData, boolean isDiffusion){
        // Null data is rejected here; delete passes null on purpose, so the check cannot move into
        // setAutoPairingData.
        return inData == null ? AutoPairingManagerResult.FAILED_ILLEGAL_ARGUMENT : setAutoPairingData(inTag, AutoPairingOperationType.TYPE_ADD, inData, isDiffusion);
    }

    /**
     * deleteAutoPairingData
     * @param inTag inTag Key of the data to be read
     * @param isDiffusion Flag to diffuse the data
     * @return see AutoPairingManagerResult
     */
    public synchronized int deleteAutoPairingData(String inTag, boolean isDiffusion){
        return setAutoPairingData(inTag, AutoPairingOperationType.TYPE_DELETE, null, isDiffusion);
    }

    /**
     * updateAutoPairingData
     * @param inTag inTag Key of the data to be read
     * @param inData Data to be updated
     * @param isDiffusion Flag to diffuse the data
     * @return see AutoPairingManagerResult
     */
    public synchronized int updateAutoPairingData(String inTag, String inData, boolean isDiffusion){
        return inData == null ? AutoPairingManagerResult.FAILED_ILLEGAL_ARGUMENT : setAutoPairingData(inTag, AutoPairingOperationType.TYPE_UPDATE, inData, isDiffusion);
    }

    /**
     * setAutoPairingData
     * @param inTag Key of the data to be read
     * @param OperationType add(0), delete(1), update(2)
     * @param inData Data to be write
     * @param isDiffusion Flag to diffuse the data
     * @return int result , see AutoPairingManagerResult
     */
    private int setAutoPairingData(String inTag, int OperationType, String inData, boolean isDiffusion){

        int result = AutoPairingManagerResult.FAILED;

        if (mService == null) {
            result = AutoPairingManagerResult.FAILED;
        } else if (inTag != null && !inTag.isEmpty()) {
            // Any tag that only begins with "general-information", such as
            // "general-information-x", is also refused.
            if(inTag.startsWith(AutoPairingManager.RESERVED_TAG_GEN_INFO)){
                result = AutoPairingManagerResult.FAILED_RESERVED_TAG;
            }else{
                // A time to live of 1 marks non-diffused data; diffused data gets
                // TIME_TO_LIVE_INFINITY (-1).
                int hasteKit_timeToLivInt = 1;
                if(isDiffusion){
                    hasteKit_timeToLivInt = AutoPairingAppDataMap.TIME_TO_LIVE_INFINITY;
                 }
                long timestampInt = System.currentTimeMillis();

                // Create Map
                AutoPairingAppDataMap appData = new AutoPairingAppDataMap(new HashMap<String, Object>());
                // 必須要素 AppDataMap
                appData.putString(AutoPairingAppDataMap.KEY_PACKAGE_NAME, mPackageName);
                appData.putString(AutoPairingAppDataMap.KEY_UNIQUE_TAG, inTag);
                // Stored as Long and the type and time to live as Integer; the service reads these
                // boxed types from the map.
                appData.putLong(AutoPairingAppDataMap.KEY_TIME_STAMP, timestampInt);
                appData.putInteger(AutoPairingAppDataMap.KEY_OPERATION_TYPE, OperationType);
                // For delete this puts a null value under KEY_APP_DATA, so the key is present with
                // no data.
                appData.putString(AutoPairingAppDataMap.KEY_APP_DATA, inData);
                appData.putInteger(AutoPairingAppDataMap.KEY_TIME_TO_LIVE, hasteKit_timeToLivInt);

                try {
                    // SetData to Service
                    result = mService.setAutoPairingData(appData.getMap());
                } catch (RemoteException e) {
                    Log.e(DebugConfig.LOG_TAG, SUB_TAG + "setAutoPairingData : " + e);
                }
            }
        }else{
            result = AutoPairingManagerResult.FAILED_ILLEGAL_ARGUMENT;
        }
        return result;
    }

    /**
     * notifySetupResult.
     *
     * Call this API if the setup process of the target app is completed successfully or is aborted.
     * @param resultType please use below.
     *     AutoPairingResultType.STATUS_ERROR,
     *     AutoPairingResultType.STATUS_SUCCESS,
     *     AutoPairingResultType.STATUS_SKIP,
     *     AutoPairingResultType.STATUS_CANCELED
     *
     * @param resultResourceName resultResourceName
     *
     * @return see AutoPairingManagerResult
     */
    public synchronized int notifySetupResult(int resultType, String resultResourceName){

        int result = AutoPairingManagerResult.FAILED;

        if(mService != null){
            try {
                // Completion Notice to Service
                result = mService.notifySetupResult(resultType, resultResourceName, mPackageName);
            } catch (RemoteException e) {
                Log.e(DebugConfig.LOG_TAG, SUB_TAG + "notifySetupResult : " + e);
            }
        }

        return result;
    }

    /**
     * Returns {packageName, className} of the first system app that declares the target service
     * class, or null when none does; non-system apps with the same class name are ignored.
     */
    private String[] getTargetOtsPackageName() {

        // Get all installed packages.
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_SERVICES);

        // Check service names.
        for (PackageInfo info : packageInfos) {
            if (info.services != null && info.services.length > 0) {
                // applicationInfo is assumed non-null for every installed package returned here.
                if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    for (ServiceInfo service : info.services) {
                        if (TARGET_SERVICE_CLASS.equals(service.name)) {
                            String[] ret = {service.packageName, service.name};
                            return ret;
                        }
                    }
                }
            }
        }

        return null;
    }
}
