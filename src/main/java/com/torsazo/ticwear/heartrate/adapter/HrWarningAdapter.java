/*
 * Binds HeartRateWarning items to warning rows by passing each warning's type, value, start and
 * end time to the shared row display. setWarnings replaces the list and the click listener.
 */
package com.torsazo.ticwear.heartrate.adapter;

import lib.common.health.data.model.HeartRateWarning;

import java.util.List;

/**
 * Past warnings in the warning history list.
 */
public class HrWarningAdapter extends WarningRowAdapter<HeartRateWarning> {
    public HrWarningAdapter(int mode) {
        super(mode);
    }

    public void setWarnings(List<HeartRateWarning> warnings, OnItemClickListener<HeartRateWarning> listener) {
        setItems(warnings, listener);
    }

    @Override
    protected void bind(Holder holder, HeartRateWarning warning) {
        show(holder, warning.type, warning.value, warning.startTime, warning.endTime);
    }
}
