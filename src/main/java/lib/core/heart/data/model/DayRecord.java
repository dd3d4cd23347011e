package lib.core.heart.data.model;

/**
 * A stored warning as listed per day: warningId opens its detail; day is its start of day in
 * seconds.
 */
public class DayRecord {
    public int warningId;
    public int type;
    public int value;
    public long startTime;
    public long endTime;
    public int day;
}
