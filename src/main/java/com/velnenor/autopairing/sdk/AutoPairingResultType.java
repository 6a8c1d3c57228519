package com.velnenor.autopairing.sdk;

/**
 * Auto Pairing Result
 */
public class AutoPairingResultType {
    /** Status result : not started. */
    public static final int STATUS_NOT_STARTED = 0;
    /** Status result : progress. */
    public static final int STATUS_PROGRESS = 1;
    /** Status result : success. */
    public static final int STATUS_SUCCESS = 2;
    /** Status result : error. */
    public static final int STATUS_ERROR = 3;
    /** Status result : skip. */
    public static final int STATUS_SKIP = 4;
    /** Status result : canceled. */
    public static final int STATUS_CANCELED = 5;
}
