package lib.common.wear.app.mvvm;

import lib.core.health.common.arch.ViewModel;

/**
 * The view model type a {@link ViewModelFragment} creates.
 */
public abstract class BaseViewModel extends ViewModel {
}
