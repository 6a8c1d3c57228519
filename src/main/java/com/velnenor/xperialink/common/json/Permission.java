/*
 * Holds four permission flags, each false until set.
 */
package com.velnenor.xperialink.common.json;

public class Permission {
    public boolean messagingAllowed;
    public boolean notifAllowed;
    public boolean mirrorAllowed;
    public boolean callAllowed;
}
