package hdsscratch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;

import com.torsazo.health.common.data.flow.DataFlow;
import com.torsazo.health.common.data.flow.FlowCallback;
import com.torsazo.health.common.data.flow.FlowEvent;
import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.health.common.data.pojo.HeartRate;
import com.torsazo.health.common.data.pojo.HeartRateSample;
import com.torsazo.health.common.hds.HdsService;
import com.torsazo.health.common.hds.HeartSensor;
import com.torsazo.ticwear.heartrate.Host;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HdsScratchTest {
    static final String JSON = "{\"permissions\":[\"android.permission.BODY_SENSORS\"],"
        + "\"hds\":{\"rows\":{\"HeartRate\":[[30,0,70],[20,0,80]],\"HeartRateWarning\":[[60,10,6]],"
        + "\"HeartRateWarningRestUpperLimit\":[[100,0,110]]},\"heart_health\":[4]}}";

    @Test
    public void all() throws Exception {
        Host host = Host.start(JSON);
        HdsService hds = HdsService.getInstance(host.app);
        long now = System.currentTimeMillis();
        hds.query(0, now, DataType.HeartRateWarningRestUpperLimit);
        hds.query(0, now, DataType.HeartRate);
        hds.query(0, now, DataType.HeartRateWarning);
        hds.flush();
        Host.idle(Duration.ofSeconds(1));
        Thread.sleep(300);
        Host.idle(Duration.ofSeconds(1));
        HeartRateRepository repo = HeartRateRepository.getInstance();
        assertEquals(2, repo.queryHeartRates(0, now).size());
        assertEquals(110, repo.getRestingHrUpper(0, now));
        assertEquals(1, repo.queryWarnings(0, now).size());
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // again: no second notification
        hds.query(0, now, DataType.HeartRateWarning);
        Host.idle(Duration.ofSeconds(1));
        Thread.sleep(300);
        Host.idle(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        List<Object> got = new ArrayList<>();
        DataFlow<HeartRateSample> flow = DataFlow.subscribe(hds, new FlowCallback<HeartRateSample>() {
            public void onNext(FlowEvent<HeartRateSample> s, HeartRateSample d) { got.add(d.getHeartRate()); }
            public void onError(FlowEvent<HeartRateSample> s, Throwable e) { got.add(e); }
        });
        hds.start();
        Host.idle(Duration.ofSeconds(1));
        host.heartBeat(77);
        Host.idle(Duration.ofSeconds(1));
        assertEquals("[77]", got.toString());
        flow.clear();
        hds.stop();
        Host.idle(Duration.ofSeconds(1));
        host.heartBeat(78);
        Host.idle(Duration.ofSeconds(1));
        assertEquals("[77]", got.toString());
        assertNotNull(repo.queryLatest(0, System.currentTimeMillis() + 1));
        assertEquals(77f, repo.queryLatest(0, System.currentTimeMillis() + 1).value, 0.01);

        HeartSensor hs = new HeartSensor(host.app, false);
        List<Object> res = new ArrayList<>();
        FlowCallback<HeartRate> cb = new FlowCallback<HeartRate>() {
            public void onNext(FlowEvent<HeartRate> s, HeartRate d) { res.add(d.result); }
            public void onError(FlowEvent<HeartRate> s, Throwable e) { res.add(e.getClass().getSimpleName()); }
        };
        DataFlow<HeartRate> f2 = DataFlow.subscribe(hs, cb);
        hs.start();
        Host.idle(Duration.ofSeconds(1));
        f2.clear(); hs.stop();
        f2 = DataFlow.subscribe(hs, cb);
        hs.start();
        Host.idle(Duration.ofSeconds(1));
        f2.clear(); hs.stop();
        assertEquals("[4, DetectNoResultThrowable]", res.toString());
        assertEquals(1, repo.queryHourStats(0, System.currentTimeMillis() + 1).size());

        shadowOf(host.app).denyPermissions(Manifest.permission.BODY_SENSORS);
        got.clear();
        flow = DataFlow.subscribe(hds, new FlowCallback<HeartRateSample>() {
            public void onNext(FlowEvent<HeartRateSample> s, HeartRateSample d) { got.add(d.getHeartRate()); }
            public void onError(FlowEvent<HeartRateSample> s, Throwable e) { got.add(e); }
        });
        hds.start();
        Host.idle(Duration.ofSeconds(1));
        assertEquals(1, got.size());
        assertFalse(((com.torsazo.health.common.data.throwable.DefectPermissionThrowable) got.get(0)).hasPermission);
    }
}
