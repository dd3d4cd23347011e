package lib.core.health.common.arch;

import java.util.ArrayList;
import java.util.List;

/**
 * A value holder that tells its listeners about each value set, on the thread that sets it and in
 * call order. A new listener gets the current value at once, but only once a value (null included)
 * has been set. Equal values are delivered again.
 */
public class LiveData<T> {

    private final List<Observer<T>> observers = new ArrayList<>();
    private boolean hasValue;
    private T value;

    public void setValue(T value) {
        List<Observer<T>> targets;
        synchronized (this) {
            this.value = value;
            hasValue = true;
            targets = new ArrayList<>(observers);
        }
        for (Observer<T> observer : targets) {
            observer.onChanged(value);
        }
    }

    public synchronized T getValue() {
        return value;
    }

    public void addListener(Observer<T> observer) {
        boolean deliver;
        T current;
        synchronized (this) {
            observers.add(observer);
            deliver = hasValue;
            current = value;
        }
        if (deliver) {
            observer.onChanged(current);
        }
    }

    public synchronized void removeListener(Observer<T> observer) {
        observers.remove(observer);
    }

    protected synchronized int getObserverCount() {
        return observers.size();
    }
}
