/*
 * Holds one IP address string and five port numbers, each zero until set.
 */
package com.velnenor.xperialink.common.json;

public class WifiHttpInfo {
    public String ipAddress;
    public int contactPortNumber;
    public int smsPortNumber;
    public int callPortNumber;
    public int wallpaperPortNumber;
    public int appNotificationsPortNumber;
}
