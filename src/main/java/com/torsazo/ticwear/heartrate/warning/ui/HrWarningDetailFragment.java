/*
 * Shows one stored heart-rate warning, looked up by the id passed in the arguments.
 * createViewModel reads "warning_id" and builds the view model, and onChanged subscribes to two of
 * its streams: the warning itself and the heart-rate records for the chart. showWarning fills the
 * direction arrow, value, rest or fitness label, date and chart time window, while showRates
 * passes the records to the chart. Both write to the views bound in onViewCreated, so they need
 * the view to exist when data arrives.
 */
package com.torsazo.ticwear.heartrate.warning.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lib.core.heart.data.model.HeartRateRecord;
import lib.common.health.data.model.HeartRateWarning;
import lib.common.wear.app.mvvm.BaseViewModel;
import lib.core.health.common.arch.Disposables;
import lib.core.health.common.arch.Observables;
import lib.common.wear.app.mvvm.ViewModelFragment;
import lib.common.wear.app.mvvm.ViewModelObserver;

import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.heartrate.data.view.HeartWarningView;
import com.torsazo.ticwear.heartrate.viewmodel.HrWarningDetailViewModel;
import com.torsazo.wear.heartrate.aw.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HrWarningDetailFragment extends ViewModelFragment implements ViewModelObserver<HrWarningDetailViewModel> {
    /**
     * Stays 0 when there are no arguments or the key is missing.
     */
    int warningId;
    ImageView typeArrowView;
    TextView valueView;
    TextView timeView;
    TextView typeView;
    HeartWarningView chartView;

    private final Disposables subscriptions = new Disposables();

    /**
     * Month and day only, in the default locale, so a warning ending on March 5 shows "03/05".
     */
    private DateFormat dateFormat = new SimpleDateFormat("MM/dd");
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hr_warning_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        timeView = (TextView) view.findViewById(R.id.time);
        typeView = (TextView) view.findViewById(R.id.type);
        valueView = (TextView) view.findViewById(R.id.value);
        typeArrowView = (ImageView) view.findViewById(R.id.typeArrow);
        chartView = (HeartWarningView) view.findViewById(R.id.chart);
    }

    @Override
    protected BaseViewModel createViewModel() {
        if (getArguments() != null) {
            warningId = getArguments().getInt("warning_id", 0);
        }
        return new HrWarningDetailViewModel(warningId);
    }


    @Override
    protected ViewModelObserver getObserver() {
        return this;
    }

    @Override
    public void onChanged(HrWarningDetailViewModel viewModel) {
        // Drops subscriptions to any earlier view model, so only the current one updates the
        // views.
        subscriptions.clear();

        if (viewModel == null) {
            return;
        }

        subscriptions.add(Observables.subscribe(viewModel.getWarning(), this::showWarning));
        subscriptions.add(Observables.subscribe(viewModel.getRates(), this::showRates));

    }


    private void showWarning(HeartRateWarning warning) {
        // Both upper-limit types, rest or fitness, get the up arrow; every other type code,
        // including the lower limit, gets the down arrow.
        if (warning.type == DataType.HeartRateWarningRestUpperLimit.getTypeCode() ||
                warning.type == DataType.HeartRateWarningFitnessUpperLimit.getTypeCode()) {
            typeArrowView.setImageResource(R.drawable.ic_heart_up);
        } else {
            typeArrowView.setImageResource(R.drawable.ic_heart_down);
        }
        valueView.setText(String.valueOf(warning.value));
        // Rest upper and rest lower get the rest label, and any other type gets the fitness label.
        typeView.setText((warning.type == DataType.HeartRateWarningRestUpperLimit.getTypeCode() ||
                warning.type == DataType.HeartRateWarningRestLowerLimit.getTypeCode()) ?
                R.string.hr_warning_rest_type : R.string.hr_warning_fitness_type);
        // The date comes from endTime, in epoch milliseconds.
        timeView.setText(dateFormat.format(new Date(warning.endTime)));
        // The chart window comes from the warning and its records come separately from showRates,
        // so the two can arrive in either order.
        chartView.setStartTime(warning.startTime);
        chartView.setEndTime(warning.endTime);
    }

    private void showRates(List<HeartRateRecord> rates) {
        chartView.setRates(rates);
    }

}
