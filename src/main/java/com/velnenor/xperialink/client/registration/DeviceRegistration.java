package com.velnenor.xperialink.client.registration;

import android.content.Context;

import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.json.ServerInfo;

/**
 * Performs registration of a server device.
 */
public abstract class DeviceRegistration {
    private static final String SUB_TAG = "[DeviceRegistration] ";

    /** Specifies {@link RegistrationServer}. */
    public static final int REGISTRATION_METHOD_BLUETOOTH = 0;

    /** The results of registration operation. */
    public enum RegistrationResult {
        /** Registration operation has succeeded. */
        SUCCEEDED,
        /** Registration operation has been cancelled manually. */
        CANCELED,
        /** Registration process has timed out. */
        TIMEDOUT,
        /** I/O error has occurred. */
        IO_ERROR,
        /** Registration is not available. */
        NOT_AVAILABLE,
        /** Http error has occurred. */
        HTTP_ERROR,
    }

    /**
     * Callback interface for registration results.
     */
    public interface Callback {
        /**
         * Notifies when the received server information has been successfully registered to local
         * database.
         * @param serverAddress The MAC address of the server connected.
         * @param serverInfo The {@link ServerInfo} instance of registered server.
         */
        void serverInfoRegistered(String serverAddress, ServerInfo serverInfo);
    }

    /**
     * When this is non-null it overrides the method argument and is returned for every call.
     */
    private static DeviceRegistration sStubRegistration = null;

    /**
     * Gets an instance of DeviceRegistration.
     * @param method Method to use for finding a server.
     * @param context The context.
     * @return An instance of {@link DeviceRegistration}, or null for an unknown method.
     */
    public static DeviceRegistration getRegistration(int method, Context context) {
        XlLog.d(SUB_TAG,  "getInstance: type " + method);
        if (sStubRegistration != null) {
            return sStubRegistration;
        } else if (method == REGISTRATION_METHOD_BLUETOOTH) {
            return new RegistrationServer(context);
        }
        return null;
    }

    /**
     * Starts a registration process. This method starts a search for the target device and server
     * information exchange.
     * @param pairingCode The pairing code to be used for registration.
     * @param cb The callback to be executed when registration process has finished.
     * @return The first error detected. It may be the result of exchanging server information or
     * internal error.
     */
    public abstract RegistrationResult start(String pairingCode, Callback cb);

    /**
     * Stops registration process.
     */
    public abstract void stop();

}
