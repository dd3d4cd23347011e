/*
 * Checks the history part of the home screen against records written straight into the repository.
 * Today's rates, a motion span, two warnings and a heart-health record are placed between midnight
 * and now, with a few rates on earlier days for the weekly chart. The first test reads the max,
 * min and rest values, the zone rows, the drawn week bars, the warning and event lists, and what
 * the clickable views start. The second test looks at the screen without the sensor permission,
 * then with permission but with all-day tracking off. Rows are read as the joined visible texts of
 * each attached list child.
 */
package com.torsazo.ticwear.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.util.TimeUtils;
import com.torsazo.heartrate.data.view.TicWatchHeartRateView;
import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;
import com.torsazo.ticwear.heartrate.ui.views.HeartHealthDetailView;
import com.torsazo.ticwear.heartrate.ui.settings.SettingsActivity;
import com.torsazo.wear.heartrate.aw.R;
import lib.core.heart.data.model.HourStats;

/** The history part of the home screen (HeartRateHomeView bound to HistoryViewModel). */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private static final long MIN = TimeUnit.MINUTES.toMillis(1);
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * Permission granted, all-day tracking on, heart health on and age 30: the settings the first
     * test needs to show all parts.
     */
    private static final String ON = "{\"permissions\":[\"android.permission.BODY_SENSORS\"],\"settings\":{"
            + "\"gdpr/data_hrm\":\"1\",\"app_ctrl/background_hrm\":\"1\",\"app_ctrl/heart_health_feature\":\"1\","
            + "\"app_ctrl/heart_health\":\"1\",\"account/age\":\"30\"}}";

    @Test
    public void homeShowsTodaysHistory() throws Exception {
        Host.start(ON);
        HeartRateRepository repo = HeartRateRepository.getInstance();
        // Today's records are spread between midnight and now, whatever the time of day.
        long now = System.currentTimeMillis();
        long day = TimeUtils.startOfDayMillis(now);
        // The step is a tenth of the time since midnight, capped at one minute and at least 1 ms,
        // so the six rates at day+s up to day+6s all fall before now. At 00:05 the elapsed time is
        // 300000 ms and s is 30000; from 00:10 on, s is 60000.
        long s = Math.max(1, Math.min(MIN, (now - day) / 10));
        float[] rates = {62, 58, 70, 64, 66, 140};
        for (int k = 1; k <= rates.length; k++) {
            rate(repo, day + k * s, rates[k - 1]);
        }
        // A motion span from day+3s to day+5s, overlapping the rates 70, 64 and 66.
        repo.saveValue(day + 3 * s, day + 5 * s, "0", DataType.Motion);
        // Two warnings, from s to 2s and from 2s to 4s; the second starts later, so it is listed
        // first.
        repo.recordWarning(day + s, day + 2 * s, "7");
        repo.recordWarning(day + 2 * s, day + 4 * s, "6");
        repo.saveValue(day + 2 * s, day + 2 * s, "2", DataType.HeartHealth);
        // Yesterday at 01:00 and 01:01, plus one rate three days ago: only those two days get week
        // bars.
        rate(repo, day - DAY + 60 * MIN, 60);
        rate(repo, day - DAY + 61 * MIN, 80);
        rate(repo, day - 3 * DAY + 60 * MIN, 90);

        // setup runs the activity up to resumed.
        ActivityController<HeartRateActivity> controller = Robolectric.buildActivity(HeartRateActivity.class).setup();
        Host.idle(Duration.ofSeconds(1));
        // The wrist goes down and up: the answers of the data service asks show as the upload time.
        controller.pause().resume();
        Host.idle(Duration.ofSeconds(1));
        Activity activity = controller.get();

        // Max and min come from today's six rates only: 140 and 58; the earlier days' 80 and 90
        // don't count.
        assertEquals("140", text(activity, R.id.heart_max_value));
        assertEquals("58", text(activity, R.id.heart_min_value));
        assertEquals("64", text(activity, R.id.heart_rest_value));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.heart_upload_time).getVisibility());

        // Two zone rows. The resting time is 5 * s / MIN in whole minutes, so with s at one minute
        // it reads "5 min"; 140 lands in the aerobic range 133 to 152 for one minute.
        List<String> zones = rows(activity.findViewById(R.id.heart_zone_percent));
        assertEquals(2, zones.size());
        assertEquals("Resting " + activity.getString(R.string.heart_range, 0, 95, "bpm") + " " + (5 * s / MIN) + " min",
                zones.get(0));
        assertEquals("Aerobic " + activity.getString(R.string.heart_range, 133, 152, "bpm") + " 1 min", zones.get(1));

        // Columns 1..7 are 7 days ago .. yesterday: bars only for the days with records.
        View week = activity.findViewById(R.id.heart_week);
        // Drawing into a canvas backed by a bitmap lets ShadowCanvas record each round rect and
        // text.
        Canvas canvas = new Canvas(Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888));
        week.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        assertEquals(2, drawn.getRoundRectPaintHistoryCount());
        // Column k is centred at k/8 of the width: three days ago is column 5, so width * 5 / 8,
        // and yesterday is column 7, so width * 7 / 8, each within 1 px.
        assertEquals(week.getWidth() * 5 / 8, drawn.getDrawnRoundRect(0).rect.centerX(), 1);
        assertEquals(week.getWidth() * 7 / 8, drawn.getDrawnRoundRect(1).rect.centerX(), 1);
        // Yesterday's bar runs from its highest rate at the top down to its lowest.
        assertTrue(drawn.getDrawnRoundRect(1).rect.top < drawn.getDrawnRoundRect(1).rect.bottom);
        // Collects every drawn text so the labels can be looked up in any order.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        assertTrue(texts.toString(), texts.contains("90") && texts.contains("70"));

        // Today's warnings, newest first: the upper one shows the highest rate of its span.
        RecyclerView warnings = activity.findViewById(R.id.warning_list);
        List<String> warningRows = rows(warnings);
        assertEquals(2, warningRows.size());
        // The upper warning spans 2s to 4s, where the rates are 58, 70 and 64, so it shows 70.
        assertTrue(warningRows.get(0), warningRows.get(0).startsWith("70 Resting"));
        assertTrue(warningRows.get(1), warningRows.get(1).startsWith("58 Resting"));
        // Clicking the upper row starts the warning detail, with the stored warning's id as the
        // warning_id extra; -1 is only the default if the extra is absent.
        warnings.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(HrWarningDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(70, repo.queryWarning(detail.getIntExtra("warning_id", -1)).value);

        List<String> events = rows(activity.findViewById(R.id.heart_speed_fast_recycler_view));
        // Only one too-fast event row is shown.
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith(activity.getString(R.string.heart_rate_too_fast_title)));
        // With no events left while tracking, only the empty view stays.
        HeartHealthDetailView detailView = activity.findViewById(R.id.heart_health_detail_view);
        // Passing null has to empty the list, hide the recycler and show the empty view.
        detailView.setDataList(null);
        assertEquals(View.GONE, activity.findViewById(R.id.heart_speed_fast_recycler_view).getVisibility());
        assertEquals(View.VISIBLE, detailView.findViewById(R.id.empty_view).getVisibility());
        // Events before the chart's bars leave it empty.
        new TicWatchHeartRateView(activity, null).setHeartRateData(
                Collections.singletonList(new HourStats(2, day, 120, 0)), 190, day);

        // Signed out, the zone setting opens the login.
        activity.findViewById(R.id.heart_zone_setting).performClick();
        // With no account signed in, the zone setting starts the login action, not a zone editor.
        assertEquals("com.torsazo.wear.action.ACCOUNT_LOGIN", shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.setting_icon).performClick();
        // The settings icon opens SettingsActivity by its class name.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noPermissionThenTrackingOff() throws Exception {
        // No permissions key means nothing is granted, and background tracking is off.
        Host host = Host.start("{\"settings\":{\"gdpr/data_hrm\":\"1\",\"app_ctrl/background_hrm\":\"0\","
                + "\"account/age\":\"30\"}}");
        long now = System.currentTimeMillis();
        // One rate up to a minute before now, but never before midnight, so it always counts as
        // today.
        rate(HeartRateRepository.getInstance(), now - Math.min(MIN, now - TimeUtils.startOfDayMillis(now)), 75);

        // Without the sensor permission nothing is bound: no values, the zone area's no-data text.
        Activity activity = Robolectric.buildActivity(HeartRateActivity.class).setup().get();
        Host.idle(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.heart_invalid), text(activity, R.id.heart_max_value));
        // The zone area shows its no-data view, and the tracking-off prompt is visible even
        // without permission.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.heart_zone_no_data).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.heart_upload_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.track_close).getVisibility());

        // Permitted but all-day tracking off: the values show, and so does the tracking-off prompt.
        host.grantSensorPermission();
        activity = Robolectric.buildActivity(HeartRateActivity.class).setup().get();
        Host.idle(Duration.ofSeconds(1));
        assertEquals("75", text(activity, R.id.heart_max_value));
        assertEquals(View.GONE, activity.findViewById(R.id.heart_zone_no_data).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.track_close).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.heart_health_detail_view).getVisibility());
        // Clearing the queue makes the next read return the intent of the setting click, not one
        // left over from the earlier activity.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.setting).performClick();
        // The tracking-off prompt's setting view starts the heart settings action.
        assertEquals("com.torsazo.heart.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static void rate(HeartRateRepository repo, long time, float bpm) {
        // Each rate is saved as its float text, such as "75.0", with equal start and end times.
        repo.saveValue(time, time, String.valueOf(bpm), DataType.HeartRate);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The visible texts of each row of a list, joined by spaces. */
    private static List<String> rows(RecyclerView list) {
        // Only children attached to the RecyclerView are read, so rows scrolled out of view don't
        // appear.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collect(list.getChildAt(i), row);
            // Each row's text ends with a space from collect, which trim removes.
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is invisible or gone skips its whole subtree, so hidden labels never reach
        // the row text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(' ');
        }
        // The instanceof check sits in the loop condition, so a view that isn't a group runs zero
        // iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
