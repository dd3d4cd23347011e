/*
 * Loads one day's summary and that day's heart rate records, for the day value given at
 * construction. Each activation queues loadDay on the repository's work handler, where both
 * queries run. Each result is then posted to the repository's main handler before it is set on its
 * LiveData. The summary is posted before the record list is even queried, so observers of
 * dayDetail can be updated before dayRecords.
 */
package com.torsazo.ticwear.heartrate.viewmodel;

import lib.core.health.common.arch.Disposables;
import lib.core.health.common.arch.LiveData;
import lib.core.health.common.arch.MutableLiveData;
import lib.core.health.common.arch.ViewModel;
import lib.core.heart.data.model.DayRecord;
import lib.core.heart.data.model.HeartRateRecord;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;

import java.util.List;

public class DayViewModel extends ViewModel {

  private LiveData<List<HeartRateRecord>> dayRecords = new MutableLiveData<>();
  private LiveData<DayRecord> dayDetail = new MutableLiveData<>();
  private int day;

  public DayViewModel(int day) {
    this.day = day;
  }

  private void setDayDetail(DayRecord summary) {
    dayDetail.setValue(summary);
  }

  private void setDayRecords(List<HeartRateRecord> heartRateRecords) {
    dayRecords.setValue(heartRateRecords);
  }

  @Override protected void onActive(Disposables disposables) {
    // Each call queues a fresh load, so a later activation re-queries the same day rather than
    // reusing earlier results.
    HeartRateRepository.getInstance().getWorkHandler().post(() -> loadDay());
  }

  private void loadDay() {
    DayRecord summary = HeartRateRepository.getInstance().queryDay(day);
    // Handing off the summary before querying the records lets the detail appear without waiting
    // for the second query.
    HeartRateRepository.getInstance().getMainHandler().post(() -> setDayDetail(summary));
    List<HeartRateRecord> heartRateRecords = HeartRateRepository.getInstance().queryDayRecords(day);
    HeartRateRepository.getInstance().getMainHandler().post(() -> setDayRecords(heartRateRecords));
  }

  public LiveData<List<HeartRateRecord>> getDayRecords() {
    return dayRecords;
  }

  public LiveData<DayRecord> getDayDetail() {
    return dayDetail;
  }
}
