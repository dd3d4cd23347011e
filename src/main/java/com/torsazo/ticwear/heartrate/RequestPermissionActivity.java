/*
 * Screen with no layout of its own that asks for the body-sensor permission on creation and
 * finishes once the result arrives. A grant on a device where DeviceModeUtils allows it turns on
 * background tracking in TrackingPrefs. A denial changes no stored value.
 * onRequestPermissionsResult hands system results to PermissionUtils, which then calls the
 * callback.
 */
package com.torsazo.ticwear.heartrate;

import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;

import lib.shared.base.core.util.AppInfo2;
import lib.shared.base.core.util.Logger;
import lib.shared.wear.permission.PermissionUtils;
import lib.shared.wear.settings.TrackingPrefs;

import com.torsazo.wear.heartrate.aw.R;
import com.torsazo.wear.util.DeviceModeUtils;

import java.util.List;

public class RequestPermissionActivity extends WearableActivity {
   private static final String[] SENSOR_PERMISSIONS = new String[]{"android.permission.BODY_SENSORS"};

   private void onPermissionResult(List results) {
      boolean granted = PermissionUtils.isGranted(results);
      Logger.d("heart_perm", "hasSensorPermissions isGranted : %b", granted);
      // Unlike the main screen, only TrackingPrefs is written here, not the "settings"
      // preferences.
      if (granted && DeviceModeUtils.shouldEnableBackgroundTracking(this)) {
         TrackingPrefs.getInstance(AppInfo2.getContext()).setBackgroundTracking(true);
      }

      // Finishes whether or not the permission was granted.
      this.finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      PermissionUtils.builder(this).setRationale(R.string.permission_rationale_notify).setSettingsExplain(R.string.permission_setting_explain).request(SENSOR_PERMISSIONS, results -> this.onPermissionResult(results));
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }
}
