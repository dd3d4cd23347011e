/*
 * On each activation, reads the warnings on the repository's work thread and posts the list to the
 * main thread, where observers receive it.
 */
package com.torsazo.ticwear.heartrate.viewmodel;

import android.content.Context;

import app.util.TimeUtils;
import lib.common.health.data.model.HeartRateWarning;
import lib.common.wear.app.mvvm.BaseViewModel;
import lib.core.health.common.arch.Disposables;
import lib.core.health.common.arch.LiveData;
import lib.core.health.common.arch.MutableLiveData;

import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The warnings stored since local midnight 30 days ago, newest first. The list is never null.
 */
public class HrWarningListViewModel extends BaseViewModel {

    private final LiveData<List<HeartRateWarning>> warnings = new MutableLiveData<>();

    /**
     * The context is not used.
     */
    public HrWarningListViewModel(Context context) {
    }

    @Override protected void onActive(Disposables disposables) {
        HeartRateRepository.getInstance().getWorkHandler().post(() -> load());
    }

    private void load() {
        long now = System.currentTimeMillis();
        // Counts back from today's midnight, not from now. At 15:00 on a given day the window
        // opens at 00:00 thirty days earlier, so it covers thirty full days plus today so far.
        long monthAgo = TimeUtils.startOfDayMillis(now) - TimeUnit.DAYS.toMillis(30);
        // The repository returns an empty list rather than null when nothing matches.
        List<HeartRateWarning> list = HeartRateRepository.getInstance().queryWarnings(monthAgo, now);
        HeartRateRepository.getInstance().getMainHandler().post(() -> warnings.setValue(list));
    }

    public LiveData<List<HeartRateWarning>> getWarnings() {
        return warnings;
    }
}
