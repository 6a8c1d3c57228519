/*
 * Holds four feature-support flags, all false by default.
 */
package com.velnenor.xperialink.common.json;

public class Feature {
    public boolean smsSupported;
    public boolean notifSupported;
    public boolean mirrorSupported;
    public boolean callSupported;
}
