/*
 * Adapts an off-body monitor to the ValueFlow life cycle: prepare resets it, start starts it and
 * release stops it. Each change the monitor reports reaches the subclass through onStateChanged.
 */
package lib.common.wear.app.data.state;

import android.content.Context;

import lib.core.health.common.sensor.offbody.OffBodyMonitor;

/**
 * The off-body state as a {@link ValueFlow}: true when the watch is off the wrist.
 */
public abstract class BooleanStateFlow implements ValueFlow<Boolean> {

    private final OffBodyMonitor monitor;

    public BooleanStateFlow(Context context) {
        // Created once in the constructor, so each flow keeps the same monitor from prepare
        // through release.
        monitor = new OffBodyMonitor(context) {
            @Override
            protected void onOffBodyChanged(boolean offBody) {
                onStateChanged(offBody);
            }
        };
    }

    protected abstract void onStateChanged(boolean offBody);

    @Override
    public void prepare() {
        monitor.reset();
    }

    @Override
    public void start() {
        monitor.start();
    }

    @Override
    public void release() {
        monitor.stop();
    }
}
