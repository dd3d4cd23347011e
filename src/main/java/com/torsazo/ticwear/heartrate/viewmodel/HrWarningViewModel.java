/*
 * While active, registers a flow callback on the health data service and then starts the sensor.
 * It adds one disposable that undoes both when the view model goes inactive. Each activation
 * builds a new flow, so no subscription outlives its activation.
 */
package com.torsazo.ticwear.heartrate.viewmodel;

import android.content.Context;

import lib.common.wear.app.mvvm.BaseViewModel;
import lib.core.health.common.arch.Command;
import lib.core.health.common.arch.Disposables;
import lib.core.health.common.arch.LiveData;
import lib.core.health.common.arch.MutableLiveData;

import com.torsazo.health.common.data.flow.DataFlow;
import com.torsazo.health.common.data.flow.FlowCallback;
import com.torsazo.health.common.data.flow.FlowEvent;
import com.torsazo.health.common.data.pojo.HeartRateSample;
import com.torsazo.health.common.hds.HdsService;

/**
 * Live heart-rate samples while active, delivered on the main thread.
 */
public class HrWarningViewModel extends BaseViewModel {

    private final LiveData<HeartRateSample> samples = new MutableLiveData<>();
    private final Context context;

    public HrWarningViewModel(Context context) {
        this.context = context;
    }

    @Override protected void onActive(Disposables disposables) {
        HdsService heartSensor = HdsService.getInstance(context);
        // The callback is registered before start is called, so it is in place when the sensor
        // begins.
        DataFlow<HeartRateSample> flow = DataFlow.subscribe(heartSensor, new FlowCallback<HeartRateSample>() {
            @Override public void onNext(FlowEvent<HeartRateSample> sender, HeartRateSample data) {
                // Each sample replaces the previous value, so observers see only the latest one.
                samples.setValue(data);
            }

            // Errors are dropped; samples keeps its last value and nothing tells observers.
            @Override public void onError(FlowEvent<HeartRateSample> sender, Throwable error) {
            }
        });
        heartSensor.start();
        // On dispose the flow is cleared first, so no sample is delivered while the sensor is
        // stopping.
        disposables.add(Command.of(() -> {
            flow.clear();
            heartSensor.stop();
        }));
    }

    public LiveData<HeartRateSample> getSamples() {
        return samples;
    }
}
