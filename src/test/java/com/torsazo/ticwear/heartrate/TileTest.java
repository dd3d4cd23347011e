/*
 * Runs HeartTileService under Robolectric with the settings JSON given to Host.start, and reads
 * back what was published for a tile id. Each tile test saves readings or changes settings, makes
 * focus, blur or update calls for an id, and advances time with Host.idle. It then inflates the
 * published RemoteViews through shown, reads texts with text and follows click intents with click.
 * The chart test instead draws a HeartRateChartView on its own canvas. The same id must be used
 * for the host call and for reading back the published views.
 */
package com.torsazo.ticwear.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.util.TimeUtils;
import com.google.android.clockwork.tiles.f;
import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.heartrate.data.view.HeartRateChartView;
import com.torsazo.ticwear.heartrate.home.TileMonitorPresenter;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;
import com.torsazo.ticwear.heartrate.tile.HeartTileService;
import com.torsazo.wear.heartrate.aw.R;
import com.torsazo.wear.info.PrivacyInfo;
import lib.core.health.common.arch.LiveData;
import lib.core.heart.data.model.HeartRateRecord;
import lib.core.heart.data.stats.HeartRateStats;
import lib.core.heart.data.stats.HeartRecordStore;
import lib.shared.wear.settings.TrackingPrefs;

/** The heart-rate tile, driven through the tile host stand-in (f.host*). */
@RunWith(RobolectricTestRunner.class)
public class TileTest {

    /**
     * Sensor permission, data consent and all-day tracking are on, with age 30. That gives a
     * maximum rate of 190, as 220 minus the age in StatsTest's age cases.
     */
    private static final String ON = "{\"permissions\":[\"android.permission.BODY_SENSORS\"],\"settings\":{"
            + "\"gdpr/data_hrm\":\"1\",\"app_ctrl/background_hrm\":\"1\",\"account/age\":\"30\"}}";

    @Test
    public void focusShowsLiveRateAndTodaysSummaryUntilBlur() throws Exception {
        Host host = Host.start(ON);
        HeartRateRepository repo = HeartRateRepository.getInstance();
        long now = System.currentTimeMillis();
        long day = TimeUtils.startOfDayMillis(now);
        // Spacing of the four saved readings: a tenth of the time since midnight, at most one
        // minute and at least 1 ms, so they fall today. Six hours past midnight gives 36 min,
        // capped to 1 min; five seconds past gives 500 ms.
        long s = Math.max(1, Math.min(TimeUnit.MINUTES.toMillis(1), (now - day) / 10));
        float[] rates = {66, 58, 131, 63};
        for (int k = 0; k < rates.length; k++) {
            // Start and end are the same instant, and the rate goes in as text, e.g. "131.0".
            repo.saveValue(day + (k + 1) * s, day + (k + 1) * s, String.valueOf(rates[k]), DataType.HeartRate);
        }
        // A motion record covering midnight up to the first reading.
        repo.saveValue(day, day + s, "0", DataType.Motion);

        HeartTileService tile = Robolectric.setupService(HeartTileService.class);
        // Focus for tile id 11. Every read below uses the same id.
        f.hostFocus(tile, 11);
        Host.idle(Duration.ofSeconds(1));
        host.setOnWrist(true);
        Host.idle(Duration.ofSeconds(1));
        // With a maximum of 190, 101 is expected in warm-up, which begins at half the maximum, 95.
        host.heartBeat(101);
        Host.idle(Duration.ofSeconds(2));
        View shown = shown(host, 11);
        assertEquals("101", text(shown, R.id.heart_value));
        assertEquals(host.app.getString(R.string.heart_level_warm_up), text(shown, R.id.heart_level));
        // The state text can carry trailing dots while measuring, so they are removed before
        // comparing.
        assertEquals(host.app.getString(R.string.heart_rate_testing), text(shown, R.id.heart_state).replace(".", ""));
        // Max 131 and min 58 come from today's saved readings, not from the live 101.
        assertEquals("131", text(shown, R.id.heart_max_value));
        assertEquals("58", text(shown, R.id.heart_min_value));
        assertEquals("66", text(shown, R.id.heart_rest_value));

        // After blur neither readings nor settings changes redraw the tile.
        f.hostBlur(tile, 11);
        // After blur, neither a new beat nor switching tracking off may change what was published:
        // the value stays 101 and the layout stays the measuring one.
        host.heartBeat(120);
        TrackingPrefs.getInstance(host.app).setBackgroundTracking(false);
        Host.idle(Duration.ofSeconds(2));
        assertEquals("101", text(shown(host, 11), R.id.heart_value));
        assertEquals(R.layout.heart_tile_hrm_on, f.getPublished(11).getLayoutId());
        // Nor do the measuring dots go on.
        Field presenter = HeartTileService.class.getDeclaredField("dataSource");
        presenter.setAccessible(true);
        LiveData<String> state = ((TileMonitorPresenter) presenter.get(tile)).getStatusLiveData();
        // The status value is sampled, time moves on 3 s, and the value is compared again. An
        // unchanged value means no dots animation runs while blurred.
        String dots = state.getValue();
        Host.idle(Duration.ofSeconds(3));
        assertEquals(dots, state.getValue());
    }

    @Test
    public void chartDrawsEachLevelInItsColour() throws Exception {
        Host host = Host.start(ON);
        long day = TimeUtils.startOfDayMillis(System.currentTimeMillis());
        long hour = TimeUnit.HOURS.toMillis(1);
        // A resting reading and a 140 reading, which the hourly statistics test puts in aerobic,
        // one hour apart after midnight.
        List<HeartRateRecord> records = Arrays.asList(new HeartRateRecord(60, day + hour), new HeartRateRecord(140, day + 2 * hour));
        HeartRateChartView chart = new HeartRateChartView(host.app);
        // The view needs a laid-out size before it can draw.
        chart.layout(0, 0, 300, 150);
        chart.setHeartTrackingBackground(true);
        chart.setSummary(HeartRateStats.buildSummary(records, new ArrayList<>()));
        chart.setData(records, 190, day);
        Set<Integer> colours = new HashSet<>();
        // Only drawPath is overridden, to collect each paint colour. The bitmap just gives the
        // canvas a size.
        chart.draw(new Canvas(Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                colours.add(paint.getColor());
            }
        });
        // Both level colours must appear, so the curve cannot be drawn in a single colour.
        assertTrue(colours.contains(host.app.getColor(R.color.heart_level_resting)));
        assertTrue(colours.contains(host.app.getColor(R.color.heart_level_aerobic)));
    }

    @Test
    public void layoutAndClicksFollowPermissionConsentAndSwitch() throws Exception {
        // No permissions key, with consent and tracking both off.
        Host host = Host.start("{\"settings\":{\"gdpr/data_hrm\":\"0\",\"app_ctrl/background_hrm\":\"0\"}}");
        HeartTileService tile = Robolectric.setupService(HeartTileService.class);
        f.hostFocus(tile, 12);
        Host.idle(Duration.ofSeconds(1));
        // Permission is checked first: the tile only offers the permission request.
        assertEquals(R.layout.heart_tile_hrm_permission_off, f.getPublished(12).getLayoutId());
        View shown = shown(host, 12);
        // performClick returns false when the view has no click listener, so goto_heart does
        // nothing on this layout.
        assertFalse(shown.findViewById(R.id.goto_heart).performClick());
        // The setting button leads to the permission request screen.
        assertEquals(RequestPermissionActivity.class.getName(), click(host, shown, R.id.setting).getComponent().getClassName());

        // Without consent both buttons open the app as from the tile.
        host.grantSensorPermission();
        // Permission and consent changes are followed by an explicit update call here. The
        // tracking switch further down needs only idle time.
        f.hostUpdate(tile, 12);
        assertEquals(R.layout.heart_tile_gdpr_off, f.getPublished(12).getLayoutId());
        shown = shown(host, 12);
        for (int id : new int[]{R.id.goto_heart, R.id.setting}) {
            Intent intent = click(host, shown, id);
            assertEquals(HeartRateActivity.class.getName(), intent.getComponent().getClassName());
            // Both buttons must carry the launch_from extra 2. A missing extra would read as the
            // default 0.
            assertEquals(2, intent.getIntExtra("launch_from", 0));
        }

        // Consent given, all-day tracking off; the switch reaches the tile by itself.
        PrivacyInfo.getInstance(host.app).setScopeGranted("data_hrm", true);
        f.hostUpdate(tile, 12);
        assertEquals(R.layout.heart_tile_hrm_off, f.getPublished(12).getLayoutId());
        // The setting button now sends an action intent instead of naming an activity class.
        assertEquals("com.torsazo.heart.SETTINGS", click(host, shown(host, 12), R.id.setting).getAction());
        TrackingPrefs.getInstance(host.app).setBackgroundTracking(true);
        Host.idle(Duration.ofSeconds(1));
        // Only one second of idle time separates the switch from the new layout, with no update
        // call.
        assertEquals(R.layout.heart_tile_hrm_on, f.getPublished(12).getLayoutId());
    }

    @Test
    public void demoAndRetailTilesShowSampleData() throws Exception {
        // No permission and no consent: the demo still shows the measuring layout with sample data.
        Host host = Host.start("{\"settings\":{\"gdpr/data_hrm\":\"0\",\"device/retail_mode\":\"1\"}}");
        HeartTileService tile = Robolectric.setupService(HeartTileService.class);
        // The sample day depends on the clock, so before and after bracket the update and both
        // times are tried below.
        long before = System.currentTimeMillis();
        f.hostUpdate(tile, f.DUMMY_DATA_TILE_ID);
        long after = System.currentTimeMillis();
        assertEquals(R.layout.heart_tile_hrm_on, f.getPublished(f.DUMMY_DATA_TILE_ID).getLayoutId());
        View shown = shown(host, f.DUMMY_DATA_TILE_ID);
        // Fixed sample values: 77, resting, measured five minutes before.
        assertEquals("77", text(shown, R.id.heart_value));
        assertEquals(host.app.getString(R.string.heart_level_resting), text(shown, R.id.heart_level));
        assertEquals(host.app.getString(R.string.heart_rate_test_minutes_before, 5), text(shown, R.id.heart_state));
        // The sample day has a record every 10 minutes up to the time of the update.
        String max = text(shown, R.id.heart_max_value);
        String min = text(shown, R.id.heart_min_value);
        // The update may have read the clock on either side of a ten-minute step of the sample
        // day, so the extreme for either bracketing time is accepted.
        assertTrue(max, max.equals(extreme(before, 1)) || max.equals(extreme(after, 1)));
        assertTrue(min, min.equals(extreme(before, -1)) || min.equals(extreme(after, -1)));
        Intent open = click(host, shown, R.id.goto_heart);
        assertEquals(HeartRateActivity.class.getName(), open.getComponent().getClassName());

        // A retail watch's own tile shows the sample data too.
        f.hostFocus(tile, 13);
        assertEquals(R.layout.heart_tile_hrm_on, f.getPublished(13).getLayoutId());
        assertEquals("77", text(shown(host, 13), R.id.heart_value));
    }

    /** The sample day's highest (sign 1) or lowest (sign -1) rate at that time. */
    private static String extreme(long now, int sign) {
        // 0 means no value yet, so the first record always sets best. After that, the sign flips
        // the comparison: for sign -1 and values 70 then 65, -1 * (65 - 70) = 5 > 0, so 65 is
        // kept.
        float best = 0;
        for (HeartRateRecord record : HeartRecordStore.getHeartRecords(now)) {
            best = best == 0 || sign * (record.value - best) > 0 ? record.value : best;
        }
        // Rounded to an integer string to match the tile's text.
        return String.valueOf(Math.round(best));
    }

    private static View shown(Host host, int tileId) {
        // Applying the published RemoteViews into a throwaway FrameLayout inflates real views that
        // can be inspected.
        RemoteViews views = f.getPublished(tileId);
        return views.apply(host.app, new FrameLayout(host.app));
    }

    private static String text(View shown, int id) {
        // The id must name a TextView in the shown layout; otherwise the cast or the lookup
        // throws.
        return ((TextView) shown.findViewById(id)).getText().toString();
    }

    /** Clicks the view of the shown tile and returns the activity intent its PendingIntent sent. */
    private static Intent click(Host host, View shown, int id) {
        // Clearing first stops an activity started earlier from being returned. Null comes back if
        // the click starts nothing.
        shadowOf(host.app).clearNextStartedActivities();
        shown.findViewById(id).performClick();
        return shadowOf(host.app).getNextStartedActivity();
    }
}
