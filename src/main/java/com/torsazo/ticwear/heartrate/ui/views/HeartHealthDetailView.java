/*
 * Shows a device's heart-rate warnings in four sections (too fast, too slow, atrial fibrillation
 * and premature beat), each a RecyclerView with its own HeartDetailAdapter, plus an empty view.
 * setDataList sorts the given HourStats by their type code into four new lists. It then shows only
 * the sections that received entries. With no matching entries, it shows the empty view when
 * tracking is on and hides the whole view when tracking is off. The inner adapter binds each entry
 * to an icon, a title and a description that contains the entry's start time as 24-hour HH:mm,
 * highlighted in the warning color.
 */
package com.torsazo.ticwear.heartrate.ui.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import lib.shared.base.core.util.AppInfo2;
import lib.core.heart.data.model.HourStats;
import lib.shared.wear.settings.TrackingPrefs;

import com.torsazo.wear.heartrate.aw.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HeartHealthDetailView extends LinearLayout {
    private RecyclerView fastRecyclerView;
    private RecyclerView slowRecyclerView;
    private RecyclerView atrialFibrillationRecyclerView;
    private RecyclerView prematureBeatRecyclerView;
    private View emptyView;
    /**
     * Each adapter starts with no data in initViews and gets its section's entries only through
     * setNewInstance in setDataList.
     */
    private HeartDetailAdapter fastAdapter, slowAdapter, atrialFibrillationAdapter, prematureBeatAdapter;

    public HeartHealthDetailView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeartHealthDetailView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The shorter constructors chain into this one, so initViews runs exactly once whichever
     * constructor the inflater uses.
     */
    public HeartHealthDetailView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                                 int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {
        // With attachToRoot true, the layout's views become children of this LinearLayout and the
        // returned rootView is this view itself, so the lookups below search its own children.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.heart_health_history_detail_view, this,true);
        fastRecyclerView = rootView.findViewById(R.id.heart_speed_fast_recycler_view);
        slowRecyclerView = rootView.findViewById(R.id.heart_speed_slow_recycler_view);
        atrialFibrillationRecyclerView = rootView.findViewById(R.id.heart_atrial_fibrillation_recycler_view);
        prematureBeatRecyclerView = rootView.findViewById(R.id.heart_premature_beat_recycler_view);
        emptyView = rootView.findViewById(R.id.empty_view);

        // Every section starts hidden, and setDataList shows a section only when that section has
        // entries.
        fastRecyclerView.setVisibility(GONE);
        slowRecyclerView.setVisibility(GONE);
        atrialFibrillationRecyclerView.setVisibility(GONE);
        prematureBeatRecyclerView.setVisibility(GONE);

        // One DividerItemDecoration instance is shared by all four lists; each list draws dividers
        // between its vertically stacked rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);

        fastRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        fastRecyclerView.addItemDecoration(dividerItemDecoration);
        fastAdapter = new HeartDetailAdapter(null);
        fastRecyclerView.setAdapter(fastAdapter);
        // Nested scrolling is turned off so the list does not run its own nested scroll with an
        // enclosing scrolling parent; the same is done for each section below.
        fastRecyclerView.setNestedScrollingEnabled(false);

        slowRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        slowRecyclerView.addItemDecoration(dividerItemDecoration);
        slowAdapter = new HeartDetailAdapter(null);
        slowRecyclerView.setAdapter(slowAdapter);
        slowRecyclerView.setNestedScrollingEnabled(false);

        atrialFibrillationRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        atrialFibrillationRecyclerView.addItemDecoration(dividerItemDecoration);
        atrialFibrillationAdapter = new HeartDetailAdapter(null);
        atrialFibrillationRecyclerView.setAdapter(atrialFibrillationAdapter);
        atrialFibrillationRecyclerView.setNestedScrollingEnabled(false);

        prematureBeatRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        prematureBeatRecyclerView.addItemDecoration(dividerItemDecoration);
        prematureBeatAdapter = new HeartDetailAdapter(null);
        prematureBeatRecyclerView.setAdapter(prematureBeatAdapter);
        prematureBeatRecyclerView.setNestedScrollingEnabled(false);

    }

    /**
     * Returns true for a null list or a list with no elements; setDataList only passes the lists
     * it builds itself, so those are never null.
     */
    private boolean isListEmpty(List<HourStats> hourList) {

        if(hourList == null || hourList.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Colors the first occurrence of highlightStr inside orgText. For example, with orgText "Too
     * fast at 20:05" and highlightStr "20:05", start is 12 and end is 17. SPAN_EXCLUSIVE_INCLUSIVE
     * lets text inserted right after the span take the color, but not text inserted right before
     * it.
     */
    private SpannableStringBuilder highlightText(String orgText, String highlightStr) {

        SpannableStringBuilder text = new SpannableStringBuilder(orgText);
        int start = orgText.indexOf(highlightStr);
        int end = start + highlightStr.length();
        text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.warning_text)),
                start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return text;
    }

    /**
     * Rebuilds the whole view from the given list on every call, replacing whatever an earlier
     * call showed. A null list is handled like an empty one.
     */
    public void setDataList(List<HourStats> list) {
        List<HourStats> fastList = new ArrayList<>();
        List<HourStats> slowList = new ArrayList<>();
        List<HourStats> atrialFibrillationList = new ArrayList<>();
        List<HourStats> prematureBeatList = new ArrayList<>();

        // The tracking flag is read once per call and only decides what an empty result looks
        // like.
        boolean isTracking = TrackingPrefs.getInstance(AppInfo2.getAppContext()).isTracking();

        // Made visible first, so a GONE set by an earlier empty call is undone when warnings
        // arrive. The sections are hidden first, so those of an earlier call don't stay beside the
        // empty view; the warnings below show their own again.
        setVisibility(View.VISIBLE);
        fastRecyclerView.setVisibility(GONE);
        slowRecyclerView.setVisibility(GONE);
        atrialFibrillationRecyclerView.setVisibility(GONE);
        prematureBeatRecyclerView.setVisibility(GONE);
        if(list != null) {

            // Each entry goes into at most one list, chosen by its type code. Codes other than 1
            // to 4 are dropped, so a list holding only such codes takes the empty path.
            for(HourStats hourStats: list) {

                // 1: atrial fibrillation, 2: too fast, 3: too slow, 4: premature beat
                switch (hourStats.type) {
                    case 1:
                        atrialFibrillationList.add(hourStats);
                        break;
                    case 2:
                        fastList.add(hourStats);
                        break;
                    case 3:
                        slowList.add(hourStats);
                        break;
                    case 4:
                        prematureBeatList.add(hourStats);
                        break;
                    default:
                        break;
                }

            }

            //no warning need to be displayed
            if (isListEmpty(fastList) && isListEmpty(prematureBeatList) && isListEmpty(slowList)
                    && isListEmpty(atrialFibrillationList)) {

                // With tracking on, the empty view is shown inside this view. With tracking off,
                // the whole view is hidden instead, and the setVisibility call at the top of the
                // next call undoes that.
                if (isTracking) {
                    emptyView.setVisibility(VISIBLE);
                } else {
                    setVisibility(GONE);
                }
            } else {
                // At least one section has entries here, so the empty view left over from an
                // earlier empty call is hidden.
                emptyView.setVisibility(GONE);

                if (fastList.size() > 0) {
                    // Replaces the adapter's previous data with the list built in this call. A new
                    // list is built on every call, so no list is shared between calls.
                    fastAdapter.setNewInstance(fastList);
                    fastRecyclerView.setVisibility(VISIBLE);
                } else {
                    fastRecyclerView.setVisibility(GONE);
                }
                if (slowList.size() > 0) {
                    slowAdapter.setNewInstance(slowList);
                    slowRecyclerView.setVisibility(VISIBLE);
                } else {
                    slowRecyclerView.setVisibility(GONE);
                }
                if (atrialFibrillationList.size() > 0) {
                    atrialFibrillationAdapter.setNewInstance(atrialFibrillationList);
                    atrialFibrillationRecyclerView.setVisibility(VISIBLE);
                } else {
                    atrialFibrillationRecyclerView.setVisibility(GONE);
                }
                if (prematureBeatList.size() > 0) {
                    prematureBeatAdapter.setNewInstance(prematureBeatList);
                    prematureBeatRecyclerView.setVisibility(VISIBLE);
                } else {
                    prematureBeatRecyclerView.setVisibility(GONE);
                }
            }
        } else {
            // A null list behaves the same as a list with no warnings: the empty view is shown
            // while tracking, and otherwise the whole view is hidden.
            if (isTracking) {
                emptyView.setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
            }
        }
    }

    /**
     * Declared as an inner, non-static class so that convert can call the enclosing view's
     * highlightText. It binds each HourStats entry to the heart_health_item row layout.
     */
    class HeartDetailAdapter extends BaseQuickAdapter<HourStats, BaseViewHolder> {

        public HeartDetailAdapter(List<HourStats> data) {
            super(R.layout.heart_health_item, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, HourStats item) {
            // top_view appears only above the first row of a section; for example, position 0
            // shows it, while positions 1 and later hide it. The explicit GONE is needed because a
            // recycled holder may still carry VISIBLE from position 0.
            if(holder.getAdapterPosition() == 0) {
                holder.getView(R.id.top_view).setVisibility(View.VISIBLE);
            } else {
                holder.getView(R.id.top_view).setVisibility(View.GONE);
            }
            ImageView icon = holder.getView(R.id.type_icon);
            TextView type_title = holder.getView(R.id.type_title);
            TextView type_desc = holder.getView(R.id.type_desc);

            // "HH:mm" is 24-hour time in the default time zone, and item.startTime is read as
            // milliseconds since the epoch. For example, 8:05 PM local time prints "20:05".
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
             String time_str = formatter.format(new Date(item.startTime));

             // The type code picks the icon, title and warning text. Codes 2 and 3 share one icon
             // and differ only in their title and text. setDataList only hands over codes 1 to 4.
             switch (item.type) {
                 case 1:
                     icon.setImageResource(R.drawable.detail_atrial_fibrillation_icon);
                     type_title.setText(R.string.heart_atrial_fibrillation_title);
                     // getString formats the warning resource with time_str as its argument, and
                     // highlightText then colors that same time_str inside the formatted result.
                     type_desc.setText(highlightText(type_desc.getResources()
                             .getString(R.string.heart_atrial_fibrillation_warn, time_str), time_str));
                     break;
                 case 2:
                     icon.setImageResource(R.drawable.detail_heart_rate_slow_fast_icon);
                     type_title.setText(R.string.heart_rate_too_fast_title);
                     type_desc.setText(highlightText(type_desc.getResources()
                             .getString(R.string.heart_rate_too_fast_warn, time_str), time_str));
                     break;
                 case 3:
                     icon.setImageResource(R.drawable.detail_heart_rate_slow_fast_icon);
                     type_title.setText(R.string.heart_rate_too_slow_title);
                     type_desc.setText(highlightText(type_desc.getResources()
                             .getString(R.string.heart_rate_too_slow_warn, time_str), time_str));
                     break;
                 case 4:
                     icon.setImageResource(R.drawable.detail_heart_premature_beat_icon);
                     type_title.setText(R.string.heart_premature_beat_title);
                     type_desc.setText(highlightText(type_desc.getResources()
                             .getString(R.string.heart_premature_beat_warn, time_str), time_str));
                     break;
                 default:
                     break;
             }
        }
    }
}
