package com.velnenor.autopairing.sdk;

/**
 * Interface for developers.
 */
public interface DebugConfig {

    /**
     * setting for sdk logging
     * true:enable log. false disable sdk log.
     */
    public static final boolean LOG_ENABLED = false;

    /** log Tag text */
    public static final String LOG_TAG = "AutoPairingSDK";
}
