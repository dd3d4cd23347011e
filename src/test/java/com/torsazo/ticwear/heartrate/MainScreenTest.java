package com.torsazo.ticwear.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import com.torsazo.ticwear.heartrate.home2.HomeFragment;
import com.torsazo.ticwear.heartrate.ui.settings.SettingsActivity;
import com.torsazo.wear.heartrate.aw.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launcherShowsHomeAndFetchesHistory() throws Exception {
        Host host = Host.start(Data.DEFAULT);
        HeartRateActivity activity = Robolectric.buildActivity(HeartRateActivity.class).setup().get();
        Host.idle(Duration.ofSeconds(1));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof HomeFragment);
        assertNotNull(activity.findViewById(R.id.monitor));
    }

    @Test
    public void settingsActionOpensSettings() throws Exception {
        Host.start(Data.DEFAULT);
        Intent intent = new Intent("com.torsazo.heart.SETTINGS");
        HeartRateActivity activity = Robolectric.buildActivity(HeartRateActivity.class, intent).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
