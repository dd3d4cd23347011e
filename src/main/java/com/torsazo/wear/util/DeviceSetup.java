/*
 * Keeps the first-run completion flag in this app's private shared preferences and compares the
 * version code the store offers for a package with the installed one.
 */
package com.torsazo.wear.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.torsazo.wear.info.AppInfo;
import com.torsazo.wear.info.DeviceInfo;

public class DeviceSetup {
    private static final String PREFS = "device_setup";

    /**
     * Records that the first-run setup is done.
     */
    public static void markCompleted(Activity activity) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // isCompleted sees true right after this call.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("completed", true).apply();
    }

    static boolean isCompleted(Context context) {
        // False until markCompleted has run, so a fresh install goes through the first-run steps.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("completed", false);
    }

    /**
     * The store's latest version code of the package ("store"/package), or null when the store
     * has none.
     */
    public static AppInfo getAppInfo(Context context, String packageName) {
        String versionCode = DeviceInfo.getInstance(context).getString("store", packageName);
        // A stored value that is not a number makes Long.parseLong throw NumberFormatException.
        return versionCode == null ? null : new AppInfo(packageName, Long.parseLong(versionCode));
    }

    public static boolean isNewVersionAvailable(Context context, AppInfo info) {
        try {
            // Strictly greater: a store code of 42 against an installed 42 gives false, while 43
            // gives true.
            return info.versionCode > context.getPackageManager().getPackageInfo(info.packageName, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed never counts as having a newer version.
            return false;
        }
    }
}
