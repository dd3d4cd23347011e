package com.torsazo.wear.util;

import java.util.Locale;

public class LocaleUtils {
    /**
     * Whether the device is set to the China region.
     */
    public static boolean isDomestic() {
        return "CN".equals(Locale.getDefault().getCountry());
    }
}
