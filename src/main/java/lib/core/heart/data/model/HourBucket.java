package lib.core.heart.data.model;

/**
 * Lowest and highest rate of one hour starting at startMillis, for TicWatchHeartRateView.
 */
public class HourBucket {
    public long startMillis;
    public float minRate;
    public float maxRate;
    public int hourIndex;

    public HourBucket(long startMillis, float minRate, float maxRate, int hourIndex) {
        this.startMillis = startMillis;
        this.minRate = minRate;
        this.maxRate = maxRate;
        this.hourIndex = hourIndex;
    }
}
