/*
 * Holds the warning chart's colour resource ids for its line and the top and bottom of its
 * gradient; resolve them before drawing.
 */
package lib.common.heart.res;

import com.torsazo.wear.heartrate.aw.R;

/**
 * Colour resources of the warning chart.
 */
public final class ColorIds {
    public static final int warning_line = R.color.warning_line;
    public static final int gradient_top = R.color.warning_gradient_top;
    public static final int gradient_bottom = R.color.warning_gradient_bottom;

    private ColorIds() {
    }
}
