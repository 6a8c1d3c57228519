/*
 * Stores one wallpaper image per device address as a private app file whose name is the address
 * followed by "_wallpaper"; for address "A" the file is "A_wallpaper". writeWallpaper replaces the
 * whole file, readWallpaper loads it back into one array, hasWallpaper checks that the file exists
 * and removeWallpaper deletes it. All four build the file name the same way, so they always agree
 * on it. Every method is static and the class keeps no state.
 */
package com.velnenor.xperialink.client.wallpaper;

import android.content.Context;

import com.velnenor.xperialink.common.XlLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The simple wallpaper store function. At present, the wallpaper is stored to a file.
 *
 */
public class WallpaperUtil {
    /** PREFIX for TAG string. */
    private static final String SUB_TAG = "[" + WallpaperUtil.class.getSimpleName() + "] ";
    /**
     * Suffix appended to the device address; files written under a different suffix would no
     * longer be found by these methods.
     */
    private static final String FILE_NAME = "_wallpaper";

    /**
     * Constructor.
     */
    public WallpaperUtil() {
        // do nothing.
    }

    /**
     * Read wallpaper data.
     *
     * @param context The application's environment.
     * @param deviceAddress The device address to write the wallpaper.
     * @return byte array including the wallpaper, or null if the wallpaper doesn't exist.
     */
    public static byte[] readWallpaper(Context context, String deviceAddress) {
        // Stays null for a missing file, an empty file or a read error.
        byte[] imageData = null;
        InputStream in = null;
        try {
            in = context.openFileInput(deviceAddress + FILE_NAME);
            if (in != null) {
                // available() is taken as the file size, so the whole image is read with one call
                // into an array of exactly that length.
                int iSize = in.available();
                if (iSize > 0) {
                    imageData = new byte[iSize];
                    // A single read fills the array; a count of zero or less is only logged, and
                    // the array is still returned.
                    int readlen = in.read(imageData);
                    if (readlen <= 0) {
                        XlLog.d(SUB_TAG, " readlen: " + readlen);
                    }

                } else {
                    // An empty file gives null, because the array is only allocated for a positive
                    // size.
                    XlLog.d(SUB_TAG, " available: " + iSize);
                }
            }
        } catch (IOException e) {
            XlLog.w("readWallpaper", e);
            imageData = null;
        } finally {
            // Close failures are only logged and never change the returned data.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                XlLog.d(SUB_TAG, "readWallpaper close failed");
            }

        }
        return imageData;
    }

    /**
     * Write wallpaper data.
     *
     * @param context The application's environment.
     * @param imageData The wallpaper data to write.
     * @param deviceAddress The device address to write the wallpaper.
     * @return true if the image data is written to the file, else false.
     */
    public static boolean writeWallpaper(Context context, byte[] imageData, String deviceAddress) {
        boolean isSuccess = true;
        OutputStream out = null;

        try {
            // MODE_PRIVATE without the append flag truncates an existing file, so each write
            // replaces the previous wallpaper for that address.
            out = context.openFileOutput(deviceAddress + FILE_NAME, Context.MODE_PRIVATE);
            if (out != null) {
                // imageData must be non-null; its full length is written in one call.
                out.write(imageData, 0, imageData.length);
            }
        } catch (IOException e) {
            XlLog.w("writeWallpaper", e);
            // Only I/O failures give false; close failures in the finally block leave the result
            // true.
            isSuccess = false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                XlLog.d(SUB_TAG, "writeWallpaper close failed");
            }

        }

        return isSuccess;
    }

    /**
     * Remove wallpaper data.
     *
     * @param context The application's environment.
     * @param deviceAddress The device address to write the wallpaper.
     */
    public static void removeWallpaper(Context context, String deviceAddress) {
        // The boolean from deleteFile is ignored, so removing a wallpaper that does not exist does
        // nothing and reports nothing.
        context.deleteFile(deviceAddress + FILE_NAME);
    }

    /**
     * Check if wallpaper for the deviceAddress is stored locally.
     *
     * @param context The application's environment.
     * @param deviceAddress The device address to write the wallpaper.
     * @return true if the wallpaper is stored, otherwise false.
     */
    public static boolean hasWallpaper(Context context, String deviceAddress) {
        // Only existence is checked; an empty file counts as stored even though readWallpaper
        // returns null for it.
        File file = context.getFileStreamPath(deviceAddress + FILE_NAME);

        return file.exists();
    }
}
