/*
 * Robolectric tests of HrWarningActivity, launched the way a warning start launches it. open()
 * first stores the limit in HeartRateRepository at the warning's start time, so it is stored when
 * the activity is set up. It then starts the activity with the extras limit_type, start_time,
 * value, size and sum, and lets the looper run for a second. Each test feeds readings through
 * Host.heartBeat and checks the shown value and description, the vibration, the reminder
 * notification and whether the activity finishes. After the activity is destroyed, the tests look
 * up recorded warnings in the repository by their start time.
 */
package com.torsazo.ticwear.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;
import com.torsazo.wear.heartrate.aw.R;

import lib.common.health.data.model.HeartRateWarning;

@RunWith(RobolectricTestRunner.class)
public class LiveWarningTest {

    /**
     * Each code goes out as the limit_type extra and comes back as the type of a recorded warning;
     * limitType maps it back to its DataType.
     */
    private static final int REST_UPPER = DataType.HeartRateWarningRestUpperLimit.getTypeCode();
    private static final int REST_LOWER = DataType.HeartRateWarningRestLowerLimit.getTypeCode();
    private static final int FITNESS = DataType.HeartRateWarningFitnessUpperLimit.getTypeCode();
    /**
     * Finish broadcast action; the last test changes only its start_time extra to show that a
     * warning reacts only to its own start time.
     */
    private static final String FINISH = "com.torsazo.wear.action.HR_WARNING_FINISH";

    /** Opens the warning as the data service starts it, with the limit in force at its start. */
    private static ActivityController<HrWarningActivity> open(Host host, int type, int limit, long start,
            int value, int size, int sum) {
        // Stores the limit as one value whose start and end are both the warning start, under the
        // DataType whose code equals type.
        HeartRateRepository.getInstance().saveValue(start, start, String.valueOf(limit), limitType(type));
        Intent intent = new Intent(host.app, HrWarningActivity.class)
                .putExtra("limit_type", type).putExtra("start_time", start)
                .putExtra("value", value).putExtra("size", size).putExtra("sum", sum);
        // setup() takes the activity through create, start and resume before any reading arrives.
        ActivityController<HrWarningActivity> controller = Robolectric.buildActivity(HrWarningActivity.class, intent).setup();
        Host.idle(Duration.ofSeconds(1));
        return controller;
    }

    /**
     * Linear search over DataType.values(); a code with no match throws instead of returning null.
     */
    private static DataType limitType(int code) {
        for (DataType type : DataType.values()) {
            if (type.getTypeCode() == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("type " + code);
    }

    private static String text(HrWarningActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Notification reminder(Host host) {
        // The reminder is the notification with tag "warning_notify" and id 4000; it is null when
        // none is posted, which the first test relies on after destroy.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification("warning_notify", 4000);
    }

    /** A rest upper warning: vibration, running average, reminder; a reading under the limit closes and records it. */
    @Test
    public void restWarningShowsAverageAndIsRecordedWhenRateIsBack() throws Exception {
        Host host = Host.start(Data.DEFAULT);
        long start = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10);
        // size 4 and sum 520 give a shown average of 520 / 4 = 130.
        ActivityController<HrWarningActivity> controller = open(host, REST_UPPER, 120, start, 0, 4, 520);
        HrWarningActivity activity = controller.get();
        Vibrator vibrator = host.app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals("130", text(activity, R.id.value));
        assertEquals("Resting heart rate above 120 bpm since "
                + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(start)), text(activity, R.id.description));
        // The reminder's content intent reopens the warning with the same start time and the
        // computed value 130, not the raw value extra of 0.
        Intent reopen = shadowOf(reminder(host).contentIntent).getSavedIntent();
        assertEquals(start, reopen.getLongExtra("start_time", 0));
        assertEquals(130, reopen.getIntExtra("value", 0));

        // Five seconds in, the vibration has stopped.
        Host.idle(Duration.ofSeconds(5));
        assertFalse(shadowOf(vibrator).isVibrating());
        // The running average takes in each reading: (520 + 140) / 5 = 132.
        host.heartBeat(140);
        Host.idle(Duration.ofSeconds(2));
        assertEquals("132", text(activity, R.id.value));
        // before and after bracket the time of the 120 reading, which becomes the recorded end.
        long before = System.currentTimeMillis();
        // (660 + 120) / 6 = 130; a reading equal to the upper limit does not close the warning.
        host.heartBeat(120);
        long after = System.currentTimeMillis();
        Host.idle(Duration.ofSeconds(2));
        assertEquals("the limit itself keeps it open", "130", text(activity, R.id.value));
        assertFalse(activity.isFinishing());
        // 119 is under 120, so the activity finishes, but this reading does not set the end time.
        host.heartBeat(119);
        Host.idle(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());

        // Destroying it cancels the reminder and records exactly one warning, keyed by its start
        // time.
        controller.pause().stop().destroy();
        assertNull(reminder(host));
        List<HeartRateWarning> warnings = HeartRateRepository.getInstance().queryWarnings(start, start);
        assertEquals(1, warnings.size());
        assertEquals(REST_UPPER, warnings.get(0).type);
        long end = warnings.get(0).endTime;
        assertTrue("ends with the last reading not under the limit", end >= before && end <= after);
    }

    /** Lower and fitness limits close only past the limit; a fitness run with one reading over it records nothing. */
    @Test
    public void lowerAndFitnessLimitsCloseOnlyPastTheLimit() throws Exception {
        Host host = Host.start(Data.DEFAULT);
        long start = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(20);
        // size 0 means no average, so the sum, 42, is shown as it is.
        ActivityController<HrWarningActivity> lower = open(host, REST_LOWER, 45, start, 0, 0, 42);
        assertEquals("size 0 shows the sum", "42", text(lower.get(), R.id.value));
        // For a lower limit, a reading equal to it keeps the warning open; only 46, above 45,
        // closes it.
        host.heartBeat(45);
        Host.idle(Duration.ofSeconds(2));
        assertFalse(lower.get().isFinishing());
        host.heartBeat(46);
        Host.idle(Duration.ofSeconds(1));
        assertTrue(lower.get().isFinishing());
        lower.pause().stop().destroy();
        assertEquals(REST_LOWER, HeartRateRepository.getInstance().queryWarnings(start, start).get(0).type);

        // One millisecond later than the lower warning, so the queries by start time keep the two
        // apart.
        long fitnessStart = start + 1;
        ActivityController<HrWarningActivity> fitness = open(host, FITNESS, 150, fitnessStart, 0, 0, 0);
        // The fitness description names no limit value and no start time.
        assertEquals("Heart rate above your workout limit", text(fitness.get(), R.id.description));
        long firstReading = System.currentTimeMillis();
        // With size and sum 0, the fitness warning shows each reading itself.
        host.heartBeat(160);
        Host.idle(Duration.ofSeconds(2));
        assertEquals("fitness shows the reading", "160", text(fitness.get(), R.id.value));
        host.heartBeat(149);
        Host.idle(Duration.ofSeconds(1));
        assertTrue(fitness.get().isFinishing());
        fitness.pause().stop().destroy();
        // A run with a single reading over the limit stores nothing, whether queried by its start
        // time or over the span of its readings.
        assertTrue("one reading is no span", HeartRateRepository.getInstance().queryWarnings(fitnessStart, fitnessStart).isEmpty()
                && HeartRateRepository.getInstance().queryWarnings(firstReading, System.currentTimeMillis()).isEmpty());
    }

    /** Taken off the wrist, or the finish broadcast for its own start time, closes it; another start time does not. */
    @Test
    public void offWristAndFinishBroadcastClose() throws Exception {
        Host host = Host.start(Data.DEFAULT);
        long start = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(30);
        // Putting it on the wrist keeps the warning open; taking it off finishes it.
        ActivityController<HrWarningActivity> worn = open(host, REST_UPPER, 120, start, 0, 1, 130);
        host.setOnWrist(true);
        Host.idle(Duration.ofSeconds(1));
        assertFalse(worn.get().isFinishing());
        host.setOnWrist(false);
        Host.idle(Duration.ofSeconds(1));
        assertTrue(worn.get().isFinishing());
        worn.pause().stop().destroy();

        // A second warning one millisecond later, so the broadcast for the earlier start time must
        // not close it.
        ActivityController<HrWarningActivity> warned = open(host, REST_UPPER, 120, start + 1, 0, 1, 130);
        host.app.sendBroadcast(new Intent(FINISH).putExtra("start_time", start));
        Host.idle(Duration.ofSeconds(1));
        assertFalse(warned.get().isFinishing());
        host.app.sendBroadcast(new Intent(FINISH).putExtra("start_time", start + 1));
        Host.idle(Duration.ofSeconds(1));
        assertTrue(warned.get().isFinishing());
        warned.pause().stop().destroy();
    }
}
