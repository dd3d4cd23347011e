/*
 * Checks, under Robolectric, behaviour asserted directly on components: day and month view models
 * fed by heart-rate values and warnings saved in HeartRateRepository, an AccountDataSource that
 * holds a content observer on its setting only while it has a listener, and small pieces such as a
 * background view's drawing, a map that drops nulls, the companion version result receiver and the
 * binding mapper. Each test seeds data through the repository, Host or the application, calls
 * Host.idle where results come later, then reads what listeners, shadows or getters received.
 */
package com.torsazo.ticwear.heartrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.ResultReceiver;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.health.common.ui.steps.CompanionVersionStep;
import com.torsazo.log.util.Utils;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;
import com.torsazo.ticwear.heartrate.ui.views.HeartHealthDetectNotifyBgView;
import com.torsazo.ticwear.heartrate.viewmodel.DayViewModel;
import com.torsazo.ticwear.heartrate.viewmodel.MonthViewModel;
import com.torsazo.wear.heartrate.aw.R;
import com.torsazo.wear.info.DeviceInfo;
import androidx.databinding.DataBinderMapper;
import app.account.AccountDataSource;
import app.util.TimeUtils;
import lib.core.health.common.arch.Observer;
import lib.core.heart.data.model.DayRecord;
import lib.core.heart.data.model.HeartRateRecord;

/** Parts no screen uses yet, which must still work when called. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @Test
    public void dayAndMonthViewModelsLoadFromTheStore() {
        HeartRateRepository store = HeartRateRepository.getInstance();
        long now = System.currentTimeMillis();
        // Ten days back keeps this day's warning inside the month window checked below.
        long dayStart = TimeUtils.startOfDayMillis(now - 10 * DAY);
        // One minute before dayStart, so it belongs to the previous day and must stay out of this
        // day's records.
        store.saveValue(dayStart - 60000, dayStart - 60000, "60", DataType.HeartRate);
        store.saveValue(dayStart + HOUR, dayStart + HOUR, "61", DataType.HeartRate);
        store.saveValue(dayStart + 2 * HOUR, dayStart + 2 * HOUR, "62", DataType.HeartRate);
        // The next day's reading; with the one above also excluded, only 61 and 62 remain for the
        // day, hence the size of 2.
        store.saveValue(dayStart + DAY + HOUR, dayStart + DAY + HOUR, "63", DataType.HeartRate);
        String restUpper = String.valueOf(DataType.HeartRateWarningRestUpperLimit.getTypeCode());
        // The span covers the 61 and 62 readings, so the detail expects value 62 and start
        // dayStart + HOUR.
        store.recordWarning(dayStart + HOUR, dayStart + 2 * HOUR, restUpper);
        long twentyDays = now - 20 * DAY;
        long thirtyTwoDays = now - 32 * DAY;
        store.recordWarning(twentyDays, twentyDays + HOUR, restUpper);
        store.recordWarning(thirtyTwoDays, thirtyTwoDays + HOUR, restUpper);

        // One day: its warning (value = highest rate in its span), then only that day's records.
        DayViewModel day = new DayViewModel((int) TimeUnit.MILLISECONDS.toSeconds(dayStart));
        List<Object> seen = new ArrayList<>();
        // Both listeners append to one list, so the detail must arrive before the records for
        // indexes 0 and 1 to hold.
        day.getDayDetail().addListener(seen::add);
        day.getDayRecords().addListener(seen::add);
        day.start();
        Host.idle(Duration.ZERO);
        DayRecord detail = (DayRecord) seen.get(0);
        assertEquals(62, detail.value);
        assertEquals(dayStart + HOUR, detail.startTime);
        assertEquals(TimeUnit.MILLISECONDS.toSeconds(dayStart), detail.day);
        List<?> records = (List<?>) seen.get(1);
        assertEquals(2, records.size());
        // Records are in time order: the 61 reading at dayStart + HOUR, then the one at dayStart +
        // 2 * HOUR.
        assertEquals(61f, ((HeartRateRecord) records.get(0)).value, 0f);
        assertEquals(dayStart + 2 * HOUR, ((HeartRateRecord) records.get(1)).time);

        // The month: warnings of the last 31 days, newest first; the one of 32 days ago is left out.
        MonthViewModel month = new MonthViewModel(RuntimeEnvironment.getApplication());
        month.start();
        Host.idle(Duration.ZERO);
        List<Long> starts = new ArrayList<>();
        // Only the three seeded start times are kept, so other warnings in the month result cannot
        // disturb the check; newest first puts ten days ago before twenty, and thirty-two days
        // lies past the 31-day window.
        for (DayRecord record : month.getMonthRecords().getValue()) {
            if (record.startTime == dayStart + HOUR || record.startTime == twentyDays || record.startTime == thirtyTwoDays) {
                starts.add(record.startTime);
            }
        }
        assertEquals(Arrays.asList(dayStart + HOUR, twentyDays), starts);
    }

    @Test
    public void accountSourceFollowsProviderOnlyWhileObserved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> seen = new ArrayList<>();
        Observer<String> observer = seen::add;
        // Without the account app the value is null.
        AccountDataSource missing = new AccountDataSource(app, "age", "test");
        missing.addListener(observer);
        missing.removeListener(observer);
        assertEquals(Arrays.asList((String) null), seen);

        Host.start("{\"settings\":{\"account/age\":\"30\",\"account/height\":\"175\"}}");
        DeviceInfo info = DeviceInfo.getInstance(app);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        Uri ageUri = info.buildUri("account", "age");
        AccountDataSource age = new AccountDataSource(app, "age", "test");
        // Construction alone registers nothing; the observer appears only when a listener is
        // added.
        assertTrue(resolver.getContentObservers(ageUri).isEmpty());
        seen.clear();
        age.addListener(observer);
        assertEquals(1, resolver.getContentObservers(ageUri).size());
        // Height has a different URI, so only the age change reaches the listener: 30 on adding,
        // then 31.
        info.putString("account", "height", "180");
        info.putString("account", "age", "31");
        Host.idle(Duration.ZERO);
        assertEquals(Arrays.asList("30", "31"), seen);
        assertTrue(ShadowLog.getLogsForTag("hr.account").stream().anyMatch(log -> log.msg.contains("age init with 30")));

        age.removeListener(observer);
        // Removing the last listener unregisters the observer, so the later 32 is never delivered.
        assertTrue(resolver.getContentObservers(ageUri).isEmpty());
        info.putString("account", "age", "32");
        Host.idle(Duration.ZERO);
        assertEquals(Arrays.asList("30", "31"), seen);
    }

    @Test
    public void smallParts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The notify background: a filled #F64934 circle as wide as the view, touching its top.
        View view = new HeartHealthDetectNotifyBgView(app, null);
        // With this 200 by 150 layout, radius 100 is half the width and centre (100, 100) puts the
        // circle's top at y 0, running past the bottom at 150.
        view.layout(0, 0, 200, 150);
        float[] circle = new float[3];
        Paint[] paint = new Paint[1];
        // This Canvas records the arguments of drawCircle instead of drawing; the one-element
        // arrays carry them out of the anonymous class.
        view.draw(new Canvas(Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint p) {
                circle[0] = cx;
                circle[1] = cy;
                circle[2] = radius;
                paint[0] = p;
            }
        });
        assertArrayEquals(new float[]{100f, 100f, 100f}, circle, 0f);
        assertEquals(0xFFF64934, paint[0].getColor());
        assertEquals(Paint.Style.FILL, paint[0].getStyle());

        // Null keys and values are dropped instead of throwing.
        Utils.NullableConcurrentHashMap<String, String> map = new Utils.NullableConcurrentHashMap<>();
        assertNull(map.put("a", null));
        assertNull(map.put(null, "x"));
        assertTrue(map.isEmpty());

        // The companion version result: 0 is success, any other code failure.
        Class<?> type = Class.forName("com.torsazo.health.common.ui.steps.CompanionVersionStep$ResultToastReceiver");
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        ResultReceiver receiver = (ResultReceiver) constructor.newInstance();
        Field step = type.getDeclaredField("step");
        step.setAccessible(true);
        step.set(receiver, new CompanionVersionStep(app));
        // The latest toast text shows which branch ran for code 0 and for -1.
        receiver.send(0, null);
        assertEquals(app.getString(R.string.result_success), ShadowToast.getTextOfLatestToast());
        receiver.send(-1, null);
        assertEquals(app.getString(R.string.result_failed), ShadowToast.getTextOfLatestToast());

        // The binding mapper hands on the base adapters mapper.
        List<DataBinderMapper> dependencies = new DataBinderMapperImpl().collectDependencies();
        assertEquals(1, dependencies.size());
        assertTrue(dependencies.get(0) instanceof androidx.databinding.library.baseAdapters.DataBinderMapperImpl);
    }
}
