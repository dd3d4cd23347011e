package lib.core.health.stats.data.day;

import lib.core.heart.data.model.RangeRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored step counts of one day; day is its start in seconds.
 */
public class DayStats {
    public final int day;
    public final List<RangeRecord> steps = new ArrayList<>();

    public DayStats(int day) {
        this.day = day;
    }
}
