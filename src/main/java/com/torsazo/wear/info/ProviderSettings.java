package com.torsazo.wear.info;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Values other apps keep for this one (privacy consent, tracking switches, owner profile and
 * account, device flags), read and written through their settings provider. Each value is the
 * single "value" column at content://AUTHORITY/table/key; a write notifies that URI.
 */
public class ProviderSettings {
    public static final String AUTHORITY = "com.torsazo.wear.settings";

    protected final Context context;

    protected ProviderSettings(Context context) {
        this.context = context.getApplicationContext();
    }

    public Uri buildUri(String table, String key) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(table).appendPath(key).build();
    }

    public void registerObserver(String table, String key, ContentObserver observer) {
        context.getContentResolver().registerContentObserver(buildUri(table, key), false, observer);
    }

    public void unregisterObserver(ContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Null when the value is absent or the provider is missing.
     */
    public String getString(String table, String key) {
        try (Cursor cursor = context.getContentResolver().query(buildUri(table, key), null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * "1" and "true" count as true; an absent value gives defValue.
     */
    public boolean getBoolean(String table, String key, boolean defValue) {
        String value = getString(table, key);
        return value == null ? defValue : "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * 0 when absent.
     */
    protected long getLong(String table, String key) {
        String value = getString(table, key);
        return value == null ? 0 : Long.parseLong(value);
    }

    public void putString(String table, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        context.getContentResolver().insert(buildUri(table, key), values);
    }

    public void putBoolean(String table, String key, boolean value) {
        putString(table, key, value ? "1" : "0");
    }

    /**
     * Whether the app holding these settings is installed.
     */
    protected boolean isProviderPresent() {
        try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AUTHORITY)) {
            return client != null;
        }
    }
}
