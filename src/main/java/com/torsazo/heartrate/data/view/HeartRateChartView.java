/*
 * Draws a 24-hour heart-rate chart: a dashed grid with hour labels every six hours, one vertical
 * min-to-max bar per hour coloured by heart-rate level band, white-ringed dots at the summary's
 * max and min records, and dashed limit lines labelled with those rates. setSummary must be called
 * before setData, because setData and onSizeChanged run buildTrend, which reads the summary to
 * scale values. buildTrend stores the pixel geometry (segments, dots, chart edges) that onDraw
 * later paints. Data is drawn only when the heart-tracking background is on; with no records a
 * centred message is shown instead. setAnimate reveals the bars left to right by shrinking a black
 * mask over one second.
 */
package com.torsazo.heartrate.data.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.health.core.R;
import lib.core.heart.data.model.HeartRateRecord;
import lib.core.heart.data.model.HourRange;
import lib.core.heart.data.model.RangeRecord;

import com.torsazo.health.common.data.pojo.HeartRateLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HeartRateChartView extends View {
  /**
   * One grid column covers six hours; buildTrend multiplies this by gridCount (4), so the plot
   * width spans 24 hours from startTime.
   */
  private static final long WINDOW_MILLIS = TimeUnit.HOURS.toMillis(6);

  private int sampleInterval = 30;
  /**
   * Pixel row where summary.minRate is plotted, the larger y of the two chart edges; set by
   * buildTrend, or by drawGrid while still 0.
   */
  private float topY;
  /**
   * Pixel row of the resting rate on the same scale, or 0 when the rest or min rate is absent.
   */
  private float restY;
  private int maxStep;
  /**
   * Pixel row where summary.maxRate is plotted, the upper chart edge, equal to getLabelPadding().
   */
  private float bottomY;
  int pointRadius;
  /**
   * Height and width of the text "24" at the chart text size, measured once in init; textHeight
   * sizes the strips reserved above and below the plot.
   */
  private int textHeight;
  private int textWidth;
  private long startTime;
  private float viewHeight;
  /**
   * Starts true, so before setData only the grid (and, with the tracking background, the no-data
   * message) is drawn.
   */
  private boolean empty = true;
  private boolean animating;
  private boolean showStep = true;
  private boolean showCurrentTime;
  private boolean heartTrackingBackground;
  /**
   * Fraction 0..1 of the plot revealed while animating; drawContent masks the rest.
   */
  private float animationProgress;
  private int gridCount = 4;
  private List<HeartRateRecord> heartRates;
  private List<RangeRecord> steps;
  private HeartSummary summary;
  private PointF maxPoint;
  private PointF minPoint;
  private Paint textPaint;
  private Paint segmentPaint;
  private Paint gridPaint;
  private Paint limitPaint;
  private Paint maskPaint;
  private Paint stepPaint;
  private Path trendPath = new Path();
  private Path gridPath;
  private RectF rect = new RectF();
  private ValueAnimator animator;
  private List<PointF> points = new ArrayList<>();
  /**
   * One path per hour that has records, a vertical line from that hour's min to max rate; rebuilt
   * on every buildTrend.
   */
  private List<Path> segments = new ArrayList<>();
  private Rect textBounds = new Rect();

  public HeartRateChartView(Context context) {
    super(context);
    init(null, 0);
  }

  private void updateHeight() {
    viewHeight = getHeight();
  }

  /**
   * Converts the records into pixel geometry for the current view size, so it needs summary,
   * heartRates and a laid-out size. X is time since startTime scaled over 24 hours; Y maps minRate
   * to topY and maxRate to getLabelPadding().
   */
  private void buildTrend() {
    points.clear();
    final int size = heartRates.size();
    final long window = WINDOW_MILLIS * gridCount;
    final int width = getHorizontalLineWidth();
    updateHeight();
    final int rateDiff = summary.maxRate - summary.minRate;
    final float topY = getTopY();
    // Example: viewHeight 200 and textHeight 20 give topY 170, label padding 30 and chartHeight
    // 140; with rates 60..130 a value of 95 lands at 170 - 35 * 140 / 70 = 100.
    final float chartHeight = getTopY() - getLabelPadding();

    final int paddingLeft = getLeftRightTextWidth();
    if (summary.hasRestRate() && summary.hasMinRate()) {
      this.restY = topY - (summary.restRate - summary.minRate) * chartHeight / rateDiff;
    } else {
      this.restY = 0f;
    }
    this.topY = topY;
    this.bottomY = getLabelPadding();

    // Records are grouped per hour; each group becomes one vertical min-max segment.
    Map<Integer, HourRange> map = new HashMap<>();
    for (int i = 0; i < size; i++) {
      HeartRateRecord rate = heartRates.get(i);

      // Hour bucket relative to startTime; integer division truncates, so a record 2.5 h after
      // startTime goes to bucket 2.
      int id = (int) ((rate.time - startTime) / DateUtils.HOUR_IN_MILLIS);
      HourRange range;
      if (!map.containsKey(id)) {
        range = new HourRange(startTime + (id * (int) DateUtils.HOUR_IN_MILLIS), rate.value, rate.value, id);
        map.put(id, range);
      } else {
        range = map.get(id);
        // The first record of a bucket sets both min and max, so a later value can widen only one
        // side and else-if is enough.
        if (rate.value > range.max) {
          range.max = rate.value;
        } else if (rate.value < range.min) {
          range.min = rate.value;
        }
      }

      // set max
      if (i == summary.maxRateIndex) {
        // Example: getWidth() 416 gives width 400 and a plotted span of 384 px; bucket 6 is 6 h
        // into the 24 h window, so x = 16 + 21,600,000 * 384 / 86,400,000 = 112.
        float x = paddingLeft + ((range.time - startTime) * (width - paddingLeft) / window);
        float y;
        if (rateDiff == 0) {
          y = (this.topY + this.bottomY) / 2f;
        } else {
          y = topY - (rate.value - summary.minRate) * chartHeight / rateDiff;
        }
        maxPoint = new PointF(x, y);
      }
      // set min
      if (i == summary.minRateIndex) {
        float x = paddingLeft + ((range.time - startTime) * (width - paddingLeft) / window);
        float y;
        if (rateDiff == 0) {
          y = (this.topY + this.bottomY) / 2f;
        } else {
          y = topY - (rate.value - summary.minRate) * chartHeight / rateDiff;
        }
        minPoint = new PointF(x, y);
      }
    }

    segments.clear();
    // HashMap order is arbitrary, which does not matter because each path is drawn on its own.
    for (Map.Entry<Integer, HourRange> entry : map.entrySet()) {
      HourRange range = entry.getValue();
      Path path = new Path();
      float x = paddingLeft + ((range.time - startTime) * (width - paddingLeft) / window);
      // y0 comes from the bucket minimum (larger y) and y1 from the maximum; with equal summary
      // rates both collapse to the mid-height row.
      float y0 = rateDiff == 0 ?
        (this.topY + this.bottomY) / 2f : topY - (range.min - summary.minRate) * chartHeight / rateDiff;
      float y1 =
        rateDiff == 0 ? (this.topY + this.bottomY) / 2f : topY - (range.max - summary.minRate) * chartHeight / rateDiff;
      path.moveTo(x, y0);
      path.lineTo(x, y1);
      segments.add(path);
    }
  }

  private void updateLayout() {
    if (!empty) {
      buildTrend();
    } else {
      // With no records only the height is refreshed, which drawContent needs to place the no-data
      // message.
      updateHeight();
    }
  }

  private int getTopY() {
    // Lower chart edge: view height minus 1.5 text heights reserved below the plot.
    return (int) viewHeight - textHeight * 3 / 2;
  }

  private int getLabelPadding() {
    // Upper chart edge, 1.5 text heights from the top; hour labels are drawn at y = textHeight
    // inside this strip.
    return textHeight + textHeight / 2;
  }

  // Returns one {color, top, bottom} row per heart rate level between maxRate and minRate.
  private int[][] buildLevelBands(int maxRate, int minRate, int topY, int bottomY, int expectInterval) {
    // This order is the top-to-bottom order of the bands: the walk starts collecting at max's
    // level and stops after min's level, so max's level must come earlier here.
    final HeartRateLevel levels[] = {
      HeartRateLevel.DANGEROUS, HeartRateLevel.ANAEROBIC, HeartRateLevel.AEROBIC,
      HeartRateLevel.FAT_BURN, HeartRateLevel.WARM_UP, HeartRateLevel.RESTING
    };
    List<HeartRateLevel> bandLevels = new ArrayList<>();

    HeartRateLevel max = HeartRateLevel.levelOf(maxRate, expectInterval);
    HeartRateLevel min = HeartRateLevel.levelOf(minRate, expectInterval);
    if (max == min) {
      bandLevels.add(max);
    } else {
      boolean detected = false;
      for (int i = 0, len = levels.length; i < len; i++) {
        HeartRateLevel level = levels[i];
        if (max == level) {
          detected = true;
          bandLevels.add(level);
        } else if (min == level) {
          detected = false;
          bandLevels.add(level);
        } else if (detected) {
          bandLevels.add(level);
        }
      }
    }

    int count = bandLevels.size();
    // Equal rates force a single band, which also keeps heartDiff below from being zero.
    if (maxRate == minRate) {
      count = 1;
    }
    // Each row is {colour resource id, top y, bottom y}; drawHeartBands resolves the id with
    // getColor.
    int[][] result = new int[count][3];
    if (count == 1) {
      result[0][0] = HeartRateLevel.getHeartRateColor(bandLevels.get(0));
      result[0][1] = topY;
      result[0][2] = bottomY;
      return result;
    }

    int heartDiff = maxRate - minRate;
    // Here topY is the smaller y (maxRate) and bottomY the larger (minRate), so a boundary rate r
    // maps to bottomY - (r - minRate) * diff / heartDiff. Example: bottomY 170, topY 30, rates
    // 60..130: a boundary at 100 gives 170 - 40 * 140 / 70 = 90.
    int diff = bottomY - topY;
    for (int i = 0; i < count; i++) {
      HeartRateLevel level = bandLevels.get(i);
      // The first band runs from the top edge down to its level's start rate, the last from its
      // level's end rate down to the bottom edge; middle bands use the end rate for their top and
      // the start rate for their bottom.
      if (i == 0) {
        result[i][0] = HeartRateLevel.getHeartRateColor(level);
        result[i][1] = topY;
        result[i][2] = bottomY - ((HeartRateLevel.startHeartRateOf(level, expectInterval) - minRate) * diff) / heartDiff;
      } else if (i == count - 1) {
        result[i][0] = HeartRateLevel.getHeartRateColor(level);
        result[i][1] = bottomY - ((HeartRateLevel.endHeartRateOf(level, expectInterval) - minRate) * diff) / heartDiff;
        result[i][2] = bottomY;
      } else {
        result[i][0] = HeartRateLevel.getHeartRateColor(level);
        result[i][1] = bottomY - ((HeartRateLevel.endHeartRateOf(level, expectInterval) - minRate) * diff) / heartDiff;
        result[i][2] = bottomY - ((HeartRateLevel.startHeartRateOf(level, expectInterval) - minRate) * diff) / heartDiff;
      }
    }

    return result;
  }

  private void init(AttributeSet attrs, int defStyle) {
    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setStrokeWidth(getResources().getDimension(R.dimen.health_trend_stroke_width));
    textPaint.setTextSize(getResources().getDimension(R.dimen.health_heart_rate_char_text_size));
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setAlpha(128);
    // Text height and width are measured once here and reused for every layout padding, so later
    // text size changes do not move the chart edges.
    String maxStr = String.valueOf(24);
    textPaint.getTextBounds(maxStr, 0, maxStr.length(), textBounds);
    textHeight = textBounds.height();
    textWidth = textBounds.width();
    pointRadius = getResources().getDimensionPixelSize(R.dimen.health_trend_point_radius);

    segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    segmentPaint.setStyle(Paint.Style.STROKE);
    segmentPaint.setStrokeWidth(getResources().getDimension(R.dimen.health_trend_stroke_width));

    stepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    stepPaint.setStyle(Paint.Style.FILL);
    stepPaint.setColor(getResources().getColor(R.color.health_trend_step_bar));

    maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    maskPaint.setStyle(Paint.Style.FILL);
    maskPaint.setColor(Color.BLACK);

    gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    gridPaint.setStrokeWidth(getResources().getDimension(R.dimen.health_trend_stroke_width));
    gridPaint.setColor(Color.WHITE);
    gridPaint.setTextAlign(Paint.Align.CENTER);
    gridPaint.setAlpha(60);
    gridPaint.setStyle(Paint.Style.STROKE);
    // Dashes of 4 px drawn, then 4 px skipped.
    gridPaint.setPathEffect(new DashPathEffect(new float[] { 4, 4 }, 0));

    limitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    limitPaint.setStrokeWidth(getResources().getDimension(R.dimen.health_trend_stroke_width));
    limitPaint.setTextAlign(Paint.Align.CENTER);
    limitPaint.setAlpha(60);
    limitPaint.setStyle(Paint.Style.STROKE);
    limitPaint.setPathEffect(new DashPathEffect(new float[] { 4, 4 }, 0));

    gridPath = new Path();
  }

  private void onAnimationUpdate(ValueAnimator valueAnimator) {
    // Runs on each animator frame; postInvalidate queues a redraw with the new mask edge.
    animationProgress = (float) valueAnimator.getAnimatedValue();
    postInvalidate();
  }

  private int getHorizontalLineWidth() {
    // getWidth() minus the 16 px margin; x positions add the margin back, so data spans
    // 16..getWidth() - 16, while lines and the mask that add the margin to this width reach
    // getWidth().
    return getWidth() - getLeftRightTextWidth();
  }

  private int getLeftRightTextWidth() {
    return 16;
  }

  private void drawContent(Canvas canvas) {
    // The grid is always drawn; everything else needs heartTrackingBackground and the segments,
    // maxPoint and minPoint filled in by buildTrend.
    drawGrid(canvas);
    if (heartTrackingBackground) {
      if (empty) {
        // Message y is the midpoint between the top label strip (when steps are shown) and the
        // view bottom: viewHeight 200 and padding 30 give bottomPadding 170 and y = 115.
        float bottomPadding = showStep ? viewHeight - getLabelPadding() : viewHeight;
        textPaint.setTextSize(getResources().getDimension(R.dimen.health_heart_rate_char_text_size));
        textPaint.setAlpha(255);
        canvas.drawText(getResources().getString(R.string.health_heart_rate_no_heart_rate_detected),
          getWidth() / 2, viewHeight - (bottomPadding / 2), textPaint);
        return;
      }
      drawHeartBands(canvas);

      if (animating) {
        final int x = getLeftRightTextWidth();
        final int width = getHorizontalLineWidth();
        final int height = getTopY();
        // The black rect hides everything right of the reveal edge: with width 400 and progress
        // 0.25 it covers x 116..416, shrinking to nothing at 1.
        rect.set(x + width * animationProgress, getLabelPadding(), x + width, height);
        canvas.drawRect(rect, maskPaint);
      }

      if (summary.maxRate != summary.minRate) {

        // Each dot is a white circle one pixel larger drawn under the coloured one, giving a ring;
        // setColor also resets alpha to opaque here.
        textPaint.setColor(Color.WHITE);
        canvas.drawCircle(maxPoint.x, maxPoint.y, pointRadius + 1, textPaint);
        canvas.drawCircle(minPoint.x, minPoint.y, pointRadius + 1, textPaint);

        textPaint.setColor(getResources().getColor(R.color.health_trend_max_point_color));
        canvas.drawCircle(maxPoint.x, maxPoint.y, pointRadius, textPaint);
        textPaint.setColor(getResources().getColor(R.color.health_trend_min_point_color));
        canvas.drawCircle(minPoint.x, minPoint.y, pointRadius, textPaint);
      }
      drawLimitLabels(canvas);
    }
  }

  private void drawGrid(Canvas canvas) {
    final int width = getHorizontalLineWidth();
    final int height = getHeight();
    final int paddingLeft = getLeftRightTextWidth();
    final float descent = textPaint.descent();
    final float ascent = textPaint.ascent();

    textPaint.setColor(Color.WHITE);

    // Before any data has been laid out both edges are still 0, so they are computed from the
    // current text and view height.
    if (bottomY == 0 || topY == 0) {
      this.topY = getTopY();
      this.bottomY = getLabelPadding();
    }

    textPaint.setAlpha(128);
    textPaint.setTextSize(getResources().getDimension(R.dimen.health_heart_rate_line_height));
    for (int i = 0; i <= gridCount; i++) {
      // Labels read 0, 6, 12, 18, 24, one per six-hour column.
      String desc = String.valueOf(i * 6);
      if (i == 0) {
        canvas.drawText(desc, paddingLeft, textHeight, textPaint);
      } else if (i == gridCount) {
        canvas.drawText(desc, width, textHeight, textPaint);
      } else {
        canvas.drawText(desc, paddingLeft + (i * (width - paddingLeft) / gridCount), textHeight, textPaint);
      }

      gridPath.reset();
      gridPath.moveTo(paddingLeft + i * (width - paddingLeft) / gridCount, height);
      // Vertical lines stop at the label strip when steps are shown and reach the top otherwise.
      gridPath.lineTo(paddingLeft + i * (width - paddingLeft) / gridCount, showStep ? getLabelPadding() : 0);
      canvas.drawPath(gridPath, gridPaint);
    }

    // Five horizontal lines split the plot into quarters: edges 30 and 170 give gap 35 and lines
    // at 30, 65, 100, 135, 170.
    float gap = Math.abs(bottomY - topY) / 4f;
    for (int i = 0; i <= 4; i++) {
      gridPath.reset();
      gridPath.moveTo(0, bottomY + i * gap);
      gridPath.lineTo(paddingLeft + width, bottomY + i * gap);
      canvas.drawPath(gridPath, gridPaint);
    }
  }

  private void drawHeartBands(Canvas canvas) {
    // Bands are requested from the upper edge (label padding) down to getTopY, matching
    // buildLevelBands' top and bottom parameters.
    int[][] bandData = buildLevelBands(summary.maxRate, summary.minRate, getLabelPadding(), getTopY(), sampleInterval);
    int count = bandData.length;
    final int paddingLeft = getLeftRightTextWidth();
    final int width = getHorizontalLineWidth();
    // save/restore keeps the DIFFERENCE clips accumulated in the loop from affecting later
    // drawing. Each pass draws the segments in its band's colour, then excludes that band's rect
    // from the passes after it.
    canvas.save();
    segmentPaint.setStrokeWidth(getResources().getDimension(R.dimen.health_stroke_width_large));
    segmentPaint.setStrokeCap(Paint.Cap.ROUND);
    for (int i = 0; i < count; i++) {
      segmentPaint.setColor(getResources().getColor(bandData[i][0]));
      for (Path path : segments) {
        canvas.drawPath(path, segmentPaint);
      }

      rect.set(paddingLeft, bandData[i][1], paddingLeft + width, bandData[i][2]);
      // Pixels outside every band rect are painted by each pass, so they end in the last band's
      // colour.
      canvas.clipRect(rect, Region.Op.DIFFERENCE);
    }
    canvas.restore();
  }

  /**
   * The max line sits on bottomY (upper edge) with its value under it, flush with the right edge;
   * the min line sits on topY with its value centred at three quarters of the width, also just
   * below the line.
   */
  private void drawLimitLabels(Canvas canvas) {
    final float baseline = (textPaint.ascent() + textPaint.descent()) / 2f;
    final int width = getHorizontalLineWidth();
    final int paddingLeft = getLeftRightTextWidth();
    final int pointPadding = getResources().getDimensionPixelSize(R.dimen.health_trend_point_padding);
    textPaint.setTextSize(getResources().getDimension(R.dimen.health_heart_rate_line_height));
    if (summary.maxRate == summary.minRate) {
      return;
    }
    // A zero rate skips its line and label.
    if (summary.maxRate != 0) {
      int color = getResources().getColor(R.color.health_max_rate_line_color);
      limitPaint.setColor(color);
      // setColor also replaces the alpha, so the half-transparent alpha must be applied after it.
      limitPaint.setAlpha(128);
      gridPath.reset();
      gridPath.moveTo(0, bottomY);
      gridPath.lineTo(paddingLeft + width, bottomY);
      canvas.drawPath(gridPath, limitPaint);
      String maxStr = String.valueOf(summary.maxRate);
      textPaint.getTextBounds(maxStr, 0, maxStr.length(), textBounds);
      textPaint.setColor(color);
      // Text is centre-aligned, so subtracting half the label width puts its right edge at
      // getWidth().
      canvas.drawText(maxStr, paddingLeft + width - (textBounds.width() / 2),
        bottomY + baseline + textBounds.height() + pointPadding, textPaint);
    }
    if (summary.minRate != 0) {
      int color = getResources().getColor(R.color.health_min_rate_line_color);
      limitPaint.setColor(color);
      limitPaint.setAlpha(128);
      gridPath.reset();
      gridPath.moveTo(0, topY);
      gridPath.lineTo(paddingLeft + width, topY);
      canvas.drawPath(gridPath, limitPaint);
      String minDesc = String.valueOf(summary.minRate);
      textPaint.getTextBounds(minDesc, 0, minDesc.length(), textBounds);
      textPaint.setColor(color);
      canvas.drawText(minDesc, (paddingLeft + width) * 3 / 4 - (textBounds.width() / 2),
        topY + baseline + textBounds.height() + pointPadding, textPaint);
    }
  }

  /**
   * Stores the records and rebuilds geometry; summary must already be set, since buildTrend reads
   * it. With null or no records only a redraw happens, and drawContent takes the no-data path.
   */
  public void setData(List<HeartRateRecord> rates, int sampleInterval, long startTime) {
    this.empty = rates == null || rates.size() == 0;
    this.heartRates = rates;
    this.sampleInterval = sampleInterval;
    this.startTime = startTime;
    if (!this.empty) {
      updateLayout();
    }
    invalidate();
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

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Geometry depends on width and height, so it is rebuilt on every size change, including the
    // first layout.
    updateLayout();
  }

  /**
   * Each true call starts a fresh one-second linear 0 to 1 animation; at its end animating is
   * cleared and a redraw removes the mask. false only stops drawing the mask, not an animator
   * already running.
   */
  public void setAnimate(boolean animate) {
    this.animating = animate;
    if (animate) {
      animator = ValueAnimator.ofFloat(0, 1).setDuration(1000);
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

  public void setHeartTrackingBackground(boolean heartTrackingBackground) {
    this.heartTrackingBackground = heartTrackingBackground;
    invalidate();
  }

  public void setShowCurrentTimeLine(boolean showCurrentTime) {
    this.showCurrentTime = showCurrentTime;
    invalidate();
  }

  public void setShowStep(boolean showStep) {
    this.showStep = showStep;
    invalidate();
  }

  /**
   * Keeps the largest step value in maxStep, 0 for an empty list; the list must be non-null
   * because the loop iterates it.
   */
  public void setSteps(List<RangeRecord> steps) {
    this.steps = steps;
    maxStep = 0;
    for (RangeRecord range : steps) {
      if (range.value > maxStep) {
        maxStep = range.value;
      }
    }
    invalidate();
  }

  public void setSummary(HeartSummary summary) {
    this.summary = summary;
    invalidate();
  }
}
