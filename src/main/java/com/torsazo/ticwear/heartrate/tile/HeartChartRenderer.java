/*
 * Draws a HeartRateChartView off-screen into a bitmap, so a RemoteViews tile can show the chart as
 * an image.
 */
package com.torsazo.ticwear.heartrate.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.LinearLayout;

import app.util.TimeUtils;
import lib.core.heart.data.model.HeartRateRecord;

import com.torsazo.heartrate.data.view.HeartRateChartView;
import com.torsazo.heartrate.data.view.HeartSummary;

import java.util.List;

public class HeartChartRenderer {

    public static Bitmap renderChart(Context context, int width, int height,
                                     HeartSummary summary, List<HeartRateRecord> dataPoints, int heartMaxRate) {
        final HeartRateChartView chart = new HeartRateChartView(context);
        chart.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        // The view is never attached to a window, so its size is set by a manual layout call
        // before drawing.
        chart.layout(0, 0, width, height);

        chart.setHeartTrackingBackground(true);
        chart.setShowCurrentTimeLine(true);
        chart.setSummary(summary);
        chart.setShowCurrentTimeLine(true);
        // The chart's time axis starts at the start of today, as TimeUtils.startOfDay computes it
        // from the current time.
        long start = TimeUtils.startOfDay(System.currentTimeMillis()).getTimeInMillis();
        chart.setData(dataPoints, heartMaxRate, start);
        // ARGB_8888 takes four bytes per pixel; for example, 360 by 120 pixels makes about 173 KB,
        // and this bitmap goes into the RemoteViews on every refresh.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        chart.draw(canvas);
        return bitmap;
    }
}
