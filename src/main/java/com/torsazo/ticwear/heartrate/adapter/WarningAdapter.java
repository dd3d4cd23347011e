/*
 * Binds DayRecord items to warning rows the same way, taking the type, value and start and end
 * times from each record. setData swaps in new records and a new listener.
 */
package com.torsazo.ticwear.heartrate.adapter;

import lib.core.heart.data.model.DayRecord;

import java.util.List;

/**
 * Today's warnings on the home screen.
 */
public class WarningAdapter extends WarningRowAdapter<DayRecord> {
    public WarningAdapter(int mode) {
        super(mode);
    }

    public void setData(List<DayRecord> records, OnItemClickListener<DayRecord> listener) {
        setItems(records, listener);
    }

    @Override
    protected void bind(Holder holder, DayRecord record) {
        show(holder, record.type, record.value, record.startTime, record.endTime);
    }
}
