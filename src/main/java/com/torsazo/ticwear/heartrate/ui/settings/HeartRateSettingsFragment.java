/*
 * Builds the heart-rate settings screen on top of a preference store named "settings" and keeps
 * that store in step with TrackingPrefs and HeartRateRepository. onCreate first copies the current
 * tracking flags and stored limits into the store, then inflates the XML and removes every row
 * that does not apply to the device or to the current switches. It then registers itself as
 * listener, so onSharedPreferenceChanged writes each toggle back to TrackingPrefs and adds or
 * removes the dependent rows. Tapping a limit row opens a number picker whose choice is saved to
 * both the repository and the store. Turning on heart health or background tracking may start a
 * BODY_SENSORS request, and its callback either switches pressure measurement off or unchecks the
 * switch.
 */
package com.torsazo.ticwear.heartrate.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import lib.shared.base.core.util.AppInfo2;
import lib.shared.base.core.util.Logger;
import lib.shared.health.common.analytics.AnalyticsTracker;
import app.util.MaxHeartRate;
import lib.shared.wear.permission.PermissionUtils;
import lib.common.platform.prefs.PressureSupport;
import lib.common.platform.prefs.TrackingDefaults;
import lib.shared.wear.settings.TrackingPrefs;

import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.health.common.pref.PrivacyPreferenceFragment;
import com.torsazo.health.common.pref.SwitchChoosePreference;
import com.torsazo.health.common.pref.SwitchConfirmPreference;
import com.torsazo.health.common.widget.NumberPickerDialog;
import com.torsazo.ticwear.heartrate.HelpActivity;
import com.torsazo.ticwear.heartrate.analytics.Analytics;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;
import com.torsazo.ticwear.heartrate.notification.HeartRateSettings;
import com.torsazo.wear.heartrate.aw.R;
import com.torsazo.wear.info.AppInfo;
import com.torsazo.wear.info.PrivacyInfo;
import com.torsazo.wear.util.DeviceModeUtils;
import com.torsazo.wear.util.DeviceSetup;
import com.torsazo.wear.util.VersionCheckUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own preference store from the end of onCreate until onDestroy, so edits made
 * before registration do not reach onSharedPreferenceChanged.
 */
public class HeartRateSettingsFragment extends PrivacyPreferenceFragment implements
    SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String TAG = "heart.SettingsFragment";

  private Preference hrWarningListPreference;
  /**
   * Stays false when DeviceSetup returns no update info, which makes the summary read as the
   * newest version.
   */
  private boolean hasNewVersion;
  /**
   * The limit and warning rows are kept in fields because removePreference only detaches them from
   * the screen, and onSharedPreferenceChanged needs the same objects to add them back later.
   */
  private Preference restingHrUpperLimitPreference;
  private Preference restingHrLowerLimitPreference;
  /**
   * Set once in onCreate from PressureSupport and read again when background tracking is switched
   * on, so the rest-warning rows return only on supported devices.
   */
  private boolean isHeartRateSupported;
  private Preference fitnessHrmUpperLimitPreference;
  private SwitchConfirmPreference fitnessHrmWarningPreference;
  private Preference versionCheckPreference;
  private SwitchConfirmPreference restHrmWarningPreference;
  private AppInfo updateInfo;

  /**
   * One permission array shared by the heart-health and background-tracking request paths and by
   * their hasPermissions checks.
   */
  private static final String[] bodySensorPermissions = new String[] {
      Manifest.permission.BODY_SENSORS,
  };

  /**
   * Writes into versionCheckPreference, so it must run after that field is assigned; onCreate
   * calls it only when version checking is not disabled.
   */
  private void updateVersionInfo() {
    updateInfo = DeviceSetup.getAppInfo(getActivity(), getActivity().getPackageName());
    Logger.logf(TAG, "app update info: %s", updateInfo);
    if (updateInfo != null) {
      hasNewVersion = DeviceSetup.isNewVersionAvailable(getActivity(), updateInfo);
    }
    String latestVersionText = getActivity().getString(
        hasNewVersion ? R.string.label_version_new_available : R.string.label_version_newest);
    versionCheckPreference.setSummary(latestVersionText);
  }

  /**
   * resting true means a resting limit and false the fitness limit; upper true means the upper limit.
   * Resting upper gives 100, 110 ... 150 (6 entries). Resting lower gives 40, 45, 50 (3 entries).
   * Fitness upper gives 100 to 220 in steps of 1 (121 entries). resting false with upper false gives
   * an empty list, and onPreferenceTreeClick never asks for it.
   */
  private ArrayList<String> buildLimitValues(boolean resting, boolean upper) {
    ArrayList<String> values = new ArrayList<String>();
    if (resting) {
      if (upper) {
        for (int i = 100; i <= 150; i += 10) {
          values.add(String.valueOf(i));
        }
      } else {
        for (int i = 40; i <= 50; i += 5) {
          values.add(String.valueOf(i));
        }
      }
    } else {
      if (upper) {
        for (int i = 100; i <= 220; i += 1) {
          values.add(String.valueOf(i));
        }
      }
    }
    return values;
  }

  /**
   * Opens a picker whose positions are indexes into the list from buildLimitValues, with the start
   * position taken from the value now in the store.
   */
  private void showLimitDialog(boolean resting, boolean upper) {
    final  ArrayList<String> values = buildLimitValues(resting, upper);
    SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
    int index = 0;
    int current = 0;
    // The defaults here apply only when the key is missing, which onCreate normally prevents by
    // seeding all three keys first.
    if (resting) {
      if (upper) {
        // for upper limit, the default value is 120
        current = prefs.getInt("resting_hr_upper_limit", 120);
      } else {
        // for lower limit, the default value is 40
        current = prefs.getInt("resting_hr_lower_limit", 40);
      }
    } else {
      // The fitness default depends on the device's computed maximum heart rate, which may fall
      // outside the 100 to 220 list.
      current = prefs.getInt("fitness_hrm_upper_limit", MaxHeartRate.maxHeartRate(getActivity()));
    }
    String[] array = values.toArray(new String[]{});
    // Finds the position of the current value, for example 45 among 40, 45, 50 gives index 1; a
    // value not in the list, such as 125 for the resting upper limit, leaves index 0, so the
    // picker opens on the first entry.
    for (int i = 0; i < values.size(); i++) {
      if (current == Integer.parseInt(values.get(i))) {
        index = i;
        break;
      }
    }
    // Captured so onLimitPicked can skip saving when the user confirms the value already stored.
    int previousValue = current;
    // The picker's range runs from 0 to the last index and it shows the strings from the list in
    // place of the raw numbers.
    NumberPickerDialog dlg =
        new NumberPickerDialog.Builder(getActivity()).setMinValue(0).setMaxValue(values.size() - 1)
            .setValue(index).setTitle(getString(upper ? R.string.upper_limit_title : R.string.lower_limit_title))
            .setDisplayedValues(array)
            .setValueListener(
              (dialog, which) -> onLimitPicked(values, previousValue, resting, upper, prefs, dialog, which)).build();
    dlg.show();
  }

  /**
   * Turns the picked index back into a beats-per-minute value, and only when it differs from the
   * previous one records it in the repository with the current time as start and end, writes it to
   * the store and rewrites the row title; the dialog is dismissed in every case.
   */
  private void onLimitPicked(ArrayList<String> values, int previousValue, boolean resting, boolean upper, SharedPreferences prefs, NumberPickerDialog dialog, int which) {
    int select = Integer.parseInt(values.get(which));
    // Picking 120 when 120 was already stored writes nothing and only closes the dialog.
    if (previousValue != select) {
      if (resting) {
        if (upper) {
          HeartRateRepository.getInstance().saveValue(System.currentTimeMillis(),
              System.currentTimeMillis(), String.valueOf(select),
              DataType.HeartRateWarningRestUpperLimit);
          // These limit keys have no case in onSharedPreferenceChanged, so this write changes only
          // the stored value and the title set on the next line.
          prefs.edit().putInt("resting_hr_upper_limit", select).apply();
          restingHrUpperLimitPreference.setTitle(getString(R.string.upper_limit_summary, select, getString(R.string.heart_unit)));
        } else {
          HeartRateRepository.getInstance().saveValue(System.currentTimeMillis(),
              System.currentTimeMillis(), String.valueOf(select),
              DataType.HeartRateWarningRestLowerLimit);
          prefs.edit().putInt("resting_hr_lower_limit", select).apply();
          restingHrLowerLimitPreference.setTitle(getString(R.string.lower_limit_summary, select, getString(R.string.heart_unit)));
        }
      } else {
        if (upper) {
          // The fitness branch has no lower-limit case, which matches buildLimitValues returning
          // an empty list for it.
          HeartRateRepository.getInstance().saveValue(System.currentTimeMillis(),
              System.currentTimeMillis(), String.valueOf(select),
              DataType.HeartRateWarningFitnessUpperLimit);
          prefs.edit().putInt("fitness_hrm_upper_limit", select).apply();
          fitnessHrmUpperLimitPreference.setTitle(getString(R.string.upper_limit_summary, select, getString(R.string.heart_unit)));
        }
      }
    }
    dialog.dismiss();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Analytics.getInstance().getTracker().onPageStart(getPageTag());
    // Must come before any getSharedPreferences call and before inflating the XML, so that reads,
    // writes and the inflated rows all use the "settings" store.
    getPreferenceManager().setSharedPreferencesName("settings");
    isHeartRateSupported = PressureSupport.isSupported();
    final Activity activity = getActivity();
    SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
    boolean isBgTracking = TrackingPrefs.from(activity).isBackgroundTracking();
    boolean isFitnessHrWarning = TrackingPrefs.from(activity).isFitnessHrmWarning();
    boolean isRestHrmWarning = TrackingPrefs.from(activity).isRestHrmWarning();
    boolean isHeartHealth = TrackingPrefs.from(activity).isAutoDetect();
    long endTime = System.currentTimeMillis();
    // The repository is asked over the whole range from time zero to now, and its results become
    // the values shown in the limit rows.
    int restingHrUpperLimit = HeartRateRepository.getInstance().getRestingHrUpper(0L, endTime);
    int restingHrLowerLimit = HeartRateRepository.getInstance().getRestingHrLower(0L, endTime);
    int fitnessHrUpperLimit = HeartRateRepository.getInstance().getFitnessHrmUpper(0L, endTime);
    Logger.logf(TAG, "Init %s settings to %s",
        "background_tracking",
        isBgTracking);
    // Seeds the store before the XML is inflated so the switches show the current TrackingPrefs
    // state; the listener is registered only at the end of onCreate, so these writes do not
    // trigger onSharedPreferenceChanged.
    prefs.edit()
        .putBoolean("background_tracking", isBgTracking)
        .putInt("resting_hr_upper_limit", restingHrUpperLimit)
        .putInt("resting_hr_lower_limit", restingHrLowerLimit)
        .putInt("fitness_hrm_upper_limit", fitnessHrUpperLimit)
        .putBoolean("fitness_hrm_warning", isFitnessHrWarning)
        .putBoolean("rest_hrm_warning", isRestHrmWarning)
        .putBoolean("auto_detect_heart_health", isHeartHealth)
        .apply();
    addPreferencesFromResource(R.xml.heart_preference_settings);
    addPreferenceToCategory("data_hrm", "background_tracking");
    addPreferenceToCategory("data_hrm", "hr_warning");
    // The casts rely on the XML declaring these keys as SwitchConfirmPreference rows.
    restHrmWarningPreference = (SwitchConfirmPreference) findPreference("rest_hrm_warning");
    fitnessHrmWarningPreference = (SwitchConfirmPreference) findPreference("fitness_hrm_warning");
    // Confirmation is asked only when turning the warning on, and the message reminds about power
    // use.
    restHrmWarningPreference.setConfirmWhenOn(false);
    restHrmWarningPreference.setConfirmWhenOff(true);
    restHrmWarningPreference.setMessage(getString(R.string.hr_warning_power_reminder));
    ((SwitchConfirmPreference)findPreference("background_tracking")).setMessage(getString(R.string.hr_24_disable_msg));
    ((SwitchConfirmPreference)findPreference("background_tracking")).setLayoutResource(R.layout.swtich_preference_long_content);
    fitnessHrmWarningPreference.setConfirmWhenOn(false);
    fitnessHrmWarningPreference.setConfirmWhenOff(true);
    fitnessHrmWarningPreference.setMessage(getString(R.string.hr_warning_power_reminder));
    restingHrUpperLimitPreference = findPreference("resting_hr_upper_limit");
    restingHrLowerLimitPreference = findPreference("resting_hr_lower_limit");
    fitnessHrmUpperLimitPreference = findPreference("fitness_hrm_upper_limit");
    // Titles carry the numeric limit and the unit string, and onLimitPicked rewrites them in the
    // same format.
    restingHrUpperLimitPreference.setTitle(getString(R.string.upper_limit_summary, restingHrUpperLimit, getString(R.string.heart_unit)));
    restingHrLowerLimitPreference.setTitle(getString(R.string.lower_limit_summary, restingHrLowerLimit, getString(R.string.heart_unit)));
    fitnessHrmUpperLimitPreference.setTitle(getString(R.string.upper_limit_summary, fitnessHrUpperLimit, getString(R.string.heart_unit)));
    final PreferenceScreen ps = getPreferenceScreen();
    PreferenceScreen labPs = (PreferenceScreen) findPreference("laboratory_features");
    // With lab features on, the heart-health switch is set up here; otherwise the whole laboratory
    // sub-screen is removed from the root screen.
    if (TrackingPrefs.from(activity).isLabFeatureEnabled()) {
      final SwitchChoosePreference switchHeartHealth = (SwitchChoosePreference) findPreference("heart_health");
      switchHeartHealth.setLayoutResource(R.layout.swtich_preference_long_content);
      switchHeartHealth.setChecked(isHeartHealth);
      // When pressure measurement is on, the switch gets a prompt plus a confirmation, because
      // enabling heart health leads to closePressureMeasurement turning pressure off.
      if (TrackingPrefs.from(activity).isPressureEnabled()) {
        switchHeartHealth.setPromptAndConfirm(getString(R.string.heart_health_detect_warn),
            getString(R.string.heart_health_detect_power_warn));
      } else {
        switchHeartHealth.setPrompt(getString(R.string.heart_health_detect_power_warn));
      }
      // Confirmation is asked only when switching on.
      switchHeartHealth.setConfirmWhenOff(true);
      switchHeartHealth.setConfirmWhenOn(false);
    } else {
      ps.removePreference(labPs);
    }
    versionCheckPreference = findPreference("version_check");

    // When version checking is disabled the row is dropped and no update lookup is made.
    if (VersionCheckUtils.isDisabled(activity)) {
      ps.removePreference(versionCheckPreference);
    } else {
      updateVersionInfo();
    }
    // On supported devices the rest rows need background tracking, the two rest limit rows also
    // need the rest warning, the fitness limit row needs the fitness warning, and both fitness
    // rows need the fitness capability listed in PrivacyInfo; unsupported devices lose all five
    // rows.
    if (isHeartRateSupported) {
      if (!isBgTracking) {
        ps.removePreference(restHrmWarningPreference);
        ps.removePreference(restingHrUpperLimitPreference);
        ps.removePreference(restingHrLowerLimitPreference);
      } else {
        if (!isRestHrmWarning) {
          ps.removePreference(restingHrUpperLimitPreference);
          ps.removePreference(restingHrLowerLimitPreference);
        }
      }
      if (!isFitnessHrWarning) {
        ps.removePreference(fitnessHrmUpperLimitPreference);
      }
      if (!PrivacyInfo.from(activity).getCapabilities().contains(getString(R.string.capability_fitness_hr_warning))) {
        ps.removePreference(fitnessHrmWarningPreference);
        ps.removePreference(fitnessHrmUpperLimitPreference);
      }
    } else {
      ps.removePreference(restHrmWarningPreference);
      ps.removePreference(restingHrUpperLimitPreference);
      ps.removePreference(restingHrLowerLimitPreference);
      ps.removePreference(fitnessHrmWarningPreference);
      ps.removePreference(fitnessHrmUpperLimitPreference);
    }
    // Registered last so that the seeding edits and the row setup above produce no change
    // callbacks.
    prefs.registerOnSharedPreferenceChangeListener(this);
  }

  /**
   * On full grant, heart health proceeds as in enable24hMonitorWithPermission; otherwise the
   * heart-health switch is unchecked.
   */
  private void onBodySensorPermissionResult(List<String> granted) {
    if (PermissionUtils.hasAll(granted)) {
      Logger.log(TAG, "granted body sensor permission, closed Pressure switch！");
      closePressureMeasurement();
      AnalyticsTracker.getInstance().trackEvent(getContext(), "24h_heart_monitor", "1");
    } else {
      Logger.log(TAG, "do not granted body sensor permission!, closed heart health 24h switch");
      ((SwitchChoosePreference) findPreference("heart_health")).setChecked(false);
    }
  }

  /**
   * Only a refusal matters here: background tracking is already on, so the switch is unchecked.
   */
  private void onBackgroundPermissionResult(List<String> granted) {
    if (!PermissionUtils.hasAll(granted)) {
      ((SwitchConfirmPreference) findPreference("background_tracking")).setChecked(false);
    }
  }

  /**
   * Wear mode or an existing grant skips the request and switches pressure off at once; otherwise
   * the same step runs later in onBodySensorPermissionResult.
   */
  private void enable24hMonitorWithPermission() {
    if (DeviceModeUtils.isWearMode(AppInfo2.getAppContext()) ||
        PermissionUtils.hasPermissions(getActivity(), bodySensorPermissions)) {
      Logger.log(TAG, "Have body sensor permission, open heart health 24h switch and closed Pressure switch！");
      closePressureMeasurement();
      AnalyticsTracker.getInstance().trackEvent(getContext(), "24h_heart_monitor", "1");
    } else {
      Logger.log(TAG,"Has no permission, can't monitor in background, start request");
      PermissionUtils.request(getActivity())
          .setRationale(R.string.permission_rationale_notify)
          .setSettingsExplanation(R.string.permission_setting_heart_health_explain)
          .start(bodySensorPermissions, (granted) -> onBodySensorPermissionResult(granted));
    }
  }

  /**
   * Uses the same wear-mode and existing-grant shortcut as enable24hMonitorWithPermission, but
   * with a different settings explanation and callback.
   */
  private void requestBackgroundPermission() {
    if (DeviceModeUtils.isWearMode(AppInfo2.getAppContext()) ||
        PermissionUtils.hasPermissions(getActivity(), bodySensorPermissions)) {
      return;
    }
    Logger.log(TAG, "Has no permission, can't monitor in background, start request");
    PermissionUtils.request(getActivity())
        .setRationale(R.string.permission_rationale_notify)
        .setSettingsExplanation(R.string.permission_setting_explain)
        .start(bodySensorPermissions, (granted) -> onBackgroundPermissionResult(granted));
  }

  private void closePressureMeasurement() {
    boolean isPressureEnabled = TrackingPrefs.from(getActivity()).isPressureEnabled();
    Logger.logf(TAG, "update24hSwitch!, isPressureEnabled = %s", isPressureEnabled);
    // Does nothing when pressure is already off, so the dialog flag is set only when this method
    // actually turned pressure off.
    if (isPressureEnabled) {
      TrackingPrefs.from(getActivity()).setPressureEnabled(false);
      // Remember that pressure measurement was switched off here.
      TrackingPrefs.from(getActivity()).putBoolean("should_show_dialog_if_24h_pressure_closed", true);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the onPageStart call in onCreate, using the same page tag.
    Analytics.getInstance().getTracker().onPageEnd(getPageTag());
    SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
    // Pairs with the registration at the end of onCreate so the fragment stops receiving changes
    // once destroyed.
    prefs.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    Analytics.getInstance().getTracker().onPagePause(getPageTag());
  }

  @Override
  public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen,
      final Preference preference) {
    // Each case adds work for one key, and every click, handled or not, still reaches the parent
    // implementation.
    switch (preference.getKey()) {
      case "hr_about":
        // The about entry only sends a click event here; any further action is left to the parent
        // handling below.
        Analytics.getInstance().getEventTracker().click().page("setting").action("help").send();
        break;
      case "hr_suggestion":
        HelpActivity.startWithResource(getActivity(), R.raw.heart_suggest, R.string.hr_suggestion);
        break;
      case "resting_hr_upper_limit":
        showLimitDialog(true, true);
        break;
      case "resting_hr_lower_limit":
        showLimitDialog(true, false);
        break;
      case "fitness_hrm_upper_limit":
        showLimitDialog(false, true);
        break;
    }
    // Delegating after the switch lets the parent class still process the tap, for example to open
    // sub-screens.
    return super.onPreferenceTreeClick(preferenceScreen, preference);
  }

  @Override
  public void onResume() {
    super.onResume();
    Analytics.getInstance().getTracker().onPageResume(getPageTag());
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    switch (key) {
      case "heart_health":
        // Mirrors the switch into analytics and TrackingPrefs before acting, so a later permission
        // refusal that unchecks the switch arrives here again as false.
        boolean isHeartHealth = sharedPreferences.getBoolean(key, false);
        Analytics.getInstance().setTracking(isHeartHealth);
        TrackingPrefs.from(getActivity()).setHeartHealth(isHeartHealth);
        if (isHeartHealth) {
          enable24hMonitorWithPermission();
        } else {
          AnalyticsTracker.getInstance().trackEvent(getContext(), "24h_heart_monitor", "0");
        }
        break;
      case "background_tracking":
        // The default comes from TrackingDefaults, although onCreate has already seeded this key.
        boolean enable = sharedPreferences.getBoolean(key, TrackingDefaults.isBackgroundTrackingDefault(getActivity()));
        Logger.logf(TAG, "Settings %s changed to %s", key, enable);
        Analytics.getInstance().getEventTracker().toggle().item("24hmonitor").action(enable ? "1" : "0").send();
        TrackingPrefs.from(getActivity()).setBackgroundTracking(enable);
        if (enable) {
          // TrackingPrefs is already set to true before the request, so a refusal relies on the
          // callback unchecking the switch.
          requestBackgroundPermission();
          if (isHeartRateSupported) {
            // Restores the rest-warning row, and restores the limit rows only when the stored rest
            // warning is on, matching the rules in onCreate.
            getPreferenceScreen().addPreference(restHrmWarningPreference);
            if (sharedPreferences.getBoolean("rest_hrm_warning", false)) {
              getPreferenceScreen().addPreference(restingHrUpperLimitPreference);
              getPreferenceScreen().addPreference(restingHrLowerLimitPreference);
            }
          }
        } else {
          // Turning background tracking off hides all three rest rows whatever the rest-warning
          // value is.
          getPreferenceScreen().removePreference(restHrmWarningPreference);
          getPreferenceScreen().removePreference(restingHrUpperLimitPreference);
          getPreferenceScreen().removePreference(restingHrLowerLimitPreference);
        }
        break;
      case "hr_warning_list":
        // The summary is updated only while the warning-list row is held, since
        // updateHrWarningSummary writes to it without a check.
        if (hrWarningListPreference != null) {
          updateHrWarningSummary();
        }
        break;
      case "rest_hrm_warning":
        boolean isRestHrWarning = sharedPreferences.getBoolean(key, false);
        // Writes the new value back to TrackingPrefs so the next onCreate seeds the store with it.
        TrackingPrefs.from(getActivity()).setRestHrmWarning(isRestHrWarning);
        if (isRestHrWarning) {
          getPreferenceScreen().addPreference(restingHrUpperLimitPreference);
          getPreferenceScreen().addPreference(restingHrLowerLimitPreference);
        } else {
          getPreferenceScreen().removePreference(restingHrUpperLimitPreference);
          getPreferenceScreen().removePreference(restingHrLowerLimitPreference);
        }
        break;
      case "fitness_hrm_warning":
        boolean isFitnessHrWarning = sharedPreferences.getBoolean(key, false);
        // Showing or hiding the fitness limit row here follows the same rule onCreate applies when
        // the screen opens.
        TrackingPrefs.from(getActivity()).setFitnessHrmWarning(isFitnessHrWarning);
        if (isFitnessHrWarning) {
          getPreferenceScreen().addPreference(fitnessHrmUpperLimitPreference);
        } else {
          getPreferenceScreen().removePreference(fitnessHrmUpperLimitPreference);
        }
        break;
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The version row may be absent from the XML, hence the null check; the title is formatted
    // with an empty argument and the version name is placed in the summary.
    Preference versionPreference = getPreferenceScreen().findPreference("version");
    if (versionPreference != null) {
      versionPreference.setTitle(getString(R.string.settings_version, ""));
      versionPreference.setSummary(AppInfo2.getVersionName(getActivity()));
    }
    // The warning row is dropped from the root screen once the view exists.
    getPreferenceScreen().removePreference(findPreference("hr_warning"));
  }

  /**
   * Formats the warning list from HeartRateSettings into the summary; callers must make sure
   * hrWarningListPreference is set, as the listener's null check does.
   */
  public void updateHrWarningSummary() {
    String sportName = getResources().getString(R.string.hr_warning_msg,
        HeartRateSettings.getWarningList(getActivity()));
    hrWarningListPreference.setSummary(sportName);
  }

  /**
   * One fixed tag shared by every page-tracker call in this fragment, so start, pause, resume and
   * end are counted for the same page.
   */
  private String getPageTag() {
    return "setting";
  }
}
