package com.velnenor.xperialink.client;

import com.velnenor.xperialink.common.json.AppNotificationInfo;

import java.util.List;

/**
 * Defines callback methods to receive events specific to App Notifications.
 */
public interface XperiaLinkAppNotificationsCallback {

    /**
     * Handles onAppNotificationsUpdated event.
     * @param appNotificationInfoList
     */
    void onAppNotificationsUpdated(List<AppNotificationInfo> appNotificationInfoList);

    /**
     * Handles error event.
     * @param result
     */
    void onError(ClientUtil.Result result);

    /**
     * Called when an app notification has been posted.
     */
    void onAppNotificationPosted();

    /**
     * Called when screen mirroring starts.
     */
    void onScreenMirroringStarted();

    /**
     * Called when screen mirroring finishes.
     */
    void onScreenMirroringFinished();
}
