package com.torsazo.ticwear.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.torsazo.health.common.versions.Result;
import com.torsazo.health.common.versions.VersionChecker;
import com.torsazo.ticwear.heartrate.home2.HomeFragment;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;
import com.torsazo.ticwear.heartrate.ui.settings.SettingsActivity;
import com.torsazo.wear.heartrate.aw.R;
import com.torsazo.wear.info.PrivacyInfo;
import lib.core.heart.data.model.HeartRateRecord;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    private static boolean showsHome(HeartRateActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof HomeFragment;
    }

    private static CharSequence message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    private static boolean hasRate(List<HeartRateRecord> records, float bpm) {
        for (HeartRateRecord record : records) {
            if (record.value == bpm) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launcherShowsHomeAndFetchesHistory() throws Exception {
        Host.start("{\"permissions\":[\"android.permission.BODY_SENSORS\"],\"hds\":{\"rows\":{"
                + "\"HeartRate\":[[5,0,\"71\"],[50000,0,\"99\"]],\"Motion\":[[30,20,\"0\"],[20000,10,\"0\"]],"
                + "\"HeartRateWarning\":[[4,2,\"6\"]],"
                + "\"HeartRateWarningRestUpperLimit\":[[100000,0,\"110\"]]}}}");
        long seeded = System.currentTimeMillis();
        HeartRateActivity activity = Robolectric.buildActivity(HeartRateActivity.class).setup().get();
        Host.idle(Duration.ofSeconds(1));
        assertTrue(showsHome(activity));

        // The month window keeps the rate of 5 minutes ago and drops the one of ~35 days ago.
        HeartRateRepository store = HeartRateRepository.getInstance();
        assertTrue(hasRate(store.queryHeartRates(seeded - 6 * MINUTE, System.currentTimeMillis()), 71f));
        long old = seeded - 50000 * MINUTE;
        assertFalse(hasRate(store.queryHeartRates(old - MINUTE, old + MINUTE), 99f));
        // The week window keeps the resting span of 30 minutes ago, not the one of ~14 days ago.
        assertEquals(1, store.queryRanges(seeded - 30 * MINUTE, seeded - 25 * MINUTE).size());
        long twoWeeks = seeded - 20000 * MINUTE;
        assertEquals(0, store.queryRanges(twoWeeks - MINUTE, twoWeeks + MINUTE).size());
        // Limits are asked from the epoch, so a limit set ~70 days ago is still stored.
        long limitTime = seeded - 100000 * MINUTE;
        assertEquals(110, store.getRestingHrUpper(limitTime - MINUTE, limitTime + MINUTE));
        // The fetched warning is posted once its limit, asked after it, is stored too.
        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("110"));
    }

    @Test
    public void versionCheckOutcomes() throws Exception {
        Host host = Host.start(Data.DEFAULT);
        // Health app absent: home.
        assertEquals(Result.HealthMissing, VersionChecker.checkHeartRateVersion(host.app));
        assertTrue(showsHome(Robolectric.buildActivity(HeartRateActivity.class).setup().get()));
        // Same major version (this app needs 3): home.
        host.installHealthApp("3.7", null);
        assertTrue(showsHome(Robolectric.buildActivity(HeartRateActivity.class).setup().get()));
        // Newer health app that accepts this app's major version 1: home.
        host.installHealthApp("4.0", "1");
        assertTrue(showsHome(Robolectric.buildActivity(HeartRateActivity.class).setup().get()));
        // Newer health app that names no minimum for this app: home.
        host.installHealthApp("4.0", null);
        assertTrue(showsHome(Robolectric.buildActivity(HeartRateActivity.class).setup().get()));

        // Older health app: update dialog only; its confirm opens the store on the health app.
        host.installHealthApp("2.9", null);
        HeartRateActivity activity = Robolectric.buildActivity(HeartRateActivity.class).setup().get();
        assertFalse(showsHome(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_health_message), message(dialog).toString());
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals("market://details?id=" + Host.HEALTH_APP,
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        // Newer health app that needs this app at major version 2: upgrade dialog; cancel finishes.
        host.installHealthApp("4.0", "2");
        activity = Robolectric.buildActivity(HeartRateActivity.class).setup().get();
        assertFalse(showsHome(activity));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please update Heart Rate to keep using it.", message(dialog).toString());
        dialog.findViewById(android.R.id.button2).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retailModeSkipsFirstRunAndFinishesOnPause() throws Exception {
        Host host = Host.start("{\"settings\":{\"device/retail_mode\":\"1\",\"gdpr/data_hrm\":\"0\","
                + "\"privacy/consent_required\":\"1\"}}");
        ActivityController<HeartRateActivity> controller = Robolectric.buildActivity(HeartRateActivity.class).setup();
        assertTrue(showsHome(controller.get()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(host.app.getSharedPreferences("device_setup", 0).getBoolean("completed", false));
        assertFalse(controller.get().isFinishing());
        controller.pause();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void firstRunStepsAndHealthSwitchDialogOnce() throws Exception {
        Host host = Host.start("{\"permissions\":[\"android.permission.BODY_SENSORS\"],"
                + "\"settings\":{\"privacy/consent_required\":\"1\"}}");
        HeartRateActivity activity = Robolectric.buildActivity(HeartRateActivity.class).setup().get();
        Dialog healthSwitch = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.heart_health_switch_des), message(healthSwitch).toString());

        // Sync consent first, then the privacy scope the privacy app holds nothing for; agreeing to both grants them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(Duration.ZERO);
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.privacy_description), shadowOf(privacy).getMessage().toString());
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(Duration.ZERO);
        PrivacyInfo privacyInfo = PrivacyInfo.getInstance(host.app);
        assertTrue(privacyInfo.isScopeGranted("data_hrm"));
        assertFalse(PrivacyInfo.isConsentRequired(host.app));
        healthSwitch.findViewById(android.R.id.button1).performClick();
        Host.idle(Duration.ZERO);
        // Agreed, the user's tap on the heart measures.
        activity.findViewById(R.id.heart_icon_view).performClick();
        Host.idle(Duration.ofSeconds(1));
        host.setOnWrist(true);
        Host.idle(Duration.ofSeconds(1));
        host.heartBeat(90);
        Host.idle(Duration.ZERO);
        assertEquals("90", ((TextView) activity.findViewById(R.id.heart_value)).getText().toString());

        // The next launch shows neither the steps nor the health-switch dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        ActivityController<HeartRateActivity> controller = Robolectric.buildActivity(HeartRateActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Restored from saved state: no steps, even with the scope withdrawn; the home is not added twice.
        privacyInfo.setScopeGranted("data_hrm", false);
        controller.recreate();
        Host.idle(Duration.ZERO);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        assertTrue(showsHome(controller.get()));
        // The restored screen still reaches its home fragment when the pop is tapped away.
        controller.get().findViewById(R.id.pop_view).performClick();
    }

    @Test
    public void intentsFromTileFitnessAndSettings() throws Exception {
        Host.start(Data.DEFAULT);
        Intent tile = new Intent(Intent.ACTION_MAIN).putExtra("launch_from", 2);
        HeartRateActivity activity = Robolectric.buildActivity(HeartRateActivity.class, tile).setup().get();
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.contains("page=heartrate_tile area=wholepage")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent fitness = new Intent("vnd.google.fitness.VIEW").setType("vnd.google.fitness.data_type/com.google.heart_rate.bpm");
        activity = Robolectric.buildActivity(HeartRateActivity.class, fitness).setup().get();
        assertTrue(showsHome(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The settings action opens the settings, also when it comes to a running screen.
        ActivityController<HeartRateActivity> controller = Robolectric.buildActivity(HeartRateActivity.class).setup();
        controller.newIntent(new Intent("com.torsazo.heart.SETTINGS"));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
