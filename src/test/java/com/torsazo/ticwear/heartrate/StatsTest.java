/*
 * Checks the rules behind HeartRateStats and HeartRateLevel using records built inside each test.
 * Each test calls one builder (zone bounds, buildSummary, buildHourly or buildWeek) and compares
 * rounded integer results with values worked out by hand in the comments. The tests share only the
 * MIN constant and can run in any order.
 */
package com.torsazo.ticwear.heartrate;

import static com.torsazo.health.common.data.pojo.HeartRateLevel.endHeartRateOf;
import static com.torsazo.health.common.data.pojo.HeartRateLevel.levelOf;
import static com.torsazo.health.common.data.pojo.HeartRateLevel.startHeartRateOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.torsazo.health.common.data.pojo.HeartRateLevel;
import com.torsazo.health.common.data.pojo.HeartRateRange;
import com.torsazo.heartrate.data.view.HeartSummary;
import com.torsazo.heartrate.data.view.HeartWeekView;
import lib.core.heart.data.model.HeartRateRecord;
import lib.core.heart.data.model.HourRecord;
import lib.core.heart.data.stats.HeartRateStats;

/** The rules the history, tile and monitor stand on: zones, summary, hourly and week statistics. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    /**
     * One minute in milliseconds. Record timestamps and expected durations in the hourly test are
     * multiples of it.
     */
    private static final long MIN = TimeUnit.MINUTES.toMillis(1);

    @Test
    public void zonesAreContiguousBandsOfAgeOrMaxRate() {
        // 0 and 99 are ages (max 220 and 121), 100 and 190 are maximum rates.
        assertEquals(110, startHeartRateOf(HeartRateLevel.WARM_UP, 0));
        // Age 25 gives a maximum of 195. The expected starts equal half and nine tenths of the
        // maximum, rounded: 97.5 becomes 98 here, and 108.9 becomes 109 for age 99 below.
        assertEquals(98, startHeartRateOf(HeartRateLevel.WARM_UP, 25));
        assertEquals(109, startHeartRateOf(HeartRateLevel.DANGEROUS, 99));
        assertEquals(90, startHeartRateOf(HeartRateLevel.DANGEROUS, 100));
        assertEquals(171, startHeartRateOf(HeartRateLevel.DANGEROUS, 190));
        assertEquals(190, endHeartRateOf(HeartRateLevel.DANGEROUS, 190));
        // values() is in declaration order, so levels[i - 1] below is the level declared just
        // before levels[i]. Starting the loop at WARM_UP.ordinal() keeps i - 1 in range.
        HeartRateLevel[] levels = HeartRateLevel.values();
        for (int x : new int[]{0, 25, 99, 100, 190}) {
            assertEquals(0, startHeartRateOf(HeartRateLevel.RESTING, x));
            for (int i = HeartRateLevel.WARM_UP.ordinal(); i < levels.length; i++) {
                int start = startHeartRateOf(levels[i], x);
                // Each band must begin exactly where the one before it ends. A rate equal to that
                // end belongs to the upper level, and the rate one below it belongs to the lower
                // level, so any gap or overlap between zones fails here.
                assertEquals("x=" + x + " " + levels[i], endHeartRateOf(levels[i - 1], x), start);
                assertEquals("x=" + x, levels[i], levelOf(start, x));
                assertEquals("x=" + x, levels[i - 1], levelOf(start - 1, x));
            }
            // Zero and negative readings get no zone, while positive ones do: 1 is already
            // resting, and 400, above every maximum tried, still lands in the top zone.
            assertEquals(HeartRateLevel.NONE, levelOf(0, x));
            assertEquals(HeartRateLevel.NONE, levelOf(-3, x));
            assertEquals(HeartRateLevel.RESTING, levelOf(1, x));
            assertEquals(HeartRateLevel.DANGEROUS, levelOf(400, x));
        }
    }

    @Test
    public void summaryTakesExtremesOfAllAndRestOfRangesOnly() {
        // Outside the ranges: 50 (also at the end, a later equal minimum) and 149.6; inside: 60..70.
        float[] values = {50, 65, 62, 70, 67, 63, 60, 68, 64, 61, 69, 66, 149.6f, 50};
        // Timestamps are the index times 1000 ms, so the ranges below cover indexes 1 to 11.
        List<HeartRateRecord> records = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            records.add(new HeartRateRecord(values[i], i * 1000L));
        }
        // Both ends count; the record at 6000 lies in both ranges and counts once.
        List<HeartRateRange> ranges = Arrays.asList(new HeartRateRange(1000, 6000), new HeartRateRange(6000, 11000));
        HeartSummary summary = HeartRateStats.buildSummary(records, ranges);
        // The maximum is taken over all records, in a range or not: 149.6 at index 12 is expected
        // as 150.
        assertEquals(12, summary.maxRateIndex);
        assertEquals(150, summary.maxRate);
        // Indexes 0 and 13 both hold 50, and the expected index is the first one.
        assertEquals(0, summary.minRateIndex);
        assertEquals(50, summary.minRate);
        // 10th percentile of the 11 in-range rates 60..70: the second lowest.
        assertEquals(61, summary.restRate);

        // With no ranges there are no in-range rates, and the rest rate comes out as 0.
        assertEquals(0, HeartRateStats.buildSummary(records, Collections.emptyList()).restRate);
        // With no records, both indexes are -1 and none of the has-checks holds, even though
        // ranges are given.
        HeartSummary empty = HeartRateStats.buildSummary(Collections.emptyList(), ranges);
        assertEquals(-1, empty.maxRateIndex);
        assertEquals(-1, empty.minRateIndex);
        assertFalse(empty.hasMaxRate() || empty.hasMinRate() || empty.hasRestRate());
    }

    @Test
    public void hourlyCapsGapsKeepsEmptyZonesAndSumsTo100() {
        // Max rate 190. A 0 reading is no zone; the 30 min gap after 60 counts 10 min, the last
        // record 1 min: resting 11, warm-up 1, aerobic 1 of 13 min.
        List<HeartRateRecord> records = Arrays.asList(new HeartRateRecord(60, 0), new HeartRateRecord(100, MIN),
                new HeartRateRecord(0, 2 * MIN), new HeartRateRecord(60, 3 * MIN), new HeartRateRecord(140, 33 * MIN));
        // Trace: 60 gives 1 min resting, 100 gives 1 min warm-up, the 0 minute is skipped, 60
        // gives the capped 10 min resting, and 140, the last record, gives 1 min aerobic.
        List<HourRecord> hourly = HeartRateStats.buildHourly(records, 190);
        HeartRateLevel[] zones = {HeartRateLevel.RESTING, HeartRateLevel.WARM_UP, HeartRateLevel.FAT_BURN,
                HeartRateLevel.AEROBIC, HeartRateLevel.ANAEROBIC, HeartRateLevel.DANGEROUS};
        long[] minutes = {11, 1, 0, 1, 0, 0};
        // 84.6, 7.7, 7.7 floor to 98; the two largest remainders get the missing points.
        int[] percents = {84, 8, 0, 8, 0, 0};
        // One entry per zone from resting to dangerous, in that order, including zones that got no
        // time.
        assertEquals(6, hourly.size());
        for (int i = 0; i < zones.length; i++) {
            HourRecord zone = hourly.get(i);
            assertEquals(zones[i], zone.level);
            assertEquals(zones[i].name(), minutes[i] * MIN, zone.durationMillis);
            assertEquals(zones[i].name(), percents[i], zone.percent);
            // Each entry also carries its zone's rate bounds for the same maximum, taken from the
            // level functions.
            assertEquals(startHeartRateOf(zones[i], 190), zone.minRate);
            assertEquals(endHeartRateOf(zones[i], 190), zone.maxRate);
        }
        // Three equal zones: 33 each, the one missing point goes to one of them.
        int sum = 0;
        // Each of 60, 100 and 120 lasts one minute. Flooring gives 33 three times, 99 in all, yet
        // the total must come out at exactly 100.
        for (HourRecord zone : HeartRateStats.buildHourly(Arrays.asList(new HeartRateRecord(60, 0),
                new HeartRateRecord(100, MIN), new HeartRateRecord(120, 2 * MIN)), 190)) {
            sum += zone.percent;
        }
        assertEquals(100, sum);
        // Any entry returned for no records must have zero percent and zero duration, so the
        // percentages need not sum to 100 here.
        for (HourRecord zone : HeartRateStats.buildHourly(Collections.emptyList(), 190)) {
            assertEquals(0, zone.percent);
            assertEquals(0, zone.durationMillis);
        }
    }

    @Test
    public void weekHasOneEntryPerDayAndZerosForEmptyDays() {
        // Index i of days and of ranges is day i of the week. Every range list stays empty.
        List<List<HeartRateRecord>> days = new ArrayList<>();
        List<List<HeartRateRange>> ranges = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            days.add(new ArrayList<>());
            ranges.add(new ArrayList<>());
        }
        // Day 0 has min 60 and max 80; its average, 211 / 3 = 70.33, is expected as 70.
        days.set(0, Arrays.asList(new HeartRateRecord(80, 0), new HeartRateRecord(60, 1), new HeartRateRecord(71, 2)));
        // A single reading is min, max and average at once, and 90.4 is expected as 90.
        days.set(6, Collections.singletonList(new HeartRateRecord(90.4f, 0)));
        List<HeartWeekView.DayHeartRate> week = HeartRateStats.buildWeek(days, ranges);
        assertEquals(7, week.size());
        assertEquals(Arrays.asList(60, 80, 70), Arrays.asList(week.get(0).minRate, week.get(0).maxRate, week.get(0).avgRate));
        assertEquals(Arrays.asList(90, 90, 90), Arrays.asList(week.get(6).minRate, week.get(6).maxRate, week.get(6).avgRate));
        // Days without records report 0 for all three rates and are not valid, yet they keep their
        // place among the 7 entries.
        for (int i = 1; i < 6; i++) {
            assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(week.get(i).minRate, week.get(i).maxRate, week.get(i).avgRate));
            assertFalse(week.get(i).isValid());
        }
    }
}
