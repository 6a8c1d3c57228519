package com.velnenor.xperialink.common.wrapper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Wraps Resources
 */
public class ResourcesEx {
    /**
     * Test hook; when set, it is returned even for a null context.
     */
    private static ResourcesEx sStubResourcesEx = null;

    private Resources mResources = null;

    ResourcesEx(Context context) {
        mResources = context.getResources();
    }

    /**
     * Gets the wrapper
     * @param context the context
     * @return the ResourcesEx object
     */
    public static ResourcesEx getResourcesEx(Context context) {
        if (null != sStubResourcesEx) {
            return sStubResourcesEx;
        } else {
            // The null check is skipped when a stub is set, so it only guards the real path.
            if (context == null) {
                throw new IllegalArgumentException("context is null");
            }
            return new ResourcesEx(context);
        }
    }

    /**
     * Gets configuration.
     * @return configuration
     */
    public Configuration getConfiguration() {
        return mResources.getConfiguration();
    }

    /**
     * Gets a boolean value indicating if a certain resource is set to true or false
     * @param resId indicates which boolean resources
     * @return a boolean value indicating if a certain resource is set to true or false
     */
    public boolean getBoolean(int resId) {
        // Throws Resources.NotFoundException if no boolean resource has this ID.
        return mResources.getBoolean(resId);
    }

}
