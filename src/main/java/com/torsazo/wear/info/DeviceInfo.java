package com.torsazo.wear.info;

import android.content.Context;

import app.util.SensorUtils;

/**
 * The watch owner's profile and account, held by the account app ("account" entries of the
 * settings provider), and what the device supports.
 */
public class DeviceInfo extends ProviderSettings {
    private static final String ACCOUNT = "account";

    private DeviceInfo(Context context) {
        super(context);
    }

    public static DeviceInfo getInstance(Context context) {
        return new DeviceInfo(context);
    }

    public static DeviceInfo get(Context context) {
        return getInstance(context);
    }

    /**
     * Profile values are 0 when not set.
     */
    public int getAge() {
        return (int) getLong(ACCOUNT, "age");
    }

    public int getGender() {
        return (int) getLong(ACCOUNT, "gender");
    }

    public int getSex() {
        return getGender();
    }

    public int getHeight() {
        return (int) getLong(ACCOUNT, "height");
    }

    public int getWeight() {
        return (int) getLong(ACCOUNT, "weight");
    }

    /**
     * Birthday in ms; 0 when unknown.
     */
    public long getBirthday() {
        return getLong(ACCOUNT, "birthday");
    }

    public boolean isHeartRateSupported() {
        return SensorUtils.hasHeartRateFeature(context);
    }

    public static boolean isDeviceSyncSupported(Context context) {
        return getInstance(context).getBoolean("device", "sync_supported", false);
    }

    public static boolean isAccountAppInstalled(Context context) {
        return getInstance(context).isProviderPresent();
    }

    /**
     * The table of account entries; pass it to buildUri and registerObserver with an entry name.
     */
    public String getAccountAuthority() {
        return ACCOUNT;
    }

    public String getAccount(String name) {
        return getString(ACCOUNT, name);
    }
}
