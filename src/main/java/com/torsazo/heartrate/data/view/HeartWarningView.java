/*
 * Plots heart rate samples over a time window as a smoothed line over a gradient fill. It also
 * draws start and end time labels, a baseline, a dashed center line, and dashed lines labeled with
 * the lowest and highest rate. Rates, start and end are set separately, and each setter asks for a
 * redraw; setRates also recomputes the extremes that scale the curve. The curve, the gradient and
 * the extreme lines share the band from 20% to 60% of the view height, and each sample's x is its
 * time's fraction of the window.
 */
package com.torsazo.heartrate.data.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import lib.common.heart.res.ColorIds;
import lib.common.heart.res.DimenIds;
import lib.core.heart.data.model.HeartRateRecord;

import app.util.TimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HeartWarningView extends View {
    private List<HeartRateRecord> rates;
    /**
     * Both formats use the default locale and time zone.
     */
    private DateFormat shortTimeFormat = new SimpleDateFormat("HH:mm");
    private DateFormat longTimeFormat = new SimpleDateFormat("HH:mm:ss");

    private long startTime;
    private long endTime;

    /**
     * True until setRates gets at least one record; while it is true no curve is drawn, but the
     * labels still are.
     */
    private boolean empty = true;

    private int maxRate;
    private int minRate;

    private int maxIndex;
    private int minIndex;

    private Paint leftLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint rightLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Path scratchPath = new Path();
    private Path fillPath = new Path();
    private Path linePath = new Path();

    private LinearGradient gradient;

    public HeartWarningView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints(attrs, 0);
    }

    private void initPaints(AttributeSet attrs, int defStyle) {
        leftLabelPaint.setColor(Color.WHITE);
        leftLabelPaint.setTextAlign(Paint.Align.LEFT);
        leftLabelPaint.setTextSize(getResources().getDimension(DimenIds.label_text_size));
        leftLabelPaint.setStrokeWidth(getResources().getDimension(DimenIds.line_width));
        leftLabelPaint.setStyle(Paint.Style.FILL);
        leftLabelPaint.setAlpha(150);

        rightLabelPaint.setColor(Color.WHITE);
        rightLabelPaint.setTextAlign(Paint.Align.RIGHT);
        rightLabelPaint.setTextSize(getResources().getDimension(DimenIds.label_text_size));
        rightLabelPaint.setStyle(Paint.Style.FILL);
        rightLabelPaint.setAlpha(150);

        gridPaint.setStrokeWidth(getResources().getDimension(DimenIds.line_width));
        gridPaint.setColor(Color.WHITE);
        gridPaint.setTextAlign(Paint.Align.CENTER);
        gridPaint.setAlpha(128);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{4f, 4f}, 0));

        fillPaint.setStrokeWidth(getResources().getDimension(DimenIds.line_width));
        fillPaint.setColor(Color.WHITE);
        fillPaint.setTextAlign(Paint.Align.CENTER);

        linePaint.setStrokeWidth(getResources().getDimension(DimenIds.line_width) * 3f / 2);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(getResources().getColor(ColorIds.warning_line));
    }

    private void updateExtremes(List<HeartRateRecord> rates) {
        empty = rates == null || rates.size() == 0;
        if (empty) {
            return;
        }
        // Each value is compared with the truncated extreme so far. For 70, 72.8 and 72.5, the
        // maximum becomes 72 at index 2, because 72.5 exceeds 72.
        int maxRate = Integer.MIN_VALUE;
        int minRate = Integer.MAX_VALUE;

        int size = rates.size();
        for (int i = 0; i < size; i++) {
            float rate = rates.get(i).value;
            if (rate > maxRate) {
                maxRate = (int) rate;
                maxIndex = i;
            }
            if (rate < minRate) {
                minRate = (int) rate;
                minIndex = i;
            }
        }
        this.maxRate = maxRate;
        this.minRate = minRate;
    }

    private void drawCurve(Canvas canvas) {
        if (empty) {
            return;
        }

        // Integer arithmetic: a height of 155 gives bottom 93 and band height 62, so the curve
        // lies between y 31 and y 93.
        float bottom = getHeight() * 6 / 10;
        float height = getHeight() * 4 / 10;
        float width = getWidth();

        int size = rates.size();
        // spanTime and maxRate - minRate are divisors. endTime must differ from startTime, else x
        // becomes non-finite; when the whole rates are all equal the curve runs at mid-height.
        long spanTime = endTime - startTime;
        long rateRange = maxRate - minRate;
        float oldX = 0;
        float oldY = 0;
        for (int i = 0; i < size; i++) {
            HeartRateRecord item = rates.get(i);
            long time = item.time;

            float x = (time - startTime) * width / spanTime;
            // With bottom 93, height 62 and rates from 60 to 100, a value of 80 gives 93 - 62 * 20
            // / 40 = 62.
            float y = rateRange == 0 ? bottom - height / 2 : bottom - height * (item.value - minRate) / rateRange;

            // The fill starts on the baseline under the first point so that it can close along the
            // bottom.
            if (i == 0) {
                fillPath.reset();
                fillPath.moveTo(x, bottom);
                fillPath.lineTo(x, y);

                linePath.reset();
                linePath.moveTo(x, y);
            } else {
                // Ordinary points get a quadratic curve that uses the previous point as control
                // and ends at the midpoint, which rounds the corners. The extremes and the last
                // point get straight lines so that the curve passes exactly through them.
                float nextX = (oldX + x) / 2;
                float nextY = (oldY + y) / 2;
                if (i == maxIndex || i == minIndex || i == size - 1) {
                    fillPath.lineTo(x, y);
                    linePath.lineTo(x, y);
                } else {
                    fillPath.quadTo(oldX, oldY, nextX, nextY);
                    linePath.quadTo(oldX, oldY, nextX, nextY);
                }
            }
            oldX = x;
            oldY = y;

            // After the last point the fill drops to the baseline and closes back to its start.
            if (i == size - 1) {
                fillPath.lineTo(x, bottom);
                fillPath.close();
            }
        }

        // The fill is drawn after the line, so it paints over the line where the two overlap.
        canvas.drawPath(linePath, linePaint);
        canvas.drawPath(fillPath, fillPaint);
    }

    private void drawLabels(Canvas canvas) {
        float fontSpace = leftLabelPaint.getFontSpacing();
        float bottom, x, y;
        float height = getHeight();
        float width = getWidth();

        final DateFormat timeFormat;
        // Seconds are shown only when start and end fall in the same minute, where minutes alone
        // would give two equal labels.
        if (TimeUtils.isSameMinute(startTime, endTime)) {
            timeFormat = longTimeFormat;
        } else {
            timeFormat = shortTimeFormat;
        }

        String label = timeFormat.format(new Date(startTime));
        // Reset to white here because the max label at the end of this method leaves the paint in
        // the warning color.
        rightLabelPaint.setColor(Color.WHITE);
        rightLabelPaint.setAlpha(150);
        // Time labels sit one font spacing above the bottom, with the start aligned left at 0 and
        // the end aligned right at the full width.
        canvas.drawText(label, 0, height - fontSpace, leftLabelPaint);

        label = timeFormat.format(new Date(endTime));
        canvas.drawText(label, width, height - fontSpace, rightLabelPaint);

        // The solid baseline is two font spacings above the bottom, and the dashed center line
        // runs from the top down to it.
        bottom = height - 2 * fontSpace;
        canvas.drawLine(0, bottom, width, bottom, leftLabelPaint);

        gridPaint.setColor(Color.WHITE);
        gridPaint.setAlpha(128);
        scratchPath.reset();
        scratchPath.moveTo(width / 2, 0);
        scratchPath.lineTo(width / 2, bottom);
        canvas.drawPath(scratchPath, gridPaint);

        scratchPath.reset();
        x = 0;
        // The min line at 60% of the height and the max line at 20% bound the same band as the
        // curve. Each rate label sits right-aligned half a line above its line.
        y = 6 * height / 10;
        scratchPath.moveTo(x, y);
        scratchPath.lineTo(width, y);

        label = String.valueOf(minRate);
        canvas.drawText(label, width, y - fontSpace / 2, rightLabelPaint);

        canvas.drawPath(scratchPath, gridPaint);

        gridPaint.setColor(getResources().getColor(ColorIds.warning_line));
        gridPaint.setAlpha(128);
        scratchPath.reset();
        y = 2 * height / 10;
        scratchPath.moveTo(x, y);
        scratchPath.lineTo(width, y);
        canvas.drawPath(scratchPath, gridPaint);

        rightLabelPaint.setColor(getResources().getColor(ColorIds.warning_line));
        label = String.valueOf(maxRate);
        canvas.drawText(label, width, y - fontSpace / 2, rightLabelPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawCurve(canvas);
        drawLabels(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt on each size change because its coordinates are in pixels. It covers the same
        // 20% to 60% band as the curve and clamps its end colors beyond that band.
        gradient = new LinearGradient(0, h * 2 / 10,
                0, h * 6 / 10,
                getResources().getColor(ColorIds.gradient_top),
                getResources().getColor(ColorIds.gradient_bottom), Shader.TileMode.CLAMP);
        fillPaint.setShader(gradient);
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        invalidate();
    }

    /**
     * Keeps the list itself and recomputes the extremes now, so a later change to the list affects
     * the scaling only after another setRates call.
     */
    public void setRates(List<HeartRateRecord> rates) {
        this.rates = rates;
        updateExtremes(rates);
        invalidate();
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        invalidate();
    }
}
