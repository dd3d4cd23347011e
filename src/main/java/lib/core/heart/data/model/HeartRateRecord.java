package lib.core.heart.data.model;

import java.util.Locale;

/**
 * One heart-rate reading: the rate in bpm and its time in ms.
 */
public class HeartRateRecord {
    public float value;
    public long time;

    public HeartRateRecord(float value, long time) {
        this.value = value;
        this.time = time;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "HeartRateRecord[value=%s, time=%d]", value, time);
    }
}
