/*
 * Drives the heart-rate home screen by binding to a MonitorViewModel and turning its status,
 * live-reading and recent-record streams into icon, text, animation and keep-screen-on changes. A
 * separate heart-health (RRI) detection runs through HeartHealthControl, whose callbacks set the
 * state of the top detect view. setViewModel replaces all subscriptions and the icon click
 * handler, and it may start a measurement at once or schedule a delayed call; passing null unbinds
 * the view and pauses health detection. A running status starts a dots ticker, which keeps either
 * a pulse timed to the last bpm or a looping idle drawable going, and the measuring animation
 * follows one second later; End or Failed brings in the result view and a retry icon. The
 * monitoring flag is set by stopMonitoring and finishMonitoring and cleared only through
 * setMonitoring, so the host listener's refresh fires at most once per cycle.
 */
package com.torsazo.ticwear.heartrate.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import lib.core.base.util.charging.ChargingManager;
import lib.shared.base.core.util.AppInfo2;
import lib.shared.base.core.util.Logger;
import shared.core.android.base.util.VibrationHelper;
import shared.core.android.base.util.MainHandler;
import lib.core.health.common.arch.ViewModelBinder;
import lib.core.health.common.arch.Observables;
import lib.core.health.common.arch.Disposables;
import app.util.SensorUtils;
import lib.core.heart.data.model.HeartRateRecord;
import lib.shared.wear.privacy.PermissionRequestBuilder;
import lib.shared.wear.permission.PermissionUtils;
import lib.shared.wear.settings.TrackingPrefs;

import com.torsazo.health.common.data.pojo.HeartRate;
import com.torsazo.health.common.data.pojo.HeartRateQuery;
import com.torsazo.health.common.data.pojo.HeartRateLevel;
import com.torsazo.ticwear.heartrate.HeartRateActivity;
import com.torsazo.ticwear.heartrate.SensorPermissions;
import com.torsazo.ticwear.heartrate.analytics.Analytics;
import com.torsazo.ticwear.heartrate.home2.HomeFragment;
import com.torsazo.ticwear.heartrate.ui.views.HeartHealthDetectView;
import com.torsazo.ticwear.heartrate.viewmodel.ViewStatus;
import com.torsazo.ticwear.heartrate.viewmodel.HeartHealthControl;
import com.torsazo.ticwear.heartrate.viewmodel.MonitorViewModel;
import com.torsazo.wear.common.steps.StepsSession;
import com.torsazo.wear.info.DeviceInfo;
import com.torsazo.wear.info.PrivacyInfo;
import com.torsazo.wear.heartrate.aw.R;

/*
 * 该类负责处理心率界面UI展示
 *
 */
public class HeartRateMonitorView implements ViewModelBinder<MonitorViewModel>, HeartHealthControl.Callback, View.OnClickListener {

    View rootView;

    View resultView;
    ImageView animationView;

    ImageView heartIconView;
    TextView heartValueText;

     LinearLayout heartIconLayout;
     TextView heartLevelText;

    HeartHealthDetectView healthDetectView;

    /**
     * Holds the three observers added in setViewModel; cleared on every rebind so an earlier view
     * model stops driving this view.
     */
    private final Disposables subscriptions = new Disposables();

    /**
     * Null while unbound; onClick and setViewModel check it before calling stopNow.
     */
    private MonitorViewModel viewModel;
    /**
     * Created only when heart-health tracking was enabled at construction, otherwise null;
     * isRriRunning checks both.
     */
    private HeartHealthControl healthControl;
    private Context context;
    private HeartHomeCallback listener;

    private Fragment fragment;

    private ValueAnimator pulseAnimator;

    private AnimatedVectorDrawableCompat heartRateAnimDrawable;
    private Animatable2Compat.AnimationCallback heartRateAnimCallback;

    private AnimatedVectorDrawableCompat idleAnimDrawable;
    private Animatable2Compat.AnimationCallback idleAnimCallback;

    /**
     * While true, stopMonitoring and finishMonitoring skip listener.refresh, scheduleAutoStart
     * posts nothing, and the dots ticker pulses instead of showing the idle drawable.
     */
    private boolean monitoring;

    // 心率RRI是否支持
    private boolean rriSupported;

    /**
     * Posted by scheduleAutoStart and removed by stopMonitoring, so a delayed call is dropped if
     * stopMonitoring already ran.
     */
    private final Runnable stopRunnable = this::stopMonitoring;

    // 自动发起心率測試（用在进入App）
    private boolean autoStartPending = true;

    /**
     * Overwritten by refreshAutoMonitorAllowed from the host; once false, autoStartMonitoring
     * returns before asking the host again, until setAutoMonitorAllowed(true) or an icon click
     * sets it back.
     */
    private boolean autoMonitorAllowed = true;

    /**
     * True once the measuring animation has started for the current binding, which stops
     * onViewStatusChanged from scheduling it again; reset by setViewModel and icon clicks.
     */
    private boolean measureStarted = false;

    private int dotIndex = 0;

    private static final String[] DOTS = { "", ".", "..", "..." };

    private final Runnable dotsRunnable = new Runnable() {
        @Override
        public void run() {
            // Dropping any queued copy first keeps a single tick pending even when
            // startDotsAnimation runs this directly while a post is outstanding.
            MainHandler.get().removeCallbacks(this);
            advanceDots();
            if (monitoring) {
                // startPulse builds an animator only if none exists, so repeated ticks leave a
                // running pulse untouched.
                startPulse();
            } else {
                showIdleAnimation();
            }
            // Reposts itself every 1300 ms until stopDotsAnimation removes it.
            MainHandler.get().postDelayed(this, 1300);
        }
    };

    /**
     * Starts at Init and changes only in onViewStatusChanged after its permission, retail-mode and
     * Activity checks pass, so those early returns leave the previous status in place.
     */
    private ViewStatus viewStatus = ViewStatus.Init;

    /** The latest heart rate result. */
    private HeartRateRecord heartRateResult = null;

    /**
     * Rounded bpm from a live reading taken while running; read when End arrives to decide whether
     * to send the measure event, then reset to 0.
     */
    private int heartRate;

    /** Vibrates once unless theater mode is on. */
    private void vibrateOnce() {
        // A missing setting reads as 0, which counts as theater mode off.
        boolean theaterMode = Settings.Global.getInt(
                this.context.getContentResolver(), "theater_mode_on", 0) != 0;
        Logger.debug("heart.MonitorView", "vibrateOnce theaterMode %s", theaterMode);
        if (!theaterMode) {
            VibrationHelper.vibrate(context, new long[] {200, 400, 200, 400});
        }
    }

    public void setAutoMonitorAllowed(boolean autoMonitorAllowed) {
        this.autoMonitorAllowed = autoMonitorAllowed;
    }

    /**
     * Clearing the flag re-arms listener.refresh in stopMonitoring and finishMonitoring.
     */
    public void setMonitoring(boolean monitoring) {
        this.monitoring = monitoring;
    }

    /**
     * Every id looked up below must exist in rootView's layout, and both animation drawables are
     * built here before any binding so that later status changes can start and stop them.
     */
    public HeartRateMonitorView(View rootView, Context context, Fragment fragment, HeartHomeCallback listener) {
        this.rootView = rootView;
        this.context = context;
        this.fragment = fragment;
        this.listener = listener;

        resultView = rootView.findViewById(R.id.result_view);

        animationView = rootView.findViewById(R.id.animation_view);

        heartIconView = rootView.findViewById(R.id.heart_icon);
        heartValueText = rootView.findViewById(R.id.heart_value);
        heartIconLayout = rootView.findViewById(R.id.heart_icon_view);
        heartLevelText = rootView.findViewById(R.id.heart_level);
        healthDetectView = rootView.findViewById(R.id.heart_health_top_view);

        idleAnimDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.heart_anim);
        // When this callback's onAnimationEnd fires, the idle drawable restarts after 200 ms, so the idle
        // animation keeps looping while the callback is registered.
        idleAnimCallback = new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);
                heartIconLayout.postDelayed(() -> startAnimation(), 200);
            }

            private void startAnimation() {
                idleAnimDrawable.start();
            }
        };

        // Must run before startMeasuringAnimation or showResultView, which use the measuring
        // drawable and its callback.
        initAnimations();

        // Read once, so a later change to the preference does not create or drop healthControl.
        rriSupported = TrackingPrefs.getInstance(AppInfo2.getContext())
                .isHeartHealthEnabled();
        if (rriSupported) {
            healthDetectView.setVisibility(View.VISIBLE);
            healthDetectView.setOnClickListener(this);
            healthControl = new HeartHealthControl(context, this);

        } else {
            healthControl = null;
            healthDetectView.setVisibility(View.GONE);
        }

        // Retail mode plays a timed demo instead of waiting for a view model.
        if (HeartRateActivity.retailMode) {
            playIntroAnimation();
        }
    }

    /**
     * Assumes healthControl is non-null; it is only reached from onClick after that check.
     */
    private void stopRri() {
        if(healthControl.isMonitoring()) {
            healthControl.stopDetect(true);
        }
    }

    /**
     * Picks state 2 when canMonitor passes and 0 otherwise; canMonitor may also show the charging
     * toast.
     */
    private void refreshHealthState() {
        if (canMonitor(context)) {
            healthDetectView.setViewState(2);
        } else {
            healthDetectView.setViewState(0);
        }
    }

    /**
     * Runs after the one-second delay, so it rechecks the current status and does nothing if
     * measuring already ended.
     */
    private void startMeasuringUiIfRunning() {
        if (viewStatus.isRunning()) {
            startMeasuringAnimation();
        }
    }

    /**
     * The animated value, between 0.6 and 1.0, drives size and opacity together; at the low point
     * the icon is at 60% scale and 60% alpha.
     */
    private void applyPulseScale(ValueAnimator animation) {
        float scale = (float) animation.getAnimatedValue();
        heartIconView.setScaleX(scale);
        heartIconView.setScaleY(scale);
        heartIconView.setAlpha(scale);
    }

    /**
     * Resets the auto-start flags so the forced restart below can go through even without the
     * health sensor permission, and resets measureStarted so the measuring UI is shown again.
     */
    private void onIconClicked(MonitorViewModel viewModel, View v) {
        autoStartPending = true;
        autoMonitorAllowed = true;
        measureStarted = false;
        PrivacyInfo privacyInfo = PrivacyInfo.getInstance(AppInfo2.getContext());
        // Starts the consent steps with an empty completion, so the restart below does not wait
        // for their outcome.
        if (!privacyInfo.isScopeGranted("data_hrm") && context instanceof Activity) {
            StepsSession authSteps = new StepsSession(
                    new PermissionRequestBuilder((Activity) context)
                            .setPermissions(new String[] {"data_hrm"})
                            .setRationale(new String[] {context.getString(R.string.privacy_description)}));
            authSteps.start((step, result) -> { });
        }

        Analytics.getInstance().getTracker()
                .getClick().page("home")
                .action("remeasure").send();
        Logger.warn("heart.MonitorView", "click heart icon to restart");
        // A running RRI detection is stopped first because the forced start ignores it.
        if (isRriRunning()) {
            healthControl.stopDetect(false);
        }
        healthDetectView.setViewState(0);
        autoStartMonitoring(viewModel,true);
    }

    /**
     * Only when monitoring is false does it post stopMonitoring to run after 1000 ms; an earlier
     * stopMonitoring call removes this post.
     */
    private void scheduleAutoStart() {
        if (!monitoring) {
            MainHandler.get().postDelayed(stopRunnable, 1000);
        }
    }

    /**
     * Returns true whenever the health sensor permission is enabled. Without it, the first call
     * after autoStartPending is set returns true and later calls return false. For example, launch
     * gives true and the next call false, until onIconClicked sets the flag again.
     */
    private boolean canAutoMonitor() {
        PrivacyInfo privacyInfo = PrivacyInfo.getInstance(AppInfo2.getContext());
        if (privacyInfo.isPermissionEnabled("permission_health_sensor")) {
            return true;
        }
        if (autoStartPending) {
            autoStartPending = false;
            return true;
        }
        return false;
    }

    private void onHeartRateChanged(HeartRateRecord record) {
        Logger.debug("heart.MonitorView", "Heart rate changed to：%s", record.toString());
        // Readings that arrive without the body sensors permission are dropped without being
        // stored.
        if (!PermissionUtils.isPermissionGranted(context,
                SensorPermissions.BODY_SENSORS_PERMISSION)) {
            return;
        }
        // Stored even when not running, so the next status change and startPulse can use it.
        heartRateResult = record;
        if (viewStatus.isRunning()) {
            // Rounds the reading, for example 72.5 to 73; End later checks this field for the
            // analytics event.
            heartRate = Math.round(record.value);
            finishMonitoring();
            showResultView();
            showHeartRate(heartRate);
        }
    }

    /**
     * Takes the record when none is stored. During End it replaces the stored result only when
     * value and time both match, so a different record cannot overwrite the reading just shown. In
     * any other status it replaces the result, and a null record changes nothing.
     */
    private void onHeartRateSet(HeartRateRecord record) {
        if (!PermissionUtils.isPermissionGranted(context,
                SensorPermissions.BODY_SENSORS_PERMISSION)) {
            return;
        }
        if (heartRateResult == null && record != null) {
            heartRateResult = record;
            showHeartRate(Math.round(record.value));
        } else if (heartRateResult != null && record != null){
            if (ViewStatus.End == viewStatus) {
                if (heartRateResult.value == record.value &&
                        heartRateResult.time == record.time) {
                    heartRateResult = record;
                    showHeartRate(Math.round(record.value));
                }
            } else {
                heartRateResult = record;
                showHeartRate(Math.round(record.value));
            }
        }
    }

    /**
     * Applies a status in a fixed order: screen flag, delayed measuring UI, dots and pulse, icon,
     * shown value, result view and health state, then analytics.
     */
    private void onViewStatusChanged(ViewStatus viewStatus) {
        if (!PermissionUtils.isPermissionGranted(context,
                SensorPermissions.BODY_SENSORS_PERMISSION)) {
            return;
        }
        Logger.debug("heart.MonitorView", "View status changed to %s", viewStatus);
        if (HeartRateActivity.retailMode) {
            return;
        }
        if (context == null) {
            return;
        }
        if (!(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) context;

        // Stored before the delayed task below is posted, because that task reads this field.
        this.viewStatus = viewStatus;

        if (viewStatus.isRunning()) {
            Logger.info("heart.MonitorView", "add FLAG_KEEP_SCREEN_ON");
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // While RRI detection runs, the screen stays on even after the heart-rate measurement
            // stops.
            if (!isRriRunning()) {
                Logger.info("heart.MonitorView", "clear FLAG_KEEP_SCREEN_ON");
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        // Posted at most once per binding or click, because startMeasuringAnimation sets
        // measureStarted.
        if (viewStatus.isRunning() && !measureStarted) {
            MainHandler.get().postDelayed(() -> startMeasuringUiIfRunning(), 1000);
        }

        if (viewStatus.isRunning()) {
            startDotsAnimation();
        } else {
            // The ticker is removed before the pulse is ended, so no later tick rebuilds the
            // animator.
            stopDotsAnimation();
            stopPulse();
        }

        if (viewStatus == ViewStatus.Init) {
            heartIconView.setPadding(0, 0, 0, 0);
            heartIconView.setImageResource(R.drawable.heart_scale);
        } else if (viewStatus == ViewStatus.End || viewStatus == ViewStatus.Failed) {
            // Top padding is twice the side padding; Init resets all padding to 0.
            int leftPadding = (int)context.getResources().getDimension(R.dimen.retry_icon_left_padding);
            heartIconView.setPadding(leftPadding, leftPadding * 2, leftPadding, 0);
            heartIconView.setImageResource(R.drawable.retry);
        }

        if (heartRateResult != null) {
            // This local shadows the field, so the field heartRate is left unchanged here.
            int heartRate = Math.round(heartRateResult.value);
            if (viewStatus == ViewStatus.Init || viewStatus == ViewStatus.End) {
                showHeartRate(heartRate);
            } else if (viewStatus == ViewStatus.Failed) {
                showHeartRate(heartRate);
                // Failed also calls finishMonitoring, which fires the host refresh unless
                // monitoring is already set.
                finishMonitoring();
            }
        } else {
            if (viewStatus == ViewStatus.Init || viewStatus == ViewStatus.End) {
                showHeartRate(0);
            } else if (viewStatus == ViewStatus.Failed) {
                showHeartRate(0);
                finishMonitoring();
            }
        }

        if (viewStatus == ViewStatus.End || viewStatus == ViewStatus.Failed) {
            showResultView();

            if (!isRriRunning()) {
                if (canMonitor(context)) {
                    healthDetectView.setViewState(2);
                }
            }
        }

        // End sends the measure event only if a live reading arrived during this run, meaning the
        // field is above 0; Failed always sends it. Resetting to 0 keeps a repeated End from
        // sending again.
        if (viewStatus == ViewStatus.Init) {
            heartRate = 0;
        } else if (viewStatus == ViewStatus.End) {
            if (this.heartRate > 0) {
                Analytics.getInstance().getTracker()
                        .getMeasure().action("measure")
                        .result(resultTag(viewStatus)).send();
            }
            this.heartRate = 0;
        } else if (viewStatus == ViewStatus.Failed) {
            Analytics.getInstance().getTracker()
                    .getMeasure().action("measure")
                    .result(resultTag(viewStatus)).send();
            this.heartRate = 0;
        }
    }

    /** Advances the dots index. */
    private void advanceDots() {
        // The modulo by DOTS.length, which is 4, wraps index 3 back to 0.
        dotIndex = (dotIndex + 1) % DOTS.length;
    }

    /**
     * Builds a pulse only when none exists, with a period of one beat from the stored result: 75
     * bpm gives 800 ms, and no result gives bpm 0, which becomes 1200 ms. showHeartRate retimes it
     * for later values.
     */
    private void startPulse() {
        if (pulseAnimator == null) {
            heartIconView.setPadding(0, 0, 0, 0);
            heartIconView.setImageResource(R.drawable.heart_scale);
            pulseAnimator = ValueAnimator.ofFloat(1.0f, 0.6f, 1.0f);
            int bpm = (heartRateResult != null) ? Math.round(heartRateResult.value) : 0;
            pulseAnimator.setDuration(pulseDuration(bpm));
            pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            pulseAnimator.addUpdateListener(anim -> applyPulseScale(anim));
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnimator.start();
        }
    }

    private void playIntroAnimation() {
        startDotsAnimation();
        // animate() with no property changes acts as a 3000 ms timer; when it ends, the dots stop
        // and the fixed value 77 is shown.
        heartLevelText.animate().setDuration(3000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                stopDotsAnimation();
                showHeartRate(77);
            }
        }).start();
    }

    private void startMeasuringAnimation() {
        resultView.setVisibility(View.GONE);
        animationView.setVisibility(View.VISIBLE);
        // Registering the callback makes the drawable loop, and showResultView unregisters it.
        heartRateAnimDrawable.registerAnimationCallback(heartRateAnimCallback);
        heartRateAnimDrawable.start();
        measureStarted = true;
        heartLevelText.setText(R.string.heart_monitor_measuring);
        heartLevelText.setTextColor(context.getResources().getColor(R.color.measuring_text_color));
        heartLevelText.setBackgroundResource(R.drawable.heart_monitor_running_bg);
    }

    private void startDotsAnimation() {
        // Runs the first tick at once, and that tick schedules the next one.
        dotsRunnable.run();
    }

    /**
     * force skips only the running-RRI check; the host must still be a foreground MonitorHost with
     * auto-monitoring enabled. Because the condition short-circuits, a false autoMonitorAllowed
     * means the host is not asked.
     */
    private void autoStartMonitoring(MonitorViewModel viewModel, boolean force) {
        if (!force && isRriRunning()) {
            return;
        }
        if (!isHostReady() || !autoMonitorAllowed || !refreshAutoMonitorAllowed()) {
            return;
        }
        Logger.info("heart.MonitorView", "Auto monitoring when App launch.");
        if (canAutoMonitor()){
            healthDetectView.setViewState(0);
            viewModel.restart();
        }
    }

    @Override
    public void setViewModel(MonitorViewModel viewModel) {
        // In retail mode nothing is bound, so no status updates arrive.
        if (HeartRateActivity.retailMode) {
            stopMonitoring();
            return;
        }
        Logger.debug("heart.MonitorView",
                "setViewModel viewModel = %s", viewModel);
        if (viewModel == null) {
            // A running measurement is stopped before unbinding, because the observers are about
            // to be cleared.
            if (this.viewModel != null && viewStatus.isRunning()) {
                Logger.info("heart.MonitorView", "Stop monitoring when UI dismiss.");
                // force to stop
                stopMonitoring();
                this.viewModel.stopNow();
            }
            if (healthControl != null) {
                healthControl.onPause();
            }
        } else {
            if (healthControl != null) {
                healthControl.onResume();
            }
        }
        this.viewModel = viewModel;
        // Subscriptions and the click listener are cleared before the null check, so a null model
        // leaves the view fully detached.
        subscriptions.clear();
        heartIconLayout.setOnClickListener(null);
        if (viewModel == null) {
            return;
        }
        subscriptions.add(Observables.observe(viewModel.getStatus(), this::onViewStatusChanged));
        subscriptions.add(Observables.observe(viewModel.getHeartRateData(), this::onHeartRateChanged));
        subscriptions.add(Observables.observe(viewModel.getRecentData(), this::onHeartRateSet));
        // Reset so the next running status schedules the measuring UI again.
        measureStarted = false;
        viewModel.refreshLatestAsync();
        // The listener captures this model, so a click restarts the model bound now.
        View.OnClickListener listener = v -> onIconClicked(viewModel, v);
        heartIconLayout.setOnClickListener(listener);
        if (viewStatus.canStart()) {
            Logger.warn("heart.MonitorView",
                    "set view model not null to restart");
            // When the fragment is not visible, only the delayed stopMonitoring call is scheduled
            // instead of an auto start.
            if (fragment.getUserVisibleHint()) {
                autoStartMonitoring(viewModel,false);
            } else {
                Logger.warn("heart.MonitorView", "Policy denied, can't auto monitoring.");
                scheduleAutoStart();
            }
        }
    }

    /**
     * Checks in order: heart-health tracking with a device sensor, auto-detect, the body sensors
     * permission, and charging state 0; any failed check returns false. The charging case also
     * shows a toast, so every caller can trigger it.
     */
    private boolean canMonitor(Context context) {
        boolean rri = TrackingPrefs.getInstance(AppInfo2.getContext()).isHeartHealthEnabled() && SensorUtils.hasDeviceSensor(context);
        if (rri) {
            boolean isAutoDetectHeartHealth = TrackingPrefs.getInstance(context).isAutoDetectEnabled();
            Logger.debug("heart.MonitorView", "onReceive isAutoDetectHeartHealthEnabled: %b ",isAutoDetectHeartHealth);
            if (!isAutoDetectHeartHealth) {
                return false;
            }
            if (!PermissionUtils.hasPermission(context, "android.permission.BODY_SENSORS")) {
                Logger.info("heart.MonitorView", "Has no permission, can't monitoring");
                return false;
            }
            ChargingManager cm = ChargingManager.getInstance(context);
            if (cm.state != 0){
                Logger.info("heart.MonitorView","Is charging, can't monitoring");
                Toast.makeText(this.context,R.string.heart_healt_charging_tip,Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        } else {
            Logger.info("heart.MonitorView", "not rover u watch or not support rri sensor!");
            return rri;
        }
    }

    @Override
    public void onComplete() {
        Logger.info("heart.MonitorView", "onMonitorSuccess");

        // Shows state 3 for two seconds, then falls back to 2 or 0 through refreshHealthState.
        healthDetectView.setViewState(3);
        MainHandler.get().postDelayed(() -> refreshHealthState(), 2000);
    }

    @Override
    public void onStop() {
        Logger.info("heart.MonitorView", "onMonitorFail");
        // Uses the same mapping as refreshHealthState, applied at once.
        if (canMonitor(context)) {
            healthDetectView.setViewState(2);
        } else {
            healthDetectView.setViewState(0);
        }
    }

    @Override
    public void onStart() {
        healthDetectView.setViewState(1);
    }

    @Override
    public void onData(HeartRate heartRate) {
        // A null result only shows the toast, with no vibration or history refresh.
        if (heartRate == null) {
            Toast.makeText(this.context, R.string.heart_health_detect_good, Toast.LENGTH_LONG).show();
            return;
        }
        Logger.debug("heart.MonitorView","onResultChange heartHealth : %s", heartRate.toString());
        // Result 1 shows the pop view, 2 and 3 the secondary pop, and 4 the tertiary pop. Any other
        // code shows nothing, but still vibrates and refreshes history.
        if (context instanceof HeartRateActivity) {
            switch (heartRate.result) {
                case 1:
                    ((HeartRateActivity) context).showPopView();
                    break;
                case 2:
                case 3:
                    ((HeartRateActivity) context).showPopSecondary();
                    break;
                case 4:
                    ((HeartRateActivity) context).showPopTertiary();
                    break;
            }
            // The history refresh casts fragment to HomeFragment without a check, so this path
            // requires that type.
            vibrateOnce();
            ((HomeFragment) fragment).refreshHistory();
        }
    }

    private void stopMonitoring() {
        // Guarded by the monitoring flag, so refresh is called at most once until
        // setMonitoring(false) clears it.
        if (monitoring) {
            return;
        }
        // Drops a pending call from scheduleAutoStart.
        MainHandler.get().removeCallbacks(stopRunnable);

        listener.refresh();
        monitoring = true;
        // The callback is unregistered before stop so that the idle loop cannot post a restart
        // when the drawable ends.
        Drawable idle = heartIconView.getDrawable();
        if (idle instanceof  AnimatedVectorDrawableCompat) {
            ((AnimatedVectorDrawableCompat) idle).unregisterAnimationCallback(idleAnimCallback);
            if (((AnimatedVectorDrawableCompat) idle).isRunning()) {
                ((AnimatedVectorDrawableCompat) idle).stop();
            }
        }
    }

    private void stopHeartAnimation() {
        // Unregistering first keeps the measuring loop from restarting the drawable after stop.
        heartRateAnimDrawable.unregisterAnimationCallback(heartRateAnimCallback);
        if (heartRateAnimDrawable.isRunning()) {
            heartRateAnimDrawable.stop();
        }
    }

    private void stopDotsAnimation() {
        MainHandler.get().removeCallbacks(dotsRunnable);
    }

    /**
     * Has the same once-only guard as stopMonitoring, but leaves the pending auto-start post and
     * the idle drawable alone.
     */
    private void finishMonitoring() {
        if (monitoring) {
            return;
        }
        listener.refresh();
        monitoring = true;
    }

    private void stopPulse() {
        if (pulseAnimator != null) {
            // Listeners are removed before end(), which jumps the animator to its final value and
            // would otherwise call applyPulseScale once more. The icon is then reset to full size
            // and opacity, and the field is nulled so startPulse can build a fresh animator.
            pulseAnimator.removeAllUpdateListeners();
            pulseAnimator.removeAllListeners();
            pulseAnimator.end();
        }
        pulseAnimator = null;
        heartIconView.setScaleX(1.0f);
        heartIconView.setScaleY(1.0f);
        heartIconView.setAlpha(1.0f);
    }

    /**
     * A positive bpm shows the value and its level, while 0 or less shows the invalid text with
     * the measuring label; a running pulse is retimed first.
     */
    private void showHeartRate(int bpm) {
        if (pulseAnimator != null) {
            long duration = pulseDuration(bpm);
            if (pulseAnimator.getDuration() != duration) {
                pulseAnimator.setDuration(duration);
                // setCurrentFraction exists from API 22; restoring the fraction keeps the beat
                // from jumping after the duration changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    float fraction = pulseAnimator.getAnimatedFraction();
                    pulseAnimator.setCurrentFraction(fraction);
                }
            }
        }
        if (bpm > 0) {
            DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
            HeartRateQuery query = HeartRateQuery.create(deviceInfo.getAge(),
                    deviceInfo.getSex(),
                    deviceInfo.getHeight(),
                    deviceInfo.getWeight());
            int maxHeartRate = query.maxHeartRate;
            // A non-positive maximum from the query is replaced by 25 before the level is
            // computed.
            if (maxHeartRate <= 0) maxHeartRate = 25;
            HeartRateLevel level = HeartRateLevel.levelOf(bpm, maxHeartRate);
            heartLevelText.setText(HeartRateLevel.getHeartRateString(level));
            heartLevelText.setTextColor(context.getResources()
                    .getColor(R.color.heart_rate_level_text_color));
            heartLevelText.setBackgroundResource(levelBackground(level));
            heartValueText.setText(String.valueOf(bpm));
        } else {
            heartValueText.setText(R.string.heart_invalid);
            heartLevelText.setText(R.string.heart_monitor_measuring);
            heartLevelText.setTextColor(context.getResources().getColor(R.color.measuring_text_color));
            heartLevelText.setBackgroundResource(R.drawable.heart_monitor_running_bg);
        }
    }

    private String resultTag(ViewStatus viewStatus) {
        // Only Failed maps to "failed"; every other status maps to "success".
        return viewStatus == ViewStatus.Failed ? "failed" : "success";
    }

    public static int levelBackground(HeartRateLevel level) {
        switch (level) {
            case WARM_UP:
                return R.drawable.heart_level_warm_up_bg;
            case FAT_BURN:
                return R.drawable.heart_level_fat_burn_bg;
            case AEROBIC:
                return R.drawable.heart_level_aerobic_bg;
            case ANAEROBIC:
                return R.drawable.heart_level_anaerobic_bg;
            case DANGEROUS:
                return R.drawable.heart_level_dangerous_bg;
            // Levels not listed fall back to the resting background.
            default:
                return R.drawable.heart_level_resting_bg;
        }
    }

    private static long pulseDuration(int bpm) {
        // Clamps bpm to 50..200, then takes one beat in ms with integer division: 0 gives 1200, 70
        // gives 857 and 250 gives 300.
        int cappedBpm = (bpm <= 200) ? Math.max(bpm, 50) : 200;
        return 60 * 1000 / cappedBpm;
    }

    /**
     * Called on each dots tick while monitoring is false, so it sets the drawable again and
     * restarts it every 1300 ms.
     */
    public void showIdleAnimation() {
        heartIconView.setPadding(0, 0, 0, 0);
        heartIconView.setImageDrawable(idleAnimDrawable);
        idleAnimDrawable.registerAnimationCallback(idleAnimCallback);
        idleAnimDrawable.start();
    }

    /**
     * Overwrites autoMonitorAllowed from the host; when the context is not a MonitorHost it
     * returns false and leaves the field unchanged.
     */
    private boolean refreshAutoMonitorAllowed() {
        if (context instanceof MonitorHost) {
            autoMonitorAllowed = ((MonitorHost) context).isAutoMonitorEnabled();
            return autoMonitorAllowed;
        }
        return false;
    }

    private boolean isHostReady() {
        return context instanceof MonitorHost && ((MonitorHost) context).isForeground();
    }

    private boolean isRriRunning() {
        // False whenever RRI was not enabled at construction, which also keeps a null
        // healthControl from being touched.
        return rriSupported && healthControl != null && healthControl.isMonitoring();
    }

    private void showResultView() {
        resultView.setVisibility(View.VISIBLE);
        animationView.setVisibility(View.GONE);
        // Also stops the measuring loop.
        stopHeartAnimation();
    }

    @Override
    public void onClick(View view) {
        // Handles only the heart-health view. Both branches stop a heart-rate measurement that is
        // running or still at Init, but only when RRI was idle may a new measurement start with
        // the measuring animation; the RRI toggle runs either way.
        if (R.id.heart_health_top_view != view.getId()) {
            return;
        }
        if (healthControl != null) {
            Analytics.getInstance().trackHomeClick();
            if (healthControl.isMonitoring()) {
                Logger.info("heart.MonitorView", "RRI is running !");
                Logger.debug("heart.MonitorView", "mCurrentViewStatus：%s", viewStatus);
                if (viewStatus.isRunning() || viewStatus.isInit()) {
                    stopMonitoring();
                    if (viewModel != null) {
                        Logger.info("heart.MonitorView", "hr is running! stop it");
                        viewModel.stopNow();
                    }
                }
            } else {
                Logger.info("heart.MonitorView", "RRI is not running");
                if (viewStatus.isRunning() || viewStatus.isInit()) {
                    stopMonitoring();
                    if (viewModel != null) {
                        Logger.info("heart.MonitorView", "hr is running! stop it");
                        viewModel.stopNow();
                    }
                }

                if (isHostReady() && autoMonitorAllowed && refreshAutoMonitorAllowed()){
                    if (canAutoMonitor()) {
                        startMeasuringAnimation();
                        viewModel.restart();
                    }
                }
            }
            healthControl.toggleMonitor();

            if (HeartRateActivity.retailMode) {
                // new Handler() uses the current thread's looper; after 5 seconds, stopRri stops
                // detection if it is still running.
                new Handler().postDelayed(() -> stopRri(), 5 * 1000);
            }
        }
    }

    /**
     * Called once from the constructor; the callback restarts the measuring drawable 100 ms after
     * each end, so it loops while registered.
     */
    private void initAnimations() {
        heartRateAnimDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.heart_rate_anim);
        heartRateAnimCallback = new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                animationView.postDelayed(() -> startAnimation(), 100);
            }

            private void startAnimation() {
                heartRateAnimDrawable.start();
            }
        };
        animationView.setImageDrawable(heartRateAnimDrawable);
    }
}
