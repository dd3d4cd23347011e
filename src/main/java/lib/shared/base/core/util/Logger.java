/*
 * Thin wrappers over android.util.Log: every public method formats its message and hands it to
 * Log.d, Log.i or Log.w under the given tag. The methods differ only in name and level. d, debug
 * and debugFormat log at debug level, w and warn at warning level, and the rest at info level.
 */
package lib.shared.base.core.util;

import android.util.Log;

/**
 * Static logging helpers. The message is a format string only when arguments are given, so a
 * message holding a '%' and no arguments is logged as it is.
 */
public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void i(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void w(String tag, String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    public static void debug(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void info(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void warn(String tag, String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    public static void log(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void logf(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void debugFormat(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void infoFormat(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    private static String format(String fmt, Object... args) {
        // A null array, as from passing null explicitly, is treated like no arguments.
        // String.format here uses the default locale.
        return args == null || args.length == 0 ? fmt : String.format(fmt, args);
    }
}
