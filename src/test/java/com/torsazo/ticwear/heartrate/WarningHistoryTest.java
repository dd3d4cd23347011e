/*
 * Exercises the warning history list and a warning's detail screen under Robolectric. Readings and
 * warnings are written through HeartRateRepository, then HrWarningListActivity and
 * HrWarningDetailActivity are built, and their texts, icons and chart drawing are read back.
 * Loading goes through the repository's work handler, so each check of loaded data follows a
 * Host.idle call. The helpers save readings one minute apart (rates), open a detail by id (open),
 * collect drawn chart labels (chartTexts) and join visible texts (texts and collect).
 */
package com.torsazo.ticwear.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.util.TimeUtils;
import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;
import com.torsazo.wear.heartrate.aw.R;

/** The warning history list and a warning's detail. */
@RunWith(RobolectricTestRunner.class)
public class WarningHistoryTest {

    private static final long MIN = TimeUnit.MINUTES.toMillis(1);
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @Test
    public void listLoadsWarningsAndOpensDetail() throws Exception {
        Host host = Host.start(Data.DEFAULT);
        HeartRateRepository repo = HeartRateRepository.getInstance();
        // Three days before today's midnight, plus an hour, for the fitness warning. The rest
        // warning is a week earlier still, so the fitness one is newer.
        long fitness = TimeUtils.startOfDayMillis(System.currentTimeMillis()) - 3 * DAY + 60 * MIN;
        long rest = fitness - 7 * DAY;
        // Only the rates inside a warning's span count: 100 before and 160 after it don't.
        rates(repo, fitness - MIN, 100, 120, 150, 130, 160);
        // The warning recorded with "5" is expected under the fitness label, and the one with "7"
        // under the rest label.
        repo.recordWarning(fitness, fitness + 2 * MIN, "5");
        // 45 then 41, both inside the one-minute span, so 41 is its lowest.
        rates(repo, rest, 45, 41);
        repo.recordWarning(rest, rest + MIN, "7");

        // The store's thread is held, so the list is still loading when the screen shows.
        CountDownLatch hold = new CountDownLatch(1);
        // This task, queued on the repository's work handler, blocks it until the latch opens or
        // 10 s pass, so the list's load waits behind it.
        repo.getWorkHandler().post(() -> {
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
        });
        Activity list = Robolectric.buildActivity(HrWarningListActivity.class).setup().get();
        TextView loading = list.findViewById(R.id.waring_loading);
        String loadingText = list.getString(R.string.hr_warning_history_loading);
        String first = loading.getText().toString();
        // After 800 ms of main-looper time, the loading text must differ from its first value,
        // showing the dots animate while the load is held.
        shadowOf(list.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(first, first.startsWith(loadingText + "."));
        assertNotEquals(first, loading.getText().toString());
        // Releasing the latch lets the load run, and Host.idle then delivers its result.
        hold.countDown();
        Host.idle(Duration.ZERO);

        assertEquals(View.GONE, loading.getVisibility());
        RecyclerView warnings = list.findViewById(R.id.warning_list);
        // The newer fitness warning comes first, then the rest warning.
        assertEquals(2, warnings.getChildCount());
        SimpleDateFormat date = new SimpleDateFormat("MM/dd");
        // Each row shows the span's extreme rate, its type and the date of the span's end, e.g.
        // fitness + 2 min, in the default time zone.
        assertEquals("150 " + list.getString(R.string.hr_warning_fitness_type) + " " + date.format(new Date(fitness + 2 * MIN)),
                texts(warnings.getChildAt(0)));
        assertEquals("41 " + list.getString(R.string.hr_warning_rest_type) + " " + date.format(new Date(rest + MIN)),
                texts(warnings.getChildAt(1)));

        // Clicking the row starts the detail, and that same intent, extras included, builds the
        // detail screen.
        warnings.getChildAt(0).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(HrWarningDetailActivity.class.getName(), open.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(HrWarningDetailActivity.class, open).setup().get();
        Host.idle(Duration.ZERO);
        // The fitness warning shows the up arrow.
        assertEquals(R.drawable.ic_heart_up, shadowOf(((ImageView) detail.findViewById(R.id.typeArrow)).getDrawable()).getCreatedFromResId());
        assertEquals("150 " + detail.getString(R.string.heart_unit) + " " + detail.getString(R.string.hr_warning_fitness_type)
                + " " + date.format(new Date(fitness + 2 * MIN)), texts(detail.findViewById(android.R.id.content)));
        // The chart's extremes are those of the span.
        List<String> labels = chartTexts(detail);
        assertTrue(labels.toString(), labels.contains("150") && labels.contains("120"));
        assertFalse(labels.toString(), labels.contains("160") || labels.contains("100"));
    }

    @Test
    public void detailOfLowerLimitAndOfUnknownId() throws Exception {
        Host.start(Data.DEFAULT);
        HeartRateRepository repo = HeartRateRepository.getInstance();
        // Yesterday's midnight.
        long start = TimeUtils.startOfDayMillis(System.currentTimeMillis()) - DAY;
        // 48, 39 and 44, one minute apart, all inside the two-minute span, so 39 is the lowest.
        rates(repo, start, 48, 39, 44);
        repo.recordWarning(start, start + 2 * MIN, "7");
        // Queried with start as both bounds; the first warning returned supplies the id to open.
        int id = repo.queryWarnings(start, start).get(0).id;

        // A lower limit points down and shows the lowest rate of its span.
        Activity detail = open(id);
        assertEquals(R.drawable.ic_heart_down, shadowOf(((ImageView) detail.findViewById(R.id.typeArrow)).getDrawable()).getCreatedFromResId());
        assertEquals("39", ((TextView) detail.findViewById(R.id.value)).getText().toString());
        assertEquals(detail.getString(R.string.hr_warning_rest_type), ((TextView) detail.findViewById(R.id.type)).getText().toString());
        List<String> labels = chartTexts(detail);
        assertTrue(labels.toString(), labels.contains("48") && labels.contains("39"));

        // Rates that are all equal still draw the curve, at finite points.
        long flat = start - DAY;
        rates(repo, flat, 52, 52.6f);
        repo.recordWarning(flat, flat + MIN, "7");
        View chart = open(repo.queryWarnings(flat, flat).get(0).id).findViewById(R.id.chart);
        List<RectF> paths = new ArrayList<>();
        // Path bounds are collected in draw order, and the first one is taken as the curve.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                paths.add(bounds);
            }
        });
        RectF curve = paths.get(0);
        // Finite top and bottom and a positive width mean the curve was placed at real
        // coordinates.
        assertTrue(curve.toString(), Float.isFinite(curve.top) && Float.isFinite(curve.bottom) && curve.width() > 0);

        // An id the store doesn't hold leaves the screen empty, without failing.
        detail = open(id + 100);
        // Both the value and the type fields end up with empty text.
        assertEquals("", ((TextView) detail.findViewById(R.id.value)).getText().toString());
        assertEquals("", ((TextView) detail.findViewById(R.id.type)).getText().toString());
    }

    private static Activity open(int warningId) {
        // The detail reads the warning to show from the warning_id extra, and idling lets its load
        // finish before returning.
        Intent intent = new Intent().putExtra("warning_id", warningId);
        Activity detail = Robolectric.buildActivity(HrWarningDetailActivity.class, intent).setup().get();
        Host.idle(Duration.ZERO);
        return detail;
    }

    /** Rates one minute apart from start. */
    private static void rates(HeartRateRepository repo, long start, float... bpm) {
        for (int i = 0; i < bpm.length; i++) {
            // Start and end are the same instant, as for a single reading.
            repo.saveValue(start + i * MIN, start + i * MIN, String.valueOf(bpm[i]), DataType.HeartRate);
        }
    }

    private static List<String> chartTexts(Activity detail) {
        View chart = detail.findViewById(R.id.chart);
        // The canvas is backed by a bitmap of the chart's laid-out size. Robolectric's
        // ShadowCanvas records each drawText call, and those are read back in order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** The visible texts under the view, joined by spaces. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        // trim drops the space appended after the last text.
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is invisible or gone hides its whole subtree, so its children are skipped
        // too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so no double spaces appear.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(' ');
        }
        // The instanceof check in the loop condition means a plain view runs no iterations.
        // Children are visited depth first, in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
