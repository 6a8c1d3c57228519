/*
 * Holds a client's pairing identity fields and can render most of them as labelled text.
 */
package com.velnenor.xperialink.common.json;

public class ClientInfoForAutoPairing {
    public String productName;
    public String btAddress;
    public String uuid;
    public String userSerialNo;
    public String secretKey;
    public int version;

    @Override
    public String toString() {
        StringBuilder strBuilder=new StringBuilder();
        strBuilder.append("[productName] ").append(productName)
        .append(" [btAddress] ").append(btAddress)
        .append(" [uuid] ").append(uuid)
        .append(" [userSerialNo] ").append(userSerialNo)
        .append(" [version] ").append(version);
        return strBuilder.toString();
    }
}
