/*
 * Wraps one private-mode SharedPreferences file and reads or writes a value whose type is chosen
 * at runtime from the default or value passed in. Both get and put support String, Integer, Float,
 * Long and Boolean, and throw IllegalArgumentException for any other type. Instances are created
 * only through open.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utils to help to open the {@link SharedPreferences} for {@link Context}.
 */
public class Prefs {

    private final SharedPreferences preferences;

    private Prefs(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static Prefs open(Context context, String name) {
        return new Prefs(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T def) {
        // Dispatch depends on the default's runtime type. For example, get("count", 0) boxes to
        // Integer and calls getInt. A null default matches no branch, and def.getClass() then
        // throws NullPointerException.
        if (def instanceof String) {
            return (T)preferences.getString(key, (String)def);
        } else if (def instanceof Integer) {
            return (T)Integer.valueOf(preferences.getInt(key, (Integer)def));
        } else if (def instanceof Float) {
            return (T)Float.valueOf(preferences.getFloat(key, (Float)def));
        } else if (def instanceof Long) {
            return (T)Long.valueOf(preferences.getLong(key, (Long)def));
        } else if (def instanceof Boolean) {
            return (T)Boolean.valueOf(preferences.getBoolean(key, (Boolean)def));
        } else {
            throw new IllegalArgumentException("Not support value type " + def.getClass().getName());
        }
    }

    public <T> void put(String key, T value) {
        if (value instanceof String) {
            // Each put opens its own editor and calls apply, which writes to disk asynchronously.
            // A null value matches no branch and fails on value.getClass().
            preferences.edit().putString(key, (String)value).apply();
        } else if (value instanceof Integer) {
            preferences.edit().putInt(key, (Integer)value).apply();
        } else if (value instanceof Float) {
            preferences.edit().putFloat(key, (Float)value).apply();
        } else if (value instanceof Long) {
            preferences.edit().putLong(key, (Long)value).apply();
        } else if (value instanceof Boolean) {
            preferences.edit().putBoolean(key, (Boolean)value).apply();
        } else {
            throw new IllegalArgumentException("Not support value type " + value.getClass().getName());
        }
    }

}
