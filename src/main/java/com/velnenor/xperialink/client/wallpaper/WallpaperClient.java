/*
 * Builds a wallpaper-info request holding the requested width and height, encrypts it through
 * MessageUtil with mSecretKey, and sends it to "/ctrl/wallpaper-info" on a given port through a
 * ClientUtil fetched on each call. getInstance returns the stub instance when one is set;
 * otherwise it checks its arguments and creates a new client. The ClientUtil from the latest
 * getWallpaper call is kept in mClientUtil so that cancel can stop it. cancel then drops that
 * reference, so a second cancel does nothing until getWallpaper runs again.
 */
package com.velnenor.xperialink.client.wallpaper;

import android.content.Context;

import com.velnenor.xperialink.client.ClientUtil;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.json.WallpaperInfo;

/**
 * The WallpaperClient is a class to operate wallpaper processing.
 */
public class WallpaperClient {

    private static final String SUB_TAG =
            "[Client][" + WallpaperClient.class.getSimpleName() + "] ";

    /**
     * Returned by getInstance instead of a new client whenever it is non-null; the argument null
     * checks are skipped in that case.
     */
    private static WallpaperClient  sStubWallpaperClient = null;

    private Context mContext = null;
    /**
     * Holds the ClientUtil of the most recent getWallpaper call; null before any request and again
     * after cancel.
     */
    private ClientUtil mClientUtil = null;
    private String mDeviceAddress = null;
    /**
     * Used both to encrypt the request in MessageUtil and to obtain the ClientUtil; getInstance
     * rejects null before building a client.
     */
    private String mSecretKey = null;

    /**
     * Constructor.
     *
     * @param context The operation context.
     * @param deviceAddress The target device address used for one-to-one communication.
     * @param secretKey The secret key to encrypt the control message.
     */
    WallpaperClient(Context context, String deviceAddress, String secretKey) {
        XlLog.d(SUB_TAG, "WallpaperClient");
        mContext = context;
        mDeviceAddress = deviceAddress;
        mSecretKey = secretKey;
    }

    /**
     * Get the WallpaperClient instance.
     *
     * @param context The operation context.
     * @param deviceAddress The target device address used for one-to-one communication.
     * @param secretKey The secret key to encrypt the control message.
     * @return The WallpaperClient object.
     */
    public static WallpaperClient getInstance(
            Context context, String deviceAddress, String secretKey) {
        XlLog.d(SUB_TAG, "getInstance : " + sStubWallpaperClient);
        WallpaperClient client = null;

        if (sStubWallpaperClient != null) {
            client = sStubWallpaperClient;
        } else {
            // All three arguments are required only when a new client is built; any null throws
            // IllegalArgumentException instead of returning null.
            if (null == context || null == deviceAddress || null == secretKey) {
                throw new IllegalArgumentException("Invalid parameter.");
            }
            client = new WallpaperClient(context, deviceAddress, secretKey);
        }
        return client;
    }

    /**
     * Cancel the communication
     */
    public void cancel() {
        XlLog.d(SUB_TAG, "cancel");
        /* If already has been connected, try to cancel it */
        if (null != mClientUtil) {
            // The reference is cleared afterwards, so a repeated cancel, or a cancel before any
            // request, does nothing.
            mClientUtil.cancel();
            mClientUtil = null;
        }
    }

    /**
     * Get the wallpaper information.
     *
     * @param portNumber The port number to send the request to.
     * @param wallpaper The wallpaper container.
     * @param requestWidth The wallpaper request width.
     * @param requestHeight The wallpaper request height.
     * @param callback The callback to monitor the result.
     * @return The result within the ClientUtil.
     */
    public ClientUtil.Result getWallpaper(int portNumber, Wallpaper wallpaper, int requestWidth,
            int requestHeight, ClientUtil.Callback callback) {

        XlLog.d(SUB_TAG, "getWallpaper " + Thread.currentThread().getId());
        XlLog.d(SUB_TAG, "requestWidth: " + requestWidth + " requestHeight: " + requestHeight);
        ClientUtil.Result result;
        // A null callback is reported as OTHER_ERROR; no request is built or sent, and mClientUtil
        // is left as it was.
        if (null == callback) {
            XlLog.d(SUB_TAG, "Invalid parameter:");
            result = ClientUtil.Result.OTHER_ERROR;
        } else {
            WallpaperInfo requestData = new WallpaperInfo();
            requestData.requestWidth = requestWidth;
            requestData.requestHeight = requestHeight;
            // The request carries only the requested size, for example 1080 by 1920, and is
            // encrypted with the key given at construction.
            String msg = MessageUtil.composeGetWallpaperInfoRequest(requestData, mSecretKey);
            XlLog.d(SUB_TAG, "requestMessage : " + msg);

            // Stored before sending so that cancel, called from another thread, can reach the
            // request in progress; an earlier ClientUtil is replaced without being cancelled here.
            mClientUtil = ClientUtil.getInstance(mContext,
                    mDeviceAddress, mSecretKey);

            // The caller's Wallpaper container and callback are passed through unchanged, and the
            // Result returned by requestMessage becomes this method's result.
            result = mClientUtil.requestMessage("/ctrl/wallpaper-info", msg, portNumber,
                    null, null, null, wallpaper, callback);
            XlLog.d(SUB_TAG, "getWallpaperInfoRequest result:" + result);
        }

        return result;
    }

    /**
     * The Wallpaper is a class to gather wallpaper information.
     *
     */
    public static class Wallpaper {
        /** The byte array to write/ read wallpaper data. */
        public byte[] photo = null;

        /**
         * Constructor.
         */
        public Wallpaper() {
            // using default initialization.
        }
    }
}
