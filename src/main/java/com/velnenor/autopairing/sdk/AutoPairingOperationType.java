/*
 * Integer operation codes (add 0, delete 1, update 2) that AutoPairingManager sends under
 * KEY_OPERATION_TYPE.
 */
package com.velnenor.autopairing.sdk;

public class AutoPairingOperationType {
    /** add */
    public static final int TYPE_ADD = 0;
    /** delete */
    public static final int TYPE_DELETE = 1;
    /** update */
    public static final int TYPE_UPDATE = 2;
}
