package com.torsazo.health.common.data.pojo;

/**
 * A resting span start..end (ms); the rest rate is taken from the records inside such spans.
 */
public class HeartRateRange {
    public long start;
    public long end;

    public HeartRateRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public boolean contains(long time) {
        return time >= start && time <= end;
    }
}
