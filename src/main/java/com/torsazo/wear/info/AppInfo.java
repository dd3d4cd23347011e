package com.torsazo.wear.info;

/**
 * What the store offers for a package: its latest version code.
 */
public class AppInfo {
    public final String packageName;
    public final long versionCode;

    public AppInfo(String packageName, long versionCode) {
        this.packageName = packageName;
        this.versionCode = versionCode;
    }

    @Override
    public String toString() {
        return packageName + " " + versionCode;
    }
}
