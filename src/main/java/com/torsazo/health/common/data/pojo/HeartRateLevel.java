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
    NONE(0, 0, R.color.heart_level_none, R.string.heart_level_none),
    RESTING(0, 50, R.color.heart_level_resting, R.string.heart_level_resting),
    WARM_UP(50, 60, R.color.heart_level_warm_up, R.string.heart_level_warm_up),
    FAT_BURN(60, 70, R.color.heart_level_fat_burn, R.string.heart_level_fat_burn),
    AEROBIC(70, 80, R.color.heart_level_aerobic, R.string.heart_level_aerobic),
    ANAEROBIC(80, 90, R.color.heart_level_anaerobic, R.string.heart_level_anaerobic),
    DANGEROUS(90, 100, R.color.heart_level_dangerous, R.string.heart_level_dangerous);

    private final int startPercent;
    private final int endPercent;
    private final int colorRes;
    private final int stringRes;

    HeartRateLevel(int startPercent, int endPercent, int colorRes, int stringRes) {
        this.startPercent = startPercent;
        this.endPercent = endPercent;
        this.colorRes = colorRes;
        this.stringRes = stringRes;
    }

    private static int maxHeartRate(int maxRateOrAge) {
        return maxRateOrAge >= 100 ? maxRateOrAge : 220 - Math.max(maxRateOrAge, 0);
    }

    /**
     * NONE only for bpm of zero or less.
     */
    public static HeartRateLevel levelOf(int bpm, int maxRateOrAge) {
        if (bpm <= 0) {
            return NONE;
        }
        HeartRateLevel[] levels = values();
        for (int i = levels.length - 1; i > RESTING.ordinal(); i--) {
            if (bpm >= startHeartRateOf(levels[i], maxRateOrAge)) {
                return levels[i];
            }
        }
        return RESTING;
    }

    public static int startHeartRateOf(HeartRateLevel level, int maxRateOrAge) {
        return Math.round(maxHeartRate(maxRateOrAge) * level.startPercent / 100f);
    }

    public static int endHeartRateOf(HeartRateLevel level, int maxRateOrAge) {
        return Math.round(maxHeartRate(maxRateOrAge) * level.endPercent / 100f);
    }

    public static int getHeartRateColor(HeartRateLevel level) {
        return level.colorRes;
    }

    public static int getHeartRateString(HeartRateLevel level) {
        return level.stringRes;
    }
}
