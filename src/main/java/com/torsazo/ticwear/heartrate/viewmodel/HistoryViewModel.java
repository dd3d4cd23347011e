/*
 * Feeds a heart rate history screen from repository queries. Each activation subscribes to day
 * stats changes, which rebuild today's pulse range records on the work handler, and queues
 * loadHistory on the background handler. loadHistory runs every query off the main handler and
 * posts each result separately to the main handler: today's summary and records, today's day
 * records, the hourly records, seven days of week views and the hourly stats. dataLoaded becomes
 * true only when the week views are set, and refreshIfNeeded reloads only then, so no second load
 * is queued while one is still pending.
 */
package com.torsazo.ticwear.heartrate.viewmodel;

import android.content.Context;
import android.util.SparseArray;

import app.util.TimeUtils;
import lib.core.health.common.arch.Disposables;
import lib.core.health.common.arch.LiveData;
import lib.core.health.common.arch.MutableLiveData;
import lib.core.health.common.arch.ViewModel;
import lib.core.health.stats.data.day.DayStats;
import lib.core.heart.data.model.DayRecord;
import lib.core.heart.data.model.HeartRateRecord;
import lib.core.heart.data.model.HourRecord;
import lib.core.heart.data.model.HourStats;
import lib.core.heart.data.model.RangeRecord;
import lib.core.heart.data.stats.HeartRateStats;
import lib.shared.base.core.util.Logger;
import com.torsazo.health.common.data.pojo.HeartRateQuery;
import com.torsazo.health.common.data.pojo.HeartRateRange;
import com.torsazo.heartrate.data.view.HeartSummary;
import com.torsazo.heartrate.data.view.HeartWeekView;
import com.torsazo.ticwear.heartrate.repository.AppExecutors;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;
import com.torsazo.wear.info.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryViewModel extends ViewModel {

  private LiveData<HeartSummary> summary = new MutableLiveData<>();
  private LiveData<List<HourRecord>> hourly = new MutableLiveData<>();
  private LiveData<List<HeartWeekView.DayHeartRate>> weekViews = new MutableLiveData<>();
  private LiveData<List<HeartRateRecord>> dayRecords = new MutableLiveData<>();
  private LiveData<List<RangeRecord>> pulseRecords = new MutableLiveData<>();
  private LiveData<List<DayRecord>> heartRangeRecords = new MutableLiveData<>();
  private LiveData<List<HourStats>> detailRecords = new MutableLiveData<>();

  private Context context;
  private boolean dataLoaded;

  public HistoryViewModel(Context context) {
    this.context = context;
  }

  @Override protected void onActive(Disposables disposables) {
    // Day stats changes only drive pulseRecords; every other LiveData here is filled by
    // requestRefresh on the following line.
    disposables.add(HeartRateRepository.getInstance().observeDays((liveData, dayStatsSparseArray) -> onDaysChanged(liveData, dayStatsSparseArray)));
    requestRefresh();
  }

  private void onDaysChanged(LiveData liveData, SparseArray<DayStats> dayStatsSparseArray) {
    applyDays(dayStatsSparseArray);
  }

  private void applyDays(SparseArray<DayStats> dayStatsSparseArray) {
    Logger.debugFormat(TAG, "onDaysChanged %s", dayStatsSparseArray.size());
    // Today's key is the start of the current day in seconds, so any moment today looks up the
    // same entry in the sparse array.
    int startOfDaySeconds =
        TimeUtils.startOfDaySeconds((int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));

    // When no stats exist for today, an empty DayStats for today's start is used, so loadDay
    // always receives a non-null value.
    DayStats today = (dayStatsSparseArray.get(startOfDaySeconds) != null) ?
        dayStatsSparseArray.get(startOfDaySeconds) :
        new DayStats(startOfDaySeconds);
    HeartRateRepository.getInstance().getWorkHandler().post(() -> loadDay(today));
  }

  private void requestRefresh() {
    // Cleared before queuing so that refreshIfNeeded ignores calls until this load has set the
    // week views.
    dataLoaded = false;
    AppExecutors.getInstance().getBackgroundHandler().post(() -> loadHistory());
  }

  private List<List<HeartRateRecord>> buildWeekHeartRates(long currentTimeMillis) {
    List<List<HeartRateRecord>> previousWeekHeartRates = new ArrayList<>();
    // The first window starts at midnight seven days ago; if today begins at T, the windows are
    // [T-7d, T-6d) through [T-1d, T), giving seven lists, oldest first, with today excluded.
    long lastWeekFirstDay =
        TimeUtils.startOfDay(currentTimeMillis).getTimeInMillis() - TimeUnit.DAYS.toMillis(7);
    for (int i = 0; i < 7; i++) {
      previousWeekHeartRates.add(
          HeartRateRepository.getInstance().queryHeartRates(lastWeekFirstDay, lastWeekFirstDay + TimeUnit.DAYS.toMillis(1)));
      lastWeekFirstDay += TimeUnit.DAYS.toMillis(1);
    }
    return previousWeekHeartRates;
  }

  private List<List<HeartRateRange>> buildWeekPulseStats(long currentTimeMillis) {
    List<List<HeartRateRange>> previousWeekHeartRates = new ArrayList<>();
    // Uses the same seven one-day windows as buildWeekHeartRates, so index i in both lists is the
    // same day when buildWeek pairs them.
    long lastWeekFirstDay =
        TimeUtils.startOfDay(currentTimeMillis).getTimeInMillis() - TimeUnit.DAYS.toMillis(7);
    for (int i = 0; i < 7; i++) {
      previousWeekHeartRates.add(
          HeartRateRepository.getInstance().queryRanges(lastWeekFirstDay, lastWeekFirstDay + TimeUnit.DAYS.toMillis(1)));
      lastWeekFirstDay += TimeUnit.DAYS.toMillis(1);
    }
    return previousWeekHeartRates;
  }

  private void setPulseRecords(List<RangeRecord> rangeRecords) {
    pulseRecords.setValue(rangeRecords);
  }

  private void loadDay(DayStats today) {
    // The ranges are built on the work handler and only the finished list is posted to the main
    // handler.
    List<RangeRecord> collections = HeartRateStats.buildRanges(today);
    HeartRateRepository.getInstance().getMainHandler().post(() -> setPulseRecords(collections));
  }

  private void setSummary(HeartSummary heartSummary, List<HeartRateRecord> heartRates) {
    summary.setValue(heartSummary);
    dayRecords.setValue(heartRates);
  }

  private void setHeartRangeRecords(List<DayRecord> dayRecords) {
    heartRangeRecords.setValue(dayRecords);
  }

  private void setHourly(List<HourRecord> hourRecords) {
    hourly.setValue(hourRecords);
  }

  private void setWeekViews(List<HeartWeekView.DayHeartRate> dayHeartRates) {
    weekViews.setValue(dayHeartRates);
    // Week views are posted after summary, day records and hourly records but before detail
    // records, so this flag marks that most of a load has been delivered.
    dataLoaded = true;
  }

  private void setDetailRecords(List<HourStats> dayRecords) {
    detailRecords.setValue(dayRecords);
  }

  public void refreshIfNeeded() {
    // Does nothing before the first load has delivered week views, or while a requested refresh
    // has not yet delivered them.
    if (dataLoaded) {
      requestRefresh();
    }
  }

  private void loadHistory() {
    DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
    HeartRateQuery standard =
        HeartRateQuery.create(deviceInfo.getAge(), deviceInfo.getGender(), deviceInfo.getHeight(), deviceInfo.getWeight());
    // Only maxHeartRate is taken from the profile-based query, as the threshold passed to
    // buildHourly.
    int maxHeartRate = standard.maxHeartRate;
    if (maxHeartRate <= 0) {
      // fallback threshold when none is given
      maxHeartRate = 25;
    }

    // A single timestamp gives every query in this load the same day boundary and end time,
    // including the week windows.
    long currentTimeMillis = System.currentTimeMillis();
    long startOfCurrentDayMillis =
        TimeUtils.startOfDay(currentTimeMillis).getTimeInMillis();
    List<HeartRateRecord> records = HeartRateRepository.getInstance().queryHeartRates(startOfCurrentDayMillis,
        currentTimeMillis);
    HeartSummary single = HeartRateStats.buildSummary(records,
        HeartRateRepository.getInstance().queryRanges(startOfCurrentDayMillis, currentTimeMillis));

    // Upload time is attached before posting, so observers of the summary never see it unset.
    single.uploadTime = HeartRateRepository.getInstance().getUploadTime();
    HeartRateRepository.getInstance().getMainHandler().post(() -> setSummary(single, records));

    List<DayRecord> rangeRecords = HeartRateRepository.getInstance().queryDays(startOfCurrentDayMillis,
        currentTimeMillis);
    HeartRateRepository.getInstance().getMainHandler().post(() -> setHeartRangeRecords(rangeRecords));

    // Built from the same records list that was just posted with the summary, so the hourly view
    // matches it.
    List<HourRecord> hourlyRecords = HeartRateStats.buildHourly(records, maxHeartRate);
    HeartRateRepository.getInstance().getMainHandler().post(() -> setHourly(hourlyRecords));

    // 7 days
    List<List<HeartRateRecord>> previousWeekHeartRates = buildWeekHeartRates(currentTimeMillis);
    List<List<HeartRateRange>> previousWeekHeartRanges = buildWeekPulseStats(currentTimeMillis);
    List<HeartWeekView.DayHeartRate> dayWeekHeartRates =
        HeartRateStats.buildWeek(previousWeekHeartRates, previousWeekHeartRanges);
    // Setting week views also sets dataLoaded, which is what re-enables refreshIfNeeded.
    HeartRateRepository.getInstance().getMainHandler().post(() -> setWeekViews(dayWeekHeartRates));

    List<HourStats> hourStatses = HeartRateRepository.getInstance().queryHourStats(startOfCurrentDayMillis,
        currentTimeMillis);
    // Posted last, so detail records can still change after dataLoaded has become true.
    HeartRateRepository.getInstance().getMainHandler().post(() -> setDetailRecords(hourStatses));
  }

  public LiveData<List<HourStats>> getDetailRecords() {
    return detailRecords;
  }

  public LiveData<List<DayRecord>> getHeartRangeRecords() {
    return heartRangeRecords;
  }

  public LiveData<List<HeartRateRecord>> getDayRecords() {
    return dayRecords;
  }

  public LiveData<List<HourRecord>> getHourly() {
    return hourly;
  }

  public LiveData<HeartSummary> getSummary() {
    return summary;
  }

  public LiveData<List<HeartWeekView.DayHeartRate>> getWeekViews() {
    return weekViews;
  }

  private static final String TAG = "hr.HistoryVM";
}
