/*
 * Draws a single filled, anti-aliased circle in one fixed color as a background. The circle's
 * radius is half the view's width, and its center is at (radius, radius), so it touches the left,
 * top and right edges. Until onSizeChanged runs, the radius comes from the screen width and the
 * center stays at 0,0.
 */
package com.torsazo.ticwear.heartrate.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.Nullable;

public class HeartHealthDetectNotifyBgView extends View {
    private Paint paint = new Paint();
    private float radius, centerX, centerY;
    private float viewWidth;
    private float viewHeight;

    public HeartHealthDetectNotifyBgView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeartHealthDetectNotifyBgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public HeartHealthDetectNotifyBgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Integer division gives the first radius; for example, a 455-pixel-wide screen gives 227.
        // onSizeChanged replaces this value once the view has a size.
        radius = displayMetrics.widthPixels / 2;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#F64934"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getWidth();
        radius = viewWidth / 2;
        centerX = radius;
        viewHeight = getHeight();
        // centerY uses the radius, not half the height, so the circle sits at the top of the view.
        // For example, in a 200 by 300 view the center is (100, 100) with radius 100, leaving the
        // bottom 100 pixels uncovered.
        centerY = radius;
    }
}
