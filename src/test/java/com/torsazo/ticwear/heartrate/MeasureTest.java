/*
 * Robolectric tests of heart-rate measuring on the home screen and in MonitorViewModel. Host
 * stands in for the wrist, the charger, sensor readings and the permission. Host.idle and
 * Host.idleUntil move the clock on so that the run timers fire. A run counts as active while
 * FLAG_KEEP_SCREEN_ON is set on the window. The tests check the ViewStatus sequence: Init, then
 * Starting, then Monitoring, ending in End or Failed. A run ends 30 s after its first reading, or
 * fails 40 s after it starts with no reading.
 */
package com.torsazo.ticwear.heartrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import com.torsazo.ticwear.heartrate.viewmodel.MonitorViewModel;
import com.torsazo.ticwear.heartrate.viewmodel.ViewStatus;
import com.torsazo.wear.heartrate.aw.R;
import lib.shared.wear.settings.TrackingPrefs;

/** Measure heart rate: the monitor part of the home screen and its status machine. */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

    /**
     * Settings shared by every test. DATA adds BODY_SENSORS; the permission test uses SETTINGS
     * alone so the permission is absent.
     */
    private static final String SETTINGS = "\"settings\":{\"gdpr/data_hrm\":\"1\",\"app_ctrl/background_hrm\":\"0\","
            + "\"account/age\":\"30\"}";
    private static final String DATA = "{\"permissions\":[\"android.permission.BODY_SENSORS\"]," + SETTINGS + "}";

    /** Auto-start on the wrist, a reading as bpm and level, End 30 s after the first reading, tap re-measures. */
    @Test
    public void homeScreenMeasuresAndRemeasuresOnTap() throws Exception {
        Host host = Host.start(DATA);
        HeartRateActivity activity = Robolectric.buildActivity(HeartRateActivity.class).setup().get();
        Host.idle(Duration.ofSeconds(1));
        // "--" is shown until the first reading.
        assertEquals("--", text(activity, R.id.heart_value));
        host.setOnWrist(true);
        Host.idle(Duration.ofSeconds(1));
        assertTrue(keptOn(activity));
        host.heartBeat(120);
        Host.idle(Duration.ZERO);
        assertEquals("120", text(activity, R.id.heart_value));
        // The level label comes with each reading: 120 here is Fat burn, and later 80 is Resting
        // and 150 is Aerobic.
        assertEquals("Fat burn", text(activity, R.id.heart_level));

        // A later reading is shown but does not move the end of the run.
        long first = SystemClock.uptimeMillis();
        // The reading at 20 s changes the display only. At 29.5 s after the first reading the
        // screen is still kept on; at 30.5 s the flag is cleared.
        Host.idle(Duration.ofSeconds(20));
        host.heartBeat(80);
        Host.idleUntil(first + 29500);
        assertEquals("80", text(activity, R.id.heart_value));
        assertEquals("Resting", text(activity, R.id.heart_level));
        assertTrue(keptOn(activity));
        Host.idleUntil(first + 30500);
        assertFalse(keptOn(activity));

        // Tapping the heart starts a new run, which again waits for the watch to be on the wrist.
        activity.findViewById(R.id.heart_icon_view).performClick();
        Host.idle(Duration.ofSeconds(1));
        host.setOnWrist(true);
        Host.idle(Duration.ofSeconds(2));
        assertTrue(keptOn(activity));
        host.heartBeat(150);
        Host.idle(Duration.ZERO);
        assertEquals("150", text(activity, R.id.heart_value));
        assertEquals("Aerobic", text(activity, R.id.heart_level));
    }

    /** Failed 40 s after the start without a reading; off wrist, charger and a refused sensor end a run. */
    @Test
    public void statusMachineEndsRuns() throws Exception {
        Host host = Host.start(DATA);
        MonitorViewModel model = new MonitorViewModel(host.app, true);
        // start() and then restart() begin a run; it stays Init until the watch is on the wrist.
        model.start();
        model.restart();
        assertEquals(ViewStatus.Init, model.getStatus().getValue());
        host.setOnWrist(true);
        // Still Starting at 39 s, and Failed at exactly 40 s with no reading.
        Host.idle(Duration.ofSeconds(39));
        assertEquals(ViewStatus.Starting, model.getStatus().getValue());
        Host.idle(Duration.ofSeconds(1));
        assertEquals(ViewStatus.Failed, model.getStatus().getValue());
        // Plugged in while idle: End, not Failed.
        host.setCharging(true);
        // Charging while no run is active gives End, and this changes at once, with no idle.
        assertEquals(ViewStatus.End, model.getStatus().getValue());
        host.setCharging(false);

        // A first reading late in the window cancels the timeout; the run ends 30 s after it.
        model.restart();
        host.setOnWrist(true);
        // A reading at 35 s cancels the 40 s timeout; the end moves to 35 + 30 = 65 s, so the
        // status is Monitoring at 64.5 s and End at 65.5 s.
        Host.idle(Duration.ofSeconds(35));
        host.heartBeat(70);
        Host.idle(Duration.ofMillis(29500));
        assertEquals(ViewStatus.Monitoring, model.getStatus().getValue());
        assertEquals(70, model.getHeartRateData().getValue().value, 0f);
        Host.idle(Duration.ofSeconds(1));
        assertEquals(ViewStatus.End, model.getStatus().getValue());

        model.restart();
        host.setOnWrist(true);
        Host.idle(Duration.ofSeconds(1));
        host.heartBeat(72);
        Host.idle(Duration.ZERO);
        // Taking the watch off during a run gives Failed at once.
        host.setOnWrist(false);
        assertEquals(ViewStatus.Failed, model.getStatus().getValue());

        model.restart();
        host.setOnWrist(true);
        Host.idle(Duration.ofSeconds(1));
        // Charging during a run gives Failed, unlike the End it gives when no run is active.
        host.setCharging(true);
        assertEquals(ViewStatus.Failed, model.getStatus().getValue());
        host.setCharging(false);

        // The data service refuses a watch without the sensor permission: Failed at once.
        shadowOf(host.app).denyPermissions(Manifest.permission.BODY_SENSORS);
        model.restart();
        host.setOnWrist(true);
        Host.idle(Duration.ofSeconds(1));
        assertEquals(ViewStatus.Failed, model.getStatus().getValue());
    }

    /** Without BODY_SENSORS nothing is measured and the permission is asked; its grant turns tracking on. */
    @Test
    public void missingSensorPermissionIsRequestedAndItsGrantEnablesTracking() throws Exception {
        Host host = Host.start("{" + SETTINGS + "}");
        ActivityController<HeartRateActivity> controller = Robolectric.buildActivity(HeartRateActivity.class).setup();
        HeartRateActivity activity = controller.get();
        Host.idle(Duration.ofSeconds(1));
        host.setOnWrist(true);
        Host.idle(Duration.ofSeconds(1));
        // Without the permission no run starts, so the screen is not kept on, and BODY_SENSORS
        // alone is requested.
        assertFalse(keptOn(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.BODY_SENSORS}, request.requestedPermissions);

        // The grant is made in Host before the result is delivered. The result then turns on
        // background tracking both in TrackingPrefs and in the "settings" preferences.
        host.grantSensorPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(TrackingPrefs.getInstance(host.app).isBackgroundTrackingEnabled());
        assertTrue(activity.getSharedPreferences("settings", 0).getBoolean("background_tracking", false));

        // Back on the screen, the monitor now measures.
        controller.pause().resume();
        Host.idle(Duration.ofSeconds(1));
        host.setOnWrist(true);
        Host.idle(Duration.ofSeconds(1));
        host.heartBeat(66);
        Host.idle(Duration.ofSeconds(1));
        assertEquals("66", text(activity, R.id.heart_value));
    }

    private static boolean keptOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
