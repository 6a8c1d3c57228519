/*
 * Holds a client device's identity fields, including a secret key, as plain public values.
 */
package com.velnenor.xperialink.common.json;

public class ClientInfo {
    public String uuid;
    public String productName;
    public String btAddress;
    public String btName;
    public int sdkVersion;
    public String userSerialNo;
    public String secretKey;
}
