/*
 * Holds the string resource ids of the week view's legend labels and no-data text; resolve them
 * with getString before display.
 */
package health.chart.res.values;

import com.torsazo.wear.heartrate.aw.R;

/**
 * String resources of the week view.
 */
public final class Texts {
    public static final int normalLabel = R.string.week_normal_label;
    public static final int dangerLabel = R.string.week_danger_label;
    public static final int noDataText = R.string.week_no_data;

    private Texts() {
    }
}
