/*
 * Runs live heart rate measurement and publishes its status, samples and the latest stored record
 * as LiveData. startNow subscribes to the sensor flow and arms a 40 second timeout; the first
 * sample moves status from Starting to Monitoring, and setStatus re-arms a 30 second stop only
 * when entering Monitoring. Each activation loads the latest record from the past 24 hours,
 * registers for charging changes and, where an off-body sensor exists, creates a monitor whose
 * on-wrist report starts measuring and off-wrist report ends it. restart starts that monitor, or
 * measures at once if there is none, and the commands handed to disposables call stopNow and
 * unregisterCharging.
 */
package com.torsazo.ticwear.heartrate.viewmodel;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.util.SensorUtils;
import lib.core.base.util.charging.ChargingManager;
import lib.shared.base.core.util.Logger;
import lib.core.health.common.arch.Command;
import lib.core.health.common.arch.Disposables;
import lib.core.health.common.arch.LiveData;
import lib.core.health.common.arch.MutableLiveData;
import lib.core.health.common.arch.ViewModel;
import lib.core.health.common.sensor.offbody.OffBodyMonitor;
import lib.core.health.common.sensor.offbody.SensorFlow;
import com.torsazo.health.common.data.flow.DataFlow;
import com.torsazo.health.common.data.flow.FlowCallback;
import com.torsazo.health.common.data.flow.FlowEvent;
import com.torsazo.health.common.data.pojo.HeartRateSample;
import com.torsazo.health.common.data.throwable.DefectPermissionThrowable;
import com.torsazo.health.common.hds.HdsService;
import com.torsazo.ticwear.heartrate.analytics.Analytics;
import com.torsazo.ticwear.heartrate.repository.AppExecutors;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;
import lib.core.heart.data.model.HeartRateRecord;
import com.torsazo.wear.heartrate.aw.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class MonitorViewModel extends ViewModel implements ChargingManager.ChargingListener {

  private static final String TAG = "heart.vm.monitor";
  private final LiveData<HeartRateRecord> heartRateData = new MutableLiveData<>();
  private HdsService heartSensor;
  private final Handler handler;
  private DataFlow<HeartRateSample> heartFlow;
  private SensorFlow<Boolean> offBodySensor;

  private static int UNSET_VALUE = -1;
  private static int ON_WRIST = 0;
  private static int OFF_WRIST = 1;

  private ViewStatus status = ViewStatus.Init;
  private Context context;
  /**
   * When true, the off-wrist toast is suppressed; the measurement is still ended.
   */
  private boolean showHint;
  /**
   * Last charging state seen, starting false; only changes are acted on.
   */
  private boolean charging = false;
  /**
   * Starts unset and is reset whenever the sensors stop, so the first off-body report of a run is
   * always handled.
   */
  private int offBodyState = UNSET_VALUE;

  public MonitorViewModel(Context context) {
    this(context, false);
  }

  public MonitorViewModel(Context context, boolean showHint) {
    this.context = context;
    this.showHint = showHint;
    this.handler = new StateHandler(this);
    this.heartSensor = HdsService.getInstance(this.context);
  }

  private static class StateHandler extends Handler {
    private final WeakReference<MonitorViewModel> viewModelRef;

    @Override public void handleMessage(Message msg) {
      super.handleMessage(msg);
      MonitorViewModel viewModel = viewModelRef.get();
      // Once the view model has been collected, all three pending messages are dropped and nothing
      // runs.
      if (viewModel == null) {
        removeMessages(MSG_RESTART);
        removeMessages(MSG_TIMEOUT);
        removeMessages(MSG_STOP);
        return;
      }
      int what = msg.what;
      switch (what) {
        case MSG_RESTART:
          // startNow returns at once if a run is already Starting or Monitoring.
          viewModel.startNow();
          break;
        case MSG_TIMEOUT:
          // Armed for 40 seconds by startSensor; failMonitoring only acts if no sample has arrived
          // yet.
          viewModel.failMonitoring();
          break;
        case MSG_STOP:
          // Sent 30 seconds after entering Monitoring, so a successful run ends with status End.
          viewModel.stopNow();
          break;
      }
    }

    private StateHandler(MonitorViewModel viewModel) {
      this.viewModelRef = new WeakReference<>(viewModel);
    }
  }

  private void onSensorError(Throwable t) {
    if (t instanceof DefectPermissionThrowable) {
      boolean hasPermission = ((DefectPermissionThrowable) t).hasPermission;
      Logger.infoFormat(TAG, "onSensorError, has sensor permission : %b ", hasPermission);
      // Only a missing permission fails the run; other errors are counted as failed results by
      // analytics but otherwise ignored.
      if (!hasPermission) {
        failMonitoring();
      }
    }
  }

  private void startSensor() {
    // Each start subscribes a new flow, clearing one that a restart mid-run left behind. The stop
    // and fail paths clear the one held in heartFlow.
    if (heartFlow != null) {
      heartFlow.clear();
    }
    heartFlow = DataFlow.subscribe(heartSensor, new FlowCallback<HeartRateSample>() {
          @Override public void onError(FlowEvent<HeartRateSample> sender, Throwable error) {
            Analytics.getInstance().logMeasureResult("failed");
            onSensorError(error);
          }

          @Override public void onNext(FlowEvent<HeartRateSample> sender, HeartRateSample data) {
            Analytics.getInstance().logMeasureResult("success");
            onHeartRateSample(data);
          }
        }
    );

    // Stale messages are removed first so exactly one timeout of 40 * 1000 ms is pending for this
    // start.
    handler.removeMessages(MSG_RESTART);
    handler.removeMessages(MSG_TIMEOUT);
    handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 40 * 1000);
    heartSensor.start();
  }

  private void stopSensor() {
    // Leaves status and the flow alone; callers set the status and clear heartFlow before calling
    // this.
    handler.removeMessages(MSG_RESTART);
    handler.removeMessages(MSG_TIMEOUT);
    heartSensor.stop();
    offBodyState = UNSET_VALUE;
    if (offBodySensor != null) {
      offBodySensor.stop();
    }
  }

  private void endMonitoring() {
    // A running measurement ended by charging or going off wrist is recorded as Failed and the
    // heart sensor is stopped; otherwise status becomes End and only the flow and the off-body
    // sensor are stopped.
    if (status.isRunning()) {
      setStatus(ViewStatus.Failed);
      if (heartFlow != null) {
        heartFlow.clear();
      }
      stopSensor();
    } else {
      setStatus(ViewStatus.End);
      if (heartFlow != null) {
        heartFlow.clear();
      }
      offBodyState = UNSET_VALUE;
      if (offBodySensor != null) {
        offBodySensor.stop();
      }
    }
  }

  public void restart() {
    // Resetting to Init lets the isRunning check in startNow pass; with an off-body sensor,
    // measuring waits for its on-wrist report instead of starting now.
    setStatus(ViewStatus.Init);
    if (offBodySensor != null) {
      offBodySensor.reset();
      offBodySensor.start();
    } else {
      startNow();
    }
  }

  public void startNow() {
    Logger.info(TAG, "startNow");
    // Repeated on-wrist reports or restart messages while Starting or Monitoring cannot subscribe
    // a second flow.
    if (status.isRunning()) return;

    setStatus(ViewStatus.Starting);
    startSensor();
  }

  public void stopNow() {
    Logger.info(TAG, "stopNow");
    setStatus(ViewStatus.End);
    if (heartFlow != null) {
      heartFlow.clear();
    }
    stopSensor();
  }

  private void unregisterCharging() {
    ChargingManager.getInstance(context).removeListener(this);
    if (offBodySensor != null) {
      offBodySensor.stop();
    }
  }

  private void setStatus(ViewStatus status) {
    // A repeated status does nothing, so a pending stop keeps its time: each sample in Monitoring
    // calls setStatus(Monitoring) and returns here, so the 30 second stop counts from the first
    // sample, not the latest.
    if (this.status == status) return;
    this.status = status;
    statusData.setValue(status);
    // Any other status change cancels the pending stop, so only a run in Monitoring is ended by
    // it.
    handler.removeMessages(MSG_STOP);
    if (status == ViewStatus.Monitoring) {
      handler.sendEmptyMessageDelayed(MSG_STOP, 30 * 1000);
    }
  }

  private void failMonitoring() {
    // Only a run still waiting for its first sample can fail; a late timeout or permission error
    // after that is ignored.
    if (status != ViewStatus.Starting) return;
    setStatus(ViewStatus.Failed);
    if (heartFlow != null) {
      heartFlow.clear();
    }
    handler.removeMessages(MSG_RESTART);
    handler.removeMessages(MSG_TIMEOUT);
    heartSensor.stop();
    offBodyState = UNSET_VALUE;
    if (offBodySensor != null) {
      offBodySensor.stop();
    }
    stopSensor();
  }

  @Override public void onChargingChanged(ChargingManager.ChargingInfo info) {
    boolean nowCharging = (info.status != 0);
    if (charging == nowCharging) return;
    charging = nowCharging;
    // Only a switch into charging ends measurement; unplugging does not start it again.
    if (charging) {
      endMonitoring();
    }
  }

  private void setRecent(HeartRateRecord data) {
    recentData.setValue(data);
  }

  private void loadLatest() {
    long currentTimeMillis = System.currentTimeMillis();
    // Looks back exactly 24 hours from now, not to the start of today.
    final long lastDay = currentTimeMillis - TimeUnit.HOURS.toMillis(24);

    HeartRateRecord latest = HeartRateRepository.getInstance().queryLatest(lastDay, currentTimeMillis);
    // The query runs on the background handler and only the result is posted to the main handler.
    HeartRateRepository.getInstance().getMainHandler().post(() -> setRecent(latest));
  }

  public void refreshLatestAsync() {
    AppExecutors.getInstance().getBackgroundHandler().post(() -> loadLatest());
  }

  private void onHeartRateSample(HeartRateSample sample) {
    // Samples arriving before a start or after a stop or failure are dropped.
    if (status != ViewStatus.Starting && status != ViewStatus.Monitoring) {
      return;
    }
    // The first sample moves Starting to Monitoring and arms the 30 second stop; later samples
    // leave that stop in place.
    setStatus(ViewStatus.Monitoring);

    handler.removeMessages(MSG_RESTART);
    handler.removeMessages(MSG_TIMEOUT);
    heartRateData.setValue(new HeartRateRecord(sample.heartRate, sample.time));
  }

  @Override protected void onActive(Disposables disposables) {
    // Publishes the held status at once, so observers see it even if no change follows.
    statusData.setValue(status);
    // Both commands are handed to disposables so stopping and unregistering happen together when
    // the activation ends.
    disposables.add(Command.of(() -> stopNow()));
    disposables.add(Command.of(() -> unregisterCharging()));
    refreshLatestAsync();

    // off wrist detection needs Lollipop and a supported sensor
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        && SensorUtils.hasOffBodySensor(context)) {
      // detect off wrist
      offBodySensor = new OffBodyMonitor(context) {
        // Reports repeating the current state are ignored, so only transitions end or start
        // measuring.
        @Override protected void onOffBodyChanged(boolean offBody) {
          Logger.infoFormat(TAG, "processOffBody offBody: %b", offBody);
          int state = offBody ? OFF_WRIST : ON_WRIST;
          if (offBodyState == state) return;
          offBodyState = state;
          if (offBody) {
            Logger.info(TAG, "processOffBody show toast");
            if (!showHint) {
              Toast.makeText(MonitorViewModel.this.context, R.string.off_wrist_hint, Toast.LENGTH_SHORT).show();
            }
            // Going off wrist ends the run whether or not the toast was shown.
            endMonitoring();
          } else {
            Logger.info(TAG, "processOffBody start heart rate sensor");
            // Coming back on the wrist starts measuring, unless a run is already Starting or
            // Monitoring.
            startNow();
          }
        }
      };
    }

    // Registered on each activation; unregisterCharging, run through disposables, removes it.
    ChargingManager.getInstance(context).addListener(this);
  }

  /**
   * Codes handled by StateHandler: 1 restarts, 2 is the 40 second timeout, 3 is the 30 second
   * stop.
   */
  private static final int MSG_RESTART = 1;
  private static final int MSG_TIMEOUT = 2;
  private static final int MSG_STOP = 3;

  public LiveData<HeartRateRecord> getHeartRateData() {
    return heartRateData;
  }

  public LiveData<HeartRateRecord> getRecentData() {
    return recentData;
  }

  private final LiveData<HeartRateRecord> recentData = new MutableLiveData<>();

  public LiveData<ViewStatus> getStatus() {
    return statusData;
  }

  /**
   * Receives every change made by setStatus and the current status on each activation.
   */
  private final LiveData<ViewStatus> statusData = new MutableLiveData<>();
}
