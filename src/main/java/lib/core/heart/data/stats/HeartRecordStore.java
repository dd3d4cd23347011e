/*
 * Builds demo heart data without reading any store. It returns a day of readings that cycle
 * through fixed offsets, zone records with fixed shares, and a fixed week. The zone and week
 * results use the same HourRecord and DayHeartRate types that HeartRateStats fills from real
 * records.
 */
package lib.core.heart.data.stats;

import app.util.TimeUtils;
import lib.core.heart.data.model.HeartRateRecord;
import lib.core.heart.data.model.HourRecord;

import com.torsazo.health.common.data.pojo.HeartRateLevel;
import com.torsazo.heartrate.data.view.HeartWeekView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fixed sample data for retail mode and demo tiles, around the demo rate of 77 bpm for the
 * default age of 25.
 */
public class HeartRecordStore {
    private static final int DEMO_AGE = 25;
    /**
     * Added to 77 in turn, so the pattern repeats every 12 records, which is two hours at
     * 10-minute steps; the first record at midnight is 77 - 12 = 65 bpm.
     */
    private static final int[] DAY_OFFSETS = {-12, -8, -3, 0, 4, 9, 22, 35, 14, 6, 1, -5};
    /**
     * One share per zone, in the order RESTING to DANGEROUS; the shares sum to 100.
     */
    private static final int[] ZONE_PERCENTS = {45, 30, 15, 7, 3, 0};
    /**
     * Each row holds the min, max and average bpm of one day, in the order they are passed to
     * DayHeartRate.
     */
    private static final int[][] WEEK = {
        {58, 118, 76}, {61, 124, 79}, {57, 109, 74}, {60, 131, 81},
        {59, 115, 77}, {62, 127, 80}, {58, 112, 75}
    };

    /**
     * One record every 10 minutes from local midnight up to now.
     */
    public static List<HeartRateRecord> getHeartRecords(long now) {
        List<HeartRateRecord> records = new ArrayList<>();
        long step = TimeUnit.MINUTES.toMillis(10);
        int i = 0;
        // Includes now itself when it falls on a step. For example, now at 01:05 gives records at
        // 00:00 through 01:00, seven in all.
        for (long time = TimeUtils.startOfDayMillis(now); time <= now; time += step, i++) {
            records.add(new HeartRateRecord(77 + DAY_OFFSETS[i % DAY_OFFSETS.length], time));
        }
        return records;
    }

    /**
     * Zone shares adding up to 100 over an 8-hour day.
     */
    public static List<HourRecord> getHourRecords() {
        HeartRateLevel[] zones = {
            HeartRateLevel.RESTING, HeartRateLevel.WARM_UP, HeartRateLevel.FAT_BURN,
            HeartRateLevel.AEROBIC, HeartRateLevel.ANAEROBIC, HeartRateLevel.DANGEROUS
        };
        List<HourRecord> records = new ArrayList<>();
        for (int i = 0; i < zones.length; i++) {
            records.add(new HourRecord(zones[i], HeartRateLevel.startHeartRateOf(zones[i], DEMO_AGE),
                HeartRateLevel.endHeartRateOf(zones[i], DEMO_AGE),
                TimeUnit.HOURS.toMillis(8) * ZONE_PERCENTS[i] / 100, ZONE_PERCENTS[i]));
        }
        return records;
    }

    /**
     * Seven valid days, oldest first.
     */
    public static List<HeartWeekView.DayHeartRate> getWeekHeartRates() {
        List<HeartWeekView.DayHeartRate> days = new ArrayList<>();
        for (int[] day : WEEK) {
            days.add(new HeartWeekView.DayHeartRate(day[0], day[1], day[2]));
        }
        return days;
    }
}
