/*
 * Checks that another app and the installed health app agree on major versions read from their
 * manifest metadata, and sends the user to an app store when an update is needed. Package names
 * depend on whether the locale is domestic. The other app states the health version it needs: a
 * health app older than that is HealthLow, an equal one is Compatible, and a newer one is checked
 * against the minimum other-app version that the health app states itself. The dialog methods show
 * a dialog whose two buttons both finish the activity; the positive one opens the store first.
 */
package com.torsazo.health.common.versions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;

import lib.shared.base.core.util.AppInfo2;
import lib.shared.base.core.util.Logger;
import app.dialog.ConfirmDialog;
import lib.common.health.ui.res.StringIds;

import com.torsazo.wear.util.LocaleUtils;

public class VersionChecker {
    /**
     * Health app package for the current locale; checkVersion picks between the same two names on
     * its own.
     */
    private static String getAppPackage() {
        if (isOverseas()) {
            return "com.torsazo.wear.health.aw";
        }
        return "com.torsazo.ticwear.health";
    }

    /**
     * Prefers the platform app store action with app-detail extras. When no activity resolves that
     * intent, it returns a plain view intent for a market details URI of the same package, without
     * the new-task and clear-task flags.
     */
    private static Intent buildStoreIntent(String targetAppPackage) {
        Context context = AppInfo2.getContext();
        final Intent queryIntent = new Intent("com.torsazo.ticwear.action.OPEN_APP_STORE");
        queryIntent.putExtra("intent_type", "intent_type_app_detail");
        queryIntent.putExtra("intent_type_app_pkg", targetAppPackage);
        queryIntent.putExtra("intent_type_app_download_extra", true);
        queryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        final PackageManager packageManager = context.getPackageManager();
        if (packageManager.resolveActivity(queryIntent, 0) == null) {
            String market = "market://details?id=" + targetAppPackage;
            return new Intent(Intent.ACTION_VIEW, Uri.parse(market));
        }
        return queryIntent;
    }

    private static boolean isOverseas() {
        return !LocaleUtils.isDomestic();
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    private static boolean isBlank(String string) {
        return string == null || string.trim().isEmpty();
    }

    /**
     * The heart rate app package depends on the locale. hr.version is the key in the health app's
     * metadata that holds the minimum major version for this app.
     */
    public static Result checkHeartRateVersion(Context context) {
        String targetApp;
        if (isOverseas()) {
            targetApp = "com.torsazo.wear.heartrate.aw";
        } else {
            targetApp = "com.torsazo.ticwear.heartrate";
        }

        return VersionChecker.checkVersion(context, targetApp, "hr.version");
    }

    /**
     * Checks whether the given app and the installed health app have compatible versions.
     */
    public static Result checkVersion(Context context, String hrAppPackage, String versionDbFile) {
        // An absent package maps to OtherMissing, or to HealthMissing when the other app was found
        // and the health app is the one missing.
        ApplicationInfo appInHR = null;
        try {
            final boolean isOverseas = isOverseas();
            final PackageManager packageManager = context.getPackageManager();
            // The lookup throws before appInHR is assigned, so a missing other app leaves it null
            // for the catch block.
            appInHR = packageManager.getPackageInfo(
                    hrAppPackage, PackageManager.GET_META_DATA).applicationInfo;

            // Missing metadata, or no required health version in it, is treated as the other app
            // being too old.
            if (appInHR.metaData == null
                    || !appInHR.metaData.containsKey("health.db.version")) {
                return Result.OtherLow;
            }

            final String neededHealthDbVer = appInHR.metaData.getString("health.db.version", "");
            final String hrAppVer = appInHR.metaData.getString("app.version", "");

            Logger.debug("VersionCheck", "other app version %s, needed health version %s"
                    , hrAppVer, neededHealthDbVer);

            // Both values default to empty, so an absent or unreadable key ends up here as blank.
            if (isBlank(neededHealthDbVer) || isBlank(hrAppVer)) {
                return Result.OtherLow;
            }

            String targetAppPackage;
            if (isOverseas) {
                targetAppPackage = "com.torsazo.wear.health.aw";
            } else {
                targetAppPackage = "com.torsazo.ticwear.health";
            }
            final ApplicationInfo appInHealth = packageManager.getPackageInfo(
                    targetAppPackage, PackageManager.GET_META_DATA).applicationInfo;

            if (appInHealth.metaData == null
                    || !appInHealth.metaData.containsKey("app.version")) {
                return Result.HealthLow;
            }

            final String healthDbVer = appInHealth.metaData.getString("app.version", "");
            int healthVerMain = parseMajorVersion(neededHealthDbVer);
            int curVerMain = parseMajorVersion(healthDbVer);
            // Needed 3 with installed 3 is Compatible; needed 4 with installed 3 returns
            // HealthLow.
            if (healthVerMain == curVerMain) {
                return Result.Compatible;
            } else if (healthVerMain > curVerMain) {
                return Result.HealthLow;
            }

            // This is reached only when the health app's major version is newer than required. Its
            // versionDbFile entry then gives the minimum major version for the other app. Entry
            // "2.0" with other app "3.5" is Compatible; entry "4" is OtherLow; no entry sets no
            // minimum.
            int hrAppVersion = parseMajorVersion(hrAppVer);
            final String requiredHrAppVer = appInHealth.metaData.getString(versionDbFile, "0");
            int requiredHrAppVersion = parseMajorVersion(requiredHrAppVer);
            Logger.debug("VersionCheck", "health app db version %s, require %s version %s"
                    , healthDbVer, versionDbFile, requiredHrAppVer);

            if (requiredHrAppVersion <= hrAppVersion) {
                return Result.Compatible;
            }

            return Result.OtherLow;
        } catch (PackageManager.NameNotFoundException packageNotFound) {
            return appInHR == null ? Result.OtherMissing : Result.HealthMissing;
        }
    }

    /**
     * Keeps the text before the first dot, so "2.5.1" gives 2 and "7" gives 7. A non-numeric first
     * part throws NumberFormatException.
     */
    private static int parseMajorVersion(String version) {
        return Integer.parseInt(version.split("\\.")[0]);
    }

    /**
     * Back, cancel and outside touches are all disabled, so a button press is the only way to
     * close the dialog.
     */
    private static void showDialog(final Activity activity, CharSequence title
            , CharSequence message, final String targetAppPackage) {

        ConfirmDialog dlg = new ConfirmDialog(activity);
        dlg.setTitle(title);
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setMessage(message);
        dlg.setNegativeButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                activity.finish();
            }
        });
        dlg.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                activity.startActivity(buildStoreIntent(targetAppPackage));
                activity.finish();
            }
        });
        dlg.show();
    }

    /**
     * Asks the user to update the health app for the current locale.
     */
    public static void showUpdateDialog(final Activity activity) {
        CharSequence title = activity.getText(StringIds.update_title);
        CharSequence message = activity.getText(StringIds.update_health_message);

        showDialog(activity, title, message, getAppPackage());
    }

    /**
     * Asks the user to upgrade the calling app itself: its label fills the HTML message, and the
     * store page opened is for its own package.
     */
    public static void showUpgradeDialog(final Activity activity) {
        final PackageManager packageManager = activity.getPackageManager();
        final ApplicationInfo info = activity.getApplicationInfo();
        final String name = info.loadLabel(packageManager).toString();

        CharSequence title = activity.getString(StringIds.update_title);
        CharSequence message = Html.fromHtml(activity.getString(StringIds.upgrade_app_message
                , name));

        showDialog(activity, title, message, activity.getPackageName());
    }
}
