/*
 * Resolves colors for tinting the UI. Above KitKat the colors come from the context's theme
 * attributes; on KitKat and below they come from this app's color resources. setThemeColorDrawable
 * builds on getThemePrimaryColor to tint a drawable, and getAccentColor falls back to that same
 * primary color on older versions.
 */
package com.velnenor.xperialink.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import com.velnenor.xperialink.R;

public class ThemeColorUtil {
    private static final String SUB_TAG = "[" + ThemeColorUtil.class.getSimpleName() + "] ";

    public static int getThemePrimaryColor(Context appContext) {
        int color;
        // The test is strictly greater than KITKAT, so KitKat itself uses the resource color, not
        // the theme attribute.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            color = getPrimaryColor(appContext);
        } else {
            color = appContext.getResources().getColor(R.color.primary_color);
        }
        XlLog.d(SUB_TAG, "getThemePrimaryColor color : " + color);
        return color;
    }

    public static int getThemePrimaryDarkColor(Context appContext) {
        int color;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            color = getPrimaryDarkColor(appContext);
        } else {
            // The pre-Lollipop fallback for the dark color reads the accent_color resource, not a
            // dedicated dark resource.
            color = appContext.getResources().getColor(R.color.accent_color);
        }
        XlLog.d(SUB_TAG, "getThemePrimaryDarkColor color : " + color);
        return color;
    }

    public static Drawable setThemeColorDrawable(Context appContext, Drawable bgDrawable){
        if( bgDrawable != null ){
            // MULTIPLY scales each channel by the primary color, so white areas take the color and
            // black areas stay black; the drawable passed in is changed and returned, and a null
            // is returned unchanged.
            bgDrawable.setColorFilter(getThemePrimaryColor(appContext), PorterDuff.Mode.MULTIPLY);
        }
        return bgDrawable;
    }

    public static int getPrimaryColor(Context context) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, a reference to a color resource is followed, so data holds the
        // final packed color int.
        context.getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
        return typedValue.data;
    }

    public static int getPrimaryDarkColor(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, typedValue, true);
        return typedValue.data;
    }

    public static int getSelectedBackground(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        // selectableItemBackground is a drawable, so the resource id is returned rather than data,
        // for use with setBackgroundResource.
        return typedValue.resourceId;
    }

    public static int getAccentColor(Context context) {
        int color;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true);
            color = typedValue.data;
        } else {
            color = getThemePrimaryColor(context);
        }
        return color;
    }
}
