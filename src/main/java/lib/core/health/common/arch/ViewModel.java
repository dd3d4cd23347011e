package lib.core.health.common.arch;

/**
 * A view model that works only while started: {@link #start()} runs {@link #onActive} with a
 * fresh set of disposables, {@link #stop()} disposes them. It can be started again after a stop.
 */
public abstract class ViewModel {

    private final Disposables disposables = new Disposables();
    private boolean active;

    /** Sets up the work of an active period; whatever it adds to disposables is undone on stop. */
    protected void onActive(Disposables disposables) {
    }

    public void start() {
        if (!active) {
            active = true;
            onActive(disposables);
        }
    }

    public void stop() {
        if (active) {
            active = false;
            disposables.clear();
        }
    }

    /** Final teardown; stops if still started. Safe to call after stop. */
    public void release() {
        stop();
    }
}
