/*
 * Draws a 24-hour heart-rate chart: one vertical range bar per hour on a dashed grid, the
 * summary's extreme points as coloured circles, max/min rate labels, optional marker lines and
 * icons for typed hourly records, and a left-to-right reveal animation. Callers pass data through
 * setDataPoints or setHeartRateData and pass rates through setSummary. buildChart, reached through
 * updateLayout from those setters and from onSizeChanged, turns the records into pixel-space
 * paths, points and marker positions held in fields. onDraw then paints only from those cached
 * fields. Because buildChart reads summary, the summary has to be set before data reaches a view
 * that already has a size. Bars and circles are drawn only while heartTrackingBackground is true;
 * otherwise a status text appears only when bgTracking is set.
 */
package com.torsazo.heartrate.data.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.heartrate.chart.R;
import lib.core.heart.data.model.HeartRateRecord;
import lib.core.heart.data.model.HourBucket;
import lib.core.heart.data.model.HourStats;

import com.torsazo.health.common.data.pojo.HeartRateLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TicWatchHeartRateView extends View {


    private final boolean enabled = true;
    private boolean empty = true;
    private boolean heartRateMode = false;
    private HeartSummary summary;

    /**
     * Four of these make the 24-hour span that buildChart maps across the plot width, matching the
     * 0–24 hour labels that drawGrid draws in steps of six.
     */
    private static final long sixHoursMillis = TimeUnit.HOURS.toMillis(6);
    private long startTime;
    /**
     * Set in buildChart from the sample at summary.maxRateIndex (minPoint) and the one at
     * summary.minRateIndex (maxPoint); drawContent circles both, and every bar is clamped between
     * their y values.
     */
    private PointF minPoint;
    private PointF maxPoint;
    private boolean animating;
    private ValueAnimator animator;
    private float animFraction;
    private final RectF highlightRect = new RectF();
    private int maxHeartRate = 30;
    /**
     * Baseline of the status text, derived in measureBottomText from the view height.
     */
    private float emptyTextY;
    private float avgLineY;
    /**
     * Stays 0 until buildChart or drawGrid fills it from getTopY/getBottomY; drawGrid reads 0 as
     * "not measured yet".
     */
    private float topY;
    private float bottomY;
    /**
     * Stroke width for the bars and marker lines, loaded from chart_data_line_width; the other
     * paints use chart_line_width instead.
     */
    private float lineWidth;
    private final int gridLines = 4;
    private int labelWidth;
    private int labelHeight;

    /**
     * One vertical Path per hour bucket, cleared and rebuilt on every buildChart call.
     */
    private final List<Path> linePaths = new ArrayList<>();
    /**
     * X positions of type-1 and type-4 hourly records and anchor points for type-2/3 icons; filled
     * only in heart-rate mode.
     */
    private final List<Float> firstMarkerXs = new ArrayList<>();
    private final List<Float> lastMarkerXs = new ArrayList<>();
    private final List<PointF> midMarkerPoints = new ArrayList<>();

    private Bitmap firstIcon;
    private Bitmap lastIcon;
    private Bitmap midIcon;
    private Rect firstIconBounds;
    private Rect lastIconBounds;
    private Rect midIconBounds;
    private float firstIconY;
    private float lastIconY;

    /**
     * dataPoints are raw samples that become the hourly bars; heartRecords are typed hourly
     * records read only when heartRateMode is set.
     */
    private List<HeartRateRecord> dataPoints;
    private List<HourStats> heartRecords;

    int pointRadius;
    private int horizontalPadding;
    private final Rect textBounds = new Rect();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint firstMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lastMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path scratchPath = new Path();
    private boolean heartTrackingBackground;
    private boolean bgTracking;

    public TicWatchHeartRateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TicWatchHeartRateView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0 );
    }

    public TicWatchHeartRateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    /**
     * Uses one digit's height as the line height: with a 200-px view and a 14-px digit, emptyTextY
     * is 200 - 28 = 172.
     */
    private void measureBottomText() {
        final String sampleText = String.valueOf(0);
        textPaint.getTextBounds(sampleText, 0, sampleText.length(), textBounds);
        emptyTextY = getHeight() - 2 * textBounds.height();
    }

    /**
     * Needs dataPoints and summary non-null and a measured size. It maps time to x across the plot
     * area and rate to y between bottomY and topY, with summary.minRate at the bottom and
     * summary.maxRate at the top.
     */
    private void buildChart() {
        final int dpCount = dataPoints.size();
        final int displayPeriod = 4;
        final long displayPeriodMillis = displayPeriod * sixHoursMillis;
        final int availableWidth = getHorizontalLineWidth();
        measureBottomText();
        // When the range is zero, every y below falls back to the vertical middle of the plot, so
        // no division by zero happens.
        final int heartRateRange = summary.maxRate - summary.minRate;
        final float bottomY = getBottomY();
        final float availableHeight = getBottomY() - getTopY();
        final int horizontalPadding = getLeftRightTextWidth();
        final float avgLineY;
        // Placed only when the summary has both a rest rate and a min rate; otherwise it stays 0.
        if (summary.hasRestRate() && summary.hasMinRate()) {
            avgLineY = bottomY - availableHeight * (summary.restRate - summary.minRate) / heartRateRange;
        } else {
            avgLineY = 0;
        }
        this.avgLineY = avgLineY;
        this.bottomY = bottomY;
        this.topY = getTopY();
        // hour index -> bucket
        final Map<Integer, HourBucket> buckets = new HashMap<>();
        // Each sample goes into the hour bucket it falls in, and that bucket keeps the lowest and
        // highest value seen in the hour.
        for (int i = 0; i < dpCount; i++) {
            final HeartRateRecord dp = dataPoints.get(i);
            // Integer hour index: a sample 90 minutes after startTime gives 5,400,000 / 3,600,000
            // = 1. Long division truncates toward zero, so a sample up to an hour before startTime
            // also lands in bucket 0.
            final int bucketNum = (int) ((dp.time - startTime) / (60 * 60 * 1000));
            final HourBucket bucket;
            // The first sample of an hour seeds both ends of the bucket, so a one-sample hour has
            // zero height.
            if (!buckets.containsKey(bucketNum)) {
                bucket = new HourBucket(startTime + (bucketNum * (60 * 60 * 1000)),
                        dp.value, dp.value, bucketNum);
                buckets.put(bucketNum, bucket);
            } else {
                bucket = buckets.get(bucketNum);
                // An else-if is enough: since min ≤ max, no value can be above the max and below
                // the min at once.
                if (dp.value > bucket.maxRate) {
                    bucket.maxRate = dp.value;
                } else if (dp.value < bucket.minRate) {
                    bucket.minRate = dp.value;
                }
            }
            // x comes from the bucket's hour start, so both points sit on their hour's bar. With
            // padding 20 and width 300, the span is 300 - 20 - 20 = 260, and hour 6 gives 20 + 260
            // * 21,600,000 / 86,400,000 = 85. The product is a long, so the division truncates:
            // hour 1 gives 20 + 10.
            if (i == summary.maxRateIndex) {
                final float x = horizontalPadding
                        + (availableWidth - horizontalPadding) * (bucket.startMillis - startTime) / displayPeriodMillis;
                // With height 200 and pointRadius 4, bottomY is 160, topY is 28 and
                // availableHeight is 132. For minRate 60 and maxRate 120, rate 90 maps to 160 -
                // 132 * 30 / 60 = 94.
                final float y = heartRateRange == 0
                        ? (this.bottomY + this.topY) / 2
                        : bottomY - availableHeight * (Math.round(dp.value) - summary.minRate) / heartRateRange;
                minPoint = new PointF(x, y);
            }

            if (i == summary.minRateIndex) {
                final float x = horizontalPadding
                        + (availableWidth - horizontalPadding) * (bucket.startMillis - startTime) / displayPeriodMillis;
                final float y = heartRateRange == 0
                        ? (this.bottomY + this.topY) / 2
                        : bottomY - availableHeight * (Math.round(dp.value) - summary.minRate) / heartRateRange;
                maxPoint = new PointF(x, y);
            }
        }
        linePaths.clear();

        final Map<Integer, Float> topBottomMap = new HashMap<>();
        // HashMap order is unspecified, so paths are added in no fixed hour order; drawing does
        // not depend on that order.
        for (Map.Entry<Integer, HourBucket> entry : buckets.entrySet()) {
            final HourBucket bucket = entry.getValue();
            final Path path = new Path();
            final float x = horizontalPadding
                    + (availableWidth - horizontalPadding) * (bucket.startMillis - startTime) / displayPeriodMillis;
            final float minY = heartRateRange == 0
                    ? (this.bottomY + this.topY) / 2
                    : bottomY - availableHeight * (bucket.minRate - summary.minRate) / heartRateRange;
            final float maxY = heartRateRange == 0
                    ? (this.bottomY + this.topY) / 2
                    : bottomY - availableHeight * (bucket.maxRate - summary.minRate) / heartRateRange;

            // keep each bar between the extreme points
            final float bottomRate = maxPoint == null
                    ? minY
                    : minY > maxPoint.y
                    ? maxPoint.y
                    : minY;

            // Smaller y is higher on screen. A bar top above minPoint is pulled down to
            // minPoint.y, just as the bottom was lifted to maxPoint.y above.
            final float topRate = minPoint == null
                    ? maxY
                    : maxY < minPoint.y
                    ? minPoint.y
                    : maxY;
            // Each bar is a single vertical segment at its hour's x. With the round cap set in
            // drawDataLines, a zero-height bar shows as a dot.
            path.moveTo(x, bottomRate);
            path.lineTo(x, topRate);

            linePaths.add(path);

            // The bar top for each hour index is kept so that type-2/3 icons in heart-rate mode
            // can sit on top of the matching bar.
            topBottomMap.put(entry.getKey(), topRate);

        }

        // Groups the typed records per hour and per type, then turns them into marker x positions
        // and icon anchors.
        if (heartRateMode) {
            final Map<Integer, Map<Integer, HourStats>> hourTypeMap = new HashMap<>();
            for (HourStats stats : heartRecords) {
                // Uses the same hour indexing as the samples, so a record's hour matches the bar
                // key in topBottomMap.
                final int bucketNum = (int) ((stats.startTime - startTime) / (60 * 60 * 1000));
                if (!hourTypeMap.containsKey(bucketNum)) {
                    final Map<Integer, HourStats> typeBucket = new HashMap<>();
                    hourTypeMap.put(bucketNum, typeBucket);
                }
                final Map<Integer, HourStats> typeBucket = hourTypeMap.get(bucketNum);
                if (!typeBucket.containsKey(stats.type)) {
                    // The stored record is anchored at its hour's start, so its marker x lines up
                    // exactly with that hour's bar.
                    typeBucket.put(stats.type, new HourStats(stats.type, startTime + (bucketNum * (60 * 60 * 1000)),
                            stats.value, bucketNum));
                } else {
                    final HourStats hourValue = typeBucket.get(stats.type);
                    // For duplicates within one hour, type 2 keeps the largest value and type 3
                    // the smallest; any other type keeps the first value seen.
                    if (hourValue.type == 2) {
                        hourValue.value = Math.max(hourValue.value, stats.value);
                    } else if (hourValue.type == 3) {
                        hourValue.value = Math.min(hourValue.value, stats.value);
                    }
                }
            }

            // Cleared before refilling so repeated builds do not pile up markers from earlier
            // data.
            midMarkerPoints.clear();
            firstMarkerXs.clear();
            lastMarkerXs.clear();
            for (Map.Entry<Integer, Map<Integer, HourStats>> bucketEntry : hourTypeMap.entrySet()) {
                for (Map.Entry<Integer, HourStats> typeEntry : bucketEntry.getValue().entrySet()) {
                    final int type = typeEntry.getKey();
                    final HourStats stats = typeEntry.getValue();
                    // Same time-to-x mapping as the bars, using the hour-start time stored above.
                    final float x = horizontalPadding
                            + (availableWidth - horizontalPadding) * (stats.startTime - startTime) / displayPeriodMillis;
                    // 1: first marker line, 4: last marker line, 2 and 3: icon above the bar
                    switch (type) {
                        case 1:
                            firstMarkerXs.add(x);
                            break;
                        case 2:
                        case 3: {
                            final float topRate;
                            // Without a bar in that hour, the icon is anchored at the vertical
                            // middle of the plot.
                            if (topBottomMap.containsKey(stats.hourIndex)) {
                                topRate = topBottomMap.get(stats.hourIndex);
                            } else {
                                topRate = (this.topY + this.bottomY) / 2;
                            }
                            final PointF midMarkerPoint = new PointF(x, topRate);
                            midMarkerPoints.add(midMarkerPoint);
                            break;
                        }
                        case 4:
                            lastMarkerXs.add(x);
                            break;
                    }
                }
            }

            // The icon bitmap is created only when at least one marker of that kind exists. Its
            // bounds cover the whole bitmap as the source rect.
            if (firstMarkerXs.size() > 0) {
                firstIcon = drawableToBitmap(R.drawable.ic_chart_first_marker);
                final int iconWidth = firstIcon.getWidth();
                final int iconHeight = firstIcon.getHeight();
                firstIconBounds = new Rect(0, 0, iconWidth, iconHeight);
                // 93% of the height: 186 px on a 200-px view, in the band below bottomY (160)
                // under the plot.
                firstIconY = (9.3f * getHeight()) / 10;
            }

            if (lastMarkerXs.size() > 0) {
                lastIcon = drawableToBitmap(R.drawable.ic_chart_last_marker);
                final int iconWidth = lastIcon.getWidth();
                final int iconHeight = lastIcon.getHeight();
                lastIconBounds = new Rect(0, 0, iconWidth, iconHeight);
                lastIconY = (9.3f * getHeight()) / 10;
            }

            if (midMarkerPoints.size() > 0) {
                midIcon = drawableToBitmap(R.drawable.ic_chart_mid_marker);
                int iconWidth = midIcon.getWidth();
                int iconHeight = midIcon.getHeight();
                midIconBounds = new Rect(0, 0, iconWidth, iconHeight);
            }
        }
    }

    /**
     * With no data, only the status-text baseline is needed, so the heavier buildChart is skipped.
     */
    private void updateLayout() {
        if (!empty) {
            buildChart();
        } else {
            measureBottomText();
        }
    }

    /**
     * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap, so it can be drawn
     * later with source and destination rects.
     */
    private Bitmap drawableToBitmap(int drawableRes) {
        final Drawable drawable = getResources().getDrawable(drawableRes);
        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns one row per heart-rate level between the max and min rates. Each row is {colour, top
     * y, bottom y} in integer pixels between startY and endY.
     */
    private int[][] getLevelSegments(int maxHeartRate, int minHeartRate, int startY, int endY, int maxRate) {
        // Ordered from the highest level to the lowest, which is the top-to-bottom order of the
        // returned rows.
        final HeartRateLevel[] levels = new HeartRateLevel[]{
                HeartRateLevel.DANGEROUS,
                HeartRateLevel.ANAEROBIC,
                HeartRateLevel.AEROBIC,
                HeartRateLevel.FAT_BURN,
                HeartRateLevel.WARM_UP,
                HeartRateLevel.RESTING
        };

        final List<HeartRateLevel> levelList = new ArrayList<>();
        // The top segment's level comes from the highest rate and the bottom one's from the
        // lowest, both judged against maxRate.
        final HeartRateLevel startLevel = HeartRateLevel.levelOf(maxHeartRate, maxRate);
        final HeartRateLevel endLevel = HeartRateLevel.levelOf(minHeartRate, maxRate);
        if (startLevel == endLevel) {
            levelList.add(startLevel);
        } else {
            boolean started = false;
            // Collects every level from startLevel through endLevel inclusive, in array order.
            for (HeartRateLevel level : levels) {
                if (startLevel == level) {
                    started = true;
                    levelList.add(level);
                } else if (endLevel == level) {
                    started = false;
                    levelList.add(level);
                } else if (started) {
                    levelList.add(level);
                }
            }
        }

        int segmentCount = levelList.size();
        // Equal rates force a single full-height segment, which also keeps rateRange below from
        // being zero.
        if (maxHeartRate == minHeartRate) {
            segmentCount = 1;
        }
        final int[][] segments = new int[segmentCount][3];
        if (segmentCount == 1) {
            segments[0][0] = HeartRateLevel.getHeartRateColor(levelList.get(0));
            segments[0][1] = startY;
            segments[0][2] = endY;
            return segments;
        }

        // Integer pixel math. With startY 28, endY 160, rates 60–120, a level boundary at 90 lands
        // at 160 - 30 * 132 / 60 = 94.
        final int rateRange = maxHeartRate - minHeartRate;
        for (int i = 0; i < segmentCount; i++) {
            final HeartRateLevel level = levelList.get(i);
            if (i == 0) {
                segments[i][0] = HeartRateLevel.getHeartRateColor(level);
                segments[i][1] = startY;
                // The first, top row runs from startY down to where its level begins. The last row
                // runs from where its level ends down to endY.
                segments[i][2] = endY - ((HeartRateLevel.startHeartRateOf(level, maxRate) - minHeartRate) * (endY - startY) / rateRange);
            } else if (i == segmentCount - 1) {
                segments[i][0] = HeartRateLevel.getHeartRateColor(level);
                segments[i][1] = endY - ((HeartRateLevel.endHeartRateOf(level, maxRate) - minHeartRate) * (endY - startY) / rateRange);
                segments[i][2] = endY;
            } else {
                segments[i][0] = HeartRateLevel.getHeartRateColor(level);
                segments[i][1] = endY - ((HeartRateLevel.endHeartRateOf(level, maxRate) - minHeartRate) * (endY - startY) / rateRange);
                segments[i][2] = endY - ((HeartRateLevel.startHeartRateOf(level, maxRate) - minHeartRate) * (endY - startY) / rateRange);
            }
        }
        return segments;
    }

    /**
     * Runs once from the constructor. It loads sizes and colours from resources and measures the
     * "24" label once for labelHeight.
     */
    private void initPaints() {
        lineWidth = getResources().getDimension(R.dimen.chart_data_line_width);
        // This local width goes to the text, grid and label paints; the field of the same name
        // goes to the data and marker paints.
        final float lineWidth = getResources().getDimension(R.dimen.chart_line_width);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStrokeWidth(lineWidth);
        textPaint.setTextSize(getResources().getDimension(R.dimen.chart_text_size));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAlpha(128);
        // Two digits, the widest hour label, give the label height used to place the hour labels
        // above topY.
        final String sampleText = String.valueOf(24);

        textPaint.getTextBounds(sampleText, 0, sampleText.length(), textBounds);
        labelHeight = textBounds.height();
        labelWidth = textBounds.width();

        pointRadius = getResources().getDimensionPixelSize(R.dimen.chart_point_radius);

        horizontalPadding = getResources().getDimensionPixelSize(R.dimen.chart_horizontal_padding);

        dataPaint.setStyle(Paint.Style.STROKE);
        dataPaint.setStrokeWidth(lineWidth);

        firstMarkerPaint.setStyle(Paint.Style.STROKE);
        firstMarkerPaint.setColor(ContextCompat.getColor(getContext(), R.color.chart_marker_line));
        firstMarkerPaint.setStrokeWidth(this.lineWidth);

        lastMarkerPaint.setStyle(Paint.Style.STROKE);
        lastMarkerPaint.setColor(ContextCompat.getColor(getContext(), R.color.chart_marker_line));
        lastMarkerPaint.setStrokeWidth(this.lineWidth);

        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(Color.BLACK);

        gridPaint.setStrokeWidth(lineWidth);
        gridPaint.setColor(Color.WHITE);
        gridPaint.setTextAlign(Paint.Align.CENTER);
        gridPaint.setAlpha(60);
        gridPaint.setStyle(Paint.Style.STROKE);
        // Dashes of 4 px on, 4 px off for the grid lines.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));

        labelLinePaint.setStrokeWidth(lineWidth);
        labelLinePaint.setTextAlign(Paint.Align.CENTER);
        labelLinePaint.setAlpha(60);
        labelLinePaint.setStyle(Paint.Style.STROKE);
        labelLinePaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
    }

    /**
     * Right edge of the plot area. The plot runs from horizontalPadding to width minus
     * horizontalPadding.
     */
    private int getHorizontalLineWidth() {
        return getWidth() - horizontalPadding;
    }

    private int getLeftRightTextWidth() {
        return horizontalPadding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * This is the first point where width and height are known, so all pixel geometry is rebuilt
     * here.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout();
    }

    /**
     * The chart counts as empty when the earlier dataPoints are, whatever these records hold: the
     * layout builds on the dataPoints, which are kept and drawn as bars.
     */
    public void setHeartRateData(List<HourStats> heartRecords, int maxHeartRate, long startTime) {
        // The previous dataPoints stay in place; only the typed records, maxHeartRate and
        // startTime are replaced before the rebuild.
        heartRateMode = true;
        empty = this.dataPoints == null || this.dataPoints.size() == 0;
        this.heartRecords = heartRecords;
        this.maxHeartRate = maxHeartRate;
        this.startTime = startTime;
        if (!empty) {
            updateLayout();
        }
        invalidate();
    }

    /**
     * Leaves heart-rate mode, so markers from an earlier build are no longer drawn, even though
     * their lists are kept.
     */
    public void setDataPoints(List<HeartRateRecord> dataPoints, int maxHeartRate, long startTime) {
        heartRateMode = false;
        empty = dataPoints == null || dataPoints.size() == 0;
        this.dataPoints = dataPoints;
        this.maxHeartRate = maxHeartRate;
        this.startTime = startTime;
        if (!empty) {
            updateLayout();
        }
        invalidate();
    }

    /**
     * Stores the sweep fraction that drawContent uses for the mask's left edge. postInvalidate
     * redraws whichever thread the update comes from.
     */
    private void onAnimationUpdate(ValueAnimator animation) {
        animFraction = (float) animation.getAnimatedValue();
        postInvalidate();
    }

    /**
     * Each call with true starts a new 1-second linear sweep, cancelling one still running. The end
     * listener clears animating so that drawContent stops drawing the mask.
     */
    public void setAnimate(boolean animate) {
        if (animator != null) {
            animator.cancel();
        }
        // Set before start so the very next frame already draws the mask.
        animating = animate;
        if (animate) {
            animator = ValueAnimator.ofFloat(0f, 1f).setDuration(1000);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> onAnimationUpdate(animation));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animating = false;
                    invalidate();
                }
            });
            animator.start();
        }
    }

    public void setBgTracking(boolean tracking) {
        bgTracking = tracking;
        invalidate();
    }

    public void setHeartTrackingBackground(boolean tracking) {
        heartTrackingBackground = tracking;
        invalidate();
    }

    /**
     * Only triggers a redraw; cached geometry is rebuilt only by the data setters or a size
     * change.
     */
    public void setSummary(HeartSummary summary) {
        this.summary = summary;
        invalidate();
    }

    /**
     * The grid always comes first. Bars, mask, circles and labels then follow, and each later
     * layer paints over the earlier ones.
     */
    private void drawContent(Canvas canvas) {
        drawGrid(canvas);

        if (heartTrackingBackground) {
            if (!empty) {
                drawDataLines(canvas);
                if (animating) {
                    final int horizontalPadding = getLeftRightTextWidth();
                    final int horizontalWidth = getHorizontalLineWidth();
                    final int height = getHeight();

                    // The black mask covers from the sweep edge to the right end of the plot. With
                    // padding 20, width 280 and fraction 0.25, its left edge is at 20 + 70 = 90.
                    highlightRect.set(horizontalPadding + horizontalWidth * animFraction, getTopY(),
                            horizontalPadding + horizontalWidth, height * 8 / 10f);

                    canvas.drawRect(highlightRect, highlightPaint);
                }

                // Circles are drawn only when the rates differ: a white ring of radius
                // pointRadius+2, then a smaller coloured fill on top.
                if (summary.maxRate != summary.minRate) {
                    textPaint.setColor(Color.WHITE);
                    canvas.drawCircle(minPoint.x, minPoint.y, pointRadius + 2, textPaint);
                    canvas.drawCircle(maxPoint.x, maxPoint.y, pointRadius + 2, textPaint);

                    textPaint.setColor(ContextCompat.getColor(getContext(), R.color.chart_min_point));
                    canvas.drawCircle(minPoint.x, minPoint.y, pointRadius, textPaint);

                    textPaint.setColor(ContextCompat.getColor(getContext(), R.color.chart_max_point));
                    canvas.drawCircle(maxPoint.x, maxPoint.y, pointRadius, textPaint);
                }
                drawSummaryLabels(canvas);
            } else {
                // Centred halfway between topY and emptyTextY, in full opacity here and at half
                // opacity in the bgTracking branch.
                final float diff = emptyTextY - getTopY();
                textPaint.setTextSize(getResources().getDimension(R.dimen.chart_text_size));
                textPaint.setAlpha(255);
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(getResources().getString(R.string.chart_status_text),
                        getWidth() / 2f, emptyTextY - diff / 2, textPaint);
            }
        } else {
            if (bgTracking) {
                final float diff = emptyTextY - getTopY();
                textPaint.setTextSize(getResources().getDimension(R.dimen.chart_text_size));
                textPaint.setAlpha(128);
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(getResources().getString(R.string.chart_status_text),
                        getWidth() / 2f, emptyTextY - diff / 2, textPaint);
            }
        }
    }

    /**
     * Draws five dashed vertical lines with hour labels 0, 6, 12, 18 and 24 above the plot, then
     * the dashed horizontal rows.
     */
    private void drawGrid(Canvas canvas) {
        final int horizontalWidth = getHorizontalLineWidth();
        final int bottom = getHeight();
        final int horizontalPadding = getLeftRightTextWidth();

        textPaint.descent();
        textPaint.ascent();
        textPaint.setColor(Color.WHITE);
        // Before any data has been laid out, the fields are still 0, so they are filled here.
        if (topY == 0 || bottomY == 0) {
            this.bottomY = getBottomY();
            this.topY = getTopY();
        }

        textPaint.setAlpha(128);
        textPaint.setTextSize(getResources().getDimension(R.dimen.chart_grid_text_size));
        for (int i = 0; i <= 4; i++) {
            final String hourLabel = String.valueOf(i * 6);
            textPaint.getTextBounds(hourLabel, 0, hourLabel.length(), textBounds);
            labelWidth = textBounds.width();
            // The first and last labels sit at the plot edges, and the middle ones are evenly
            // spaced. With padding 20 and width 280, the spacing is 65, giving x = 85, 150 and
            // 215.
            if (i == 0) {
                canvas.drawText(hourLabel, horizontalPadding, topY - labelHeight / 2f, textPaint);
            } else if (i == 4) {
                canvas.drawText(hourLabel, horizontalWidth, topY - labelHeight / 2f, textPaint);
            } else {
                canvas.drawText(hourLabel, horizontalPadding + i * (horizontalWidth - horizontalPadding) / 4,
                        topY - labelHeight / 2f, textPaint);
            }

            scratchPath.reset();
            // Each vertical line runs from the view's bottom edge up to the plot top, at the same
            // x as its label.
            scratchPath.moveTo(horizontalPadding + i * (horizontalWidth - horizontalPadding) / 4, bottom);
            scratchPath.lineTo(horizontalPadding + i * (horizontalWidth - horizontalPadding) / 4, getTopY());
            canvas.drawPath(scratchPath, gridPaint);
        }

        // draw horizontal line
        final float eachUnitHeight = Math.abs(topY - bottomY) / (gridLines);
        // Rows sit at topY + i * (bottomY - topY) / 4 for i = 0 to 3. With topY 28 and bottomY 160
        // that is 28, 61, 94 and 127. The bottomY row is not drawn in this loop.
        for (int i = 0; i < gridLines; i++) {
            // With data, the topY row is left out; drawSummaryLabels draws its own dashed line
            // there.
            if (i == 0 && !empty) {
                continue;
            }

            scratchPath.reset();
            scratchPath.moveTo(0, topY + i * eachUnitHeight);
            scratchPath.lineTo(horizontalPadding + horizontalWidth, topY + i * eachUnitHeight);
            canvas.drawPath(scratchPath, gridPaint);
        }
    }

    private void drawDataLines(Canvas canvas) {
        // Only the number of level rows is used here: it sets how many times the loop at the end
        // redraws every bar with the same paint.
        final int segmentCount = getLevelSegments(summary.maxRate, summary.minRate,
                getTopY(), getBottomY(), maxHeartRate).length;

        if (heartRateMode) {
            // Each type-1 marker is a line from the plot top to the view's bottom, with its icon
            // centred at (x, firstIconY).
            for ( Float firstMarkerX : firstMarkerXs) {
                    Path path = new Path();
                    path.moveTo(firstMarkerX, topY);
                    path.lineTo(firstMarkerX, getHeight());
                    canvas.drawPath(path, firstMarkerPaint);

                    if (firstIcon != null) {
                        float bitmapWidth = firstIcon.getWidth()/2f;
                        float bitmapHeight = firstIcon.getHeight()/2f;
                        Rect desBitmap = new Rect((int) (firstMarkerX - bitmapWidth), (int) (firstIconY - bitmapHeight), (int) (firstMarkerX + bitmapWidth),(int) (firstIconY + bitmapHeight));
                        canvas.drawBitmap(firstIcon, firstIconBounds, desBitmap, null);
                    }
            }

            for ( Float lastMarkerX : lastMarkerXs) {
                    float bitmapWidth = lastIcon.getWidth()/2f;
                    float bitmapHeight = lastIcon.getHeight()/2f;
                    // When a type-4 marker shares its x with a type-1 marker, no second line is
                    // drawn and the icon is lifted by 1.25 icon heights to stack above the first.
                    if (firstMarkerXs.contains(lastMarkerX)) {
                        if (lastIcon != null) {
                                Rect desBitmap = new Rect((int) (lastMarkerX - bitmapWidth), (int) (lastIconY - bitmapHeight - 1.25f*lastIcon.getHeight()), (int) (lastMarkerX + bitmapWidth), (int) (lastIconY + bitmapHeight - 1.25f*lastIcon.getHeight()));
                                canvas.drawBitmap(lastIcon, lastIconBounds, desBitmap, null);
                        }
                    } else {
                            Path path = new Path();
                            path.moveTo(lastMarkerX, topY);
                            path.lineTo(lastMarkerX, getHeight());
                            canvas.drawPath(path, lastMarkerPaint);

                            if (lastIcon != null) {
                                    Rect desBitmap = new Rect((int) (lastMarkerX - bitmapWidth), (int) (lastIconY - bitmapHeight), (int) (lastMarkerX + bitmapWidth), (int) (lastIconY + bitmapHeight));
                                    canvas.drawBitmap(lastIcon, lastIconBounds, desBitmap, null);
                            }
                    }
            }

            // The icon's bottom edge sits 2 px above its anchor (the bar top), and the icon is
            // centred horizontally on the bar's x.
            for (PointF midMarkerPoint : midMarkerPoints) {
                    if (midIcon != null) {
                        final float bitmapWidth = midIcon.getWidth()/2f;
                        final float bitmapHeight = midIcon.getHeight() + 2f;
                        Rect desBitmap = new Rect((int) (midMarkerPoint.x - bitmapWidth),
                                (int) (midMarkerPoint.y - bitmapHeight), (int) (midMarkerPoint.x + bitmapWidth),
                                (int) (midMarkerPoint.y - 2));
                        canvas.drawBitmap(midIcon, midIconBounds, desBitmap, null);
                    }
            }
        }

        dataPaint.setColor(ContextCompat.getColor(getContext(), R.color.chart_data_line));
        dataPaint.setStrokeWidth(lineWidth);
        dataPaint.setStrokeCap(Paint.Cap.ROUND);

        // draw data line
        for (int i = 0; i < segmentCount; i++) {
            // Every bar path is drawn with the data colour and a round stroke cap.
            for (Path linePath : linePaths) {
                canvas.drawPath(linePath,dataPaint);
            }
        }
    }

    /**
     * Draws dashed lines at topY and bottomY with the max and min rate values in their label
     * colours, only when the rates differ. A rate of 0 skips its own line and text.
     */
    private void drawSummaryLabels(Canvas canvas) {
        // (descent + ascent) / 2 is the offset from baseline to the text's visual middle. It is
        // measured with the paint's size before the grid text size is set below.
        final float textOffset = (textPaint.descent() + textPaint.ascent()) / 2;
        final int horizontalWidth = getHorizontalLineWidth();
        final int horizontalPadding = getLeftRightTextWidth();
        final int labelGap = getResources().getDimensionPixelSize(R.dimen.chart_label_gap);
        textPaint.setTextSize(getResources().getDimension(R.dimen.chart_grid_text_size));

        if (summary.maxRate != summary.minRate) {
            if (summary.maxRate != 0) {
                final int maxLabelColor = ContextCompat.getColor(getContext(), R.color.chart_max_label);
                labelLinePaint.setColor(maxLabelColor);
                labelLinePaint.setAlpha(128);
                scratchPath.reset();
                scratchPath.moveTo(0, topY);
                scratchPath.lineTo(horizontalPadding + horizontalWidth, topY);
                canvas.drawPath(scratchPath, labelLinePaint);

                final String maxText = String.valueOf(summary.maxRate);
                textPaint.getTextBounds(maxText, 0, maxText.length(), textBounds);
                textPaint.setColor(maxLabelColor);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                // Right-aligned, so the text ends half its width left of the plot's right edge,
                // one text height plus labelGap below the top line.
                canvas.drawText(maxText, (horizontalPadding + horizontalWidth - textBounds.width() / 2f),
                        topY + textOffset + textBounds.height() + labelGap, textPaint);
            }

            if (summary.minRate != 0) {
                final int minLabelColor = ContextCompat.getColor(getContext(), R.color.chart_min_label);
                labelLinePaint.setColor(minLabelColor);
                labelLinePaint.setAlpha(128);
                scratchPath.reset();
                scratchPath.moveTo(0, bottomY);
                scratchPath.lineTo(horizontalPadding + horizontalWidth, bottomY);
                canvas.drawPath(scratchPath, labelLinePaint);

                final String minText = String.valueOf(summary.minRate);
                textPaint.getTextBounds(minText, 0, minText.length(), textBounds);
                textPaint.setColor(minLabelColor);
                textPaint.setTextAlign(Paint.Align.CENTER);
                // Centred at three quarters of the plot's right edge minus half the text width,
                // just below the bottom line.
                canvas.drawText(minText, ((horizontalPadding + horizontalWidth) * 3 / 4f - textBounds.width() / 2f),
                        bottomY + textOffset + textBounds.height() + labelGap, textPaint);
            }
        }
    }

    /**
     * Plot bottom at 80% of the view height: 160 on a 200-px view.
     */
    private int getBottomY() {
        return (8 * getHeight()) / 10;
    }

    /**
     * Plot top at 10% of the height plus one point diameter, so the top circle is not clipped: 20
     * + 8 = 28 for a 200-px view with radius 4.
     */
    private int getTopY() {
        return getHeight() / 10 + (pointRadius * 2);
    }
}
