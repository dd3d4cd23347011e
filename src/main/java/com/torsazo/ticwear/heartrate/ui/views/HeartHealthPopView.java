/*
 * Shows any combination of three warning icons inside one container. Each show method makes the
 * container and its own icon visible and leaves the other icons as they are, so successive calls
 * add up. hide is the only method here that clears them, and it resets the container and all three
 * icons.
 */
package com.torsazo.ticwear.heartrate.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.torsazo.wear.heartrate.aw.R;

public class HeartHealthPopView extends RelativeLayout {
    private ImageView atrialFibrillationIcon;
    private ImageView heartRateSlowFastIcon;
    private ImageView prematureBeatIcon;

    public HeartHealthPopView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeartHealthPopView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public HeartHealthPopView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * The icons' starting visibility comes from the layout; this class only changes it through the
     * show methods and hide.
     */
    private void initViews() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.heart_health_pop_view, this,true);
        atrialFibrillationIcon = rootView.findViewById(R.id.pop_atrial_fibrillation_icon);
        heartRateSlowFastIcon = rootView.findViewById(R.id.pop_heart_rate_slow_fast_icon);
        prematureBeatIcon = rootView.findViewById(R.id.pop_premature_beat_icon);

    }

    /**
     * Sets the whole view GONE along with every icon.
     */
    public void hide() {
        setVisibility(GONE);
        atrialFibrillationIcon.setVisibility(GONE);
        heartRateSlowFastIcon.setVisibility(GONE);
        prematureBeatIcon.setVisibility(GONE);
    }

    /**
     * The other icons keep their visibility; for example, calling showAtrialFibrillation and then
     * showPrematureBeat leaves both icons visible until hide is called.
     */
    public void showAtrialFibrillation() {
        setVisibility(VISIBLE);
        atrialFibrillationIcon.setVisibility(VISIBLE);

    }

    /**
     * A single icon covers both the too-fast and the too-slow warnings.
     */
    public void showHeartRateSlowFast() {
        setVisibility(VISIBLE);
        heartRateSlowFastIcon.setVisibility(VISIBLE);
    }

    public void showPrematureBeat() {
        setVisibility(VISIBLE);
        prematureBeatIcon.setVisibility(VISIBLE);
    }
}
