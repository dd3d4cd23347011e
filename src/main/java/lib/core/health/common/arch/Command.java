package lib.core.health.common.arch;

/**
 * An action run once when disposed, such as removing an observer.
 */
public final class Command {

    private Runnable action;

    private Command(Runnable action) {
        this.action = action;
    }

    public static Command of(Runnable action) {
        return new Command(action);
    }

    /** Runs the action the first time only. */
    public void dispose() {
        Runnable run;
        synchronized (this) {
            run = action;
            action = null;
        }
        if (run != null) {
            run.run();
        }
    }
}
