/*
 * Draws a rounded horizontal bar split into colored segments, one per hourly record with a
 * positive percent. Each segment is as wide as its share of the bar, with a fixed gap between
 * segments and round caps at the ends. If no record has a positive percent, a faint white rounded
 * bar is drawn instead; with showing off, nothing is drawn.
 */
package com.torsazo.heartrate.data.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import lib.core.heart.data.model.HourRecord;

import com.torsazo.health.common.data.pojo.HeartRateLevel;

import java.util.ArrayList;
import java.util.List;

public class HeartLevelPercentBar extends View {
    private final static int GAP = 4;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private List<HourRecord> levels;
    /**
     * Refilled on each draw with the records whose percent is positive, so segment i is the i-th
     * of those records.
     */
    private final List<HourRecord> visibleLevels = new ArrayList<>();

    private boolean showBar;
    private RectF bounds = new RectF();

    public HeartLevelPercentBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint(attrs, 0);
    }

    private void initPaint(AttributeSet attrs, int defStyle) {
        paint.setStyle(Paint.Style.FILL);
    }

    public void setLevels(List<HourRecord> levels, boolean showBar) {
        this.levels = levels;
        this.showBar = showBar;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = 0;
        // For null or empty levels the list is not cleared, but count stays 0, so none of it is
        // drawn.
        boolean isEmpty = levels == null || levels.size() == 0;
        if (!isEmpty) {
            visibleLevels.clear();
            for (HourRecord record : levels) {
                if (record.percent > 0) {
                    count++;
                    visibleLevels.add(record);
                }
            }
        }
        if (showBar) {
            if (count > 0) {
                final int r = getHeight() / 2;
                // Width 200, height 20 and 3 segments give segmentsWidth 192, percentsWidth 172, and
                // 1.72 px per percent.
                int segmentsWidth = getWidth() - GAP * (count - 1);
                int percentsWidth = segmentsWidth - 2 * r;
                float pxPerPercent = percentsWidth / 100.f;
                int start = 0;
                for (int i = 0; i < count; i++) {
                    HourRecord level = visibleLevels.get(i);
                    // The left edge is the cap radius, plus the percent drawn so far, plus one gap
                    // per earlier segment. In the example, a second segment after 50% starts at 10
                    // + 86 + 4 = 100.
                    float left = r + start * pxPerPercent + i * GAP;
                    float right = left + pxPerPercent * level.percent;

                    paint.setColor(getResources().getColor(HeartRateLevel.getHeartRateColor(level.level)));
                    // Only the first segment has start 0, because every visible percent is
                    // positive, so only it gets the left cap.
                    if (start == 0 && level.percent > 0) {
                        bounds.set(0, 0, 2 * r, 2 * r);
                        canvas.drawArc(bounds, 90, 180, false, paint);
                    }
                    // The right cap appears only when the running total reaches exactly 100; a
                    // total that stops short leaves the right end square.
                    if (start + level.percent == 100) {
                        bounds.set(getWidth() - 2 * r, 0, getWidth(), 2 * r);
                        canvas.drawArc(bounds, 270, 180, false, paint);
                    }
                    canvas.drawRect(left, 0, right, 2 * r, paint);
                    start += level.percent;
                }
            } else { // 背景
                paint.setColor(Color.WHITE);
                paint.setAlpha(30);
                final int h = getHeight();
                bounds.set(0, 0, getWidth(), h);
                canvas.drawRoundRect(bounds, h / 2, h / 2, paint);
            }
        }
    }
}
