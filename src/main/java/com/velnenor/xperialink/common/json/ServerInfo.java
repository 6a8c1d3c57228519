package com.velnenor.xperialink.common.json;

/**
 * Holds a server's product name, Bluetooth address and tethering support flag.
 */
public class ServerInfo {
    public String productName;
    public String btAddress;
    public boolean btTetheringSupported;
}
