/*
 * Checks how RequestPermissionActivity handles the answer to its body-sensor permission request:
 * answer builds a fresh activity, confirms it asked only for BODY_SENSORS and is still open,
 * delivers one result and reports whether the activity then finishes. The test runs a denied
 * answer, a grant in retail mode and a plain grant in that order, reading the background-tracking
 * setting and the latest toast after each.
 */
package com.torsazo.ticwear.heartrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import com.torsazo.wear.heartrate.aw.R;
import com.torsazo.wear.info.DeviceInfo;
import lib.shared.wear.settings.TrackingPrefs;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {

    /** Opens the screen and answers its request; returns whether it finished. */
    private static boolean answer(int result) {
        // A new activity per call, so each answer meets a fresh request.
        RequestPermissionActivity activity = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.BODY_SENSORS}, request.requestedPermissions);
        assertFalse(activity.isFinishing());
        // One result entry matches the single requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        return activity.isFinishing();
    }

    @Test
    public void answerSetsTrackingAndFinishes() throws Exception {
        // Tracking is seeded off, so only an answer that turns it on can make the final assertion
        // pass.
        Host host = Host.start("{\"settings\":{\"app_ctrl/background_hrm\":\"0\"}}");
        TrackingPrefs tracking = TrackingPrefs.getInstance(host.app);

        // Denied: finishes, tracking stays off, and the user is pointed to the settings.
        assertTrue(answer(PackageManager.PERMISSION_DENIED));
        assertFalse(tracking.isBackgroundTrackingEnabled());
        assertEquals(host.app.getString(R.string.permission_setting_explain), ShadowToast.getTextOfLatestToast());

        // Granted in retail mode: finishes, tracking stays off.
        DeviceInfo.getInstance(host.app).putString("device", "retail_mode", "1");
        // Retail mode is 1 here; the grant must finish the screen without enabling tracking.
        assertTrue(answer(PackageManager.PERMISSION_GRANTED));
        assertFalse(tracking.isBackgroundTrackingEnabled());

        // Granted: background tracking goes on.
        DeviceInfo.getInstance(host.app).putString("device", "retail_mode", "0");
        // Retail mode was reset to 0 first, so this grant is the only one expected to enable
        // tracking.
        assertTrue(answer(PackageManager.PERMISSION_GRANTED));
        assertTrue(tracking.isBackgroundTrackingEnabled());
    }
}
