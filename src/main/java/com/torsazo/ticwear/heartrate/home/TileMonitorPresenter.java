/*
 * Exposes a MonitorViewModel to a tile view as three LiveData streams: status text, heart-rate
 * level and numeric value. attachView subscribes to the view model's status, current heart rate
 * and recent record. On the first attach while the status is still Init, it starts monitoring if
 * isForeground allows it. Status changes drive a repeating "testing" dots animation posted on
 * MainHandler, release the wake lock and set the status and value text. Readings update the level
 * and value, and while running they also trigger a refresh limited to once per second. The
 * observers and the handler runnables all read and write the same fields: viewStatus,
 * latestHeartRate, dotIndex, lastUpdateTime and wakeLock.
 */
package com.torsazo.ticwear.heartrate.home;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import lib.core.health.common.arch.Attachable;
import lib.core.health.common.arch.Disposables;
import lib.core.health.common.arch.LiveData;
import lib.core.health.common.arch.MutableLiveData;
import lib.core.health.common.arch.Observables;
import app.util.SensorUtils;
import lib.core.base.util.charging.ChargingManager;
import lib.shared.base.core.util.Logger;
import shared.core.android.base.util.MainHandler;
import lib.core.heart.data.model.HeartRateRecord;
import lib.shared.wear.permission.PermissionUtils;

import com.torsazo.health.common.data.pojo.HeartRateLevel;
import com.torsazo.health.common.data.pojo.HeartRateQuery;
import com.torsazo.ticwear.heartrate.HeartRateActivity;
import com.torsazo.ticwear.heartrate.viewmodel.MonitorViewModel;
import com.torsazo.ticwear.heartrate.viewmodel.ViewStatus;
import com.torsazo.wear.heartrate.aw.R;
import com.torsazo.wear.info.DeviceInfo;
import com.torsazo.wear.info.PrivacyInfo;

import java.util.concurrent.TimeUnit;

/**
 * 用于关联 MonitorViewModel 和 TileMonitorView 的控制器
 */
public class TileMonitorPresenter implements Attachable<MonitorViewModel>, MonitorHost {
    private static final String[] BODY_SENSOR_PERMISSIONS = {android.Manifest.permission.BODY_SENSORS};
    /**
     * Four status suffixes with zero to three dots, cycled by updateDots.
     */
    private static final String[] LOADING_DOTS = {"", ".", "..", "..."};

    /**
     * Holds the three observer handles added in attachView.
     */
    private final Disposables subscriptions = new Disposables();

    private final LiveData<String> statusLiveData = new MutableLiveData<>();
    private final LiveData<HeartRateLevel> levelLiveData = new MutableLiveData<>();
    private final LiveData<Integer> valueLiveData = new MutableLiveData<>();

    /**
     * Starts at 0 and updateDots advances it before reading, so the first "testing" text has one
     * dot.
     */
    private int dotIndex = 0;

    /**
     * Stays Init until the first status callback, and attachView only auto-starts monitoring while
     * it is Init.
     */
    private ViewStatus viewStatus = ViewStatus.Init;

    /**
     * Last record from either heart-rate stream, used to show the last value and how long ago it
     * was taken when not measuring.
     */
    private HeartRateRecord latestHeartRate = null;

    private PowerManager.WakeLock wakeLock;
    private Context context;

    /**
     * Uptime of the last immediate refresh; at 0 the first refresh runs at once, provided the
     * device has been up for more than a second.
     */
    private long lastUpdateTime = 0;

    public TileMonitorPresenter(Context ctx) {
        context = ctx;
        // Fills the LiveData with preview values before any view model is attached.
        if (HeartRateActivity.retailMode) {
            showPreviewState();
        }
    }

    // 隐私协议
    @Override
    public boolean isForeground() {
        // Checks run in this order and stop at the first failure. Only the missing sensor and
        // charging show a toast; privacy and permission failures return silently.
        PrivacyInfo privacyInfo = PrivacyInfo.getInstance(context);
        if (!privacyInfo.isAllowed("data_hrm")) {
            return false;
        }

        if (!SensorUtils.hasHeartRateFeature(context)) {
            Toast.makeText(context, R.string.no_hr_sensor, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!PermissionUtils.hasPermissions(
                context,
                BODY_SENSOR_PERMISSIONS)
        ) {
            return false;
        }

        if (isCharging()) {
            Toast.makeText(context, R.string.heart_rate_test_tip, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public boolean isAutoMonitorEnabled() {
        // Checks only the sensor permission; it skips the privacy, sensor and charging checks that
        // isForeground makes.
        return PermissionUtils.hasPermissions(
                context,
                BODY_SENSOR_PERMISSIONS);
    }

    public LiveData<String> getStatusLiveData() {
        return statusLiveData;
    }

    public LiveData<Integer> getValueLiveData() {
        return valueLiveData;
    }

    public LiveData<HeartRateLevel> getLevelLiveData() {
        return levelLiveData;
    }

    /**
     * 初始化 MonitorView 后，手动刷新一次最新状态
     */
    @Override
    public void attachView(MonitorViewModel viewModel) {
        // Clearing first means attaching twice never leaves two sets of observers. A null view
        // model only removes them, stops the dots and releases the wake lock.
        subscriptions.clear();

        if (viewModel != null) {
            subscriptions.add(Observables.observe(viewModel.getStatus(), this::onViewStatusChanged));
            subscriptions.add(Observables.observe(viewModel.getHeartRateData(), this::onHeartRateChanged));
            subscriptions.add(Observables.observe(viewModel.getRecentData(), this::onHeartRateUpdated));
            // Requested after the observers are added, so the result reaches them.
            viewModel.refreshLatestAsync();

            // 首次进入时自动开始监测
            if (viewStatus == ViewStatus.Init) {
                // A status of Init here means no status change has been handled yet, so
                // reattaching after a measurement does not start another one.
                if (isForeground()) {
                    Logger.debug("heart.TileMonitorView", "Auto monitoring when App launch.");
                    viewModel.restart();
                    // The wake lock is taken only when monitoring is started here.
                    acquireWakeLock();
                } else {
                    Logger.warn("heart.TileMonitorView", "Policy denied, can't auto monitoring.");
                }
            }
        } else {
            stopDotsAnimation();
            releaseWakeLock();
        }
    }

    private void acquireWakeLock() {
        Logger.debug("heart.TileMonitorView", "acquireWakeLock");
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Turns the screen on when acquired, keeps the screen and keyboard fully lit while held,
        // and leaves the screen on briefly after release.
        int wakeFlags = PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE
                | PowerManager.FULL_WAKE_LOCK;
        wakeLock = pm.newWakeLock(wakeFlags, "heart:tile");
        // Not reference-counted, so a single release drops the lock however many times it was
        // acquired.
        wakeLock.setReferenceCounted(false);
        // 90,000 ms: the lock drops by itself if no End or Failed status releases it first.
        long timeoutMillis = 90 * 1000;
        wakeLock.acquire(timeoutMillis);
    }

    private void releaseWakeLock() {
        Logger.debug("heart.TileMonitorView", "releaseWakeLock");
        // Releases only a lock that is still held; with none held this does nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    // 收到心率后刷新 UI
    private void onHeartRateChanged(HeartRateRecord heartRate) {
        Logger.debug("heart.TileMonitorView", "Heart rate changed : " + heartRate);
        latestHeartRate = heartRate;

        // 正在测量中的时候，才可以更新显示的数值
        if (viewStatus.isRunning()) {
            // Readings change the display only while a measurement runs.
            if (heartRate != null) {
                // Rounds to the nearest int, so 72.5 becomes 73.
                updateLevel(Math.round(heartRate.value));
                // The throttled refresh re-runs onViewStatusChanged, which restarts the dots and
                // so also advances them by one step.
                throttledRefresh();
            }
        }
    }

    private void onHeartRateUpdated(HeartRateRecord heartRate) {
        // A null record is ignored. A record with nothing held is adopted. At End, only a record
        // matching the held one's value and time is accepted, and it also rewrites the "ago" text.
        // In any other status the record replaces the held one.
        if (latestHeartRate == null && heartRate != null) {
            latestHeartRate = heartRate;
            updateLevel(Math.round(heartRate.value));
        } else if (latestHeartRate != null && heartRate != null) {
            if (ViewStatus.End == viewStatus) {
                if (latestHeartRate.value == heartRate.value && latestHeartRate.time == heartRate.time) {
                    // 刷新了最近一次记录
                    latestHeartRate = heartRate;
                    updateLevel(Math.round(heartRate.value));
                    // Age is the current wall-clock time minus the record's time.
                    statusLiveData.setValue(formatLastTestTime(System.currentTimeMillis() - heartRate.time));
                }
            } else {
                latestHeartRate = heartRate;
                updateLevel(Math.round(heartRate.value));
            }
        }
    }

    // 收到 viewStatus 变化后刷新 UI
    private void onViewStatusChanged(ViewStatus viewStatus) {
        Logger.debugFormat("heart.TileMonitorView", "View status changed to %s", viewStatus);

        // context 为空时不再更新
        if (context == null) return;
        // Stored before the branches below, since updateDots, throttledRefresh and attachView read
        // it.
        this.viewStatus = viewStatus;

        // Running statuses restart the dots; every other status stops them.
        if (viewStatus.isRunning()) {
            startDotsAnimation();
        } else {
            stopDotsAnimation();
        }

        // Only End and Failed release the wake lock; the other statuses keep it.
        if (viewStatus == ViewStatus.End || viewStatus == ViewStatus.Failed) {
            releaseWakeLock();
        }

        // Starting passes the outer test but not the inner one, so it sets no text. Statuses other
        // than Init, End and Failed set no text here.
        if (viewStatus == ViewStatus.Init || viewStatus == ViewStatus.End || viewStatus == ViewStatus.Starting) {
            if ((viewStatus == ViewStatus.Init || viewStatus == ViewStatus.End)) {
                long now = System.currentTimeMillis();
                if (latestHeartRate != null) {
                    long diff = now - latestHeartRate.time;
                    updateLevel(Math.round(latestHeartRate.value));
                    // For example, a record 25 minutes old gives a diff of 1,500,000 ms, which is
                    // shown with the minutes-before string and 25.
                    statusLiveData.setValue(formatLastTestTime(diff));
                } else {
                    statusLiveData.setValue(context.getString(R.string.heart_week_no_data));
                    levelLiveData.setValue(HeartRateLevel.NONE);
                    // -1 marks that there is no reading.
                    valueLiveData.setValue(-1);
                }
            }
        } else {
            if (viewStatus == ViewStatus.Failed) {
                if (latestHeartRate != null) {
                    updateLevel(Math.round(latestHeartRate.value));
                }
                statusLiveData.setValue(context.getString(R.string.heart_rate_test_failure));
            }
        }
    }

    private void updateDots() {
        // Steps 1, 2, 3, 0, 1 and so on, so the suffix repeats every four calls.
        dotIndex = (dotIndex + 1) % LOADING_DOTS.length;
        statusLiveData.setValue(context.getString(R.string.heart_rate_testing) + LOADING_DOTS[dotIndex]);
    }

    private void updateLevel(int value) {
        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
        // The maximum heart rate comes from the device profile's age, gender, height and weight.
        HeartRateQuery healthHeartRateQuery = HeartRateQuery.create(deviceInfo.getAge(), deviceInfo.getGender(), deviceInfo.getHeight(), deviceInfo.getWeight());
        int maximumHeartRate = healthHeartRateQuery.maxHeartRate;
        // A non-positive maximum falls back to 25, so levelOf never receives zero or a negative
        // value.
        if (maximumHeartRate <= 0) {
            maximumHeartRate = 25;
        }

        HeartRateLevel level = HeartRateLevel.levelOf(value, maximumHeartRate);
        levelLiveData.setValue(level);
        valueLiveData.setValue(value);
    }

    private boolean isCharging() {
        int chargingState = ChargingManager.getInstance(context).state;
        // Any nonzero state counts as charging and blocks a new measurement.
        return chargingState != 0;
    }

    private String formatLastTestTime(long lastTestTimeDiffMillis) {
        String lastTest;
        // Under 60,000 ms shows "just now", and a negative age also lands here. Under 3,600,000 ms
        // shows whole minutes rounded down, so 150,000 ms gives 2. Anything longer shows whole
        // hours rounded down, so 5,400,000 ms gives 1.
        if (lastTestTimeDiffMillis < TimeUnit.MINUTES.toMillis(1)) {
            lastTest = context.getString(R.string.heart_rate_test_just_now);
        } else if (lastTestTimeDiffMillis < TimeUnit.HOURS.toMillis(1)) {
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(lastTestTimeDiffMillis);
            lastTest = context.getString(R.string.heart_rate_test_minutes_before, minutes);
        } else {
            int hours = (int) TimeUnit.MILLISECONDS.toHours(lastTestTimeDiffMillis);
            lastTest = context.getString(R.string.heart_rate_test_hours_before, hours);
        }
        return lastTest;
    }

    private void showPreviewState() {
        // Value 77 with its level from the profile, plus a status formatted from 600,000 ms, which
        // gives 10 minutes.
        updateLevel(77);
        long lastTestTime = TimeUnit.MINUTES.toMillis(10);
        statusLiveData.setValue(formatLastTestTime(lastTestTime));
    }

    /**
     * 以下函数用于更新显示的动画
     * ---------*/

    private void startDotsAnimation() {
        // Runs the first step at once instead of after 1300 ms.
        dotsRunnable.run();
    }

    private void stopDotsAnimation() {
        MainHandler.get().removeCallbacks(dotsRunnable);
    }

    private final Runnable dotsRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing before posting keeps a single pending callback, even when start is called
            // again while the loop is running.
            MainHandler.get().removeCallbacks(this);
            updateDots();
            MainHandler.get().postDelayed(this, 1300);
        }
    };

    private void throttledRefresh() {
        // Cancels any deferred refresh so at most one stays queued.
        MainHandler.get().removeCallbacks(updateRunnable);
        long timestamp = SystemClock.elapsedRealtime();
        long delay = 1000;
        // For example, with the last refresh at 10,000 and now at 10,400, the refresh is posted
        // 1000 + 10,000 - 10,400 = 600 ms later, at 11,000, exactly one second after the previous
        // one.
        if (timestamp - lastUpdateTime >= delay) {
            lastUpdateTime = timestamp;
            onViewStatusChanged(viewStatus);
        } else {
            // throttle
            MainHandler.get().postDelayed(updateRunnable, delay + lastUpdateTime - timestamp);
        }
    }

    /**
     * Re-enters throttledRefresh, which by then finds that a full second has passed and refreshes.
     */
    private final Runnable updateRunnable = () -> throttledRefresh();

}
