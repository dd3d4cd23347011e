/*
 * Keeps one process-wide application context and answers version and label queries through
 * PackageManager. The no-argument getters use the stored context, so init must run before them.
 */
package lib.shared.base.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Holds the application context, set once by {@link #init(Context)} when the application is
 * created, and reads the app's own version and label from the PackageManager.
 */
public final class AppInfo2 {

    private static Context context;

    private AppInfo2() {
    }

    public static void init(Context context) {
        // Storing the application context rather than the one passed in keeps no Activity alive
        // for the life of the process.
        AppInfo2.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }

    public static String getVersionName() {
        return getVersionName(context);
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo(context);
        // The long code is cut to its lower 32 bits, which is the versionCode part without the
        // major version.
        return info == null ? 0 : (int)info.getLongVersionCode();
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
