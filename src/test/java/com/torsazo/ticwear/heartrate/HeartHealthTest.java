/*
 * Drives heart-health detection through the detect view of the home activity. Host seeds the
 * settings and a list of results for the data service, a tap starts a run, and a run is completed
 * by reporting that the watch is on the wrist and then idling the looper. The tests check the pop
 * and its icon, the vibration, the toasts, the detect label and the keep-screen-on window flag,
 * and which events stop a run.
 */
package com.torsazo.ticwear.heartrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import com.torsazo.wear.heartrate.aw.R;

/** Heart-health detection from the detect view of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HeartHealthTest {

    /**
     * Grants the sensor permission and switches on the heart-health feature and setting; the given
     * JSON array is placed under hds.heart_health for the data service to answer with.
     */
    private static String data(String results) {
        return "{\"permissions\":[\"android.permission.BODY_SENSORS\"],\"settings\":{\"gdpr/data_hrm\":\"1\","
                + "\"app_ctrl/heart_health_feature\":\"1\",\"app_ctrl/heart_health\":\"1\",\"account/age\":\"30\"},"
                + "\"hds\":{\"heart_health\":" + results + "}}";
    }

    /** Each result shows its own pop, vibrates and lands in today's history; no finding is a toast. */
    @Test
    public void tapDetectsAndShowsTheMatchingPop() throws Exception {
        Host host = Host.start(data("[4, 1, 3]"));
        HeartRateActivity activity = Robolectric.buildActivity(HeartRateActivity.class).setup().get();
        // One second of idling lets the activity's start-up posts and worker results land before
        // the first tap.
        Host.idle(Duration.ofSeconds(1));
        View pop = activity.findViewById(R.id.pop_view);

        detect(host, activity);
        assertShown(activity, R.id.pop_premature_beat_icon);
        // The shadow vibrator keeps the latest pattern; read as waveform timings in ms, it is 200
        // off, 400 on, 200 off, 400 on.
        assertArrayEquals(new long[]{200, 400, 200, 400}, shadowOf(host.app.getSystemService(Vibrator.class)).getPattern());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.heart_premature_beat_recycler_view).getVisibility());
        // Five seconds is enough for the pop to hide by itself, and it clears the way for the next
        // run.
        Host.idle(Duration.ofSeconds(5));
        assertEquals(View.GONE, pop.getVisibility());

        detect(host, activity);
        // assertShown also requires the other two icons to be gone, so a leftover icon from the
        // previous run fails here.
        assertShown(activity, R.id.pop_atrial_fibrillation_icon);
        Host.idle(Duration.ofSeconds(5));
        detect(host, activity);
        assertShown(activity, R.id.pop_heart_rate_slow_fast_icon);
        Host.idle(Duration.ofSeconds(5));

        detect(host, activity);
        // The fourth run shows a toast instead of a pop, and the label goes back to its idle text.
        assertEquals("No irregular rhythm found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, pop.getVisibility());
        assertEquals("Heart health", text(activity));
    }

    /** Charging refuses or stops a run, so do taking the watch off, a second tap and 80 s without a result. */
    @Test
    public void chargerWristTapAndTimeoutStopARun() throws Exception {
        // A single result is seeded; the timeout part at the end checks that it never shows.
        Host host = Host.start(data("[1]"));
        HeartRateActivity activity = Robolectric.buildActivity(HeartRateActivity.class).setup().get();
        Host.idle(Duration.ofSeconds(1));
        View detect = activity.findViewById(R.id.heart_health_top_view);

        // A tap without a wrist report leaves the run waiting in its checking state, with the
        // screen kept on.
        detect.performClick();
        assertEquals("Checking…", text(activity));
        assertTrue(keptOn(activity));
        // setCharging sends the sticky battery broadcast and idles, so the app has already reacted
        // when the next assertions run.
        host.setCharging(true);
        assertEquals("Heart health can't be checked while charging", ShadowToast.getTextOfLatestToast());
        assertEquals("Heart health", text(activity));
        assertFalse(keptOn(activity));
        // A tap while charging doesn't start a run: the label stays at its idle text.
        detect.performClick();
        assertEquals("Heart health", text(activity));
        host.setCharging(false);

        detect.performClick();
        // Taking the watch off during a run stops it with the wear-snugly toast.
        host.setOnWrist(false);
        assertEquals("Wear the watch snugly on your wrist", ShadowToast.getTextOfLatestToast());
        assertEquals("Heart health", text(activity));

        detect.performClick();
        assertEquals("Checking…", text(activity));
        // A second tap on a running check stops it and clears the keep-screen-on flag.
        detect.performClick();
        assertEquals("Heart health", text(activity));
        assertFalse(keptOn(activity));

        // Frames come with the clock, not ahead of it: else idling runs the detecting pulse, which
        // never ends by itself, on until the timeout.
        ShadowChoreographer.setPaused(true);
        long tap = SystemClock.uptimeMillis();
        detect.performClick();
        // idleUntil stops at the exact uptime mark; at 79.5 s after the tap the run must still be
        // checking.
        Host.idleUntil(tap + 79500);
        assertEquals("Checking…", text(activity));
        assertTrue(keptOn(activity));
        // At 80 s the timeout has fired: idle label and no keep-screen-on flag.
        Host.idleUntil(tap + 80000);
        assertEquals("Heart health", text(activity));
        assertFalse(keptOn(activity));
        // No run got its result: the seeded one is never shown.
        assertEquals(View.GONE, activity.findViewById(R.id.pop_view).getVisibility());
    }

    /** One run: tap, the watch reports it is worn, the data service answers. */
    private static void detect(Host host, Activity activity) {
        // Tap, then the on-wrist report, then Duration.ZERO idling, which still runs the posted
        // work and waits for worker threads five times over 60 ms.
        activity.findViewById(R.id.heart_health_top_view).performClick();
        host.setOnWrist(true);
        Host.idle(Duration.ZERO);
    }

    /**
     * Requires the pop to be visible with exactly the given icon shown and the other two gone.
     */
    private static void assertShown(Activity activity, int icon) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pop_view).getVisibility());
        for (int id : new int[]{R.id.pop_atrial_fibrillation_icon, R.id.pop_heart_rate_slow_fast_icon,
                R.id.pop_premature_beat_icon}) {
            assertEquals(id == icon ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    private static String text(Activity activity) {
        return ((TextView) activity.findViewById(R.id.detect_tv)).getText().toString();
    }

    /**
     * Reads the keep-screen-on bit from the window's layout flags, which the app sets while a run
     * is active.
     */
    private static boolean keptOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
