package com.health.base.util.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {
    /**
     * Local time as "yyyy-MM-dd HH:mm:ss"; zero or less gives "never".
     */
    public static String format(long millis) {
        if (millis <= 0) {
            return "never";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
