/*
 * Robolectric tests of WarningNotifier.showWarning. Resting upper and lower warnings post on
 * warning_Channel with threshold text and a detail intent carrying their warning id, while the
 * fitness and plain heart-rate types post nothing. The helper newest finds the latest post by its
 * highest id. The second test uses it to follow ids through the 4001..5000 range and check the
 * wrap.
 */
package com.torsazo.ticwear.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.ticwear.heartrate.notification.WarningNotifier;

@RunWith(RobolectricTestRunner.class)
public class WarningNotifierTest {

    /** The last posted notification: ids only grow until they wrap, and the wrap clears the others. */
    private static StatusBarNotification newest(NotificationManager manager) {
        // Stays null when no notification is active; the highest id counts as newest, which holds
        // only while ids rise between wraps.
        StatusBarNotification newest = null;
        for (StatusBarNotification n : manager.getActiveNotifications()) {
            if (newest == null || n.getId() > newest.getId()) {
                newest = n;
            }
        }
        return newest;
    }

    /** Upper and lower resting warnings: channel, threshold text, each opening its own warning's detail. */
    @Test
    public void restWarningsPostTextAndOpenTheirDetail() throws Exception {
        Host host = Host.start(Data.DEFAULT);
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        // Warning ids 7 and 8 differ so that each detail intent can be checked for its own id.
        WarningNotifier.showWarning(host.app, 7, DataType.HeartRateWarningRestUpperLimit.getTypeCode(), 110);
        StatusBarNotification upper = newest(manager);
        WarningNotifier.showWarning(host.app, 8, DataType.HeartRateWarningRestLowerLimit.getTypeCode(), 45);
        // Two active notifications prove the two posts got different notification ids.
        assertEquals(2, manager.getActiveNotifications().length);
        StatusBarNotification lower = newest(manager);

        assertNotNull(manager.getNotificationChannel("warning_Channel"));
        assertEquals("warning_Channel", upper.getNotification().getChannelId());
        assertEquals("Your resting heart rate went above 110 bpm",
                upper.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Your resting heart rate went below 45 bpm",
                lower.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The second post must not overwrite the first one's warning id.
        Intent first = shadowOf(upper.getNotification().contentIntent).getSavedIntent();
        Intent second = shadowOf(lower.getNotification().contentIntent).getSavedIntent();
        assertEquals(HrWarningDetailActivity.class.getName(), first.getComponent().getClassName());
        // The default -1 tells a missing extra apart from a stored id.
        assertEquals(7, first.getIntExtra("warning_id", -1));
        assertEquals(8, second.getIntExtra("warning_id", -1));
    }

    /** Fitness and other types post nothing; ids run up to 5000, then wrap to 4001 clearing the old ones. */
    @Test
    public void otherTypesPostNothingAndIdsWrap() throws Exception {
        Host host = Host.start(Data.DEFAULT);
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        WarningNotifier.showWarning(host.app, 1, DataType.HeartRateWarningFitnessUpperLimit.getTypeCode(), 190);
        WarningNotifier.showWarning(host.app, 1, DataType.HeartRate.getTypeCode(), 190);
        assertEquals(0, manager.getActiveNotifications().length);

        int type = DataType.HeartRateWarningRestUpperLimit.getTypeCode();
        int previous = 0;
        boolean wrapped = false;
        // 1001 posts are enough: 1000 ids fit in 4001..5000, so even starting at 4001 the 1001st
        // post must wrap.
        for (int i = 0; i < 1001 && !wrapped; i++) {
            WarningNotifier.showWarning(host.app, i, type, 120);
            int id = newest(manager).getId();
            assertTrue("id " + id, id >= 4001 && id <= 5000);
            // A drop in id marks the wrap; it must go from 5000 to 4001 and leave one
            // notification, showing the wrap cleared the older ones.
            if (id < previous) {
                assertEquals(5000, previous);
                assertEquals(4001, id);
                assertEquals(1, manager.getActiveNotifications().length);
                wrapped = true;
            }
            previous = id;
        }
        // Fails when 1001 posts never wrapped.
        assertTrue(wrapped);
    }
}
