package lib.core.heart.data.model;

import com.torsazo.health.common.data.pojo.HeartRateLevel;

/**
 * Time spent in one heart-rate zone: the zone, its bpm bounds, the duration and its share in
 * percent of all zones.
 */
public class HourRecord {
    public HeartRateLevel level;
    public int minRate;
    public int maxRate;
    public long durationMillis;
    public int percent;

    public HourRecord(HeartRateLevel level, int minRate, int maxRate, long durationMillis, int percent) {
        this.level = level;
        this.minRate = minRate;
        this.maxRate = maxRate;
        this.durationMillis = durationMillis;
        this.percent = percent;
    }
}
