/*
 * Plain serializable holder for one app notification's fields. Every field is public and
 * unchecked, so each keeps its Java default until a caller or parser sets it.
 */
package com.velnenor.xperialink.common.json;

import java.io.Serializable;

public class AppNotificationInfo implements Serializable {
    public String index;
    public float serverDensity;
    public String packageName;
    public String cancelKey;
    public String contentText;
    public String titleText;
    public boolean isClearable;
    public long when;
    public int color;
    public String smallIcon;
    public String largeIcon;
    public String appName;
    public String pendingIntentActionKey;
    public boolean appsToNotify;
}
