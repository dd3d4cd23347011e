package lib.core.health.common.arch;

/**
 * A presenter attached to a view model; null detaches.
 */
public interface Attachable<T> {
    void attachView(T viewModel);
}
