package lib.core.health.common.arch;

/**
 * A view given its view model; null unbinds.
 */
public interface ViewModelBinder<T> {
    void setViewModel(T viewModel);
}
