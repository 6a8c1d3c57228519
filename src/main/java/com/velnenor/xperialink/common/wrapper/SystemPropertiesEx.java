package com.velnenor.xperialink.common.wrapper;

import android.os.SystemProperties;

/**
 * Extend SystemProperties
 * Falls back to the given default when the hidden API is not available.
 */
public class SystemPropertiesEx {
    /**
     * The ro.semc.product.name system property.
     */
    public static final String BRAND_NAME = "ro.semc.product.name";

    /**
     * A NoSuchMethodError from the system call is caught, and the caller's default is returned
     * unchanged.
     */
    public static boolean getBoolean(String aKey, boolean aDefault)
    {
        boolean v = aDefault;
        try
        {
            v = SystemProperties.getBoolean(aKey, v);
        }
        catch (NoSuchMethodError e)
        {
            // just use the default
        }
        return v;
    }

    /**
     * Same fallback as getBoolean: the default is returned if the system call cannot be linked.
     */
    public static String get(String aKey, String aDefault)
    {
        String v = aDefault;
        try
        {
            v = SystemProperties.get(aKey, v);
        }
        catch (NoSuchMethodError e)
        {
            // just use the default
        }
        return v;
    }
}
