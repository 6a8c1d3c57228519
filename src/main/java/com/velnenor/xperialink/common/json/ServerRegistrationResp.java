/*
 * Plain field holder for a server registration response: uuid, response type code and btAddress.
 */
package com.velnenor.xperialink.common.json;

public class ServerRegistrationResp {
    public String uuid;
    public int respType;
    public String btAddress;
}
