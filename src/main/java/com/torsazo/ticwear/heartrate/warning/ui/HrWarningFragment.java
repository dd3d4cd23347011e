/*
 * Runs the live warning screen that appears while a heart-rate limit is exceeded. createViewModel
 * reads the limit type, warning window, sample count, sum and value from the arguments, looks up
 * the limit, posts a notification and subscribes to live samples. Each sample goes through
 * checkLimit, which either posts a finish once the rate is back within the limit or extends the
 * window and the rest-mode totals; the sample or the rest average is then displayed. onCreate
 * starts a vibration, an off-body watcher and a finish-broadcast receiver. onDestroy releases them
 * and records the warning window if it is non-empty. onViewCreated reads isRestMode, limitValue
 * and currentValue, which createViewModel fills in.
 */
package com.torsazo.ticwear.heartrate.warning.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import shared.core.android.base.util.MainHandler;
import lib.common.wear.app.data.state.BooleanStateFlow;
import lib.common.wear.app.data.state.ValueFlow;
import lib.common.wear.app.mvvm.BaseViewModel;
import lib.core.health.common.arch.Disposables;
import lib.core.health.common.arch.Observables;
import lib.common.wear.app.mvvm.ViewModelFragment;
import lib.common.wear.app.mvvm.ViewModelObserver;
import lib.common.wear.app.util.DeviceUtils;

import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.health.common.data.pojo.HeartRateSample;
import com.torsazo.ticwear.heartrate.data.HeartRateManager;
import com.torsazo.ticwear.heartrate.notification.WarningNotifier;
import com.torsazo.ticwear.heartrate.viewmodel.HrWarningViewModel;
import com.torsazo.wear.heartrate.aw.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HrWarningFragment extends ViewModelFragment implements ViewModelObserver<HrWarningViewModel> {
    /**
     * No delay, 500 ms on, 100 ms off; passing repeat index 0 to vibrate loops the pattern.
     */
    private static final long[] vibratePattern = new long[]{
            0, 500, 100
    };

    TextView valueView;
    TextView descriptionView;

    TextView avgView;
    /**
     * The limit in force at startTime, compared against every live sample.
     */
    int limitValue;
    int currentValue;
    long startTime;
    /**
     * Used only in fitness mode, to take the first sample's time as the record start.
     */
    private boolean hasFirstValue;
    /**
     * A value of 0 means no warning is recorded in onDestroy.
     */
    private long recordStartTime;
    /**
     * Moved forward by each sample that is still beyond the limit.
     */
    private long endTime;
    private boolean isRestMode;
    private int limitType;
    /**
     * Together with sum, this comes from the arguments and grows with each rest-mode sample beyond
     * the limit; their quotient is the displayed average.
     */
    int sampleCount;
    int sum;
    private Vibrator vibrator;
    private DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Stays null on unsupported devices, so every use checks for null.
     */
    ValueFlow<Boolean> finishWatcher;
    private final Disposables subscriptions = new Disposables();

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1. Only a broadcast carrying this warning's start time closes
            // the screen, and broadcasts for other warnings are ignored.
            long startTime = intent.getLongExtra("start_time", -1);
            if (HrWarningFragment.this.startTime == startTime) {
                finishActivity();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hr_warning, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        valueView = (TextView) view.findViewById(R.id.value);
        descriptionView = (TextView) view.findViewById(R.id.description);
        avgView = (TextView) view.findViewById(R.id.avg);
        // The average view is made visible only for rest warnings.
        if (isRestMode) {
            avgView.setVisibility(View.VISIBLE);
        }
        showDescription();
        showValue(currentValue);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vibrator = (Vibrator) getContext().getSystemService(getContext().VIBRATOR_SERVICE);
        // The looping vibration is ended by the stopVibration post after 5000 ms, or earlier by
        // the cancel in onDestroy.
        vibrator.vibrate(vibratePattern, 0);
        MainHandler.get().postDelayed(this::stopVibration, 5000);
        if (DeviceUtils.isSupported(getContext())) {
            // When the watched state turns true (off body), the screen closes.
            finishWatcher = new BooleanStateFlow(getContext()) {
                @Override
                protected void onStateChanged(boolean offBody) {
                    if (offBody) {
                        finishActivity();
                    }
                }
            };
        }
        if (finishWatcher != null) {
            finishWatcher.prepare();
            finishWatcher.start();
        }

        IntentFilter intentFilter = new IntentFilter("com.torsazo.wear.action.HR_WARNING_FINISH");
        // Only senders holding this permission can deliver the finish broadcast. The receiver must
        // be unregistered in onDestroy.
        getActivity().registerReceiver(finishReceiver, intentFilter, "com.torsazo.ticwear.permission.HEART_RATE", null);
    }

    private void stopVibration() {
        vibrator.cancel();
    }

    @Override
    protected BaseViewModel createViewModel() {
        if (getArguments() != null) {
            // A missing type defaults to the fitness upper limit.
            limitType = getArguments().getInt("limit_type", DataType.HeartRateWarningFitnessUpperLimit.getTypeCode());
            isRestMode = (limitType == DataType.HeartRateWarningRestUpperLimit.getTypeCode()) ||
                    (limitType == DataType.HeartRateWarningRestLowerLimit.getTypeCode());
            startTime = getArguments().getLong("start_time", 0L);
            endTime = getArguments().getLong("end_time", 0L);
            // A missing size or sum reads as 0.
            sampleCount = getArguments().getInt("size");
            sum = getArguments().getInt("sum");
            limitValue = HeartRateManager.getInstance().getLimitValue(limitType, 0, startTime);
            currentValue = getArguments().getInt("value");
            // Rest warnings start their record at the warning start and show the average. For
            // example, sum 540 over size 6 shows 90, and size 0 shows the sum unchanged.
            if (isRestMode) {
                recordStartTime = startTime;
                currentValue = sampleCount > 0 ? sum / sampleCount : sum;
            }
        }
        // Shown with the initial value and cancelled in onDestroy.
        WarningNotifier.showLimitReminder(getContext(), limitType, startTime, currentValue);

        HrWarningViewModel viewModel = new HrWarningViewModel(getContext());
        subscriptions.add(Observables.subscribe(viewModel.getSamples(), this::onHeartRateData));
        return viewModel;
    }

    private void onHeartRateData(HeartRateSample heartRateSample) {
        // Fitness warnings start their record at the first live sample.
        if (!isRestMode && !hasFirstValue) {
            recordStartTime = heartRateSample.time;
            hasFirstValue = true;
        }
        // The check runs first so a rest average includes this sample: sum 540 over 6 plus a
        // sample of 100 gives 640 over 7, which shows 91 after integer division. A sample back
        // within the limit leaves the totals unchanged.
        checkLimit(heartRateSample);
        if (!isRestMode) {
            showValue(heartRateSample.getHeartRate());
        } else {
            // Rest warnings show the running average
            int avg = sampleCount > 0 ? sum / sampleCount : sum;
            showValue(avg);
        }
    }

    // Closes the warning once the heart rate is back within the limit
    private void checkLimit(HeartRateSample heartRateSample) {
        int value = heartRateSample.getHeartRate();
        // Upper limits close only when the value is strictly below the limit, and the rest lower
        // limit only when it is strictly above. With a limit of 100, a reading of 100 keeps an
        // upper warning open and 99 closes it. Any other type never closes here.
        if (limitType == DataType.HeartRateWarningFitnessUpperLimit.getTypeCode() && value < limitValue) {
            // Posted to the main handler, so the finish runs after this callback returns.
            MainHandler.get().post(this::finishActivity);
        } else if (limitType == DataType.HeartRateWarningRestUpperLimit.getTypeCode() && value < limitValue) {
            MainHandler.get().post(this::finishActivity);
        } else if (limitType == DataType.HeartRateWarningRestLowerLimit.getTypeCode() && value > limitValue) {
            MainHandler.get().post(this::finishActivity);
        } else {
            // Only samples still beyond the limit extend the window and, in rest mode, the totals.
            endTime = heartRateSample.time;
            if (isRestMode) {
                sampleCount++;
                sum += heartRateSample.getHeartRate();
            }
        }
    }

    private void showValue(int value) {
        valueView.setText(String.valueOf(value));
    }

    private void showDescription() {
        // Rest descriptions include the limit and the start time as "HH:mm", for example 14:05.
        // isRestMode covers only the two rest types, so one of the branches always applies.
        if (isRestMode) {
            if (limitType == DataType.HeartRateWarningRestUpperLimit.getTypeCode()) {
                descriptionView.setText(getString(R.string.hr_warning_upper_description,
                        limitValue, timeFormat.format(new Date(startTime))));
            } else if (limitType == DataType.HeartRateWarningRestLowerLimit.getTypeCode()) {
                descriptionView.setText(getString(R.string.hr_warning_lower_description,
                        limitValue, timeFormat.format(new Date(startTime))));
            }
        } else {
            descriptionView.setText(R.string.hr_warning_description);
        }
    }

    private void finishActivity() {
        // A finish can come from posted runnables, the broadcast or the watcher after the fragment
        // is detached, and requireActivity would throw then.
        if (isAdded()) {
            requireActivity().finish();
        }
    }

    @Override
    protected ViewModelObserver getObserver() {
        return this;
    }

    @Override
    public void onChanged(HrWarningViewModel viewModel) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases everything set up in onCreate and createViewModel: vibration, sample subscription,
        // off-body watcher, receiver and notification.
        vibrator.cancel();
        subscriptions.clear();
        if (finishWatcher != null) {
            finishWatcher.release();
        }
        getActivity().unregisterReceiver(finishReceiver);
        WarningNotifier.cancelWarning(getContext());

        // The record is skipped while recordStartTime is 0, for example in fitness mode with no
        // samples, or when the window is not positive. The limit type is stored as its decimal
        // string.
        if (recordStartTime != 0 && recordStartTime < endTime) {
            HeartRateManager.getInstance().recordWarning(recordStartTime, endTime, String.valueOf(limitType));
        }

    }
}
