package lib.common.health.data.model;

/**
 * A stored heart-rate warning. type is the limit's DataType code; value the highest rate over the
 * span for an upper limit, the lowest for a lower one.
 */
public class HeartRateWarning {
    public int id;
    public int type;
    public int value;
    public long startTime;
    public long endTime;
}
