/*
 * Shows a heart icon, a status line and a shading layer for four states chosen through
 * setViewState. State 1 starts the icon's animation and a loop in which fadeOutTask and fadeInTask
 * start each other as animation end actions. The loop fades the shading between alpha 0 and 1
 * every 500 ms. Every other state sets stopRequested, and the next fade task to run hides the
 * shading and ends the loop. The drawables for states 1 to 3 are cast to Animatable, so they must
 * implement it.
 */
package com.torsazo.ticwear.heartrate.ui.views;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import shared.core.android.base.util.MainHandler;

import com.torsazo.wear.heartrate.aw.R;

public class HeartHealthDetectView extends RelativeLayout {
    private ImageView heartIcon;
    private ImageView shadingView;
    private TextView detectText;
    // 0: normal, 1: manual detecting, 2: 24h auto, 3: complete
    private int state = 0;
    /**
     * The flag is read and cleared only by the fade tasks, at the end of a fade. A fade already
     * under way therefore finishes its 500 ms before the shading is hidden.
     */
    private boolean stopRequested = false;

    private Runnable fadeInTask = new Runnable() {
        @Override
        public void run() {
            if (stopRequested) {
                stopRequested = false;
                shadingView.setVisibility(GONE);
                return;
            }
            shadingView.animate().alpha(1).setDuration(500).withEndAction(fadeOutTask).start();
        }
    };

    private Runnable fadeOutTask = new Runnable() {
        @Override
        public void run() {
            if (stopRequested) {
                stopRequested = false;
                shadingView.setVisibility(GONE);
                return;
            }
            shadingView.animate().alpha(0).setDuration(500).withEndAction(fadeInTask).start();
        }
    };

    public HeartHealthDetectView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeartHealthDetectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public HeartHealthDetectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                                 int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.heart_health_detect_view, this,true);
        heartIcon = rootView.findViewById(R.id.heart_health_detect_icon);
        shadingView = rootView.findViewById(R.id.bg_shading);
        detectText = rootView.findViewById(R.id.detect_tv);
    }

    /**
     * This check reads the state that was current before setViewState assigns the new one, and it
     * decides whether the old icon animation gets stopped.
     */
    private boolean isAnimating() {
        return state == 2
                || state == 1;
    }

    /**
     * The flag is cleared before posting, so a stop requested earlier does not end the new loop on
     * its first step. Posting to the main handler starts the first fade on the main thread after
     * the current message.
     */
    private void startShading() {
        stopRequested = false;
        shadingView.setVisibility(VISIBLE);
        MainHandler.get().post(fadeOutTask);
    }

    private void requestStop() {
        stopRequested = true;
    }

    /**
     * Order matters here: isAnimating must run before this.state is overwritten, or the previous
     * state's drawable would not be stopped.
     */
    public void setViewState(int state) {
        if (isAnimating()) {
            //stop old animation
            ((Animatable)heartIcon.getDrawable()).stop();
        }

        //set to default
        detectText.setText(R.string.heart_health_str);

        this.state = state;
        if (state == 0) {
            heartIcon.setImageResource(R.drawable.heart_health_manual_normal);
            requestStop();
        } else if (state == 3) {
            heartIcon.setImageResource(R.drawable.heart_health_manual_complete);
            ((Animatable)heartIcon.getDrawable()).start();
            requestStop();
        } else if (state == 2) {
            heartIcon.setImageResource(R.drawable.heart_health_24h_icon);
            ((Animatable)heartIcon.getDrawable()).start();
            requestStop();
        } else if (state == 1) {
            heartIcon.setImageResource(R.drawable.heart_health_manual_animator);
            ((Animatable)heartIcon.getDrawable()).start();
            detectText.setText(R.string.heart_health_detecting);
            startShading();
        }
    }
}
