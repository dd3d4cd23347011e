package com.torsazo.health.common.hds;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import platform.base.core.framework.service.ServiceOperation;
import lib.shared.base.core.util.Logger;

import com.torsazo.health.common.data.flow.DataFlow;
import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.health.common.data.pojo.HeartRateSample;
import com.torsazo.health.common.data.throwable.DefectPermissionThrowable;
import com.torsazo.health.common.hds.updates.CancelDataUpdates;
import com.torsazo.health.common.hds.updates.DataServiceConnection;
import com.torsazo.health.common.hds.updates.RequestDataUpdates;
import com.torsazo.ticwear.heartrate.notification.WarningNotifier;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;

import lib.common.health.data.model.HeartRateWarning;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's side of the health data service: live heart rate for the subscribed flows, and the
 * history asks of {@link HeartRateRepository}, all over one {@link DataServiceConnection}.
 */
public class HdsService implements DataFlow.Source<HeartRateSample> {

    private static final String TAG = HdsConstants.LOG_TAG;
    /** Sampling period of the live heart rate in microseconds; reported without batching. */
    private static final int SAMPLING_US = 1000000;

    private static HdsService instance;

    private final Context context;
    private final DataServiceConnection connection;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DataFlow<HeartRateSample>> flows = new ArrayList<>();
    private Messenger replyMessenger;
    /** Warnings answered since the last flush, touched only on the repository's work thread. */
    private final List<HeartRateWarning> newWarnings = new ArrayList<>();
    private boolean started;

    private final DataListener listener = new DataListener() {
        @Override
        public void onData(int typeCode, long time, float value) {
            mainHandler.post(() -> onSample(new HeartRateSample(value, time)));
        }

        @Override
        public void onError(int error) {
            Logger.warn(TAG, "heart rate error %d", error);
            if (error == HdsConstants.ERROR_NO_PERMISSION) {
                mainHandler.post(() -> {
                    for (DataFlow<HeartRateSample> flow : new ArrayList<>(flows)) {
                        flow.error(new DefectPermissionThrowable(false));
                    }
                });
            }
        }
    };

    private HdsService(Context context) {
        this.context = context;
        this.connection = new DataServiceConnection(context);
    }

    public static synchronized HdsService getInstance(Context context) {
        if (instance == null) {
            instance = new HdsService(context.getApplicationContext());
        }
        return instance;
    }

    /** Starts the live heart rate; does nothing while started. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        connection.execute(new RequestDataUpdates(DataType.HeartRate, SAMPLING_US, 0, true, listener));
    }

    /** Stops the live heart rate once no flow is subscribed; does nothing while stopped. */
    public void stop() {
        if (!started || !flows.isEmpty()) {
            return;
        }
        started = false;
        connection.execute(new CancelDataUpdates(DataType.HeartRate, listener));
    }

    @Override
    public void subscribe(DataFlow<HeartRateSample> flow) {
        flows.add(flow);
    }

    @Override
    public void unsubscribe(DataFlow<HeartRateSample> flow) {
        flows.remove(flow);
    }

    void execute(ServiceOperation<DataService> operation) {
        connection.execute(operation);
    }

    private void onSample(HeartRateSample sample) {
        HeartRateRepository.getInstance().saveValue(sample.time, sample.time,
                String.valueOf(sample.heartRate), DataType.HeartRate);
        for (DataFlow<HeartRateSample> flow : new ArrayList<>(flows)) {
            flow.next(sample);
        }
    }

    /**
     * Asks the service for its rows of that type in start..end. The answer is stored on the
     * repository's work thread.
     */
    public void query(long start, long end, DataType type) {
        connection.execute(service -> {
            Message m = Message.obtain(null, HdsConstants.MSG_QUERY);
            m.getData().putInt("type", type.getTypeCode());
            m.getData().putLong("start", start);
            m.getData().putLong("end", end);
            m.replyTo = getReplyMessenger();
            service.getMessenger().send(m);
        });
    }

    /** Asks the service to deliver the readings it still holds back. */
    public void flush() {
        connection.execute(service -> {
            Message m = Message.obtain(null, HdsConstants.MSG_FLUSH);
            m.replyTo = getReplyMessenger();
            service.getMessenger().send(m);
        });
    }

    private synchronized Messenger getReplyMessenger() {
        if (replyMessenger == null) {
            Looper looper = HeartRateRepository.getInstance().getWorkHandler().getLooper();
            replyMessenger = new Messenger(new Handler(looper, msg -> {
                if (msg.what == HdsConstants.MSG_FLUSH) {
                    postNewWarnings();
                } else {
                    onAnswer(msg.getData());
                }
                return true;
            }));
        }
        return replyMessenger;
    }

    /**
     * Stores the answered rows. A resting-limit warning the store did not have yet is kept for
     * postNewWarnings.
     */
    private void onAnswer(Bundle data) {
        int typeCode = data.getInt("type");
        DataType type = null;
        for (DataType t : DataType.values()) {
            if (t.getTypeCode() == typeCode) {
                type = t;
            }
        }
        long[] starts = data.getLongArray("start");
        long[] ends = data.getLongArray("end");
        String[] values = data.getStringArray("value");
        if (type == null || starts == null) {
            return;
        }
        Logger.info(TAG, "%d rows of %s", starts.length, type);
        HeartRateRepository repository = HeartRateRepository.getInstance();
        for (int i = 0; i < starts.length; i++) {
            boolean isNew = type == DataType.HeartRateWarning && findWarning(starts[i], ends[i]) == null;
            repository.saveValue(starts[i], ends[i], values[i], type);
            if (isNew) {
                newWarnings.add(findWarning(starts[i], ends[i]));
            }
        }
        repository.notifyChanged();
    }

    /**
     * Posts the new warnings once the flush is answered, after the limits asked with them are
     * stored, so each shows the limit in force when it started.
     */
    private void postNewWarnings() {
        HeartRateRepository repository = HeartRateRepository.getInstance();
        for (HeartRateWarning warning : newWarnings) {
            WarningNotifier.showWarning(context, warning.id, warning.type,
                    repository.getLimitValue(warning.type, 0, warning.startTime));
        }
        newWarnings.clear();
    }

    private HeartRateWarning findWarning(long start, long end) {
        for (HeartRateWarning warning : HeartRateRepository.getInstance().queryWarnings(start, start)) {
            if (warning.endTime == end) {
                return warning;
            }
        }
        return null;
    }
}
