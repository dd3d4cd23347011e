/*
 * Holds the warning chart's dimension resource ids for label text size and line width.
 */
package lib.common.heart.res;

import com.torsazo.wear.heartrate.aw.R;

/**
 * Dimension resources of the warning chart.
 */
public final class DimenIds {
    public static final int label_text_size = R.dimen.warning_label_text_size;
    public static final int line_width = R.dimen.warning_line_width;

    private DimenIds() {
    }
}
