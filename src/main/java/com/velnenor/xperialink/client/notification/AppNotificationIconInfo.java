/*
 * Plain holder for a notification's large and small icon bitmaps, the views that show them and
 * their frames, a color value and the server's display density.
 */
package com.velnenor.xperialink.client.notification;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Entity for application notification icon information.
 */

public class AppNotificationIconInfo {

    public Bitmap largeIcon;
    public Bitmap smallIcon;
    public ImageView largeIconView;
    public ImageView smallIconView;
    public ImageView tinySmallIconView;
    public ImageView tinySmallIconFrameView;
    public ImageView smallIconFrameView;
    public int color;
    public float serverDensity;

}
