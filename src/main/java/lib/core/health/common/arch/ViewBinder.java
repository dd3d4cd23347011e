package lib.core.health.common.arch;

/**
 * A view bound to a view model; null unbinds.
 */
public interface ViewBinder<T> {
    void bindViewModel(T viewModel);
}
