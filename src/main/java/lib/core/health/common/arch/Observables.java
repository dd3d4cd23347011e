package lib.core.health.common.arch;

/**
 * Connects a callback to a {@link LiveData} through its listener methods. The returned command
 * removes it again.
 */
public final class Observables {

    private Observables() {
    }

    public static <T> Command observe(LiveData<T> liveData, Observer<? super T> callback) {
        Observer<T> observer = callback::onChanged;
        liveData.addListener(observer);
        return Command.of(() -> liveData.removeListener(observer));
    }

    public static <T> Command subscribe(LiveData<T> liveData, Observer<? super T> callback) {
        return observe(liveData, callback);
    }
}
