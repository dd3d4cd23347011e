package lib.core.heart.data.model;

/**
 * Lowest and highest rate of one hour starting at time, for HeartRateChartView.
 */
public class HourRange {
    public long time;
    public float min;
    public float max;
    public int id;

    public HourRange(long time, float min, float max, int id) {
        this.time = time;
        this.min = min;
        this.max = max;
        this.id = id;
    }
}
