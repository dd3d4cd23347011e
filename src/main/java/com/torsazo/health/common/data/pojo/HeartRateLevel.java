package com.torsazo.health.common.data.pojo;

import com.torsazo.wear.heartrate.aw.R;

/**
 * Heart-rate zones as shares of the maximum heart rate: RESTING below 50 %, then 50-60, 60-70,
 * 70-80, 80-90, and DANGEROUS from 90 %. The bands are contiguous: each zone ends where the next
 * one starts.
 *
 * The second argument of the static methods is the maximum heart rate when it is 100 or more;
 * below that it is an age, and the maximum is 220 minus the age (25 gives 195, 0 gives 220).
 */
public enum HeartRateLevel {
    NONE(0, 0),
    RESTING(0, 50),
    WARM_UP(50, 60),
    FAT_BURN(60, 70),
    AEROBIC(70, 80),
    ANAEROBIC(80, 90),
    DANGEROUS(90, 100);

    private final int startPercent;
    private final int endPercent;

    HeartRateLevel(int startPercent, int endPercent) {
        this.startPercent = startPercent;
        this.endPercent = endPercent;
    }

    private static int maxHeartRate(int x) {
        return x >= 100 ? x : 220 - Math.max(x, 0);
    }

    /**
     * NONE only for bpm of zero or less.
     */
    public static HeartRateLevel levelOf(int bpm, int x) {
        if (bpm <= 0) {
            return NONE;
        }
        HeartRateLevel[] levels = values();
        for (int i = levels.length - 1; i > RESTING.ordinal(); i--) {
            if (bpm >= startHeartRateOf(levels[i], x)) {
                return levels[i];
            }
        }
        return RESTING;
    }

    public static int startHeartRateOf(HeartRateLevel level, int x) {
        return Math.round(maxHeartRate(x) * level.startPercent / 100f);
    }

    public static int endHeartRateOf(HeartRateLevel level, int x) {
        return Math.round(maxHeartRate(x) * level.endPercent / 100f);
    }

    public static int getHeartRateColor(HeartRateLevel level) {
        switch (level) {
            case RESTING:
                return R.color.heart_level_resting;
            case WARM_UP:
                return R.color.heart_level_warm_up;
            case FAT_BURN:
                return R.color.heart_level_fat_burn;
            case AEROBIC:
                return R.color.heart_level_aerobic;
            case ANAEROBIC:
                return R.color.heart_level_anaerobic;
            case DANGEROUS:
                return R.color.heart_level_dangerous;
            default:
                return R.color.heart_level_none;
        }
    }

    public static int getHeartRateString(HeartRateLevel level) {
        switch (level) {
            case RESTING:
                return R.string.heart_level_resting;
            case WARM_UP:
                return R.string.heart_level_warm_up;
            case FAT_BURN:
                return R.string.heart_level_fat_burn;
            case AEROBIC:
                return R.string.heart_level_aerobic;
            case ANAEROBIC:
                return R.string.heart_level_anaerobic;
            case DANGEROUS:
                return R.string.heart_level_dangerous;
            default:
                return R.string.heart_level_none;
        }
    }
}
