package lib.core.heart.data.model;

/**
 * A heart-health event. type: 1 atrial fibrillation, 2 too fast, 3 too slow, 4 premature beat;
 * value is the heart rate, hourIndex the hour of the day.
 */
public class HourStats {
    public int type;
    public long startTime;
    public int value;
    public int hourIndex;

    public HourStats(int type, long startTime, int value, int hourIndex) {
        this.type = type;
        this.startTime = startTime;
        this.value = value;
        this.hourIndex = hourIndex;
    }
}
