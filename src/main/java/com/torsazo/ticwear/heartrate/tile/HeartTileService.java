/*
 * Heart-rate tile service built on the tiles base class f. On focus it either loads fixed sample
 * data, when c() is true or f.d(tileId) holds, or it starts the monitor and history view models,
 * attaches a TileMonitorPresenter and subscribes to their live data. Each live-data change stores
 * the value in a field and asks HeartTileUpdater to refresh the tile. A refresh rebuilds
 * RemoteViews from those fields, picks a layout from permission, privacy consent and the tracking
 * switch, and renders the day chart as a bitmap. Blur clears the subscriptions, stops the view
 * models and unregisters the settings observer.
 */
package com.torsazo.ticwear.heartrate.tile;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import lib.core.health.common.arch.Disposables;
import lib.core.health.common.arch.Observables;
import app.util.TimeUtils;
import lib.core.heart.data.model.HeartRateRecord;
import lib.core.heart.data.stats.HeartRecordStore;
import lib.core.heart.data.stats.HeartRateStats;
import lib.shared.base.core.util.Logger;
import lib.shared.wear.permission.PermissionUtils;
import lib.shared.wear.settings.TrackingPrefs;

import com.google.android.clockwork.tiles.TileData;
import com.google.android.clockwork.tiles.f;
import com.torsazo.health.common.data.pojo.HeartRateLevel;
import com.torsazo.health.common.data.pojo.HeartRateRange;
import com.torsazo.health.common.data.pojo.HeartRateQuery;
import com.torsazo.heartrate.data.view.HeartSummary;
import com.torsazo.ticwear.heartrate.HeartRateActivity;
import com.torsazo.ticwear.heartrate.RequestPermissionActivity;
import com.torsazo.ticwear.heartrate.analytics.Analytics;
import com.torsazo.ticwear.heartrate.home.TileMonitorPresenter;
import com.torsazo.ticwear.heartrate.notification.HeartRateSettings;
import com.torsazo.ticwear.heartrate.viewmodel.HistoryViewModel;
import com.torsazo.ticwear.heartrate.viewmodel.MonitorViewModel;
import com.torsazo.wear.heartrate.aw.R;
import com.torsazo.wear.info.DeviceInfo;
import com.torsazo.wear.info.PrivacyInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.M)
public class HeartTileService extends f {

    /**
     * Latest daily summary, from summaryViewModel or the sample data. While it is null, fillViews
     * leaves the max, min and rest views as the layout defines them.
     */
    HeartSummary summary;

    /**
     * Day records drawn in the chart; they are passed unchanged to HeartChartRenderer and may be
     * null before the first emission.
     */
    List<HeartRateRecord> dataPoints;

    /**
     * Latest reading from the presenter; it stays 0 until a value arrives.
     */
    int heartRateValue;
    HeartRateLevel heartRateLevel = HeartRateLevel.NONE;
    /**
     * Status line text; when it is null or empty, heart_state keeps the layout's own text because
     * the views are rebuilt on each refresh.
     */
    String stateText;
    private static final String[] BODY_SENSOR_PERMISSIONS =
        new String[] {android.Manifest.permission.BODY_SENSORS};

    /**
     * Holds the live-data subscriptions made in subscribe; unsubscribe clears them on blur.
     */
    private final Disposables subscriptions = new Disposables();

    //dependent on the context, life cycle bind to context
    TileMonitorPresenter dataSource;

    //dependent on context, bind to life cycle
    HistoryViewModel summaryViewModel;

    //dependent on context, bind to life cycle
    MonitorViewModel heartRateViewModel;

    /**
     * Tile id from the last focus or blur; settingsObserver refreshes this id because the observer
     * has no tile id of its own.
     */
    int currentTileId;

    /**
     * Clearing the subscriptions first stops the callbacks before the presenter is detached from
     * its view model.
     */
    private void unsubscribe() {
        subscriptions.clear();
        if (dataSource != null) {
            dataSource.attachView(null);
        }
    }

    private void fillViews(RemoteViews views) {
        int heartMaxRate;
        String na = getString(R.string.heart_invalid);
        // For example, 72 shows as "72", while 0 or -1 shows the heart_invalid string.
        String hrValueStr = (heartRateValue != -1 && heartRateValue != 0) ?
            String.valueOf(heartRateValue) : na;

        views.setTextViewText(R.id.heart_value, hrValueStr);

        // With no level, the label shows the unit string in the layout's colour; with a level, it
        // shows the level name in that level's colour.
        views.setTextViewText(R.id.heart_level, getString((heartRateLevel == HeartRateLevel.NONE) ? R.string.heart_unit :
            HeartRateLevel.getHeartRateString(heartRateLevel)));
        if (heartRateLevel != HeartRateLevel.NONE) {
            views.setTextColor(R.id.heart_level, getColor(HeartRateLevel.getHeartRateColor(heartRateLevel)));
        }
        if (!TextUtils.isEmpty(stateText)) {
            views.setTextViewText(R.id.heart_state, stateText);
        }

        //update summary
        if (summary != null) {
            String maxStr = summary.hasMaxRate() ? String.valueOf(summary.maxRate) : na;
            views.setTextViewText(R.id.heart_max_value, maxStr);
            String minStr = summary.hasMinRate() ? String.valueOf(summary.minRate) : na;
            views.setTextViewText(R.id.heart_min_value, minStr);
            String restStr = summary.hasRestRate() ? String.valueOf(summary.restRate) : na;
            views.setTextViewText(R.id.heart_rest_value, restStr);
        }
        final Resources r = getResources();
        // The chart width is the screen width minus padding on both sides; for example, a 360 px
        // screen with 12 px padding gives a 336 px wide bitmap.
        int width = r.getDisplayMetrics().widthPixels - r.getDimensionPixelSize(R.dimen.hr_info_padding) * 2;
        int height = getResources().getDimensionPixelSize(R.dimen.heart_rate_chart_tile_height);
        DeviceInfo info = DeviceInfo.getInstance(this);
        HeartRateQuery query = HeartRateQuery.create(info.getAge(), info.getGender(), info.getHeight(), info.getWeight());
        heartMaxRate = query.maxHeartRate;
        // The maximum heart rate comes from the user's age, gender, height and weight; a result of
        // zero or less falls back to 25, the value the sample data also uses.
        if (heartMaxRate <= 0) {
            heartMaxRate = 25;
        }
        Bitmap chart = HeartChartRenderer.renderChart(this, width, height, summary, dataPoints, heartMaxRate);
        views.setImageViewBitmap(R.id.heart_chart, chart);
    }

    /**
     * dataMode 1 (forced, or c() true) always uses heart_tile_hrm_on. Otherwise the checks run in
     * order: no body-sensor permission gives the permission_off layout, no data_hrm consent gives
     * gdpr_off, tracking switched off gives hrm_off, and anything else gives hrm_on.
     */
    private RemoteViews buildRemoteViews(boolean forceUpdate) {
        int dataMode = 0;
        if (forceUpdate) {
            dataMode = 1;
        } else {
            dataMode = c() ? 1 : 0;
        }
        // Both checks run even in data mode 1, where the layout ignores them, because the click
        // bindings below still depend on them.
        boolean hasPermission = PermissionUtils.hasPermissions(this, BODY_SENSOR_PERMISSIONS);
        boolean aggregationAgreed = PrivacyInfo.getInstance(this).isDataAllowed("data_hrm");
        int layout = R.layout.heart_tile_hrm_on;
        if (dataMode == 0) {
            if (hasPermission) {
                if (aggregationAgreed) {
                    // ui enable switch
                    final boolean isEnabled = HeartRateSettings.isHeartRateEnabled(getApplicationContext());
                    if (!isEnabled) {
                        layout = R.layout.heart_tile_hrm_off;
                    }
                } else {
                    layout = R.layout.heart_tile_gdpr_off;
                }
            } else {
                layout = R.layout.heart_tile_hrm_permission_off;
            }
        }
        RemoteViews views = new RemoteViews(getPackageName(), layout);

        // goto_heart opens HeartRateActivity with the RETAIL category in data mode 1, or with
        // launch_from 2 when permission is granted; without permission in mode 0, no click is set
        // here.
        Intent intent = null;
        if (dataMode != 0) {
            intent = new Intent(this, HeartRateActivity.class);
            intent.addCategory("com.google.android.clockwork.RETAIL");
        } else if (hasPermission) {
            intent = new Intent(this, HeartRateActivity.class);
            intent.putExtra("launch_from", 2);
        }
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.goto_heart, pendingIntent);
        }
        // The settings button is bound in every case, including data mode 1.
        bindSettingsClick(views, aggregationAgreed);
        return views;
    }

    /**
     * Fills the fields with a fixed sample: records from HeartRecordStore for the current time,
     * one range covering the whole day, a reading of 77 and heart_rate_test_minutes_before
     * formatted with 5. Nothing is subscribed, so these values stay until the next focus.
     */
    private void loadDummyData() {
        final long now = System.currentTimeMillis();
        long start = TimeUtils.startOfDay(now).getTimeInMillis();
        List<HeartRateRecord> dummyRecords = HeartRecordStore.getHeartRecords(now);
        List<HeartRateRange> exerciseRanges = new ArrayList<HeartRateRange>();
        exerciseRanges.add(new HeartRateRange(start, start + TimeUnit.DAYS.toMillis(1)));

        summary = HeartRateStats.buildSummary(dummyRecords, exerciseRanges);
        dataPoints = dummyRecords;
        heartRateValue = 77;
        heartRateLevel = HeartRateLevel.levelOf(heartRateValue, 25);
        stateText = this.getString(R.string.heart_rate_test_minutes_before, 5);
    }

    /**
     * This callback and the ones below store the new value, then request a refresh of this tile
     * through HeartTileUpdater.
     */
    private void onLevelChanged(int tileId, HeartRateLevel next) {
        heartRateLevel = next;
        HeartTileUpdater.getInstance(HeartTileService.this).requestUpdate(tileId);
    }

    private void onStateChanged(int tileId, String next) {
        stateText = next;
        HeartTileUpdater.getInstance(HeartTileService.this).requestUpdate(tileId);
    }

    /**
     * next is unboxed into the int field, so a null emission would throw NullPointerException.
     */
    private void onValueChanged(int tileId, Integer next) {
        heartRateValue = next;
        HeartTileUpdater.getInstance(HeartTileService.this).requestUpdate(tileId);
    }

    /**
     * Only stores the summary and requests no refresh; it shows up at the next refresh, for
     * example when the day records emit.
     */
    private void onSummaryChanged(HeartSummary next) {
        summary = next;
    }

    private void onDataChanged(int tileId, List<HeartRateRecord> next) {
        dataPoints = next;
        HeartTileUpdater.getInstance(HeartTileService.this).requestUpdate(tileId);
    }

    /**
     * Without body-sensor permission, settings opens RequestPermissionActivity. With permission
     * and consent, it fires the com.torsazo.heart.SETTINGS action. With permission but no consent,
     * it opens HeartRateActivity with launch_from 2.
     */
    private void bindSettingsClick(RemoteViews views, boolean isAgree) {
        Intent intent = new Intent();
        if (!PermissionUtils.hasPermissions(this, BODY_SENSOR_PERMISSIONS)) {
            intent.setClass(this, RequestPermissionActivity.class);
        } else {
            if (isAgree) {
                intent.setAction("com.torsazo.heart.SETTINGS");
            } else {
                intent.setClass(this, HeartRateActivity.class);
                intent.putExtra("launch_from", 2);
            }
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.setting, pendingIntent);
    }

    /**
     * Builds the sample tile from local values and leaves the fields untouched, so a live tile's
     * stored state is not overwritten; the values match loadDummyData.
     */
    private void updateWithDummyData(int tileId) {
        RemoteViews views = buildRemoteViews(true);
        final long now = System.currentTimeMillis();
        long start = TimeUtils.startOfDay(now).getTimeInMillis();
        List<HeartRateRecord> dummyRecords = HeartRecordStore.getHeartRecords(now);
        List<HeartRateRange> exerciseRanges = new ArrayList<HeartRateRange>();
        exerciseRanges.add(new HeartRateRange(start, start + TimeUnit.DAYS.toMillis(1)));

        HeartSummary dummySummary = HeartRateStats.buildSummary(dummyRecords, exerciseRanges);
        int hr = 77;
        HeartRateLevel level = HeartRateLevel.levelOf(hr, 25);
        String status = this.getString(R.string.heart_rate_test_minutes_before, 5);
        // fill views
        views.setTextViewText(R.id.heart_value, String.valueOf(hr));
        views.setTextViewText(R.id.heart_level, getString(HeartRateLevel.getHeartRateString(level)));
        views.setTextColor(R.id.heart_level, getColor(HeartRateLevel.getHeartRateColor(level)));
        views.setTextViewText(R.id.heart_state, status);
        views.setTextViewText(R.id.heart_max_value, String.valueOf(dummySummary.maxRate));
        views.setTextViewText(R.id.heart_min_value, String.valueOf(dummySummary.minRate));
        views.setTextViewText(R.id.heart_rest_value, String.valueOf(dummySummary.restRate));
        final Resources r = getResources();
        int width = r.getDisplayMetrics().widthPixels - r.getDimensionPixelSize(R.dimen.hr_info_padding) * 2;
        int height = getResources().getDimensionPixelSize(R.dimen.heart_rate_chart_tile_height);
        Bitmap chart = HeartChartRenderer.renderChart(this, width, height, dummySummary, dummyRecords, 25);
        views.setImageViewBitmap(R.id.heart_chart, chart);

        // prepare update
        h(tileId, new TileData.b_2().c(views).a());
    }

    /**
     * Pushes freshly built views for tileId to the host; focus, update and the settings observer
     * all come through here.
     */
    private void updateTile(int tileId) {
        // A sample-data tile takes the hrm_on layout whatever the permission and privacy checks.
        RemoteViews views = buildRemoteViews(f.d(tileId));
        fillViews(views);
        h(tileId, new TileData.b_2().c(views).a());
    }

    /**
     * Must run after f has created dataSource and both view models. The presenter is bound to
     * heartRateViewModel before subscribing to its level, status and value, and every callback
     * captures tileId.
     */
    private void subscribe(int tileId) {
        dataSource.attachView(heartRateViewModel);
        subscriptions.add(Observables.subscribe(dataSource.getLevelLiveData(),
            level -> onLevelChanged(tileId, level)));
        subscriptions.add(Observables.subscribe(dataSource.getStatusLiveData(),
            state -> onStateChanged(tileId, state)));
        subscriptions.add(Observables.subscribe(dataSource.getValueLiveData(),
            value -> onValueChanged(tileId, value)));

        subscriptions.add(Observables.subscribe(summaryViewModel.getSummary(),
            summary -> onSummaryChanged(summary)));
        subscriptions.add(Observables.subscribe(summaryViewModel.getDayRecords(),
            records -> onDataChanged(tileId, records)));
    }

    /**
     * Teardown runs only when c() is false and f.d(tileId) does not hold, the exact opposite of
     * the condition in f that chose live sources. The analytics event and page are closed in the
     * reverse order of their opening.
     */
    @Override
    protected void e(int tileId) {
        Logger.log("heart.tile.service", "onTileBlur(%d)", tileId);
        super.e(tileId);
        currentTileId = tileId;
        if (!c() && !f.d(tileId)) {
            Analytics.getInstance().getTracker().eventEnd(getTileName());
            Analytics.getInstance().getTracker().pageEnd(getTileName());
            unsubscribe();
            if (null != heartRateViewModel) {
                heartRateViewModel.stop();
            }
            if (null != summaryViewModel) {
                summaryViewModel.stop();
            }
            // Unregisters the same observer object that f registered, so settings changes no
            // longer redraw the tile after blur.
            TrackingPrefs.getInstance(getApplicationContext()).unregisterObserver(settingsObserver);
        }
    }

    @Override
    protected void f(int tileId) {
        Logger.log("heart.tile.service", "onTileFocus(%d)", tileId);
        super.f(tileId);
        currentTileId = tileId;
        if (c() || f.d(tileId)) {
            loadDummyData();
        } else {
            Analytics.getInstance().getTracker().pageStart(getTileName());
            Analytics.getInstance().getTracker().eventStart(getTileName());

            // New view models and a new presenter are created on every focus, replacing any
            // references from an earlier focus.
            heartRateViewModel = new MonitorViewModel(this, true);
            summaryViewModel = new HistoryViewModel(this);
            dataSource = new TileMonitorPresenter(this);
            heartRateViewModel.start();
            summaryViewModel.start();

            // Watches the background_hrm setting under app_ctrl, so a change redraws the tile
            // through settingsObserver.
            TrackingPrefs.getInstance(getApplicationContext()).registerObserver(
                "app_ctrl",
                "background_hrm",
                settingsObserver
            );
            subscribe(tileId);
        }
        updateTile(tileId);
    }

    @Override
    protected void g(int tileId) {
        Logger.log("heart.tile.service", "onTileUpdate(%d)", tileId);
        if (!f.d(tileId) && !c()) {
            updateTile(tileId);
        } else {
            Logger.log("heart.tile.service", "isIdForDummyData(%d)", tileId);
            updateWithDummyData(tileId);
        }
    }

    private String getTileName() {
        return "heartrate_tile";
    }

    /**
     * Created with a null Handler, so onChange runs on the thread that delivers the change, and it
     * redraws the last focused or blurred tile id.
     */
    private ContentObserver settingsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            updateTile(currentTileId);
        }
    };
}
