/*
 * Drives SettingsActivity and its HeartRateSettingsFragment under Robolectric. Each test first
 * calls start to seed Host with the shared SETTINGS, its own extra settings and optionally the
 * body-sensor permission, then open to build the activity and find the fragment; open may be
 * called again and replaces the earlier activity. Helpers tap rows as a list would, read the
 * latest showing dialog and press its buttons, waiting with Host.idle after each action. The tests
 * check which rows are present, switch states, confirmation prompts, limit pickers that write to
 * HeartRateRepository, the permission request on turning tracking on, and greying without privacy
 * consent.
 */
package com.torsazo.ticwear.heartrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.health.common.pref.ChooseDialog;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;
import com.torsazo.ticwear.heartrate.ui.settings.HeartRateSettingsFragment;
import com.torsazo.ticwear.heartrate.ui.settings.SettingsActivity;
import com.torsazo.wear.heartrate.aw.R;
import com.torsazo.wear.info.PrivacyInfo;

import lib.shared.wear.settings.TrackingPrefs;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Consent for data_hrm, the fitness warning capability, all-day tracking and the resting
     * warning are on, the fitness warning off. The string has no trailing comma, so extra settings
     * passed to start must begin with one, or be empty.
     */
    private static final String SETTINGS = "\"gdpr/data_hrm\":\"1\",\"privacy/capabilities\":\"fitness_hr_warning\","
            + "\"app_ctrl/background_hrm\":\"1\",\"app_ctrl/rest_hrm_warning\":\"1\",\"app_ctrl/fitness_hrm_warning\":\"0\"";

    private Host host;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private HeartRateSettingsFragment fragment;

    private void start(boolean permission, String settings) throws Exception {
        // The permissions array holds BODY_SENSORS or nothing, and the settings object joins
        // SETTINGS with the extras.
        host = Host.start("{\"permissions\":[" + (permission ? "\"" + Manifest.permission.BODY_SENSORS + "\"" : "")
                + "],\"settings\":{" + SETTINGS + settings + "}}");
    }

    private void open() {
        // A previous activity is taken to its end first, so only one settings activity is alive
        // when the fragment is looked up again.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        Host.idle(Duration.ofSeconds(1));
        // The fragment is read from android.R.id.content through the platform fragment manager;
        // the cast fails if something else is there.
        fragment = (HeartRateSettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** A row on the screen (not removed), or null. */
    private Preference shown(String key) {
        // Searching the preference screen means a row removed from it yields null, which the tests
        // use to assert hidden rows.
        return fragment.getPreferenceScreen().findPreference(key);
    }

    private boolean checked(String key) {
        // Throws if the row is missing or not a switch, so call it only for rows known to be
        // present.
        return ((SwitchPreference) fragment.findPreference(key)).isChecked();
    }

    /** Taps a row as its list item would. */
    private void tap(String key) {
        // performClick with the screen is the path a list item click takes; the idle afterwards
        // gives dialogs and updates time to appear before assertions.
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        Host.idle(Duration.ofMillis(500));
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as none, so null after pressing a button means the
        // prompt closed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    private static void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        Host.idle(Duration.ofMillis(500));
    }

    private static int restUpper() {
        return HeartRateRepository.getInstance().getRestingHrUpper(0L, System.currentTimeMillis());
    }

    /** The screen as seeded, then the resting high limit picked: a stored 125 is not in the list. */
    @Test
    public void seededScreenAndLimitPicker() throws Exception {
        // With this store entry the version_check row is expected to announce a new version.
        start(true, ",\"store/com.torsazo.wear.heartrate.aw\":\"99\"");
        long now = System.currentTimeMillis();
        // 125 is stored as the resting upper limit and 45 as the lower, both timed now.
        HeartRateRepository.getInstance().saveValue(now, now, "125", DataType.HeartRateWarningRestUpperLimit);
        HeartRateRepository.getInstance().saveValue(now, now, "45", DataType.HeartRateWarningRestLowerLimit);
        open();
        assertTrue(checked("background_tracking"));
        assertTrue(checked("rest_hrm_warning"));
        assertEquals("High limit: 125 bpm", shown("resting_hr_upper_limit").getTitle().toString());
        assertEquals("Low limit: 45 bpm", shown("resting_hr_lower_limit").getTitle().toString());
        assertNotNull(shown("fitness_hrm_warning"));
        assertFalse(checked("fitness_hrm_warning"));
        assertNull("fitness limit hidden while its warning is off", shown("fitness_hrm_upper_limit"));
        assertNull("no lab features", shown("laboratory_features"));
        assertNull("nothing opens the privacy settings", shown("privacy_settings"));
        // The title keeps its trailing space; the version number itself is in the summary.
        assertEquals("Version ", shown("version").getTitle().toString());
        assertEquals("1.0", shown("version").getSummary().toString());
        assertEquals("A new version is available", shown("version_check").getSummary().toString());

        tap("resting_hr_upper_limit");
        NumberPicker picker = (NumberPicker) dialog().findViewById(R.id.picker);
        // The list runs 100 to 150 in steps of 10; with 125 absent the picker opens at index 0,
        // and index 3 is 130, which confirm stores and the title then shows.
        assertArrayEquals(new String[]{"100", "110", "120", "130", "140", "150"}, picker.getDisplayedValues());
        assertEquals("125 is not in the list: opens on the first", 0, picker.getValue());
        picker.setValue(3);
        press(dialog(), R.id.confirm);
        assertNull(dialog());
        assertEquals(130, restUpper());
        assertEquals("High limit: 130 bpm", shown("resting_hr_upper_limit").getTitle().toString());

        tap("resting_hr_lower_limit");
        picker = (NumberPicker) dialog().findViewById(R.id.picker);
        // Here the stored 45 is in the list, so the picker opens on index 1; index 0 stores 40.
        assertArrayEquals(new String[]{"40", "45", "50"}, picker.getDisplayedValues());
        assertEquals(1, picker.getValue());
        picker.setValue(0);
        press(dialog(), R.id.confirm);
        assertEquals(40, HeartRateRepository.getInstance().getRestingHrLower(0L, System.currentTimeMillis()));
        assertEquals("Low limit: 40 bpm", shown("resting_hr_lower_limit").getTitle().toString());

        tap("hr_suggestion");
        Intent help = shadowOf(host.app).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The suggestion help screen is told which raw resource to show through the resource_ID
        // extra.
        assertEquals(R.raw.heart_suggest, help.getIntExtra("resource_ID", 0));
        tap("hr_about");
        assertEquals(HelpActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    /** All-day tracking: turning off asks first and hides the resting rows; turning on asks the permission. */
    @Test
    public void backgroundTrackingConfirmOffPermissionOn() throws Exception {
        start(false, "");
        open();
        tap("background_tracking");
        // The switch keeps its state until the confirmation is accepted.
        assertTrue("not yet confirmed", checked("background_tracking"));
        Dialog confirm = dialog();
        assertEquals("Turn off all-day heart rate? Your history and warnings stop updating.", title(confirm));
        // Accepting turns tracking off and removes the resting warning and both limit rows.
        press(confirm, R.id.positive_button);
        assertFalse(checked("background_tracking"));
        assertFalse(TrackingPrefs.from(host.app).isBackgroundTracking());
        assertNull(shown("rest_hrm_warning"));
        assertNull(shown("resting_hr_upper_limit"));
        assertNull(shown("resting_hr_lower_limit"));

        // Turning on shows the resting rows at once and requests BODY_SENSORS, since start gave no
        // permission; the denial below reverts the switch and hides the rows again.
        tap("background_tracking");
        assertNull("turning on asks nothing", dialog());
        assertTrue(TrackingPrefs.from(host.app).isBackgroundTracking());
        assertNotNull(shown("rest_hrm_warning"));
        assertNotNull(shown("resting_hr_upper_limit"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.BODY_SENSORS}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Host.idle(Duration.ofMillis(500));
        assertFalse("denied: switched back off", checked("background_tracking"));
        assertFalse(TrackingPrefs.from(host.app).isBackgroundTracking());
        assertNull(shown("rest_hrm_warning"));
    }

    /** The resting and fitness warning switches show and hide their limit rows; turning one on asks first. */
    @Test
    public void warningSwitchesShowAndHideLimitRows() throws Exception {
        start(true, "");
        open();
        // The resting warning starts on; switching it off needs no prompt and removes both resting
        // limit rows.
        tap("rest_hrm_warning");
        assertNull("turning off asks nothing", dialog());
        assertFalse(TrackingPrefs.from(host.app).isRestHrmWarning());
        assertNull(shown("resting_hr_upper_limit"));
        assertNull(shown("resting_hr_lower_limit"));

        // Switching back on shows a battery prompt, and accepting it brings both rows back.
        tap("rest_hrm_warning");
        Dialog confirm = dialog();
        assertEquals("This warning checks your heart rate in the background and uses more battery. Turn it on?",
                title(confirm));
        press(confirm, R.id.positive_button);
        assertTrue(TrackingPrefs.from(host.app).isRestHrmWarning());
        assertNotNull(shown("resting_hr_upper_limit"));
        assertNotNull(shown("resting_hr_lower_limit"));

        // The fitness warning is seeded off, so this tap turns it on through a prompt and adds its
        // limit row.
        tap("fitness_hrm_warning");
        press(dialog(), R.id.positive_button);
        assertTrue(TrackingPrefs.from(host.app).isFitnessHrmWarning());
        assertNotNull(shown("fitness_hrm_upper_limit"));
        tap("fitness_hrm_upper_limit");
        NumberPicker picker = (NumberPicker) dialog().findViewById(R.id.picker);
        // The picker offers 121 values, and the test expects index 60 to store 160.
        assertEquals(121, picker.getDisplayedValues().length);
        picker.setValue(60);
        press(dialog(), R.id.confirm);
        assertEquals(160, HeartRateRepository.getInstance().getFitnessHrmUpper(0L, System.currentTimeMillis()));
        assertEquals("High limit: 160 bpm", shown("fitness_hrm_upper_limit").getTitle().toString());
        // Turning the fitness warning off removes its limit row again.
        tap("fitness_hrm_warning");
        assertNull(shown("fitness_hrm_upper_limit"));
    }

    /** Lab heart health: with stress measurement on, two prompts and stress goes off; then one prompt. */
    @Test
    public void labHeartHealthPrompts() throws Exception {
        // Enables the lab heart health row and turns stress measurement (pressure) on, which adds
        // the first of two prompts.
        start(true, ",\"app_ctrl/heart_health_feature\":\"1\",\"app_ctrl/pressure\":\"1\"");
        open();
        tap("heart_health");
        assertEquals("Heart health turns off stress measurement. Continue?", title(dialog()));
        press(dialog(), R.id.positive_button);
        // After the stress prompt is accepted the battery prompt follows, and the switch stays off
        // until it too is accepted.
        assertEquals("Heart health checks use more battery. Continue?", title(dialog()));
        assertFalse(checked("heart_health"));
        press(dialog(), R.id.positive_button);
        assertTrue(checked("heart_health"));
        assertTrue(TrackingPrefs.from(host.app).isAutoDetect());
        assertFalse(TrackingPrefs.from(host.app).isPressureEnabled());
        // Accepting both also turns pressure off and sets
        // should_show_dialog_if_24h_pressure_closed.
        assertTrue(TrackingPrefs.from(host.app).getBoolean("app_ctrl", "should_show_dialog_if_24h_pressure_closed", false));

        tap("heart_health");
        assertNull("turning off asks nothing", dialog());
        assertFalse(TrackingPrefs.from(host.app).isAutoDetect());

        // Reopened with pressure now off, so only the battery prompt appears.
        open();
        tap("heart_health");
        assertEquals("Heart health checks use more battery. Continue?", title(dialog()));
        press(dialog(), R.id.positive_button);
        assertNull(dialog());
        assertTrue(TrackingPrefs.from(host.app).isAutoDetect());

        // A confirmed prompt doesn't also run its cancel action when it goes away.
        boolean[] cancelled = {false};
        // Shown on its own with just a negative listener; pressing positive must dismiss it
        // without calling that listener.
        new ChooseDialog().setNegativeListener(v -> cancelled[0] = true).show(activity.getFragmentManager());
        Host.idle(Duration.ofMillis(500));
        press(dialog(), R.id.positive_button);
        assertNull(dialog());
        assertFalse(cancelled[0]);
    }

    /** Without data_hrm consent the tracking switch is greyed and inert, until consent is given. */
    @Test
    public void privacyCategoryGreysPreferences() throws Exception {
        // No data_hrm consent and no capabilities, so the fitness warning rows are absent.
        start(true, ",\"gdpr/data_hrm\":\"0\",\"privacy/capabilities\":\"\"");
        ComponentName privacy = new ComponentName(host.app, "privacy.Settings");
        // A privacy settings activity is registered for the action with the default category, so
        // the action resolves; the privacy_settings row is then expected to carry it.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(privacy);
        IntentFilter filter = new IntentFilter("com.torsazo.wear.action.PRIVACY_SETTINGS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(privacy, filter);
        open();
        // Only the tracking switch is greyed; the resting warning stays enabled.
        assertFalse(shown("background_tracking").isEnabled());
        assertTrue(shown("rest_hrm_warning").isEnabled());
        // A tap on the greyed switch opens no prompt and leaves it checked.
        tap("background_tracking");
        assertNull(dialog());
        assertTrue(checked("background_tracking"));
        assertNull("no capability: no fitness warning", shown("fitness_hrm_warning"));
        assertNull(shown("fitness_hrm_upper_limit"));
        assertEquals("com.torsazo.wear.action.PRIVACY_SETTINGS", shown("privacy_settings").getIntent().getAction());

        // Granting the scope is picked up by the open screen after idling, without calling open
        // again.
        PrivacyInfo.from(host.app).setScopeGranted("data_hrm", true);
        Host.idle(Duration.ofMillis(500));
        assertTrue(shown("background_tracking").isEnabled());
    }
}
