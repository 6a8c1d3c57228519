/*
 * Holds a match flag, an allowed flag and three strings for SSIDs and a server address.
 */
package com.velnenor.xperialink.common.json;

public class HomeNetwork {
    public boolean isAccessPointMatched;
    public boolean serverHomeNetworkAllowed;
    public String serverConnectedSsid;
    public String clientSsid;
    public String wifiServerIpAddress;
}
