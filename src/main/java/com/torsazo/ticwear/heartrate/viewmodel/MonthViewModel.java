/*
 * Loads per-day heart rate records for a month view, covering the last 30 days plus today up to
 * now. Each activation queues loadMonth on the repository's work handler, and the result is posted
 * to the main handler before it is set on monthRecords.
 */
package com.torsazo.ticwear.heartrate.viewmodel;

import android.content.Context;

import app.util.TimeUtils;
import lib.core.health.common.arch.Disposables;
import lib.core.health.common.arch.LiveData;
import lib.core.health.common.arch.MutableLiveData;
import lib.core.health.common.arch.ViewModel;
import lib.core.heart.data.model.DayRecord;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MonthViewModel extends ViewModel {

  private LiveData<List<DayRecord>> monthRecords = new MutableLiveData<>();

  private Context context;

  public MonthViewModel(Context context) {
    this.context = context;
  }

  private void setMonthRecords(List<DayRecord> dayRecords) {
    monthRecords.setValue(dayRecords);
  }

  @Override protected void onActive(Disposables disposables) {
    // Each call queues a fresh load, so a later activation re-queries the whole window.
    HeartRateRepository.getInstance().getWorkHandler().post(() -> loadMonth());
  }

  private void loadMonth() {
    long currentTimeMillis = System.currentTimeMillis();
    // The window starts at midnight 30 days before today; if today began at T, the query runs from
    // T-30d to now, so it spans 30 full days plus the part of today so far.
    long monthStartMillis =
        TimeUtils.startOfDay(currentTimeMillis).getTimeInMillis() - TimeUnit.DAYS.toMillis(30);
    List<DayRecord> heartRates = HeartRateRepository.getInstance().queryDays(monthStartMillis,
        currentTimeMillis);
    // Only the finished list crosses to the main handler, so monthRecords is always set there.
    HeartRateRepository.getInstance().getMainHandler().post(() -> setMonthRecords(heartRates));
  }

  public LiveData<List<DayRecord>> getMonthRecords() {
    return monthRecords;
  }
}
