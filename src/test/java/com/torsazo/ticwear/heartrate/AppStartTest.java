/*
 * Checks the state that application start leaves behind under Robolectric: the application class,
 * the key prefix, the context kept by AppInfo2, the start log line, and a heart-rate store that is
 * ready to use.
 */
package com.torsazo.ticwear.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;
import app.util.KeyPrefix;
import lib.shared.base.core.util.AppInfo2;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appCreateSetsPrefixAppInfoAndStore() {
        // Robolectric creates the application named in the manifest, as the watch does.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof HeartRateApp);
        assertEquals("hr.", KeyPrefix.PREFIX);
        assertSame(app, AppInfo2.getContext());
        // The log is searched by the application's tag, so lines from other tags don't count.
        assertTrue(ShadowLog.getLogsForTag("HeartRateApp").stream()
                .anyMatch(log -> log.msg.equals("App created, version 1.0 (1)")));

        HeartRateRepository store = HeartRateRepository.getInstance();
        long now = System.currentTimeMillis();
        // Saved as the text "77" with equal start and end times; querying that same instant must
        // parse it back to exactly 77, since the tolerance is zero.
        store.saveValue(now, now, "77", DataType.HeartRate);
        assertEquals(77f, store.queryLatest(now, now).value, 0f);
    }
}
