package com.velnenor.autopairing.sdk;

/**
 * Callbacks are invoked while the manager's lock is held.
 */
public interface IAutoPairingManagerCallback {

    /**
     * Called when the service is connected
     */
    public void onPrepared();

    /**
     * Called when an error occurs.
     * @param errorMessage errorMessage
     */
    public void onError(String errorMessage);
}
