/*
 * Converts dp to pixels by the screen density: 10 dp at density 2.0 gives 20 px.
 */
package com.torsazo.wear.util;

import android.content.Context;

public class DisplayUtils {
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
