/*
 * Holds the week view's dimension resource ids; each must be resolved through resources, for
 * example with getDimensionPixelSize, to give a size.
 */
package health.chart.res.values;

import com.torsazo.wear.heartrate.aw.R;

/**
 * Dimension resources of the week view.
 */
public final class Dimens {
    public static final int textSizeSmall = R.dimen.week_text_size_small;
    public static final int textSizeLarge = R.dimen.week_text_size_large;
    public static final int strokeWidth = R.dimen.week_stroke_width;
    public static final int barRadius = R.dimen.week_bar_radius;
    public static final int legendRadius = R.dimen.week_legend_radius;

    /**
     * Private, so this holder of constants is never instantiated.
     */
    private Dimens() {
    }
}
