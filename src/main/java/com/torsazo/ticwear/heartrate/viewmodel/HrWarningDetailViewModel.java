/*
 * On each activation, looks up the warning by id on the repository's work thread. It then reads
 * the heart-rate records between the warning's start and end times. Each result is posted to the
 * main thread as soon as it is ready, so the warning reaches observers before the rates are
 * queried.
 */
package com.torsazo.ticwear.heartrate.viewmodel;

import lib.common.health.data.model.HeartRateWarning;
import lib.common.wear.app.mvvm.BaseViewModel;
import lib.core.health.common.arch.Disposables;
import lib.core.health.common.arch.LiveData;
import lib.core.health.common.arch.MutableLiveData;
import lib.core.heart.data.model.HeartRateRecord;

import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;

import java.util.List;

/**
 * One stored warning and the heart rates over its span. An unknown id sets neither.
 */
public class HrWarningDetailViewModel extends BaseViewModel {

    private final LiveData<HeartRateWarning> warning = new MutableLiveData<>();
    private final LiveData<List<HeartRateRecord>> rates = new MutableLiveData<>();
    private final int warningId;

    public HrWarningDetailViewModel(int warningId) {
        this.warningId = warningId;
    }

    @Override protected void onActive(Disposables disposables) {
        // Every activation posts a new load, so returning to the screen rereads both values.
        HeartRateRepository.getInstance().getWorkHandler().post(() -> load());
    }

    private void load() {
        HeartRateRepository repository = HeartRateRepository.getInstance();
        HeartRateWarning found = repository.queryWarning(warningId);
        // An unknown id leaves both values as they were, so observers get no callback.
        if (found == null) {
            return;
        }
        repository.getMainHandler().post(() -> warning.setValue(found));
        // found.startTime and found.endTime bound the query inclusively, and the records come back
        // in ascending time order.
        List<HeartRateRecord> records = repository.queryHeartRates(found.startTime, found.endTime);
        repository.getMainHandler().post(() -> rates.setValue(records));
    }

    public LiveData<HeartRateWarning> getWarning() {
        return warning;
    }

    public LiveData<List<HeartRateRecord>> getRates() {
        return rates;
    }
}
