package com.velnenor.xperialink.server;

/**
 * The phone service's answers to its servers for one paired tablet on 127.0.0.1.
 */
public class PhoneServerCallback implements ServerUtil.Callback {
    public static final String TABLET = "00:11:22:33:44:55";

    private final String mSecretKey;
    /**
     * Volatile because tests flip these flags while server threads read them.
     */
    public volatile boolean mCallAllowed = true;
    public volatile boolean mSmsAllowed = true;

    public PhoneServerCallback(String secretKey) {
        mSecretKey = secretKey;
    }

    @Override
    public boolean isAppNotificationsSupported() {
        return true;
    }

    @Override
    public boolean isCallSupported() {
        return true;
    }

    @Override
    public boolean isSmsSupported(String deviceAddress) {
        return true;
    }

    @Override
    public boolean isAppNotificationsAllowed(String deviceAddress, String userSerialNo) {
        return true;
    }

    @Override
    public boolean isSmsAllowed(String deviceAddress, String userSerialNo) {
        return mSmsAllowed && TABLET.equals(deviceAddress);
    }

    @Override
    public boolean isCallAllowed(String deviceAddress, String userSerialNo) {
        return mCallAllowed && TABLET.equals(deviceAddress);
    }

    @Override
    public boolean isTetheringAllowed() {
        return true;
    }

    @Override
    public void onUpdateAppNotificationCheckedList(String deviceAddress, String userSerialNo,
            String pkgName, boolean isChecked) {
    }

    @Override
    public String getDeviceAddress(String ipAddress, String pxluser) {
        // Any other source address maps to null.
        return "127.0.0.1".equals(ipAddress) ? TABLET : null;
    }

    @Override
    public boolean accessCheck(String deviceAddress, String userSerialNo) {
        return TABLET.equals(deviceAddress);
    }

    @Override
    public String getSecretKey(String deviceAddress, String userSerialNo) {
        // Returns the same key for every device and serial.
        return mSecretKey;
    }
}
