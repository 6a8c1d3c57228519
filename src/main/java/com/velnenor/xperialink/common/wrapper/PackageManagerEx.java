package com.velnenor.xperialink.common.wrapper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.velnenor.xperialink.common.XlLog;

import java.util.List;

/**
 * Access PackageManager
 *
 */
public class PackageManagerEx {
    private static final String SUB_TAG = "[" + PackageManagerEx.class.getSimpleName() + "] ";

    /**
     * Test hook; when set, getPackageManagerEx returns it instead of a wrapper around the
     * context's PackageManager.
     */
    private static PackageManagerEx sStub = null;
    
    private PackageManager mDelegate;
    
    /**
     * Leaves mDelegate null; for subclasses and stubs, which must override every method that uses
     * it, getPackageManager included.
     */
    protected PackageManagerEx() {
    }

    PackageManagerEx(Context context) {
        mDelegate = context.getPackageManager();
    }

    public static PackageManagerEx getPackageManagerEx (Context context) {
        if (sStub != null) {
            XlLog.d(SUB_TAG, "using stub...: " + sStub);
            return sStub;
        }
        
        return new PackageManagerEx(context);
    }
    
    /**
     * Checks whether the device has the given system feature.
     * @param name
     * @return
     */
    public boolean hasSystemFeature(String name) {
        return mDelegate.hasSystemFeature(name);
    }
    
    /**
     * @param packageName The full name (i.e. com.google.apps.contacts) of an application.
     * @return Returns the icon Drawable for the given class name..
     * @throws PackageManager.NameNotFoundException
     */
    public Drawable getApplicationIcon(String packageName) throws PackageManager.NameNotFoundException {
        return mDelegate.getApplicationIcon(packageName);
    }
    
    /**
     * @param packageName The full name (i.e. com.google.apps.contacts)
     * @param flags
     * @return ApplicationInfo containing information about the package.
     * @throws android.content.pm.PackageManager.NameNotFoundException if the package is not found
     */
    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return mDelegate.getApplicationInfo(packageName, flags);
    }
    
    /**
     * @param flags Additional option parameters to modify the data returned.
     * @return Returns a List of PackageInfo objects, one for each package that is installed on the device.
     */
    public List<PackageInfo> getInstalledPackages(int flags) {
        return mDelegate.getInstalledPackages(flags);
    }
    
    /**
     * @param intent
     * @param flags
     * @return Returns a list of ResolveInfo objects containing one entry for each matching activity
     */
    public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        return mDelegate.queryIntentActivities(intent, flags);
    }
    
    public PackageManager getPackageManager() {
        // Gives callers the raw PackageManager, so calls made on it bypass any stub.
        return this.mDelegate;
    }
    
    
    public PackageInfo getPackageInfo(String pkgName) throws PackageManager.NameNotFoundException {
        // The flag is fixed, so the returned PackageInfo always carries requested permissions and
        // no other optional data.
        return mDelegate.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
    }
        
    public String[] getSystemSharedLibraryNames() {
        // The platform may return null when there are no system shared libraries; it is passed on
        // unchanged.
        return mDelegate.getSystemSharedLibraryNames();
    }
}
