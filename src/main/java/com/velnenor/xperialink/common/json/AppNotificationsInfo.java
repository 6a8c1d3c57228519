/*
 * Wraps a list of notification holders that starts empty rather than null.
 */
package com.velnenor.xperialink.common.json;

import java.util.ArrayList;
import java.util.List;

public class AppNotificationsInfo {
    public List<AppNotificationInfo> appNotificationsInfo = new ArrayList<AppNotificationInfo>();
}
