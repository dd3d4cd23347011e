package com.torsazo.health.common.data.pojo;

/**
 * A heart-health detection result. result: 1 atrial fibrillation, 2 too fast, 3 too slow,
 * 4 premature beat.
 */
public class HeartRate {
    public int result;

    public HeartRate(int result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "HeartRate[result=" + result + "]";
    }
}
