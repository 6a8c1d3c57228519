/*
 * Describes a client's connection state; its nested HTTP info starts as an empty object, not null.
 */
package com.velnenor.xperialink.common.json;

public class ClientStatus {
    public boolean connected;
    public int clientDevice;
    public WifiHttpInfo wifiHttpInfo = new WifiHttpInfo();
    public int errorCode;
    public String errorMessage;
    public boolean screenMirroringSupported;
}
