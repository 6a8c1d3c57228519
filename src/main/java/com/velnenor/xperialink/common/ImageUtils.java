/*
 * Decides whether a bitmap is monochrome by copying all its pixels into an int array and testing
 * each one; the first visible coloured pixel ends the scan.
 */
package com.velnenor.xperialink.common;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Image helpers for notification icons.
 */
public class ImageUtils {
    /** Pixels less opaque than this are not looked at. */
    private static final int ALPHA_TOLERANCE = 50;
    /** Largest difference between the colour channels of a gray pixel. */
    private static final int TOLERANCE = 20;

    /**
     * Tells whether the bitmap holds only gray pixels (white, gray or black, ignoring nearly
     * transparent ones), as a monochrome notification icon does.
     *
     * @param bitmap the image
     * @return true if every visible pixel is gray
     */
    public boolean isGrayscale(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Needs width × height ints at once, for example 9216 for a 96 × 96 icon.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) {
            if (!isGrayscale(pixel)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isGrayscale(int color) {
        // Pixels with alpha below 50 count as gray whatever their colour, so a fully transparent
        // bitmap is grayscale.
        if (Color.alpha(color) < ALPHA_TOLERANCE) {
            return true;
        }
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Example: (120, 130, 135) passes because every pair differs by less than 20; (120, 140,
        // 120) fails because r − g is exactly 20.
        return Math.abs(r - g) < TOLERANCE
                && Math.abs(r - b) < TOLERANCE
                && Math.abs(g - b) < TOLERANCE;
    }
}
