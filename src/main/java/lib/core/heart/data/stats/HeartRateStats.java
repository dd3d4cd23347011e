package lib.core.heart.data.stats;

import app.util.TimeUtils;
import lib.core.health.stats.data.day.DayStats;
import lib.core.heart.data.model.HeartRateRecord;
import lib.core.heart.data.model.HourRecord;
import lib.core.heart.data.model.RangeRecord;

import com.torsazo.health.common.data.pojo.HeartRateLevel;
import com.torsazo.health.common.data.pojo.HeartRateRange;
import com.torsazo.heartrate.data.view.HeartSummary;
import com.torsazo.heartrate.data.view.HeartWeekView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Statistics over heart-rate records that are ascending by time.
 */
public class HeartRateStats {
    /**
     * A gap between two records counts towards a zone up to this length, so tracking pauses are
     * not counted. The last record counts for LAST_RECORD_MILLIS.
     */
    private static final long MAX_GAP_MILLIS = TimeUnit.MINUTES.toMillis(10);
    private static final long LAST_RECORD_MILLIS = TimeUnit.MINUTES.toMillis(1);

    private static final HeartRateLevel[] ZONES = {
        HeartRateLevel.RESTING, HeartRateLevel.WARM_UP, HeartRateLevel.FAT_BURN,
        HeartRateLevel.AEROBIC, HeartRateLevel.ANAEROBIC, HeartRateLevel.DANGEROUS
    };

    /**
     * Never null. The indexes point into records, -1 when it is empty. The rest rate is the 10th
     * percentile of the records inside the ranges.
     */
    public static HeartSummary buildSummary(List<HeartRateRecord> records, List<HeartRateRange> ranges) {
        HeartSummary summary = new HeartSummary();
        summary.maxRateIndex = -1;
        summary.minRateIndex = -1;
        List<Float> resting = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            HeartRateRecord record = records.get(i);
            if (summary.maxRateIndex < 0 || record.value > records.get(summary.maxRateIndex).value) {
                summary.maxRateIndex = i;
            }
            if (summary.minRateIndex < 0 || record.value < records.get(summary.minRateIndex).value) {
                summary.minRateIndex = i;
            }
            for (HeartRateRange range : ranges) {
                if (range.contains(record.time)) {
                    resting.add(record.value);
                    break;
                }
            }
        }
        if (summary.maxRateIndex >= 0) {
            summary.maxRate = Math.round(records.get(summary.maxRateIndex).value);
            summary.minRate = Math.round(records.get(summary.minRateIndex).value);
        }
        if (!resting.isEmpty()) {
            Collections.sort(resting);
            summary.restRate = Math.round(resting.get(resting.size() / 10));
        }
        return summary;
    }

    /**
     * One record per zone, RESTING first, with the time spent in it. The percents add up to 100
     * when any time was counted and are all 0 otherwise.
     */
    public static List<HourRecord> buildHourly(List<HeartRateRecord> records, int maxRateOrAge) {
        long[] durations = new long[ZONES.length];
        long total = 0;
        for (int i = 0; i < records.size(); i++) {
            HeartRateRecord record = records.get(i);
            HeartRateLevel level = HeartRateLevel.levelOf(Math.round(record.value), maxRateOrAge);
            if (level == HeartRateLevel.NONE) {
                continue;
            }
            long gap = i + 1 < records.size() ? records.get(i + 1).time - record.time : LAST_RECORD_MILLIS;
            long duration = Math.min(Math.max(gap, 0), MAX_GAP_MILLIS);
            durations[level.ordinal() - HeartRateLevel.RESTING.ordinal()] += duration;
            total += duration;
        }
        // Largest remainder: floor every share, then give the missing points to the largest
        // remainders.
        int[] percents = new int[ZONES.length];
        long[] remainders = new long[ZONES.length];
        int left = total > 0 ? 100 : 0;
        for (int i = 0; i < ZONES.length && total > 0; i++) {
            percents[i] = (int) (durations[i] * 100 / total);
            remainders[i] = durations[i] * 100 % total;
            left -= percents[i];
        }
        for (; left > 0; left--) {
            int best = 0;
            for (int i = 1; i < ZONES.length; i++) {
                if (remainders[i] > remainders[best]) {
                    best = i;
                }
            }
            percents[best]++;
            remainders[best] = -1;
        }
        List<HourRecord> result = new ArrayList<>();
        for (int i = 0; i < ZONES.length; i++) {
            result.add(new HourRecord(ZONES[i], HeartRateLevel.startHeartRateOf(ZONES[i], maxRateOrAge),
                HeartRateLevel.endHeartRateOf(ZONES[i], maxRateOrAge), durations[i], percents[i]));
        }
        return result;
    }

    /**
     * Exactly one entry per day, in the order given; a day without records gets 0s.
     */
    public static List<HeartWeekView.DayHeartRate> buildWeek(List<List<HeartRateRecord>> days,
                                                            List<List<HeartRateRange>> ranges) {
        List<HeartWeekView.DayHeartRate> result = new ArrayList<>();
        for (List<HeartRateRecord> day : days) {
            int min = 0;
            int max = 0;
            long sum = 0;
            for (HeartRateRecord record : day) {
                int rate = Math.round(record.value);
                min = min == 0 ? rate : Math.min(min, rate);
                max = Math.max(max, rate);
                sum += rate;
            }
            int avg = day.isEmpty() ? 0 : Math.round((float) sum / day.size());
            result.add(new HeartWeekView.DayHeartRate(min, max, avg));
        }
        return result;
    }

    /**
     * The day's steps summed per half hour, ascending.
     */
    public static List<RangeRecord> buildRanges(DayStats day) {
        List<RangeRecord> result = new ArrayList<>();
        for (RangeRecord steps : day.steps) {
            long start = TimeUtils.halfHourFloor(steps.startTime).getTimeInMillis();
            RangeRecord last = result.isEmpty() ? null : result.get(result.size() - 1);
            if (last != null && last.startTime == start) {
                last.value += steps.value;
            } else {
                result.add(new RangeRecord(start, start + TimeUnit.MINUTES.toMillis(30), steps.value));
            }
        }
        return result;
    }
}
