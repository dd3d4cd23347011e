package lib.core.health.common.arch;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of {@link Command}s disposed together. After {@link #clear()} the set is empty and can be
 * filled again.
 */
public class Disposables {

    private final List<Command> commands = new ArrayList<>();

    public synchronized void add(Command command) {
        commands.add(command);
    }

    public void clear() {
        List<Command> disposing;
        synchronized (this) {
            disposing = new ArrayList<>(commands);
            commands.clear();
        }
        for (Command command : disposing) {
            command.dispose();
        }
    }
}
