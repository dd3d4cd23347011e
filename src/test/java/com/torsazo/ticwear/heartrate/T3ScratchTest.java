package com.torsazo.ticwear.heartrate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.junit.FixMethodOrder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import com.google.android.clockwork.tiles.f;
import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;
import com.torsazo.ticwear.heartrate.tile.HeartTileService;
import com.torsazo.wear.heartrate.aw.R;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class T3ScratchTest {
    static Object prev;

    @Test
    public void a() throws Exception {
        
        Host host = Host.start(Data.DEFAULT);
        HeartRateRepository r = HeartRateRepository.getInstance();
        System.out.println("T3 a repo " + r + " app " + host.app);
        prev = r;
        r.saveValue(System.currentTimeMillis() - 1000, System.currentTimeMillis() - 1000, "99", DataType.HeartRate);
        System.out.println("T3 a rows " + r.queryHeartRates(0, Long.MAX_VALUE).size());
        HeartTileService tile = Robolectric.setupService(HeartTileService.class);
        f.hostFocus(tile, 3);
        Host.idle(Duration.ofSeconds(1));
        host.setOnWrist(true);
        Host.idle(Duration.ofSeconds(1));
        for (int i = 0; i < 6; i++) { host.heartBeat(88 + i); Host.idle(Duration.ofSeconds(3));
          View w = f.getPublished(3).apply(host.app, new FrameLayout(host.app));
          System.out.println("T3 t" + i + " value " + ((TextView) w.findViewById(R.id.heart_value)).getText() + " level " + ((TextView) w.findViewById(R.id.heart_level)).getText() + " state " + ((TextView) w.findViewById(R.id.heart_state)).getText()); }
        RemoteViews views = f.getPublished(3);
        View v = views.apply(host.app, new FrameLayout(host.app));
        System.out.println("T3 layout " + (views.getLayoutId() == R.layout.heart_tile_hrm_on)
            + " value " + ((TextView) v.findViewById(R.id.heart_value)).getText()
            + " max " + ((TextView) v.findViewById(R.id.heart_max_value)).getText()
            + " state " + ((TextView) v.findViewById(R.id.heart_state)).getText());
        v.findViewById(R.id.setting).performClick();
        Intent next = shadowOf(host.app).getNextStartedActivity();
        System.out.println("T3 click " + next);
    }

    @Test
    public void b() throws Exception {
        Host host = Host.start(Data.DEFAULT).freshStore();
        HeartRateRepository r = HeartRateRepository.getInstance();
        System.out.println("T3 b repo " + r + " same " + (r == prev) + " app " + host.app);
        System.out.println("T3 b rows " + r.queryHeartRates(0, Long.MAX_VALUE).size());
    }
}
