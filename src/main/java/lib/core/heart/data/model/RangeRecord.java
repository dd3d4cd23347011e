package lib.core.heart.data.model;

/**
 * A value, e.g. a step count, over startTime..endTime (ms).
 */
public class RangeRecord {
    public long startTime;
    public long endTime;
    public int value;

    public RangeRecord(long startTime, long endTime, int value) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.value = value;
    }
}
