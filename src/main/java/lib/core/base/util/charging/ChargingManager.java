package lib.core.base.util.charging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the charging state current from the sticky battery broadcast. The state is the plug type
 * of that broadcast: zero means not charging, any other value means charging. Listeners are
 * called on the main thread, the one the receiver runs on.
 */
public final class ChargingManager {

    public interface ChargingListener {
        void onChargingChanged(ChargingInfo info);
    }

    public static class ChargingInfo {
        public int status;
    }

    private static ChargingManager instance;

    /** Zero while not charging. */
    public int state;

    private final List<ChargingListener> listeners = new ArrayList<>();
    private final Context context;

    private ChargingManager(Context context) {
        this.context = context;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update(intent);
            }
        };
        Intent sticky = context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (sticky != null) {
            state = sticky.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        }
    }

    /** One instance per application; a new application (as in each test) gets a new one. */
    public static synchronized ChargingManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ChargingManager(app);
        }
        return instance;
    }

    public static ChargingInfo getChargingInfo(Context context) {
        ChargingInfo info = new ChargingInfo();
        info.status = getInstance(context).state;
        return info;
    }

    public void addListener(ChargingListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChargingListener listener) {
        listeners.remove(listener);
    }

    private void update(Intent intent) {
        state = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        ChargingInfo info = new ChargingInfo();
        info.status = state;
        for (ChargingListener listener : new ArrayList<>(listeners)) {
            listener.onChargingChanged(info);
        }
    }
}
