/*
 * Drives one heart rate measurement for an Activity. startDetect keeps the screen on, starts
 * off-wrist monitoring and arms an 80 second timeout, but the sensor itself only starts when the
 * off-body monitor reports the watch on the wrist. The first reading sets status to Monitoring and
 * queues an immediate stop that reports completion, so one reading ends the run. Timeout,
 * charging, going off wrist, a missing permission, onPause or a second toggle all end through
 * stopDetect, which tells the Callback whether data was obtained. The context must be an Activity
 * because its window is cast from it.
 */
package com.torsazo.ticwear.heartrate.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import lib.core.base.util.charging.ChargingManager;
import lib.shared.base.core.util.Logger;
import lib.core.health.common.sensor.offbody.OffBodyMonitor;
import com.torsazo.health.common.data.flow.DataFlow;
import com.torsazo.health.common.data.flow.FlowCallback;
import com.torsazo.health.common.data.flow.FlowEvent;
import com.torsazo.health.common.data.pojo.HeartRate;
import com.torsazo.health.common.data.throwable.DefectPermissionThrowable;
import com.torsazo.health.common.data.throwable.DetectNoResultThrowable;
import com.torsazo.health.common.hds.HeartSensor;
import com.torsazo.wear.heartrate.aw.R;

import java.lang.ref.WeakReference;

/**
 * Controls heart rate detection start and stop,
 * decoupled from the Activity, just operates a group of objects (sensor, data flow and handler).
 */
public class HeartHealthControl implements ChargingManager.ChargingListener {
  private static final String TAG = "HeartHealthControl";

  // use heart rate state as a variable to respond to off wear events.
  private static int UNSET_STATE = -1;
  private static int ON_WRIST = 0;
  private static int OFF_WRIST = 1;
  /**
   * Starts unset so the first off-body report, on or off wrist, is always acted on; stopDetect
   * resets it so each new run reacts to its first report again.
   */
  private int offBodyState = UNSET_STATE;

  private HeartSensor heartSensor;
  private OffBodyMonitor offBodyMonitor;
  private DataFlow<HeartRate> dataFlow;

  private final Handler handler;

  // Holds the control weakly so it can be collected
  private static class MonitorHandler extends Handler {
    private final WeakReference<HeartHealthControl> controlRef;

    @Override public void handleMessage(Message msg) {
      super.handleMessage(msg);
      HeartHealthControl control = controlRef.get();
      // Once the control has been collected, pending timeout and stop messages are dropped and
      // nothing else runs.
      if (control == null) {
        removeMessages(MSG_REMOVE_HEART);
        removeMessages(MSG_CHECK_HEART);
        return;
      }
      int what = msg.what;
      switch (what) {
        case MSG_CHECK_HEART:
          Logger.debug(TAG, "detect time out");
          // Reached only when no reading arrived within the 80 second window armed in startDetect,
          // so the run ends through onStop rather than onComplete.
          control.stopDetect(false);
          break;
        case MSG_REMOVE_HEART:
          // detection finished with data
          control.stopDetect(true);
          break;
      }
    }

    private MonitorHandler(HeartHealthControl control) {
      this.controlRef = new WeakReference<>(control);
    }
  }

  public HeartHealthControl(Context context, Callback listener) {
    this.context = context;
    this.listener = listener;
    this.handler = new MonitorHandler(this);
    this.heartSensor = new HeartSensor(context, false);
    offBodyMonitor = new OffBodyMonitor(this.context) {
      @Override protected void onOffBodyChanged(boolean offBody) {
        Logger.infoFormat(TAG, "processOffBody offBody: %b", offBody);
        int state = offBody ? OFF_WRIST : ON_WRIST;
        // Repeated reports of the same state are ignored, so only real on/off transitions start or
        // stop anything.
        if (offBodyState == state) {
          return;
        }
        offBodyState = state;
        if (offBody) {
          Logger.info(TAG, "processOffBody show toast");
          Toast.makeText(HeartHealthControl.this.context, R.string.off_wrist_hint, Toast.LENGTH_SHORT).show();
          // Going off wrist ends the run as a plain stop, so the Callback gets onStop, not
          // onComplete.
          stopDetect(false);
        } else {
          Logger.info(TAG, "processOffBody start heart rate sensor");
          // This is the only place the sensor is started; startDetect only starts the off-body
          // monitor and waits for this report.
          startSensor();
        }
      }
    };
  }

  private boolean isCharging() {
    // not 0 means charging
    return ChargingManager.getChargingInfo(context).status != 0;
  }

  /**
   * Returns false and shows a toast while charging; startDetect then does nothing, so the Callback
   * gets no onStart.
   */
  public boolean canMonitor() {
    boolean charging = isCharging();
    if (charging) {
      Logger.debug(TAG, "Is charging, can't monitoring");
      Toast.makeText(context, R.string.heart_healt_charging_tip, Toast.LENGTH_SHORT).show();
    }
    return !charging;
  }

  public void toggleMonitor() {
    if (status.isRunning()) {
      Logger.debug(TAG, "monitor is running, stop detect");
      stopDetect(false);
    } else {
      Logger.debug(TAG, "monitor is idle, start detect");
      startDetect();
    }
  }

  public boolean isMonitoring() {
    return status.isRunning();
  }

  public void onPause() {
    Logger.debug(TAG, "onPause");
    // Charging changes are ignored until onResume adds the listener again, and a detection stopped
    // here is not restarted by onResume.
    ChargingManager.getInstance(context).removeListener(this);
    if (isMonitoring()) {
      // just end, not start
      stopDetect(false);
    }
  }

  public void onResume() {
    Logger.debug(TAG, "onResume");
    ChargingManager.getInstance(context).addListener(this);
  }

  /**
   * Last charging state seen by onChargingChanged, starting false; updates repeating the same
   * state are ignored.
   */
  private boolean charging = false;

  @Override public void onChargingChanged(ChargingManager.ChargingInfo info) {
    boolean nowCharging = info.status != 0;
    if (charging != nowCharging) { //charging status change
      charging = nowCharging;
      // Only a switch into charging stops a running detection; unplugging does not restart one.
      if (charging && isMonitoring()) {
        Toast.makeText(context, R.string.heart_healt_charging_tip, Toast.LENGTH_SHORT).show();
        stopDetect(false);
      }
    }
  }

  private void startDetect() {
    if (canMonitor()) {
      // Keep the screen on while detecting, cleared in stopDetect
      ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // Status stays Starting until the first reading arrives, which is what lets toggleMonitor
      // and onPause see the run as active before any data.
      status = ViewStatus.Starting;
      offBodyMonitor.reset();
      offBodyMonitor.start();
      // Removing stale messages from an earlier run first leaves exactly one pending timeout, set
      // to 80 * 1000 ms.
      handler.removeMessages(MSG_CHECK_HEART);
      handler.removeMessages(MSG_REMOVE_HEART);
      handler.sendEmptyMessageDelayed(MSG_CHECK_HEART, 80 * 1000);
      if (listener != null) {
        listener.onStart();
      }
    }
  }

  private void onHeartRateData(HeartRate data) {
    status = ViewStatus.Monitoring;
    handler.removeMessages(MSG_CHECK_HEART);
    // The timeout is cancelled and a stop with hasData true is queued, so listeners see onData
    // followed by onComplete.
    handler.sendEmptyMessage(MSG_REMOVE_HEART);
    if (listener != null) {
      listener.onData(data);
    }
  }

  private void onSensorError(Throwable t) {
    if (t instanceof DefectPermissionThrowable) {
      boolean hasPermission = ((DefectPermissionThrowable) t).hasPermission;
      Logger.infoFormat(TAG, "onSensorError, has sensor permission : %b ", hasPermission);
      // A permission error only stops detection when permission is actually missing; when
      // hasPermission is true the error is just logged, and errors of any other type are ignored.
      if (!hasPermission) {
        stopDetect(false);
      }
    } else if (t instanceof DetectNoResultThrowable) {
      if (listener != null) {
        // A no-result detection hands null to onData before completing, so Callback
        // implementations must accept a null reading.
        listener.onData(null);
      }
      stopDetect(true);
    }
  }

  private void startSensor() {
    // The subscription is kept in dataFlow so stopDetect can clear it.
    dataFlow = DataFlow.subscribe(heartSensor, new FlowCallback<HeartRate>() {
          @Override public void onError(FlowEvent<HeartRate> sender, Throwable error) {
            Logger.debug(TAG, "onError!");
            onSensorError(error);
          }

          @Override public void onNext(FlowEvent<HeartRate> sender, HeartRate data) {
            Logger.debugFormat(TAG, "onNext  data : %s", data.toString());
            onHeartRateData(data);
          }
        }
    );

    Logger.debug(TAG, "start chrm sensor to detect! ");
    heartSensor.start();
  }

  /**
   * stop detecting heart rate
   *
   * @param hasData stop by new data coming or no result, otherwise stop by timeout or manual click
   */
  public void stopDetect(boolean hasData) {
    // Can be called when nothing is running: each step either checks for null or only removes
    // messages, and the Callback still gets onStop or onComplete every time.
    status = ViewStatus.End;
    if (dataFlow != null) {
      dataFlow.clear();
    }
    // Resetting the off-body state makes the next run respond to its first on-wrist report.
    offBodyState = UNSET_STATE;
    if (offBodyMonitor != null) {
      offBodyMonitor.stop();
    }

    // Removing both messages stops a queued timeout or completion from calling stopDetect a second
    // time.
    handler.removeMessages(MSG_CHECK_HEART);
    handler.removeMessages(MSG_REMOVE_HEART);

    heartSensor.stop();
    if (listener != null) {
      if (hasData) {
        listener.onComplete();
      } else {
        listener.onStop();
      }
    }
    // should match the flags of getWindow().addFlags() in startDetect()
    ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Call order for one run is onStart, then onData with a reading or with null when there is no
   * result, then onComplete if the run ended with data or onStop otherwise.
   */
  public interface Callback {
    void onStart();

    void onData(HeartRate data);

    void onComplete();

    void onStop();
  }

  /**
   * MonitorHandler codes: 1 is the timeout check armed by startDetect, 2 is the stop queued after
   * data.
   */
  private static final int MSG_CHECK_HEART = 1;
  private static final int MSG_REMOVE_HEART = 2;

  /**
   * Init until the first startDetect; isRunning is true only for Starting and Monitoring, which is
   * what toggleMonitor, isMonitoring and onPause test.
   */
  private ViewStatus status = ViewStatus.Init;
  private Context context;
  private Callback listener;
}
