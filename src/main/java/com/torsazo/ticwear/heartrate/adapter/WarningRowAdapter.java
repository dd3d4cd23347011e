package com.torsazo.ticwear.heartrate.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.wear.heartrate.aw.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows of heart-rate warnings (layout hr_warning_item): direction arrow, value, rest or fitness
 * type and a time. Mode 1 (today's list) shows the start time as "HH:mm", any other mode the end
 * date as "MM/dd". Tapping a row hands its item to the click listener.
 */
public abstract class WarningRowAdapter<T> extends RecyclerView.Adapter<WarningRowAdapter.Holder> {

    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }

    private final boolean today;
    private final DateFormat timeFormat;
    private List<T> items = new ArrayList<>();
    private OnItemClickListener<T> listener;

    protected WarningRowAdapter(int mode) {
        today = mode == 1;
        timeFormat = new SimpleDateFormat(today ? "HH:mm" : "MM/dd");
    }

    protected void setItems(List<T> items, OnItemClickListener<T> listener) {
        this.items = items == null ? new ArrayList<>() : items;
        this.listener = listener;
        notifyDataSetChanged();
    }

    /**
     * Calls show with the item's type code, value, start and end time.
     */
    protected abstract void bind(Holder holder, T item);

    /**
     * Same mapping as HrWarningDetailFragment: up arrow for the two upper limits, rest label for
     * the two rest limits.
     */
    protected void show(Holder holder, int type, int value, long startTime, long endTime) {
        boolean upper = type == DataType.HeartRateWarningRestUpperLimit.getTypeCode()
            || type == DataType.HeartRateWarningFitnessUpperLimit.getTypeCode();
        boolean rest = type == DataType.HeartRateWarningRestUpperLimit.getTypeCode()
            || type == DataType.HeartRateWarningRestLowerLimit.getTypeCode();
        holder.typeArrowView.setImageResource(upper ? R.drawable.ic_heart_up : R.drawable.ic_heart_down);
        holder.valueView.setText(String.valueOf(value));
        holder.typeView.setText(rest ? R.string.hr_warning_rest_type : R.string.hr_warning_fitness_type);
        holder.timeView.setText(timeFormat.format(new Date(today ? startTime : endTime)));
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hr_warning_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        T item = items.get(position);
        bind(holder, item);
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView typeArrowView;
        final TextView valueView;
        final TextView typeView;
        final TextView timeView;

        Holder(View itemView) {
            super(itemView);
            typeArrowView = itemView.findViewById(R.id.typeArrow);
            valueView = itemView.findViewById(R.id.value);
            typeView = itemView.findViewById(R.id.type);
            timeView = itemView.findViewById(R.id.time);
        }
    }
}
