package com.velnenor.xperialink.server;

import java.util.List;

/**
 * Listener for click on item in the settings fragment.
 *
 */
public interface SettingsFragmentListener {

    /**
     * Listener for clicking on the item in the list. Called when an identifier for a client device is clicked.
     *
     * @param deviceName the device name of the client device clicked.
     * @param deviceId the device id of the client device clicked.
     */
    void onDeviceItemClicked(String deviceName, String deviceId);

    /**
     * Listener for clicking the remote access.
     *
     * @param remoteAccess indicated if remote access is enabled.
     */
    void onRemoteInternetAccessClicked(boolean remoteAccess);

    /**
     * Gets current connection infos.
     *
     * @return The connection infos.
     */
    List<XperiaLinkService.ConnectionInfo> getConnectionInfos();
}
