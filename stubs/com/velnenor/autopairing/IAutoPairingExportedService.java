// Stand-in for com.velnenor.autopairing.IAutoPairingExportedService, the AIDL interface of the
// system's one-touch pairing service (bound by autopairing/sdk/AutoPairingManager). Only what the
// caller uses: the four calls and Stub.asInterface. There is no transaction proxy, so only a Stub
// living in this process (queryLocalInterface) is reached; any other binder gives null.
package com.velnenor.autopairing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public interface IAutoPairingExportedService extends IInterface {

    int requestAutoPairingAllData(String packageName) throws RemoteException;

    String getAutoPairingData(Map data) throws RemoteException;

    int setAutoPairingData(Map data) throws RemoteException;

    int notifySetupResult(int resultType, String resultResourceName, String packageName)
            throws RemoteException;

    /**
     * Unlike a Stub generated from AIDL, this one has no onTransact, so calls arriving through a
     * binder from another process are not dispatched to these methods.
     */
    abstract class Stub extends Binder implements IAutoPairingExportedService {
        private static final String DESCRIPTOR =
                "com.velnenor.autopairing.IAutoPairingExportedService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAutoPairingExportedService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAutoPairingExportedService) {
                return (IAutoPairingExportedService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
