/*
 * Holds a photo string and a requested width and height, unchecked.
 */
package com.velnenor.xperialink.common.json;

public class WallpaperInfo {
    public String photo;
    public int requestWidth;
    public int requestHeight;
}
