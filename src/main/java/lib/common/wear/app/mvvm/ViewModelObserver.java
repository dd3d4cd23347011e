package lib.common.wear.app.mvvm;

/**
 * Gets the started view model of a {@link ViewModelFragment}, and null when it stops.
 */
public interface ViewModelObserver<T> {
    void onChanged(T viewModel);
}
