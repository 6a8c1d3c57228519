/*
 * Lays out a notification's icon views from an AppNotificationIconInfo. A large icon, when
 * present, is centred and sized, and the small icon moves into a tiny badge view. Otherwise the
 * small icon alone fills the small icon view. Grayscale bitmaps get a tinted frame view behind
 * them; colored ones hide that frame. Icon sizes received from the server are converted from
 * server density to this device's density and capped at the popup icon dimension.
 */
package com.velnenor.xperialink.client.notification;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.ImageUtils;
import com.velnenor.xperialink.common.XlLog;

/**
 * This class is used to utility method related to application notification.
 */
public class AppNotificationUtil {

    private static final String SUB_TAG = "[" + AppNotificationUtil.class.getSimpleName() + "] ";

    /**
     * This function is used to set the notification icon of the notification.
     *
     * @param context
     *            The context.
     * @param appNotificationIcon
     *            The information of the notification icons and related views.
     */
    public static void setAppNotificationIcon(Context context,
            AppNotificationIconInfo appNotificationIcon) {

        XlLog.d(SUB_TAG, "showAppNotificationIcon");

        ImageUtils imageUtils = new ImageUtils();
        // When both bitmaps are null, neither branch runs and no view is changed.
        if (appNotificationIcon.largeIcon != null) {
            // Copies the view's current params into FrameLayout params so margins and gravity can
            // be set, then centres the large icon with no margins.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(appNotificationIcon.largeIconView.getLayoutParams());
            lp.setMargins(0, 0, 0, 0);
            lp.gravity = Gravity.CENTER;
            appNotificationIcon.largeIconView.setLayoutParams(lp);
            appNotificationIcon.largeIconView.setImageBitmap(appNotificationIcon.largeIcon);
            // Must follow setLayoutParams: fitIconSizeToClientDensity writes width and height
            // straight into the params object the view now holds.
            fitIconSizeToClientDensity(context, appNotificationIcon.largeIcon.getHeight(),
                    appNotificationIcon.largeIcon.getWidth(), appNotificationIcon.serverDensity,
                    appNotificationIcon.largeIconView.getLayoutParams());
            // In large-icon mode the small icon is shown through the tiny view instead of the
            // regular small icon view.
            appNotificationIcon.smallIconView.setVisibility(View.GONE);

            // Only a grayscale large icon keeps the small icon frame, tinted with the notification
            // color; a colored one hides it.
            if (imageUtils.isGrayscale(appNotificationIcon.largeIcon)) {
                setSmallIconBackgroundTint(context, appNotificationIcon.smallIconFrameView,
                        appNotificationIcon.color);
            } else {
                appNotificationIcon.smallIconFrameView.setVisibility(View.GONE);
            }

            if (appNotificationIcon.smallIcon != null) {
                appNotificationIcon.tinySmallIconView.setImageBitmap(appNotificationIcon.smallIcon);
                if (imageUtils.isGrayscale(appNotificationIcon.smallIcon)) {
                    setSmallIconBackgroundTint(context,
                            appNotificationIcon.tinySmallIconFrameView, appNotificationIcon.color);
                } else {
                    appNotificationIcon.tinySmallIconFrameView.setVisibility(View.GONE);
                }
            } else {
                appNotificationIcon.tinySmallIconView.setVisibility(View.GONE);
                appNotificationIcon.tinySmallIconFrameView.setVisibility(View.GONE);
            }

        } else if (appNotificationIcon.smallIcon != null) {

            appNotificationIcon.smallIconView.setImageBitmap(appNotificationIcon.smallIcon);

            // A grayscale small icon keeps its layout size and is only tinted; only colored small
            // icons are rescaled to client density.
            if (imageUtils.isGrayscale(appNotificationIcon.smallIcon)) {
                setSmallIconBackgroundTint(context, appNotificationIcon.smallIconFrameView,
                        appNotificationIcon.color);
            } else {
                fitIconSizeToClientDensity(context, appNotificationIcon.smallIcon.getHeight(),
                        appNotificationIcon.smallIcon.getWidth(), appNotificationIcon.serverDensity,
                        appNotificationIcon.smallIconView.getLayoutParams());
                appNotificationIcon.smallIconFrameView.setVisibility(View.GONE);
            }

            // Hides the views used only in large-icon mode so stale content from an earlier layout
            // does not show.
            appNotificationIcon.largeIconView.setVisibility(View.GONE);
            appNotificationIcon.tinySmallIconView.setVisibility(View.GONE);
            appNotificationIcon.tinySmallIconFrameView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the small icon background tint.
     *
     * @param imageview
     *            Instance of ImageView.
     * @param color
     *            The notification color defined in the application.
     */
    private static void setSmallIconBackgroundTint(Context context, ImageView imageview, int color) {
        // A color of 0 is treated as unset and replaced by the gray_400 resource.
        if (color != 0) {
            imageview.setColorFilter(color);
        } else {
            imageview.setColorFilter(context.getResources().getColor(R.color.gray_400));
        }
    }

    /**
     * Converts the size of the notification icon on the server side to the client density.
     * @param defaultSize
     *        The size of the icon on the server side.
     * @param serverDensity
     *        The density of the server side.
     * @return The notification icon size to display the icon.
     */
    private static int getClientIconSizeFromServerIconSize(Context context, int defaultSize, float serverDensity) {
        float clientDensity = context.getResources().getDisplayMetrics().density;
        // Server pixels become dp, then client pixels: 48 px at server density 3.0 is 16 dp, which
        // at client density 2.0 rounds to 32 px.
        float sizeInDp = defaultSize / serverDensity;
        return Math.round(sizeInDp * clientDensity);
    }

    /**
     * This method is used to set the icon item size in the layout params
     * to fit the client density.
     * @param height
     *            height of the Bitmap
     * @param width
     *            width of the Bitmap
     * @param serverDensity
     *            The density of the server side.
     * @param params
     *            {@link ViewGroup.LayoutParams} this parameter is set in this method
     */
    private static void fitIconSizeToClientDensity(Context context, int height, int width,
            float serverDensity, ViewGroup.LayoutParams params) {
        int heightInSrc = getClientIconSizeFromServerIconSize(context, height, serverDensity);
        int widthInSrc = getClientIconSizeFromServerIconSize(context, width, serverDensity);

        // If either converted side reaches the popup icon size, both sides are set to that size,
        // giving a square. With a 40 px cap, a 60x30 icon becomes 40x40. Smaller icons keep their
        // converted sizes.
        if (heightInSrc >= context.getResources().getDimensionPixelSize(
                R.dimen.client_notification_popup_icon_size)
                || widthInSrc >= context.getResources().getDimensionPixelSize(
                        R.dimen.client_notification_popup_icon_size)) {
            params.height = context.getResources().getDimensionPixelSize(
                    R.dimen.client_notification_popup_icon_size);
            params.width = context.getResources().getDimensionPixelSize(
                    R.dimen.client_notification_popup_icon_size);
        } else {
            params.height = heightInSrc;
            params.width = widthInSrc;
        }
    }
}
