// Stands in for the health data service, the other app on the watch that holds the health records
// and streams live readings. The heart-rate app binds it by the action
// com.torsazo.health.action.BIND_DATA_SERVICE and talks to it over a Messenger (message codes 1-4
// below). Its records come from the "hds" section of the start's data file; its live readings from
// the device's heart-rate sensor (under Robolectric: the shadow SensorManager).
package stub.hds;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.health.common.hds.HdsConstants;
import com.torsazo.health.common.hds.ListenerTransport;
import com.torsazo.health.common.hds.RequestDataChange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Messages: 1 {"data_request": RequestDataChange} starts (enabled) or stops updates of a type for
 * the request's listener binder; 2 {"listener": binder} stops all updates of that binder;
 * 3 {"type", "start", "end"} + replyTo answers what=3 {"type", "start": long[], "end": long[],
 * "value": String[]} with the held rows of that type starting in start..end; 4 flushes the sensor and,
 * with replyTo, answers what=4 once every earlier ask is answered.
 * HeartRate updates stream the heart-rate sensor at the requested sampling period and latency
 * (microseconds); a HeartHealth request is answered with the next seeded detection result, or
 * "no result" when none is left. Without BODY_SENSORS both are refused with the permission error.
 */
public class StubDataService extends Service {

    private static final String TAG = "stub.hds";

    /** A held record: type code, start and end in ms, value text. */
    private static class Row {
        final int type;
        final long start;
        final long end;
        final String value;

        Row(int type, long start, long end, String value) {
            this.type = type;
            this.start = start;
            this.end = end;
            this.value = value;
        }
    }

    private static final List<Row> rows = new ArrayList<>();
    /** Results of the next detection runs. */
    private static final ArrayDeque<Integer> detections = new ArrayDeque<>();

    private final Map<IBinder, SensorEventListener> heartRateListeners = new HashMap<>();
    private SensorManager sensorManager;
    private Messenger messenger;

    /**
     * Reads the section "hds" of the data file:
     * {"rows": {"&lt;DataType name&gt;": [[minutesAgo, minutes, value], ...], ...}, "heart_health": [result, ...]}.
     * A row starts minutesAgo before now and lasts minutes; value is kept as text.
     */
    public static void seed(JSONObject root) {
        JSONObject hds = root.optJSONObject("hds");
        synchronized (rows) {
            rows.clear();
            detections.clear();
            if (hds == null) {
                return;
            }
            long now = System.currentTimeMillis();
            JSONObject types = hds.optJSONObject("rows");
            Iterator<String> names = types == null ? new ArrayList<String>().iterator() : types.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONArray list = types.optJSONArray(name);
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONArray row = list.optJSONArray(i);
                    long start = now - TimeUnit.MINUTES.toMillis(row.optLong(0));
                    rows.add(new Row(DataType.valueOf(name).getTypeCode(), start,
                            start + TimeUnit.MINUTES.toMillis(row.optLong(1)), row.optString(2, "0")));
                }
            }
            JSONArray results = hds.optJSONArray("heart_health");
            for (int i = 0; results != null && i < results.length(); i++) {
                detections.add(results.optInt(i));
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        for (SensorEventListener listener : heartRateListeners.values()) {
            sensorManager.unregisterListener(listener);
        }
        heartRateListeners.clear();
        super.onDestroy();
    }

    private boolean handle(Message msg) {
        try {
            Bundle data = msg.getData();
            switch (msg.what) {
                case 1:
                    data.setClassLoader(RequestDataChange.class.getClassLoader());
                    request(data.getParcelable("data_request"));
                    break;
                case 2:
                    cancel(data.getBinder("listener"));
                    break;
                case HdsConstants.MSG_QUERY:
                    answer(msg);
                    break;
                case HdsConstants.MSG_FLUSH:
                    for (SensorEventListener listener : heartRateListeners.values()) {
                        sensorManager.flush(listener);
                    }
                    // Answered after every earlier ask, so the client knows they are all in.
                    if (msg.replyTo != null) {
                        msg.replyTo.send(Message.obtain(null, HdsConstants.MSG_FLUSH));
                    }
                    break;
                default:
                    return false;
            }
        } catch (RemoteException e) {
            Log.w(TAG, "client gone", e);
        }
        return true;
    }

    private void request(RequestDataChange request) throws RemoteException {
        IBinder listener = request.getListener();
        if (request.getDataType() == DataType.HeartRate.getTypeCode()) {
            cancel(listener);
        }
        if (!request.isEnabled()) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
            ListenerTransport.sendError(listener, HdsConstants.ERROR_NO_PERMISSION);
        } else if (request.getDataType() == DataType.HeartRate.getTypeCode()) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
            if (sensor == null) {
                Log.w(TAG, "no heart rate sensor");
                return;
            }
            SensorEventListener sensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    try {
                        ListenerTransport.sendData(listener, DataType.HeartRate.getTypeCode(),
                                System.currentTimeMillis(), event.values[0]);
                    } catch (RemoteException e) {
                        cancel(listener);
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            heartRateListeners.put(listener, sensorListener);
            sensorManager.registerListener(sensorListener, sensor, request.getSamplingRate(), request.getLatency());
        } else if (request.getDataType() == DataType.HeartHealth.getTypeCode()) {
            Integer result;
            synchronized (rows) {
                result = detections.poll();
            }
            if (result == null) {
                ListenerTransport.sendError(listener, HdsConstants.ERROR_NO_RESULT);
            } else {
                ListenerTransport.sendData(listener, DataType.HeartHealth.getTypeCode(), System.currentTimeMillis(), result);
            }
        }
    }

    private void cancel(IBinder listener) {
        SensorEventListener sensorListener = heartRateListeners.remove(listener);
        if (sensorListener != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    private void answer(Message msg) throws RemoteException {
        Bundle data = msg.getData();
        int type = data.getInt("type");
        long start = data.getLong("start");
        long end = data.getLong("end");
        List<Row> hits = new ArrayList<>();
        synchronized (rows) {
            for (Row row : rows) {
                if (row.type == type && row.start >= start && row.start <= end) {
                    hits.add(row);
                }
            }
        }
        long[] starts = new long[hits.size()];
        long[] ends = new long[hits.size()];
        String[] values = new String[hits.size()];
        for (int i = 0; i < hits.size(); i++) {
            starts[i] = hits.get(i).start;
            ends[i] = hits.get(i).end;
            values[i] = hits.get(i).value;
        }
        Message reply = Message.obtain(null, HdsConstants.MSG_QUERY);
        reply.getData().putInt("type", type);
        reply.getData().putLongArray("start", starts);
        reply.getData().putLongArray("end", ends);
        reply.getData().putStringArray("value", values);
        msg.replyTo.send(reply);
    }
}
