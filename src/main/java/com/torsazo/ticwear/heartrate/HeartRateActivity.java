/*
 * Main heart-rate screen that hosts a HomeFragment, answers its monitoring checks through the
 * MonitorHost methods, and shows timed alert pops. onCreate checks versions first. Only when no
 * update dialog is needed does it attach the fragment, run the privacy step session and analytics
 * outside retail mode, handle the launch intent, and queue repository queries before a single
 * flush. Each pop method restarts one 5-second message 10001 on UiHandler, which hides the pop.
 * Clicking the pop or destroying the activity cancels that message. The static retailMode flag set
 * in onCreate gates isForeground.
 */
package com.torsazo.ticwear.heartrate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import lib.core.base.util.charging.ChargingManager;
import lib.shared.base.core.util.AppInfo2;
import lib.shared.base.core.util.Logger;
import lib.shared.health.common.analytics.AnalyticsTracker;
import app.dialog.ConfirmDialog;
import app.util.SensorUtils;
import app.util.TimeUtils;
import lib.shared.wear.device.config.FeatureFlags;
import lib.shared.wear.permission.PermissionUtils;
import lib.shared.wear.privacy.PermissionRequestBuilder;
import lib.shared.wear.settings.TrackingPrefs;

import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.health.common.ui.steps.PageStepFactory;
import com.torsazo.health.common.versions.Result;
import com.torsazo.health.common.versions.VersionChecker;
import com.torsazo.ticwear.heartrate.analytics.Analytics;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;
import com.torsazo.ticwear.heartrate.home.MonitorHost;
import com.torsazo.ticwear.heartrate.home2.HomeFragment;
import com.torsazo.ticwear.heartrate.ui.settings.SettingsActivity;
import com.torsazo.ticwear.heartrate.ui.views.HeartHealthPopView;
import com.torsazo.wear.common.steps.StepsSession;
import com.torsazo.wear.heartrate.aw.R;
import com.torsazo.wear.info.PrivacyInfo;
import com.torsazo.wear.util.DeviceModeUtils;
import com.torsazo.wear.util.DeviceSetup;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HeartRateActivity extends FragmentActivity implements MonitorHost, View.OnClickListener {
   /**
    * Passed to PermissionRequestBuilder in the privacy step. isForeground checks the same
    * "data_hrm" scope with its own literal.
    */
   private static final String[] PRIVACY_SCOPES = new String[]{"data_hrm"};
   private static final String[] SENSOR_PERMISSIONS = new String[]{"android.permission.BODY_SENSORS"};
   /**
    * Static, so every instance shares it and it survives activity recreation. It is assigned in
    * onCreate only after the version checks pass, and isForeground reads it.
    */
   public static boolean retailMode = false;
   private ConfirmDialog heartHealthDialog;
   private HomeFragment heartRateFragment;
   private HeartHealthPopView popView;
   private UiHandler handler;

   private void handleIntent(Intent intent) {
      // Launched from the heart rate tile
      if (intent.getIntExtra("launch_from", 1) == 2) {
         Analytics.getInstance().getEventTracker().newEvent().setPage("heartrate_tile").setArea("wholepage").send();
      }

      // A fitness VIEW intent for heart-rate data returns before the settings-action check. Any
      // other action falls through.
      if ("vnd.google.fitness.VIEW".equals(intent.getAction()) && "vnd.google.fitness.data_type/com.google.heart_rate.bpm".equals(intent.getType())) {
         return;
      }

      // Runs from both onCreate and onNewIntent, so the settings screen opens on top of this one
      // for a fresh or a repeated launch.
      if ("com.torsazo.heart.SETTINGS".equals(intent.getAction())) {
         this.startActivity(new Intent(this, SettingsActivity.class));
      }

   }

   /**
    * Does nothing unless the analytics feature flag is on. Called from onCreate only outside
    * retail mode.
    */
   private void initAnalytics() {
      if (FeatureFlags.isAnalyticsEnabled()) {
         AnalyticsTracker.getInstance().startSession();
         if (!TrackingPrefs.getInstance(AppInfo2.getContext()).isMonitorEnabled()) {
            TrackingPrefs.getInstance(AppInfo2.getContext()).setMonitorEnabled(false);
         }

         // Reports the auto-start setting as "1" or "0" under the "24h_heart_monitor" event.
         boolean autoStart = TrackingPrefs.getInstance(AppInfo2.getContext()).isAutoStartEnabled();
         AnalyticsTracker.getInstance().trackEvent(this, "24h_heart_monitor", autoStart ? "1" : "0");
      }

   }

   /**
    * On a fresh start a new fragment is added. After recreation the fragment manager has already
    * restored it, so it is looked up by container id instead, because adding again would stack a
    * second copy.
    */
   private void addFragmentIfNeeded(Bundle savedInstanceState) {
      if (savedInstanceState == null) {
         this.heartRateFragment = new HomeFragment();
         this.getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, this.heartRateFragment).commit();
      } else {
         this.heartRateFragment = (HomeFragment)this.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
      }

   }

   private boolean isCharging() {
      boolean charging;
      // Any non-zero charging state counts as charging: state 0 gives false, state 2 gives true.
      if (ChargingManager.getInstance(this).state != 0) {
         charging = true;
      } else {
         charging = false;
      }

      return charging;
   }

   /**
    * Callback for the request started in isAutoMonitorEnabled. The same result drives background
    * tracking and the fragment's monitor switch, so a denial calls setMonitorEnabled(false) on the
    * fragment.
    */
   private void onSensorPermissionResult(List results) {
      boolean granted = PermissionUtils.isGranted(results);
      Logger.d("heart.ui.main", "hasSensorPermissions isGranted : %b", granted);
      this.enableBackgroundTracking(granted);
      this.heartRateFragment.setMonitorEnabled(granted);
   }

   private void saveHealthSwitch(DialogInterface dialog) {
      // Records that the dialog was seen, so showHealthSwitchDialog skips it on later launches.
      // The dialog argument is not used.
      PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("heart_health_switch", true).apply();
   }

   private void showHealthSwitchDialog() {
      if (FeatureFlags.isHealthSwitchEnabled()) {
         // Defaults to false, so the dialog appears until the flag has been saved once.
         boolean shown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("heart_health_switch", false);
         Logger.d("heart.ui.main", "heart health switch has been show? %s", shown);
         if (!shown) {
            this.heartHealthDialog = new ConfirmDialog(this);
            this.heartHealthDialog.setMessage(this.getString(R.string.heart_health_switch_des));
            // The positive button does no work of its own. The seen flag is written only by the
            // dismiss listener below.
            this.heartHealthDialog.setPositiveButtonListener((dialog, which) -> {
            });
            this.heartHealthDialog.setOnDismissListener(dialog -> this.saveHealthSwitch(dialog));
            this.heartHealthDialog.show();
         }
      }
   }

   /**
    * Only ever turns tracking on; a denied permission leaves both stores unchanged.
    */
   private void enableBackgroundTracking(boolean granted) {
      // Needs both the grant and the device-mode check. The flag is written to TrackingPrefs and
      // to the "settings" preferences under "background_tracking".
      if (granted && DeviceModeUtils.shouldEnableBackgroundTracking(this)) {
         TrackingPrefs.getInstance(AppInfo2.getContext()).setBackgroundTracking(true);
         this.getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("background_tracking", true).apply();
      }

   }

   public void hidePop() {
      this.popView.hide();
   }

   /**
    * Removing a pending 10001 before posting gives each new pop a full 5 seconds. For example,
    * pops at t=0 s and t=3 s hide at t=8 s, not t=5 s.
    */
   public void showPopView() {
      this.popView.showAtrialFibrillation();
      if (this.handler.hasMessages(10001)) {
         this.handler.removeMessages(10001);
      }

      this.handler.sendEmptyMessageDelayed(10001, 5000L);
   }

   public void showPopSecondary() {
      // Same timer handling as showPopView, shared through the single message 10001.
      this.popView.showHeartRateSlowFast();
      if (this.handler.hasMessages(10001)) {
         this.handler.removeMessages(10001);
      }

      this.handler.sendEmptyMessageDelayed(10001, 5000L);
   }

   public void showPopTertiary() {
      // Same timer handling as showPopView, so whichever pop was shown last sets the hide time.
      this.popView.showPrematureBeat();
      if (this.handler.hasMessages(10001)) {
         this.handler.removeMessages(10001);
      }

      this.handler.sendEmptyMessageDelayed(10001, 5000L);
   }

   @Override
   public boolean isAutoMonitorEnabled() {
      String[] permissions = SENSOR_PERMISSIONS;
      // Returns the current permission state at once. When it is missing, the request runs
      // asynchronously and this still returns false. The outcome arrives later through
      // onSensorPermissionResult.
      boolean hasPermissions = PermissionUtils.hasPermissions(this, permissions);
      if (!hasPermissions) {
         Logger.log("heart.ui.main", "Has no permission, can't monitoring");
         PermissionUtils.builder(this).setRationale(R.string.permission_rationale_notify).setSettingsExplain(R.string.permission_setting_explain).request(permissions, results -> this.onSensorPermissionResult(results));
      }

      return hasPermissions;
   }

   @Override
   public boolean isForeground() {
      // Checks run in order (retail mode, HRM privacy, sensor present, charging), and the first
      // failure returns false. The sensor and charging failures also show a toast.
      if (retailMode) {
         return false;
      } else if (!PrivacyInfo.getInstance(this.getApplicationContext()).isAllowed("data_hrm")) {
         Logger.log("heart.ui.main", "Has no HRM privacy, can't monitoring");
         return false;
      } else if (!SensorUtils.hasHeartRateFeature(this)) {
         Logger.log("heart.ui.main", "No have Heart Rate sensor");
         Toast.makeText(this, R.string.no_hr_sensor, Toast.LENGTH_SHORT).show();
         return false;
      } else if (this.isCharging()) {
         Logger.log("heart.ui.main", "Is charging, can't monitoring");
         Toast.makeText(this, R.string.heart_rate_test_tip, Toast.LENGTH_SHORT).show();
         return false;
      } else {
         return true;
      }
   }

   @Override
   public void onClick(View view) {
      // Tapping the pop cancels its pending hide, hides it now, and asks the fragment to scroll to
      // its history section.
      if (view.getId() == R.id.pop_view) {
         if (this.handler.hasMessages(10001)) {
            this.handler.removeMessages(10001);
         }

         this.hidePop();
         this.heartRateFragment.postScrollToHistoryAction();
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // The theme is applied before super.onCreate and setContentView so the inflated views use
      // it.
      this.setTheme(R.style.ActivityTheme);
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.heart_rate_activity_layout);
      this.popView = (HeartHealthPopView)this.findViewById(R.id.pop_view);
      this.popView.setOnClickListener(this);
      // The handler is created before the version branch, so onDestroy can use it even when the
      // update dialog path skips the rest of setup.
      this.handler = new UiHandler(this);
      Result versionResult = VersionChecker.checkHeartRateVersion(this.getApplication());
      // A low version shows an update or upgrade dialog and skips all remaining setup. No fragment
      // is added in that case.
      if (Result.HealthLow == versionResult) {
         VersionChecker.showUpdateDialog(this);
      } else if (Result.OtherLow == versionResult) {
         VersionChecker.showUpgradeDialog(this);
      } else {
         retailMode = DeviceModeUtils.isRetailMode(this);
         this.addFragmentIfNeeded(savedInstanceState);
         if (!retailMode) {
            // The privacy step session starts only on first creation, not after recreation. Its
            // completion callback ignores the result.
            if (savedInstanceState == null) {
               StepsSession session = new StepsSession(PageStepFactory.createStep(this),
                       new PermissionRequestBuilder(this).setPermissions(PRIVACY_SCOPES).setDescriptions(new String[]{getString(R.string.privacy_description)}));
               session.start((step, stepResult) -> {
                  // Do nothing
               });
            }

            this.initAnalytics();
            DeviceSetup.markCompleted(this);
         }

         this.showHealthSwitchDialog();
         this.handleIntent(this.getIntent());
         // Query ranges end now and start from local midnight. For example, weekAgo is 604,800,000
         // ms (7 days) and monthAgo is 2,592,000,000 ms (30 days) before midnight. The limit
         // queries start at 0, covering all stored history.
         long now = System.currentTimeMillis();
         long startOfToday = TimeUtils.startOfDay(now).getTimeInMillis();
         long weekAgo = startOfToday - TimeUnit.DAYS.toMillis(7L);
         long monthAgo = startOfToday - TimeUnit.DAYS.toMillis(30L);
         HeartRateRepository.getInstance().query(monthAgo, now, DataType.HeartRate);
         HeartRateRepository.getInstance().query(weekAgo, now, DataType.Motion);
         HeartRateRepository.getInstance().query(startOfToday, now, DataType.DeltaStep);
         HeartRateRepository.getInstance().query(monthAgo, now, DataType.HeartRateWarning);
         HeartRateRepository.getInstance().query(0L, now, DataType.HeartRateWarningFitnessUpperLimit);
         HeartRateRepository.getInstance().query(0L, now, DataType.HeartRateWarningRestUpperLimit);
         HeartRateRepository.getInstance().query(0L, now, DataType.HeartRateWarningRestLowerLimit);
         // Flushed after all seven queries are queued.
         HeartRateRepository.getInstance().flush();
      }

   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Cancels a pending hide so the handler does not act on this activity after it is destroyed.
      // Then any open health-switch dialog is dismissed.
      if (this.handler.hasMessages(10001)) {
         this.handler.removeMessages(10001);
      }

      Dialog dialog = this.heartHealthDialog;
      if (dialog != null && dialog.isShowing()) {
         this.heartHealthDialog.dismiss();
      }

   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      this.handleIntent(intent);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Calls DeviceModeUtils again rather than reading the static flag, so leaving the screen in
      // retail mode always finishes it.
      if (DeviceModeUtils.isRetailMode(this)) {
         Logger.w("heart.ui.main", "finish in retail mode");
         this.finish();
      }

   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Forwards system results to PermissionUtils so the callback given to request() in
      // isAutoMonitorEnabled can run.
      PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }

   /**
    * Holds the activity through a WeakReference so queued messages do not keep a finished activity
    * in memory.
    */
   private static class UiHandler extends Handler {
      private final WeakReference<HeartRateActivity> activityRef;

      private UiHandler(HeartRateActivity activity) {
         this.activityRef = new WeakReference<>(activity);
      }

      @Override
      public void handleMessage(Message message) {
         super.handleMessage(message);
         HeartRateActivity activity = this.activityRef.get();
         // Only message 10001, the delayed hide posted by the pop methods, is handled.
         if (message.what == 10001) {
            Logger.log("heart.ui.main", "hidePop");
            activity.hidePop();
         }

      }
   }
}
