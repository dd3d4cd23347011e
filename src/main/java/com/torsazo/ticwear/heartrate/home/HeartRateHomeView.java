/*
 * Fills a heart-rate home screen with today's summary, the day chart, the heart-zone breakdown,
 * the week strip, warning records and an optional hourly detail list. The constructor finds every
 * view, wires the lists and then takes one of two paths. In retail mode it reads today's data
 * straight from HeartRecordStore through loadData, and bindViewModel does nothing. Otherwise it
 * waits for bindViewModel, which computes maxHeartRate from the device profile, checks the
 * body-sensor permission and subscribes each show method to one view-model stream. maxHeartRate
 * and healthDetailEnabled are shared state that the show methods and the subscriptions read.
 */
package com.torsazo.ticwear.heartrate.home;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.shared.base.core.util.AppInfo2;
import lib.core.health.common.arch.Disposables;
import lib.core.health.common.arch.Observables;
import lib.core.health.common.arch.ViewBinder;
import app.util.TimeUtils;
import lib.core.heart.data.model.DayRecord;
import lib.core.heart.data.model.HeartRateRecord;
import lib.core.heart.data.model.HourRecord;
import lib.core.heart.data.model.HourStats;
import lib.core.heart.data.stats.HeartRateStats;
import lib.core.heart.data.stats.HeartRecordStore;
import lib.shared.wear.permission.PermissionUtils;
import shared.core.wear.settings.HeartRateSupport;
import lib.shared.wear.settings.TrackingPrefs;

import com.torsazo.health.common.data.pojo.HeartRateLevel;
import com.torsazo.health.common.data.pojo.HeartRateQuery;
import com.torsazo.health.common.data.pojo.HeartRateRange;
import com.torsazo.heartrate.data.view.HeartLevelPercentBar;
import com.torsazo.heartrate.data.view.HeartSummary;
import com.torsazo.heartrate.data.view.HeartWeekView;
import com.torsazo.heartrate.data.view.TicWatchHeartRateView;
import com.torsazo.ticwear.heartrate.HeartRateActivity;
import com.torsazo.ticwear.heartrate.HelpActivity;
import com.torsazo.ticwear.heartrate.HrWarningDetailActivity;
import com.torsazo.ticwear.heartrate.HrWarningListActivity;
import com.torsazo.ticwear.heartrate.SensorPermissions;
import com.torsazo.ticwear.heartrate.adapter.WarningAdapter;
import com.torsazo.ticwear.heartrate.analytics.Analytics;
import com.torsazo.ticwear.heartrate.notification.HeartRateSettings;
import com.torsazo.ticwear.heartrate.ui.settings.SettingsActivity;
import com.torsazo.ticwear.heartrate.ui.views.HeartHealthDetailView;
import com.torsazo.ticwear.heartrate.viewmodel.HistoryViewModel;
import com.torsazo.wear.heartrate.aw.R;
import com.torsazo.wear.info.DeviceInfo;
import com.torsazo.wear.util.AccountUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Binds itself to a HistoryViewModel. All views are looked up once in the constructor, so the
 * instance belongs to one inflated layout.
 */
public class HeartRateHomeView implements ViewBinder<HistoryViewModel> {

  /**
   * Holds the Observables bindings from bindViewModel. They are cleared at the start of each bind so
   * an earlier view model stops updating these views.
   */
  private final Disposables subscriptions = new Disposables();

  /**
   * Used for strings, drawables, DeviceInfo, settings reads and every screen launch.
   */
  Context context;

  /**
   * Views for the day chart, the max, min and rest values, and the tracking-off notice with its
   * settings button.
   */
  TicWatchHeartRateView heartChart;
  HeartWeekView         weekView;
  TextView              maxValueView;
  TextView              minValueView;
  TextView              restValueView;
  TextView              trackCloseView;
  ImageButton           settingButton;

  /**
   * Views for the heart-zone section, the warning section, the upload info and the settings icon.
   */
  TextView          zoneTitleView;
  View              warningZoneView;
  View              warningNoDataView;
  View              uploadView;
  View              settingIconView;
  RecyclerView      warningList;
  RecyclerView      warningListTodayEmpty;
  Button            warningMoreButton;
  Button            warningMoreTodayButton;
  RecyclerView      heartZonePercentList;
  HeartLevelPercentBar heartZonePercentBar;
  TextView          zoneSettingTitle;
  ImageButton       zoneSettingButton;
  TextView          uploadText;
  TextView          uploadTime;
  TextView          zoneNoDataView;

  /**
   * rootView must contain every id below with the matching widget type, or the casts throw
   * ClassCastException.
   */
  public HeartRateHomeView(View rootView, Context context) {
    this.context = context;

    heartChart = (TicWatchHeartRateView) rootView.findViewById(R.id.heart_chart);
    weekView = (HeartWeekView) rootView.findViewById(R.id.heart_week);
    maxValueView = (TextView) rootView.findViewById(R.id.heart_max_value);
    minValueView = (TextView) rootView.findViewById(R.id.heart_min_value);
    restValueView = (TextView) rootView.findViewById(R.id.heart_rest_value);
    trackCloseView = (TextView) rootView.findViewById(R.id.track_close);
    settingButton = (ImageButton) rootView.findViewById(R.id.setting);

    zoneTitleView = (TextView) rootView.findViewById(R.id.heart_zone_title);
    warningZoneView = rootView.findViewById(R.id.warning_zone);
    warningNoDataView = rootView.findViewById(R.id.warning_today_no_data);
    uploadView = rootView.findViewById(R.id.heart_upload_view);
    settingIconView = rootView.findViewById(R.id.setting_icon);
    warningList = (RecyclerView) rootView.findViewById(R.id.warning_list);
    warningListTodayEmpty = (RecyclerView) rootView.findViewById(R.id.warning_list_today_empty);
    warningMoreButton = (Button) rootView.findViewById(R.id.warning_more);
    warningMoreTodayButton = (Button) rootView.findViewById(R.id.warning_more_today);
    heartZonePercentList = (RecyclerView) rootView.findViewById(R.id.heart_zone_percent);
    heartZonePercentBar = (HeartLevelPercentBar) rootView.findViewById(R.id.heart_zone_percent_bar);
    zoneSettingTitle = (TextView) rootView.findViewById(R.id.heart_zone_setting_title);
    zoneSettingButton = (ImageButton) rootView.findViewById(R.id.heart_zone_setting);
    uploadText = (TextView) rootView.findViewById(R.id.heart_upload_text);
    uploadTime = (TextView) rootView.findViewById(R.id.heart_upload_time);
    zoneNoDataView = (TextView) rootView.findViewById(R.id.heart_zone_no_data);

    levelAdapter = new LevelAdapter(this.context);
    heartZonePercentList.setLayoutManager(new LinearLayoutManager(this.context));
    // One divider instance is added to all three lists, so they share the same line drawable.
    DividerItemDecoration diver = new DividerItemDecoration(this.context,
        DividerItemDecoration.VERTICAL);
    diver.setDrawable(ContextCompat.getDrawable(this.context, R.drawable.diver));
    heartZonePercentList.addItemDecoration(diver);
    heartZonePercentList.setAdapter(levelAdapter);
    heartZonePercentList.setFocusableInTouchMode(false);

    // The same adapter instance backs warningList and warningListTodayEmpty, so one setData call
    // in showWarnings updates both lists.
    warningAdapter = new WarningAdapter(1);
    warningList.setLayoutManager(new LinearLayoutManager(this.context));
    warningList.addItemDecoration(diver);
    warningList.setAdapter(warningAdapter);
    warningList.setFocusable(false);

    warningListTodayEmpty.setLayoutManager(new LinearLayoutManager(context));
    warningListTodayEmpty.addItemDecoration(diver);
    warningListTodayEmpty.setAdapter(warningAdapter);
    warningListTodayEmpty.setFocusable(false);


    healthDetailView = (HeartHealthDetailView) rootView.findViewById(R.id.heart_health_detail_view);
    // heartRateAvailable is read once here. showWarnings returns early when it is false, so the
    // warning views hidden below stay hidden.
    heartRateAvailable = HeartRateSupport.isAvailable();

    // healthDetailEnabled is read only here, before any binding. bindViewModel uses it to decide
    // whether to subscribe to detail records, so a later change in TrackingPrefs needs a new
    // instance.
    updateHealthDetailVisibility();

    if(!heartRateAvailable){
      warningZoneView.setVisibility(View.GONE);
      warningNoDataView.setVisibility(View.GONE);
    }

    // In retail mode data is loaded synchronously now and the settings icon is never wired.
    // Otherwise the icon is shown and data waits for bindViewModel.
    if (HeartRateActivity.retailMode) {
      loadData();
    } else {
      settingIconView.setVisibility(View.VISIBLE);
      settingIconView.setOnClickListener(view -> openSettingsActivity(view));
    }
  }

  /**
   * Null or empty input clears only the detail list, and the chart keeps what it drew before.
   * Otherwise the chart and the detail list receive the same hourly stats.
   */
  private void showHeartRateList(List<HourStats> hourStats) {
    if (hourStats == null || hourStats.size() == 0) {
      healthDetailView.setDataList(null);
      return;
    }
    // The chart gets local midnight of today in millis as its reference time.
    long current = TimeUtils.startOfDay(System.currentTimeMillis()).getTimeInMillis();
    heartChart.setHeartRateData(hourStats, maxHeartRate, current);
    healthDetailView.setDataList(hourStats);
  }

  /**
   * Accepts a null summary. Each missing value shows the heart_invalid string.
   */
  private void showSummary(HeartSummary summary) {
    uploadView.setVisibility(View.VISIBLE);
    String invalid = context.getString(R.string.heart_invalid);
    maxValueView.setText(summary != null && summary.hasMaxRate() ? String.valueOf(summary.maxRate) : invalid);
    // The max and min icons are set only when a value exists, and nothing here removes them. The
    // rest value never gets an icon.
    if (summary != null && summary.hasMaxRate()) {
      maxValueView
          .setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_rate_max, 0, 0, 0);
    }

    minValueView.setText(summary != null && summary.hasMinRate() ? String.valueOf(summary.minRate) : invalid);
    if (summary != null && summary.hasMinRate()) {
      minValueView
          .setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_rate_min, 0, 0, 0);
    }
    restValueView.setText(summary != null && summary.hasRestRate() ? String.valueOf(summary.restRate) : invalid);

    heartChart.setSummary(summary);

    // A non-positive uploadTime counts as no upload, so both the label and the time are hidden.
    // Otherwise the time is shown as four-digit year, month and day separated by dots, then
    // 24-hour time with seconds.
    if (summary != null && summary.uploadTime > 0) {
      uploadText.setVisibility(View.VISIBLE);
      uploadTime.setVisibility(View.VISIBLE);
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(summary.uploadTime);
      SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
      String text = format.format(calendar.getTime());
      uploadTime.setText(text);
    } else {
      uploadText.setVisibility(View.GONE);
      uploadTime.setVisibility(View.GONE);
    }
  }

  /**
   * Exactly one of warningZoneView and warningNoDataView is visible after this. The adapter still
   * receives the list even when it is null or empty.
   */
  private void showWarnings(List<DayRecord> dayRecords) {
    if(!heartRateAvailable){
      return;
    }
    if (dayRecords == null || dayRecords.size() == 0) {
      warningZoneView.setVisibility(View.GONE);
      warningNoDataView.setVisibility(View.VISIBLE);
    } else {
      warningZoneView.setVisibility(View.VISIBLE);
      warningNoDataView.setVisibility(View.GONE);
    }

    // The click listeners are set again on each emission. Later assignments simply replace earlier
    // ones.
    warningAdapter.setData(dayRecords, dayRecord -> openWarningDetail(dayRecord));
    warningMoreButton.setOnClickListener(view -> openWarningList(view));
    warningMoreTodayButton.setOnClickListener(view -> openWarningListMore(view));
  }

  /**
   * Toggles between the zone percent bar plus list and a setting title plus button. In the no-data
   * case, that button leads to login through showZones.
   */
  private void showZoneContent(boolean show) {
    if (show) {
      heartZonePercentBar.setVisibility(View.VISIBLE);
      heartZonePercentList.setVisibility(View.VISIBLE);
      zoneSettingTitle.setVisibility(View.GONE);
      zoneSettingButton.setVisibility(View.GONE);
    } else {
      heartZonePercentBar.setVisibility(View.GONE);
      heartZonePercentList.setVisibility(View.GONE);
      zoneSettingTitle.setVisibility(View.VISIBLE);
      zoneSettingButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * hourRecords must not be null, because the loop dereferences it. The bar receives every record,
   * but the list receives only records with positive duration. For example, durations of 0, 30 and
   * 90 minutes produce a list of two rows.
   */
  private void showZones(List<HourRecord> hourRecords) {
    zoneNoDataView.setVisibility(View.GONE);

    // The second argument is true when the device reports heart-rate support or the app is in
    // retail mode.
    heartZonePercentBar.setLevels(
        hourRecords,
        (DeviceInfo.get(context).isHeartRateSupported() || HeartRateActivity.retailMode)
    );

    zoneTitleView.setOnClickListener(view -> openZoneHelp(view));
    zoneSettingButton.setOnClickListener(view -> openLogin(view));
    List<HourRecord> validItems = new ArrayList<>();
    for (HourRecord hourRecord : hourRecords) {
      if (hourRecord.durationMillis <= 0) {
        continue;
      }
      validItems.add(hourRecord);
    }
    levelAdapter.setItems(validItems);
  }

  private void showHeartChart(List<HeartRateRecord> heartRateRecords) {
    // Tracking counts as enabled when the heart-rate setting is on or in retail mode. Only when it
    // is off are the notice and the settings button shown.
    boolean heartRateEnabled = (HeartRateSettings.isHeartRateEnabled(context)
        || HeartRateActivity.retailMode);
    heartChart.setHeartTrackingBackground(/*Enabled=*/heartRateEnabled);
    heartChart.setAnimate(true);

    // As in showHeartRateList, data points are placed against today's local midnight and scaled
    // with maxHeartRate.
    long currentTime = TimeUtils.startOfDay(System.currentTimeMillis()).getTimeInMillis();
    heartChart.setDataPoints(heartRateRecords, maxHeartRate, currentTime);
    trackCloseView.setVisibility(heartRateEnabled ? View.GONE : View.VISIBLE);
    settingButton.setVisibility(heartRateEnabled ? View.GONE : View.VISIBLE);
    settingButton
        .setOnClickListener(view -> openHeartSettingsFromChart(view));
  }

  private void showWeek(List<HeartWeekView.DayHeartRate> dayHeartRates) {
    weekView.setData(dayHeartRates, maxHeartRate);
  }

  /**
   * Set in bindViewModel from HeartRateQuery, with the fallback given there. The chart, the hourly
   * list and the week view read it, so it holds its default of 0 until a bind sets it.
   */
  int maxHeartRate;

  /**
   * The retail-mode path, run from the constructor. It shows the zone content unconditionally and
   * pulls every data set from HeartRecordStore instead of a view model.
   */
  private void loadData() {
    showZoneContent(true);
    long nowMillis = System.currentTimeMillis();
    long currentTime = TimeUtils.startOfDay(nowMillis).getTimeInMillis();

    // Records are fetched for the current instant, not for midnight.
    List<HeartRateRecord> heartRateRecords = HeartRecordStore.getHeartRecords(nowMillis);
    List<HeartRateRange> heartRateRanges = new ArrayList<>();
    // A single range covers today, from midnight to midnight plus 86,400,000 ms. The summary is
    // built from the records that fall in it.
    heartRateRanges.add(new HeartRateRange(currentTime, currentTime + TimeUnit.DAYS.toMillis
        (1L)));
    HeartSummary summary = HeartRateStats.buildSummary(heartRateRecords, heartRateRanges);

    showSummary(summary);
    showZones(HeartRecordStore.getHourRecords());
    showHeartChart(heartRateRecords);
    showWeek(HeartRecordStore.getWeekHeartRates());
  }

  /**
   * Shown when the body-sensor permission is missing. It shows the zone no-data text, hides the
   * upload info and sets the chart's tracking background. No data streams are subscribed in this
   * state.
   */
  private void showNoLoginState() {
    boolean heartRateEnabled = HeartRateSettings.isHeartRateEnabled(context) || HeartRateActivity.retailMode;
    trackCloseView.setVisibility(heartRateEnabled ? View.GONE : View.VISIBLE);
    settingButton.setVisibility(heartRateEnabled ? View.GONE : View.VISIBLE);
    settingButton
        .setOnClickListener(view -> openHeartSettings(view));
    zoneNoDataView.setVisibility(View.VISIBLE);
    uploadView.setVisibility(View.GONE);
    heartChart.setBgTracking(/*Enabled=*/heartRateEnabled);
  }

  private boolean healthDetailEnabled;

  /**
   * Reads the preference through AppInfo2's context, not the context field.
   */
  private void updateHealthDetailVisibility() {
    healthDetailEnabled = TrackingPrefs.of(AppInfo2.getContext()).isEnabled();
    if (healthDetailEnabled) {
      healthDetailView.setVisibility(View.VISIBLE);
    } else {
      healthDetailView.setVisibility(View.GONE);
    }
  }

  /**
   * Sends a home/setting analytics event, then launches the heart settings action by its string
   * name. Its behavior matches openHeartSettingsFromChart.
   */
  private void openHeartSettings(View view) {
    Analytics.getInstance().builder().event()
        .page("home")
        .element("setting")
        .send();
    shared.core.base.util.app.launch.IntentLauncher.launch(context, "com.torsazo.heart.SETTINGS");
  }

  /**
   * Explicit intent to the in-app SettingsActivity. It is wired only when not in retail mode.
   */
  private void openSettingsActivity(View view) {
    Intent intent = new Intent(context, SettingsActivity.class);
    context.startActivity(intent);
  }

  /**
   * The detail screen is chosen by the record's warningId.
   */
  private void openWarningDetail(DayRecord dayRecord) {
    HrWarningDetailActivity.startWithWarningId(context, dayRecord.warningId);
  }

  /**
   * Both more buttons open the same warning list screen.
   */
  private void openWarningList(View view) {
    HrWarningListActivity.launch(context);
  }

  private void openWarningListMore(View view) {
    HrWarningListActivity.launch(context);
  }

  private void openZoneHelp(View view) {
    Analytics.getInstance().builder().event()
        .page("home")
        .element("zone")
        .send();
    HelpActivity.startHrAbout(context);
  }

  /**
   * Does nothing when an account is already logged in. Otherwise it logs a home/login event before
   * starting login.
   */
  private void openLogin(View view) {
    if (!AccountUtils.isLoggedIn(context)) {
      Analytics.getInstance().builder().event()
          .page("home")
          .element("login")
          .send();
      AccountUtils.startLogin(context, true, 1001);
    }
  }

  /**
   * Used by the chart's settings button set in showHeartChart, while showNoLoginState wires
   * openHeartSettings instead.
   */
  private void openHeartSettingsFromChart(View view) {
    Analytics.getInstance().builder().event()
        .page("home")
        .element("setting")
        .send();
    shared.core.base.util.app.launch.IntentLauncher.launch(context, "com.torsazo.heart.SETTINGS");
  }

  /**
   * Created in the constructor. The level adapter feeds heartZonePercentList, and the warning
   * adapter is shared by both warning lists.
   */
  LevelAdapter levelAdapter;
  WarningAdapter warningAdapter;
  boolean heartRateAvailable;

  HeartHealthDetailView healthDetailView;

  /**
   * items stays null until the first setItems, and getItemCount reports 0 meanwhile. setItems
   * keeps the given list itself and redraws every row.
   */
  class LevelAdapter extends RecyclerView.Adapter<LevelViewHolder> {

    private Context context;

    List<HourRecord> items;

    public LevelAdapter(Context context) {
      this.context = context;
    }

    @Override
    public void onBindViewHolder(LevelViewHolder viewHolder, int position) {
      viewHolder.bind(items.get(position));
    }

    @Override
    public LevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(this.context);
      View itemView = inflater.inflate(R.layout.heart_level_item, parent, false);
      return new LevelViewHolder(this.context, itemView);
    }

    public void setItems(List<HourRecord> items) {
      this.items = items;
      notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
      return items == null ? 0 : items.size();
    }
  }

  class LevelViewHolder extends RecyclerView.ViewHolder {

    private TextView nameView;
    private TextView rangeView;
    private TextView durationView;

    public LevelViewHolder(Context context, View itemView) {
      super(itemView);
      HeartRateHomeView.this.context = context;
      this.nameView = (TextView) itemView.findViewById(R.id.heart_level_name);
      this.rangeView = (TextView) itemView.findViewById(R.id.heart_level_range);
      this.durationView = (TextView) itemView.findViewById(R.id.heart_level_during);
    }

    /**
     * Negative input is clamped to 0. Hours are truncated and the minutes left over follow. For
     * example, 5,400,000 ms gives 1 hour and 90 total minutes, so the text is 1h30 min; 2,700,000
     * ms gives 45 min, and 0 gives 0 min. Locale.US keeps the digits ASCII.
     */
    private String formatDuration(long durationMills) {
      if (durationMills <= 0) {
        durationMills = 0;
      }
      int hours = (int) TimeUnit.MILLISECONDS.toHours(durationMills);
      int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(durationMills);
      if (hours > 0) {
        int remainingMinutes = minutes - hours * 60;
        return String.format(Locale.US, "%dh%d min", hours, remainingMinutes);
      } else {
        return String.format(Locale.US, "%d min", minutes);
      }
    }

    /**
     * The name's color and text both come from HeartRateLevel for the record's level. The range
     * line fills the heart_range format with minRate, maxRate and the unit string.
     */
    public void bind(HourRecord hourRecord) {
      HeartRateLevel level = hourRecord.level;
      this.nameView
          .setTextColor(this.nameView.getResources().getColor(HeartRateLevel.getHeartRateColor
              (level)));
      this.nameView.setText(this.nameView.getResources().getString(HeartRateLevel
          .getHeartRateString(level)));
      this.rangeView.setText(
          this.rangeView.getResources()
              .getString(R.string.heart_range,
                  hourRecord.minRate,
                  hourRecord.maxRate,
                  this.rangeView.getResources().getString(R.string.heart_unit)));
      this.durationView.setText(formatDuration(hourRecord.durationMillis));
    }
  }


  /**
   * In retail mode it returns before clearing, so nothing is ever subscribed. For a null model,
   * the earlier subscriptions are cleared and the views keep their last content.
   */
  @Override
  public void bindViewModel(HistoryViewModel viewModel) {
    if (HeartRateActivity.retailMode) {
      return;
    }
    // Clearing first means a rebind without permission, or to a null model, also stops the
    // previous model from updating these views.
    subscriptions.clear();
    if (viewModel == null) {
      return;
    }
    DeviceInfo deviceInfo = DeviceInfo.get(context);
    // The maximum heart rate is derived from the device's stored age, gender, height and weight.
    HeartRateQuery hrQuery = HeartRateQuery.create(
            deviceInfo.getAge(),
            deviceInfo.getGender(),
            deviceInfo.getHeight(),
            deviceInfo.getWeight()
    );
    maxHeartRate = hrQuery.maxHeartRate;
    // Fall back to 25 when no positive value can be computed
    maxHeartRate = maxHeartRate > 0 ? maxHeartRate : 25;

    // Zone content is shown only on devices that report heart-rate support. Otherwise the setting
    // prompt appears.
    showZoneContent(deviceInfo.isHeartRateSupported());
    // Without BODY_SENSORS, no stream is observed and refreshIfNeeded is not called.
    if (!PermissionUtils.hasPermission(context, SensorPermissions.BODY_SENSORS_PERMISSION)) {
      showNoLoginState();
      return;
    }

    // Each stream drives one show method. The day records feed the chart, and the heart-range
    // records feed the warnings.
    subscriptions.add(Observables.observe(viewModel.getSummary(), summary -> showSummary(summary)));
    subscriptions.add(Observables.observe(viewModel.getDayRecords(), records -> showHeartChart(records)));
    subscriptions.add(Observables.observe(viewModel.getHourly(), records -> showZones(records)));
    subscriptions.add(Observables.observe(viewModel.getWeekViews(), rates -> showWeek(rates)));
    subscriptions.add(Observables.observe(viewModel.getHeartRangeRecords(), records -> showWarnings(records)));

    // Detail records are subscribed only when tracking was enabled at construction, matching the
    // detail view's visibility.
    if (healthDetailEnabled) {
      subscriptions
          .add(Observables.observe(viewModel.getDetailRecords(), stats -> showHeartRateList(stats)));
    }

    // Called after every subscription is registered, so whatever the refresh emits reaches the
    // views.
    viewModel.refreshIfNeeded();

  }

  /**
   * Returns the detail view even when it is hidden.
   */
  public View getHealthDetailView() {
    return healthDetailView;
  }
}
