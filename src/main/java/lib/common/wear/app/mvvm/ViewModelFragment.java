package lib.common.wear.app.mvvm;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A fragment with one view model, created once in {@link #onCreate(Bundle)}. While the fragment is
 * started (its view exists) the view model is started and handed to {@link #getObserver()}; on
 * stop the observer gets null and the view model is stopped. It is released on destroy.
 */
public abstract class ViewModelFragment extends Fragment {

    private BaseViewModel viewModel;

    protected abstract BaseViewModel createViewModel();

    protected abstract ViewModelObserver getObserver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = createViewModel();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onStart() {
        super.onStart();
        viewModel.start();
        getObserver().onChanged(viewModel);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onStop() {
        getObserver().onChanged(null);
        viewModel.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewModel.release();
        viewModel = null;
    }
}
