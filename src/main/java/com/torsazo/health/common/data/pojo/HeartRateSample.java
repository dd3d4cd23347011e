package com.torsazo.health.common.data.pojo;

/**
 * A live heart-rate reading: bpm and its time in ms.
 */
public class HeartRateSample {
    public float heartRate;
    public long time;

    public HeartRateSample(float heartRate, long time) {
        this.heartRate = heartRate;
        this.time = time;
    }

    public int getHeartRate() {
        return Math.round(heartRate);
    }
}
