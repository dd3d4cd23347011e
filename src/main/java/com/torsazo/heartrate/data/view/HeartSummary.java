/*
 * Plain holder for one heart-rate series' aggregates; the chart reads maxRate, minRate and their
 * indices into its record list, and the has* checks treat zero or negative values as absent.
 */
package com.torsazo.heartrate.data.view;

import com.health.base.util.time.TimeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HeartSummary {

  public int averageRate;
  public int maxRate;
  public int maxRateIndex;
  public int minRate;
  public int minRateIndex;
  public int restRate;
  public long uploadTime;

  public final List<Integer> rates = new ArrayList<>();

  public boolean hasMaxRate() {
    return maxRate > 0;
  }

  public boolean hasMinRate() {
    return minRate > 0;
  }

  public boolean hasRestRate() {
    return restRate > 0;
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "HeartSummary[uploadTime=%s, maxRate=%s, minRate=%s, restRate=%s]",
      TimeFormatter.format(uploadTime), maxRate, minRate, restRate);
  }
}
