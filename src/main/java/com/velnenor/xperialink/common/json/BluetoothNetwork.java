/*
 * Holds three Bluetooth tethering and pairing flags, all false by default.
 */
package com.velnenor.xperialink.common.json;

public class BluetoothNetwork {
    public boolean btTetheringEnabled;
    public boolean btTetheringSupported;
    public boolean btPairingNeededFromJBMR1Client;
}
