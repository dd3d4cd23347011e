/*
 * Lists past heart-rate warnings and shows an animated loading text until they arrive. onCreate
 * loads the loading strings, and onViewCreated sets up the advice button and the list with its
 * divider and adapter. onChanged starts the dot animation and subscribes to the view model's
 * warnings. When they arrive, showWarnings stops the animation, swaps the loading text for the
 * list and passes the warnings to the adapter. Clicking a row opens the detail screen for that
 * warning's id.
 */
package com.torsazo.ticwear.heartrate.warning.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import lib.common.health.data.model.HeartRateWarning;
import lib.common.wear.app.mvvm.BaseViewModel;
import lib.core.health.common.arch.Disposables;
import lib.core.health.common.arch.Observables;
import lib.common.wear.app.mvvm.ViewModelFragment;
import lib.common.wear.app.mvvm.ViewModelObserver;

import com.torsazo.ticwear.heartrate.HelpActivity;
import com.torsazo.ticwear.heartrate.HrWarningDetailActivity;
import com.torsazo.ticwear.heartrate.adapter.HrWarningAdapter;
import com.torsazo.ticwear.heartrate.viewmodel.HrWarningListViewModel;
import com.torsazo.wear.heartrate.aw.R;

import java.util.List;

public class HrWarningListFragment extends ViewModelFragment implements ViewModelObserver<HrWarningListViewModel> {
    Button adviceButton;
    RecyclerView warningList;
    TextView loadingView;

    HrWarningAdapter adapter;

    private final Disposables subscriptions = new Disposables();
    /**
     * The no-argument Handler uses the looper of the thread that creates the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Created once in the constructor because removeCallbacks matches by identity; a new method
     * reference at each call would never match the pending one.
     */
    private Runnable dotAnimator;
    private String[] loadingDots;
    private String loadingText;
    /**
     * Starts at 0, so the first frame shows the entry at index 1.
     */
    private int dotIndex = 0;

    public HrWarningListFragment() {
        super();
        dotAnimator = this::animateDots;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hr_warning_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adviceButton = (Button) view.findViewById(R.id.advice);
        warningList = (RecyclerView) view.findViewById(R.id.warning_list);
        loadingView = (TextView) view.findViewById(R.id.waring_loading);

        adviceButton.setOnClickListener(this::openSuggestion);
        adapter = new HrWarningAdapter(2);
        warningList.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.diver));
        warningList.addItemDecoration(divider);
        warningList.setAdapter(adapter);
        warningList.setFocusable(false);
    }

    private void openSuggestion(View view) {
        HelpActivity.startWithResource(getContext(), R.raw.heart_suggest, R.string.hr_suggestion);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDots = getResources().getStringArray(R.array.hr_warning_history_loading_dot);
        loadingText = getString(R.string.hr_warning_history_loading);

    }

    @Override
    protected BaseViewModel createViewModel() {
        return new HrWarningListViewModel(getContext());
    }


    @Override
    protected ViewModelObserver getObserver() {
        return this;
    }

    @Override
    public void onChanged(HrWarningListViewModel viewModel) {
        // Drops the stream of any earlier view model before subscribing to the new one.
        subscriptions.clear();
        if (viewModel == null) {
            return;
        }
        // Relies on loadingDots and loadingText from onCreate. Each new view model restarts the
        // animation.
        animateDots();
        subscriptions.add(Observables.subscribe(viewModel.getWarnings(), this::showWarnings));
    }

    private void showWarnings(List<HeartRateWarning> warnings) {
        // Ends the self-rescheduling dot loop before the list replaces the loading text.
        handler.removeCallbacks(dotAnimator);
        loadingView.setVisibility(View.GONE);
        warningList.setVisibility(View.VISIBLE);
        // Each row click reaches openDetail with that row's warning.
        adapter.setWarnings(warnings, this::openDetail);
    }

    private void openDetail(HeartRateWarning warning) {
        HrWarningDetailActivity.startWithWarningId(getContext(), warning.id);

    }

    // Cycles the loading dots until the warnings arrive
    private void animateDots() {
        // The dots array must be non-empty or the modulo divides by zero. With three entries, the
        // index runs 1, 2, 0, 1 and so on.
        dotIndex = (dotIndex + 1) % loadingDots.length;
        loadingView.setText(loadingText + loadingDots[dotIndex]);
        // Reschedules itself every 800 ms, dropping a pending call first so a second view model
        // keeps one chain; only showWarnings and onDestroy stop it.
        handler.removeCallbacks(dotAnimator);
        handler.postDelayed(dotAnimator, 800);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending dot frame from touching loadingView after the fragment is destroyed.
        handler.removeCallbacks(dotAnimator);
    }
}
