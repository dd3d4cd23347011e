/*
 * Holds the week view's colour resource ids; each is an id, not a colour, and must be resolved
 * through resources.
 */
package health.chart.res.values;

import com.torsazo.wear.heartrate.aw.R;

/**
 * Colour resources of the week view.
 */
public final class Colors {
    public static final int barColor = R.color.week_bar;
    public static final int normalColor = R.color.week_normal;
    public static final int dangerColor = R.color.week_danger;

    private Colors() {
    }
}
