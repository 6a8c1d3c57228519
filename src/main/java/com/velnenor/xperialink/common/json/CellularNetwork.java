/*
 * Holds two integer codes for service state and signal level, unchecked.
 */
package com.velnenor.xperialink.common.json;

public class CellularNetwork {
    public int serviceState;
    public int signalStrengthLevel;
}
