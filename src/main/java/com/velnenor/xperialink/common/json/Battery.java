/*
 * Holds a charging flag and an integer level as plain public fields.
 */
package com.velnenor.xperialink.common.json;

public class Battery {
    public boolean batteryBeingCharged;
    public int batteryLevel;
}
