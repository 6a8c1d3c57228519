package com.velnenor.autopairing.sdk;

/**
 * Auto Pairing Manager Result
 */
public class AutoPairingManagerResult {
    /** result : succeeded. */
    public static final int SUCCESS = 0;
    /** result : failed. */
    public static final int FAILED = 1;
    /** result : failed - entry is blocked. */
    public static final int FAILED_ENTRY_BLOCKED = 2;
    /** result : failed - illegal argument. */
    public static final int FAILED_ILLEGAL_ARGUMENT = 3;
    /** result : failed - this tag was reserved. */
    public static final int FAILED_RESERVED_TAG = 4;
}
