/*
 * Draws a week of daily heart-rate summaries as a chart: a legend band at the top, seven dashed
 * day columns over a baseline with narrow weekday names beneath, and, for each valid day, a
 * rounded min–max bar with a dot and number for the average. setData stores the samples, derives
 * the danger rate that maps to the full chart height, rebuilds the weekday labels and requests a
 * redraw. onDraw runs legend, then axis, then bars. The axis pass computes chartBottom and
 * chartHeight, which the bar pass reads, so that order must hold.
 */
package com.torsazo.heartrate.data.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import health.chart.res.values.Colors;
import health.chart.res.values.Dimens;
import health.chart.res.values.Texts;

import com.torsazo.health.common.data.pojo.HeartRateLevel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HeartWeekView extends View {
    /**
     * One day's summary; a zero in any field marks a day without a reading.
     */
    public static class DayHeartRate {
        public int minRate;
        public int maxRate;
        public int avgRate;

        public DayHeartRate(int min, int max, int avg) {
            this.minRate = min;
            this.maxRate = max;
            this.avgRate = avg;
        }

        /**
         * All three rates must be positive; such a day gets a bar, a dot and can join the average
         * line.
         */
        public boolean isValid() {
            return minRate > 0 && maxRate > 0 && avgRate > 0;
        }
    }

    /**
     * Rate that maps to the full chart height; y = chartBottom - chartHeight * rate /
     * dangerHeartRate.
     */
    private int dangerHeartRate;
    private List<DayHeartRate> samples;
    /**
     * Starts true so a view drawn before setData shows the no-data text.
     */
    private boolean noData = true;
    /**
     * Number of equal horizontal slots; columns sit at x = w * i / 8 for i 1..7, so w = 800 gives
     * columns at 100 through 700 with a w / 8 margin each side.
     */
    private int dayCount = 8;
    /**
     * Keys 0..6 hold the names for columns 1..7.
     */
    private SparseArray<String> days;

    private Rect textBounds = new Rect();
    private Paint legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Path gridPath = new Path();
    /**
     * Reused for every bar so drawing allocates no new rect.
     */
    private RectF barRect = new RectF();

    private int textHeight; //判断轴线的位置
    private int labelWidth;
    private int chartHeight;
    /**
     * Written by drawGridAndLabels on each draw and read by drawBars afterwards.
     */
    private int chartBottom;

    public HeartWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(attrs, 0);
    }

    private void initPaints(AttributeSet attrs, int defStyle) {
        legendPaint.setColor(Color.WHITE);
        legendPaint.setTextSize(getResources().getDimensionPixelSize(Dimens.textSizeSmall));
        legendPaint.setTextAlign(Paint.Align.CENTER);
        legendPaint.setStyle(Style.FILL);

        String label = getResources().getString(Texts.normalLabel);
        legendPaint.getTextBounds(label, 0, label.length(), textBounds);
        // The legend band at the top is three times this height, and chartHeight subtracts it.
        textHeight = textBounds.height(); //正常的高度作为轴线的高度值

        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Style.FILL);
        paint.setTextSize(getResources().getDimension(Dimens.textSizeLarge));

        String testLabel = String.valueOf(100); //获取文字label宽度

        paint.getTextBounds(testLabel, 0, testLabel.length(), textBounds);
        // Width of a three-digit number, used to push the average label left of its dot.
        labelWidth = textBounds.width();

        axisPaint.setColor(Color.WHITE);
        axisPaint.setTextAlign(Paint.Align.CENTER);
        axisPaint.setStyle(Style.FILL);
        axisPaint.setAlpha(128);
        axisPaint.setStrokeWidth(getResources().getDimension(Dimens.strokeWidth));
        axisPaint.setTextSize(getResources().getDimension(Dimens.textSizeLarge));

        gridPaint.setStrokeWidth(getResources().getDimension(Dimens.strokeWidth));
        gridPaint.setColor(Color.WHITE);
        gridPaint.setTextAlign(Paint.Align.CENTER);
        gridPaint.setAlpha(60);
        gridPaint.setStyle(Style.STROKE);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));

        barPaint.setStyle(Style.FILL);
        // Applies only to the bar fill; the dots and numbers use paint.
        barPaint.setColor(getResources().getColor(Colors.barColor));

        initDayLabels();
    }

    /**
     * Names the current weekday and the six days after it; lenient Calendar resolves values past
     * Saturday into the following week, so the names wrap around, and column 1 is always today.
     */
    private void initDayLabels() {
        days = new SparseArray<String>();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf =
                new SimpleDateFormat("EEEEE", Locale.getDefault());
        int firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        for (int i = 0; i < 7; i++) {
            calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeek + i);
            days.put(i, sdf.format(calendar.getTime()));
        }
    }

    /**
     * True for a null list, an empty list or a list whose entries all fail isValid.
     */
    private boolean isNoData(List<DayHeartRate> samples) {
        // 当 samples长度为0, 或者samples全部是为零的数据时，认为没有数据
        boolean noData = samples == null || samples.size() == 0;
        if (!noData) {
            noData = true;
            for (DayHeartRate s : samples) {
                if (s.isValid()) {
                    noData = false;
                    break;
                }
            }
        }
        return noData;
    }

    //画条状图
    private void drawBars(Canvas canvas) {
        int w = getWidth();
        float barHalfWidth = getResources().getDimension(Dimens.barRadius);
        int radius = getResources().getDimensionPixelSize(Dimens.barRadius);

        // Half of ascent plus descent is negative; subtracting it centres text vertically on a
        // given y.
        float offsetY = (paint.descent() + paint.ascent()) / 2;
        if (!noData) {
            DayHeartRate startSample = null;
            // Together with startSample this remembers the last valid column; a line joins
            // averages only when that column is directly to the left.
            int startIndex = 1;
            for (int i = 1; i < dayCount; i++) {
                // Column i shows samples entry i - 1, so entries 0..6 fill the seven columns.
                DayHeartRate sample = samples.get(i - 1);
                if (sample != null && sample.isValid()) {
                    // Example: valid days at columns 1, 2 and 4 join 1 to 2 but not 2 to 4,
                    // because 4 - 2 is 2.
                    if (i - startIndex == 1) {
                        if (startSample != null && startSample.isValid()) {
                            canvas.drawLine(w * startIndex / dayCount,
                                    chartBottom - chartHeight * startSample.avgRate / dangerHeartRate,
                                    w * i / dayCount,
                                    chartBottom - chartHeight * sample.avgRate / dangerHeartRate,
                                    paint); //相邻两天都有数据时连接平均值
                        }
                    }

                    // Top is the max rate and bottom the min rate, so higher rates sit higher; the
                    // corner radius equal to half the width rounds the ends. Example: chartHeight
                    // 300, danger 150, max 120 gives a top 240 px above chartBottom.
                    barRect.set(w * i / dayCount - barHalfWidth,
                            chartBottom - chartHeight * sample.maxRate / dangerHeartRate,
                            w * i / dayCount + barHalfWidth,
                            chartBottom - chartHeight * sample.minRate / dangerHeartRate);
                    canvas.drawRoundRect(barRect, barHalfWidth, barHalfWidth, barPaint);

                    // Averages of 100 or more colour the dot and its number with the danger
                    // colour.
                    if (sample.avgRate >= 100) {
                        paint.setColor(getResources().getColor(Colors.dangerColor));
                    } else {
                        paint.setColor(getResources().getColor(Colors.normalColor));
                    }
                    canvas.drawCircle(w * i / dayCount,
                            chartBottom - chartHeight * sample.avgRate / dangerHeartRate,
                            barHalfWidth,
                            paint);
                    // With centre alignment the number is centred labelWidth / 2 + radius left of
                    // the column, at the dot's height.
                    canvas.drawText(String.valueOf(sample.avgRate),
                            w * i / dayCount - labelWidth / 2 - radius,
                            chartBottom - chartHeight * sample.avgRate / dangerHeartRate - offsetY,
                            paint);

                    // Restores white so the next average line is not drawn in the last dot's
                    // colour.
                    paint.setColor(Color.WHITE);
                    startSample = sample;
                    startIndex = i;
                }

            }
        } else {
            // legendPaint still has the white colour and alpha 128 left by drawLegend, so this
            // text is half transparent.
            canvas.drawText(getResources().getString(Texts.noDataText),
                    w / 2,
                    getHeight() * 6 / 10,
                    legendPaint);
        }
    }

    private void drawAxis(Canvas canvas) {
        drawGridAndLabels(canvas);
    }

    /**
     * Lays out one row centred at 1.5 * textHeight, the middle of the top band: normal label and
     * its dot left of centre, danger dot and its label right of centre.
     */
    private void drawLegend(Canvas canvas) {
        legendPaint.setAlpha(128);

        int w = getWidth();
        float radius = getResources().getDimension(Dimens.legendRadius);
        float offsetY = (legendPaint.descent() + legendPaint.ascent()) / 2;

        String normalText = getResources().getString(Texts.normalLabel);
        legendPaint.getTextBounds(normalText, 0, normalText.length(), textBounds);
        canvas.drawText(normalText, w / 2 - textBounds.width() / 2 - 10,
                textHeight * 3 / 2 - offsetY, legendPaint);
        // Setting alpha back to full makes the dots opaque; setColor then replaces the colour.
        legendPaint.setAlpha(255);
        legendPaint.setColor(getResources().getColor(Colors.normalColor));
        canvas.drawCircle(w / 2 - textBounds.width() - 20 - radius, textHeight * 3 / 2, radius, legendPaint);

        legendPaint.setColor(getResources().getColor(Colors.dangerColor));
        canvas.drawCircle(w / 2 + 10 + radius, textHeight * 3 / 2, radius, legendPaint);

        legendPaint.setColor(Color.WHITE);
        // Restores the half-transparent white for the danger text.
        legendPaint.setAlpha(128);
        String dangerText = getResources().getString(Texts.dangerLabel);
        legendPaint.getTextBounds(dangerText, 0, dangerText.length(), textBounds);
        canvas.drawText(dangerText, w / 2 + textBounds.width() / 2 + 20 + radius,
                textHeight * 3 / 2 - offsetY, legendPaint);
    }

    private void drawGridAndLabels(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float offsetY = (axisPaint.descent() + axisPaint.ascent()) / 2; //y轴上的数据的高度
        String textTest = getWeekText();
        axisPaint.getTextBounds(textTest, 0, textTest.length(), textBounds);

        // The bottom band is twice the weekday label height; the baseline sits on its top edge.
        canvas.drawLine(0, h - textBounds.height() * 2, w, h - textBounds.height() * 2, axisPaint);
        // Leaves the legend band of 3 * textHeight above the chart. Example: h 400, label height
        // 20, textHeight 15 gives chartHeight 315 and chartBottom 360.
        chartHeight = h - textBounds.height() * 2 - textHeight * 3; //chart的高度
        chartBottom = h - textBounds.height() * 2; //轴线的高度

        for (int i = 1; i < dayCount; i++) {
            gridPath.reset();
            gridPath.moveTo(w * i / dayCount, chartBottom);
            gridPath.lineTo(w * i / dayCount, chartBottom - chartHeight);
            canvas.drawPath(gridPath, gridPaint);

            // Baseline h - offsetY - labelHeight centres each name in the middle of the bottom
            // band.
            canvas.drawText(days.get(i - 1), w * i / dayCount,
                    h - offsetY - textBounds.height(),
                    axisPaint);
        }
    }

    /**
     * Gives a sample weekday name only to measure label height for the bottom band.
     */
    private String getWeekText() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf =
                new SimpleDateFormat("EEEEE", Locale.getDefault());
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        return sdf.format(calendar.getTime());
    }

    /**
     * Danger rate comes from HeartRateLevel for the DANGEROUS level at the given age; labels are
     * rebuilt so they follow the current date, and invalidate schedules onDraw.
     */
    public void setData(List<DayHeartRate> samples, int age) {
        this.samples = samples;
        dangerHeartRate = HeartRateLevel.startHeartRateOf(HeartRateLevel.DANGEROUS, age);
        noData = isNoData(samples);
        initDayLabels();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLegend(canvas);
        drawAxis(canvas);
        drawBars(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
