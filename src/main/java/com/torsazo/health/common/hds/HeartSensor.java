package com.torsazo.health.common.hds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torsazo.health.common.data.flow.DataFlow;
import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.health.common.data.pojo.HeartRate;
import com.torsazo.health.common.data.throwable.DefectPermissionThrowable;
import com.torsazo.health.common.data.throwable.DetectNoResultThrowable;
import com.torsazo.health.common.hds.updates.CancelDataUpdates;
import com.torsazo.health.common.hds.updates.RequestDataUpdates;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Heart-health detection runs of the health data service ({@link DataType#HeartHealth}). A run
 * ends with one {@link HeartRate} result, stored as a heart-health event, or with a
 * {@link DetectNoResultThrowable}. Flows get them on the main thread.
 */
public class HeartSensor implements DataFlow.Source<HeartRate> {

    private static final int SAMPLING_US = 1000000;
    /** Report latency of a batched run in microseconds. */
    private static final int BATCH_LATENCY_US = 10000000;

    private final HdsService hdsService;
    private final int latency;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DataFlow<HeartRate>> flows = new ArrayList<>();
    private boolean started;

    private final DataListener listener = new DataListener() {
        @Override
        public void onData(int typeCode, long time, float value) {
            mainHandler.post(() -> {
                HeartRate heartRate = new HeartRate(Math.round(value));
                HeartRateRepository.getInstance().saveValue(time, time, String.valueOf(heartRate.result),
                        DataType.HeartHealth);
                for (DataFlow<HeartRate> flow : new ArrayList<>(flows)) {
                    flow.next(heartRate);
                }
            });
        }

        @Override
        public void onError(int error) {
            mainHandler.post(() -> {
                for (DataFlow<HeartRate> flow : new ArrayList<>(flows)) {
                    flow.error(error == HdsConstants.ERROR_NO_PERMISSION
                            ? new DefectPermissionThrowable(false) : new DetectNoResultThrowable());
                }
            });
        }
    };

    /**
     * @param batched whether the service may hold results back for a while before reporting them
     */
    public HeartSensor(Context context, boolean batched) {
        this.hdsService = HdsService.getInstance(context);
        this.latency = batched ? BATCH_LATENCY_US : 0;
    }

    /** Starts a run; does nothing while started. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        hdsService.execute(new RequestDataUpdates(DataType.HeartHealth, SAMPLING_US, latency, true, listener));
    }

    /** Ends the run; does nothing while stopped. */
    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        hdsService.execute(new CancelDataUpdates(DataType.HeartHealth, listener));
    }

    @Override
    public void subscribe(DataFlow<HeartRate> flow) {
        flows.add(flow);
    }

    @Override
    public void unsubscribe(DataFlow<HeartRate> flow) {
        flows.remove(flow);
    }
}
