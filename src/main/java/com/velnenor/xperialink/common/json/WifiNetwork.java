/*
 * Holds an access point's enabled flag, name and password as plain fields.
 */
package com.velnenor.xperialink.common.json;

public class WifiNetwork {
    public boolean accessPointEnabled;
    public String accessPointSsid;
    public String accessPointPassword;
}
